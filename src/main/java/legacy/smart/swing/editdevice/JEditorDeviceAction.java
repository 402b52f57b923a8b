/*
 * Builds the Swing actions and the per-device toolbar for the device editor, and keeps each
 * action's enabled state in step with the device currently selected in DeviceManagerList. Every
 * action reads the selected DeviceManager when it fires, so they all act on whichever editor is
 * selected at that moment. Longer device work runs inside a SwingWorker's construct() under a
 * modal progress monitor, and errors are reported through JException. Static initializers register
 * property-change listeners on DeviceManagerList that call the two refresh methods, so enablement
 * follows selection, connection status and Museo service-mode events. getDeviceToolBar chooses
 * which of these shared actions appear, and it stores the Museo toggle button in a static field
 * that the service-mode code updates later.
 */
package legacy.smart.swing.editdevice;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.addressbook.JAddressSendmailPanel;
import legacy.smart.swing.addressbook.SendInfos;
import legacy.smart.swing.component.JDeviceCommon;
import legacy.smart.swing.component.JViewImageMuseoPanel;
import legacy.smart.swing.component.JViewImagePanel;
import legacy.smart.swing.component.JViewImageUSBCOMPanel;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.component.terminal.JDialogTerminal2DUSB;
import legacy.smart.swing.report.JBarcodeReport;
import legacy.smart.swing.report.JTextReportConfig;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.xmlcompare.JDialogDeviceCompare;
import legacy.smart.swing.xmlcompare.JXMLCompare;
import legacy.smart.util.ARes;
import legacy.smart.util.Compresora;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.ZipUtil;

/**
 * Holds only static members, so every toolbar and menu built from these actions shares the same
 * Action objects and the same enabled state.
 */
public class JEditorDeviceAction {


    /**
     * Set by getDeviceToolBar only when a Museo toolbar is built, and null until then. Only the
     * most recently built toggle is held, and both MUSEO_PROG and the DEVICE_MUSEO_SERVICE_MODE
     * listener update that one button.
     */
    protected static JToggleButton jtButtonMuseoProg;
    /**
     * Switches the selected Museo device into or out of service mode. Outside service mode it
     * calls enterConfig. Inside service mode it calls exitConfig directly when
     * testInterfaceValues() is false. When that check is true, the user must first accept
     * connectLostQuestion; the device then leaves config, goes offline, and a reconnect is
     * offered.
     */
    public static final LResAction MUSEO_PROG = new LResAction("MUSEO_PROG") {
       

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Stays disabled until the switch below has finished, so another click does not
            // start a second switch while this one runs.
            jtButtonMuseoProg.setEnabled(false);
            // The switch runs in construct() once start() is called, and construct() always
            // returns null because callers use no result.
            final SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                        // Without a selected Museo device nothing is done, and the finally block
                        // below that re-enables the toggle is not reached either. The button then
                        // stays disabled until the DEVICE_MUSEO_SERVICE_MODE listener enables it
                        // again.
                        if (deviceManager != null && deviceManager.isMuseo()) {
                            final DeviceMuseo dm = (DeviceMuseo) deviceManager.getDevice();
                            try {
                                if (dm.isServiceMode()) {
                                    // Only this path asks the user; if connectLostQuestion is
                                    // declined the device stays in service mode and no call is
                                    // made.
                                    if (dm.testInterfaceValues()) {
                                        if (JDeviceCommon.connectLostQuestion()) {
                                            // The monitor is created only on this path; on every
                                            // other path the stopMonitor calls below receive null.
                                            monitor = ProgressUtil.createModalProgressMonitor();
                                            dm.exitConfig();
                                            dm.setOffline();
                                            if (JDeviceCommon.reconnectQuestion()) {
                                                // The reconnect goes through openConnection with the
                                                // original click event, so it only connects if
                                                // setOffline has really left the device offline.
                                                openConnection(e);
                                            }
                                        }
                                    } else {
                                        dm.exitConfig();
                                    }
                                } else {
                                    dm.enterConfig();
                                }
                            } catch (Exception ex) {
                                JException.showException(ex);
                            } finally {
                                // Runs after success, failure or a declined question alike, so the
                                // toggle always ends up showing the manager's real service-mode
                                // state rather than the state the click asked for.
                                if (jtButtonMuseoProg != null) {
                                    jtButtonMuseoProg.setSelected(deviceManager.isServiceMode());
                                    jtButtonMuseoProg.setEnabled(true);
                                }
                                
                            }
                        }
                        // stopMonitor can be reached up to three times per run here (normal path,
                        // catch and finally), and it gets null whenever the monitor was never
                        // created.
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
    };

