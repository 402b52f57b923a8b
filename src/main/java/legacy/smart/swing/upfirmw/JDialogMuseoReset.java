/*
 * Restarts a device into its application and connects to it, over a serial port or through USB
 * HID. The user picks a port in the combo box, and the Go button runs connectionButtonAction on a
 * SwingWorker thread, which dispatches to resetHID or resetCom by port name. Both paths wait
 * configurable delays and then probe the device with startEditDevice, which registers the DeviceId
 * in WelcomeDeviceList and closes the dialog. The UsbHidTask started in initHID adds or removes
 * the USB-HID combo entry as a device appears or leaves, and doClose ends it. A non-null
 * ServicePortCommands switches on macro mode: different panel text, no title-bar close when opened
 * through the factory, an automatic reset on HID detection, and the macro runs on the found
 * connection.
 */
package legacy.smart.swing.upfirmw;

import com.belnozo.controller.system.ChromiumEngine;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.macro.ServicePortCommands;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.welcome.WelcomeDeviceList;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The selected port, the HID task and the macro commands are shared between EDT listeners and the
 * worker thread that performs a reset.
 */
public class JDialogMuseoReset extends javax.swing.JDialog {
    static Logger log = LogManager.getLogger(JDialogMuseoReset.class.getName());

    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * A return status code - returned if OK button has been pressed
     */
    public static final int RET_OK = 1;

    private JTextField jfile;
    /**
     * Holds the names from getPorts plus the USB-HID entry, which the HID task keeps only while a
     * device is present.
     */
    private JComboBox jcbPort;

    private JButton jbGo;
    /**
     * Mirrors the combo selection. It is null when the list is empty, and then Go does nothing.
     */
    private String port;


    /**
     * Progress monitor of the running reset. It is replaced between the search phase and the
     * connect phase, and the finally blocks stop it.
     */
    private JmProgressMonitor monitor;
    /**
     * Created in initHID, suspended while a reset runs, and ended in doClose.
     */
    UsbHidTask usbHidTask;

    /**
     * Alias of this for the anonymous classes, and the parent of the message dialogs.
     */
    JDialogMuseoReset t;
    Frame parent;
    /**
     * Set by the developer-mode checkbox. In both reset paths it selects the start-and-delete
     * command instead of the plain start command.
     */
    boolean deleteConf = false;
    /**
     * Null in normal mode. When set, the dialog runs the service-port macro instead of opening the
     * device for editing.
     */
    private ServicePortCommands servicePortCommands=null;
    /**
     * Last connection line tried by resetHID. In macro mode doClose prefers it, so it closes the
     * connection the macro used. It stays empty until resetHID reaches a port.
     */
    private String macroConnectionLine="";

    /**
     * Builds the dialog, centres it horizontally on the frame and shows it. For example, a frame
     * at x=100 that is 800 wide and a dialog 400 wide give x = 100 + 400 - 200 = 300. In macro
     * mode the top sits a fixed 328 pixels below the frame's top and window closing is disabled.
     * Otherwise the dialog is centred vertically plus 5 pixels. With modal true, setVisible blocks
     * until the dialog is hidden.
     */
    public static JDialogMuseoReset openJDialogMuseoReset(Frame frame,
                                                   boolean modal,
                                                      ServicePortCommands servicePortCommands) {
        JDialogMuseoReset jd = new JDialogMuseoReset(frame, modal,servicePortCommands);
        Point pp = frame.getLocationOnScreen();
        int x = pp.x + frame.getWidth() / 2 - jd.getWidth() / 2;
        int y= 0;
        if(servicePortCommands!=null){
            y = pp.y + +328;
        }else {
            y = pp.y + frame.getHeight() / 2 - jd.getHeight() / 2 +5;
        }
        jd.setLocation(x, y);

        if(servicePortCommands!=null){
            jd.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }

        jd.setVisible(true);
        return jd;
    }

