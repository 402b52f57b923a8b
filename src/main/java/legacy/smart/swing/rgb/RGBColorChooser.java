/*
 * Modal Swing dialog for editing one step of an RGB pattern: a color chooser on top and, below it,
 * spinners for transition and holding time, a combo naming a node to jump back to, and a combo for
 * how many times to loop back. A caller builds it, passes candidate nodes with setAvailableNodes,
 * preloads color and values with setChoosenColor and setChoosenNode, shows it, then reads
 * getDialogResult and the getters once it closes. The back node and loop count are held in
 * m_BackNode and m_LoopbackNum, which the two combo listeners keep in step with the selected text;
 * times and color are read straight from their components.
 */
package legacy.smart.swing.rgb;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

public class RGBColorChooser extends JDialog {
    /**
     * Result codes stored in m_DialogResult by the three buttons; RET_DELETE comes only from the
     * Clear button.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_SAVE = 1;
    public static final int RET_DELETE = 2;
    private JPanel bottomPanel;
    private JButton jButtonCancel;
    private JLabel jLabelTransitionTime;
    private JSpinner jSpinnerTransitionTime;
    private JLabel jLabelHoldingTime;
    private JSpinner jSpinnerHoldingTime;
    private JLabel jLabelBackTo;
    private JComboBox jComboBoxNodes;
    private JLabel jLabelNumLoop;
    private JComboBox jComboBoxNumLoop;
    private JButton jButtonReset;
    private JButton jButtonOK;
    private JColorChooser jColorChooserRGB;

    /**
     * Static flag checked by every button handler; when true, closing the dialog also ends the JVM
     * with System.exit(0).
     */
    private static boolean m_Exit = false;
    /**
     * Starts as RET_CANCEL, so closing through the window frame, which runs no button handler,
     * still reports cancel.
     */
    private int m_DialogResult = RET_CANCEL;
    /**
     * Raw list expected to hold RGBPatternNode objects; it fills the back-to combo and backs name
     * lookups, so node names act as keys.
     */
    private List m_AvailableNodes = null;
    private RGBPatternNode m_BackNode = null;
    private int m_LoopbackNum = 0;

    /** Creates new form RGBColorChooser */
    public RGBColorChooser(Frame parent, boolean modal) {
        // The order matters: components must exist before centering on the parent and before the
        // combo is refilled.
        super(parent, modal);
        initComponents();
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
        // Replaces the designer placeholder item with just "None", since no node list has been
        // given yet.
        initComboBoxItems();
        // With Clear hidden, the dialog can only end with RET_CANCEL or RET_SAVE through its
        // buttons.
        jButtonReset.setVisible(false);
        jButtonCancel.requestFocus();
    }

    public RGBColorChooser(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        this.setLocationRelativeTo(parent);
        this.setResizable(false);
        initComboBoxItems();
        jButtonReset.setVisible(false);
        jButtonCancel.requestFocus();
    }

    public List getAvailableNodes() {
        return m_AvailableNodes;
    }

    /**
     * Refilling the combo empties it and re-adds "None", which selects "None" and fires its
     * listener, setting m_BackNode to null and forcing loop back to "None"; call this before
     * setChoosenNode or those values are lost.
     */
    public void setAvailableNodes(List param) {
        m_AvailableNodes = param;
        initComboBoxItems();
    }

    public Color getChoosenColor() {
        return jColorChooserRGB.getColor();
    }

    public void setChoosenColor(Color param) {
        jColorChooserRGB.setColor(param);
    }

    /**
     * A null node leaves every field as it is.
     */
    public void setChoosenNode(RGBPatternNode node) {
        if (node != null) {
            m_BackNode = node.getBackNode();
            m_LoopbackNum = node.getLoopbackNum();

            jSpinnerHoldingTime.setValue(node.getHoldingTime());
            jSpinnerTransitionTime.setValue(node.getTransitionTime());

            // Selecting by name fires the back-to listener, which replaces m_BackNode with the
            // first list node of that name; if the name is not in the combo the selection stays as
            // it was. A null back node leaves the combo untouched.
            if (node.getBackNode() != null)
                jComboBoxNodes.setSelectedItem(node.getBackNode().getName());

            // Loop counts map onto combo indices: -1 to 1 ("Infinite"), 0 to 0 ("None"), and n to
            // n+1, so 3 selects index 4, "3 times". Only -1 to 14 fit the 16 entries. This runs
            // after the back-node step so that choosing "None" there cannot reset it.
            if (node.getLoopbackNum() == -1) {
                jComboBoxNumLoop.setSelectedIndex(1);
            } else if (node.getLoopbackNum() == 0) {
                jComboBoxNumLoop.setSelectedIndex(0);
            } else {
                jComboBoxNumLoop.setSelectedIndex(node.getLoopbackNum()+1);
            }
        }
    }

