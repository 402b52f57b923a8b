/*
 * Edits a colour pattern held as a doubly linked list of RGBPatternNode objects and shows it as
 * six RoundButton slots joined by NextTransitionPanel arrows. firstRGBNode is the list head. After
 * each structural change the nodes are rebound to the slots from button1 onward by following each
 * button's NextButton, and the back-transition container is rebuilt or updated. updateGUI then
 * recomputes slot appearance and which action buttons are enabled. Add, Edit and Delete change
 * only the in-memory list, while Read and Write exchange "$"-prefixed commands over the
 * DeviceManager's connection and treat a reply starting with "$>" as success. Callers set the
 * device manager before the device code, because setting the code immediately tries to load the
 * pattern.
 */
package legacy.smart.swing.rgb;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.editdevice.JEditorDeviceAction;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.SwingWorker;

/**
 * Dialog for configuring RGB color patterns.
 */
public final class RGBSettingDialog extends JDialog {
    
    /**
     * Null until setDeviceManager is called; while it is null or offline, Read and Write are
     * disabled and initRGBPattern returns early.
     */
    private DeviceManager deviceManager = null;    
    /**
     * Empty means no parameter is selected. Every device exchange checks isEmpty and returns
     * without sending, so the code must be set through setDeviceCode before reading or writing.
     */
    private String deviceCode = "";
    /**
     * Head of the pattern list, null when the pattern is empty. Add, Delete and the reload paths
     * replace it, and the slot rebinding loops always start from it.
     */
    private RGBPatternNode firstRGBNode = null;
    /**
     * Holds the back transitions between nodes. It is rebuilt from the head after structural
     * changes, updated for a single node after an edit, and drawn by topPanel in updateGUI.
     */
    private RGBBackTransitionContainer backTransitionContainer =
                new RGBBackTransitionContainer();
    /**
     * Owner window, kept so the progress monitors and the delete confirmation are placed relative
     * to it.
     */
    private Component parent = null;
    
    /**
     * getWidth() is still 0 while fields initialise, so these panels start zero wide and
     * GroupLayout stretches them horizontally. The 180 height given here is replaced by a
     * preferred height of 280 in createAndShowGUI.
     */
    BackTransitionPanel topPanel = new BackTransitionPanel(getWidth(), 180);
    JPanel buttonPanel = new JPanel();
    DescriptionPanel descriPanel = new DescriptionPanel(getWidth(), 50);
    JPanel bottomPanel = new JPanel();
    
    /**
     * Six fixed slots that createAndShowGUI chains from button1 to button6 through NextButton; Add
     * and the rebinding loops walk that chain.
     */
    private RoundButton button1 = new RoundButton(1, "");
    private RoundButton button2 = new RoundButton(2, "");
    private RoundButton button3 = new RoundButton(3, "");
    private RoundButton button4 = new RoundButton(4, "");
    private RoundButton button5 = new RoundButton(5, "");
    private RoundButton button6 = new RoundButton(6, "");
    /**
     * Last slot that gained focus or was clicked; Edit and Delete act on its node. While it is
     * null, or its slot holds no node, both of those buttons return without doing anything.
     */
    private RoundButton choosenButton = null;
    
    // JButtons Component
    private javax.swing.JButton jButtonClose;
    /**
     * Generate Label is created here but hidden by initGUI.
     */
    private javax.swing.JButton jButtonGenLabel;
    private javax.swing.JButton jButtonRead;
    private javax.swing.JButton jButtonWrite;
    private javax.swing.JButton jButtonAdd;
    private javax.swing.JButton jButtonUpdate;
    private javax.swing.JButton jButtonDelete;
    
    // NextTransitionPanel Component
    private NextTransitionPanel nextTrans1 = new NextTransitionPanel(80, 60);
    /**
     * Each arrow panel sits between two slots and is told which slot it leads into; setButtonState
     * enables it only when that slot's node has status 2.
     */
    private NextTransitionPanel nextTrans2 = new NextTransitionPanel(80, 60);
    private NextTransitionPanel nextTrans3 = new NextTransitionPanel(80, 60);
    private NextTransitionPanel nextTrans4 = new NextTransitionPanel(80, 60);
    private NextTransitionPanel nextTrans5 = new NextTransitionPanel(80, 60);
    
