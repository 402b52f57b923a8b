/*
 * Shows a Swing dialog where the user picks how to reach a device: a serial port with RS232
 * settings, USB bulk, the wildcard "*", or an Ethernet IP taken from a search list or typed in.
 * When ARes.isHP() is false, two background threads start. One searches for devices over TCP and
 * fills the IP list. The other keeps probing serial ports and shows the device it identifies.
 * doClose stops the probe through the volatile portScan/portScanEnd flags before disposing, and
 * getConnectionLine then builds the chosen line from doEthernet, ip, connectionLineMuseo and the
 * combo selections, in that priority.
 */
package legacy.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class JSelectConnectionDialog extends javax.swing.JDialog {

    /**
     * A return status code - returned if Cancel button has been pressed
     */
    public static final int RET_CANCEL = 0;
    /**
     * A return status code - returned if OK button has been pressed
     */
    public static final int RET_OK = 1;
    private JComboBox jcbPort;
    private JComboBox jcbIp;
    /**
     * Keeps the serial probe thread looping while true; it is cleared by doClose, or by the thread
     * itself once a device answers.
     */
    private volatile boolean portScan = false;
    /**
     * Set only in the probe thread's finally block; doClose polls it to learn that the probe has
     * stopped.
     */
    private volatile boolean portScanEnd = false;

    /**
     * Connection opened on the port being probed; after a hit it stays the found device's
     * connection, whose line is taken when jbDeviceMuseo is pressed.
     */
    private Connection connectionMuseo;
    /**
     * Filled by setConnectionLine for an ETHERNET line, by the list button through
     * HHRSocket.getIp, or from the trimmed text field.
     */
    private String ip;
    /**
     * When true and ip is set, makeConnectionLine builds a socket line and ignores the serial/USB
     * selection; the Ethernet buttons set it, the search and found-device workers clear it.
     */
    private boolean doEthernet = false;
    private JTextField ipEditor;

    public static JSelectConnectionDialog openJSelectConnectionDialog(Frame parent, boolean modal) {
        return new JSelectConnectionDialog(parent, modal);
    }

    /**
     * Parents the dialog on the active window; any window that is not a Frame is cast to Dialog.
     */
    public static JSelectConnectionDialog get(boolean modal){
    	Component parent = ActiveWindowTracker.findActiveWindow();
    	if(parent instanceof Frame){
    		return new JSelectConnectionDialog((Frame)parent, modal);
    	}else{
    		return new JSelectConnectionDialog((Dialog)parent, modal);
    	}
    }

    public JSelectConnectionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        init();
    }

    public JSelectConnectionDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        init();
    }

    /**
     * initComponents must run first because buildSelectionDialog adds to jPanel1 and hides
     * okButton; the title must be set before buildSelectionDialog, which uses getTitle() for the
     * first separator.
     */
    private void init() {
        initComponents();
        setTitle(" " + LRes.getString("SEARCH_DEVICE_DIALOG_LABEL"));

        buildSelectionDialog();

        // Enlarges the packed size, e.g. a preferred 400x300 becomes 560x360 (width x1.4, height
        // x1.2, truncated to int).
        Dimension dim = getPreferredSize();
        dim.height = (int) (dim.height * 1.2);
        dim.width = (int) (dim.width * 1.4);
        setPreferredSize(dim);

        pack();
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Set only when the user accepts the device found by the serial probe; once non-null it
     * overrides the port combo in makeConnectionLine.
     */
    private String connectionLineMuseo = null;
    private String connectionLine;
    /**
     * Holds the baud, parity, data-bit and stop-bit combos in that order; makeConnectionLine
     * appends them and setConnectionLine fills them from param[2] onward in the same order.
     */
    private final List rs232param = new ArrayList();

    /**
     * Checks an Ethernet choice first, then a found-device line, then the port combo. For example,
     * COM3 with 9600, N, 8, 1 gives "RS232:COM3:9600:N:8:1".
     */
    private void makeConnectionLine() {
        if(doEthernet && ip!=null){
            connectionLine = HHRSocket.getConnectionLineByIp(ip);
        }else{
            if (connectionLineMuseo != null) {
                connectionLine = connectionLineMuseo;
            } else {
                String port = (String) jcbPort.getSelectedItem();
                if (port == null) {
                    // No port is offered, so there is no line.
                    connectionLine = null;
                } else if (port.equals("USB BULK")) {
                    connectionLine = "USB BULK";
                } else if (port.equals("*")) {
                    connectionLine = "*";
                } else {
                    List listP = new ArrayList();
                    listP.add("RS232");
                    listP.add(jcbPort.getSelectedItem());
                    Iterator it = rs232param.iterator();
                    while (it.hasNext()) {
                        JComboBox jcb = (JComboBox) it.next();
                        String text = (String) jcb.getSelectedItem();
                        listP.add(text);
                    }
                    connectionLine = StringUtils.join(listP.iterator(), ":");
                }
            }
        }
    }

    /**
     * A null line is treated as "USB BULK". "*" is selected without splitting; other lines are
     * split, and their first element picks the case.
     */
    public void setConnectionLine(String connectionLine) {
        if (connectionLine == null)
            connectionLine = "USB BULK";
        connectionLine = connectionLine.trim();
        if (connectionLine.equals("*")) {
            jcbPort.setSelectedItem("*");
        } else {
            String param[] = ConnectionLine.splitConnectionLine(connectionLine);
            if (param[0].equals("USB BULK")) {
                jcbPort.setSelectedItem("USB BULK");
            } else if(param[0].equals("ETHERNET")){
                // Only fills the IP field; doEthernet stays unchanged, so this line is not rebuilt
                // until an Ethernet button is pressed.
                ip = param[1];
                ipEditor.setText(ip);
            }else if (!param[0].equals("OFFLINE")){
                // A serial line must split into the port plus one value per parameter combo (six
                // entries). A value not in a non-editable combo leaves that combo's selection
                // unchanged.
                jcbPort.setSelectedItem(param[1]);
                int p = 2;
                Iterator it = rs232param.iterator();
                while (it.hasNext()) {
                    JComboBox jcb = (JComboBox) it.next();
                    jcb.setSelectedItem(param[p]);
                    p++;
                }
            }
        }
    }

    /**
     * Keeps only entries starting with "COM", which drops "USB BULK" and "*". It enables the
     * parameter combos directly, because replacing the model does not run the port combo's action
     * listener that would enable them.
     */
    public void onlyRS232() {
        Vector ports = new Vector();
        int c = jcbPort.getItemCount();
        for (int i = 0; i < c; i++) {
            String p = (String) jcbPort.getItemAt(i);
            if (p.startsWith("COM")) ports.add(p);
        }
        jcbPort.setModel(new DefaultComboBoxModel(ports));
        Iterator it = rs232param.iterator();
        while (it.hasNext()) {
            JComboBox elem = (JComboBox) it.next();
            elem.setEnabled(true);
        }
    }

    /**
     * Synchronized because it runs on the event thread (popup, construction, doClose) and on the
     * probe thread. The result lists "USB BULK" first if present, then the scanned port names,
     * with "*" always last.
     */
    protected synchronized Vector getPorts() {
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList(); // forza JRE devices scan
        Vector ports = new Vector();
        if (HHRUsb.USBExist()) ports.add("USB BULK");
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        ports.add("*");
        return ports;
    }

    /**
     * Keeps the previous choice across the refresh; if that port is gone, the new model's default
     * (its first item) stays selected.
     */
    private void setPortsList() {
        Object sel = jcbPort.getSelectedItem();
        jcbPort.setModel(new DefaultComboBoxModel(getPorts()));
        jcbPort.setSelectedItem(sel);
    }

    /**
     * Buttons start disabled; each caller enables its own when it applies.
     */
    private JButton createJB(String text) {
        JButton jb = new JButton();
        jb.setIcon(JUtil.getIcon("run.gif"));
        jb.setText(text);
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setEnabled(false);
        return jb;
    }

    private void buildSelectionDialog() {
    	 
        // Columns: right-aligned label, 10px gap, left-aligned field at least 250px wide, 20px
        // right margin.
        FormLayout layout = new FormLayout(
                "r:p, 10px, l:max(p;250px), 20px"
        );
        final JLabel jLabelDeviceFound2 = new JLabel();
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        final JButton jbDeviceMuseo = createJB(LRes.getString("CLICK_TO_CONFIGURE"));
        final JLabel jLabelDeviceFound = new JLabel(LRes.getString("DEVICE_FOUND_LABEL") + ":");

		// Outside HP mode the OK button is hidden and help text plus an image are shown; the
		// device-found row is added hidden and appears only after the probe identifies a device.
		if(!ARes.isHP()){
    		okButton.setVisible(false);
    		jPanel1.add(new JLabel(LRes.getString("CONNECTION_USB_CABLE_RESET_HELP")), BorderLayout.NORTH);
    		JLabel jimage = new JLabel();
    	    ImageIcon img = new ImageIcon(JUtil.getImageURL("../Enter_ServiceMode_dollaro_S_20_mils.gif"));
    	    jimage.setIcon(img);
    	    jimage.setHorizontalAlignment(SwingConstants.CENTER);
    	    jPanel1.add(jimage, BorderLayout.CENTER);
    	    jLabelDeviceFound.setVisible(false);
    	    jLabelDeviceFound2.setVisible(false);
    	    builder.append(jLabelDeviceFound, jLabelDeviceFound2);
    	    builder.append(new JLabel(), jbDeviceMuseo);
        }
        builder.appendSeparator(getTitle() + ":");

        Vector ports = getPorts();
        jcbPort = new JComboBox(ports);
        // Rescans the ports each time the list opens, so ports attached after the dialog was built
        // appear.
        jcbPort.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                setPortsList();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        builder.append(LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPort);
        jcbPort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                String port = (String) jcbPort.getSelectedItem();
                // USB and wildcard choices take no serial settings, so the four parameter combos
                // are disabled for them.
                boolean noRS232 = port.equals("USB BULK") || port.equals("*");
                Iterator it = rs232param.iterator();
                while (it.hasNext()) {
                    JComboBox elem = (JComboBox) it.next();
                    elem.setEnabled(!noRS232);
                }
            }
        });

        JComboBox jcbbaudRate = new JComboBox(ConnectionLine.baudRate);
        builder.append(LRes.getString("CONNECTION__BAUDRATE_LABEL") + ":", jcbbaudRate);
        rs232param.add(jcbbaudRate);

        JComboBox jcbparity = new JComboBox(ConnectionLine.parity);
        builder.append(LRes.getString("CONNECTION_PARITY_LABEL") + ":", jcbparity);
        rs232param.add(jcbparity);

        JComboBox jcbdataBit = new JComboBox(ConnectionLine.dataBit);
        builder.append(LRes.getString("CONNECTION_DATABITS_LABEL") + ":", jcbdataBit);
        rs232param.add(jcbdataBit);

        JComboBox jcbstopBit = new JComboBox(ConnectionLine.stopBit);
        builder.append(LRes.getString("CONNECTION_STOPBITS_LABEL") + ":", jcbstopBit);
        rs232param.add(jcbstopBit);
        Iterator it = rs232param.iterator();
        while (it.hasNext()) {
            JComboBox elem = (JComboBox) it.next();
            // Rebuilds the connection line on each parameter change; getConnectionLine rebuilds it
            // again anyway.
            elem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    makeConnectionLine();
                }
            });
        }

        if (ARes.isHP()) {
            String imageUrl = JUtil.getImageURL("../ServiceMode.png").toExternalForm();
            String helptext = LRes.getString("CONNECTION_USB_KBD_RESET_HELP");
            // Puts the image's URL in place of the ${0} placeholder in the localized help text.
            helptext=StringUtils.replace(helptext, "${0}", imageUrl);

            final JLabel jlHelptext = new JLabel(helptext);
            jPanel1.add(jlHelptext, BorderLayout.NORTH);
        }
        
        if(!ARes.isHP()){
        final JButton jbOK = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));

        jbOK.setEnabled(true);
        jbOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closing runs in a worker because doClose can block for up to 4 seconds waiting
                // for the probe thread.
                SwingWorker worker = new SwingWorker() {
                    public Object construct() {
                    	// Clearing doEthernet makes the result come from the port combo, or from a
                    	// found-device line if one was accepted.
                    	doEthernet = false;
                        try {
                            doClose(RET_OK);
                        } catch (Exception ex) {
                        }
                        return null;
                    }
                };
                worker.start();
            }
        });

        builder.append("", jbOK);
        }
        
        builder.appendSeparator(LRes.getString("EDIT_ETHERNET_DEVICES") + ":");
        
        // Starts empty; the TCP search thread adds the addresses it finds.
        jcbIp = new JComboBox(new Vector() );
        builder.append(LRes.getString("EDIT_ETHERNET_IP") + ":", jcbIp);
        final JButton jbOKEthList = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
        jbOKEthList.setEnabled(true);
        jbOKEthList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	Object o = jcbIp.getSelectedItem();
            	if(o!=null){
            		// HHRSocket.getIp extracts the address from the list entry; if it yields null
            		// the dialog stays open.
            		ip = HHRSocket.getIp(o.toString());
	            	if(ip!=null){ 
	                	doEthernet = true; 
	                    doClose(RET_OK);
	                }
            	}
            }
        });
        builder.append("", jbOKEthList);
        
        builder.appendSeparator(LRes.getString("EDIT_ETHERNET_DEVICE") + ":");
        
        ipEditor = new JTextField();
        ipEditor.setText(ip);
        ipEditor.setColumns(18);
        builder.append(LRes.getString("EDIT_ETHERNET_IP") + ":", ipEditor);
        final JButton jbOKEth = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
        // The caret listener keeps this button enabled only while the field has text;
        // whitespace-only text still enables it, but the action below rejects it.
        jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()));
        ipEditor.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()));
			}        	
        });

        jbOKEth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	ip = StringUtils.trimToNull(ipEditor.getText());
            	if(ip!=null){ 
                	doEthernet = true; 
                    doClose(RET_OK);
                }
            }        	
        });
        builder.append("", jbOKEth);
        
        
        // The form goes to the panel's SOUTH; NORTH holds the help text and, outside HP mode,
        // CENTER holds the image.
        jPanel1.add(builder.getPanel(), BorderLayout.SOUTH);
        
        if(!ARes.isHP()){
	        final Thread scanSocketTask = new Thread(){
            	public void run(){
            		try{
	            		// At most three search rounds. An empty result waits 1 second before the
	            		// next round, and the loop stops early once an address is selected.
	            		for(int i=0;i<3;i++){
		                	final List ipList = new ArrayList();
		                	HHRSocket.searchSyncByTCPSocket(ipList);
		                	if(!ipList.isEmpty()){
		                		for(String ip: (List<String>)ipList){
		                			// Addresses starting with "0." are skipped. If a round finds
		                			// only such addresses, nothing is selected and the next round
		                			// starts without a pause.
		                			if(!ip.startsWith("0.")){
		                				jcbIp.addItem(ip);
		                				jcbIp.setSelectedItem(ip);
		                			}
		                		}
		                		if(jcbIp.getSelectedItem()!=null){
		                			break;
		                		}
		                	}else{
		                		Thread.sleep(1*1000);
		                	}
	            		}
            		}catch(Exception x){
            			x.printStackTrace();
            		}
            	}
            };
            scanSocketTask.start();

            // Both flags are set before the thread starts, so its loop runs and doClose knows to
            // wait for it.
            portScan = true;
            portScanEnd = false;
            final Thread scanTask = new Thread() {

                public void run() {
                    try {
                        while (portScan) {
                            try {
                                // The 50 ms pause and a fresh getPorts run on each pass, so newly
                                // attached ports are probed.
                                Thread.sleep(50);
                                Vector ports = getPorts();
System.out.println("\n----------ports >> " + ports.size());
                                for (int i = 0; i < ports.size() && portScan; i++) {
                                    String port = (String) ports.get(i);
                                    // Rechecks portScan before each port so a close request stops
                                    // the pass; the "*" wildcard is never probed.
                                    if (portScan && !port.contains("*")) {
System.out.println("\n----------portScan >> " + portScan + "; port = " + port);

                                        try {
                                            // Each port is probed at fixed settings (9600 baud, no
                                            // parity, 8 data bits, 1 stop bit); connectionMuseo is
                                            // replaced on every attempt.
                                            connectionMuseo = Connection.get("RS232:" + port + ":9600:N:8:1");
                                            connectionMuseo.setMuseo(true);
                                            String ids = Connection.readIdentification(connectionMuseo);
System.out.println("\n----------ids >> " + ids);

                                            // portScan is checked again because the identification
                                            // read can block while doClose clears it; a reply
                                            // after that is ignored.
                                            if (portScan && StringUtils.isNotEmpty(ids)) {
                                                DeviceId deviceId = new DeviceId(ids);
                                                jLabelDeviceFound2.setText(deviceId.getName());
                                                jLabelDeviceFound2.setToolTipText(ids);
                                                jbDeviceMuseo.setEnabled(true);
                                                jLabelDeviceFound2.setVisible(true);
                                                jLabelDeviceFound.setVisible(true);
                                                // The listener is added only once, because the scan
                                                // stops right after a hit; its worker copies the
                                                // found device's line before closing.
                                                jbDeviceMuseo.addActionListener(new ActionListener() {
                                                    public void actionPerformed(ActionEvent evt) {

                                                        SwingWorker worker = new SwingWorker() {
                                                            public Object construct() {
                                                                doEthernet = false;
                                                                try {
                                                                    connectionLineMuseo = connectionMuseo.getConnectionLine();
                                                                    doClose(RET_OK);
                                                                } catch (Exception ex) {
                                                                }
                                                                return null;
                                                            }
                                                        };

                                                        worker.start();

                                                    }
                                                });

                                                portScan = false;
                                                break;
                                            }
                                        } catch (Exception ex) {
                                            // A failure on one port is logged and the scan moves
                                            // on to the next port.
                                            ex.printStackTrace();
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                System.out.println(e.toString());
                            }
                        }
                    } finally {
                        // Runs however the loop ends, so doClose stops waiting as soon as the
                        // probe is done rather than after its timeout.
                        portScanEnd = true;
                    }
                }
            };
            scanTask.start();
        }
        
       

    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();

        // Closing the window counts as Cancel and goes through doClose, so the probe is stopped on
        // that path too.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap(120, Short.MAX_VALUE)
                                .add(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(cancelButton)
                                .addContainerGap())
                        .add(layout.createSequentialGroup()
                                .add(23, 23, 23)
                                .add(jPanel1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
                                .add(24, 24, 24))
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(new java.awt.Component[]{cancelButton, okButton}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .add(jPanel1, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(cancelButton)
                                        .add(okButton))
                                .addContainerGap())
        );

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        doClose(RET_OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Polls every 50 ms for up to 4000 ms. If an identification read hangs for 10 seconds, the
     * dialog still closes after about 4 seconds, while the probe thread keeps running.
     */
    private void doClose(int retStatus) {
        // if portScan is active is better to wait end of rs232 triggering
        portScan = false;
        final long timeout = 4000;
        final long time = System.currentTimeMillis();
        while (portScanEnd != true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (System.currentTimeMillis() - time > timeout) {
                System.out.println("debug: doClose timeout.");
                break;
            }
        }
        // Rescans the port list; as getPorts is synchronized, this waits for any scan the probe
        // thread is still running.
        getPorts();
        returnStatus = retStatus;
        // Hiding the dialog releases a modal setVisible(true) call, so returnStatus must be set
        // first.
        setVisible(false);
        dispose();
    }

    /**
     * Stays RET_CANCEL unless one of the accept paths closes with RET_OK.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * Recomputes the line on each call from the current controls and flags; it returns null if no
     * port is selected and neither an Ethernet nor a found-device line applies.
     */
    public String getConnectionLine() {
        makeConnectionLine();
        return connectionLine;
    }

    public boolean isMusoByLabel() {
        // True only after the user accepted the device found by the serial probe.
        return connectionLineMuseo != null;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {

        UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {

                // The dialog is modal, so setVisible blocks until it closes; the chosen line is
                // then printed and the program exits.
                JSelectConnectionDialog cd = new JSelectConnectionDialog(new javax.swing.JFrame(), true);
                cd.setConnectionLine("*");
                cd.setVisible(true);
                System.out.println(cd.getConnectionLine());
                System.exit(0);
            }
        });
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton okButton;

}