    public RGBPatternNode getBackNode() {
        return m_BackNode;
    }

    public int getLoopbackNumber() {
        return m_LoopbackNum;
    }

    public int getHoldingTime() {
        // The spinner model is built from int arguments, so its values are Integer and the
        // unboxing cast holds.
        return (Integer)jSpinnerHoldingTime.getValue();
    }

    public int getTransitionTime() {
        return (Integer)jSpinnerTransitionTime.getValue();
    }

    public int getDialogResult() {
        return m_DialogResult;
    }
    
    /**
     * "None" always sits at index 0, ahead of the node names in list order, so the listeners can
     * treat that text as "no back node".
     */
    private void initComboBoxItems() {
        jComboBoxNodes.removeAllItems();
        jComboBoxNodes.addItem("None");

        if (m_AvailableNodes != null) {
            Iterator it = m_AvailableNodes.iterator();
            while (it.hasNext()) {
                RGBPatternNode node = (RGBPatternNode)it.next();
                jComboBoxNodes.addItem(node.getName());
            }
        }
    }

    /**
     * Linear search that returns the first node whose name equals the text; with duplicate names
     * later nodes are unreachable. "None" yields null unless a node carries that name.
     */
    private RGBPatternNode getBackNodeFromName(String name) {
        if (m_AvailableNodes == null)
            return null;

        Iterator it = m_AvailableNodes.iterator();
        while (it.hasNext()) {
            RGBPatternNode node = (RGBPatternNode)it.next();
            if (node.getName().equals(name))
                return node;
        }

        return null;
    }