    /** Creates new form JDialogMuseoReset **/
    public JDialogMuseoReset(java.awt.Frame parent, boolean modal,
                             ServicePortCommands servicePortCommands) {

        super(parent, modal);

        this.servicePortCommands = servicePortCommands;
        log.debug("start JDialogMuseoReset");
        t = this;
        this.parent = parent;

        setTitle(" " + LRes.getString("MUSEO_PROG_RESET.LABEL"));
        // The macro variant registers no window listener, so the title-bar close never reaches
        // closeDialog.
        if(servicePortCommands!=null){
            initComponentsWithoutButtonX();
        }else {
            initComponents();
        }


        jfile = new JTextField();
        // getPorts rescans the system, so opening the dialog also refreshes the shared port list.
        Vector ports = getPorts();
        jcbPort = new JComboBox(ports);
        // Keeps port in step with the selection, including selections made by hidFound.
        jcbPort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                port = (String) jcbPort.getSelectedItem();
            }
        });
        // Initial value. It stays null if no port was listed, until the HID entry is added.
        port = (String) jcbPort.getSelectedItem();



        jbGo = new JButton(LRes.getString("ACT_CONNECT_DEVICE_LABEL"), JUtil.getIcon(
                "run.gif"));
        jbGo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // run the reset on a worker thread, leaving the edt unlocked to do other things.
                SwingWorker worker = new SwingWorker() {
                    public Object construct() {
                        if (port == null) {
                            return null;
                        }
                        connectionButtonAction();
                        return null;
                    }
                };
                worker.start();
            }
        });

        // Must run after jcbPort exists, because the found callback edits the combo and may fire
        // as soon as detection resumes.
        initHID();

        // The reset panel fills the centre. The init methods already placed an empty panel at
        // north and the Cancel row at south.
        this.add(getResetPanel(), "Center");

        pack();
    }

    /**
     * Pseudo port name shown while a HID device is present. Selecting it routes the reset through
     * resetHID.
     */
    String USB_HID="USB-HID";
    /**
     * Product id from the last hidFound, reset to null by hidLose.
     */
    String pidHID = null;
    /**
     * Returns the port names currently available, after refreshing the port list.
     */
    public static Vector getPorts() {
        // Clearing the cached list first makes readParamList rebuild portNames from the current
        // system. resetHID relies on this to spot the port that appears after a restart.
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        // The names are copied into a new Vector, so callers can remove entries without touching
        // portNames.
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        return ports;
    }

    /**
     * Runs on the Go worker thread, or on whatever thread calls hidFound in macro mode. Any failed
     * reset shows the KO message and closes the dialog. A successful HID reset is closed here only
     * in macro mode; the other successful paths close inside startEditDevice or resetHID.
     */
    private void connectionButtonAction() {
        if (port == null) {
            return;
        }
        enableAction(false);
        String title = t.getTitle();
        boolean ok = false;
        try {
            // Pauses HID detection for the duration of the reset, while the device restarts and
            // its ports change.
            usbHidTask.setSuspendFind(true);
            if (port.equals(USB_HID)) {
                ok = resetHID();
                if (ok && getServicePortCommands()) {
                    doClose(JDialogMuseoReset.RET_OK);
                }

            }else{
                ok = resetCom();
            }
            if (!ok) {
                String text = LRes.getString("MUSEO_PROG_RESET_KO");
                JOptionPane.showMessageDialog(t, text, title, JOptionPane.INFORMATION_MESSAGE);
                doClose(JDialogMuseoReset.RET_OK);
            }
        } finally {
            // The buttons are restored whether the reset succeeded, failed or threw.
            enableAction(true);
        }
    }

    /**
     * The task is created before detection resumes, so callbacks never run against a null
     * usbHidTask field set here. A failure is shown to the user.
     */
    private void initHID() {
        try {
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                public void hidFound(String pid) {
                    pidHID = pid;
                    // Removing before adding keeps the entry from being listed twice when the
                    // device is reported again.
                    jcbPort.removeItem(USB_HID);
                    jcbPort.addItem(USB_HID);
                    // setSelectedItem fires the combo's action listener, so port becomes USB-HID
                    // and the next reset takes the HID path.
                    jcbPort.setSelectedItem(USB_HID);

                    if (servicePortCommands!= null){
                        // In macro mode a detected device starts the reset at once, without
                        // pressing Go.
                        connectionButtonAction();
                    }
                }

                public void hidLose() {
                    pidHID = null;
                    jcbPort.removeItem(USB_HID);
                }
            });
            usbHidTask.setSuspendFind(false);

        } catch (Exception t) {
            JException.showException(t);
        }
    }

    /**
     * Stops a second reset from being started while one runs. Both init methods create
     * cancelButton before this can be reached.
     */
    private void enableAction(boolean enable) {

        cancelButton.setEnabled(enable);
        jbGo.setEnabled(enable);
    }

    /**
     * Uses a right-aligned label column, a 3dlu gap and a field column at least 300px wide that
     * grows. Row 1, and row 2 in macro mode, holds a full-width message spanning all three
     * columns. append then adds label/field rows below: the developer-mode checkbox, the port
     * combo, and Go under an empty label.
     */
    public JPanel getResetPanel() {
        FormLayout layout = new FormLayout(
                "right:pref, 3dlu, max(p;300px):grow",
                "top:pref, top:pref"
        );
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();

        CellConstraints cc = new CellConstraints();

        if (servicePortCommands != null) {
            //set macro text
            String macroText = LRes.getString("MACRO_START_BOOT_DEVICE");
            JLabel jl = new JLabel(macroText);
            jl.setHorizontalAlignment(SwingConstants.CENTER);
            JPanel jp2 = new JPanel(new BorderLayout());
            jp2.add(jl, BorderLayout.CENTER);
            JPanel jpContainer = new JPanel(new BorderLayout());
            jpContainer.add(jp2, BorderLayout.NORTH);

            //centered image
            JLabel j = new JLabel();
            ImageIcon img = new ImageIcon(JUtil.getImageURL("../" + "Firmware_Upgrade.gif"));
            j.setIcon(img);
            j.setHorizontalAlignment(SwingConstants.CENTER);
            JPanel jpImg = new JPanel(new BorderLayout());
            jpImg.add(j, BorderLayout.CENTER);
            // The 30px bottom padding separates the image from the message row below it.
            jpImg.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
            jpContainer.add(jpImg, BorderLayout.CENTER);
            builder.add(jpContainer, cc.xyw(1, 1, 3));
            builder.nextRow();

            //second row, message
            jl = new JLabel(LRes.getString("MACRO_START_BOOT_NOT_USB_DEVICE"));
            jl.setHorizontalAlignment(SwingConstants.CENTER);
            jp2 = new JPanel(new BorderLayout());
            jp2.add(jl, BorderLayout.WEST);
            jpContainer = new JPanel(new BorderLayout());
            jpContainer.add(jp2, BorderLayout.CENTER);
            builder.add(jpContainer, cc.xyw(1, 2, 3));
            builder.nextRow();
        }else {
            //set help text
            JLabel jl = new JLabel(LRes.getString("UPGRADE_FIRMWARE_HELP_LABEL"));
            jl.setHorizontalAlignment(SwingConstants.CENTER);
            JPanel jp2 = new JPanel(new BorderLayout());
            jp2.add(jl, BorderLayout.CENTER);
            JPanel jpContainer = new JPanel(new BorderLayout());
            jpContainer.add(jp2, BorderLayout.CENTER);
            builder.add(jpContainer, cc.xyw(1, 1, 3));
            builder.nextRow();
        }

        if (ChromiumEngine.getInstance().IsDeveloperMode()) {
            JCheckBox jcbDeleteConf;
            jcbDeleteConf = new JCheckBox();
            // Starts unchecked, matching deleteConf's initial false, so the box and the flag
            // agree.
            jcbDeleteConf.setSelected(false);

            jcbDeleteConf.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // ChangeEvents also fire for non-selection changes, so the listener copies
                    // only the selected state.
                    deleteConf = ((JCheckBox) e.getSource()).isSelected();
                }
            });
            builder.append(LRes.getString("RESET_DEVICE_DELETE_CONF") + ":", jcbDeleteConf);
        }
        builder.append(LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPort);
        builder.append("", jbGo);
        return builder.getPanel();
    }

    /**
     * Builds a serial line at 9600 baud with no parity, 8 data bits and 1 stop bit. For example,
     * COM3 gives RS232:COM3:9600:N:8:1.
     */
    private String getDefaultConnectionLine(String port) {
        return "RS232:" + port + ":9600:N:8:1";
    }

    /**
     * True in macro mode.
     */
    private boolean getServicePortCommands(){
        if(servicePortCommands!=null)
            return true;

        return false;
    }

    /**
     * Opens the selected serial port, switches its line to 115200 baud, and polls with the echo
     * frame until DeviceFrame.getPID yields a product id. It stops after 50 seconds or when the
     * user stops the monitor. With an id it sends the start or start-and-delete command, waits the
     * configured delay and probes through startEditDevice. It returns true only if a DeviceId was
     * obtained; exceptions are shown and give false.
     */
    private boolean resetCom() {
        monitor = null;
        try {
            String pid = null;
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);

            monitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));

            String defConnectionLine = getDefaultConnectionLine(port);
            Connection connection = Connection.get(defConnectionLine);

            // the forced connection line must be the same of the restart connection line
            String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");

            // The connection is looked up with the 9600-baud line but runs with the 115200-baud
            // one. doClose later looks it up again with the 9600-baud line.
            connection.setConnectionLine(resetConnectionLine);


            HostFrame hf = new HostFrame(connection);
            DeviceFrame df = new DeviceFrame(connection);

            long timeS = System.currentTimeMillis();
            // Each pass sleeps 2 ms before reading and 50 ms after. That is at least 52 ms per
            // pass, so at most about 960 polls in 50 seconds.
            while (System.currentTimeMillis() - timeS < 50000
                    && pid == null && !monitor.isStopped()) {
                log.debug("send " + new String(HostFrame.ECHO_B));
                hf.send(HostFrame.ECHO_B);
                Thread.sleep(2);
                byte[] b = df.receive();
                // An empty read means no reply yet, so polling continues.
                if (b.length > 0) {
                    byte pidB[] = DeviceFrame.getPID(b);
                    if (pidB != null) {
                        pid = SmartUtil.bytesToHex(pidB);
                    }
                }
                Thread.sleep(50);
            }

            DeviceId deviceId = null;
            if (pid != null) {
                ProgressUtil.stopMonitor(monitor);
                monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                if (deleteConf) {
                    log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
                    hf.send(HostFrame.START_APP_AND_DELETE_B);

                    // The delay comes from application settings, 8000 ms if unset, and gives the
                    // device time to restart before identification.
                    long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
                    log.debug("force_device_connectiom_delete_conf_timeout: " + timeout);
                    Thread.sleep(timeout);
                    monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));

                    // The device is registered with the 115200-baud line, while the 9600-baud line
                    // is kept as its pre-service line.
                    deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null) {
                        ((DeviceMuseo) deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);
                    }

                } else {
                    log.debug("send start app.:" + new String(HostFrame.START_APP_B));
                    hf.send(HostFrame.START_APP_B);

                    long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
                    log.debug("force_device_connectiom_rs232_timeout: " + timeout);
                    Thread.sleep(timeout);
                    monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));

                    deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null && deviceId.getDevice() != null) {
                        ((DeviceMuseo) deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);
                    }

                }

            }
            // Without a product id within the time limit, or without an identification, deviceId
            // stays null and the result is false.
            return deviceId != null;
        } catch (Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(t, x);
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
        return false;
    }


    /**
     * Snapshots the serial ports, sends the start command over HID, waits, rescans, and treats the
     * first newly appeared port as the device. That port is probed up to three times. In macro
     * mode the macro runs on the first attempt's connection and the method returns true at once.
     */
    private boolean resetHID(){

        // The snapshot taken before the restart is compared with the list taken after it.
        Vector startPorts = getPorts();
        System.out.println("Number of startPorts =  "+startPorts.size());

        for(int i =0; i<startPorts.size();i++)
            System.out.println("startPort["+i+"] = "+startPorts.get(i));


        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(null, usbHidTask);
        try {

            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);

            boolean ok = false;
            if (deleteConf) {
                ok = ufHid.startAppAndDelete();
            } else {
                ok = ufHid.startApp();
            }

            // A refused start command returns false, so the caller shows the KO message.
            if (!ok) {
                return false;
            }

            ProgressUtil.stopMonitor(monitor);
            monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);

            long timeout = ARes.getInt("force_device_connectiom_usb_hid_timeout", 8000);
            log.debug("force_device_connectiom_usb_hid_timeout: " + timeout);
            Thread.sleep(timeout);
            monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));

            //find the new connection line
            Vector endPorts = getPorts();
            System.out.println("Number of endPorts =  "+endPorts.size());
            for(int i =0; i<endPorts.size();i++)
                System.out.println("endPort["+i+"] = "+endPorts.get(i));

            //remove the startPorts, leaving only the USB port in endPorts
            if( startPorts.size()>0){
                // removeAll keeps only new ports. For example, before [COM1, COM3] and after
                // [COM1, COM3, COM7] leaves [COM7]. If nothing was listed before, every port
                // counts as new.
                if(endPorts.removeAll(startPorts)){
                    System.out.println("Number of endPorts, after the removing =  "+endPorts.size());
                    for(int i =0; i<endPorts.size();i++)
                        System.out.println("endPort_afterRemoving["+i+"] = "+endPorts.get(i));
                }
            } else {
                System.out.println("StartPort size = 0. Number of endPorts =  "+endPorts.size());
            }

            if(endPorts.size()>0 ){
                DeviceId deviceId = null;
                // When several ports appeared, only the first is tried.
                String newPort = (String) endPorts.get(0);
                log.debug("test device connection on port: " + newPort);
                int waitConnection = ARes.getInt("force_device_connectiom_wait", 1000);
                log.debug("test device connection delay "+waitConnection+" ms.");

                // Up to three attempts, each preceded by the configured delay (1000 ms default),
                // which means about 3 seconds of waiting before giving up.
                for (int i = 0; i < 3; i++) {
                    Thread.sleep(waitConnection);
                    log.debug("test device connection  #" + i);
                    String connectionLine = getDefaultConnectionLine(newPort);
                    // Recorded so doClose closes this same line in macro mode.
                    macroConnectionLine = connectionLine;
                    Connection connection = Connection.get(connectionLine);

                    //start macro mode
                    if (servicePortCommands != null) {
                        servicePortCommands.runServicePortCommandsMacro(connection);
                        return true;
                    }

                    deviceId = startEditDevice(connection, connectionLine);
                    if (deviceId != null) {
                        break;
                    }
                }
                // True if any attempt identified the device.
                return deviceId != null;

            } else{
                // With no new port the user is told here and the dialog closes. Returning true
                // keeps connectionButtonAction from also showing the KO message.
                monitor.stop();
                String text = LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL");
                JOptionPane.showMessageDialog(t, text, t.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                doClose(JDialogMuseoReset.RET_OK);

                return true;
            }

        } catch (Exception x) {
            // On failures other than IOException, the HID upgrader is ended with the same
            // arguments doClose uses for the task.
            if ((ufHid != null) && !(x instanceof IOException)) {
                try {
                    ufHid.end(5000, 50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            JException.showException(t, x);
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
        return false;
    }

    /**
     * Reads the identification over the connection; a blank or null id returns null. Otherwise it
     * builds a DeviceId bound to the given line and makes it the current and selected entry of
     * WelcomeDeviceList. In normal mode it closes the dialog and then changes the main frame
     * content. In macro mode it runs the macro and then closes. Every successful call therefore
     * closes the dialog.
     */
    public DeviceId startEditDevice(Connection connection,
                                    String resetConnectionLine) throws Exception {
        String id = Connection.readIdentification(connection);
        if (StringUtils.isNotBlank(id)) {

            log.debug("id: " + id);

            DeviceId deviceId = new DeviceId(id);
            deviceId.setConnectionLine(resetConnectionLine);
            WelcomeDeviceList.get().setDeviceId(deviceId);
            WelcomeDeviceList.get().setDeviceIdSelected(deviceId);

            if(servicePortCommands == null){
                doClose(JDialogMuseoReset.RET_OK);
            }

            //start macro mode
            if(servicePortCommands != null) {
                servicePortCommands.runServicePortCommandsMacro(connection);
                doClose(JDialogMuseoReset.RET_OK);
            }else {
                JFrameMain.jf.setContent(2, null);
            }

            return deviceId;
        }
        return null;

    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }


    /**
     * Matches initComponents except for the window listener. Combined with DO_NOTHING_ON_CLOSE
     * from the factory, this leaves Cancel as the only way to close.
     */
    private void initComponentsWithoutButtonX() {
        jPanel = new JPanel();
        jPanel1 = new JPanel();
        cancelButton = new JButton();

        jPanel.setLayout(new BorderLayout());

        getContentPane().add(jPanel, BorderLayout.NORTH);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }


    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel = new JPanel();
        jPanel1 = new JPanel();
        cancelButton = new JButton();

        // Title-bar closing goes through doClose like Cancel, so the connection and HID task are
        // released.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel.setLayout(new BorderLayout());

        getContentPane().add(jPanel, BorderLayout.NORTH);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }

    /**
     * In macro mode ForceClosing is set on the commands object before the close.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        if(servicePortCommands != null)
            servicePortCommands.ForceClosing = true;

        doClose(RET_CANCEL);
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Every close goes through here. In macro mode, a monitor that has reached its total steps is
     * stopped and completion is reported. Then the status is recorded, the serial connection is
     * closed, the HID task is ended and suspended, and the dialog is hidden and disposed. Errors
     * from the connection and the task are logged or printed and do not block disposal.
     */
    private void doClose(int retStatus) {

        if((servicePortCommands != null)&&(servicePortCommands.getMonitor()!=null) && (servicePortCommands.getMonitor().CurrentStep >= servicePortCommands.getMonitor().TotalSteps)){

            servicePortCommands.getMonitor().stop();
            JOptionPane.showMessageDialog(this, LRes.getString("MACRO_COMPLETED"), LRes.getString("ACT_MACRO.LABEL"),
                    JOptionPane.INFORMATION_MESSAGE);

        }

        log.debug("debug: close JDialogMuseoReset");
        returnStatus = retStatus;
        // Outside macro mode the USB-HID pseudo port has no serial line to close. In macro mode,
        // the line resetHID recorded takes precedence over the default line built from the port
        // name.
        if (port != null && (servicePortCommands != null || !port.equals(USB_HID))) {
            try {
                String defConnectionLine = "";

                if((servicePortCommands !=null) && !macroConnectionLine.contentEquals(""))
                    defConnectionLine = macroConnectionLine;
                else
                    defConnectionLine = getDefaultConnectionLine(port);

                Connection connection = Connection.get(defConnectionLine);
                DeviceManagerList.get().closeConnection(connection);
            } catch (Exception ex) {
                log.debug("upgr. firmw: ", ex);
            }
        }

        // Ending the task and then suspending it keeps detection off once the dialog is gone.
        try {
            usbHidTask.end(5000, 50);
            usbHidTask.setSuspendFind(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setVisible(false);
        dispose();
    }

    /**
     * Defaults to 0, which equals RET_CANCEL.
     */
    private int returnStatus = 0;

    /**
     * Launches the dialog standalone in normal mode; closing it exits the JVM. A null frame is
     * replaced by a new, unshown JFrame as parent.
     */
    public static void testW(javax.swing.JFrame frame) {
        if (frame == null) {
            frame = new javax.swing.JFrame();
        }
        try {
            JDialogMuseoReset dialog = new JDialogMuseoReset(frame, true, null);
            dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent e) {
                    System.exit(0);
                }
            });
            dialog.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        testW(null);
    }

    /**
     * Created by whichever init method runs. enableAction toggles it together with jbGo.
     */
    private JButton cancelButton;
    private JPanel jPanel;
    private JPanel jPanel1;

}
