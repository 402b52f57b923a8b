/*
 * Builds and runs the application's main window: a tab area holding a home page, autodetection and
 * device-choice pages and one editor tab per device, plus menus, a toolbar and a status bar. Each
 * menu or toolbar entry is an LResAction field; most open a dialog or call setContent, which
 * decides which tab to create or bring forward. Opening a device runs configureDeviceId, then
 * makeEditor, then getXmlForDevice, and registers the new DeviceManager in the shared
 * DeviceManagerList. Closing runs through closeEditor, which removes the selected editor only
 * after it agrees. initJFrameMain must run first, since it sets the static jf that the actions and
 * okToClose read.
 */
package legacy.smart.swing;

import com.belnozo.model.resource.ConfigProps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.macro.ServicePortCommands;
import legacy.smart.remote.AladdinRemoteSession;
import legacy.smart.remote.ClientSession;
import legacy.smart.swing.addressbook.JAddressDialog;
import legacy.smart.swing.component.JAboutPanel;
import legacy.smart.swing.component.JStatusBar;
import legacy.smart.swing.component.closetab.CloseableTabbedPaneListener;
import legacy.smart.swing.component.closetab.CloseableTabbedPaneManager;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.component.terminal.JDialogTerminal;
import legacy.smart.swing.editdevice.JEditorDevice;
import legacy.smart.swing.editdevice.JEditorDeviceAction;
import legacy.smart.swing.preferences.JPrefsPanel;
import legacy.smart.swing.updater.JUpdaterFrame;
import legacy.smart.swing.upfirmw.JDialogMuseoReset;
import legacy.smart.swing.upfirmw.JDialogUpgradeFirmware;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.welcome.JAutodetection;
import legacy.smart.swing.welcome.JChooseDevice;
import legacy.smart.swing.welcome.JDeviceConfigNotFoundDialog;
import legacy.smart.swing.welcome.JHome;
import legacy.smart.swing.welcome.JWelcomeAbstract;
import legacy.smart.swing.welcome.WelcomeDeviceList;
import legacy.smart.swing.xmlcompare.JDialogFileCompare;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* Class JFrameMain . */
public class JFrameMain extends JFrame {

	/**
	 * Keys passed to setContent. Any value other than CONFIGURE, AUTODETECTION or CHOOSEDEVICE,
	 * HOME included, takes the home-page branch; main passes the literal 0.
	 */
	public static final int HOME = 0;

	public static final int AUTODETECTION = 1;

	public static final int CONFIGURE = 2;

	public static final int CHOOSEDEVICE = 3;
	
	
	/**
	 * Holds every tab under a string key: device editors under DeviceId.getKey(), the fixed pages
	 * under their action's key. It is created in initJFrameMain and stays null until then.
	 */
	CloseableTabbedPaneManager contenTabPanel;

	public JHome jHome = null;

	private JAutodetection jAutodetection = null;

	private JChooseDevice jChooseDevice = null;

	/**
	 * Lower bounds that the resize listener in initJFrameMain enforces on the frame.
	 */
	final static int MIN_WIDTH = 800;

	final static int MIN_HEIGHT = 600;

	/**
	 * Title for the help set and text of the main help menu item. initJFrameMain replaces it with
	 * the localized label, so makeHelpMenu must run after that call to show the real text.
	 */
	private String helpMainText = "help";

	public final LResAction ACT_UPD = new LResAction("ACT_UPD") {

		public void actionPerformed(ActionEvent e) {
			JUpdaterFrame app = new JUpdaterFrame(jf);
			JUtil.locateOnScreenCenter(app);
			app.setVisible(true);
		}
	};

