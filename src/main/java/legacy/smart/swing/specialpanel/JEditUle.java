/*
 * Swing panel that edits a device's ULE text in a syntax-highlighting editor and moves it between
 * the editor, the DeviceMuseo device reached through the JPage, and files on disk. setJPage must
 * run before any action or text edit, because the actions and listeners all read jPage; it binds
 * the four buttons to the read, write, load and save actions and fills the editor from the device.
 * Editor and device are kept in step both ways: every document change pushes the whole text into
 * the device with setUle, and a ULE_CHANGED event from the device copies its ULE back into the
 * editor when it differs. The last file path used is shared by load and save and persisted in the
 * application preferences under ULE_TXT.
 */
package legacy.smart.swing.specialpanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.editdevice.JPage;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.AutoIndentAction;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class JEditUle extends javax.swing.JPanel implements JCustomPanelInterface {

    /**
     * File-name extensions handed to both the open and the save dialogs as filters.
     */
    String exts[] = {"ule.txt", "txt", "ule"};

    private JPage jPage;

    /**
     * Starts from the stored ULE_TXT preference, or empty when none exists, and is rewritten to
     * the preference only after a load or save succeeds.
     */
    String fileSelected = AppPreference.get().getProperty("ULE_TXT", "");

    /**
     * Sends the editor text to the device inside the worker's construct(), under a modal progress
     * monitor that is stopped on every exit path.
     */
    public final AbstractAction ACT_WRITE_ULE = new LResAction("ACT_WRITE_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {

                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                        
                        // Check LEEN
                        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                        // If the device configuration has a LEEN parameter whose actual value is
                        // not "01", the device is switched with $CLEEN01 followed by a $As
                        // exchange, and both stored values are set to "01" so later writes skip
                        // this step; with no LEEN parameter the step is skipped. It runs before
                        // the size check, so it happens even when the write is then refused.
                        Parameter p = deviceManager.getConf().getParameterByCode("LEEN");
                        if( p!=null){
                            if (!p.getActualValue().equals("01")) {
                                dm.sendComamnd("$CLEEN01");
                                dm.sendReceive("$As");
                                p.setActualValue("01");
                                p.setDeviceValue("01");
                            }
                        }
                        //
                        String ule = jTextArea.getText();
                        // The limit comes from the uleMaxSize resource and falls back to 0, in
                        // which case any ULE with a positive size is refused. Example: size 1200
                        // against a limit of 1024 shows ERROR_ULE_SIZE formatted with 1200 and
                        // 1024, and nothing is written.
                        int uleSize = UleParameter.getUleSize(ule);
                        int uleMaxSize = ARes.getInt("uleMaxSize", 0);
                        if( uleSize > uleMaxSize ){
                             // The monitor is stopped here so the dialog is not hidden behind it;
                             // the finally block stops it again, so stopMonitor is called twice on
                             // this path.
                             ProgressUtil.stopMonitor(monitor);
                             Object arguments[] = {uleSize, uleMaxSize};
                             String errMsg = java.text.MessageFormat.format(LRes.getString("ERROR_ULE_SIZE"), arguments);
                             JOptionPane.showMessageDialog(null,errMsg,null,JOptionPane.INFORMATION_MESSAGE);
                        }
                        else{
                            // Only after writeULE returns without throwing is the text stored as
                            // the device's ULE and put back into the editor, which also fires the
                            // document listener.
                            dm.writeULE(ule);
                            dm.setUle(ule);
                            jTextArea.setText(ule);
                        }
                        // Runs in both branches, so a refused write also moves the caret to the
                        // top.
                        jTextArea.setCaretPosition(0);
                    } catch (Exception ex) {
                        // On failure the monitor is stopped before the error dialog appears, and
                        // the finally block stops it a second time.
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
    };

    /**
     * Delegates to readUle so the worker logic stays in one place.
     */
    public final AbstractAction ACT_READ_ULE = new LResAction("ACT_READ_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            readUle();
        }
    };

    /**
     * A null file means the dialog was cancelled and nothing changes. If reading fails, the editor
     * text and the remembered path stay as they were.
     */
    public final AbstractAction ACT_LOAD_ULE = new LResAction("ACT_LOAD_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            File f = JUtil.getFileOpen(exts, LRes.getString("ULE"), fileSelected);
            if (f != null) {
                try {
                    String text = FileUtil.readFully(f);
                    jTextArea.setText(text);
                    jTextArea.setCaretPosition(0);
                    //
                    fileSelected = f.getAbsolutePath();
                    AppPreference.get().setProperty("ULE_TXT", fileSelected);
                    DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                    // Besides the setUle that the document listener already made, the loaded text
                    // is also passed to the device through setNewUle.
                    dm.setNewUle(text);

                } catch (Exception ex) {
                    JException.showException(ex);
                }
            }
        }
    };

    /**
     * Saves the editor text, not the device's stored ULE; the path is remembered only after the
     * write succeeds, and a cancelled dialog does nothing.
     */
    public final AbstractAction ACT_SAVE_ULE = new LResAction("ACT_SAVE_ULE") {
        @Override
        public void actionPerformed(ActionEvent e) {
            File f = JUtil.getFileSave(exts, LRes.getString("ULE"), fileSelected);
            if (f != null) {
                try {
                    FileUtil.writeEntireFile(f, jTextArea.getText());
                    fileSelected = f.getAbsolutePath();
                    AppPreference.get().setProperty("ULE_TXT", fileSelected);
                } catch (IOException ex) {
                    JException.showException(ex);
                }
            }
        }
    };

    /**
     * Creates new form JEditUle
     */
    public JEditUle() {
        // Must come first, since jTextArea is created there; the cast below holds because
        // initComponents builds an RSyntaxTextArea.
        initComponents();
        //
        RSyntaxTextArea editor = (RSyntaxTextArea) jTextArea;
        // Inititialize the editor
        editor.restoreDefaultSyntaxScheme();
        // Highlights the ULE text with the library's C syntax rules.
        editor.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_C);

        // This is how to change the selection colours of a text area
        editor.setSelectionColor(Color.YELLOW);

        // Install the autoindent adjustment
        jTextArea.registerKeyboardAction(new AutoIndentAction(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        // Keep the device ULE in sync with the editor text
        jTextArea.getDocument().addDocumentListener(new DocumentListener() {
            // Each insert, removal or attribute change pushes the full editor text to the device.
            // Any text change before setJPage would dereference a null jPage.
            public void insertUpdate(DocumentEvent e) {
                ((DeviceMuseo) jPage.getDeviceManager().getDevice()).setUle(jTextArea.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                ((DeviceMuseo) jPage.getDeviceManager().getDevice()).setUle(jTextArea.getText());
            }

            public void changedUpdate(DocumentEvent e) {
                ((DeviceMuseo) jPage.getDeviceManager().getDevice()).setUle(jTextArea.getText());
            }
        });
    }

    @Override
    public void setJPage(JPage _jPage) {
        // Any exception while wiring is only logged, which can leave the panel partly set up, for
        // example with buttons bound but the editor empty.
        try {
            jPage = _jPage;
            //
            JUtil.setJButtonAction(jbWrite, ACT_WRITE_ULE);
            JUtil.setJButtonAction(jbRead, ACT_READ_ULE);
            JUtil.setJButtonAction(jbLoad, ACT_LOAD_ULE);
            JUtil.setJButtonAction(jbSave, ACT_SAVE_ULE);

            // Reading and writing need a connected device, so both actions start disabled when the
            // device manager is offline; load and save stay enabled.
            ACT_WRITE_ULE.setEnabled(!jPage.getDeviceManager().isOffline());
            ACT_READ_ULE.setEnabled(!jPage.getDeviceManager().isOffline());

            DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();

            // The equality test keeps an unchanged ULE from rewriting the editor, which would
            // reset the caret and fire the document listener again. A null on either side always
            // forces the update.
            dm.addPropertyChangeListener("ULE_CHANGED", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    String ule = ((DeviceMuseo) jPage.getDeviceManager().getDevice()).getUle();
                    String oldUle = jTextArea.getText();
                    if (ule == null || oldUle == null || !ule.equals(oldUle)) {
                        jTextArea.setText(ule);
                        jTextArea.setCaretPosition(0);
                    }
                }
            });

            // Enablement is recomputed on each device status change, so the buttons follow the
            // device going online or offline.
            jPage.getDeviceManager().addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    ACT_WRITE_ULE.setEnabled(!jPage.getDeviceManager().isOffline());
                    ACT_READ_ULE.setEnabled(!jPage.getDeviceManager().isOffline());
                }
            });
            // Runs after both listeners are registered, so the text read here also reaches the
            // device through setUle by way of the document listener.
            jTextArea.setText(dm.readULE());
            jTextArea.setCaretPosition(0);
        } catch (Exception ex) {
            Logger.getLogger(JEditUle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the ULE from the device in a worker under a modal monitor and replaces the editor
     * text; errors are shown in a dialog and leave the editor unchanged.
     */
    private void readUle() {

        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {

                JmProgressMonitor monitor = null;
                try {
                    monitor = ProgressUtil.createModalProgressMonitor();
                    //
                    DeviceMuseo dm = (DeviceMuseo) jPage.getDeviceManager().getDevice();
                    String ule = dm.readULE();
                    jTextArea.setText(ule);
                    jTextArea.setCaretPosition(0);

                    // Stopped on success before the finally block stops it again, so stopMonitor
                    // must tolerate repeated calls.
                    ProgressUtil.stopMonitor(monitor);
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
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the editor inside a scroll pane and a row of four buttons below it.
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        jbWrite = new javax.swing.JButton();
        jbRead = new javax.swing.JButton();
        jbLoad = new javax.swing.JButton();
        jbSave = new javax.swing.JButton();

        jTextArea.setColumns(20);
        jTextArea.setRows(5);
        jScrollPane1.setViewportView(jTextArea);

        jbWrite.setText("write");
        // This listener calls an empty handler; the behaviour comes from the action bound to the
        // button in setJPage.
        jbWrite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbWriteActionPerformed(evt);
            }
        });

        jbRead.setText("read");
        jbRead.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbReadActionPerformed(evt);
            }
        });

        jbLoad.setText("laod");
        jbLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbLoadActionPerformed(evt);
            }
        });

        jbSave.setText("save");
        jbSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbSaveActionPerformed(evt);
            }
        });

        // The scroll pane grows with the panel in both directions, and the buttons sit in one row
        // under it, aligned on their text baseline.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jbWrite)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbRead)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbLoad)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbSave)))
                .add(29, 29, 29))
        );

        // Gives the four buttons the width of the widest one.
        layout.linkSize(new java.awt.Component[] {jbLoad, jbRead, jbSave, jbWrite}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jbWrite)
                    .add(jbRead)
                    .add(jbLoad)
                    .add(jbSave))
                .addContainerGap())
        );

        // Gives the four buttons the height of the tallest one.
        layout.linkSize(new java.awt.Component[] {jbLoad, jbRead, jbSave, jbWrite}, org.jdesktop.layout.GroupLayout.VERTICAL);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Left empty because the action set through setJButtonAction does the work.
     */
    private void jbWriteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbWriteActionPerformed
    }//GEN-LAST:event_jbWriteActionPerformed

    private void jbReadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbReadActionPerformed
    }//GEN-LAST:event_jbReadActionPerformed

    private void jbLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbLoadActionPerformed
    }//GEN-LAST:event_jbLoadActionPerformed

    private void jbSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbSaveActionPerformed
    }//GEN-LAST:event_jbSaveActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Declared as a JTextArea but built as an RSyntaxTextArea; the constructor's cast depends on
     * that.
     */
    private JTextArea jTextArea;
    private javax.swing.JButton jbLoad;
    private javax.swing.JButton jbRead;
    private javax.swing.JButton jbSave;
    private javax.swing.JButton jbWrite;
    // End of variables declaration//GEN-END:variables

}