    /**
     * Chooses the owner from the active window: a Frame goes to the Frame constructor and anything
     * else, including null, is cast to Dialog. A null owner gives a dialog with no owner, which
     * setLocationRelativeTo(null) centres on screen.
     */
    public static RGBSettingDialog get(boolean modal) {
        Component _parent = ActiveWindowTracker.findActiveWindow();
        if (_parent instanceof Frame) {
            return new RGBSettingDialog((Frame) _parent, modal);
        }
        return new RGBSettingDialog((Dialog) _parent, modal);
    }
    
    /**
     * Builds and packs the layout before positioning the dialog, because setLocationRelativeTo
     * uses the packed size. updateGUI then disables Read and Write, since no device manager is set
     * yet.
     */
    public RGBSettingDialog(Frame parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        createAndShowGUI();
        setLocationRelativeTo(parent);
        updateGUI();
    }
    
    /**
     * Same build, position and refresh sequence as the Frame constructor, for a Dialog owner.
     */
    public RGBSettingDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        createAndShowGUI();
        setLocationRelativeTo(parent);
        updateGUI();
    }
    
    /**
     * Only refreshes the enabled states and does not load a pattern, so call it before
     * setDeviceCode.
     */
    public void setDeviceManager(DeviceManager _deviceManager) {
        deviceManager = _deviceManager;
        updateGUI();
    }
    
    /**
     * Storing the code triggers an immediate device query. If no online device manager is set, the
     * load is skipped and the slots keep their current state.
     */
    public void setDeviceCode(String code) {
        deviceCode = code;
        
        initRGBPattern();
    }
    
    /**
     * Builds a star-shaped path from the given outer and inner radii and
     * number of points, rotated a quarter turn counter-clockwise.
     */
    private Path2D.Double makeStar(int radius1, int radius2, int vertexCount) {
        // compute the largest radius between both radii, and smallest radius
        int outerRadius = Math.max(radius1, radius2);
        int innerRadius = Math.min(radius1, radius2);
        
        // initialize the basic variables for the loop
        double angle = 0;
        // Each point has two vertices, so one step is half the spacing between points; for
        // vertexCount 5 the step is 2π/10, or 36 degrees.
        double angleStep = (Math.PI * 2) / (vertexCount * 2);
        
        // start the draw sequence
        Path2D.Double path = new Path2D.Double();
        
        // The first vertex lies on the outer circle at angle 0; the factors 1 and 0 are cos 0 and
        // sin 0.
        path.moveTo(1 * outerRadius, 0 * outerRadius);
		
		// Runs 2n-1 times because the start vertex is already placed, which gives 2n vertices in
		// total; for n = 5, i runs from 0 to 8. Even i takes the inner radius and odd i the outer,
		// so the vertices alternate from the outer start. The last vertex, at i = 8 and 324
		// degrees, is inner, and closePath joins it back to the outer start.
		for(int i = 0; i < (vertexCount * 2) - 1; i++) {
			// increment our angle to move to the next point
			angle += angleStep;
			
                        int radius;
			// determine if the radius is of the inner circle or the outer
			// circle so that we can construct the correct points
                        if (i % 2 == 0) {
                            radius = innerRadius;
			} else {
                            radius = outerRadius;
                        }
                        // retrieve the corresponding x, y points based on the current radius
                        // and angle, and build our path
                        path.lineTo(radius * Math.cos(angle),
                                    radius * Math.sin(angle));
                        
                }
		
		// close the shape to complete the star
                path.closePath();
                // Rotates about the start vertex (outerRadius, 0) rather than the centre, so that
                // vertex stays fixed and the centre moves. With outerRadius 10, the centre at (0,
                // 0) ends up at (10, 10).
                AffineTransform transform = AffineTransform.getRotateInstance(-Math.PI / 2, outerRadius, 0);
                // This constructor builds a new path from the source path's geometry with the
                // transform applied.
                return new Path2D.Double(path, transform);
    }
    
    /**
     * Standalone launch on the event thread with a throwaway JFrame owner. No device manager is
     * set, so Read and Write stay disabled and only local editing works.
     */
    public static void main(String ... args) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                RGBSettingDialog dialog = new RGBSettingDialog(new JFrame(), true);
                dialog.setVisible(true);
            }
        });
    }
    
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        
    }
    
    /**
     * Builds the dialog once: it wires the slots and action buttons, lays out four stacked panels,
     * packs, and then applies the initial button states.
     */
    private void createAndShowGUI() {
        setTitle("RGB Setting Frame");
        // The dialog has a fixed size. The panel heights below (280, 70, 50 and 50) add up to 450
        // of its 510 pixels.
        setPreferredSize(new Dimension(900, 510));
        setResizable(false);
        
        topPanel.setPreferredSize(new Dimension(getWidth(), 280));
        buttonPanel.setPreferredSize(new Dimension(getWidth(), 70));
        descriPanel.setPreferredSize(new Dimension(getWidth(), 50));
        bottomPanel.setPreferredSize(new Dimension(getWidth(), 50));
        bottomPanel.setBorder(BorderFactory.createEtchedBorder());
        
        // setup round buttons
        button1.NextButton = button2;
        // button1 heads the chain, so it has no arrival transition. Each later slot's
        // ArrivalTransition is the arrow panel placed to its left, which setButtonState switches
        // together with the slot.
        button1.ArrivalTransition = null;
        // Focus and click both record the slot as choosenButton, so selecting by keyboard and by
        // mouse behave the same.
        button1.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                RoundButtonFocusGained(evt);
            }
        });
        button1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                RoundButton1ActionPerformed(evt);
            }
        });
        
        button2.NextButton = button3;
        button2.ArrivalTransition = nextTrans1;
        button2.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                RoundButtonFocusGained(evt);
            }
        });
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                RoundButton2ActionPerformed(evt);
            }
        });
        
        button3.NextButton = button4;
        button3.ArrivalTransition = nextTrans2;
        button3.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                RoundButtonFocusGained(evt);
            }
        });
        button3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                RoundButton3ActionPerformed(evt);
            }
        });
        
        button4.NextButton = button5;
        button4.ArrivalTransition = nextTrans3;
        button4.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                RoundButtonFocusGained(evt);
            }
        });
        button4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                RoundButton4ActionPerformed(evt);
            }
        });
        
        button5.NextButton = button6;
        button5.ArrivalTransition = nextTrans4;
        button5.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                RoundButtonFocusGained(evt);
            }
        });
        button5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                RoundButton5ActionPerformed(evt);
            }
        });
        
        // button6 ends the chain. Its null NextButton stops the rebinding loops, and Add checks
        // for this slot and refuses to go past it.
        button6.NextButton = null;
        button6.ArrivalTransition = nextTrans5;
        button6.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                RoundButtonFocusGained(evt);
            }
        });
        button6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                RoundButton6ActionPerformed(evt);
            }
        });
        
        // Write and Read need an online device and a device code; updateGUI enables them only when
        // a device manager is set and is not offline.
        jButtonWrite = new javax.swing.JButton();
        jButtonWrite.setText("Write Configuration");
        jButtonWrite.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonWriteActionPerformed(evt);
            }
        });
        
        jButtonRead = new javax.swing.JButton();
        jButtonRead.setText("Read Configuration");
        jButtonRead.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonReadActionPerformed(evt);
            }
        });
        
        jButtonGenLabel = new javax.swing.JButton();
        jButtonGenLabel.setText("Generate Label");
        jButtonGenLabel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonGenLabelActionPerformed(evt);
            }
        });
        
        jButtonClose = new javax.swing.JButton();
        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });
        
        // Add, Edit and Delete change only the in-memory list; nothing reaches the device until
        // Write.
        jButtonAdd = new javax.swing.JButton();
        jButtonAdd.setText("Add");
        jButtonAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAddActionPerformed(evt);
            }
        });
        
        jButtonUpdate = new javax.swing.JButton();
        jButtonUpdate.setText("Edit");
        jButtonUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonUpdateActionPerformed(evt);
            }
        });
        
        jButtonDelete = new javax.swing.JButton();
        jButtonDelete.setText("Delete");
        jButtonDelete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });
        
        // ButtonPanel
        buttonPanel.add(button1);
        // Components go into buttonPanel in visual order (slot, arrow, slot), and each arrow is
        // given the slot it points into before it is added.
        nextTrans1.addRelativeButton(button2);
        buttonPanel.add(nextTrans1);
        buttonPanel.add(button2);
        nextTrans2.addRelativeButton(button3);
        buttonPanel.add(nextTrans2);
        buttonPanel.add(button3);
        nextTrans3.addRelativeButton(button4);
        buttonPanel.add(nextTrans3);
        buttonPanel.add(button4);
        nextTrans4.addRelativeButton(button5);
        buttonPanel.add(nextTrans4);
        buttonPanel.add(button5);
        nextTrans5.addRelativeButton(button6);
        buttonPanel.add(nextTrans5);
        buttonPanel.add(button6);
        
        // The description panel receives all six slots, and updateGUI calls its updateUI after the
        // slot states change.
        descriPanel.addButton(button1);
        descriPanel.addButton(button2);
        descriPanel.addButton(button3);
        descriPanel.addButton(button4);
        descriPanel.addButton(button5);
        descriPanel.addButton(button6);
        
        // bottomPanel
        javax.swing.GroupLayout bottomPanelLayout = new javax.swing.GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        // The gap before Write prefers 129 pixels and can grow without limit, which keeps Add,
        // Edit and Delete on the left and the device buttons and Close on the right. Close sits a
        // fixed 18 pixels after Generate Label.
        bottomPanelLayout.setHorizontalGroup(
                bottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(bottomPanelLayout.createSequentialGroup()
                          .addContainerGap()
                          .addComponent(jButtonAdd)
                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(jButtonUpdate)
                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(jButtonDelete)
                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 129, Short.MAX_VALUE)
                          .addComponent(jButtonWrite)
                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(jButtonRead)
                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                          .addComponent(jButtonGenLabel)
                          .addGap(18, 18, 18)
                          .addComponent(jButtonClose)
                          .addContainerGap())
                );
        
        // All buttons share one baseline, and the growable top gap pushes the row to the bottom of
        // the panel.
        bottomPanelLayout.setVerticalGroup(
                bottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, bottomPanelLayout.createSequentialGroup()
                          .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                          .addGroup(bottomPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                    .addComponent(jButtonAdd)
                                    .addComponent(jButtonUpdate)
                                    .addComponent(jButtonDelete)
                                    .addComponent(jButtonClose)
                                    .addComponent(jButtonGenLabel)
                                    .addComponent(jButtonRead)
                                    .addComponent(jButtonWrite))
                          .addContainerGap())
                );
        
        // main layout
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Each panel may stretch to the full content width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                          .addContainerGap()
                          .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(topPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(descriPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(bottomPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                          .addContainerGap())
                );
        // Each panel is held at its preferred height because both its minimum and maximum are
        // PREFERRED_SIZE; the growable trailing gap takes any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                          .addContainerGap()
                          .addComponent(topPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                          .addComponent(buttonPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                          .addComponent(descriPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                          .addComponent(bottomPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                          .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        
        // pack sizes the dialog from the preferred sizes set above. It runs before initGUI and
        // before the caller's setLocationRelativeTo.
        pack();
        
        initGUI();
    }
    
    private void initGUI() {
        // Initial states for an empty pattern, where only Add is usable; updateGUI later
        // recomputes them from the slots.
        jButtonGenLabel.setVisible(false);
        jButtonDelete.setEnabled(false);
        jButtonUpdate.setEnabled(false);
        jButtonAdd.setEnabled(true);
    }
    
    /**
     * Recomputes every control from the current slot bindings and device state. Call it after any
     * change to the list, the selection or the device manager.
     */
    private void updateGUI() {
        setButtonState(button1);
        setButtonState(button2);
        setButtonState(button3);
        setButtonState(button4);
        setButtonState(button5);
        setButtonState(button6);
        
        // An empty button1 means an empty pattern, with nothing to edit or delete. A filled
        // button6 means all six slots are used, so Add is off. In every other case all three
        // buttons are on.
        if (button1.getInfoNode() == null) {
            jButtonDelete.setEnabled(false);
            jButtonUpdate.setEnabled(false);
            jButtonAdd.setEnabled(true);
        } else if (button6.getInfoNode() != null) {
            jButtonDelete.setEnabled(true);
            jButtonUpdate.setEnabled(true);
            jButtonAdd.setEnabled(false);
        } else {
            jButtonDelete.setEnabled(true);
            jButtonUpdate.setEnabled(true);
            jButtonAdd.setEnabled(true);
        }
        
        if (deviceManager == null || deviceManager.isOffline()) {
            jButtonWrite.setEnabled(false);
            jButtonRead.setEnabled(false);
        } else {
            jButtonWrite.setEnabled(true);
            jButtonRead.setEnabled(true);
        }
        
        topPanel.updateTransitions(backTransitionContainer);
        
        descriPanel.updateUI();
        
        // Focus returns to the selected slot only while it still holds a node, because
        // setButtonState disables a slot that has none.
        if (choosenButton != null && choosenButton.getInfoNode() != null) {
            choosenButton.requestFocus();
        }
    }
    
    /**
     * Loads the pattern stored under deviceCode by sending "$c" plus the code. On a reply starting
     * with "$>", it parses the rest into nodes bound from button1 and rebuilds the back
     * transitions. Any other reply keeps the current list. An exception is logged, and the GUI is
     * refreshed in either case.
     */
    private void initRGBPattern() {
        System.out.println("--- Init RGB Pattern: Start --- ");
        // Returns before updateGUI, so the display stays exactly as it was.
        if (deviceManager == null || deviceManager.isOffline() || deviceCode.isEmpty()) {
            System.out.println("--- Init RGB Pattern: Failed --- ");
            return;
        }
        
        Connection connection = deviceManager.getConnection();
        try {
            String response;
            String pattern;
            
            System.out.println("--- Init RGB Pattern: read Pattern by '"+ deviceCode +"' --- ");
            response = connection.sendReceive("$c"+ deviceCode);
            if (response.startsWith("$>")) {
                System.out.println("--- Init RGB Pattern: response is '"+ response +"' --- ");
                // Drops the two-character "$>" prefix; a reply "$>XYZ" yields the pattern string
                // "XYZ".
                pattern = response.substring(2);
                firstRGBNode = RGBPatternNode.BuildNodesFromString(pattern, button1);
                backTransitionContainer.rebuildRelatedTransitions(firstRGBNode);
                System.out.println("--- Init RGB Pattern: End --- ");
            }
        } catch (Exception ex) {
            Logger.getLogger(JEditorDeviceAction.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        updateGUI();
    }
    
    /**
     * Maps a slot's node status onto the slot. A missing node counts as 0 and, like any status
     * other than 1 or 2, disables the slot and its arrival arrow. Status 1 enables the slot with
     * the node's name as tooltip but keeps the arrow off. Status 2 also paints the node's colour
     * and turns the arrow on.
     */
    private void setButtonState(RoundButton button) {
        int status = 0;
        if (button.getInfoNode() != null) {
            status = button.getInfoNode().getStatus();
        }
        
        switch(status) {
            default:
                button.updateUI();
                button.setEnabled(false);
                button.setText("");
                button.setToolTipText("This color is not avaiable.");
                if (button.ArrivalTransition != null) {
                    button.ArrivalTransition.setEnabled(false);
                }
                break;
                
            // Status 1 is given only to the filler node appended after a removal in
            // chooseColorPattern; Add, Edit and an accepted choice set status 2.
            case 1:
                button.updateUI();
                button.setEnabled(true);
                button.setText("");
                button.setToolTipText(button.getInfoNode().getName());
                if (button.ArrivalTransition != null) {
                    button.ArrivalTransition.setEnabled(false);
                }
                break;
                
            case 2:
                button.setBackground(button.getInfoNode().getColor());
                button.setEnabled(true);
                button.setText("");
                button.setToolTipText(button.getInfoNode().getName());
                if (button.ArrivalTransition != null) {
                    button.ArrivalTransition.setEnabled(true);
                }
                break;
                
        }
    }
    
    /**
     * Opens the chooser for a slot's node and copies colour, holding time, transition time, back
     * node and loop count into the node before the result is checked, so the node takes these
     * values for every result. Result 1 marks the node complete and updates its transitions.
     * Result 2 removes the node from the list and rebinds all slots.
     */
    private void chooseColorPattern(RoundButton button) {
        RGBPatternNode node = button.getInfoNode();
        if (node == null) {
            return;
        }
        
        // The back nodes offered in the chooser come from the container, given this node and the
        // current head.
        List backNodes = backTransitionContainer.getDestinationNodes(node, firstRGBNode);
        
        //set locale to english.
        Locale old = Locale.getDefault();
        // The default locale is en_US while the chooser is built and shown, and it is restored
        // once setVisible returns, before any results are read.
        Locale.setDefault(new Locale("en", "US"));
        
        RGBColorChooser chooser = new RGBColorChooser(this, true);
        chooser.setAvailableNodes(backNodes);
        chooser.setChoosenColor(button.getBackground());
        chooser.setChoosenNode(button.getInfoNode());
        chooser.setVisible(true);
        
        //set locale back to default.
        Locale.setDefault(old);
        
        RGBPatternNode backNode = chooser.getBackNode();
        int loopnum = chooser.getLoopbackNumber();
        
        node.setColor(chooser.getChoosenColor());
        node.setHoldingTime(chooser.getHoldingTime());
        node.setTransitionTime(chooser.getTransitionTime());
        node.setBackNode(backNode);
        node.setLoopbackNum(loopnum);
        
        int dlgResult = chooser.getDialogResult();
        if (dlgResult == 1) {
            node.setStatus(2);
            
            backTransitionContainer.updateRelatedTransitions(node);
        } else if (dlgResult == 2) {
            
            // Unlinks the node by joining its neighbours to each other; the removed node keeps its
            // own links.
            RGBPatternNode previousNode = node.getPreviousNode();
            RGBPatternNode nextNode = node.getNextNode();
            if (previousNode != null) {
                previousNode.setNextNode(nextNode);
            }
            if (nextNode != null) {
                nextNode.setPreviousNode(previousNode);
            }
            
            // A single pass clears every back reference to the removed node and leaves lastNode on
            // the tail.
            RGBPatternNode currentNode = firstRGBNode;
            RGBPatternNode lastNode = firstRGBNode;
            while (currentNode != null) {
                if (currentNode.getBackNode() == node) {
                    currentNode.setBackNode(null);
                }
                lastNode = currentNode;
                currentNode = currentNode.getNextNode();
            }
            
            // A completed tail (status 2) gets a new status-1 node after it, bound to the
            // NextButton of the slot that was edited.
            if (lastNode != null && lastNode.getStatus() == 2) {
                RGBPatternNode newNode = new RGBPatternNode(button.NextButton);
                newNode.setStatus(1);
                newNode.setPreviousNode(lastNode);
                lastNode.setNextNode(newNode);
            }
            
            // The head is found again by walking back from the tail, which also covers removal of
            // the old head.
            firstRGBNode = lastNode;
            while (firstRGBNode.getPreviousNode() != null) {
                firstRGBNode = firstRGBNode.getPreviousNode();
            }
            
            // Slots are rebound in chain order. With three nodes left, button1 to button3 receive
            // them and button4 to button6 receive null.
            RoundButton btn = button1;
            RGBPatternNode firstNode = firstRGBNode;
            while (btn != null) {
                if (firstNode != null) {
                    btn.setInfoNode(firstNode);
                    firstNode = firstNode.getNextNode();
                } else {
                    btn.setInfoNode(null);
                }
                btn = btn.NextButton;
            }
            
            backTransitionContainer.rebuildRelatedTransitions(firstRGBNode);
            
        }
        
        updateGUI();
    }
    
    /**
     * Shared focus handler for all six slots.
     */
    private void RoundButtonFocusGained(FocusEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }

    /**
     * Each slot's click handler only records the slot as selected; changes to its node go through
     * Edit or Delete.
     */
    private void RoundButton1ActionPerformed(ActionEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }

    private void RoundButton2ActionPerformed(ActionEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }

    private void RoundButton3ActionPerformed(ActionEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }

    private void RoundButton4ActionPerformed(ActionEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }

    private void RoundButton5ActionPerformed(ActionEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }

    private void RoundButton6ActionPerformed(ActionEvent evt) {
        choosenButton = (RoundButton)evt.getSource();
    }
    
    /**
     * Saves the list in a worker. It sends "$C" with the code and the serialised pattern, then
     * "$As", then "$r02", each only after the previous reply starts with "$>", and after the last
     * success it writes all parameters. The same serialised string is then stored as the
     * parameter's actual value and written on its own, whatever the replies were.
     */
    private void jButtonWriteActionPerformed(ActionEvent evt) {
        // Without a usable device or code nothing is sent; updateGUI brings the Write and Read
        // states back in line.
        if (deviceManager == null || deviceManager.isOffline() || deviceCode.isEmpty()) {
            updateGUI();
            return;
        }

        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                // The monitor is created inside construct and stopped in finally, so it closes
                // both on success and on error.
                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                try {
                    Connection connection = deviceManager.getConnection();

                    String response;
                    String valueStr = RGBPatternNode.BuildStringFromNodes(firstRGBNode);
                    String commandStr = "$C"+ deviceCode;
                    commandStr += valueStr;
                    response = connection.sendReceive(commandStr);
                    if (response.startsWith("$>")) {
                        response = connection.sendReceive("$As");
                        if (response.startsWith("$>")) {
                            response = connection.sendReceive("$r02");
                            if (response.startsWith("$>")) {
                                deviceManager.writeAllParam();
                            }
                        }
                    }

                    // If the code has no parameter in the configuration, the local value update is
                    // skipped.
                    legacy.smart.hhr.configuration.Parameter parameter = deviceManager.getConf().getParameterByCode(deviceCode);
                    if (parameter != null) {
                        parameter.setActualValue(valueStr);
                        deviceManager.writeParameterList(Arrays.asList(new legacy.smart.hhr.configuration.Parameter [] { parameter }));
                    }
                } catch (Exception ex) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(ex);
                    return null;
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    // Refreshes the controls after the exchange, whether it succeeded or failed.
                    updateGUI();
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Reloads the pattern in a worker with the same "$c" request as initRGBPattern. It replaces
     * the head and rebuilds transitions only on a "$>" reply, and errors are shown through
     * JException.
     */
    private void jButtonReadActionPerformed(ActionEvent evt) {
        if (deviceManager == null || deviceManager.isOffline() || deviceCode.isEmpty()) {
            updateGUI();
            return;
        }

        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                try {
                    Connection connection = deviceManager.getConnection();
                    String response;
                    String pattern;
                    
                    response = connection.sendReceive("$c"+ deviceCode);
                    if (response.startsWith("$>")) {
                        pattern = response.substring(2);
                        firstRGBNode = RGBPatternNode.BuildNodesFromString(pattern, button1);
                        backTransitionContainer.rebuildRelatedTransitions(firstRGBNode);
                        updateGUI();
                    }
                } catch (Exception ex) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(ex);
                    return null;
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Prints the serialised pattern to standard output.
     */
    private void jButtonGenLabelActionPerformed(ActionEvent evt) {
        String label = RGBPatternNode.BuildStringFromNodes(firstRGBNode);
        System.out.println(label);
    }

    /**
     * Hides the dialog, then disposes it to release its native window resources.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        this.setVisible(false);
        dispose();
    }
    
    /**
     * Appends one node in the slot after the current tail. With nodes on button1 to button3 the
     * new node goes to button4; with an empty list it goes to button1; if button6 is already used
     * nothing happens.
     */
    private void jButtonAddActionPerformed(ActionEvent evt) {
        RoundButton newButton = null;
        RGBPatternNode lastNode = firstRGBNode;
        if (lastNode != null) {
            while (lastNode.getNextNode() != null) {
                lastNode = lastNode.getNextNode();
            }
            if (lastNode.getRelativeButton() == button6) {
                return;
            }
            newButton = lastNode.getRelativeButton().NextButton;
        } else {
            newButton = button1;
        }
        
        // The node is built before the chooser runs, so the back-node query and the chooser can
        // refer to it; it joins the list only on result 1.
        RGBPatternNode newNode = new RGBPatternNode(newButton);
        List backNodes = backTransitionContainer.getDestinationNodes(newNode, firstRGBNode);
        
        //set locale to english.
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("en", "US"));
        
        RGBColorChooser chooser = new RGBColorChooser(this, true);
        chooser.setTitle("New Color");
        chooser.setAvailableNodes(backNodes);
        chooser.setChoosenColor(newButton.getBackground());
        chooser.setChoosenNode(newNode);
        chooser.setVisible(true);
        
        //set locale back to default.
        Locale.setDefault(old);
        
        int dlgResult = chooser.getDialogResult();
        if (dlgResult == 1) {
            int loopnum = chooser.getLoopbackNumber();
            newNode.setColor(chooser.getChoosenColor());
            newNode.setHoldingTime(chooser.getHoldingTime());
            newNode.setTransitionTime(chooser.getTransitionTime());
            newNode.setBackNode(chooser.getBackNode());
            newNode.setLoopbackNum(loopnum);
            newNode.setStatus(2);
            
            // Appending updates only the new node's transitions. A first node instead becomes the
            // head, and the container is rebuilt from it.
            if (lastNode != null) {
                lastNode.setNextNode(newNode);
                newNode.setPreviousNode(lastNode);
                
                backTransitionContainer.updateRelatedTransitions(newNode);
                
            } else {
                firstRGBNode = newNode;
                
                backTransitionContainer.rebuildRelatedTransitions(firstRGBNode);
            }
            
            // Selects the new slot so that updateGUI gives it focus.
            choosenButton = newButton;
        } else {
            // Any other result clears the slot and leaves the list unchanged.
            newButton.setInfoNode(null);
        }
        
        updateGUI();
    }
    
    /**
     * Removes the selected node after a yes/no confirmation. It then rebinds the slots from the
     * head, rebuilds the transitions, and moves the selection if its slot became empty.
     */
    private void jButtonDeleteActionPerformed(ActionEvent evt) {
        if (choosenButton == null) {
            return;
        }
        
        RGBPatternNode choosenNode = choosenButton.getInfoNode();
        if (choosenNode == null) {
            return;
        }
        
        int response = JOptionPane.showConfirmDialog(parent,
            "Are you sure you want to remove 'Color "+ choosenButton.getID() +"' from color pattern ?",
            "Confirm",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        
        // Any answer other than Yes, including closing the prompt, keeps the list and returns
        // focus to the slot.
        if (response != JOptionPane.YES_OPTION) {
            choosenButton.requestFocus();
            return;
        }
        
        // The head must move before unlinking, because the rebinding and back-reference passes
        // below start from firstRGBNode.
        if (firstRGBNode == choosenNode) {
            firstRGBNode = choosenNode.getNextNode();
        }
        
        RGBPatternNode previousNode = choosenNode.getPreviousNode();
        RGBPatternNode nextNode = choosenNode.getNextNode();
        if (previousNode != null) {
            previousNode.setNextNode(nextNode);
        }
        if (nextNode != null) {
            nextNode.setPreviousNode(previousNode);
        }
        
        RGBPatternNode currentNode = firstRGBNode;
        while (currentNode != null) {
            if (currentNode.getBackNode() == choosenNode) {
                currentNode.setBackNode(null);
            }
            currentNode = currentNode.getNextNode();
        }
        
        // rebuild all buttons
        RoundButton btn = button1;
        RGBPatternNode firstNode = firstRGBNode;
        while (btn != null) {
            if (firstNode != null) {
                btn.setInfoNode(firstNode);
                firstNode = firstNode.getNextNode();
            } else {
                btn.setInfoNode(null);
            }
            btn = btn.NextButton;
        }
        
        backTransitionContainer.rebuildRelatedTransitions(firstRGBNode);
        
        // The removed node still holds its previous link, so when deleting the tail empties its
        // slot, the selection moves to the slot before it. With four nodes, deleting the fourth
        // selects button3. Deleting an inner node keeps the selected slot, which now shows the
        // following node.
        if (choosenButton.getInfoNode() == null) {
            if (choosenNode.getPreviousNode() != null) {
                choosenButton = choosenNode.getPreviousNode().getRelativeButton();
            }
        }
        
        updateGUI();
    }
    
    /**
     * Edits the selected node. On result 1 the node is updated, marked complete and its
     * transitions refreshed; any other result leaves it unchanged. Focus returns to the slot
     * either way.
     */
    private void jButtonUpdateActionPerformed(ActionEvent evt) {
        if (choosenButton == null) {
            return;
        }

        RGBPatternNode choosenNode = choosenButton.getInfoNode();
        if (choosenNode == null) {
            return;
        }

        List backNodes = backTransitionContainer.getDestinationNodes(choosenNode, firstRGBNode);

        //set locale to english.
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("en", "US"));

        RGBColorChooser chooser = new RGBColorChooser(this, true);
        chooser.setTitle("Update Color "+ choosenButton.getID());
        chooser.setAvailableNodes(backNodes);
        // Seeds the chooser from the node's stored colour, whereas chooseColorPattern seeds it
        // from the slot's background.
        chooser.setChoosenColor(choosenNode.getColor());
        chooser.setChoosenNode(choosenNode);
        chooser.setVisible(true);

        //set locale back to default.
        Locale.setDefault(old);

        int dlgResult = chooser.getDialogResult();
        if (dlgResult == 1) {
            int loopnum = chooser.getLoopbackNumber();
            choosenNode.setColor(chooser.getChoosenColor());
            choosenNode.setHoldingTime(chooser.getHoldingTime());
            choosenNode.setTransitionTime(chooser.getTransitionTime());
            choosenNode.setBackNode(chooser.getBackNode());
            choosenNode.setLoopbackNum(loopnum);
            choosenNode.setStatus(2);
            backTransitionContainer.updateRelatedTransitions(choosenNode);
        }

        choosenButton.requestFocus();

        updateGUI();
    }
}