	public final LResAction ACT_UPD_PROGRAM = new LResAction("ACT_UPD_PROGRAM") {

		public void actionPerformed(ActionEvent e) {
			// The download runs inside a SwingWorker's construct. Any exception is shown in an
			// error dialog owned by jf rather than passed back to the caller.
			SwingWorker worker = new SwingWorker() {
				@Override
				public Object construct() {
					try {
						JDownloadProgram.downloadProgram(jf, ACT_UPD, true);
					} catch (Exception x) {
						JOptionPane.showMessageDialog(jf, x.getMessage(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}
					return null;
				}
			};
			worker.start();
		}
	};

	public final LResAction ACT_OPEN_XML_CONF = new LResAction("ACT_OPEN_XML_CONF") {

		public void actionPerformed(ActionEvent e) {
			// The last chosen file is remembered under LAST_OPEN_XML_CONF and used as the
			// chooser's starting point; on first use the value is null.
			String lastF = AppPreference.get().getProperty("LAST_OPEN_XML_CONF", null);
			String[] exts = { "xml", "zip" };
			File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
			if (file != null) {
				// The path is saved only when a file was actually picked, so cancelling keeps the
				// previous one.
				AppPreference.get().setProperty("LAST_OPEN_XML_CONF", file.getAbsolutePath());
				SwingWorker worker = new SwingWorker() {
					@Override
					public Object construct() {
						try {
							// The tab for the file's device is brought to the front, and the
							// file's XML is loaded into that device's own manager.
							DeviceId deviceId = DeviceId.getDeviceIdByFile(file);
							// configureDeviceId opens or reuses the device's editor tab. When it
							// returns false (a remote session already holds the device, or no XML
							// or editor could be made), nothing is loaded.
							if (!configureDeviceId(deviceId)) {
								return null;
							}
							contenTabPanel.selectComponentByKey(deviceId.getKey());
							// The cast relies on the tab under the device key being a
							// JEditorDevice, which is what configureDeviceId adds for that key.
							DeviceManager deviceManager = ((JEditorDevice) contenTabPanel
									.isPresent(deviceId.getKey())).getDeviceManager();
							ConfigurationRW rw = new ConfigurationRW(deviceManager);
							rw.load(deviceId.getXml());
						} catch (Exception x) {
							// Any failure, whether reading the file's DeviceId or loading the XML,
							// is shown in an exception dialog, and the worker ends with null.
							JException.showException(x);
						}
						return null;
					}
				};
				worker.start();
			}
		}
	};

	public final LResAction ACT_COMPARE_CONF = new LResAction("COMPARE_CONF") {

		public void actionPerformed(ActionEvent e) {
			JDialog jd = new JDialogFileCompare(jf, true);
			JUtil.locateOnScreenCenter(jd);
			jd.setVisible(true);
		}
	};

	public final LResAction ACT_ABOUT = new LResAction("ACT_ABOUT") {

		public void actionPerformed(ActionEvent e) {
			final JPanel panel = new JAboutPanel();
			final String title = "About Aladdin";
			JDialog jdialog = JUtil.getJDialog(title, true);
			jdialog.getContentPane().add(panel);
			// The About dialog has a fixed 450x370 size and is centred before it is shown.
			jdialog.setSize(450, 370);
			JUtil.locateOnScreenCenter(jdialog);
			jdialog.setVisible(true);
		}
	};

	public final LResAction ACT_TERMINAL = new LResAction("ACT_TERMINAL") {

		public void actionPerformed(ActionEvent e) {
			JDialog jdialog = new JDialogTerminal(jf, true);
			// The terminal dialog is sized to 800x600 and centred before it becomes visible.
			jdialog.setSize(800, 600);
			JUtil.locateOnScreenCenter(jdialog);
			jdialog.setVisible(true);
		}
	};

	public final LResAction ACT_UPGRADE_FIRMWARE = new LResAction("ACT_UPGRADE_FIRMWARE") {

		public void actionPerformed(ActionEvent e) {
			JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, true, null);
		}
	};

	public final LResAction ACT_MACRO = new LResAction("ACT_MACRO") {

		public void actionPerformed(ActionEvent e) {
			JDialogMacro.openJDialogMacro(jf, true);
		}
	};

	public final LResAction ACT_SCANNER_VIDEO = new LResAction("ACT_SCANNER_VIDEO") {

		public void actionPerformed(ActionEvent e) {
			try {
				// Starts ScannerVideo.exe from the resource/ScannerVideo folder found on the class
				// path, with that folder as the working directory. A null environment array makes
				// the child process inherit this process's environment. File(URI) accepts only
				// file: URIs, so the resource must resolve to a folder on disk.
				Runtime.getRuntime().exec(
						new File(new URI(
								JUtil.instance.getClass().getClassLoader()
										.getResource("resource/ScannerVideo").toString()
										+ "/ScannerVideo.exe")).getAbsolutePath(),
						null,
						new File(new URI(JUtil.instance.getClass().getClassLoader()
								.getResource("resource/ScannerVideo").toString())));
				// Once the launch succeeds, the application leaves through the normal exit path,
				// so open editors can still refuse. If the launch throws, this line is skipped and
				// only the stack trace is printed.
				ACT_FILE_EXIT.actionPerformed(null);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	};

	public final LResAction MUSEO_PROG_RESET = new LResAction("MUSEO_PROG_RESET") {

		public void actionPerformed(ActionEvent e) {
			JDialogMuseoReset.openJDialogMuseoReset(jf, true, null);
		}
	};

	public final LResAction ACT_FILE_EXIT = new LResAction("ACT_FILE_EXIT") {

		public void actionPerformed(ActionEvent e) {
			// okToClose closes the editors one at a time, and System.exit runs only when all of
			// them agreed. Otherwise the application keeps running with the remaining tabs.
			SwingWorker worker = new SwingWorker() {
				@Override
				public Object construct() {
					boolean okToClose = okToClose();
					if (okToClose) {
						System.exit(0);
					}
					return null;
				}
			};
			worker.start();
		}
	};

	/**
	 * Returns true only when every open device editor was closed. It stops at the first refusal,
	 * and editors already closed stay closed. Example: with three managers where the second
	 * refuses, the first is closed, the third is left untouched, and the result is false.
	 */
	public static boolean okToClose() {
		boolean okToClose = true;
		// Iterates over a copy because closeEditor removes managers from DeviceManagerList during
		// the loop.
		List deviceManagers = new ArrayList(DeviceManagerList.get().getDeviceManagerList());
		Iterator it = deviceManagers.iterator();
		while (it.hasNext() && okToClose) {
			DeviceManager deviceManager = (DeviceManager) it.next();
			DeviceId deviceId = deviceManager.getDeviceId();
			// closeEditor acts only on the selected tab, so each manager's tab is brought forward
			// before it is asked to close.
			jf.contenTabPanel.selectComponentByKey(deviceId.getKey());
			boolean ok = jf.closeEditor();
			if (!ok) {
				okToClose = false;
			}
		}
		return okToClose;
	}

	public final LResAction ACT_GOHOME = new LResAction("ACT_GOHOME") {

		public void actionPerformed(ActionEvent e) {
			// The home tab is created only if it is missing; otherwise the existing one is
			// selected.
			setContent(HOME, null);
		}
	};

	public final LResAction ACT_CONFIGURE_DEVICE = new LResAction("ACT_CONFIGURE_DEVICE") {

		public void actionPerformed(ActionEvent e) {
			// CONFIGURE can open editors and read device parameters under progress monitors, so it
			// runs inside a SwingWorker rather than directly in the handler.
			SwingWorker worker = new SwingWorker() {

				@Override
				public Object construct() {
					setContent(CONFIGURE, null);
					return null;
				}
			};
			worker.start();
		}
	};

	public final LResAction ACT_CONFIGURE_DEVICE_DX = new LResAction("ACT_CONFIGURE_DEVICE_DX") {

		@Override
		public void init() {
			// Enabled only while WelcomeDeviceList has a selected device, and the
			// DEVICESELECTEDCHANGE listener keeps it in step. setContent(CONFIGURE) reads that
			// selected DeviceId and its siblings.
			setEnabled(WelcomeDeviceList.get().getDeviceIdSelected() != null);
			WelcomeDeviceList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							setEnabled(WelcomeDeviceList.get().getDeviceIdSelected() != null);
						}
					});
		}

		public void actionPerformed(ActionEvent e) {
			SwingWorker worker = new SwingWorker() {

				@Override
				public Object construct() {
					setContent(CONFIGURE, null);
					return null;
				}
			};
			worker.start();
		}
	};

