/*
 * Modal terminal dialog around a JPanelTerminalDevice2DUSB, which talks through the DeviceManager
 * passed in; the user does not pick a connection here. get chooses the constructor from the type
 * of the active window, and both constructors delegate to init. The Close button and the window
 * close box both go through doClose, which stops the terminal panel before disposing the dialog.
 */
package legacy.smart.swing.component.terminal;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.util.LRes;

@SuppressWarnings("java:S3011")
public class JDialogTerminal2DUSB extends JDialog {


	String connectionLine = null;
	JPanelTerminalDevice2DUSB jTerminal;
	Connection connection;

	/**
	 * Crea il dialog con la finestra attiva come parent
	 */
	public static JDialogTerminal2DUSB get(DeviceManager _deviceManager) {

		// The active window becomes the owner. A Frame uses the Frame constructor, and any other
		// window is cast to Dialog, so the active window is expected to be one of those two types.
		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame) {
			return new JDialogTerminal2DUSB((Frame) window, _deviceManager);
		} else {
			return new JDialogTerminal2DUSB((Dialog) window, _deviceManager);
		}
	}

	/**
	 * Costruttore
	 *
	 * @param parent
	 * @param deviceManager
	 */
	public JDialogTerminal2DUSB(Frame parent, DeviceManager deviceManager) {
		super(parent, true);
		init(deviceManager);
	}

	/**
	 * Costruttore
	 *
	 * @param parent
	 * @param deviceManager
	 */
	public JDialogTerminal2DUSB(Dialog parent, DeviceManager deviceManager) {
		super(parent, true);
		init(deviceManager);
	}

	private DeviceManager deviceManager;

	/**
	 * deviceManager is stored first. initComponents must come before the panel is built, because
	 * it creates jPanelTerminal and cancelButton.
	 */
	private void init(DeviceManager deviceManager) {

		this.deviceManager = deviceManager;
		initComponents();

		setTitle(" " + LRes.getString("ACT_TERMINAL.LABEL"));

		jTerminal = new JPanelTerminalDevice2DUSB(deviceManager);
		jPanelTerminal.add(jTerminal, BorderLayout.CENTER);

		cancelButton.setText(LRes.getString("CLOSE_LABEL"));
	}

	/**
	 * Always RET_CANCEL in the code shown, since both close paths pass it.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() { //GEN-BEGIN:initComponents
		jPanelTerminal = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		cancelButton = new javax.swing.JButton();

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jPanelTerminal.setLayout(new java.awt.BorderLayout());

		getContentPane().add(jPanelTerminal, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jPanel2.add(cancelButton);

		getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

		pack();
	}

	//GEN-END:initComponents


	/**
	 * Closes the dialog
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose(RET_CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Closes the dialog
	 */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

	/**
	 * Stopping the terminal panel before dispose runs on both the Close button and the window
	 * close box.
	 */
	private void doClose(int retStatus) {
		jTerminal.stop();
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanelTerminal;
	public static final int RET_CANCEL = 0;
	private int returnStatus = RET_CANCEL;
	public static final int RET_OK = 1;
}