    static {
        // Re-syncs the Museo toggle whenever the service mode changes, even when the change did
        // not come from this class. When the device has left service mode over a socket
        // connection, the socket is reopened; a failure there is only printed and does not change
        // the button.
        DeviceManagerList.get().addPropertyChangeListener("DEVICE_MUSEO_SERVICE_MODE", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                if (jtButtonMuseoProg != null && deviceManager != null && deviceManager.isMuseo()) {
                    DeviceMuseo dm = (DeviceMuseo) deviceManager.getDevice();
                    jtButtonMuseoProg.setEnabled(true);
                    jtButtonMuseoProg.setSelected(dm.isServiceMode());
                    // Reopening happens only on leaving service mode; entering it, or using a
                    // non-socket connection, leaves the connection as it is.
                    if (!dm.isServiceMode() && dm.getConnection().isSocket()) {
                        try {
                            ((legacy.smart.hhr.connection.socket.HHRSocket) dm.getConnection()).reOpen();
                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares configurations. When more than one device editor is open, the device-to-device
     * compare dialog is shown. Otherwise the user picks an xml or zip file, and the selected
     * device's configuration is compared with one built from that file.
     */
    public static final LResAction COMPARE_CONF_WITH = new LResAction("COMPARE_CONF_WITH") {

       

        @Override
        public void actionPerformed(ActionEvent e) {
            // For example, with two open editors the count is 2 and the dialog opens; with one
            // editor the count is 1 and the file chooser is used instead.
            if (DeviceManagerList.get().getDeviceManagerList().size() > 1) {
                JDialog jd = new JDialogDeviceCompare(JFrameMain.jf,
                        true);
                JUtil.locateOnScreenCenter(jd);
                jd.setVisible(true);
            } else {
                // Starts the chooser at the last remembered configuration path, or at the
                // chooser's default when the preference is unset. This action reads the preference
                // but never writes it.
                String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
                String[] exts = new String[]{"xml", "zip"};
                final File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
                if (file != null) {
                    // Cancelling the chooser gives a null file, and then no worker is started at
                    // all.
                    SwingWorker worker = new SwingWorker() {

                        @Override
                        public Object construct() {
                            JmProgressMonitor monitor = null;
                            try {
                                monitor = ProgressUtil.createModalProgressMonitor();
                                DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                                Configuration conf1 = deviceManager.getConf();
                                // The second configuration is built in two steps: elabConfig
                                // creates it from the device type's xml found through the file,
                                // and ConfigurationRW.load then fills in the values from
                                // conf2.getXml().
                                DeviceId deviceId = DeviceId.getDeviceIdByFile(file);
                                Configuration conf2 = ConfigurationFactory.elabConfig(deviceId.getXml());
                                new ConfigurationRW(conf2).load(conf2.getXml());
                                JXMLCompare jd = new JXMLCompare(JFrameMain.jf, true, conf1, conf2);
                                JUtil.locateOnScreenCenter(jd);
                                // The monitor is stopped before the modal compare dialog opens,
                                // because setVisible(true) on a modal dialog does not return until
                                // the user closes it.
                                ProgressUtil.stopMonitor(monitor);
                                jd.setVisible(true);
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
            }
        }
    };
    /**
     * Opens the 2D terminal dialog for the selected device at a fixed 800x600, centred. The dialog
     * comes from JDialogTerminal2DUSB.get and is not constructed here.
     */
    public static final LResAction ACT_2DTERMINAL = new LResAction("ACT_2DTERMINAL") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            LRes.getString("ACT_2DTERMINAL.LABEL");
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            JDialogTerminal2DUSB view = JDialogTerminal2DUSB.get(deviceManager);
            view.setSize(800, 600);
            JUtil.locateOnScreenCenter(view);
            view.setVisible(true);
        }
    };
    /**
     * Shows the device's JavaHelp set, preferring a copy for the JVM's default language when one
     * exists. The action is only enabled when getHelp() is not null;
     * refreshEnableDisableReadWriteAction sets that up.
     */
    public static final LResAction ACT_HELP_DEVICE = new LResAction("ACT_HELP_DEVICE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            String help = deviceManager.getDeviceId().getHelp();
            Locale localeDef = Locale.getDefault();
            // Rewrites the help path's folder for the current language. For example, with the
            // default language "it", "<appData>/resource/helpDevice/x.hs" becomes
            // "<appData>/resource/helpDevice_it/x.hs". If the path does not contain that folder,
            // it is returned unchanged.
            String helpLang = org.apache.commons.lang.StringUtils.replace(help, AppDataProps.get().getAppDataPath() + File.separator + "resource/helpDevice/", AppDataProps.get().getAppDataPath() + File.separator + "resource/helpDevice_" + localeDef.getLanguage() + "/");
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL hekpLangUrl = loader.getResource(helpLang);
            // The localized path is used only when the context class loader resolves it; otherwise
            // the original help path stays in use.
            if (hekpLangUrl != null) {
                help = helpLang;
            }
            if (help != null) {
                try {
                    HelpSet hs = JUtil.getHelpSet(help);
                    // The help window title is the localized label followed by the device name,
                    // with a leading space.
                    hs.setTitle((" " + LRes.getString("DEVICE_HELP_LABEL") + " " + deviceManager.getDeviceId().getName()));
                    HelpBroker hb = hs.createHelpBroker();
                    JUtil.viewHelp(hb);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    };
    /**
     * Opens the device's release-note file with the desktop's default application. Any failure
     * ends in the catch block, including a null path (new File throws), a missing file or an
     * unsupported Desktop.
     */
    public static final LResAction ACT_HELP_DEVICE_RELEASE_NOTE = new LResAction("ACT_HELP_DEVICE_RELEASE_NOTE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            DeviceId _deviceId = deviceManager.getDeviceId();

            String sRelNotePath = _deviceId.getReleaseNote();

            try {
                Desktop.getDesktop().open(new File(sRelNotePath));
            } catch (Exception e1) {
                // The localized pattern receives the device's software release as argument {0}, so
                // the message names the firmware whose notes could not be opened.
                MessageFormat mfErr = new MessageFormat(LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
                Object[] objErr = {_deviceId.getSwRelease()};
                String errMsg = mfErr.format(objErr);
                JOptionPane.showMessageDialog(null, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
                e1.printStackTrace();
            }

        }
    };
    /**
     * Closing is delegated to DeviceManagerList.requestClose, which decides how the selected
     * editor is closed.
     */
    public static final LResAction ACT_CLOSE_EDITOR = new LResAction("ACT_CLOSE_EDITOR") {

       

        @Override
        public void actionPerformed(ActionEvent e) {
            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            DeviceManagerList.get().requestClose(deviceManager);
        }
    };
    /**
     * Under a progress monitor, looks up the AJ_SOUND_SETTINGS parameter in the selected device's
     * configuration. Any exception from the lookup is shown to the user.
     */
    public static final LResAction ACT_JINGLE = new LResAction("ACT_JINGLE") {

       

        @Override
        public void actionPerformed(ActionEvent e) {

            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                        deviceManager.getConf().getParameterByName("AJ_SOUND_SETTINGS");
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
    };

    /**
     * Sends two query commands over the selected device's connection and then runs the external
     * rgb.exe with the two replies as its arguments. The calling thread waits until the program
     * exits.
     */
    public static final LResAction ACT_RGB = new LResAction("ACT_RGB") {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {

                DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                Connection connection = deviceManager.getConnection();
                String cmdSox = "rgb.exe";
                String response1 = "";
                String response2 = "";

                // A failing send or receive is only logged, so the tool still starts, with an
                // empty string for any reply that was not received.
                try {
                    response1 = connection.sendReceive("$cRBP1");
                    // Replies are stripped of a leading "$>" marker; for example "$>12,34" becomes
                    // "12,34", and a reply without the marker is kept as is.
                    if (response1.startsWith("$>"))
                        response1 = response1.substring(2);
                    response2 = connection.sendReceive("$cRBP2");
                    if (response2.startsWith("$>"))
                        response2 = response2.substring(2);
                } catch (Exception ex) {
                    Logger.getLogger(JEditorDeviceAction.class.getName()).log(Level.SEVERE, null, ex);
                }

                // This quoted string is only used for the console log. The process itself is
                // started from an argument array, so each reply reaches rgb.exe as exactly one
                // argument without shell quoting.
                cmdSox = "rgb.exe \"" + response1 + "\" \"" + response2 + "\"";

                System.out.println("run RGB tool by cmd: " + cmdSox);
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec(new String[]{"rgb.exe", response1, response2});
                } catch (IOException ex) {
                    Logger.getLogger(JEditorDeviceAction.class.getName()).log(Level.SEVERE, null, ex);
                }
                // p is null when exec failed with an IOException, which was already logged; in
                // that case there is nothing to wait for.
                if (p != null) {
                    p.waitFor();
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(JEditorDeviceAction.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    /**
     * Shows the barcode report for the selected device in a modal 800x600 dialog. The report is
     * built while a progress monitor is shown, and the monitor is stopped before the dialog
     * becomes visible so it cannot stay on top of it.
     */
    public static final LResAction ACT_BARCODE = new LResAction("ACT_BARCODE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                    String title = ARes.getApplicationName() + ": " + LRes.getString("ACT_BARCODE.LABEL");
                    JDialog jdialog = JUtil.getJDialog(title, true);
                    // The monitor is parented to the component that fired the event, so the event
                    // source must be a Component, such as a toolbar button.
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    try {
                        JBarcodeReport htmlView = JBarcodeReport.getJBarcodeReport(jdialog, deviceManager, false);
                        jdialog.getContentPane().add(htmlView);
                        jdialog.setSize(800, 600);
                        JUtil.locateOnScreenCenter(jdialog);
                        ProgressUtil.stopMonitor(monitor);
                        jdialog.setVisible(true);
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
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
     * Same flow as ACT_BARCODE and under the same title; the only difference is that true is
     * passed to getJBarcodeReport. It is enabled only for Museo 2D devices.
     */
    public static final LResAction ACT_BARCODE2D = new LResAction("ACT_BARCODE2D") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                    String title = ARes.getApplicationName() + ": " + LRes.getString("ACT_BARCODE.LABEL");
                    JDialog jdialog = JUtil.getJDialog(title, true);
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    try {
                        JBarcodeReport htmlView = JBarcodeReport.getJBarcodeReport(jdialog, deviceManager, true);
                        jdialog.getContentPane().add(htmlView);
                        jdialog.setSize(800, 600);
                        JUtil.locateOnScreenCenter(jdialog);
                        ProgressUtil.stopMonitor(monitor);
                        jdialog.setVisible(true);
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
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
     * Writes every parameter of the selected device. If the connection settings were changed, the
     * user must first accept connectLostQuestion, and declining returns before anything is
     * written. After a write with changed connection settings, a reconnect is offered.
     */
    public static final LResAction ACT_SAVE_ALL_PARAMETER = new LResAction("ACT_SAVE_ALL_PARAMETER") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                    boolean connChange = deviceManager.isConnectionChange();
                    if (connChange) {
                        boolean isOkToWrite = JDeviceCommon.connectLostQuestion();
                        if (!isOkToWrite) {
                            return null;
                        }
                    }
                    // The monitor is created only after the question, so the modal progress
                    // display cannot cover the confirmation dialog.
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("WRITING_ON_DEVICE_LABEL"));
                    try {
                        deviceManager.writeAllParam();
                        if (connChange) {
                            ProgressUtil.stopMonitor(monitor);
                            if (JDeviceCommon.reconnectQuestion()) {
                                openConnection(e);
                            }
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        // A SmartException is shown as it is, and it closes the connection only
                        // when its type is 0. Any other exception is wrapped in a generic
                        // communication-error SmartException that carries the original localized
                        // message, and the connection stays open.
                        if (x instanceof SmartException) {
                            SmartException xs = (SmartException) x;
                            JException.showException(xs);
                            if (xs.type == 0) {
                                closeConnection(e);
                            }
                        } else {
                            JException.showException(new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION") + ": " + x.getLocalizedMessage()));
                        }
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
     * Reads every parameter from the selected device. Any failure shows a generic communication
     * error without the original message and takes the device offline through closeConnection.
     */
    public static final LResAction ACT_READ_ALL_PARAMETER = new LResAction("ACT_READ_ALL_PARAMETER") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                    try {
                        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
                        deviceManager.readAllParam();
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION")));
                        closeConnection(e);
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
     * Connecting is handled entirely by openConnection, which acts only when the selected device
     * is offline.
     */
    public static final LResAction ACT_CONNECT_DEVICE_CONNECT = new LResAction("ACT_CONNECT_DEVICE_CONNECT") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            openConnection(e);
        }
    };
    /**
     * Takes the selected device offline inside a worker, with a progress monitor; errors are shown
     * to the user.
     */
    public static final LResAction ACT_CONNECT_CLOSE_DEVICE = new LResAction("ACT_CONNECT_CLOSE_DEVICE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = null;
                    try {
                        monitor = ProgressUtil.createModalProgressMonitor();
                        closeConnection(e);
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
    };
    /**
     * Saves the current values of the selected device to an xml file or a zip archive. The file is
     * chosen before the worker starts, and the chooser starts from the last path saved or loaded
     * for this device. A cancelled chooser gives null, and then the worker only shows and stops
     * the monitor.
     */
    public static final LResAction ACT_SAVE_CONFIG_FILE = new LResAction("ACT_SAVE_CONFIG_FILE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            final ConfigurationRW rw = new ConfigurationRW(deviceManager);
            // Tells the writer whether the device is currently connected.
            rw.setOnline(!deviceManager.isOffline());
            String[] exts = new String[]{"xml", "zip"};
            final File f = JUtil.getFileSave(exts, LRes.getString("ALADDIN_CONFIGURATION"), deviceManager.getXmlRW());
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("SAVING_CONFIGURATION_LABEL"));
                    try {
                        if (f != null) {
                            String ext = FileUtil.getExtension(f);
                            if ("xml".equalsIgnoreCase(ext)) {
                                rw.saveAllActual(f.getAbsolutePath());
                                deviceManager.setXmlRW(f.getAbsolutePath());
                            } else if ("zip".equalsIgnoreCase(ext)) {
                                // An existing zip is unpacked, the xml found inside is overwritten
                                // with the current values, and the unpacked folder is compressed
                                // back into the same archive.
                                if (f.exists()) {
                                    String destinationname = ZipUtil.doUnzipFiles(f);
                                    String xml = ConfigRepository.get().searchXML(new File(destinationname));
                                    rw.saveAllActual(xml);
                                    Compresora compresora = new Compresora();
                                    compresora.comprimirZIP(f.getAbsolutePath(), destinationname, true, true);
                                } else {
                                    // For a new zip the entry name comes from the device's xml
                                    // file name, with "config_" added in front when missing. For
                                    // example "scanner.xml" becomes "config_scanner.xml", while
                                    // "config_scanner.xml" stays the same.
                                    String xml = deviceManager.getXml();
                                    String xmlS = new File(xml).getName();
                                    if (!xmlS.startsWith("config_")) {
                                        xmlS = "config_" + xmlS;
                                    }
                                    File xmlTemp = FileUtil.createTempFile(xmlS);
                                    rw.saveAllActual(xmlTemp.getAbsolutePath());
                                    Compresora compresora = new Compresora();
                                    compresora.comprimirZIP(f.getAbsolutePath(), xmlTemp.getAbsolutePath(), false, true);
                                }
                                deviceManager.setXmlRW(f.getAbsolutePath());
                            }
                            // Runs for any chosen file, including one with an extension other than
                            // xml or zip, which saves nothing. When the device is offline,
                            // writeAllParam follows the save.
                            if (deviceManager.isOffline()) {
                                deviceManager.writeAllParam();
                            }
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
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
     * Loads configuration values from an xml file, or from the xml found inside a zip archive,
     * into the selected device. The loaded path is then remembered as the device's xml path. A
     * file with any other extension is silently ignored.
     */
    public static final LResAction ACT_LOAD_CONFIG_FILE = new LResAction("ACT_LOAD_CONFIG_FILE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            final ConfigurationRW rw = new ConfigurationRW(deviceManager);
            String[] exts = new String[]{"xml", "zip"};
            final File f = JUtil.getFileOpen(exts, "Aladdin xml/zip configuration", deviceManager.getXmlRW());
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("LOADING_CONFIGURATION_LABEL"));
                    try {
                        if (f != null) {
                            String ext = FileUtil.getExtension(f);
                            if ("xml".equalsIgnoreCase(ext)) {
                                rw.load(f.getAbsolutePath());
                                deviceManager.setXmlRW(f.getAbsolutePath());
                            } else if ("zip".equalsIgnoreCase(ext)) {
                                String destinationname = ZipUtil.doUnzipFiles(f);
                                String xml = ConfigRepository.get().searchXML(new File(destinationname));
                                // searchXML returns null when the unpacked archive holds no
                                // configuration xml, and that is reported with the archive's file
                                // name.
                                if (xml == null) {
                                    Object[] arguments = {f.getName()};
                                    String text = MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
                                    throw new SmartException(text);
                                }
                                // A load that returns false is turned into a SmartException of
                                // type 2 instead of passing without notice.
                                boolean load = rw.load(xml);
                                if (!load) {
                                    throw new SmartException(LRes.getString("XML_LOAD_NOVALUE"), 2);
                                }
                                f.getAbsolutePath();
                                deviceManager.setXmlRW(f.getAbsolutePath());
                            }
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(x);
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
     * Emails the selected device's configuration to recipients picked in the address-book panel.
     * The panel is shown and the selection read before the worker starts; a null selection means
     * the worker sends nothing and shows no confirmation.
     */
    public static final LResAction ACT_EMAIL_CONFIG_FILE = new LResAction("ACT_EMAIL_CONFIG_FILE") {

       

        @Override
        public void actionPerformed(final ActionEvent e) {
            final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            final ConfigurationRW rw = new ConfigurationRW(deviceManager);
            rw.setOnline(!deviceManager.isOffline());
            JAddressSendmailPanel abook = JAddressSendmailPanel.get();
            JUtil.locateOnScreenCenter(abook);
            abook.setVisible(true);
            final SendInfos sendInfo = abook.getSelectedSendInfos();
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((Component) e.getSource());
                    monitor.setCurrent(LRes.getString("EMAIL_CONFIGURATION_LABEL"));
                    try {
                        if (sendInfo != null) {
                            // The monitor is stopped before the success message, so the message
                            // dialog is not hidden behind the modal progress display.
                            rw.sendEmail(sendInfo);
                            ProgressUtil.stopMonitor(monitor);
                            JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("EMAIL_SEND_OK"), ARes.getApplicationNameAndVersion(), JOptionPane.INFORMATION_MESSAGE);
                        }
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        // Send failures are rewrapped as a SmartException with only the localized
                        // message, so the original exception type does not reach the dialog.
                        JException.showException(new SmartException(x.getLocalizedMessage()));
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
     * Shows the text configuration report for the selected device in a modal 800x600 dialog. If
     * building the report fails, the error is reported both through a JException tied to the
     * dialog and through showException.
     */
    public static final LResAction ACT_VIEW_REPORT = new LResAction("ACT_VIEW_REPORT") {

       

        @Override
        public void actionPerformed(ActionEvent e) {
            final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            String title = ARes.getApplicationName() + ": " + LRes.getString("ACT_VIEW_REPORT.LABEL");
            JDialog jdialog = JUtil.getJDialog(title, true);
            try {
                JTextReportConfig htmlView = new JTextReportConfig(deviceManager);
                jdialog.getContentPane().add(htmlView);
                jdialog.setSize(800, 600);
                JUtil.locateOnScreenCenter(jdialog);
                jdialog.setVisible(true);
            } catch (Exception x) {
                new JException(jdialog, x);
                JException.showException(x);
            }
        }
    };
    /**
     * Picks one of three image viewers for the selected device and shows it, calling start before
     * and stop after the viewer is visible. A Museo 2D device gets the Museo panel, but only over
     * USB or RS232, and otherwise a warning. A USB-COM device that is not Mpx gets the USB-COM
     * panel. Every other device gets the generic panel.
     */
    public static final LResAction ACT_VIEW_IMAGE = new LResAction("ACT_VIEW_IMAGE") {

       

        @Override
        public void actionPerformed(ActionEvent e) {
            final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
            try {
                boolean usbcom = deviceManager.getDevice().getConnection().isUSBCOM();
                boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();
                boolean museo2D = deviceManager.isMuseo2D();
                // When isMuseo2D() is true but isMuseo() is false, no viewer opens and no message
                // is shown.
                if (museo2D) {
                    if (deviceManager.isMuseo()) {
                        DeviceMuseo devMuseo = (DeviceMuseo) deviceManager.getDevice();
                        if (devMuseo.isIntefaceUSBOrRs232()) {
                            JViewImageMuseoPanel imageView = JViewImageMuseoPanel.get(deviceManager);
                            imageView.setSize(800, 600);
                            JUtil.locateOnScreenCenter(imageView);
                            imageView.start();
                            imageView.setVisible(true);
                            // stop is called as soon as setVisible returns, so capture lasts only
                            // while the viewer is open when that viewer is modal.
                            imageView.stop();
                        } else {
                            JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("CAPTURE_IMAGE_INTERFACE_ERROR"), ARes.getApplicationNameAndVersion(), JOptionPane.WARNING_MESSAGE);
                        }
                    }
                } else if ((usbcom && !mpx)) {
                    JViewImageUSBCOMPanel imageView = JViewImageUSBCOMPanel.get(deviceManager);
                    imageView.setSize(800, 600);
                    JUtil.locateOnScreenCenter(imageView);
                    imageView.start();
                    imageView.setVisible(true);
                    imageView.stop();
                } else {
                    JViewImagePanel imageView = JViewImagePanel.get(deviceManager);
                    imageView.setSize(800, 600);
                    JUtil.locateOnScreenCenter(imageView);
                    imageView.start();
                    imageView.setVisible(true);
                    imageView.stop();
                }
                System.out.println("exit imageViewer");
            } catch (Exception ex) {
                JException.showException(ex);
            }

        }
    };

    static {
        // Listeners are registered once, when the class is initialized. A selection change runs
        // both refresh methods, a status change refreshes only the connection-related actions, and
        // a service-mode change refreshes only the file, report and feature actions.
        DeviceManagerList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener() {

           

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnableDisableReadWriteAction();
            }
        });
        DeviceManagerList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener() {

           

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnableDisableStatusAction();
            }
        });
        DeviceManagerList.get().addPropertyChangeListener("DEVICE_STATUS_CHANGED", new PropertyChangeListener() {

           

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnableDisableStatusAction();
            }
        });
        DeviceManagerList.get().addPropertyChangeListener("DEVICE_MUSEO_SERVICE_MODE", new PropertyChangeListener() {

           

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshEnableDisableReadWriteAction();
            }
        });
    }

    /**
     * Enables the file, report, help and feature actions for the selected device, and disables all
     * of them when nothing is selected. The && operators short-circuit, so no DeviceManager method
     * is called when the selection is null.
     */
    public static void refreshEnableDisableReadWriteAction() {
        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        boolean abil = (deviceManager != null);
        ACT_CLOSE_EDITOR.setEnabled(abil);
        ACT_SAVE_CONFIG_FILE.setEnabled(abil);
        ACT_LOAD_CONFIG_FILE.setEnabled(abil);
        ACT_EMAIL_CONFIG_FILE.setEnabled(abil);
        ACT_VIEW_REPORT.setEnabled(abil);
        COMPARE_CONF_WITH.setEnabled(abil);
        ACT_BARCODE.setEnabled(abil);
        // The 2D barcode report additionally needs a Museo 2D device.
        ACT_BARCODE2D.setEnabled(abil && deviceManager.isMuseo2D());
        ACT_HELP_DEVICE.setEnabled(abil && deviceManager.getDeviceId().getHelp() != null);
        ACT_HELP_DEVICE_RELEASE_NOTE.setEnabled(abil && deviceManager.getDeviceId().getReleaseNote() != null);
        // Image view needs either a 2D-image-capable device that is not Museo, or a Museo 2D
        // device. For example, a Museo device that is not 2D stays disabled even if viewImage2D()
        // is true.
        ACT_VIEW_IMAGE.setEnabled(abil && ((deviceManager.viewImage2D() && !deviceManager.isMuseo()) || (deviceManager.isMuseo2D())));
        ACT_2DTERMINAL.setEnabled(abil && deviceManager.terminal2D());
        // The Museo service-mode toggle is enabled only for a Museo device that is online.
        MUSEO_PROG.setEnabled(abil && deviceManager.getDeviceId().isMuseo() && !deviceManager.isOffline());
        // This must come after ACT_VIEW_IMAGE is set above, because it can only switch the action
        // off and would otherwise be overwritten.
        testImagecaptureInterfaceOk(deviceManager);
        // The jingle action needs a jingle-capable device that is online and in service mode at
        // the same time.
        boolean abilJingle = (abil && deviceManager.isJingleCapable() && !deviceManager.isOffline() && deviceManager.isServiceMode());
        ACT_JINGLE.setEnabled(abilJingle);
    }

    /**
     * Turns ACT_VIEW_IMAGE off when the selected Museo device is connected through an interface
     * other than USB or RS232. It never enables anything, so callers run it last.
     */
    private static void testImagecaptureInterfaceOk(DeviceManager deviceManager) {
        if (deviceManager != null && deviceManager.isMuseo()) {
            DeviceMuseo devMuseo = (DeviceMuseo) deviceManager.getDevice();
            if (!devMuseo.isIntefaceUSBOrRs232()) {
                ACT_VIEW_IMAGE.setEnabled(false);
            }
        }
    }

    /**
     * Sets the actions that depend on connection state. Connect is enabled only for an offline
     * device, while disconnect, read, write, image view and terminal are enabled only for an
     * online one. With no selection, every flag stays false, so all these actions end up disabled.
     */
    public static void refreshEnableDisableStatusAction() {
        boolean enabledOpen = false;
        boolean enabledClose = false;
        boolean abilAndOnLine = false;
        boolean abilJingle = false;
        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        if (deviceManager != null) {
            boolean offline = deviceManager.isOffline();
            // An online device's connection line is stored in the application preferences every
            // time this refresh runs.
            if (!offline) {
                AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, deviceManager.getDeviceId().getConnectionLine());
            }
            abilJingle = deviceManager.isJingleCapable() && !offline && deviceManager.isServiceMode();
            boolean abil = (deviceManager != null);
            enabledOpen = (offline || !abil);
            enabledClose = (!offline && abil);
            abilAndOnLine = (!offline && abil);
        }        
        ACT_CONNECT_DEVICE_CONNECT.setEnabled(enabledOpen);
        ACT_CONNECT_CLOSE_DEVICE.setEnabled(enabledClose); 
        // enabledClose is false when nothing is selected, so the short-circuit keeps deviceManager
        // from being dereferenced in this line and the next.
        ACT_VIEW_IMAGE.setEnabled(enabledClose && ((deviceManager.viewImage2D() && !deviceManager.isMuseo()) || (deviceManager.isMuseo2D())));
        ACT_2DTERMINAL.setEnabled(enabledClose && deviceManager.terminal2D());
        ACT_SAVE_ALL_PARAMETER.setEnabled(abilAndOnLine);
        ACT_READ_ALL_PARAMETER.setEnabled(abilAndOnLine);
        if (deviceManager != null) {
            // Here MUSEO_PROG depends only on the device being online, without the Museo check
            // that refreshEnableDisableReadWriteAction applies.
            MUSEO_PROG.setEnabled(!deviceManager.isOffline());
        }
        ACT_JINGLE.setEnabled(abilJingle);

        testImagecaptureInterfaceOk(deviceManager);
    }

    /**
     * Takes the selected device offline if it is not already; the event argument is not read.
     */
    static void closeConnection(ActionEvent e) {
        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        if (!deviceManager.isOffline()) {
            deviceManager.setOffline();
        }
    }

    /**
     * Starts a connection for the selected device only when it is offline, passing the event on to
     * JDeviceCommon.connectAction. An online device is left as it is.
     */
    static void openConnection(ActionEvent e) {
        DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
        if (deviceManager.isOffline()) {
            JDeviceCommon.connectAction(e);
        } else if (deviceManager.isOffline()) {
            deviceManager.open();

            refreshEnableDisableStatusAction();
        }
    }

    /**
     * Builds the editor toolbar for one device. The groups are, in order: connection and
     * read/write, device-specific capture and Museo controls, configuration file and report
     * actions, then release notes and help. Three-space labels separate the groups. Buttons share
     * the static actions, so enablement is controlled by the refresh methods and not here.
     */
    public static JToolBar getDeviceToolBar(DeviceManager deviceManager) {
        JToolBar jToolBar = new JToolBar();
        String sep = "   ";
        jToolBar.add(new JLabel(sep));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_SAVE_ALL_PARAMETER));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_READ_ALL_PARAMETER));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_CONNECT_DEVICE_CONNECT));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_CONNECT_CLOSE_DEVICE));
        // The generic image viewer and the 2D terminal are offered only for non-linear devices
        // that are not Museo.
        if (!deviceManager.getDeviceId().isLinear() && !(deviceManager.isMuseo())) {
            jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_IMAGE));
            jToolBar.add(LResAction.getJButtonToolBar(ACT_2DTERMINAL));
        }
        if (deviceManager.isMuseo2D()) {
            if (!deviceManager.getConf().disableImageCapture) {
                // && binds tighter than ||, so the button appears for a USB-COM connection when
                // USB capture is not disabled, or for an RS232 connection when RS232 capture is
                // not disabled. For example, USB-COM with USB capture disabled shows no button
                // even if RS232 capture is allowed.
                if (!deviceManager.getConf().disableImageCaptureOnUSB && deviceManager.getConnection().isUSBCOM() || !deviceManager.getConf().disableImageCaptureOnRS232 && deviceManager.getConnection().isRS232()) {
                    jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_IMAGE));
                }
            }
        }
        if (deviceManager.isMuseo()) {
            // Replaces the shared static toggle, so from now on MUSEO_PROG and the service-mode
            // listener update this toolbar's button and no longer the one in any earlier toolbar.
            jtButtonMuseoProg = LResAction.getJToggleButtonToolBar(MUSEO_PROG);
            jToolBar.add(jtButtonMuseoProg);
            // The toggle starts out showing the device's current service mode.
            jtButtonMuseoProg.setSelected(deviceManager.isServiceMode());

            // The jingle button is added only when the configuration holds a parameter with code
            // "AUEN".
            if (deviceManager.getConf().getParameterByCode("AUEN") != null) {
                jToolBar.add(LResAction.getJButtonToolBar(ACT_JINGLE));
            }

        }
        jToolBar.add(new JLabel(sep));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_LOAD_CONFIG_FILE));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_SAVE_CONFIG_FILE));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_BARCODE));
        if (deviceManager.isMuseo2D()) {
            jToolBar.add(LResAction.getJButtonToolBar(ACT_BARCODE2D));
        }
        jToolBar.add(LResAction.getJButtonToolBar(ACT_VIEW_REPORT));
        jToolBar.add(LResAction.getJButtonToolBar(COMPARE_CONF_WITH));
        // The email button is added only when the application resource flag "addressBook" is true.
        boolean addressBook = ARes.getBoolean("addressBook");
        if (addressBook) {
            jToolBar.add(LResAction.getJButtonToolBar(ACT_EMAIL_CONFIG_FILE));
        }
        jToolBar.add(new JLabel(sep));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_HELP_DEVICE_RELEASE_NOTE));
        jToolBar.add(LResAction.getJButtonToolBar(ACT_HELP_DEVICE));
        return jToolBar;
    }
}
