/*
 * Loads a firmware file into a FirmwareData and runs the upgrade of one device over the interface
 * the user picks. The file can come from a file chooser, from a path given by the caller, or from
 * a hash-code search that downloads it from the update server into the config repository. Each
 * interface button starts a SwingWorker. The worker finds the device and calls startUpgrade, which
 * runs the HID, linear or 2D transfer depending on the usb flag and fwData.linear. The dialog
 * state is shared by the Swing thread, the workers, the IP scan thread and the USB HID callbacks:
 * fwData, port, ip, ipUse, the with* flags, monitor and pidHID. When a FwUpgradeMultisteps macro
 * opens the dialog, the boot goes in Step1. The interface used there is then replayed for the
 * application in Step2, and the dialog closes itself.
 */
package legacy.smart.swing.upfirmw;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.macro.FwUpgradeMultisteps;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.updater.Updater;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cancel and window closing both go through doClose. It records returnStatus, releases the device
 * connection and the HID task, and reports the result through a property change before disposing.
 */
public class JDialogUpgradeFirmware extends javax.swing.JDialog {

    static Logger log = LogManager.getLogger(JDialogUpgradeFirmware.class.getName());

    /**
     * Values of returnStatus. RET_CANCEL is also its initial value, so a dialog closed before any
     * upgrade succeeds reports cancel.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    /**
     * Property name fired by doClose with old value -1 and the return status as new value. A
     * listener registered for this name learns when and how the dialog closed, even when it was
     * opened non-modal.
     */
    public static final String UPGRADE_FIRMWARE_CLOSED = "UPGRADE_FIRMWARE_CLOSED";

    /**
     * The file behind fwData. startUpgrade parses it again after every run, because the upgrade
     * methods write the user's choices into fwData and upgrade2D rewrites fwData.hex.
     */
    private File fileDFW;

    /**
     * Both text fields show localized help in italics while empty; their focus listeners swap that
     * help for an empty plain-font field and back.
     */
    private javax.swing.JTextField jtFirmwareFile;
    private javax.swing.JTextField jtHashCode;
    private javax.swing.JButton jbFileSearch;
    private javax.swing.JButton jbFileBrowser;

    private javax.swing.JButton jbRs232;
    private javax.swing.JButton jbUSBCom;
    private javax.swing.JButton jbNoRs232;
    private javax.swing.JButton jbUsb;
    private javax.swing.JComboBox jcbPortRs232;
    /**
     * Localized first entry of the port combo; choosing it sets port back to null, which
     * refreshButton reads as "no serial port selected".
     */
    private String noPort;

    /**
     * The "-" placeholders are replaced by blanks when a file is opened and by the firmware's
     * values once it parses.
     */
    private javax.swing.JLabel jldeviceName = new JLabel("-");
    private javax.swing.JLabel jlsw_release = new JLabel("-");
    private javax.swing.JLabel jlboot_release = new JLabel("-");
    private javax.swing.JLabel jlpid = new JLabel("-");

    /**
     * Stays null until a firmware file parses; while null, refreshButton disables every interface
     * control.
     */
    private FirmwareData fwData;

    /**
     * Serial port name picked in the combo. startETH overwrites it with the Ethernet connection
     * line of the address it reached, and getDefaultConnectionLine derives the connection from it.
     */
    private String port;

    /**
     * Progress monitor shared by the workers. Each worker assigns a new one, so a later start
     * replaces the reference an earlier worker would stop.
     */
    private JmProgressMonitor monitor;

    /**
     * Created by initHID. Its callbacks keep pidHID current. startUpgrade suspends detection while
     * a transfer runs, and doClose ends it.
     */
    private UsbHidTask usbHidTask;

    /**
     * Reference to this dialog, used as the owner of message boxes shown from the anonymous
     * workers and listeners.
     */
    private JDialogUpgradeFirmware jDialogUpgradeFirmware;

    private javax.swing.JCheckBox skipAutoDetectCB;
    private javax.swing.JCheckBox bootButton;
    private javax.swing.JCheckBox applicationButton;
    private javax.swing.JCheckBox checkPidButton;
    private JCheckBox jingleButton;
    private JCheckBox ethApplicationButton;
    private JCheckBox ethBackupButton;
    private JPanel jpHelpContainer;
    private JPanel jpHelp;
    private JPanel jpHelpReset;

    /**
     * User choices that upgradeLinear and upgradeLinearHID copy into fwData; the change listener
     * keeps them in step with the checkboxes, and macro mode overrides them per stage.
     */
    boolean checkPid = true;
    boolean skipAutoDetect = false;
    boolean withApplication = true;
    boolean withJingle = true;
    boolean withBoot = false;
    boolean withEthApplication = false;
    boolean withEthBackup = false;

    private Frame parent;
    /**
     * Read only together with ARes.isHP() after a HID upgrade, where it adds the service-mode
     * command sequence.
     */
    boolean startUsbKbd = false;
    /**
     * ip is the address the user selected or typed. ipUse is the address startETH actually
     * reached, either ip or the configured static fallback, and upgradeLinear uploads the Ethernet
     * images to it.
     */
    private String ip;
    private String ipUse;
    private javax.swing.JTextField ipEditor;
    private javax.swing.JButton jbEth;
    private javax.swing.JButton jbEthRemote;
    private javax.swing.JComboBox jcbSelectIp;
    /**
     * Loop condition of the background IP scan; cleared when the scan finds a device, when an
     * upgrade starts and when the dialog closes.
     */
    boolean scanIp = true;

    /**
     * Null for a normal open. When set, the dialog runs as a step of a firmware macro: it hides
     * the option rows, forces the boot and application choices per stage and closes itself at the
     * end.
     */
    private FwUpgradeMultisteps fwUpgradeMultisteps = null;
    private FwUpgradeMultisteps.FwUpgradeSteps fwUpgradeSteps = FwUpgradeMultisteps.FwUpgradeSteps.Step1;

