/*
 * Modal dialog that hosts a JPanelTerminal and lets the user choose the connection the terminal
 * talks through. The connection button opens the selection dialog. A confirmed choice goes to
 * setConnection, which closes the previous connection through DeviceManagerList, opens the new one
 * with Connection.get and hands it to the terminal panel. The Close button and the window close
 * box both end in doClose, which closes the current connection, stores the return status and
 * disposes the window. main builds an owner frame and shows the dialog on its own, then exits the
 * JVM once the modal dialog returns.
 */
package legacy.smart.swing.component.terminal;

import com.belnozo.controller.system.ChromiumEngine;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.welcome.JSelectConnectionTerminalDialog;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("java:S3011")
public class JDialogTerminal extends JDialog {

	/**
	 * Last line accepted by setConnection. It is handed back to the selection dialog so that
	 * dialog opens on the current choice, and it stays null until a selection is accepted.
	 */
	String connectionLine = null;
	JPanelTerminal jTerminal;
	/**
	 * Connection currently given to the terminal panel. It is closed through DeviceManagerList
	 * before a replacement is opened and again in doClose, and it may still be null at either
	 * point.
	 */
	Connection connection;

	/**
	 * Costruttore
	 */
	public JDialogTerminal(Frame parent, boolean modal) {
		// initComponents must run first, because it creates cancelButton, jbConnection and
		// jPanelTerminal, which the next lines relabel and fill.
		super(parent, modal);
		initComponents();
		cancelButton.setText(LRes.getString("CLOSE_LABEL"));
		setTitle(" " + LRes.getString("ACT_TERMINAL.LABEL"));

		jbConnection.setText(LRes.getString("ACT_SELECT_CONNECTION.LABEL"));
		jTerminal = new JPanelTerminal();
		jPanelTerminal.add(jTerminal, BorderLayout.CENTER);
	}


	/**
	 * Opens the selection dialog preset to the current line, restricted with onlyRS232 unless
	 * developer mode is on. Only a return status of 1 counts as a confirmed choice; any other
	 * status leaves the current connection as it is.
	 */
	private void selectConnection() {
		JSelectConnectionTerminalDialog cd = JSelectConnectionTerminalDialog.get(true);

		JUtil.locateOnScreenCenter(cd);

		cd.setConnectionLine(connectionLine);
		if (!ChromiumEngine.getInstance().IsDeveloperMode()) cd.onlyRS232();
		cd.setVisible(true);

		if (cd.getReturnStatus() != 1) {
			return;
		}
		String connectionLineSingolSelected = cd.getConnectionLine();
		setConnection(connectionLineSingolSelected);
	}

	/**
	 * Blank input, the "*" and "USB BULK" entries, and any line containing "OFFLINE" are ignored,
	 * so connectionLine and connection keep their values. For example "COM3" is accepted, while
	 * "COM3 OFFLINE" is skipped.
	 */
	private void setConnection(String newConnectionLine) {
		if (StringUtils.isNotBlank(newConnectionLine)) {
			if (newConnectionLine.equals("*")) return;
			if (newConnectionLine.equals("USB BULK")) return;

			if (newConnectionLine.indexOf("OFFLINE") == -1) {
				this.connectionLine = newConnectionLine;
				try {
					// The old connection is closed before the new one is opened, so switching does
					// not keep both open. connectionLine has already been updated by this point.
					DeviceManagerList.get().closeConnection(connection);
					connection = Connection.get(connectionLine);
					jTerminal.setConnection(connection);
					jbConnection.setText(
							LRes.getString("ACT_SELECT_CONNECTION.LABEL") + ": " + connectionLine);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * In the code shown this is always RET_CANCEL, because both close paths pass RET_CANCEL.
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
		jbConnection = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jPanelTerminal.setLayout(new java.awt.BorderLayout());

		getContentPane().add(jPanelTerminal, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		jbConnection.setText("connection");
		jbConnection.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jbConnectionActionPerformed(evt);
			}
		});

		jPanel2.add(jbConnection);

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

	private void jbConnectionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbConnectionActionPerformed
		selectConnection();
	}//GEN-LAST:event_jbConnectionActionPerformed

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
	 * The connection is closed before the window is hidden and disposed, so it is released however
	 * the dialog is dismissed.
	 */
	private void doClose(int retStatus) {

		DeviceManagerList.get().closeConnection(connection);
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The look and feel is set before any component exists, so the frame and dialog are built
		// with it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
				} catch (UnsupportedLookAndFeelException ex) {
					ex.printStackTrace();
				}
				ActiveWindowTracker.class.getClass();
				JFrame jf = new JFrame();
				jf.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
				jf.setIconImage(JUtil.getLogo16());

				// The dialog is modal, so setVisible blocks until it closes; only then are END
				// printed and the JVM exited.
				JDialogTerminal jd = new JDialogTerminal(jf, true);
				jd.pack();
				JUtil.locateOnScreenCenter(jd);
				jd.setVisible(true);
				System.out.println("END");
				System.exit(0);
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanelTerminal;
	private javax.swing.JButton jbConnection;
	// End of variables declaration//GEN-END:variables

	public static final int RET_CANCEL = 0;
	private int returnStatus = RET_CANCEL;
	public static final int RET_OK = 1;
}
