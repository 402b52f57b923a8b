/*
 * Lets the user compare the configuration of the currently selected device with either another
 * registered device or a configuration read from an xml or zip file. The constructor fills the
 * combo with every device manager except the selected one and pre-selects the file last stored
 * under LAST_OPEN_XML_CONF. It enables each run button only when its source exists. Either run
 * button closes the dialog first, then inside a SwingWorker shows a modal progress monitor, builds
 * the two Configuration objects and opens a modal JXMLCompare on them. Every close path, the run
 * buttons included, records RET_CANCEL as the return status.
 */
package legacy.smart.swing.xmlcompare;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

public class JDialogDeviceCompare extends JDialog
{
	/**
	 * A return status code - returned if Cancel button has been pressed
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JButton jbOkDevice;
	private JButton jbOkFile;
	private JButton jbOpenFile;
	/**
	 * Holds DeviceManager entries once the constructor replaces the placeholder strings set in
	 * initComponents.
	 */
	private JComboBox jcDevices;
	private JLabel jlDevice;
	private JLabel jlFile;
	private JLabel jlTitle;
	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form JDialogDeviceCompare
	 */
	public JDialogDeviceCompare( Frame parent, boolean modal )
	{
		super( parent, modal );
		initComponents();

		// May be null when no device is selected; the title then shows a dashed line instead of a
		// name.
		DeviceManager dmSelected = DeviceManagerList.get().getDeviceManagerSelected();

		// Copied into a new Vector so that removing the selected manager leaves the shared device
		// list untouched; with no selection, remove(null) removes nothing unless the list holds a
		// null entry.
		Vector dmList = new Vector<DeviceManager>( DeviceManagerList.get().getDeviceManagerList() );
		dmList.remove( dmSelected );

		jcDevices.setModel( new DefaultComboBoxModel<DeviceManager>( new Vector<DeviceManager>( dmList ) ) );

		// MessageFormat places the single argument into the COMPARE_WITH resource pattern, so the
		// title and label name the device being compared from.
		Object[] arguments = { ( dmSelected != null ) ? dmSelected.getDeviceId().getNameAndConnection() : "-----------------" };
		String text = MessageFormat.format( LRes.getString( "COMPARE_WITH" ), arguments );

		setTitle( " " + text );
		jlTitle.setText( text );
		jbOkDevice.setIcon( JUtil.getIcon( "run.gif" ) );
		jbOkFile.setIcon( JUtil.getIcon( "run.gif" ) );

		jbOpenFile.setText( "Open File" );
		// The same preference key is read by JDialogFileCompare; only the stored path is used
		// here, and the file button starts enabled on it.
		String lastOpenedXMLFile = AppPreference.get().getProperty( "LAST_OPEN_XML_CONF", null );
		if( lastOpenedXMLFile != null )
			file = new File( lastOpenedXMLFile );
		else
			file = null;

		jbOkFile.setEnabled( false );
		if( null != file )
		{
			jbOkFile.setEnabled( true );
			jbOpenFile.setText( file.getName() );
			jbOpenFile.setToolTipText( file.getAbsolutePath() );
		}

		// With no other device to pick, both the combo and its run button are disabled, so
		// comapareWithDevice cannot be started with an empty combo.
		jcDevices.setEnabled( dmList.size() > 0 );
		jbOkDevice.setEnabled( dmList.size() > 0 );

		jlFile.setText( LRes.getString( "FILE" ) );
		jlDevice.setText( LRes.getString( "DEVICE" ) );
		cancelButton.setText( LRes.getString( "CANCEL_LABEL" ) );

		pack();
	}

	/**
	 * Opens a chooser for xml or zip files starting from the last stored path; a null result keeps
	 * the previous file and button state.
	 */
	private void selectFile()
	{
		final String lastF = AppPreference.get().getProperty( "LAST_OPEN_XML_CONF", null );

		final String[] exts = new String[]{ "xml", "zip" };
		final File chosen = JUtil.getFileOpen( exts, LRes.getString( "ALADDIN_CONFIGURATION" ), lastF );

		if( chosen != null )
		{
			file = chosen;
			jbOkFile.setEnabled( true );
			jbOpenFile.setText( file.getName() );
			jbOpenFile.setToolTipText( file.getAbsolutePath() );
			// The button now shows the file name, so the dialog is re-packed to fit it.
			pack();
		}
	}

	/**
	 * Null until a stored path or a chooser pick sets it; jbOkFile is enabled only once it is
	 * non-null.
	 */
	private File file;