	public final LResAction ACT_AUTODETECTION = new LResAction("ACT_AUTODETECTION") {

		public void actionPerformed(ActionEvent e) {
			setContent(AUTODETECTION, null);
		}
	};

	public final LResAction ACT_CHOOSE_DEVICE = new LResAction("ACT_CHOOSE_DEVICE") {

		public void actionPerformed(ActionEvent e) {
			setContent(CHOOSEDEVICE, null);
		}
	};

	public final LResAction ACT_HELP = new LResAction("ACT_HELP") {

		public void actionPerformed(ActionEvent e) {
			Locale localeDef = Locale.getDefault();
			// The help set path is built from the default locale's language code. For example, an
			// Italian default gives resource/help_it/help.hs. When the context class loader can't
			// find that file, the path falls back to resource/help/help.hs.
			String helpMain = "resource/help_" + localeDef.getLanguage() + "/help.hs";
			System.out.println("helpMain: " + helpMain);
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			URL helpMainF = loader.getResource(helpMain);
			if (helpMainF == null) {
				System.out.println("std hlep!");
				helpMain = "resource/help/help.hs";
			}			
			if (helpMain != null) {
				try {
					HelpSet hs = JUtil.getHelpSet(helpMain);
					// The help window title is the localized help label from initJFrameMain, with
					// a leading space.
					hs.setTitle(" " + helpMainText);
					HelpBroker hb = hs.createHelpBroker();
					JUtil.viewHelp(hb);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	};

	public final LResAction ACT_PREFERENCE = new LResAction("ACT_PREFERENCE") {

		public void actionPerformed(ActionEvent e) {
			JPrefsPanel prefPanel = new JPrefsPanel(jf);
			JUtil.locateOnScreenCenter(prefPanel);
			prefPanel.setVisible(true);
		}
	};
	
	public final LResAction ACT_ADDRESSBOOK = new LResAction("ACT_ADDRESSBOOK") {

		public void actionPerformed(ActionEvent e){
			// The address book dialog is owned by this frame and centred before it is shown.
			JAddressDialog ab=new JAddressDialog(JFrameMain.this);
       	 	// put dialog in the center
       	 	JUtil.locateOnScreenCenter(ab);
       	 	
       	 	ab.setVisible(true);
		}
	};

	/** Creates new form JFrameMain */
	public JFrameMain() {
	}

	/**
	 * Must be called once after construction and before makeMenu or setContent. It sets the static
	 * jf, creates the menu bar and toolbar containers, the tab manager and the status bar, and
	 * installs the selection, close, resize and window listeners.
	 */
	public void initJFrameMain() {
		jf = this;
		initComponents();

		// recover the name of the application use for the dialog HELP
		// configuration
		Object[] arguments = { ARes.getApplicationName() };
		// HELP_LABEL is a MessageFormat pattern; its {0} is filled with the application name.
		helpMainText = MessageFormat.format(LRes.getString("HELP_LABEL"), arguments);

		contenTabPanel = new CloseableTabbedPaneManager();

		// Keeps the shared selection in step with the visible tab. An editor tab makes its
		// DeviceManager the selected one. Any other tab clears that selection, and a welcome page
		// that carries a device adds that DeviceId to WelcomeDeviceList and selects it, which in
		// turn enables ACT_CONFIGURE_DEVICE_DX.
		contenTabPanel.getCloseableTabbedPane().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				Component component = contenTabPanel.getCloseableTabbedPane()
						.getSelectedComponent();
				if (component instanceof JEditorDevice) {
					JEditorDevice jVSDeviceManager = (JEditorDevice) component;
					DeviceManagerList.get().setDeviceManagerSelected(
							jVSDeviceManager.getDeviceManager());
				} else {
					DeviceManagerList.get().setDeviceManagerSelected(null);
					if ((component instanceof JWelcomeAbstract)) {
						JWelcomeAbstract jw = (JWelcomeAbstract) component;
						DeviceId deviceId = jw.getDevice();
						if (deviceId != null) {
							WelcomeDeviceList.get().addDeviceId(deviceId);
							WelcomeDeviceList.get().setDeviceIdSelected(deviceId);
						}

					}
				}
			}
		});
		// The tab's close button asks closeEditor, and its boolean decides whether the close goes
		// ahead. closeEditor judges by the currently selected component, not by tabIndexToClose.
		contenTabPanel.getCloseableTabbedPane().addCloseableTabbedPaneListener(
				new CloseableTabbedPaneListener() {
					@Override
					public boolean closeTab(int tabIndexToClose) {
						return closeEditor();
					}
				});
		// Other code can ask for the selected editor to close by firing DEVICE_EDITOR_REQCLOSE on
		// DeviceManagerList.
		DeviceManagerList.get().addPropertyChangeListener("DEVICE_EDITOR_REQCLOSE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						closeEditor();
					}
				});
		contenTabPanel.getCloseableTabbedPane().setBorder(null);
		getContentPane().add(contenTabPanel.getCloseableTabbedPane(), BorderLayout.CENTER);
		setTitle("  " + ARes.getApplicationNameAndVersionAndBuilNamber());
		setIconImage(JUtil.getLogo16());
		AppPreference.get().setPreferenceFrame(this);

		getContentPane().add(JStatusBar.getJStatusBar(), BorderLayout.SOUTH);

		// Raises each dimension to at least 800x600; for example, dragging the frame to 700x650
		// resets it to 800x650. The setSize call fires another resize event, which then finds
		// nothing to change.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent componentEvent) {
				int width = getWidth();
				int height = getHeight();
				boolean resize = false;
				if (width < MIN_WIDTH) {
					resize = true;
					width = MIN_WIDTH;
				}
				if (height < MIN_HEIGHT) {
					resize = true;
					height = MIN_HEIGHT;
				}
				if (resize)
					setSize(width, height);
			}
		});

		// With DO_NOTHING_ON_CLOSE set in initComponents, the window's close button takes the same
		// exit path as the File menu, so an editor can refuse to close.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				ACT_FILE_EXIT.actionPerformed(null);
			}
		});

	}

	/** This method is called to make the menu . */
	public void makeMenu() {
		// The call order fixes the menu order: File, Device, Tools, Help. The builders use
		// jMenuBar and jToolBar from initComponents, and helpMainText set in initJFrameMain.
		makeFileMenu();
		makeDeviceMenu();
		makeToolsMenu();
		makeHelpMenu();
		makeToolBar();
	}

	/**
	 * Closes only the selected tab. For an editor, okToClose is asked; on yes, its manager leaves
	 * DeviceManagerList and the tab is removed, and on no, false is returned. Any other tab, or
	 * none, gives true without removing anything. A modal progress monitor is shown throughout and
	 * is stopped in finally, even when the editor throws.
	 */
	boolean closeEditor() {
		Logger log = LogManager.getLogger(JFrameMain.class.getName());
		log.debug("**************************************************");
		log.debug("** closeEditor ");
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(jf);
		monitor.setCurrent(LRes.getString("APPLICATION_CLOSE_LABEL"));
		boolean ret = false;
		try {
			Component component = contenTabPanel.getCloseableTabbedPane().getSelectedComponent();
			if (component instanceof JEditorDevice) {
				JEditorDevice jVSDeviceManager = (JEditorDevice) component;
				ret = jVSDeviceManager.okToClose();
				if (ret) {
					DeviceManagerList.get().removeDeviceManger(jVSDeviceManager.getDeviceManager());
					contenTabPanel.removeByComponent(jVSDeviceManager);
				}
			} else {
				ret = true;
			}
		} finally {
			ProgressUtil.stop();
		}
		log.debug("** ret = " + ret);
		log.debug("**************************************************");
		return ret;
	}


   


	/** Crea il menu File . */
	private void makeFileMenu() {
		// The File menu holds navigation entries first, then the shared JEditorDeviceAction
		// entries, which work on the selected device editor.
		JMenu menu = new JMenu(new LResAction("ACT_FILE_MENU"));
		jMenuBar.add(menu);

		JMenuItem jm = new JMenuItem(ACT_GOHOME);
		menu.add(jm);

		menu.addSeparator();

		jm = new JMenuItem(ACT_AUTODETECTION);
		menu.add(jm);
		jm = new JMenuItem(ACT_CHOOSE_DEVICE);
		menu.add(jm);

		jm = new JMenuItem(ACT_OPEN_XML_CONF);
		menu.add(jm);
		jm = new JMenuItem(ACT_COMPARE_CONF);
		menu.add(jm);

		menu.addSeparator();

		/* azioni per l'editor del dispositivo */
		jm = new JMenuItem(JEditorDeviceAction.ACT_LOAD_CONFIG_FILE);
		menu.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.ACT_SAVE_CONFIG_FILE);
		menu.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.ACT_CLOSE_EDITOR);
		menu.add(jm);

		menu.addSeparator();
		
		jm = new JMenuItem(JEditorDeviceAction.ACT_BARCODE);
		menu.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.ACT_BARCODE2D);
		menu.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.ACT_VIEW_REPORT);
		menu.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.COMPARE_CONF_WITH);
		menu.add(jm);
		
		// The e-mail entry appears only when the addressBook setting is true; the same flag also
		// adds the address book entry to the Tools menu.
		boolean addressBook = ARes.getBoolean("addressBook");
		if(addressBook){
			jm = new JMenuItem(JEditorDeviceAction.ACT_EMAIL_CONFIG_FILE);
			menu.add(jm);
		}

		menu.addSeparator();

		jm = new JMenuItem(ACT_FILE_EXIT);
		menu.add(jm);

		JEditorDeviceAction.refreshEnableDisableReadWriteAction();
	}

	private void makeToolsMenu() {
		JMenu menu = new JMenu(new LResAction("ACT_TOOLS_MENU"));
		jMenuBar.add(menu);
		
		// Check if we must enable update program
		boolean configUpdater = ARes.getBoolean("configUpdater");
		boolean addressBook = 	ARes.getBoolean("addressBook");
		// makeLangMenuBar returns true only when it added a language submenu. addMenu then decides
		// whether a separator follows the language and preference entries.
		boolean addMenu = makeLangMenuBar(menu);
		
		// Preferences is offered when either the updater or the address book setting is on.
		if (configUpdater || addressBook) {
			JMenuItem jm;
			jm = new JMenuItem(ACT_PREFERENCE);
			menu.add(jm);
			addMenu = true;
		}

		if (addMenu) {
			menu.addSeparator();
		}
		
		// The two updater entries are added only when configUpdater is true, followed by their own
		// separator.
		if (configUpdater){
			JMenuItem jm;
			jm = new JMenuItem(ACT_UPD_PROGRAM);
			menu.add(jm);
			jm = new JMenuItem(ACT_UPD);
			menu.add(jm);
			menu.addSeparator();
		}
		
		JMenuItem jm;
		jm = new JMenuItem(ACT_UPGRADE_FIRMWARE);
		menu.add(jm);
		
		jm = new JMenuItem(MUSEO_PROG_RESET);
		menu.add(jm);
		
		jm = new JMenuItem(ACT_TERMINAL);
		menu.add(jm);
		
		if(addressBook){
			jm = new JMenuItem(ACT_ADDRESSBOOK);
			menu.add(jm);
		}
		menu.addSeparator();
		
		jm = new JMenuItem(ACT_MACRO);
		menu.add(jm);		
				
		menu.addSeparator();
		
		jm = new JMenuItem(ACT_SCANNER_VIDEO);
		menu.add(jm);	

	}

	private void makeHelpMenu() {
		JMenu menu = new JMenu(LRes.getString("HELP_MENU_LABEL"));
		menu.setToolTipText(LRes.getString("HELP_MENU_LABEL"));
		// The Help menu's mnemonic is the first character of ACT_HELP.MNEMONIC, and is set only
		// when that string is not blank.
		String mmen = LRes.getString("ACT_HELP.MNEMONIC");
		if (StringUtils.isNotBlank(mmen)) {
			int mn = mmen.charAt(0);
			menu.setMnemonic(mn);
		}
		jMenuBar.add(menu);

		// If building the main help item throws, for example while loading its icon, the item is
		// left out and the rest of the menu is still built.
		try {
			JMenuItem jmH = new JMenuItem(helpMainText);
			jmH.setToolTipText(helpMainText);
			jmH.setIcon(JUtil.getIcon("help.gif"));

			jmH.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ACT_HELP.actionPerformed(e);
				}
			});
			// F1 with no modifiers is the accelerator that opens the main help.
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
			jmH.setAccelerator(ks);
			menu.add(jmH);
		} catch (Exception ex) {
		}

		final JMenuItem jmDeviceHelp = new JMenuItem(LRes.getString("DEVICE_HELP_LABEL") + ": ");
		jmDeviceHelp.setToolTipText(LRes.getString("DEVICE_HELP_LABEL"));
		jmDeviceHelp.setIcon(JUtil.getIcon("help.gif"));
		// Both device-specific help items start disabled. The DEVICESELECTEDCHANGE listener below
		// enables them to match the JEditorDeviceAction help actions.
		jmDeviceHelp.setEnabled(false);
		jmDeviceHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JEditorDeviceAction.ACT_HELP_DEVICE.actionPerformed(e);
			}
		});
		menu.add(jmDeviceHelp);

		final JMenuItem jmDeviceReleaseNote = new JMenuItem(LRes
				.getString("HELP_DEVICE_RELEASE_NOTE")
				+ ": ");
		jmDeviceReleaseNote.setToolTipText(LRes.getString("HELP_DEVICE_RELEASE_NOTE"));
		jmDeviceReleaseNote.setIcon(JUtil.getIcon("device_release_note.png"));
		jmDeviceReleaseNote.setEnabled(false);
		jmDeviceReleaseNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JEditorDeviceAction.ACT_HELP_DEVICE_RELEASE_NOTE.actionPerformed(e);
			}
		});
		menu.add(jmDeviceReleaseNote);

		DeviceManagerList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// Each item's text follows three cases: when enabled, it shows the
						// selected device's name; when disabled with no selected manager, only the
						// bare label; when disabled with a manager, the not-found label.
						jmDeviceHelp.setEnabled(JEditorDeviceAction.ACT_HELP_DEVICE.isEnabled());
						DeviceManager deviceManager = DeviceManagerList.get()
								.getDeviceManagerSelected();
						if (jmDeviceHelp.isEnabled()) {
							jmDeviceHelp.setText(LRes.getString("DEVICE_HELP_LABEL") + ": "
									+ deviceManager.getDeviceId().getName());
						} else {
							if (deviceManager == null) {
								jmDeviceHelp.setText(LRes.getString("DEVICE_HELP_LABEL") + ": ");
							} else {
								jmDeviceHelp.setText(LRes.getString("DEVICE_HELP_NOT_FOUND_LABEL"));
							}
						}
						jmDeviceReleaseNote.setEnabled(JEditorDeviceAction.ACT_HELP_DEVICE_RELEASE_NOTE
								.isEnabled());
						if (jmDeviceReleaseNote.isEnabled()) {
							jmDeviceReleaseNote
									.setText(LRes.getString("HELP_DEVICE_RELEASE_NOTE")
											+ ": " + deviceManager.getDeviceId().getName());
						} else {
							if (deviceManager == null) {
								jmDeviceReleaseNote.setText(LRes
										.getString("HELP_DEVICE_RELEASE_NOTE")
										+ ": ");
							} else {
								jmDeviceReleaseNote.setText(LRes
										.getString("HELP_DEVICE_RELEASE_NOTE_NOT_FOUND"));
							}
						}
					}
				});

		menu.addSeparator();

		JMenuItem jmAbout = new JMenuItem(ACT_ABOUT);
		menu.add(jmAbout);
	}

	private void makeDeviceMenu() {
		JMenu jmenuDevice = new JMenu(new LResAction("ACT_DEVICE_MENU"));
		jMenuBar.add(jmenuDevice);

		// The Device menu contains only the shared editor actions, so their enablement follows the
		// selected editor.
		JMenuItem jm = new JMenuItem(JEditorDeviceAction.ACT_SAVE_ALL_PARAMETER);
		jmenuDevice.add(jm);
		jm = new JMenuItem(JEditorDeviceAction.ACT_READ_ALL_PARAMETER);
		jmenuDevice.add(jm);

		jm = new JMenuItem(JEditorDeviceAction.ACT_CONNECT_DEVICE_CONNECT);
		jmenuDevice.add(jm);

		jm = new JMenuItem(JEditorDeviceAction.ACT_CONNECT_CLOSE_DEVICE);
		jmenuDevice.add(jm);

		JEditorDeviceAction.refreshEnableDisableStatusAction();
	}

	private void makeToolBar() {
		try {
			// The background colour comes from the mainBackground resource. If reading or applying
			// it fails, the default colours remain and the toolbar is still filled.
			Color colorMainBcg = ARes.getColor("mainBackground");
			jToolBar.setBackground(colorMainBcg);
			jPanelToolBar.setBackground(colorMainBcg);
			getContentPane().setBackground(colorMainBcg);
		} catch (Exception e) {

		}

		// Toolbar buttons share their actions with the File menu items, so enabling or disabling
		// an action affects both.
		jToolBar.add(LResAction.getJButtonToolBar(ACT_GOHOME));

		jToolBar.add(LResAction.getJButtonToolBar(ACT_AUTODETECTION));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_CHOOSE_DEVICE));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_OPEN_XML_CONF));
		jToolBar.add(LResAction.getJButtonToolBar(ACT_COMPARE_CONF));

	}

	private boolean makeLangMenuBar(JMenu tollsMenu) {
		// The submenu is built whenever the locale list is non-null and does not have exactly one
		// entry, so an empty list still adds an empty submenu and returns true.
		Vector locales = LRes.getLocaleList();
		if (locales != null && locales.size() != 1) {

			JMenu langMenu = new JMenu(new LResAction("ACT_LANG_MENU"));
			tollsMenu.add(langMenu);
			final Locale localeDef = Locale.getDefault();
			final Map langMenuMap = new HashMap();
			Iterator it = locales.iterator();
			while (it.hasNext()) {
				Locale lang = (Locale) it.next();
				// The label is the language name in its own language, capitalized, followed by its
				// English name in brackets unless the locale is English. For example,
				// Locale.ITALIAN gives "Italiano [Italian]". The current default locale's item is
				// shown in bold.
				String langText = lang.getDisplayLanguage(lang);
				String langTextENG = "";
				if (!lang.equals(Locale.ENGLISH)) {
					langTextENG = " [" + lang.getDisplayLanguage(Locale.ENGLISH) + "]";
					langTextENG = StringUtils.capitalize(langTextENG);
				}
				langText = StringUtils.capitalize(langText);

				JMenuItem jm = new JMenuItem(langText + langTextENG);
				if (lang.equals(localeDef)) {
					jm.setText("<html><b>" + langText + "</b> " + langTextENG + "</html");
				}
				// Maps each Locale to its item, so the handler can find the item of the previous
				// default locale and reset its text.
				langMenuMap.put(lang, jm);
				langMenu.add(jm);
				// The item's Locale is stored as client property _lang_ and read back when the
				// item is clicked.
				jm.putClientProperty("_lang_", lang);
				jm.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						JMenuItem jmThis = (JMenuItem) e.getSource();
						Locale localeSelected = (Locale) jmThis.getClientProperty("_lang_");
						Locale oldLocale = Locale.getDefault();
						JMenuItem oldMenu = (JMenuItem) langMenuMap.get(oldLocale);
						// Picking the item of the language already in use does nothing. Any other
						// choice asks for confirmation to restart.
						if (oldMenu == null || !oldMenu.equals(jmThis)) {
							String title = LRes.getString("APPLICATION_RESTART_LABEL");
							int choice = JOptionPane.showConfirmDialog(JFrameMain.this, title, ARes
									.getApplicationNameAndVersion(), JOptionPane.YES_NO_OPTION);
							boolean ret = choice == JOptionPane.YES_OPTION;
							if (ret) {
								try {
									if (oldMenu != null) {
										oldMenu
												.setText(oldLocale.getDisplayLanguage(oldLocale));
									}
									jmThis.setText("<html><b>"
											+ localeSelected.getDisplayLanguage(localeSelected)
											+ "</b></html");
									// The new language is stored in both AppPreference and
									// ConfigProps and saved before the default locale changes and
									// the resources reload.
									AppPreference.get().setLang(localeSelected.getLanguage());
									// LRes reads the language from the settings, as the
									// embedded-browser front end's language selection writes them.
									ConfigProps.get().setLanguageName(StringUtils.capitalize(localeSelected.getDisplayLanguage(localeSelected)));
									ConfigProps.get().setISO639_a2(localeSelected.getLanguage());
									// The country code is "us" for English; otherwise the language
									// code is reused, so French gives "fr".
									ConfigProps.get().setISO3166_a2(localeSelected.equals(Locale.ENGLISH) ? "us" : localeSelected.getLanguage());
									ConfigProps.get().Save();
									Locale.setDefault(localeSelected);
									LRes.reload();
									// A restart happens only if every editor closes. If one
									// refuses, the new language is already saved and set as
									// default, but the application keeps running.
									boolean okToClose = okToClose();
									if (okToClose) {
										JMain.restart();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				});
			}
			return true;
		} else {
			return false;
		}
	}

	private JComponent oldContentPanel = null;

	/**
	 * Shows a fixed page or opens device editors. The autodetection, choose-device and home pages
	 * are created only when their key is missing from the tab manager, and then selected; only
	 * home is added as non-closeable.
	 */
	public void setContent(int key, ServicePortCommands servicePortCommands) {
		String title;
		Icon icon;
		switch (key) {
		case CONFIGURE:
			// Opens the selected welcome device and each of its siblings in its own editor tab.
			// Each DeviceId that configures successfully leaves WelcomeDeviceList, and the
			// originally selected device's tab is then brought forward. A device must be selected
			// beforehand.
			DeviceId deviceIdSel = WelcomeDeviceList.get().getDeviceIdSelected();
			List deviceList = new ArrayList();
			deviceList.add(deviceIdSel);
			deviceList.addAll(deviceIdSel.getDeviceIdSiblings());			
			Iterator it = deviceList.iterator();
			while(it.hasNext()){
				DeviceId deviceId = (DeviceId)it.next();
				boolean ret = configureDeviceId(deviceId);
				if (ret) {
					WelcomeDeviceList.get().removeDevice(deviceId);
				}				
			}
			contenTabPanel.selectComponentByKey(deviceIdSel.getKey());
			
			break;
		case AUTODETECTION:

			if (contenTabPanel.isPresent(ACT_AUTODETECTION.getKey()) == null) {
				jAutodetection = new JAutodetection(this);
				title = (String) ACT_AUTODETECTION.getValue(Action.NAME);
				icon = (Icon) ACT_AUTODETECTION.getValue(Action.SMALL_ICON);
				contenTabPanel.addCloseableComponent(ACT_AUTODETECTION.getKey(), title, icon,
						jAutodetection);
			}

			contenTabPanel.selectComponentByKey(ACT_AUTODETECTION.getKey());
			break;

		case CHOOSEDEVICE:

			if (contenTabPanel.isPresent(ACT_CHOOSE_DEVICE.getKey()) == null) {
				jChooseDevice = new JChooseDevice(this);
				title = (String) ACT_CHOOSE_DEVICE.getValue(Action.NAME);
				icon = (Icon) ACT_CHOOSE_DEVICE.getValue(Action.SMALL_ICON);
				contenTabPanel.addCloseableComponent(ACT_CHOOSE_DEVICE.getKey(), title, icon,
						jChooseDevice);
			}

			contenTabPanel.selectComponentByKey(ACT_CHOOSE_DEVICE.getKey());
			break;

		default:

			if (contenTabPanel.isPresent(ACT_GOHOME.getKey()) == null) {
				jHome = new JHome(this);
				title = (String) ACT_GOHOME.getValue(Action.NAME);
				icon = (Icon) ACT_GOHOME.getValue(Action.SMALL_ICON);
				contenTabPanel.addNonCloseableComponent(ACT_GOHOME.getKey(), title, icon, jHome);
			}

			contenTabPanel.selectComponentByKey(ACT_GOHOME.getKey());
			break;
		}
	}

	/**
	 * Makes sure the device has an editor tab. It returns false when a remote client session
	 * already holds a manager with the same key (compared case-insensitively) or when makeEditor
	 * gives null. Otherwise it returns true, including after a failed parameter read on an
	 * existing tab, whose error is only shown.
	 */
	private boolean configureDeviceId(DeviceId deviceId) {
		String title;
		String devicekey = deviceId.getKey();

		JComponent jComponent = contenTabPanel.isPresent(devicekey);
		if (jComponent == null) {
			// The remote-session check runs only when a new editor is about to be made, not when
			// the tab already exists.
			for (ClientSession clientSession : AladdinRemoteSession.clientSessionList) {
				if (clientSession.getDeviceManager() != null && StringUtils.equalsIgnoreCase(clientSession.getDeviceManager().getDeviceId().getKey(), deviceId.getKey()) ){
					String text = LRes.getString("DEVICE_ALREADY_REMORE_CONNECTED");
					JException.showException(new SmartException(text));
					return false;
				}
			}
			JEditorDevice component = makeEditor(deviceId);
			if (component == null) {
				return false;
			}
			title = deviceId.getNameAndConnection();
			contenTabPanel.addCloseableComponent(devicekey, title, null, component);
		} else {
			JEditorDevice component = (JEditorDevice) jComponent;
			DeviceManager dm = component.getDeviceManager();
			// An existing tab whose manager is offline, opened again with an online DeviceId, is
			// switched to the live device. That manager becomes the selected one and all
			// parameters are re-read under a modal monitor.
			if (!deviceId.isOffline() && dm.isOffline()) {
				deviceId.setDevice(dm.getDevice());
				DeviceManagerList.get().setDeviceManagerSelected(dm);
				dm.setDeviceId(deviceId);
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(JUtil
						.getParent(), false, false);
				try {
					monitor.setCurrent(dm.getDeviceId().getName()
							+ ": "
							+ LRes.getString("READ_ALL_DEVICE_PARAMETER"));

					dm.readAllParam(false);
				} catch (Exception x) {					
					ProgressUtil.stopMonitor(monitor);
					JException.showException(x);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}

			}

		}
		return true;
	}

	private String getXmlForDevice(DeviceId deviceId) {
		deviceId.setDeviceLike(null);
		String xml = deviceId.getXml();
		if (xml != null) {
			return xml;
		}
		JDeviceConfigNotFoundDialog jDeviceConfigNotFoundDialog = new JDeviceConfigNotFoundDialog(
				deviceId, this, true);
		JUtil.locateOnScreenCenter(jDeviceConfigNotFoundDialog);
		jDeviceConfigNotFoundDialog.setVisible(true);
		int result = jDeviceConfigNotFoundDialog.getReturnStatus();
		switch (result) {
		case 1:
			DeviceId deviceIdSelcted = jDeviceConfigNotFoundDialog.getDeviceIdSelcted();
			deviceId.setDeviceLike(deviceIdSelcted);
			xml = deviceIdSelcted.getXml();
			AppPreference.get().setProperty("XMLFOR_" + deviceId.getName(),
					deviceIdSelcted.getModel() + ";" + deviceIdSelcted.getSwRelease());
			break;
		case 2:
			xml = deviceId.getXml();
			break;
		case 0:
		default:
			xml = null;
		}
		return xml;
	}

	/**
	 * Builds an editor: it gets the XML, creates a DeviceManager from the device and that XML,
	 * reads the configuration and then all parameters, registers the manager and wraps it in a
	 * JEditorDevice. It returns null when there is no XML or any step fails, after showing the
	 * error.
	 */
	private JEditorDevice makeEditor(DeviceId deviceId) {
		JEditorDevice component = null;
		String xml = getXmlForDevice(deviceId);

		if (xml == null) {
			return null;
		}
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(this, false, false);
		try {
			Device device = deviceId.getDevice();
			

			DeviceManager vsdm = new DeviceManager(device, xml);
			// A status change on any manager retitles every editor tab from its own manager's name
			// and connection, so each manager's listener refreshes all tabs.
			vsdm.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
							Iterator it = contenTabPanel.getComponents().keySet().iterator();
							while (it.hasNext()) {
								String key = (String) it.next();
								JComponent jComponent = contenTabPanel.isPresent(key);
								if (jComponent != null && jComponent instanceof JEditorDevice) {
									JEditorDevice editor = (JEditorDevice) jComponent;
									DeviceManager dm = editor.getDeviceManager();
									int index = contenTabPanel.getTabbedPaneIndex(key);
									String title = dm.getDeviceId().getNameAndConnection();
									contenTabPanel.getCloseableTabbedPane().setTitleAt(index, title);
								}
							}
						}
					});

			monitor.setCurrent(deviceId + ": " + LRes.getString("READING_CONFIG_LABEL"));
			vsdm.readConfiguration();
			monitor.setCurrent(deviceId + ": " + LRes.getString("READING_DEVICEVALUE_LABEL"));

			try {
				vsdm.readAllParam();
			} catch (Exception ex) {
				vsdm.close();
				DeviceManagerList.get().removeDeviceManger(vsdm);
				ProgressUtil.stopMonitor(monitor);
				JException.showException(ex);
				deviceId.setDeviceLike(null);
				AppPreference.get().removeProperty("XMLFOR_" + deviceId.getKey());
				return null;
			}

			// The manager joins DeviceManagerList only after both reads succeeded.
			DeviceManagerList.get().addDeviceManager(vsdm);

			component = new JEditorDevice(vsdm);

		} catch (Exception ex) {
			ProgressUtil.stopMonitor(monitor);
			JException.showException(ex);
			return null;
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
		return component;
	}

	private Icon getDeviceIcon(DeviceManager vsdm) {
		Icon icon = null;
		if (vsdm.isOffline()) {
			icon = JUtil.getIcon("device.gif");
		} else if (vsdm.isOffline()) {
			icon = JUtil.getIcon("device_connected_close.gif");
		} else {
			icon = JUtil.getIcon("device_connected.gif");
		}
		return icon;
	}

	/**
	 * Initializes the form components.
	 */
	private void initComponents() {
		// Creates the menu bar and toolbar containers that makeMenu fills later.
		jPanelToolBar = new javax.swing.JPanel();
		jToolBar = new javax.swing.JToolBar();
		jMenuBar = new javax.swing.JMenuBar();

		// Leaves window closing to the window listener installed in initJFrameMain.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		jPanelToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));

		jToolBar.setBorder(null);
		jPanelToolBar.add(jToolBar);

		getContentPane().add(jPanelToolBar, java.awt.BorderLayout.NORTH);

		setJMenuBar(jMenuBar);

		pack();
	}

	private JMenuBar jMenuBar;

	private JPanel jPanelToolBar;

	private JToolBar jToolBar;

	/**
	 * Set by initJFrameMain; the actions, okToClose and the dialogs they open use it as the main
	 * frame.
	 */
	public static JFrameMain jf;

	/**
	 * Standalone start: applies the cross-platform look and feel, initializes the frame at 800x600
	 * and shows the home page. The local jf shadows the static one, which initJFrameMain still
	 * sets.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			JFrameMain jf = new JFrameMain();
			jf.initJFrameMain();
			jf.setSize(800, 600);
			jf.setContent(0, null);
			jf.setVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
