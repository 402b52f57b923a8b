/*
 * A Swing dialog lets the user pick a device connection and turns that choice into a colon-joined
 * connection line string. The choices are USB bulk, a serial port with four line settings, the "*"
 * entry, or an ethernet address. Building the dialog scans the ports and fills the port combo,
 * then adds serial setting combos that are enabled or disabled as the port changes. It also starts
 * a background thread that puts the first TCP device it finds into the address field. A caller
 * shows the dialog and then reads getReturnStatus and getConnectionLine, which builds the line
 * from the widgets as they are at that moment; setConnectionLine does the reverse and loads a line
 * into the widgets.
 */
package legacy.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * This class shall manage the selection of the port RS232, USB or ethernet
 */
public class JSelectConnectionTerminalDialog extends javax.swing.JDialog {

	/**
	 * Values stored in returnStatus by doClose; the field starts as RET_CANCEL.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * A Frame uses the Frame constructor and anything else is cast to Dialog, so a null active
	 * window reaches the Dialog constructor, while a window that is neither type throws
	 * ClassCastException.
	 */
	public static JSelectConnectionTerminalDialog get(boolean modal) {
		Component parent = ActiveWindowTracker.findActiveWindow();
		if (parent instanceof Frame) {
			return new JSelectConnectionTerminalDialog((Frame) parent, modal);
		} else {
			return new JSelectConnectionTerminalDialog((Dialog) parent, modal);
		}

	}

	public JSelectConnectionTerminalDialog(Frame parent, boolean modal) {
		super(parent, modal);
		init();
	}

	public JSelectConnectionTerminalDialog(java.awt.Dialog parent, boolean modal) {
		super(parent, modal);
		init();
	}

	/**
	 * The order matters: initComponents creates jPanel1, which buildSelectionDialog fills, and
	 * setConnectionLine needs jcbPort and the serial combos to exist. The default picks USB BULK
	 * only if the scan listed it, because a non-editable combo ignores items it does not hold.
	 */
	private void init() {
		initComponents();
		this.setTitle(" " + LRes.getString("ACT_SELECT_CONNECTION.LABEL"));
		buildSelectionDialog();
		setConnectionLine("USB BULK");
		pack();
	
	}

	/**
	 * When non-null this line overrides every combo, and only the ethernet choice with an address
	 * beats it; isMusoByLabel reports whether it is set.
	 */
	private String connectionLineMuseo = null;

	private String connectionLine;

	/**
	 * The serial combos in build order (baud rate, parity, data bits, stop bits), which is also
	 * the field order after the port name in an RS232 line and in setConnectionLine.
	 */
	private final List rs232param = new ArrayList();

	String ip = null; // only used with ethernet connection
	boolean doEthernet = false;