	private void comapareWithFile()
	{
		// Closing first hides this dialog before the progress monitor and comparison window
		// appear; dispose releases only the window, so file and jcDevices stay readable from the
		// worker.
		doClose( this.RET_CANCEL );

		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				JmProgressMonitor monitor = null;
				try
				{
					monitor = ProgressUtil.createModalProgressMonitor();

					// If no device is selected this is null, and the resulting
					// NullPointerException goes to the catch block like any other failure.
					DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
					Configuration conf1 = deviceManager.getConf();

					DeviceId deviceId = DeviceId.getDeviceIdByFile( file );
					// The file's xml is turned into a Configuration first, then ConfigurationRW
					// loads the same xml into it; the load needs the object elabConfig returns.
					final Configuration conf2 = ConfigurationFactory.elabConfig( deviceId.getXml() );
					new ConfigurationRW( conf2 ).load( conf2.getXml() );

					final JXMLCompare jd = new JXMLCompare( JFrameMain.jf, true, conf1, conf2 );
					JUtil.locateOnScreenCenter( jd );
					// Stopped before setVisible because the modal JXMLCompare blocks this call
					// until it is closed, and the monitor would otherwise stay up over it.
					ProgressUtil.stopMonitor( monitor );
					jd.setVisible( true );
				}
				catch( Exception ex )
				{
					ProgressUtil.stopMonitor( monitor );
					// Any failure in loading or building the comparison is handed to JException
					// after the monitor is stopped.
					new JException( ex );
				}
				finally
				{
					ProgressUtil.stopMonitor( monitor );
				}
				return null;
			}
		};
		worker.start();
	}

	private void comapareWithDevice()
	{
		doClose( this.RET_CANCEL );

		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				JmProgressMonitor monitor = null;
				try
				{
					monitor = ProgressUtil.createModalProgressMonitor();

					final DeviceManager deviceManager = DeviceManagerList.get().getDeviceManagerSelected();
					Configuration conf1 = deviceManager.getConf();

					// The combo holds only DeviceManager entries here, and a DefaultComboBoxModel
					// built from a non-empty list starts with its first entry selected.
					final DeviceManager deviceManager2 = (DeviceManager)jcDevices.getSelectedItem();
					Configuration conf2 = deviceManager2.getConf();

					final JXMLCompare jd = new JXMLCompare( JFrameMain.jf, true, conf1, conf2 );
					JUtil.locateOnScreenCenter( jd );
					ProgressUtil.stopMonitor( monitor );
					jd.setVisible( true );
				}
				catch( Exception ex )
				{
					ProgressUtil.stopMonitor( monitor );
					new JException( ex );
				}
				finally
				{
					ProgressUtil.stopMonitor( monitor );
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * RET_CANCEL in every case, as each doClose call in this class passes it.
	 */
	public int getReturnStatus()
	{
		return returnStatus;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		cancelButton = new JButton();
		jlTitle = new JLabel();
		jlDevice = new JLabel();
		jlFile = new JLabel();
		jcDevices = new JComboBox<DeviceManager>();
		jbOpenFile = new JButton();
		jbOkDevice = new JButton();
		jbOkFile = new JButton();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jlTitle.setText("jLabel1");

		jlDevice.setText("jLabel1");

		jlFile.setText("jLabel2");

		// Placeholder model; the constructor replaces it with the device list.
		jcDevices.setModel(new DefaultComboBoxModel<String>(new String[]{
			"Item 1", "Item 2", "Item 3", "Item 4"
		}));

		jbOpenFile.setText("jButton1");//NOI18N
		jbOpenFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOpenFileActionPerformed(evt);
			}
		});

		jbOkDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOkDeviceActionPerformed(evt);
			}
		});

		jbOkFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jbOkFileActionPerformed(evt);
			}
		});

		// Uses the GroupLayout from the org.jdesktop swing-layout library rather than
		// javax.swing.GroupLayout.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(jlTitle))
					.add(layout.createSequentialGroup()
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
							.add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
								.add(62, 62, 62)
								.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(jlDevice)
									.add(jlFile))
								.add(15, 15, 15)
								.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
									.add(jbOpenFile, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.add(jcDevices, 0, 237, Short.MAX_VALUE))
								.add(17, 17, 17)
								.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(jbOkDevice)
									.add(jbOkFile, 0, 0, Short.MAX_VALUE)))
							.add(layout.createSequentialGroup()
								.addContainerGap()
								.add(cancelButton)))
						.add(32, 32, 32)))
				.addContainerGap())
		);
		// Keeps both run buttons the same width.
		layout.linkSize(new java.awt.Component[] {jbOkDevice, jbOkFile}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(jlTitle)
				.add(29, 29, 29)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(jlDevice)
					.add(jbOkDevice)
					.add(jcDevices, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.add(19, 19, 19)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(jlFile)
					.add(jbOkFile)
					.add(jbOpenFile))
				.add(20, 20, 20)
				.add(cancelButton)
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}// </editor-fold>//GEN-END:initComponents


	private void jbOpenFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOpenFileActionPerformed
		selectFile();
	}//GEN-LAST:event_jbOpenFileActionPerformed

	private void jbOkFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOkFileActionPerformed
		comapareWithFile();
	}//GEN-LAST:event_jbOkFileActionPerformed

	private void jbOkDeviceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jbOkDeviceActionPerformed
		comapareWithDevice();
	}//GEN-LAST:event_jbOkDeviceActionPerformed

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose( RET_CANCEL );
	}//GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Closes the dialog
	 */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose( RET_CANCEL );
	}//GEN-LAST:event_closeDialog

	/**
	 * Records the status, hides the window and releases its resources; called by every button and
	 * by the window close.
	 */
	private void doClose( int retStatus )
	{
		returnStatus = retStatus;
		setVisible( false );
		dispose();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main( final String args[] )
	{
		// Standalone launcher: applies the Plastic3D look and feel, shows the dialog modally with
		// a new frame as owner, and exits the JVM once setVisible returns after the dialog closes.
		java.awt.EventQueue.invokeLater( new Runnable()
		{
			public void run()
			{
				try
				{
					UIManager.setLookAndFeel( new Plastic3DLookAndFeel() );
				}
				catch( UnsupportedLookAndFeelException ex )
				{
					ex.printStackTrace();
				}

				final JDialogDeviceCompare d = new JDialogDeviceCompare( new JFrame(), true );
				d.setVisible( true );
				System.exit( 0 );
			}
		} );
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private int returnStatus = RET_CANCEL;
	// End of variables declaration//GEN-END:variables
}