    /**
     * Texts must match the loop-back combo entries exactly; "None" and any unknown text both give
     * 0, "Infinite" gives -1.
     */
    private int getLoopbackNumberFromText(String text) {
        if (text.equals("None"))
            return 0;

        if (text.equals("Infinite"))
            return -1;

        if (text.equals("1 time"))
            return 1;

        if (text.equals("2 times"))
            return 2;

        if (text.equals("3 times"))
            return 3;

        if (text.equals("4 times"))
            return 4;

        if (text.equals("5 times"))
            return 5;

        if (text.equals("6 times"))
            return 6;

        if (text.equals("7 times"))
            return 7;

        if (text.equals("8 times"))
            return 8;

        if (text.equals("9 times"))
            return 9;

        if (text.equals("10 times"))
            return 10;

        if (text.equals("11 times"))
            return 11;

        if (text.equals("12 times"))
            return 12;

        if (text.equals("13 times"))
            return 13;

        if (text.equals("14 times"))
            return 14;

        return 0;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        bottomPanel = new JPanel();
        jButtonCancel = new JButton();
        jLabelTransitionTime = new JLabel();
        jSpinnerTransitionTime = new JSpinner();
        jLabelHoldingTime = new JLabel();
        jSpinnerHoldingTime = new JSpinner();
        jLabelBackTo = new JLabel();
        jComboBoxNodes = new JComboBox();
        jLabelNumLoop = new JLabel();
        jComboBoxNumLoop = new JComboBox();
        jButtonReset = new JButton();
        jButtonOK = new JButton();
        jColorChooserRGB = new JColorChooser();

        // Closing through the frame disposes without touching m_DialogResult.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        bottomPanel.setBorder(BorderFactory.createEtchedBorder());
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jLabelTransitionTime.setText("Transition time to this node (10-16000ms)");
        // Transition time runs from 10 to 16000 in steps of 1, holding time from 0 to 16000; both
        // start at their minimum.
        jSpinnerTransitionTime.setModel(new SpinnerNumberModel(10, 10, 16000, 1));
        jLabelHoldingTime.setText("Holding time (0-16000 ms)");
        jSpinnerHoldingTime.setModel(new SpinnerNumberModel(0, 0, 16000, 1));
        jLabelBackTo.setText("Back to");
        // Placeholder only; initComboBoxItems replaces it in both constructors.
        jComboBoxNodes.setModel(new DefaultComboBoxModel(
            new String[] {
                "Node 1"
            }
            ));
        jComboBoxNodes.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxNodesItemStateChanged(evt);
            }
        });

        jLabelNumLoop.setText("loop back");
        // The entry order is what the index arithmetic in setChoosenNode relies on, and the texts
        // are what getLoopbackNumberFromText parses; change all three together.
        jComboBoxNumLoop.setModel(new DefaultComboBoxModel(
            new String[] {
                "None", "Infinite", "1 time", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times", "8 times", "9 times", "10 times", "11 times", "12 times", "13 times", "14 times"
            }
        ));
        jComboBoxNumLoop.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxNumLoopItemStateChanged(evt);
            }
        });

        jButtonReset.setText("Clear");
        jButtonReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonResetActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
        bottomPanel.setLayout(bottomPanelLayout);
        // Three columns: labels (with the back-to combo and loop label on the last row), the
        // spinners and loop combo stretched to a shared width, then Clear, OK and Cancel sized to
        // one common width.
        bottomPanelLayout.setHorizontalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelTransitionTime)
                    .addComponent(jLabelHoldingTime)
                    .addGroup(bottomPanelLayout.createSequentialGroup()
                        .addComponent(jLabelBackTo)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxNodes, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabelNumLoop)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jSpinnerHoldingTime, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
                    .addComponent(jSpinnerTransitionTime, GroupLayout.DEFAULT_SIZE, 108, Short.MAX_VALUE)
                    .addComponent(jComboBoxNumLoop, 0, 108, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 24, GroupLayout.PREFERRED_SIZE)
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jButtonReset, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonOK, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Three rows, each centering a label, its input and one button: Clear beside transition
        // time, OK beside holding time, Cancel beside the node and loop combos.
        bottomPanelLayout.setVerticalGroup(
            bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bottomPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER, false)
                    .addComponent(jLabelTransitionTime)
                    .addComponent(jSpinnerTransitionTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonReset))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER, false)
                    .addComponent(jLabelHoldingTime)
                    .addComponent(jSpinnerHoldingTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(bottomPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER, false)
                    .addComponent(jLabelBackTo)
                    .addComponent(jComboBoxNodes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxNumLoop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelNumLoop))
                .addContainerGap())
        );
        // Tab from the color chooser moves straight to the transition time spinner.
        jColorChooserRGB.setNextFocusableComponent(jSpinnerTransitionTime);
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jColorChooserRGB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(bottomPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The color chooser takes any spare height while the bottom panel stays at its preferred
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jColorChooserRGB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Sizes the dialog to its preferred layout, which the constructor then keeps by making it
        // non-resizable.
        pack();
    }//GEN-END:initComponents

    /**
     * Hiding ends the modal setVisible(true) call in the caller, which can then read the result
     * and values; dispose frees the window.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        m_DialogResult = RET_CANCEL;
        
        setVisible(false);
        dispose();

        if (m_Exit)
            System.exit(0);
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Saving only sets the code; the caller pulls the chosen values through the getters
     * afterwards.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        m_DialogResult = RET_SAVE;
        
        setVisible(false);
        dispose();

        if (m_Exit)
            System.exit(0);
    }//GEN-LAST:event_jButtonOKActionPerformed

    /**
     * Marks the step for deletion and clears the back node and loop count before closing.
     */
    private void jButtonResetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonResetActionPerformed
        m_DialogResult = RET_DELETE;
        m_BackNode = null;
        m_LoopbackNum = 0;
        jSpinnerHoldingTime.setValue(10);
        jSpinnerTransitionTime.setValue(0);

        setVisible(false);
        dispose();

        if (m_Exit)
            System.exit(0);
    }//GEN-LAST:event_jButtonResetActionPerformed

    /**
     * Only SELECTED events are handled, so the paired DESELECTED event of a change is ignored.
     */
    private void jComboBoxNodesItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxNodesItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // A loop count means nothing without a back node, so choosing "None" resets it to
            // index 0, whose own event sets m_LoopbackNum to 0, and disables the combo.
            if (evt.getItem().equals("None")) {
                jComboBoxNumLoop.setSelectedIndex(0);
                jComboBoxNumLoop.setEnabled(false);
            } else {
                jComboBoxNumLoop.setEnabled(true);
            }

            // The combo holds only names, so the node object is found again by name in
            // m_AvailableNodes.
            m_BackNode = getBackNodeFromName((String)evt.getItem());
        }
    }//GEN-LAST:event_jComboBoxNodesItemStateChanged

    private void jComboBoxNumLoopItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxNumLoopItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // Converts the shown text back to a count: -1 for "Infinite", 0 for "None", otherwise
            // the number in the text.
            m_LoopbackNum = getLoopbackNumberFromText((String)evt.getItem());
        }
    }//GEN-LAST:event_jComboBoxNumLoopItemStateChanged
    
    /**
     * Builds and shows the dialog on the event dispatch thread with an unshown JFrame as owner;
     * with no nodes given, the back-to combo offers only "None".
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                RGBColorChooser dialog = new RGBColorChooser(new JFrame(), true);
                dialog.setVisible(true);
            }
        });
    }
}
