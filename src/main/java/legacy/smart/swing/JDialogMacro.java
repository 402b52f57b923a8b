/*
 * Shows a dialog that loads macro configurations and runs them. When it is built, it adds a cancel
 * row and a centre panel. The panel decodes each regular file under the classpath folder
 * resource/utilities into a MacroConfiguration and lists the names in a combo box. Picking a combo
 * entry, or loading an XML file with the load button, passes one configuration to runMacro.
 * runMacro sizes a modal progress monitor, runs each IMacro in turn on that shared monitor and
 * then closes the dialog. The cancel button, the window close and the end of runMacro all close
 * through doClose.
 */
package legacy.smart.swing;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.smart.macro.FwUpgradeMultisteps;
import legacy.smart.macro.IMacro;
import legacy.smart.macro.MacroConfiguration;
import legacy.smart.macro.ServicePortCommands;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.BeanXmlCheck;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A dialog to show MAcro actions
 * 
 */
public class JDialogMacro extends javax.swing.JDialog {
	/** log4j declaration */
	static Logger log = LogManager.getLogger(JDialogMacro.class.getName());
	/** Dialog return status */
	public static final int RET_CANCEL = 0;
	/** pointer to the object itself */
	private JDialogMacro jDialogMacro;
	/** parent JFrame */
	private Frame parent;
	/**
	 * Shows the name of the file last chosen with the load button.
	 */
	private javax.swing.JTextField jfile;
	private javax.swing.JButton open;
	/**
	 * Set by openMacroFile from the chooser; it is null when the chooser returns nothing, and
	 * generateMacroTest writes to it.
	 */
	private File macroFile;
	private JmProgressMonitor monitor;
	private JComboBox<Object> jcbMacro;
	/**
	 * Kept parallel to the combo items: a configuration is added here in the same step as its
	 * name, so a combo index is also an index into this list.
	 */
	private List<MacroConfiguration> defaultMacroConfigurations = null;
	private JButton cancelButton;
	private JPanel jCancelPanel;

	/**
	 * Initialize a JDialogMacro attached to a frame.
	 * 
	 */
	public static JDialogMacro openJDialogMacro(Frame parent, boolean modal) {

		// The constructor already packs the dialog, so getWidth below gives its real size.
		JDialogMacro jd = new JDialogMacro(parent, modal);

		// decide dialog placement
		Point parentTopLeftCorner = parent.getLocationOnScreen();
		// Centres the dialog over the parent and puts it 140 px below the parent's top. Example:
		// parent at x=100, width 800, dialog width 400 gives x = 100 + 400 - 200 = 300.
		int x = parentTopLeftCorner.x + parent.getWidth() / 2 - jd.getWidth() / 2;
		int y = parentTopLeftCorner.y + 140;
		jd.setLocation(x, y);

		// For a modal dialog this call blocks until the dialog is closed, so the method returns
		// only after disposal.
		jd.setVisible(true);
		System.gc();
		return jd;
	}

