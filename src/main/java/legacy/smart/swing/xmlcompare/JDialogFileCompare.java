/*
 * Lets the user pick two xml or zip configuration files and opens a modal JXMLCompare on them. The
 * first file is pre-filled from the LAST_OPEN_XML_CONF preference while the second starts empty.
 * After every pick, jbOkStatus re-checks that both files are set before enabling the run button.
 * Pressing run closes the dialog, then inside a SwingWorker shows a modal progress monitor, loads
 * both files into Configuration objects and shows the comparison. Every close path records
 * RET_CANCEL as the return status.
 */
package legacy.smart.swing.xmlcompare;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

public class JDialogFileCompare extends JDialog
{
	/**
	 * A return status code - returned if Cancel button has been pressed
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Creates new form JDialogFileCompare
	 */
	public JDialogFileCompare( Frame parent, boolean modal )
	{
		super( parent, modal );
		// Must run first, as every widget field used below is created there.
		initComponents();

		String text = LRes.getString( "COMPARE_FILES" );
		setTitle( " " + text );
		jlTitle.setText( text );

		// Only the first file is pre-filled; file2 is still null here.
		String lastOpenedXMLFile = AppPreference.get().getProperty( "LAST_OPEN_XML_CONF", null );
		if( lastOpenedXMLFile != null )
			file1 = new File( lastOpenedXMLFile );
		else
			file1 = null;

		// Called with file2 still null, so the run button always starts disabled, even when file1
		// was pre-filled.
		jbOkStatus();

		// The run button shows only the run.gif icon set below.
		jbOk.setText( "" );

		cancelButton.setText( LRes.getString( "CANCEL_LABEL" ) );
		jbOpenFile1.setText( LRes.getString( "COMPARE_OPEN_FILE" ) );
		jbOpenFile2.setText( LRes.getString( "COMPARE_OPEN_FILE" ) );
		jlFile1.setText( LRes.getString( "FILE1" ) );
		jlFile2.setText( LRes.getString( "FILE2" ) );
		jbOk.setIcon( JUtil.getIcon( "run.gif" ) );

		// Replaces the COMPARE_OPEN_FILE text just set with the pre-filled file's name and path.
		if( file1 != null )
		{
			jbOpenFile1.setText( file1.getName() );
			jbOpenFile1.setToolTipText( file1.getAbsolutePath() );
		}

		pack();
	}

	/**
	 * Enables run only when both files are set; for example, a pre-filled file1 with file2 null
	 * gives false.
	 */
	private void jbOkStatus()
	{
		jbOk.setEnabled( file1 != null && file2 != null );
	}

	private void selectFile1()
	{
		final String lastF = AppPreference.get().getProperty( "LAST_OPEN_XML_CONF", null );

		final String[] exts = new String[]{ "xml", "zip" };
		// The chooser result is stored directly, so a null return clears file1 and the jbOkStatus
		// call below disables run again.
		file1 = JUtil.getFileOpen( exts, LRes.getString( "ALADDIN_CONFIGURATION" ), lastF );

		if( file1 != null )
		{
			jbOpenFile1.setText( file1.getName() );
			jbOpenFile1.setToolTipText( file1.getAbsolutePath() );
			// Re-packs after the label change, though the layout fixes the file buttons at 459
			// pixels wide, so long names do not widen the dialog.
			pack();
		}
		jbOkStatus();
	}

	private void selectFile2()
	{
		final String lastF = AppPreference.get().getProperty( "LAST_OPEN_XML_CONF", null );

		final String[] exts = new String[]{ "xml", "zip" };
		// Same as selectFile1 but for the second file; a null return likewise clears file2.
		file2 = JUtil.getFileOpen( exts, LRes.getString( "ALADDIN_CONFIGURATION" ), lastF );

		if( file2 != null )
		{
			jbOpenFile2.setText( file2.getName() );
			jbOpenFile2.setToolTipText( file2.getAbsolutePath() );
			pack();
		}
		jbOkStatus();
	}

	/**
	 * Package-private and read from the worker after the dialog is disposed; both must be non-null
	 * before run is enabled.
	 */
	File file1;
	File file2;