	/**
	 * The precedence is: ethernet with an address, then connectionLineMuseo, then the port combo.
	 * For example, port COM1 with the combos showing a, b, c, d is joined as "RS232:COM1:a:b:c:d".
	 */
	private void makeConnectionLine() {
		// If ethernet was chosen but the address field was blank, ip is null and the combos decide
		// the line instead.
		if (doEthernet && ip != null) {
			connectionLine = HHRSocket.getConnectionLineByIpAndPortNumber(ip, String.valueOf(HHRSocket.getPort()));
		} else {
			if (connectionLineMuseo != null) {
				connectionLine = connectionLineMuseo;
			} else {
				String port = (String) this.jcbPort.getSelectedItem();
				if (port == null) {
					// No port is offered, so there is no line and the caller keeps its connection.
					connectionLine = null;
				} else if (port.equals("USB BULK")) {
					connectionLine = "USB BULK";
				} else if (port.equals("*")) {
					connectionLine = "*";
				} else {
					List listP = new ArrayList();
					listP.add("RS232");
					listP.add(this.jcbPort.getSelectedItem());
					for (Iterator it = this.rs232param.iterator(); it.hasNext();) {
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
	 * "*" is handled before splitting because it has no fields. For a serial line the split must
	 * give the port at index 1 and one value per serial combo from index 2 on, otherwise the array
	 * index runs past the end. A value a combo does not hold leaves that combo unchanged.
	 */
	public void setConnectionLine(String connectionLine) {
		if (connectionLine == null) {
			connectionLine = "USB BULK";
		}
		connectionLine = connectionLine.trim();

		if (connectionLine.equals("*")) {
			this.jcbPort.setSelectedItem("*");
			return;
		}
		String[] param = ConnectionLine.splitConnectionLine(connectionLine);
		if (param[0].equals("USB BULK")) {
			this.jcbPort.setSelectedItem("USB BULK");
		} else if (param[0].equals("OFFLINE")) {

		} else if (param[0].equals(HHRSocket.CONN_NAME)) {
			// For a socket line, the value that ConnectionLine.getPortName returns is placed in
			// the address field rather than selected in a combo.
			this.ipEditor.setText(ConnectionLine.getPortName(connectionLine));
		} else {
			this.jcbPort.setSelectedItem(param[1]);
			int p = 2;
			for (Iterator it = this.rs232param.iterator(); it.hasNext();) {
				JComboBox jcb = (JComboBox) it.next();
				jcb.setSelectedItem(param[p++]);
			}
		}
	}

	/**
	 * The port list is cut down to entries starting with "COM", so "USB BULK" and "*" disappear,
	 * and the serial combos are enabled whatever is selected.
	 */
	public void onlyRS232() {
		Vector ports = new Vector();
		int c = this.jcbPort.getItemCount();
		for (int i = 0; i < c; i++) {
			String p = (String) this.jcbPort.getItemAt(i);
			if (p.startsWith("COM")) {
				ports.add(p);
			}
		}
		this.jcbPort.setModel(new DefaultComboBoxModel(ports));
		for (Iterator it = this.rs232param.iterator(); it.hasNext();) {
			JComboBox elem = (JComboBox) it.next();
			elem.setEnabled(true);

		}
	}

	/**
	 * Each call rescans. The result has "USB BULK" first only if USB hardware is present, then the
	 * serial port names, then "*" last; for example, USB present and one port COM1 gives [USB
	 * BULK, COM1, *].
	 */
	protected synchronized Vector getPorts() {
		HHRSerialUtility.clearPortList();
		ConnectionLine.readParamList();

		Vector ports = new Vector();
		if (HHRUsb.USBExist()) {
			ports.add("USB BULK");
		}
		ports.addAll(Arrays.asList(ConnectionLine.portNames));
		ports.add("*");
		return ports;
	}

	/**
	 * Buttons start disabled, so each caller enables the ones that should be usable.
	 */
	private JButton createJB(String text) {
		final JButton jb = new JButton();
		jb.setIcon(JUtil.getIcon("run.gif"));
		jb.setText(text);
		jb.setHorizontalAlignment(SwingConstants.LEFT);
		jb.setEnabled(false);
		return jb;
	}

	private void buildSelectionDialog() {
		// The columns are a right-aligned label, a 10px gap, a field at least 250px wide and a
		// 20px trailing margin.
		FormLayout layout = new FormLayout("r:p, 10px, l:max(p;250px), 20px");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		Vector ports = getPorts();
		jcbPort = new JComboBox(ports);
		builder.append(LRes.getString("ACT_SELECT_CONNECTION.LABEL") +":", jcbPort);
		// The serial combos are editable only for a real serial port and are disabled for "USB
		// BULK" and "*".
		jcbPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				String port = (String) JSelectConnectionTerminalDialog.this.jcbPort.getSelectedItem();
				boolean noRS232 = port.equals("USB BULK") || port.equals("*");
				for (Iterator it = JSelectConnectionTerminalDialog.this.rs232param.iterator(); it.hasNext();) {
					JComboBox elem = (JComboBox) it.next();
					elem.setEnabled(!noRS232);
				}
			}
		});

		// baudRate
		JComboBox jcbbaudRate = new JComboBox(ConnectionLine.baudRate);

		builder.append(LRes.getString("CONNECTION__BAUDRATE_LABEL") +":", jcbbaudRate);
		this.rs232param.add(jcbbaudRate);

		// parity
		JComboBox jcbparity = new JComboBox(ConnectionLine.parity);

		builder.append(LRes.getString("CONNECTION_PARITY_LABEL") +":", jcbparity);
		this.rs232param.add(jcbparity);

		// data bit
		JComboBox jcbdataBit = new JComboBox(ConnectionLine.dataBit);

		builder.append(LRes.getString("CONNECTION_DATABITS_LABEL") +":", jcbdataBit);
		this.rs232param.add(jcbdataBit);

		// stopBit
		JComboBox jcbstopBit = new JComboBox(ConnectionLine.stopBit);
		builder.append(LRes.getString("CONNECTION_STOPBITS_LABEL") +":", jcbstopBit);
		this.rs232param.add(jcbstopBit);

		// Each serial setting change rebuilds connectionLine at once, but getConnectionLine
		// rebuilds it again in any case.
		for (Iterator it = this.rs232param.iterator(); it.hasNext();) {
			JComboBox elem = (JComboBox) it.next();
			elem.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					makeConnectionLine();
				}
			});
		}
		