	/**
	 * Initialize a JDialogMacro attached to a frame.
	 * 
	 */
	public JDialogMacro(Frame parent, boolean modal) {
		super(parent, modal);
		// Lets the anonymous listeners use the dialog as the owner of error popups.
		jDialogMacro = this;
		this.parent = parent;
		setTitle(" " + LRes.getString("ACT_MACRO.LABEL"));
		// initComponents puts the cancel panel at SOUTH first; the macro panel goes to CENTER
		// afterwards.
		initComponents();

		// jfile and open must exist before getMacroPanel runs, because it appends them as its last
		// row.
		jfile = new javax.swing.JTextField();
		open = new javax.swing.JButton(LRes.getString("LOAD_MACRO_LABEL"));
		open.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openMacroFile();
				System.gc();
			}
		});

		this.add(getMacroPanel(), BorderLayout.CENTER);

		pack();
	}

	public JPanel getMacroPanel() {
		// Uses three columns: a right-aligned label, a 3dlu gap, and a growing field at least 300
		// px wide.
		FormLayout layout = new FormLayout("right:pref, 3dlu, max(p;300px):grow",
				"top:pref");
		DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
		CellConstraints cc = new CellConstraints();

		builder.setDefaultDialogBorder();

		JLabel jHelp = new JLabel("");
		jHelp.setHorizontalAlignment(JLabel.CENTER);
		JPanel jpHelp = new JPanel(new BorderLayout());
		jpHelp.add(jHelp, BorderLayout.CENTER);
		JPanel jpHelpContainer = new JPanel(new BorderLayout());
		jpHelpContainer.add(jpHelp, BorderLayout.CENTER);

		jcbMacro = new JComboBox<Object>(new Vector<Object>());
		defaultMacroConfigurations = new ArrayList<MacroConfiguration>();

		try {
			// If the folder cannot be resolved or listed, the exception is caught below and the
			// combo stays empty.
			File macros = new File(new URI(JUtil.instance.getClass().getClassLoader()
					.getResource("resource/utilities").toString()));
			File[] macrosList = macros.listFiles();
			for (File file : macrosList) {
				// Subfolders are skipped. A file that fails to decode or cast is dropped by the
				// inner catch before either add, so the combo and the list stay aligned.
				if (file.isFile()) {
					try {
						FileInputStream fis = new FileInputStream(file.getAbsolutePath());
						XMLDecoder d = new XMLDecoder(fis);
						MacroConfiguration mc = (MacroConfiguration) d.readObject();
						d.close();
						fis.close();
						jcbMacro.addItem(mc.getName());
						defaultMacroConfigurations.add(mc);
					} catch (Exception e1) {
					}
				}
			}
			// Clears the selection before the listener is attached, so no macro runs while the
			// panel is built.
			jcbMacro.setSelectedIndex(-1);
		} catch (Exception e1) {
		}

		jcbMacro.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				try {
					if (defaultMacroConfigurations != null) {
						// Selecting an entry runs its macro at once, and any exception is shown
						// over this dialog.
						runMacro(defaultMacroConfigurations.get(jcbMacro.getSelectedIndex()));
					}
				} catch (Exception e) {
					JException.showException(jDialogMacro, e);
				}
			}
		});

		// The help text and the combo row appear only when at least one configuration was decoded;
		// otherwise the panel holds only the load row.
		if (jcbMacro.getItemCount() > 0) {
			JLabel userMessage = new JLabel(LRes.getString("MACRO_START_MESSAGE"));
			userMessage.setHorizontalAlignment(JLabel.CENTER);
			jpHelpContainer.add(userMessage, BorderLayout.CENTER);
			jpHelpContainer.setBorder(BorderFactory.createEmptyBorder(4, 10, 5, 10));
			// The help container spans all three columns of the first row.
			builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
			builder.nextRow();

			builder.append(LRes.getString("MACRO_DEFAULT") + ":", jcbMacro);
		}

		builder.append(open, jfile);
		return builder.getPanel();
	}

	private void openMacroFile() {
		try {
			String[] ext = new String[] { "xml", "xml" };
			// The last folder is stored under the key "xml" with a trailing "/.", which is
			// stripped before the path goes to the chooser.
			String lastFile = AppPreference.get().getProperty("xml", null);
			if (lastFile == null)
				lastFile = "";
			macroFile = JUtil.getFileOpen(ext, "xml", lastFile.replace("/.", ""));

			if (macroFile != null) {
				AppPreference.get().setProperty("xml",
						macroFile.getParentFile().getAbsolutePath() + "/.");

				jfile.setText(macroFile.getName());

				// Runs before decoding, so an exception it throws stops the load before anything
				// runs.
				BeanXmlCheck.check(macroFile, MacroConfiguration.class, IMacro.class);
				FileInputStream fis = new FileInputStream(macroFile.getAbsolutePath());
				XMLDecoder d = new XMLDecoder(fis);
				MacroConfiguration mc = (MacroConfiguration) d.readObject();
				d.close();
				fis.close();
				runMacro(mc);
			}
		} catch (Exception x) {
			// Exceptions whose text contains "0" get a generic message over the parent frame; all
			// others are shown with their details.
			if (!x.toString().contains("0")) {
				JException.showException(this, x);
			} else {
				String t = "<html>" + LRes.getString("MACRO_ERROR") + "</html>";
				JOptionPane.showMessageDialog(this.parent, t, ARes.getApplicationName(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void runMacro(MacroConfiguration macroConfiguration) {
		if (macroConfiguration != null) {
			monitor = ProgressUtil.createModalProgressMacroMonitor(this, false, false);

			// Counts one step plus the steps of every macro. Example: two macros with 3 and 2
			// steps give TotalSteps = 6 and start at step 1.
			monitor.TotalSteps = 1;
			monitor.CurrentStep = 1;
			for (IMacro m : macroConfiguration.getMacroList()) {
				monitor.TotalSteps += m.getSteps();
			}

			String macroText = LRes.getString("MACRO_EXECUTION");
			// Fills ${0} and ${1} with the current and total steps, and swaps the "Step ${2}
			// completed" phrase for "0 step completed".
			macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
			macroText = StringUtils.replace(macroText, "Step ${2} completed",
					"0 step completed");
			monitor.setCurrent(macroText);
			// Macros run in list order; one that reports force closing stops the rest from
			// running.
			for (IMacro m : macroConfiguration.getMacroList()) {
				m.setMonitor(monitor);
				m.setParentGUI(parent, isModal());
				m.runMacro();
				if (m.getForceClosing())
					break;
			}
		}
		// The dialog closes after the run, and also when the configuration is null.
		doClose(RET_CANCEL);
	}

	/**
	 * Builds a sample configuration of three macros (commands, firmware upgrade, commands) and
	 * writes it to macroFile with XMLEncoder. Encoder errors are printed to standard output, not
	 * thrown.
	 */
	private void generateMacroTest() {
		try {
			MacroConfiguration macroConfiguration = new MacroConfiguration();
			macroConfiguration.setName("SampleCustomer");
			List<IMacro> iMacroList = new ArrayList<IMacro>();

			ServicePortCommands servicePortCommands = new ServicePortCommands();
			servicePortCommands.setDialog(ServicePortCommands.Dialogs.ForceDeviceConnection);
			List<String> commandList = new ArrayList<String>();
			commandList.add("ReadEntireConfiguration");
			servicePortCommands.setServicePortCommandsList(commandList);
			iMacroList.add(servicePortCommands);

			FwUpgradeMultisteps fwUpgradeMultisteps = new FwUpgradeMultisteps();
			fwUpgradeMultisteps.setBoot(true);
			fwUpgradeMultisteps.setCheckPidBoot(true);
			fwUpgradeMultisteps.setApplication(true);
			fwUpgradeMultisteps.setCheckPidApplication(false);
			iMacroList.add(fwUpgradeMultisteps);

			servicePortCommands = new ServicePortCommands();
			servicePortCommands.setDialog(ServicePortCommands.Dialogs.ForceDeviceConnection);
			commandList = new ArrayList<String>();
			commandList.add("$Fh03");
			commandList.add("WriteEntireConfiguration");
			commandList.add("468E12E286");
			servicePortCommands.setServicePortCommandsList(commandList);
			iMacroList.add(servicePortCommands);

			macroConfiguration.setMacroList(iMacroList);

			FileOutputStream fos = new FileOutputStream(macroFile.getAbsolutePath());
			XMLEncoder encoder = new XMLEncoder(fos);
			encoder.setExceptionListener(new ExceptionListener() {
				public void exceptionThrown(Exception e) {
					System.out.println("Exception! :" + e.toString());
				}
			});
			encoder.writeObject(macroConfiguration);
			encoder.close();
			fos.close();

		} catch (Exception x) {
			JException.showException(this, x);
		}
	}

	/**
	 * Builds the cancel row and routes both the cancel button and the window close to doClose.
	 */
	private void initComponents() {
		jCancelPanel = new JPanel();
		cancelButton = new javax.swing.JButton();

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		cancelButton
				.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jCancelPanel.add(cancelButton);

		getContentPane().add(jCancelPanel, java.awt.BorderLayout.SOUTH);
		pack();
	}

	private void doClose(int retStatus) {
		System.out.println("Closing JDialogMacro");
		// Hides the dialog first, then dispose releases its native window resources.
		setVisible(false);
		dispose();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	private void closeDialog(java.awt.event.WindowEvent evt) {
		doClose(RET_CANCEL);
	}
}
