/*
 * Shows one device configuration page as a Swing panel, either as a custom panel class named by
 * the page or as a standard layout. The standard layout has a strip of message buttons at the top
 * and an edit form with Save and Read buttons in the centre. Message, save and read operations run
 * on a SwingWorker behind a modal progress monitor. Operations that change the connection ask the
 * user before starting and offer to reconnect afterwards. A listener on the device manager keeps
 * the save action enabled only while the device is not offline.
 */
package legacy.smart.swing.editdevice;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import legacy.jgoodies.uif_lite.component.Factory;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.JDeviceCommon;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.editdevice.editorvs.OtherParmaAdv;
import legacy.smart.swing.specialpanel.JCustomPanelInterface;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class JPage extends JPanel {

    private DeviceManager deviceManager;
    private Page vspage;
    private List actionList = new ArrayList();

    public JPage(Page page, DeviceManager deviceManager) {
        this.vspage = page;
        this.deviceManager = deviceManager;
        // Must run before any add call below, because it installs the BorderLayout that the
        // "North" and "Center" constraints rely on.
        initComponents();
        setBorder(BorderFactory.createEmptyBorder());
        boolean custom = false;

        String customPanel = page.getPanel();

        // The panel name is resolved inside the specialpanel package and instantiated through its
        // no-argument constructor. The instance must implement JCustomPanelInterface and be a
        // JComponent.
        if (StringUtils.isNotBlank(customPanel)) {
            try {
                String className = "legacy.smart.swing.specialpanel." + customPanel;
                Class jCustomPanelClass = Class.forName(className);
                JCustomPanelInterface jcp = (JCustomPanelInterface) jCustomPanelClass.newInstance();
                jcp.setJPage(this);
                add((JComponent) jcp, "Center");
                custom = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A custom panel gets no message strip, no edit form, no read or save entries in
        // actionList, and no device-status listener.
        if (!custom) {
            if (vspage.pageMessages.size() > 0) {
                Component messagePanel = buildMessagePanel();
                add(messagePanel, "North");
            }

            if (vspage.isEditPage()) {
                Component editPanel = buildEditPanel();
                add(editPanel, "Center");
            }

            // buildMessagePanel has already run, so actionList holds the message actions first,
            // then read, then save.
            actionList.add(ACT_READ_PAGE);
            actionList.add(ACT_SAVE_PAGE);
            // Sets the initial state here, because the listener below only reacts to later status
            // changes.
            ACT_SAVE_PAGE.setEnabled(!deviceManager.isOffline());
            deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    ACT_SAVE_PAGE.setEnabled(!deviceManager.isOffline());
                }
            });

        }
    }

    public Page getPage() {
        return vspage;
    }

    public Component buildMessagePanel() {
        // Lays buttons out in two preferred-width columns. The empty label appended first takes
        // the first cell.
        FormLayout layout = new FormLayout("left:p, left:p");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        if (vspage.pageMessages.size() > 0) {
            builder.append("");
            for (Iterator iterator = vspage.pageMessages.iterator(); iterator.hasNext();) {
                final Message message = (Message) iterator.next();
                // Null entries in the message list are skipped, so they produce no button.
                if (message == null)
                    continue;
                AbstractAction messageA = new AbstractAction(message.getContext(), JUtil.getIcon("run.gif")) {
                        public void actionPerformed(ActionEvent e) {
                            SwingWorker w = new SwingWorker() {
                                public Object construct() {
                                    // When the message alters the connection, the user must
                                    // confirm first. Declining returns before any monitor is
                                    // opened or the message is sent.
                                    boolean connChange = getDeviceManager().isConnectionChangeOnMessage(message);
                                    if (connChange) {
                                        boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                                        if (!isOkToWrite)
                                            return null;
                                    }

                                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(JPage.this);
                                    monitor.setCurrent(LRes.getString("EXECUTING_LABEL") + " " + message.getContext());
                                    try {
                                        getDeviceManager().execMessage(message);
                                        if (connChange) {
                                            // Closes the modal monitor before the reconnect
                                            // question, so the question is not shown behind a
                                            // still-open monitor.
                                            ProgressUtil.stopMonitor(monitor);
                                            if (JDeviceCommon.reconnectQuestion())
                                                JDeviceCommon.connectAction(e);
                                        }
                                    } catch (Exception x) {
                                        // On failure the monitor is closed before the error dialog
                                        // appears. The finally block closes it on the success path
                                        // as well.
                                        ProgressUtil.stopMonitor(monitor);
                                        JException.showException(x);
                                    } finally {
                                        ProgressUtil.stopMonitor(monitor);
                                    }
                                    return null;
                                }
                            };
                            w.start();
                        }
                    };
                JButton jbMessage = LResAction.getJButtonToolBar(messageA);
                // The button text is set again from the message context after the toolbar-style
                // button is created from the action.
                jbMessage.setText(message.getContext());
                actionList.add(messageA);
                builder.append(jbMessage);
            }
        }
        JPanel jp = builder.getPanel();
        return jp;
    }

    public Component buildEditPanel() {
        final JLabel labelTip = getLabelTip();
        // Uses a right-aligned label column, a 3dlu gap, and an editor column that is at least
        // 600px wide and takes the extra width.
        FormLayout layout = new FormLayout("right:pref, 3dlu,  left:max(p;600px):g");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        // Set once a type-66 parameter has taken over every following content element, so the
        // outer loop stops and those elements are not appended a second time.
        boolean endCiclo = false;
        // String contents become section separators, and blank strings add nothing.
        // SimpleParameters become rows, and any other element type is ignored.
        for (Iterator it = vspage.getContents().iterator(); it.hasNext() && !endCiclo;) {
            Object elem = it.next();
            if (elem instanceof String) {
                String label = (String) elem;
                if (label.trim().length() > 0)
                    builder.appendSeparator(label);
            } else if (elem instanceof SimpleParameter) {
                SimpleParameter param = (SimpleParameter) elem;
                String textLang = param.getNameLangEditor();
                JLabel label = new JLabel(textLang);
                JComponent editor = null;
                // The editor returned for this type is cast to SpecialEditor. Every later content
                // element is wrapped in an OtherParmaAdv: strings carry only a label, parameters
                // carry their label and their own editor, and other types leave both unset. For
                // example, contents [A, X(66), "Sec", B] give X two entries, "Sec" with no editor
                // and B's label with B's editor. The loop then ends after X.
                if (66 == param.getParamType()) {
                    List<OtherParmaAdv> listOtheParam = new ArrayList<OtherParmaAdv>();

                    editor = ParamEditorFactory.getEditor(param);
                    // indexOf returns the first equal element, so the scan starts after the first
                    // occurrence of this parameter.
                    int index = vspage.getContents().indexOf(elem);
                    for (int i = index + 1; i < vspage.getContents().size(); i++) {
                        Object elem2 = vspage.getContents().get(i);
                        OtherParmaAdv op = new OtherParmaAdv();
                        listOtheParam.add(op);
                        if (elem2 instanceof String) {
                            String label2 = (String) elem2;
                            op.label = label2;
                        } else if (elem2 instanceof SimpleParameter) {
                            SimpleParameter param2 = (SimpleParameter) elem2;
                            String textLang2 = param2.getNameLangEditor();
                            op.label = textLang2;
                            JComponent editor2 = ParamEditorFactory.getEditor(param2);
                            op.editor = editor2;

                        }
                    }
                    ((SpecialEditor) editor).addOtherParam(listOtheParam);
                    ((SpecialEditor) editor).buildPanel();
                    endCiclo = true;
                } else {
                    editor = ParamEditorFactory.getEditor(param);
                }
                // An editor marked with the "ADV" client property spans all three columns and gets
                // no separate label. Otherwise the label fills the first column and the editor
                // fills the third, since the builder skips the gap column.
                if (editor.getClientProperty("ADV") != null) {
                    builder.append(editor, 3);
                }
                else {
                    builder.append(label);
                    builder.append(editor, 1);
                }
                // Both the label and the editor update the shared tip on focus or hover. The label
                // is bound even when it was not added to the form.
                bindingLabelTip(labelTip, label, param);
                bindingLabelTip(labelTip, editor, param);
            }
        }

        JButton jbRead = JUtil.getJButton(ACT_READ_PAGE);
        JButton jbWrite = JUtil.getJButton(ACT_SAVE_PAGE);
        // Places Save before Read in the centred button bar.
        JButton jbs[] = new JButton[2];
        jbs[0] = jbWrite;
        jbs[1] = jbRead;
        JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(jbs);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 1, 20, 1));
        JPanel editPanel = new JPanel(new BorderLayout());
        // Puts the tip label on top, the form inside a scroll pane in the centre, and the buttons
        // at the bottom.
        editPanel.add(getPanelLabelTip(labelTip), "North");
        editPanel.add(Factory.createStrippedScrollPane(builder.getPanel()), "Center");
        editPanel.add(buttonPanel, "South");
        return editPanel;

    }

    public JPanel getPanelLabelTip(JLabel labelTip) {
        // Declares seven columns, but only the tip label is appended, into the first one.
        FormLayout layout = new FormLayout("right:pref, 3dlu, p:grow, 1dlu, p, 1dlu, p");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        builder.append(labelTip);
        return builder.getPanel();
    }

    /**
     * When the writeSinglePage resource flag is false, the save-all action of the device editor
     * handles the same event. Otherwise only this page is written, in the background.
     */
    public final AbstractAction ACT_SAVE_PAGE = new LResAction("ACT_SAVE_PAGE") {
            public void actionPerformed(final ActionEvent e) {

                boolean writeSinglePage = ARes.getBoolean("writeSinglePage");
                if (!writeSinglePage) {
                    JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER.actionPerformed(e);
                } else {

                    SwingWorker w = new SwingWorker() {
                        public Object construct() {
                            // Checks whether writing this page changes the connection. If it does,
                            // the user is asked first, and declining cancels the write.
                            boolean connChange = getDeviceManager().isConnectionChange(vspage);
                            if (connChange) {
                                boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                                if (!isOkToWrite)
                                    return null;
                            }

                            // The monitor is parented on the component that fired the event, so
                            // the event source must be a Component.
                            JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(((Component) e.getSource()));
                            monitor.setCurrent(LRes.getString("WRITING_ON_DEVICE_LABEL"));
                            try {
                                getDeviceManager().writePage(vspage);
                                if (connChange) {
                                    ProgressUtil.stopMonitor(monitor);
                                    if (JDeviceCommon.reconnectQuestion())
                                        JDeviceCommon.connectAction(e);
                                }
                            } catch (Exception x) {
                                ProgressUtil.stopMonitor(monitor);
                                JException.showException(x);
                            } finally {
                                ProgressUtil.stopMonitor(monitor);
                            }
                            return null;
                        }
                    };
                    w.start();

                }
            }
        };

    /**
     * Reads this page from the device in the background. Unlike save, it asks no connection
     * questions.
     */
    public final AbstractAction ACT_READ_PAGE = new LResAction("ACT_READ_PAGE") {

            public void actionPerformed(final ActionEvent e) {
                SwingWorker w = new SwingWorker() {
                    public Object construct() {
                        JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                        try {
                            getDeviceManager().readPage(vspage);
                        } catch (Exception x) {
                            ProgressUtil.stopMonitor(monitor);
                            JException.showException(x);
                        } finally {
                            ProgressUtil.stopMonitor(monitor);
                        }
                        return null;
                    }
                };
                w.start();
            }

        };

    /**
     * Returns a new label on every call, styled with the shared tip font and colour and the info
     * icon. Its text is a single space until a bound parameter is focused or hovered.
     */
    public static JLabel getLabelTip() {
        JLabel jLabel1 = new JLabel();
        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel1.setFont(fontTip);
        jLabel1.setForeground(colorTip);
        jLabel1.setIcon(JUtil.getIcon("info.gif"));
        jLabel1.setText(" ");
        return jLabel1;
    }

    /**
     * Style 1 is Font.BOLD.
     */
    private static Font fontTip = new Font("MS Sans Serif", 1, 12);
    private static Color colorTip = new Color(8, 84, 152);

    /**
     * Adds new listeners on every call. The tip shows the parameter context on focus gain or mouse
     * entry and is never cleared on focus loss or mouse exit.
     */
    public static void bindingLabelTip(final JLabel labelTip, JComponent component, final SimpleParameter param) {
        component.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                labelTip.setText(param.getContext());
            }
        });

        component.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                labelTip.setText(param.getContext());
            }
        });
    }

    private void initComponents() {
        jPanel1 = new JPanel();

        setLayout(new BorderLayout());

    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    private JPanel jPanel1;
}