		// USB AND SERIAL
		JButton comJb = createJB(LRes.getString("ACT_CONNECT_DEVICE_LABEL"));
		builder.append("", comJb);
		comJb.setEnabled(true);
		comJb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing doEthernet means a stale address in the field cannot override the combo
				// choice.
				doEthernet = false;
				doClose(RET_OK);
			}
		});

		// ETHERNET
		
		builder.appendSeparator(LRes.getString("ETHERNET_DEVICE") + ":");

		ipEditor = new JTextField();
		ipEditor.setText("");
		ipEditor.setColumns(18);
		final JButton jbOKEth = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
		// The search button's enabled state follows whether the address field is empty, and it is
		// re-checked on every caret move.
		jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()));
		ipEditor.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()));
			}
		});

		builder.append(LRes.getString("EDIT_ETHERNET_IP") +":", ipEditor);

		JButton etherJb = createJB(LRes.getString("ACT_CONNECT_DEVICE_LABEL"));
		builder.append("", etherJb);
		etherJb.setEnabled(true);
		etherJb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The address in the field (typed, or shown by the background search) makes the
				// line; with the field empty the port combo decides it.
				ip = StringUtils.trimToNull(ipEditor.getText());
				doEthernet = true;
				doClose(RET_OK);
			}
		});

		jPanel1.add(builder.getPanel(), BorderLayout.CENTER);

		// search for an ethernet device in the background and show its ip
		Thread scanSocketTask = new Thread() {
			public void run() {
				try {
					List<String> ipList = new ArrayList<String>();
					HHRSocket.searchSyncByTCPSocket(ipList);
					if (!ipList.isEmpty()) {
						ip = HHRSocket.getIp(ipList.get(0));
						ipEditor.setText(ip);
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		};
		scanSocketTask.start();

	}


	/**
	 * This builds the Cancel button, the window-close hook and the empty jPanel1. GroupLayout puts
	 * the panel above the Cancel button with 23px and 24px side margins and right-aligns Cancel
	 * below it.
	 */
	private void initComponents()
	{
		cancelButton = new JButton();
		jPanel1 = new JPanel();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});
		
		//---- cancelButton ----
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		
		//======== jPanel1 ========
		{
			jPanel1.setLayout(new BorderLayout());
		}
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.add(cancelButton)
					.addContainerGap())
				.add(layout.createSequentialGroup()
					.add(23, 23, 23)
					.add(jPanel1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE)
					.add(24, 24, 24))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.add(jPanel1, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.RELATED)
					.add(cancelButton)
					.addContainerGap())
		);
		pack();
	}

	private void cancelButtonActionPerformed(ActionEvent evt)
	{
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt)
	{
		doClose(RET_CANCEL);
	}



	/**
	 * The ports are rescanned before the dialog closes. Storing the status before
	 * setVisible(false) matters, because a modal setVisible(true) in the caller returns at that
	 * point and the caller may read the status straight away.
	 */
	private void doClose(int retStatus)
	{
		System.out.println("\n--------------------\n-------------doClose");

		System.out.println("portScan = false");
		long timeout = 4000;	// ms

		long time = System.currentTimeMillis();
		// rescan ports
		getPorts();

		System.out.println("JSelectionTerminal Close");

		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private int returnStatus = RET_CANCEL;
	public int getReturnStatus()
	{
		return returnStatus;
	}

	/**
	 * The line is built from the current widget state on every call, so it still works after
	 * dispose. It returns null if the port combo is empty and neither ethernet nor
	 * connectionLineMuseo applies.
	 */
	public String getConnectionLine()
	{
		makeConnectionLine();
		return connectionLine;
	}

	public boolean isMusoByLabel()
	{
		return connectionLineMuseo != null;
	}

	private JButton cancelButton;
	private JComboBox jcbPort;
	private JTextField ipEditor;
	private JPanel jPanel1;

	/**
	 * @param args
	 *            the command line arguments
	 */

	public static void main(String args[]) throws Exception {
		// This demo opens the modal dialog with "*" preselected, prints the resulting line once
		// the dialog closes, and exits.
		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Locale.setDefault(Locale.ENGLISH);
				// setConnectionLine here runs after the constructor, so it replaces the USB BULK
				// default chosen in init.
				JSelectConnectionTerminalDialog cd = new JSelectConnectionTerminalDialog(new JFrame(), true);
				cd.setConnectionLine("*");
				cd.setVisible(true);
				System.out.println(cd.getConnectionLine());
	
				System.exit(0);
			}
		});
	}
}