    /**
     * Centres the dialog horizontally over the parent. For example, a parent at x=100 with width
     * 800 and a 400-wide dialog gives x = 100 + 400 - 200 = 300. In macro mode the dialog sits at
     * a fixed 328 pixels below the parent's top, otherwise centred vertically plus 5. The macro
     * dialog also ignores the window's close button, so only Cancel leaves it. With modal true,
     * setVisible returns only after the dialog is hidden.
     */
    public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal, FwUpgradeMultisteps fwUpgradeMultisteps) {
        JDialogUpgradeFirmware jd = new JDialogUpgradeFirmware(parent, modal, fwUpgradeMultisteps);
        java.awt.Point parentTopLeftCorner = parent.getLocationOnScreen();
        int x = parentTopLeftCorner.x + parent.getWidth() / 2 - jd.getWidth() / 2;
        int y = 0;
        if (fwUpgradeMultisteps != null) {
            y = parentTopLeftCorner.y + 328;
        } else {
            y = parentTopLeftCorner.y + parent.getHeight() / 2 - jd.getHeight() / 2 + 5;
        }
        jd.setLocation(x, y);
        if (fwUpgradeMultisteps != null) {
            jd.setDefaultCloseOperation(JDialogUpgradeFirmware.DO_NOTHING_ON_CLOSE);
        }
        jd.setVisible(true);
        // Force GC
        System.gc();
        return jd;
    }

    /**
     * The fwUpgradeMultisteps argument is not used: the dialog is built in normal mode. The file
     * is loaded before setVisible, so a modal dialog opens with its data and buttons already
     * filled in.
     */
    public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal, FwUpgradeMultisteps fwUpgradeMultisteps, String fileSelected) {
        JDialogUpgradeFirmware jd = new JDialogUpgradeFirmware(parent, modal, null);
        java.awt.Point parentTopLeftCorner = parent.getLocationOnScreen();
        int x = parentTopLeftCorner.x + parent.getWidth() / 2 - jd.getWidth() / 2;
        int y = parentTopLeftCorner.y + parent.getHeight() / 2 - jd.getHeight() / 2 + 5;
        jd.setLocation(x, y);
        jd.openFirmwareFile(fileSelected);
        jd.setVisible(true);
        // Force GC
        System.gc();
        return jd;
    }

    /**
     * Creates new form JDialogUpgradeFirmware
     *
     * @param parent
     * @param modal
     * @param fwUpgradeMultisteps
     */
    public JDialogUpgradeFirmware(java.awt.Frame parent, boolean modal, FwUpgradeMultisteps fwUpgradeMultisteps) {
        // The order of construction matters. initComponents creates cancelButton, which
        // enableAction uses. The text fields and buttons below must exist before
        // getUpgradeFirmwarePanel places them. scanIp starts only after the panel has created
        // jcbSelectIp, which its thread fills. pack runs last so the size covers the finished
        // panel.
        super(parent, modal);

        this.fwUpgradeMultisteps = fwUpgradeMultisteps;

        jDialogUpgradeFirmware = this;

        this.parent = parent;
        setTitle(" " + LRes.getString("ACT_UPGRADE_FIRMWARE.LABEL"));
        // The macro variant installs no window-closing handler, matching the DO_NOTHING_ON_CLOSE
        // set by the opener.
        if (fwUpgradeMultisteps != null) {
            initComponentsWithoutButtonX();
        } else {
            initComponents();
        }

        jtFirmwareFile = new javax.swing.JTextField();
        Font fontOld = jtFirmwareFile.getFont();
        jtFirmwareFile.setFont(new Font(fontOld.getFamily(), Font.ITALIC, fontOld.getSize()));
        jtFirmwareFile.setText(LRes.getString("UPGRADE_LOAD_FIRMWARE_HELP"));
        jtFirmwareFile.setToolTipText(LRes.getString("UPGRADE_LOAD_FIRMWARE_HELP"));
        // focusGained clears the field only when it still holds the help text, compared ignoring
        // case, so a typed path survives refocusing. focusLost restores the help in italics only
        // when the field was left empty.
        jtFirmwareFile.addFocusListener(new java.awt.event.FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (jtFirmwareFile.getText().equalsIgnoreCase(LRes.getString("UPGRADE_LOAD_FIRMWARE_HELP"))) {
                    jtFirmwareFile.setText("");
                }
                Font fontOld = jtFirmwareFile.getFont();
                jtFirmwareFile.setFont(new Font(fontOld.getFamily(), Font.PLAIN, fontOld.getSize()));
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (jtFirmwareFile.getText().isEmpty()) {
                    Font fontOld = jtFirmwareFile.getFont();
                    jtFirmwareFile.setFont(new Font(fontOld.getFamily(), Font.ITALIC, fontOld.getSize()));
                    jtFirmwareFile.setText(LRes.getString("UPGRADE_LOAD_FIRMWARE_HELP"));
                }
            }
        });

        jbFileBrowser = new javax.swing.JButton(LRes.getString("UPGRADE_LOAD_FIRMWARE_LABEL"));
        // Runs the chooser variant of openFirmwareFile; the file is then parsed on its own worker.
        jbFileBrowser.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt
            ) {
                openFirmwareFile();
                System.gc();
            }
        });

        jtHashCode = new javax.swing.JTextField("");
        fontOld = jtHashCode.getFont();
        jtHashCode.setFont(new Font(fontOld.getFamily(), Font.ITALIC, fontOld.getSize()));
        jtHashCode.setText(LRes.getString("UPGRADE_SEARCH_FW_BY_HASHCODE_HELP"));
        jtHashCode.setToolTipText(LRes.getString("UPGRADE_SEARCH_FW_BY_HASHCODE_HELP"));
        // Same placeholder behaviour as the firmware field, using the hash-code help text.
        jtHashCode.addFocusListener(new java.awt.event.FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (jtHashCode.getText().equalsIgnoreCase(LRes.getString("UPGRADE_SEARCH_FW_BY_HASHCODE_HELP"))) {
                    jtHashCode.setText("");
                }
                Font fontOld = jtHashCode.getFont();
                jtHashCode.setFont(new Font(fontOld.getFamily(), Font.PLAIN, fontOld.getSize()));
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (jtHashCode.getText().isEmpty()) {
                    Font fontOld = jtHashCode.getFont();
                    jtHashCode.setFont(new Font(fontOld.getFamily(), Font.ITALIC, fontOld.getSize()));
                    jtHashCode.setText(LRes.getString("UPGRADE_SEARCH_FW_BY_HASHCODE_HELP"));
                }
            }
        });

        jbFileSearch = new javax.swing.JButton(LRes.getString("UPGRADE_SEARCH_FW_BY_HASHCODE_LABEL"));
        jbFileSearch.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt
            ) {
                // The search runs on a SwingWorker so the server lookup and download do not block
                // the event thread. An empty field, or one still showing the help text, only
                // produces an information box. The finally block stops the last monitor on every
                // path, including when the search opened a file itself.
                SwingWorker worker = new SwingWorker() {
                    @Override
                    public Object construct() {

                        try {
                            String hashCode = jtHashCode.getText();
                            // empty hashcode
                            if (hashCode.isEmpty() || hashCode.equalsIgnoreCase(LRes.getString("UPGRADE_SEARCH_FW_BY_HASHCODE_HELP"))) {
                                String sNotFoundMsg = LRes.getString("HTTP_SEARCH_ERROR_HASH_CODE_EMPTY");
                                JOptionPane.showMessageDialog(JFrameMain.jf, sNotFoundMsg, LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                                return null;
                            }

                            // otherwise
                            jtHashCode.setText(null);
                            // The field was cleared just above so the next focus loss puts the
                            // help text back. A modal, non-cancellable monitor then covers the
                            // search.
                            monitor = ProgressUtil.createModalProgressMonitor(JFrameMain.jf, false, false);
                            monitor.setCurrent(LRes.getString("HTTP_SEARCH_WAIT_MSG"));

                            // search firmware
                            if (!searchFWByHashCode(hashCode)) {
                                // A false result means the hash is unknown to both repositories,
                                // the device folder is missing, or the folder holds no .dfw file.
                                // The hash is inserted into the localized message through
                                // MessageFormat.
                                monitor.stop();
                                Object[] arguments = new Object[]{hashCode};
                                String sNotFoundMsg = MessageFormat.format(LRes.getString("HTTP_SEARCH_NOT_FOUND_BY_HASH_CODE"), arguments);
                                JOptionPane.showMessageDialog(JFrameMain.jf, sNotFoundMsg, LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                            }
                        } catch (Exception ex) {
                            // Any failure in the lookup, download or parsing ends here with its
                            // exception message.
                            ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
                            JOptionPane.showMessageDialog(JFrameMain.jf, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        } finally {
                            ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
                        }
                        return null;
                    }
                };
                worker.start();
            }
        }
        );

        initHID();
        add(getUpgradeFirmwarePanel(), BorderLayout.CENTER);
        scanIp();
        pack();
    }

    /**
     * Searches the firmware on the update server by hash code and opens it
     */
    private boolean searchFWByHashCode(String hashCode) throws Exception {
        // The hash is looked up in the "resource" repository first and in "SpecialRepository" only
        // when that gives null or an empty name. When a name comes back, any files the Updater
        // queued are downloaded and the ConfigRepository is reloaded so the new folder is visible.
        // The device folder must exist before hashCodeOpen picks the .dfw inside it. Returns true
        // only when a file was handed to openFirmwareFile.
        Updater u = new Updater();
        String deviceNameInRepository = u.getNewFirmwareFromServerByHashCode(hashCode, "resource");
        // search on special repository if firmware is missing
        if (deviceNameInRepository == null || deviceNameInRepository.isEmpty()) {
            deviceNameInRepository = u.getNewFirmwareFromServerByHashCode(hashCode, "SpecialRepository");
        }

        // firmware founded on server
        if (deviceNameInRepository != null) {
            int m = u.fileToUpdate.size();
            if (m > 0) {
                u.downloadUpdates(parent);
                ConfigRepository.get().reload();
            }
            // firmware founded on config repository
            if (checkConfigFirmwareExisted(deviceNameInRepository)) {
                return hashCodeOpen(deviceNameInRepository);
            } else {
                return false;
            }
        } else {
            // firmware not founded
            return false;
        }
    }

    /**
     * get the config repository absolute path with "/".
     */
    private String getConfigRepositoryPath() {
        // Builds the folder with forward slashes and a trailing slash, because callers append the
        // device name directly. For example, "C:\data" becomes
        // "C:/data/resource/ConfigRepository/".
        String path = AppDataProps.get().getAppDataPath().replace("\\", "/").concat("/resource/ConfigRepository/");
        log.debug("path: " + path);
        return path;
    }

    /**
     * Checks if the device folder is present in Config Repository.
     *
     * @param deviceNameInRepository
     * @return true if the folder exists
     */
    private boolean checkConfigFirmwareExisted(String deviceNameInRepository) {
        // config repository exists
        File file = new File(getConfigRepositoryPath());
        // A missing repository folder answers false. Folder names are matched ignoring case, so a
        // server name "ABC" finds a folder "abc".
        if (file.exists()) {
            // check if device name in repository is present
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                if (children[i].equalsIgnoreCase(deviceNameInRepository)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the firmware of the device's configuration repository; if more
     * than one is present, the user chooses one.
     *
     * @param deviceNameInRepository
     */
    private boolean hashCodeOpen(String deviceNameInRepository) {
        // Only names ending exactly in ".dfw" are listed. The match is case-sensitive, so ".DFW"
        // or ".dfx" files in the folder are not offered.
        File file = new File(getConfigRepositoryPath() + deviceNameInRepository);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".dfw");
            }
        };
        String[] fileList = file.list(filter);
        // Multiple Firmware
        if (fileList.length > 1) {
            // With several candidates the search monitor is stopped first, so the chooser is not
            // covered by a modal progress window. The combo is embedded in a confirm dialog with a
            // single OK option.
            ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
            JComboBox jcbFirmware = new javax.swing.JComboBox(fileList);
            MessageFormat mf = new MessageFormat(LRes.getString("HTTP_SEARCH_BY_HASH_CODE_CONFIRM_MSG"));
            Object[] objArray = new Object[]{deviceNameInRepository};
            String errMsg = mf.format(objArray);
            Object[] params = {errMsg, jcbFirmware};
            JOptionPane.showConfirmDialog(parent, params, LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"), JOptionPane.DEFAULT_OPTION);
            // The combo's current item is used whatever way the dialog was dismissed; untouched,
            // that is the first listed file.
            file = new File(file.getAbsolutePath() + "/" + jcbFirmware.getSelectedItem().toString());
            openFirmwareFile(file.toString());
            return true;
        }
        // One Firmware
        if (fileList.length == 1) {
            // A single candidate opens without asking; an empty folder falls through to false.
            file = new File(file.getAbsolutePath() + "/" + fileList[0]);
            openFirmwareFile(file.toString());
            return true;
        }
        return false;
    }

    /**
     * Only the Cancel button is toggled; startUpgrade turns it off for the length of a transfer,
     * so the dialog cannot be closed through it meanwhile.
     */
    private void enableAction(boolean enable) {
        cancelButton.setEnabled(enable);
    }

    String USB_HID = "USB-HID";
    /**
     * Volatile because the HID task's callbacks write it while worker threads poll it in their
     * wait loops. Non-null means a USB HID device is present; startUpgrade resets it to null after
     * each run.
     */
    volatile String pidHID = null;

    private void initHID() {
        try {
            // hidFound stores the reported PID and hidLose clears it. The USB waits in waitUsb and
            // starUSBCom proceed as soon as it becomes non-null.
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                @Override
                public void hidFound(String pid) {
                    log.debug("hidFound: " + pid);
                    pidHID = pid;
                }

                @Override
                public void hidLose() {
                    log.debug("hidLose");
                    pidHID = null;
                }
            }
            );
            // Detection starts unsuspended, so a device already plugged in is seen before the user
            // presses USB.
            usbHidTask.setSuspendFind(false);
        } catch (Exception t) {
            // Failing to start the HID task is shown but does not stop the dialog from building.
            JException.showException(t);
        }
    }

    /**
     * Builds the main form row by row; the order of the builder calls is the order of the rows.
     * The boot release row, the option checkboxes and the remote Ethernet button appear only in
     * developer mode outside a macro. Every checkbox is still created, so the change listener and
     * refreshButton can always read them. The method ends by disabling the controls that need a
     * loaded file.
     */
    public final javax.swing.JPanel getUpgradeFirmwarePanel() {
        boolean isDeveloper = ChromiumEngine.getInstance().IsDeveloperMode();
        // Three columns: right-aligned labels, a 3dlu gap, and a field column at least 300 pixels
        // wide that takes extra width.
        FormLayout layout = new FormLayout("right:pref, 3dlu, max(p;300px):grow", "top:pref");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        // panel with reset label information
        jpHelpReset = new JResetLabel();
        // The container swaps between jpHelp and jpHelpReset when a file is opened, depending on
        // whether the firmware has a reset label.
        jpHelpContainer = new JPanel(new BorderLayout());

        JLabel jHelp;
        if (fwUpgradeMultisteps != null) {
            jHelp = new JLabel(LRes.getString("MACRO_FW_UPGRADE"));
        } else {
            jHelp = new JLabel("");
        }

        jHelp.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jpHelp = new JPanel(new BorderLayout());
        jpHelp.add(jHelp, BorderLayout.CENTER);
        jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
        // The help container spans all three columns of the first row, above the label/field
        // pairs.
        builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
        builder.nextRow();

        builder.append(jbFileSearch, jtHashCode);
        builder.append(jbFileBrowser, jtFirmwareFile);

        builder.append(LRes.getString("DEVICE_NAME_LABEL") + ":", jldeviceName);
        builder.append(LRes.getString("SW_RELEASE_LABEL") + ":", jlsw_release);
        if (isDeveloper && fwUpgradeMultisteps == null) {
            builder.append(LRes.getString("BOOT_RELEASE_LABEL") + ":", jlboot_release);
        }

        builder.append(LRes.getString("PID_LABEL"), jlpid);

        // Initial checkbox states match the field defaults: PID check, application, jingle and
        // Ethernet application are selected, while boot and Ethernet backup are not.
        checkPidButton = new JCheckBox();
        checkPidButton.setSelected(true);

        applicationButton = new JCheckBox();
        applicationButton.setSelected(true);

        jingleButton = new JCheckBox();
        jingleButton.setSelected(true);

        bootButton = new JCheckBox();
        ethApplicationButton = new JCheckBox();
        ethApplicationButton.setSelected(true);
        ethBackupButton = new JCheckBox();

        // Only here can the user change checkPid. In normal mode it otherwise keeps its default of
        // true; in macro mode the change listener and updateFwUpgradeMultiStep set it.
        if (isDeveloper && fwUpgradeMultisteps == null) {
            checkPidButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    checkPid = ((JCheckBox) e.getSource()).isSelected();
                }
            });
            
            JPanel jpP = new JPanel();
            jpP.setLayout(new javax.swing.BoxLayout(jpP, javax.swing.BoxLayout.X_AXIS));
            jpP.add(checkPidButton);
            builder.append(LRes.getString("CHECK_PID") + ":", jpP);

            JPanel jpA = new JPanel();
            jpA.setLayout(new javax.swing.BoxLayout(jpA, javax.swing.BoxLayout.X_AXIS));
            jpA.add(applicationButton);
            builder.append(LRes.getString("UPGRADE_APPLICATION") + ":", jpA);

            JPanel jp = new JPanel();
            jp.setLayout(new javax.swing.BoxLayout(jp, javax.swing.BoxLayout.X_AXIS));
            jp.add(bootButton);
            builder.append(LRes.getString("UPGRADE_BOOT") + ":", jp);

            JPanel jpEthA = new JPanel();
            jpEthA.setLayout(new javax.swing.BoxLayout(jpEthA, javax.swing.BoxLayout.X_AXIS));
            jpEthA.add(ethApplicationButton);
            builder.append(LRes.getString("UPGRADE_ETH_APPLICATION") + ":", jpEthA);

            JPanel jpEthB = new JPanel();
            jpEthB.setLayout(new javax.swing.BoxLayout(jpEthB, javax.swing.BoxLayout.X_AXIS));
            jpEthB.add(ethBackupButton);
            builder.append(LRes.getString("UPGRADE_ETH_BACKUP") + ":", jpEthB);

            JPanel jpJ = new JPanel();
            jpJ.setLayout(new javax.swing.BoxLayout(jpJ, javax.swing.BoxLayout.X_AXIS));
            jpJ.add(jingleButton);
        }

        // Boot, application and jingle start disabled; opening a file enables boot and application
        // according to their block counts.
        applicationButton.setEnabled(false);
        jingleButton.setEnabled(false);
        bootButton.setEnabled(false);

        // Each checkbox change copies all five box states into the with* flags, so the flags
        // always reflect the boxes in normal mode.
        javax.swing.event.ChangeListener changeListener = new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
                withBoot = bootButton.isSelected();
                withApplication = applicationButton.isSelected();
                withJingle = jingleButton.isSelected();
                withEthApplication = ethApplicationButton.isSelected();
                withEthBackup = ethBackupButton.isSelected();

                // In macro mode boot and application come from the macro's stage, not the boxes:
                // Step1 sends the boot, Step2 the application. checkPid takes the boot setting when
                // boot is sent, otherwise the application one.
                if (fwUpgradeMultisteps != null) {
                    withBoot = fwUpgradeMultisteps.FwUpgradeStep == FwUpgradeMultisteps.FwUpgradeSteps.Step1;
                    withApplication = fwUpgradeMultisteps.FwUpgradeStep == FwUpgradeMultisteps.FwUpgradeSteps.Step2;

                    if (withBoot) {
                        checkPid = fwUpgradeMultisteps.getCheckPidBoot();
                    } else if (withApplication) {
                        checkPid = fwUpgradeMultisteps.getCheckPidApplication();
                    }
                }

                // refreshButton runs after every change, so the interface buttons follow the new
                // selection. For example, clearing both boot and application on a file without
                // Ethernet images disables every transfer button.
                refreshButton();
            }
        };

        // The same listener object serves all five boxes, so any one of them resyncs every flag.
        bootButton.addChangeListener(changeListener);
        applicationButton.addChangeListener(changeListener);
        jingleButton.addChangeListener(changeListener);
        ethApplicationButton.addChangeListener(changeListener);
        ethBackupButton.addChangeListener(changeListener);

        // opened by a firmware upgrade macro
        if (fwUpgradeMultisteps != null) {
            // Macro mode starts with both parts and the PID check on, so refreshButton's "nothing
            // selected" test does not block the buttons before the first stage.
            withBoot = true;
            withApplication = true;
            checkPid = true;
        }

        // SERIAL
        /// serial port controller
        HHRSerialUtility.clearPortList();
        // Port names are read again after clearing the cached list, so the combo shows the ports
        // present when the dialog opens.
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        // The placeholder goes first, so the combo starts on "no port" and port stays null.
        noPort = LRes.getString("ACT_SELECT_CONNECTION.LABEL");
        ports.add(noPort);
        ports.addAll(Arrays.asList(ConnectionLine.portNames));

        jcbPortRs232 = new JComboBox(ports);
        // Disabled until a firmware file is loaded; refreshButton enables it.
        jcbPortRs232.setEnabled(false);
        jcbPortRs232.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                // Choosing the placeholder clears port, and any other entry becomes the port name.
                String sel = (String) jcbPortRs232.getSelectedItem();
                if (sel.equals(noPort)) {
                    port = null;
                } else {
                    port = sel;
                }
                refreshButton();
            }
        });

        jcbPortRs232.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                // The port list is rebuilt each time the drop-down opens, so ports connected after
                // the dialog opened can be chosen.
                HHRSerialUtility.clearPortList();
                ConnectionLine.readParamList();
                java.util.Vector ports = new java.util.Vector();
                noPort = LRes.getString("ACT_SELECT_CONNECTION.LABEL");
                ports.add(noPort);
                ports.addAll(java.util.Arrays.asList(ConnectionLine.portNames));
                jcbPortRs232.setModel(new DefaultComboBoxModel(ports));
            }
        });

        // Button Config Ports
        builder.append(LRes.getString("RS232") + " " + LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPortRs232);

        // Each interface button first records its action in the macro, so a Step1 run can be
        // replayed with the same interface by updateFwUpgradeMultiStep for Step2.
        jbUsb = createJB(LRes.getString("FIRMWARE_USB"), "jbUsb");
        jbUsb.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (fwUpgradeMultisteps != null) {
                    fwUpgradeMultisteps.InterfaceAction = FwUpgradeMultisteps.InterfaceActions.waitUsb;
                }
                waitUsb();
            }
        });

        jbRs232 = createJB(LRes.getString("FIRMWARE_RS232"), "jbRs232");
        jbRs232.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (fwUpgradeMultisteps != null) {
                    fwUpgradeMultisteps.InterfaceAction = FwUpgradeMultisteps.InterfaceActions.starRs232;
                }
                starRs232();
            }
        });

        jbNoRs232 = createJB(LRes.getString("FIRMWARE_NORS232"), "jbNoRs232");
        jbNoRs232.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (fwUpgradeMultisteps != null) {
                    fwUpgradeMultisteps.InterfaceAction = FwUpgradeMultisteps.InterfaceActions.starNoRs232;
                }
                starNoRs232();
            }
        });

        jbUSBCom = createJB(LRes.getString("FIRMWARE_USBCOM"), "jbUSBCom");
        jbUSBCom.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (fwUpgradeMultisteps != null) {
                    fwUpgradeMultisteps.InterfaceAction = FwUpgradeMultisteps.InterfaceActions.starUSBCom;
                }
                starUSBCom();
            }
        });

        // The USB button is always placed. The two RS232 buttons appear in developer mode or when
        // ARes.isHP() is false.
        builder.append("", jbUsb);

        if (ChromiumEngine.getInstance().IsDeveloperMode() || ARes.isHP() == false) {
            builder.append("", jbRs232);
            builder.append("", jbNoRs232);
        }

        // ETH
        jcbSelectIp = new javax.swing.JComboBox(new java.util.Vector());
        // Picking a scanned entry turns it into an address with HHRSocket.getIp and empties the
        // typed-IP field.
        jcbSelectIp.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                String o = (String) jcbSelectIp.getSelectedItem();
                if (o != null) {
                    ip = HHRSocket.getIp(o);
                    ipEditor.setText(null);
                }
                refreshButton();
            }
        });

        builder.append(LRes.getString("EDIT_ETHERNET_IP") + ":", jcbSelectIp);

        // The editor starts with whatever ip holds at build time. Typing then takes over from the
        // combo selection.
        ipEditor = new javax.swing.JTextField();
        ipEditor.setText(ip);
        ipEditor.setColumns(18);
        builder.append(LRes.getString("EDIT_ETHERNET_IP") + ":", ipEditor);

        jbEth = createJB(LRes.getString("FIRMWARE_ETHERNET_ON_ETH"), "jbEth");
        ipEditor.addCaretListener(new javax.swing.event.CaretListener() {

            @Override
            public void caretUpdate(javax.swing.event.CaretEvent e) {
                // Typed text becomes ip as it is, and the combo selection is cleared so only one
                // source of the address is active.
                ip = ipEditor.getText();
                jcbSelectIp.setSelectedItem(null);
                refreshButton();
            }
        });

        jbEth.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (fwUpgradeMultisteps != null) {
                    fwUpgradeMultisteps.InterfaceAction = FwUpgradeMultisteps.InterfaceActions.startETH;
                }
                startETH();
            }
        }
        );

        builder.append("", jbEth);

        jbEthRemote = createJB(LRes.getString("FIRMWARE_ETHERNET_ON_ETH_REMOTE"), "jbEthRemote");
        // The remote button is created in every mode, which refreshButton needs, but placed only
        // in developer mode outside a macro.
        if (isDeveloper && fwUpgradeMultisteps == null) {
            builder.append("", jbEthRemote);
        }
        jbEthRemote.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Without an address there is nothing to connect to, so the click is ignored.
                if (ip == null) {
                    return;
                }
                if (fwUpgradeMultisteps != null) {
                    fwUpgradeMultisteps.InterfaceAction = FwUpgradeMultisteps.InterfaceActions.startETHRemote;
                }
                startETHRemote();
            }
        }
        );

        // Both address inputs start disabled; refreshButton enables them once a firmware file is
        // loaded.
        ipEditor.setEnabled(false);
        jcbSelectIp.setEnabled(false);
        refreshButton();
        return builder.getPanel();
    }

    // start a thread that searches devices on ethernet
    private void scanIp() {
        // Runs a network search about once a second while scanIp is true. The first non-empty
        // result ends the thread. Each address in it that does not start with "0." is added to the
        // combo and selected, and finding such an address also clears scanIp. An exception ends
        // the scan after printing its trace.
        Thread scanSocketTask = new Thread() {
            public void run() {
                try {
                    while (scanIp) {
                        java.util.List<String> ipList = new java.util.ArrayList<String>();
                        HHRSocket.searchSyncByTCPSocket(ipList);
                        if (!ipList.isEmpty()) {
                            for (String ip : ipList) {
                                if (!ip.startsWith("0.")) {
                                    scanIp = false;
                                    jcbSelectIp.addItem(ip);
                                    jcbSelectIp.setSelectedItem(ip);
                                }
                            }
                            // This break ends the loop for any non-empty result, even one whose
                            // addresses all start with "0.".
                            break;
                        }
                        Thread.sleep(1000);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        };
        scanSocketTask.start();
    }

    private boolean isETH() {
        // Tests the prefix of port, so it needs port to be non-null.
        return port.startsWith("ETHERNET");
    }

    /**
     * Upgrades over the network by file transfer. It checks the device over a command connection,
     * closes that connection and uploads three images by FTP. A new connection then waits for the
     * device's verdict. Errors raised through stopUpgrade land in the catch and are shown to the
     * user. The finally block stops the monitor and returns null on every path.
     */
    private void startETHRemote() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                // Stopping the scan first keeps the scan thread from changing the IP combo during
                // the upgrade.
                scanIp = false;
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                Connection con;
                try {
                    String connectionLine = HHRSocket.getConnectionLineByIp(ip);
                    con = Connection.get(connectionLine);
                    Thread.sleep(1000);

                    // "0" is sent in place of a PID when fwData.checkPid is off. Otherwise the
                    // file's PID is sent with its hex prefix removed in either case, for example
                    // "0x1A2B" becomes "1A2B".
                    String pidToCheck = "0";
                    if (fwData.checkPid) {
                        pidToCheck = fwData.pid;
                        pidToCheck = pidToCheck.replace("0x", "");
                        pidToCheck = pidToCheck.replace("0X", "");
                    }

                    con.sendReceive("$+$!");
                    String rx = con.sendReceive("$S");

                    // Anything other than a reply starting with "$>" aborts with the upgrade error
                    // and the file's PID.
                    if (!(rx != null && rx.startsWith("$>"))) {
                        ProgressUtil.stopMonitor(monitor);
                        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + fwData.pid);
                        return null;
                    }

                    // The PID command must also be answered with "$>". On failure one more command
                    // is sent before the upgrade is aborted.
                    rx = con.sendReceive("$e1" + pidToCheck);
                    if (!(rx != null && rx.startsWith("$>"))) {
                        rx = con.sendReceive("$R");
                        ProgressUtil.stopMonitor(monitor);
                        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + fwData.pid);
                        return null;
                    }

                    // The command connection is closed and 1 s passes before the FTP session
                    // opens.
                    con.close();
                    Thread.sleep(1000);

                    // FTP credentials come from ARes and default to empty strings when not
                    // configured.
                    String user = ARes.getString("usernameFTP", "");
                    String password = ARes.getString("passwordFTP", "");
                    FTPUploader ftpUploader = new FTPUploader(ip, user, password);
                    // Upload order is backup image, main image, then the S37 file, all into the
                    // server's default directory.
                    ftpUploader.uploadFile(fwData.dfxReader.getFileBackupBin(), fwData.dfxReader.getNameBackupBin(), "");
                    ftpUploader.uploadFile(fwData.dfxReader.getFileImageBin(), fwData.dfxReader.getNameImageBin(), "");
                    ftpUploader.uploadFile(fwData.dfxReader.getFileS37(), fwData.dfxReader.getNameS37(), "");
                    ftpUploader.disconnect();

                    monitor.setCurrent(LRes.getString("UPGRADE_WAIT_RESTART_FIRMWARE_LABEL"));
                    boolean ok = true;
                    con = Connection.get(connectionLine);
                    long time = System.currentTimeMillis();
                    // 240000 ms, that is up to 4 minutes, polled every 250 ms.
                    long timeout = 240000;
                    ok = false;
                    // The wait also ends when the user stops the monitor. A "$P" reply means
                    // success and "$F" means failure; any other reply keeps the loop going.
                    while (System.currentTimeMillis() - time < timeout && !monitor.isStopped() && !ok) {
                        String response = con.sendReceive((String) null);
                        if (response != null) {
                            if (response.equals("$P")) {
                                ok = true;
                                break;
                            }
                            if (response.equals("$F")) {
                                ok = false;
                                break;
                            }
                        }
                        Thread.sleep(250);
                    }
                    con.close();
                    // A stopped monitor means the user cancelled, so no result box is shown.
                    if (!monitor.isStopped()) {
                        if (ok) {
                            JOptionPane.showMessageDialog(jDialogUpgradeFirmware, LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"), jDialogUpgradeFirmware.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(jDialogUpgradeFirmware, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"), jDialogUpgradeFirmware.getTitle(), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception x) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(jDialogUpgradeFirmware, x);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    return null;
                }
            }
        };
        worker.start();
    }

    /**
     * Reaches the device over the network and runs startUpgrade with ethernet set. If the chosen
     * address does not answer, the method falls back to the static address from ARes. In that case
     * the upgrade runs without a reset. Failing both, a "device not found" warning is shown unless
     * the user cancelled.
     */
    private void startETH() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                try {
                    scanIp = false;
                    // withReset stays true only when the device answered on the user's address.
                    boolean withReset = true;
                    ipUse = ip;
                    // The chosen address is probed with a single command. An empty reply or any
                    // exception empties ipUse, which sends the flow into the recovery search
                    // below.
                    if (!StringUtils.isEmpty(ipUse)) {
                        try {
                            port = HHRSocket.getConnectionLineByIp(ipUse);
                            Connection c = Connection.get(port);
                            Thread.sleep(1000);
                            String resp = c.sendReceive("$+$!");

                            if (StringUtils.isEmpty(resp)) {
                                ipUse = "";
                            }
                            c.close();
                        } catch (Exception x) {
                            log.debug(x.getMessage());
                            ipUse = "";
                        }
                    }
                    if (StringUtils.isEmpty(ipUse)) {
                        withReset = false;
                        monitor.setCurrent(LRes.getString("FIRMWARE_ETH_RECOVER"));
                        long time = System.currentTimeMillis();
                        // The recovery search lasts up to 50000 ms (50 s) and polls every 50 ms.
                        // It ends early if the user stops the monitor.
                        long timeout = 50000;
                        // The static address is read from ARes under "staticIpAddress", with a
                        // built-in default when the setting is absent.
                        String staticIp = ARes.getString("staticIpAddress", "192.168.187.31");
                        String conLine = HHRSocket.getConnectionLineByIp(staticIp);
                        log.debug("test connection to " + staticIp);
                        while (System.currentTimeMillis() - time < timeout && !monitor.isStopped()) {
                            try {
                                // Each attempt opens a fresh socket with a 100 timeout and sends
                                // the echo frame. A reply only counts when DeviceFrame.getPID
                                // finds a PID in it; attempts that throw are logged and retried.
                                Connection con = HHRSocket.getHHRSocket(conLine, 100);
                                con.sendBytes(HostFrame.ECHO_B);
                                byte[] b = con.receive();
                                if (b.length > 0) {
                                    byte[] pid = DeviceFrame.getPID(b);
                                    if (pid != null) {
                                        ipUse = staticIp;
                                        break;
                                    }
                                }
                            } catch (Exception x) {
                                log.error(x.getMessage());
                            }
                            Thread.sleep(50);
                        }
                    }

                    // An empty ipUse means neither address answered. The warning is shown only if
                    // the user did not cancel, since a stopped monitor already means the user gave
                    // up.
                    if (StringUtils.isEmpty(ipUse)) {
                        if (!monitor.isStopped()) {
                            ProgressUtil.stopMonitor(monitor);
                            JOptionPane.showMessageDialog(JDialogUpgradeFirmware.this, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), getTitle(), JOptionPane.WARNING_MESSAGE);
                        }
                        return null;
                    }

                    // port becomes the Ethernet connection line, which upgradeLinear and isETH
                    // read.
                    port = HHRSocket.getConnectionLineByIp(ipUse);
                    startUpgrade(false, withReset, true);
                } catch (Exception x) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(jDialogUpgradeFirmware, x);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    return null;
                }
            }
        };
        worker.start();
    }

    private void starNoRs232() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                scanIp = false;
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                monitor.setCurrent(LRes.getString("FIRMWARE_NORS232_HELP"));
                try {
                    // No reset and no auto-detect: upgradeLinear receives withReset false and so
                    // passes skipAutodetect true, leaving the user to restart the device as the
                    // monitor text asks.
                    startUpgrade(false, false, false);
                } catch (Exception x) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(jDialogUpgradeFirmware, x);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    return null;
                }
            }
        };
        worker.start();
    }

    /**
     * Sends a start command over the serial port, then waits for a USB HID device to appear before
     * running the HID upgrade.
     */
    private void starUSBCom() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                scanIp = false;
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                try {
                    monitor.setCurrent(LRes.getString("FIRMWARE_USBCOM_WAIT_HID"), 0);
                    // Fixed serial settings of 115200 baud, no parity, 8 data bits and 1 stop bit.
                    // For example, port "COM3" gives "RS232:COM3:115200:N:8:1".
                    String connectionLine = "RS232:" + port + ":115200:N:8:1";
                    Connection connection = Connection.get(connectionLine);
                    System.out.println("connecction USB-COM: " + connection.isUSBCOM());
                    String command = "";
                    // Museo firmware and other firmware use different start commands.
                    if (fwData.isMuseo) {
                        command = "$S,i";
                    } else {
                        command = "$?#G1";
                    }
                    connection.sendReceive(command);

                    // pidHID is polled every 500 ms. Stopping the monitor returns without
                    // upgrading.
                    while (pidHID == null) {
                        if (monitor.isStopped()) {
                            return null;
                        }
                        Thread.sleep(500);
                    }
                    if (pidHID != null) {
                        startUpgrade(true, true, false);
                    }
                } catch (Exception x) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(jDialogUpgradeFirmware, x);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    return null;
                }
            }
        };
        worker.start();
    }

    private void starRs232() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                scanIp = false;
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                try {
                    // Serial upgrade with a reset and no Ethernet; the port comes from the combo.
                    startUpgrade(false, true, false);
                } catch (Exception x) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(jDialogUpgradeFirmware, x);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    return null;
                }
            }
        };
        worker.start();
    }

    /**
     * Waits for a USB HID device, then runs the HID upgrade. The prompt shown depends on the
     * firmware: a non-blank reset label, a Museo device, or the generic USB help. The Museo branch
     * stops its own monitor before the upgrade and returns without reaching the shared wait at the
     * end.
     */
    private void waitUsb() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                try {
                    // With a reset label, the reset panel shown in the dialog carries the
                    // instructions, so the monitor shows only the short help.
                    if (StringUtils.isNotBlank(fwData.reset_label)) {
                        monitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP2"));
                    } else {
                        if (fwData.isMuseo) {
                            // In Step2 of a macro, a Museo device gets 8 s before the wait starts.
                            if (fwUpgradeMultisteps != null) {
                                if (fwUpgradeMultisteps.FwUpgradeStep == FwUpgradeMultisteps.FwUpgradeSteps.Step2) {
                                    Thread.sleep(8000);
                                }
                            }
                            String helptext = LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL");
                            // Firmware flagged by isFmwr_uptd_label gets the cable-reset help and
                            // an animated picture instead of the trigger help.
                            if (fwData.isFmwr_uptd_label()) {
                                helptext = LRes.getString("FIRMWARE_USB_CABLE_RESET_HELP");
                                monitor.img = new javax.swing.ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
                            }
                            // If the HID device is already present, no prompt is shown and the
                            // wait below ends at once.
                            if (pidHID == null) {
                                monitor.setCurrent(helptext);
                            }
                            // wait for hid
                            while (pidHID == null) {
                                if (monitor.isStopped()) {
                                    return null;
                                }
                                Thread.sleep(500);
                            }
                            if (pidHID != null) {
                                ProgressUtil.stopMonitor(monitor);
                                startUpgrade(true, true, false);
                            }
                            return null;
                        }
                        monitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP"));
                    }

                    // Shared wait of the reset-label and generic cases: pidHID is polled every 500
                    // ms, and stopping the monitor returns without upgrading.
                    while (pidHID == null) {
                        if (monitor.isStopped()) {
                            ProgressUtil.stopMonitor(monitor);
                            return null;
                        }
                        Thread.sleep(500);
                    }
                    startUpgrade(true, true, false);
                } catch (Exception x) {
                    ProgressUtil.stopMonitor(monitor);
                    JException.showException(jDialogUpgradeFirmware, x);
                } finally {
                    ProgressUtil.stopMonitor(monitor);
                    return null;
                }
            }
        };
        worker.start();
    }

    /**
     * Runs the upgrade that matches the firmware and the interface, then settles the result. usb
     * selects the HID transfer for linear firmware. withReset and ethernet are passed on to the
     * linear serial or network transfer. Non-linear firmware always goes through upgrade2D,
     * whatever the flags.
     */
    private void startUpgrade(boolean usb, boolean withReset, boolean ethernet) throws Exception {
        // Cancel stays disabled until the finally block, so the dialog cannot be closed in the
        // middle of a transfer.
        enableAction(false);
        String title = jDialogUpgradeFirmware.getTitle();
        boolean ok = false;
        try {
            // HID detection is suspended while the device is being written and resumed in finally.
            usbHidTask.setSuspendFind(true);
            if (fwData.linear) {
                if (usb) {
                    ok = upgradeLinearHID();
                } else {
                    ok = upgradeLinear(withReset, ethernet);
                }
            } else {
                ok = upgrade2D();
            }
            if (ok && fwData.sendJingle) {
            }
        } finally {
            enableAction(true);
            // Force GC
            System.gc();
            // Clearing pidHID makes the next USB attempt wait for a fresh detection instead of
            // reusing this device's.
            pidHID = null;
            usbHidTask.setSuspendFind(false);
        }
        // On success, a macro moves to its next stage. Otherwise the user is asked whether to
        // upgrade another device. Yes re-parses the file and keeps the dialog open; No closes it
        // with RET_OK.
        if (ok) {
            if (fwUpgradeMultisteps != null) {// upgrade started by a macro
                updateFwUpgradeMultiStep();
            } else {
                // The HID-specific success text is used only for a USB upgrade of firmware with
                // usb_kbd set that is not Museo firmware.
                String text = LRes.getString( fwData.isMuseo?"UPGRADE_OK_FIRMWARE_LABEL":((usb && fwData.usb_kbd)?"UPGRADE_OK_FIRMWARE_HID_LABEL":"UPGRADE_OK_FIRMWARE_LABEL"));
                int selection = JOptionPane.showConfirmDialog(jDialogUpgradeFirmware, text, title,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (selection == JOptionPane.YES_OPTION) {
                    try {
                        fwData = new FirmwareData(fileDFW);
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                } else if (selection == JOptionPane.NO_OPTION) {
                    doClose(JDialogUpgradeFirmware.RET_OK);
                }
            }
        } else {
            // After a failure the file is parsed again as well, so a retry starts from the file's
            // own settings.
            try {
                fwData = new FirmwareData(fileDFW);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Every interface button starts disabled, with the run icon and left-aligned text;
     * refreshButton decides when it is enabled. nameB is only printed.
     */
    private javax.swing.JButton createJB(String text, String nameB) {
        System.out.println(nameB);
        javax.swing.JButton jb = new javax.swing.JButton();
        jb.setIcon(JUtil.getIcon("run.gif"));
        jb.setText(text);
        jb.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jb.setEnabled(false);
        return jb;
    }

    /**
     * Always throws after stopping the shared monitor, so the code after a call never runs.
     * Callers rely on their catch blocks to show the message.
     */
    private void stopUpgrade(String message) throws Exception {
        ProgressUtil.stopMonitor(monitor);
        throw new SmartException(message);
    }

    /**
     * fwData derives the connection line from the chosen port, so this needs a loaded file.
     */
    private String getDefaultConnectionLine() {
        return fwData.getDefaultConnectionLine(port);
    }

    /**
     * 2D upgrade over a serial connection. The steps run in order: refuse USB-COM, read and check
     * the PID, bring the device into its upgrade menu, convert the hex text to bytes, and send the
     * bytes by XModem-1K. Any exception is shown and returns false. The finally block always stops
     * the monitor and, once Upgrade2D exists, calls start2DAppl, also after a failure.
     */
    public boolean upgrade2D() {
        log.debug("start upgrade2D: " + fwData);
        monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
        String defConnectionLine = getDefaultConnectionLine();
        Connection connection = null;
        Upgrade2D u = null;
        try {
            connection = Connection.get(defConnectionLine);
            // Connection logging is suspended for this connection.
            connection.suspendLog(true);
            u = new Upgrade2D(connection, monitor);
            // A USB-COM port cannot take this path; the localized error names the port.
            boolean isUsb = u.isUsbCom();
            if (isUsb) {
                String text = java.text.MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
                stopUpgrade(text);
            }
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
            // A null PID ends the upgrade with the read-PID error.
            String pid = u.searchPid();
            if (pid == null) {
                ProgressUtil.stopMonitor(monitor);
                throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
            }
            // With the PID check on, the device PID must equal the file's PID ignoring case, so
            // "0xab12" matches "0xAB12".
            if (fwData.checkPid) {
                if (!pid.equalsIgnoreCase(fwData.pid)) {
                    ProgressUtil.stopMonitor(monitor);
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
                }
            }
            boolean menuFound = false;
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
            // An automatic reset is tried first. Only when it does not reach the menu is the user
            // asked to reset by hand, with Museo firmware getting its own text and picture.
            menuFound = u.resetDevice();
            if (!menuFound) {
                if (fwData.isMuseo) {
                    monitor.img = new javax.swing.ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
                    monitor.setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
                } else {
                    monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
                }
                long timeS = System.currentTimeMillis();
                // Manual reset is polled every 50 ms for up to 50000 ms (50 s), or until the user
                // stops the monitor; no menu after that is an upgrade error.
                while (System.currentTimeMillis() - timeS < 50000 && !menuFound && !monitor.isStopped()) {
                    menuFound = u.resetDeviceManually();
                    Thread.sleep(50);
                }
            }
            if (!menuFound) {
                throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }
            u.startUpgrade();
            ProgressUtil.stopMonitor(monitor);
            monitor = ProgressUtil.createModalProgressMonitor(parent, 100, true, 0, false, false);
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
            // Every character that is not a hex digit is removed, then each pair becomes one byte.
            // For example, "0A:FF\n" becomes "0AFF", which gives the bytes 0x0A and 0xFF. An odd
            // final digit is dropped, since the array holds length/2 bytes and the loop needs two
            // characters.
            fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
            byte[] dataToSend = new byte[fwData.hex.length() / 2];
            for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
                String b = fwData.hex.substring(ii, ii + 2);
                dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
            }
            // Whole 1024-byte blocks, by integer division. For example, 5000 bytes gives 4, and
            // the monitor gets 4 + 1 steps so the partial last block has a step.
            double totBlocks = (double) ((dataToSend.length / 1024));
            ProgressUtil.stopMonitor(monitor);
            monitor = ProgressUtil.createModalProgressMonitor(parent, (int) totBlocks + 1, false, 0, false, false);
            // The XModem transfer needs the connection to be an HHRSerial; any other type fails
            // the cast and ends in the catch.
            HHRSerial serial = (HHRSerial) connection;
            serial.getInputStream();
            serial.getOutputStream();
            HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
            xm1k.open();
            // Block size 1024 matches the totBlocks calculation used for the progress.
            xm1k.setProperty("BLOCKSIZE", "1024");
            xm1k.setMonitor(new ProgressMonitorInterface() {
                @Override
                public void setCurrent(String status, int current) {
                    // Percent from the block counter reported by the transfer. For example, block
                    // 2 of 4 gives 2 * 100.0 / 4 = 50%.
                    int perc = (int) (current * 100.0 / totBlocks);
                    monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
                    log.debug(status + ": " + current);
                }

                @Override
                public void setCurrent(String status) {
                    log.debug(status);
                }

                @Override
                public boolean isStopped() {
                    // This monitor never reports a stop, so the transfer cannot be interrupted
                    // from here once it starts.
                    return false;
                }

                @Override
                public boolean isConsole() {
                    return true;
                }
            }
            );
            // The whole image is written in one call, then flushed and closed. After 1 s the
            // device's reply is read and only logged.
            xm1k.getOutputStream().write(dataToSend);
            xm1k.getOutputStream().flush();
            xm1k.close();
            Thread.sleep(1000);
            byte[] rxBuff = connection.receive();
            String rxString = new String(rxBuff);
            log.debug("RX : " + rxString);
            return true;
        } catch (Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(jDialogUpgradeFirmware, x);
            return false;
        } finally {
            ProgressUtil.stopMonitor(monitor);
            if (u != null) {
                u.start2DAppl();
            }
        }
    }

    /**
     * Linear upgrade over a serial or network connection. It resets the device, or falls back to a
     * manual reset, until a PID is read. Then it joins the device, downloads the blocks and waits
     * for installation. A DFX with Ethernet images also uploads them by FTP and waits for the
     * device's verdict. Returns false on cancel or failure, and shows exceptions before returning
     * false.
     */
    private boolean upgradeLinear(boolean withReset, boolean ethernet) {
        // The user's choices are written into fwData here; this is why startUpgrade parses the
        // file again afterwards.
        fwData.sendApplication = withApplication;
        fwData.sendBoot = withBoot;
        fwData.sendImageBin = withEthApplication;
        fwData.sendBackupImageBin = withEthBackup;
        fwData.checkPid = checkPid;
        log.debug("start upgradeLinear: " + fwData);
        UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
        JmProgressMonitor monitorL = null;
        boolean endSent = false;
        try {
            monitorL = ProgressUtil.createModalProgressMonitor(parent, false, false);
            String pid = null;
            // Auto-detection is skipped exactly when no reset is requested, that is for the
            // NoRs232 path and for the network recovery path.
            boolean skipAutodetect = !withReset;
            pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);
            // On Ethernet there is no manual fallback; a missing PID aborts with the
            // Ethernet-specific message.
            if (pid == null && isETH()) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
            }
            ProgressUtil.stopMonitor(monitorL);
            if (monitorL.isStopped()) {
                return false;
            }
            if (pid == null) {
                // search manually
                monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
                // The manual search runs under its own monitor. A null PID after it ends the
                // upgrade quietly with false.
                pid = upgradeFirmware.resetDeviceManually(monitorL);
                ProgressUtil.stopMonitor(monitorL);
                if (monitorL.isStopped()) {
                    return false;
                }
            }
            if (pid == null) {
                return false;
            }
            monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
            // joinDevice receives the ethernet flag, and the block count read next sizes the
            // download monitor to numBlock + 1 steps.
            upgradeFirmware.joinDevice(monitorL, ethernet);
            ProgressUtil.stopMonitor(monitorL);
            if (monitorL.isStopped()) {
                return false;
            }
            int numBlock = upgradeFirmware.getNumBlock();
            monitorL = ProgressUtil.createModalProgressMonitor(parent, numBlock + 1, false, 0, false, false);
            upgradeFirmware.upgradeLinearDownload(monitorL);
            // From here on the end of the download has been sent, so the catch block no longer
            // tries its installation wait.
            endSent = true;
            // After the download, the four listed PIDs get a cancellable 30 s pause and every
            // other PID gets a plain 10 s pause. contentEquals is case-sensitive, so "0x660c"
            // written in lower case gets 10 s.
            if (fwData.pid.contentEquals("0x660C")||fwData.pid.contentEquals("0x6613") || fwData.pid.contentEquals("0x6650") || fwData.pid.contentEquals("0x6640")) {
                monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
                Thread.sleep(30000);
                if (monitorL.isStopped()) {
                    return false;
                }
                ProgressUtil.stopMonitor(monitorL);
            } else {
                Thread.sleep(10000);
            }

            ProgressUtil.stopMonitor(monitorL);
            ProgressUtil.stopMonitor(monitorL);
            monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
            int result = upgradeFirmware.waitInstallation1D10(monitorL);
            // 0 goes on to the Ethernet images of a DFX and success, 1 is a plain failure, and 2
            // is a flash-write timeout reported as an error.
            switch (result) {
                case 1:
                    return false;
                case 2:
                    throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
                default:
                    // Any result other than 0, 1 or 2 also counts as a failure.
                    if (result != 0) {
                        return false;
                    }
                    boolean ok = true;
                    ProgressUtil.stopMonitor(monitorL);
                    monitorL = ProgressUtil.createModalProgressMonitor(parent, true, false);
                    // Only a DFX with at least one Ethernet image selected takes this branch;
                    // otherwise result 0 is success right away.
                    if (fwData.isDFX && (fwData.sendImageBin || fwData.sendBackupImageBin)) {
                        ok = false;
                        if (fwData.sendImageBin || fwData.sendBackupImageBin) {
                            String user = ARes.getString("usernameFTP", "");
                            String password = ARes.getString("passwordFTP", "");
                            // Images go to ipUse, the address startETH reached, with credentials
                            // from ARes that default to empty. The backup image is sent before the
                            // main image, each only when selected.
                            FTPUploader ftpUploader = new FTPUploader(ipUse, user, password);
                            log.debug("user: " + user);
                            if (fwData.sendBackupImageBin) {
                                ftpUploader.uploadFile(fwData.dfxReader.getFileBackupBin(), fwData.dfxReader.getNameBackupBin(), "");
                            }
                            if (fwData.sendImageBin) {
                                ftpUploader.uploadFile(fwData.dfxReader.getFileImageBin(), fwData.dfxReader.getNameImageBin(), "");
                            }
                            ftpUploader.disconnect();
                        } else {
                            upgradeFirmware.subSys();
                        }
                        // The verdict is polled every 250 ms for up to 180 s, checking the shared
                        // monitor for a stop.
                        long timeout = 180000; // 180s
                        long time = System.currentTimeMillis();
                        while (System.currentTimeMillis() - time < timeout && !monitor.isStopped() && !ok) {
                            log.debug("wait end");
                            String response = upgradeFirmware.getConnection().sendReceive((String) null);
                            if (response != null) {
                                if (response.equals("$P")) {
                                    ok = true;
                                    break;
                                }
                                // "$F" counts as failure for a DFX and as success otherwise; "$P"
                                // is always success. A timeout leaves ok false and ends in the
                                // upgrade error.
                                if (response.equals("$F")) {
                                    if (fwData.isDFX) {
                                        ok = false;
                                        break;
                                    }
                                    ok = true;
                                    break;
                                }
                            }
                            Thread.sleep(250);
                        }
                        if (!ok) {
                            stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
                        }
                    }
                    break;
            }
            return true;
        } catch (Exception x) {
            // When the failure came before the end of the download and was not an IOException,
            // waitInstallation1D10 is still called with the shared monitor, and its own errors are
            // only printed. Then the original exception is shown.
            if (!endSent && upgradeFirmware != null) {
                if (!(x instanceof java.io.IOException)) {
                    try {
                        upgradeFirmware.waitInstallation1D10(monitor);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            JException.showException(jDialogUpgradeFirmware, x);
            ProgressUtil.stopMonitor(monitorL);
            return false;
        } finally {
            ProgressUtil.stopMonitor(monitorL);
        }
    }

    /**
     * Linear upgrade through the USB HID task. It joins the device, downloads the blocks, then
     * waits for the end and a fixed settle time. Returns false when the user cancels or an
     * exception is shown. scanIp is cleared during the upgrade and set back to true on each way
     * out.
     */
    private boolean upgradeLinearHID() {
        fwData.sendApplication = withApplication;
        fwData.sendBoot = withBoot;
        fwData.checkPid = checkPid;
        log.debug("start upgradeLinearHID: " + fwData);
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
        // The transfer goes over the USB link, not by radio.
        fwData.upgradeFwViaRadio = false;
        try {
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            scanIp = false;
            // A stopped monitor after joining means the user cancelled.
            ufHid.joinDevice(monitor);
            if (monitor.isStopped()) {
                scanIp = true;
                return false;
            }
            int numBlock = ufHid.getNumBlock();
            monitor = ProgressUtil.createModalProgressMonitor(parent, numBlock + 1, false, 0, false, false);
            ufHid.upgradeLinearDownload(monitor);
            // end is called with 5000 and 50. Only when it answers true is waitEnd run under a
            // fresh cancellable monitor, again with 5000, and this time 100.
            boolean wait = ufHid.end(5000, 50);
            if (wait) {
                ProgressUtil.stopMonitor(monitor);
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                ufHid.waitEnd(monitor, 5000, 100);
                if (monitor.isStopped()) {
                    scanIp = true;
                    return false;
                }
            }
            // The same PID-dependent pause as the serial path: a cancellable 30 s for the four
            // listed PIDs, and 10 s for any other.
            if (fwData.pid.contentEquals("0x660C")||fwData.pid.contentEquals("0x6613") || fwData.pid.contentEquals("0x6650") || fwData.pid.contentEquals("0x6640")) {
                monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
                Thread.sleep(30000);
                if (monitor.isStopped()) {
                    scanIp = true;
                    return false;
                }
                ProgressUtil.stopMonitor(monitor);
            } else {
                Thread.sleep(10000);
            }
            // This extra sequence runs only when ARes.isHP() and startUsbKbd are both set. It
            // waits 5 s, then sends three commands over the default serial connection. Its errors
            // are printed and do not fail the upgrade.
            if (ARes.isHP() && startUsbKbd) {
                try {
                    Thread.sleep(5000);
                    String defConnectionLine = getDefaultConnectionLine();
                    Connection connection = Connection.get(defConnectionLine);
                    String respone;
                    System.out.println("enter service mode");
                    respone = connection.sendReceive("$S");
                    System.out.println("set USB-KBD");
                    respone = connection.sendReceive("$HA35");
                    System.out.println("exit service mode");
                    respone = connection.sendReceive("$R");
                    connection.close();
                } catch (Exception e) {
                    scanIp = true;
                    e.printStackTrace();
                }
            }
            scanIp = true;
            return true;
        } catch (Exception x) {
            scanIp = true;
            JException.showException(jDialogUpgradeFirmware, x);
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
        scanIp = true;
        return false;
    }

    private void updateFwUpgradeMultiStep() {
        // The macro's progress display is updated before the stage changes, so it counts the stage
        // just finished.
        fwUpgradeMultisteps.updateMonitor();

        // Step1 moves to Step2 only when the macro also sends the application. It then replays the
        // interface the user picked, sending the application alone with its PID-check setting.
        switch (fwUpgradeMultisteps.FwUpgradeStep) {
            case Step1:
                if (fwUpgradeMultisteps.getApplication()) {

                    // The stage switch also rewrites the dialog's choices, so the replayed start
                    // sends the application without the boot.
                    fwUpgradeMultisteps.FwUpgradeStep = FwUpgradeMultisteps.FwUpgradeSteps.Step2;
                    withBoot = false;
                    withApplication = true;
                    checkPid = fwUpgradeMultisteps.getCheckPidApplication();
                    // The monitor of this stage's start closes here: the next start replaces it
                    // before this stage's worker closes it, and left open it keeps the macro open.
                    ProgressUtil.stopMonitor(monitor);

                    // The replay starts a new worker while this method is still running inside the
                    // previous stage's worker, so the next stage runs on its own thread.
                    switch (fwUpgradeMultisteps.InterfaceAction) {
                        case waitUsb:
                            waitUsb();
                            break;
                        case starRs232:
                            starRs232();
                            break;
                        case starUSBCom:
                            starUSBCom();
                            break;
                        case starNoRs232:
                            starNoRs232();
                            break;
                        case startETH:
                            startETH();
                            break;
                        case startETHRemote:
                            startETHRemote();
                            break;
                        default:
                            break;
                    }

                } else {
                    // Without an application stage the macro ends here. doClose then checks the
                    // macro's monitor and may report completion.
                    fwUpgradeMultisteps.FwUpgradeStep = FwUpgradeMultisteps.FwUpgradeSteps.End;
                    doClose(JDialogUpgradeFirmware.RET_OK);
                }
                break;
            // Step2 always ends the macro; any other step leaves the dialog as it is.
            case Step2:
                fwUpgradeMultisteps.FwUpgradeStep = FwUpgradeMultisteps.FwUpgradeSteps.End;
                doClose(JDialogUpgradeFirmware.RET_OK);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the enabled state of every interface control from fwData, the with* flags, port and the
     * typed or selected address. Later blocks override earlier ones, so the last block decides the
     * serial and USB buttons.
     */
    private void refreshButton() {
        boolean enableUpgrade = false;
        boolean enableUsb = false;
        boolean enableRs232 = false;
        // With no file loaded, every transfer control is off and the method stops here. The boot
        // checkbox is left as it is.
        if (fwData == null) {
            jcbPortRs232.setEnabled(false);
            jbUSBCom.setEnabled(false);
            jbNoRs232.setEnabled(false);
            jbRs232.setEnabled(false);
            jbUsb.setEnabled(false);
            jcbSelectIp.setEnabled(false);
            ipEditor.setEnabled(false);
            jbEthRemote.setEnabled(false);
            jbEth.setEnabled(false);
            ethApplicationButton.setEnabled(false);
            ethBackupButton.setEnabled(false);
            jingleButton.setEnabled(false);
            applicationButton.setEnabled(false);
            return;
        }
        ipEditor.setEnabled(true);
        // A DFX opens the serial, USB-COM, NoRs232 and Ethernet controls. The remote button needs
        // an address typed or selected. Each Ethernet checkbox is enabled only when the DFX
        // contains that image, and jingle only when the DFX lists jingles.
        if (fwData.isDFX) {
            jcbPortRs232.setEnabled(true);

            jbUSBCom.setEnabled(true);
            jbNoRs232.setEnabled(true);
            jbRs232.setEnabled(false);
            jbUsb.setEnabled(false);

            jcbSelectIp.setEnabled(true);
            jbEthRemote.setEnabled((StringUtils.isNotEmpty(ipEditor.getText()) || jcbSelectIp.getSelectedItem() != null));
            jbEth.setEnabled(true);
            ethApplicationButton.setEnabled(fwData.dfxReader.getFileImageBin() != null);
            ethBackupButton.setEnabled(fwData.dfxReader.getFileBackupBin() != null);
       
            if(!fwData.dfxReader.getJingles().isEmpty())
            {   jingleButton.setEnabled(true);
            }else{
            jingleButton.setEnabled(false);
            }
        } else {
            // Other files keep the Ethernet checkboxes and the remote button off. The address
            // combo and the Ethernet button are enabled only for firmware marked byCradle.
            jingleButton.setEnabled(false);
            jbEthRemote.setEnabled(false);
            ethApplicationButton.setEnabled(false);
            ethBackupButton.setEnabled(false);
            jcbSelectIp.setEnabled(fwData.byCradle);
            jbEth.setEnabled(fwData.byCradle);
            jcbPortRs232.setEnabled(true);
        }
        // With nothing at all to send, every start button except remote Ethernet is disabled and
        // the later rules are skipped.
        if (!withBoot && !withApplication && !withEthApplication && !withEthBackup) {
            jbUsb.setEnabled(false);
            jbRs232.setEnabled(false);
            jbNoRs232.setEnabled(false);
            jbUSBCom.setEnabled(false);
            jbEth.setEnabled(false);
            return;
        }
        // Linear firmware needs at least one boot or application block. Non-linear firmware counts
        // as ready whenever boot or application is chosen.
        if (withBoot || withApplication) {
            if (fwData.linear) {
                enableUpgrade = fwData.getBootNumBlock() > 0 || fwData.getApplicationNumBlock() > 0;
            } else {
                enableUpgrade = true;
            }
        }
        if (enableUpgrade) {
            // Serial buttons need a chosen port. USB is offered when no port is chosen, or always
            // when ARes.isHP() is false. For example, with isHP true and "COM3" chosen, USB stays
            // off; with no port, USB is on.
            enableRs232 = (port != null);
            if (!enableRs232 || ARes.isHP() == false) {
                enableUsb = true;
            }
        }
        // Firmware that names a model never uses NoRs232 or USB-COM. USB-OEM firmware is USB only,
        // with the port combo off. Other model firmware uses RS232, following the port.
        if (fwData != null && fwData.getModel() != null) {
            jbNoRs232.setEnabled(false);
            jbUSBCom.setEnabled(false);
            if (fwData.isUSBOEM()) {
                jcbPortRs232.setEnabled(false);
                jbRs232.setEnabled(false);
                jbUsb.setEnabled(true);
            } else {
                jbRs232.setEnabled(enableRs232);
                jbUsb.setEnabled(false);
            }
        } else {
            // Without a model, the three serial buttons follow the port and USB follows enableUsb.
            // This also applies to DFX files.
            jbUSBCom.setEnabled(enableRs232);
            jbNoRs232.setEnabled(enableRs232);
            jbRs232.setEnabled(enableRs232);
            jbUsb.setEnabled(enableUsb);
        }
    }

    /**
     * Lets the user pick a .dfw or .dfx file, then parses it on a worker and updates the labels,
     * checkboxes, buttons and help panel. Cancelling the chooser keeps the previously loaded
     * fwData. The folder of the chosen file is remembered for the next time.
     */
    private void openFirmwareFile() {
        try {
            jldeviceName.setText("");
            jlsw_release.setText("");
            jlpid.setText("");

            String[] ext = {"dfw", "dfx"};
            // The last folder is stored under "DFW" with a "/." suffix, which is removed before it
            // becomes the chooser's start location. For example, "/fw/dev/." becomes "/fw/dev".
            String lastFile = AppPreference.get().getProperty("DFW", null);
            if (lastFile == null) {
                lastFile = "";
            }
            fileDFW = JUtil.getFileOpen(ext, "firmware", lastFile.replace("/.", ""));
            if (fileDFW != null) {
                AppPreference.get().setProperty("DFW", fileDFW.getParentFile().getAbsolutePath() + "/.");
            } else {
                return;
            }

            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {

                    jtFirmwareFile.setText(fileDFW.getName());
                    monitor = ProgressUtil.createModalProgressMonitor(parent);
                    monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));
                    // The boxes are reset to application-only first, so a file that fails to parse
                    // leaves those defaults.
                    bootButton.setSelected(false);
                    applicationButton.setSelected(true);
                    applicationButton.setEnabled(true);
                    try {
                        fwData = new FirmwareData(fileDFW);
                        // A DFX read error is raised through stopUpgrade and shown by the catch
                        // below.
                        if (fwData.dfxReader.isError()) {
                            stopUpgrade(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
                        }
                        // setSelected fires the checkbox change listener whenever a state changes,
                        // which copies the new states into the with* flags.
                        bootButton.setSelected(fwData.sendBoot);
                        applicationButton.setSelected(fwData.sendApplication);
                        ethApplicationButton.setSelected(fwData.sendImageBin);
                        ethBackupButton.setSelected(fwData.sendBackupImageBin);

                        jldeviceName.setText(fwData.deviceName);
                        jlsw_release.setText(fwData.release);
                        jlboot_release.setText(fwData.releaseBoot);
                        jlpid.setText(fwData.pid);

                        // For linear firmware the block counts override the file's flags. Boot is
                        // enabled when it has blocks, and application is enabled when it has
                        // blocks. When both have blocks, boot stays available but ends unselected,
                        // so only the application is sent by default. A part without blocks is
                        // disabled and its flag forced false.
                        if (fwData.linear) {
                            if (fwData.getBootNumBlock() > 0) {
                                bootButton.setEnabled(true);
                                bootButton.setSelected(true);
                            } else {
                                bootButton.setSelected(false);
                                bootButton.setEnabled(false);
                                withBoot = false;
                            }

                            if (fwData.getApplicationNumBlock() > 0) {
                                applicationButton.setEnabled(true);
                                bootButton.setSelected(false);
                            } else {
                                applicationButton.setSelected(false);
                                applicationButton.setEnabled(false);
                                withApplication = false;
                            }
                        }

                        // The buttons are refreshed after the flags are settled, so they reflect
                        // this file.
                        refreshButton();

                        String helptext = "";

                        // A non-blank reset label swaps in the reset-help panel. pack then resizes
                        // the dialog to the panel shown.
                        jpHelpContainer.removeAll();
                        if (StringUtils.isNotBlank(fwData.reset_label)) {
                            jpHelpContainer.add(jpHelpReset, BorderLayout.CENTER);
                        } else {
                            jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
                        }

                        // pack resizes the dialog to the form as it now stands.
                        pack();
                    } catch (Exception x) {
                        ProgressUtil.stopMonitor(monitor);
                        JException.showException(jDialogUpgradeFirmware, x);
                    } finally {
                        ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }
            };
            worker.start();
        } catch (Exception x) {
            JException.showException(this, x);
        }
    }

    /**
     * Opens the given firmware file without showing the file chooser.
     */
    public void openFirmwareFile(String sSelectedFile) {
        // Same loading as the chooser variant, but on the calling thread and with the path given.
        // The caller is the opener before the dialog is shown, or hashCodeOpen from the search
        // worker. A path that does not exist gets an error box and returns, leaving fwData as it
        // was.
        jldeviceName.setText("");
        jlsw_release.setText("");
        jlpid.setText("");
        String lastFile = sSelectedFile;
        fileDFW = new File(lastFile);
        if (!fileDFW.exists()) {
            JOptionPane.showMessageDialog(parent, "File " + fileDFW + " doesn't exists.", "Open", JOptionPane.ERROR_MESSAGE);
            fileDFW = null;
        }

        if (fileDFW != null) {
            // The folder is remembered under "DFW" in the same "/." form as the chooser variant,
            // so a later chooser opens there.
            AppPreference.get().setProperty("DFW", fileDFW.getParentFile().getAbsolutePath() + "/.");
        } else {
            return;
        }

        jtFirmwareFile.setText(fileDFW.getName());
        monitor = ProgressUtil.createModalProgressMonitor(parent);
        monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));
        bootButton.setSelected(false);
        applicationButton.setSelected(true);
        applicationButton.setEnabled(true);
        try {
            // From here on the steps match the worker in the chooser variant: check for a DFX
            // error, apply the file's flags, fill the labels, apply the block-count rules, refresh
            // the buttons and swap the help panel.
            fwData = new FirmwareData(fileDFW);
            if (fwData.dfxReader.isError()) {
                stopUpgrade(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
            }
            bootButton.setSelected(fwData.sendBoot);
            applicationButton.setSelected(fwData.sendApplication);
            ethApplicationButton.setSelected(fwData.sendImageBin);
            ethBackupButton.setSelected(fwData.sendBackupImageBin);

            jldeviceName.setText(fwData.deviceName);
            jlsw_release.setText(fwData.release);
            jlboot_release.setText(fwData.releaseBoot);
            jlpid.setText(fwData.pid);

            if (fwData.linear) {
                if (fwData.getBootNumBlock() > 0) {
                    bootButton.setEnabled(true);
                    bootButton.setSelected(true);
                } else {
                    bootButton.setSelected(false);
                    bootButton.setEnabled(false);
                    withBoot = false;
                }

                if (fwData.getApplicationNumBlock() > 0) {
                    applicationButton.setEnabled(true);
                    bootButton.setSelected(false);
                } else {
                    applicationButton.setSelected(false);
                    applicationButton.setEnabled(false);
                    withApplication = false;
                }

            }

            refreshButton();

            String helptext = "";

            jpHelpContainer.removeAll();
            if (StringUtils.isNotBlank(fwData.reset_label)) {
                jpHelpContainer.add(jpHelpReset, BorderLayout.CENTER);
            } else {
                jpHelpContainer.add(jpHelp, BorderLayout.CENTER);
            }

            pack();
        } catch (Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(jDialogUpgradeFirmware, x);
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }

    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        // RET_CANCEL until doClose stores a result.
        return returnStatus;
    }

    /**
     * Initializes the form without the window closing handler.
     */
    private void initComponentsWithoutButtonX() {
        // Same form as initComponents but with no window-closing handler. With DO_NOTHING_ON_CLOSE
        // this leaves Cancel as the only way to close the dialog during a macro.
        jPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();

        jPanel.setLayout(new java.awt.BorderLayout());

        // jPanel sits empty in the north and jPanel1 holds Cancel in the south; the constructor
        // adds the upgrade form in the centre later.
        getContentPane().add(jPanel, java.awt.BorderLayout.NORTH);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * Initializes the form.
     */
    private void initComponents() {
        jPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();

        // Closing the window counts as cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel.setLayout(new java.awt.BorderLayout());

        getContentPane().add(jPanel, java.awt.BorderLayout.NORTH);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // During a macro, Cancel also sets ForceClosing, so the macro knows the user aborted it.
        if (fwUpgradeMultisteps != null) {// closing forced during a macro
            fwUpgradeMultisteps.ForceClosing = true;
        }
        doClose(RET_CANCEL);
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Both the window close and Cancel end in doClose with RET_CANCEL.
        doClose(RET_CANCEL);
    }

    /**
     * Teardown runs in this order: report macro completion, stop the IP scan, store the result and
     * hide the dialog. Then it releases the default connection when no HID device is present, ends
     * the HID task and fires UPGRADE_FIRMWARE_CLOSED. dispose comes last.
     */
    private void doClose(int retStatus) {
        if (fwUpgradeMultisteps != null && fwUpgradeMultisteps.getMonitor() != null) {
            // The completion box appears only when the macro's step counter has reached its total.
            // For example, CurrentStep 2 with TotalSteps 2 stops the macro monitor and shows the
            // message.
            if (fwUpgradeMultisteps.getMonitor().CurrentStep >= fwUpgradeMultisteps.getMonitor().TotalSteps) {
                fwUpgradeMultisteps.getMonitor().stop();
                JOptionPane.showMessageDialog(this, LRes.getString("MACRO_COMPLETED"), LRes.getString("ACT_MACRO.LABEL"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
        scanIp = false;
        returnStatus = retStatus;
        setVisible(false);
        // The default connection is closed only when no HID device is present. This needs a loaded
        // file, because the connection line comes from fwData; any exception, including the one
        // thrown when fwData is null, is ignored.
        if (pidHID == null) {
            try {
                String defConnectionLine = getDefaultConnectionLine();
                Connection connection = Connection.get(defConnectionLine);
                DeviceManagerList.get().closeConnection(connection);
            } catch (Exception x) {
            }
        }
        try{
        // The HID task is ended and its detection suspended. A failure here is printed and does
        // not stop the close.
        usbHidTask.end(5000, 50);
        usbHidTask.setSuspendFind(true);
        }catch(Exception ex){ex.printStackTrace();}
        // Fired after the dialog is hidden, so listeners see the final returnStatus.
        firePropertyChange(UPGRADE_FIRMWARE_CLOSED, -1, retStatus);
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        // Standalone launcher on the event thread. It sets the Plastic3D look and feel and opens a
        // normal-mode modal dialog over a new frame that exits the program when closed.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    javax.swing.UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());
                } catch (javax.swing.UnsupportedLookAndFeelException ex) {
                    ex.printStackTrace();
                }
                javax.swing.JFrame jf = new javax.swing.JFrame();
                jf.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
                jf.setIconImage(JUtil.getImage(LRes.getString("ACT_UPGRADE_FIRMWARE.IMAGE")));
                JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, true,null);
                log.debug("END");
                // System.exit follows the modal open call, so the process ends once that call
                // returns.
                System.exit(0);
            }
        });
    }

    /**
     * Created by either init method; enableAction toggles it around each transfer.
     */
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel jPanel;
    private javax.swing.JPanel jPanel1;

    /**
     * Starts at RET_CANCEL and is written only by doClose.
     */
    private int returnStatus = RET_CANCEL;
}