	private void comapareWithFile()
	{
		// Closes this dialog before any loading starts; dispose leaves file1 and file2 readable.
		doClose( this.RET_CANCEL );

		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				JmProgressMonitor monitor = null;
				try
				{
					monitor = ProgressUtil.createModalProgressMonitor();
					// Each file goes through the same steps: a DeviceId from the file, a
					// Configuration built from its xml, then ConfigurationRW loading that xml into
					// it. A failure on file1 stops before file2 is read.
					DeviceId deviceId = DeviceId.getDeviceIdByFile( file1 );
					final Configuration conf1 = ConfigurationFactory.elabConfig( deviceId.getXml() );
					new ConfigurationRW( conf1 ).load( conf1.getXml() );

					deviceId = DeviceId.getDeviceIdByFile( file2 );
					final Configuration conf2 = ConfigurationFactory.elabConfig( deviceId.getXml() );
					new ConfigurationRW( conf2 ).load( conf2.getXml() );

					final JXMLCompare jd = new JXMLCompare( JFrameMain.jf, true, conf1, conf2 );
					JUtil.locateOnScreenCenter( jd );
					// Stopped before the modal comparison is shown, since setVisible blocks until
					// that window closes.
					ProgressUtil.stopMonitor( monitor );
					jd.setVisible( true );
				}
				catch( Exception ex )
				{
					ProgressUtil.stopMonitor( monitor );
					// Errors from either file or from building the comparison are handed to
					// JException.
					new JException( ex );
				}
				finally
				{
					// Reached only after the comparison window closes or a failure is reported,
					// since setVisible returns only then.
					ProgressUtil.stopMonitor( monitor );
				}
				return null;
			}
		};
		worker.start();
	}

	public int getReturnStatus()
	{
		return returnStatus;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		jlTitle = new javax.swing.JLabel();
		jlFile1 = new javax.swing.JLabel();
		jbOpenFile1 = new javax.swing.JButton();
		jlFile2 = new javax.swing.JLabel();
		jbOpenFile2 = new javax.swing.JButton();
		jbOk = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		addWindowListener( new java.awt.event.WindowAdapter()
		{
			public void windowClosing( java.awt.event.WindowEvent evt )
			{
				closeDialog( evt );
			}
		} );

		jlTitle.setText( "jLabel1" );

		// Right-aligned so the file labels sit against their buttons.
		jlFile1.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		// Placeholder texts here and on the buttons below are replaced in the constructor.
		jlFile1.setText( "111" );

		jbOpenFile1.setText( "ooo1" );
		jbOpenFile1.setHorizontalAlignment( javax.swing.SwingConstants.LEFT );
		jbOpenFile1.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				jbOpenFile1ActionPerformed( evt );
			}
		} );

		jlFile2.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		jlFile2.setText( "222" );

		jbOpenFile2.setText( "oo2" );
		jbOpenFile2.setHorizontalAlignment( javax.swing.SwingConstants.LEFT );
		jbOpenFile2.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				jbOpenFile2ActionPerformed( evt );
			}
		} );

		jbOk.setText( "ok" );
		jbOk.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				jbOkActionPerformed( evt );
			}
		} );

		cancelButton.setText( "ccc" );
		cancelButton.addActionListener( new java.awt.event.ActionListener()
		{
			public void actionPerformed( java.awt.event.ActionEvent evt )
			{
				cancelButtonActionPerformed( evt );
			}
		} );

		// Labels are fixed at 58 pixels and file buttons at 459, since each is added with
		// PREFERRED_SIZE as both minimum and maximum.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout( getContentPane() );
		getContentPane().setLayout( layout );
		layout.setHorizontalGroup(
				layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
				.add( layout.createSequentialGroup()
				.add( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
				.add( layout.createSequentialGroup()
				.addContainerGap()
				.add( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
				.add( layout.createSequentialGroup()
				.add( jlTitle )
				.add( 512, 512, 512 ) )
				.add( layout.createSequentialGroup()
				.add( jlFile1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 58, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
				.addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
				.add( jbOpenFile1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 459, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE ) ) ) )
				.add( layout.createSequentialGroup()
				.addContainerGap()
				.add( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.TRAILING )
				.add( layout.createSequentialGroup()
				.add( jbOk )
				.add( 30, 30, 30 )
				.add( cancelButton ) )
				.add( layout.createSequentialGroup()
				.add( jlFile2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 58, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE )
				.addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
				.add( jbOpenFile2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 459, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE ) ) ) ) )
				.addContainerGap() )
				);
		// Rows from top to bottom: title, file 1, file 2, then the run and cancel buttons.
		layout.setVerticalGroup(
				layout.createParallelGroup( org.jdesktop.layout.GroupLayout.LEADING )
				.add( layout.createSequentialGroup()
				.addContainerGap()
				.add( jlTitle )
				.addPreferredGap( org.jdesktop.layout.LayoutStyle.RELATED )
				.add( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
				.add( jlFile1 )
				.add( jbOpenFile1 ) )
				.add( 14, 14, 14 )
				.add( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
				.add( jbOpenFile2 )
				.add( jlFile2 ) )
				.add( 19, 19, 19 )
				.add( layout.createParallelGroup( org.jdesktop.layout.GroupLayout.BASELINE )
				.add( jbOk )
				.add( cancelButton ) )
				.addContainerGap( 26, Short.MAX_VALUE ) )
				);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void cancelButtonActionPerformed( java.awt.event.ActionEvent evt )
	{//GEN-FIRST:event_cancelButtonActionPerformed
		doClose( RET_CANCEL );
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void jbOkActionPerformed( java.awt.event.ActionEvent evt )
	{//GEN-FIRST:event_jbOkActionPerformed
		comapareWithFile();
	}//GEN-LAST:event_jbOkActionPerformed

	private void jbOpenFile2ActionPerformed( java.awt.event.ActionEvent evt )
	{//GEN-FIRST:event_jbOpenFile2ActionPerformed
		selectFile2();
	}//GEN-LAST:event_jbOpenFile2ActionPerformed

	private void jbOpenFile1ActionPerformed( java.awt.event.ActionEvent evt )
	{//GEN-FIRST:event_jbOpenFile1ActionPerformed
		selectFile1();
	}//GEN-LAST:event_jbOpenFile1ActionPerformed

	/**
	 * Closes the dialog
	 */
	private void closeDialog( java.awt.event.WindowEvent evt )
	{//GEN-FIRST:event_closeDialog
		doClose( RET_CANCEL );
	}//GEN-LAST:event_closeDialog

	/**
	 * Records the status, hides the window and releases it; every caller passes RET_CANCEL.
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
		// Standalone launcher that applies the Plastic3D look and feel and shows the dialog
		// modally with a new frame as owner.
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

				new JDialogFileCompare( new javax.swing.JFrame(), true ).setVisible( true );
			}
		} );
	}
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton cancelButton;
	/**
	 * Run button, enabled only through jbOkStatus.
	 */
	private javax.swing.JButton jbOk;
	private javax.swing.JButton jbOpenFile1;
	private javax.swing.JButton jbOpenFile2;
	private javax.swing.JLabel jlFile1;
	private javax.swing.JLabel jlFile2;
	private javax.swing.JLabel jlTitle;
	// End of variables declaration//GEN-END:variables
	private int returnStatus = RET_CANCEL;
}
