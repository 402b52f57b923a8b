/*
 * Builds the main Swing window around the primary embedded browser and drives the home view
 * through its DOM. openPage registers the load listeners and loads the view. The first
 * FrameDocumentLoadFinished runs onDocumentLoadFinished, which translates the labels, wires every
 * button and then starts the device monitor, the route watcher thread and the optional search and
 * update check. The watcher polls the address: a product route connects a DeviceManager to the
 * device detected on that port and keeps it in mProductTabMap, and tabs gone from the view release
 * theirs. Device work sets comunicationChannelBusy on the shared monitor while it talks to the
 * device.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.macro.MacroController;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.terminal.TerminalManagement;
import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.data.configuration.Interface;
import com.belnozo.model.data.configuration.JSonProductParameter;
import com.belnozo.model.data.configuration.JsonRecentlyViewedProduct;
import com.belnozo.model.data.formating.ReadVersionFRS;
import com.belnozo.model.device.CustomConfigurationFileFRS;
import com.belnozo.model.device.CustomConfigurationFileFRS.CopyToLevel;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.CustomButton;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.SplashWindow;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * The main window of the embedded-browser front end: the home view (index.html of the web folder)
 * in the primary browser. It starts the device search and monitor, opens a product tab for a
 * detected device, runs the terminal card of the product tabs and opens the other pages.
 * The view keeps its route in the address (#/configuration/home, #/configuration/product/&lt;port&gt;);
 * a watcher copies it into newURL and opens or closes the product tab it names.
 */
public class HomePage extends Model
{
	static Logger log = LogManager.getLogger(HomePage.class.getName());

	/**
	 * Property name fired by closePage with no old or new value; listeners use it to learn that
	 * the window has closed.
	 */
	public static final String HOME_PAGE_CLOSED = "HOME_PAGE_CLOSED";

	/**
	 * The port name follows this prefix: a tab for port COM3 has an address ending in
	 * "/configuration/product/COM3".
	 */
	private static final String PRODUCT_ROUTE = "/configuration/product/";

	/** The package updater page while it is open. */
	public static PackageUpdaterPage pageUpdater = null;
	/** Set while a product tab reads its configuration, so the device hands the whole of it to the view. */
	public static boolean openTabFromRemote = false;

	public JFrame mJFrameMain = null;
	public Browser mJxBrowser = null;
	/**
	 * Set on the first document load; every DOM helper below reads it, so they work only after
	 * that load.
	 */
	public Element mJxDocElement = null;
	public com.teamdev.jxbrowser.frame.Frame mJxFrame = null;
	/** The device of each open product tab, keyed by the address of the tab. */
	public Map<String, DeviceManager> mProductTabMap = new ConcurrentHashMap<String, DeviceManager>();
	/**
	 * True while the address holds a product route; it is written by onRouteChanged on the watcher
	 * thread, hence volatile.
	 */
	public volatile boolean beingProductPage = false;
	/**
	 * True from the first load until closePage; the route watcher loop runs only while it is true.
	 */
	public volatile boolean mIsStarted = false;
	/** The address the view shows, with its route. */
	public volatile String newURL = "";

	private Localization mLocalization = null;
	private String msURL = "";
	/**
	 * Guards onDocumentLoadFinished so later document loads do not wire the buttons and start the
	 * workers a second time.
	 */
	private boolean mInitialized = false;

	/**
	 * Created on the first document load, which is why closePage checks it for null.
	 */
	private DeviceConnectionDetectAndMonitor mDeviceMonitor = null;
	private TerminalManagement mTerminalManagement = null;
	private DeviceDetectionPage mDeviceDetectionPage = null;

	/** Element id of the view and the key of its text. */
	private static final String[][] LABELS = {
		{ "homeTab", "ACT_GOHOME.LABEL" },
		{ "lblLanguage", "ACT_LANG_MENU.LABEL" },
		{ "lblAutomaticDetectDevice", "HOME_PAGE_AUTOMATIC_DETECT_DEVICE" },
		{ "btnSaveZoom", "HOME_PAGE_KEEP_ZOOM" },
		{ "lblPorts", "HOME_PAGE_PORTS" },
		{ "btnSearchAllDevices", "ACT_SEARCH_ALL.LABEL" },
		{ "btnSearchSelectedPorts", "ACT_SEARCH_CONNECTION.LABEL" },
		{ "btnStopSearch", "PU_STOP" },
		{ "btnDeviceDetection", "ACT_AUTODETECTION.LABEL" },
		{ "btnForceDeviceConnection", "MUSEO_PROG_RESET.LABEL" },
		{ "btnFirmwareUpgrade", "ACT_UPGRADE_FIRMWARE.LABEL" },
		{ "btnMacroExecution", "ACT_MACRO.LABEL" },
		{ "btnPackageUpdater", "ACT_UPD.LABEL" },
		{ "btnSecureUserLevels", "SECURE_USER_PAGE_LBL_SECURE_USER" },
		{ "btnReadConfig", "ACT_READ_ALL_PARAMETER.LABEL" },
		{ "btnWriteConfig", "ACT_SAVE_ALL_PARAMETER.LABEL" },
		{ "btnSaveCCF", "ACT_SAVE_CUSTOMCONFIG.LABEL" },
		{ "btnImageCapture", "ACT_READ_IMAGE.LABEL" },
		{ "lblTerminal", "ACT_TERMINAL.LABEL" },
		{ "btnEditButtons", "HOME_PAGE_EDIT_BUTTONS" },
		{ "btnExpandTerminal", "HOME_PAGE_EXPAND_TERMINAL" },
		{ "terminalSend", "SEND_LABEL" },
		{ "terminalSaveText", "ACT_TERMINAL_SAVE.LABEL" },
		{ "terminalClearText", "CLEAR_TEXT_LABEL" },
	};

	public HomePage(Localization localization, String url)
	{
		mLocalization = localization;
		msURL = url;
	}

	/**
	 * Shows the primary browser in the main window and loads the home view; the rest starts when
	 * the view has loaded.
	 */
	public void openPage()
	{
		// Both listeners are registered before loadUrl at the end of this method, so the events of
		// the first load are not missed.
		mJxBrowser = ChromiumEngine.getInstance().getPrimaryBrowser(HomePage.class.getName());
		mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));
		mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinished(event));

		// The window is built on the event thread, while the load below is started at once from
		// the calling thread.
		SwingUtilities.invokeLater(() -> {
			BrowserView view = BrowserView.newInstance(mJxBrowser);
			view.dragAndDrop().disable();

			mJFrameMain = new JFrame(ARes.getApplicationNameAndVersion());
			mJFrameMain.setIconImage(JUtil.getLogo16());
			// DO_NOTHING_ON_CLOSE sends the close button through closePage, so the search stops
			// and HOME_PAGE_CLOSED is fired.
			mJFrameMain.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			mJFrameMain.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					closePage();
				}
			});
			mJFrameMain.add(view, BorderLayout.CENTER);
			// 1200 x 850 is the restored size; the window is centred and then maximised.
			mJFrameMain.setSize(1200, 850);
			mJFrameMain.setLocationRelativeTo(null);
			mJFrameMain.setVisible(true);
			mJFrameMain.setExtendedState(JFrame.MAXIMIZED_BOTH);
		});

		mJxBrowser.navigation().loadUrl(msURL);
	}

	/**
	 * Stops the workers and the search, closes the window and tells the listeners.
	 */
	public void closePage()
	{
		// Cleared first so the route watcher loop ends on its next pass.
		mIsStarted = false;
		if (mDeviceMonitor != null) {
			mDeviceMonitor.stopSearchDevice();
		}
		if (mJFrameMain != null) {
			mJFrameMain.setVisible(false);
			mJFrameMain.dispose();
		}
		firePropertyChange(HOME_PAGE_CLOSED, null, null);
	}

	/**
	 * Opens the package updater page, or brings it to the front when it is open.
	 */
	public static void openPackagesUpdaterPage()
	{
		// The field is static, so there is one updater page for all home pages; the close listener
		// clears it so the next call builds a new page.
		if (pageUpdater == null) {
			pageUpdater = new PackageUpdaterPage();
			pageUpdater.addPropertyChangeListener(PackageUpdaterPage.PACKAGE_UPDATER_CLOSED, evt -> pageUpdater = null);
			pageUpdater.openPage();
		} else {
			pageUpdater.showPage();
		}
	}

	private void onFrameLoadFinished(LoadFinished event)
	{
		// Runs after every load that finishes, so the splash is disposed on the event thread
		// whichever load ends first.
		SwingUtilities.invokeLater(() -> SplashWindow.disposeSplash());
	}

	/**
	 * First load of the home view: reads its languages, wires its buttons and starts the device
	 * monitor, the route watcher, the device search and the update check.
	 */
	private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
	{
		if (mInitialized) {
			return;
		}
		mInitialized = true;
		try {
			// The frame is kept for executeJavaScript and createElement calls made later by the
			// handlers.
			mJxFrame = event.frame();
			mDeviceMonitor = new DeviceConnectionDetectAndMonitor(this);
			mTerminalManagement = new TerminalManagement();
			// TerminalManagement gets an empty mSynStringList before any terminal wiring uses it.
			mTerminalManagement.mSynStringList = new ArrayList<String>();

			// The DOM wiring runs only when the frame has a document element; the workers below
			// start either way.
			mJxFrame.document().flatMap(Document::documentElement).ifPresent(documentElement -> {
				mJxDocElement = documentElement;
				localizeGUI();
				if (!ChromiumEngine.getInstance().IsDeveloperMode()) {
					// Elements with the id devMode are hidden unless developer mode is on.
					documentElement.findElementsById("devMode").forEach(element -> element.putAttribute("style", "display:none"));
				}
				// Languages are read from the frame before manageLanguageSelection selects one.
				mLocalization.addLanguagesFromFrame(mJxFrame);
				manageLanguageSelection();
				manageHomeButtons();
				manageProductButtons();
				showZoom();
			});

			// newURL starts with the address at load time; from then on only the watcher updates
			// it.
			newURL = mJxBrowser.url();
			mIsStarted = true;
			mDeviceMonitor.startCheckDeviceConnectionAlive();
			startRouteWatcher();

			// The settings hold text; "true" in any case turns the feature on.
			if (ConfigProps.get().getAutomaticDetectDevice().equalsIgnoreCase("true")) {
				mDeviceMonitor.startDeviceSearchWorker(null);
			}
			if (ConfigProps.get().getAutomaticUpdates().equalsIgnoreCase("true")) {
				ResourceUpdater.getInstance().startSearchingFile(true, true, true);
			}
			showProductLists();
		} catch (Exception ex) {
			// A failure is only logged; mInitialized is already true, so no later load retries the
			// start-up.
			log.error("Home page initialization failed", ex);
		}
	}

	private void localizeGUI()
	{
		for (String[] label : LABELS) {
			// Ids missing from the view are skipped; this also runs again after each language
			// change.
			mJxDocElement.findElementById(label[0]).ifPresent(element ->
				element.textContent(LRes.getString(label[1], element.textContent())));
		}
	}

	private void showZoom()
	{
		mJxDocElement.findElementById("zoomPercent").ifPresent(element ->
			element.textContent(ChromiumEngine.getInstance().getPrimaryZoomPercent()));
	}

	/**
	 * Selects the language in use; a language chosen in the view is kept in the settings and the
	 * view's texts follow it.
	 */
	private void manageLanguageSelection()
	{
		mJxDocElement.findElementById("languageSelection").ifPresent(element -> {
			SelectElement select = (SelectElement) element;
			// Option values must be language names, since the change handler looks them up as keys
			// of mLocalization.languages.
			select.value(mLocalization.currentLanguage.name);
			select.addEventListener(EventType.CHANGE, changeEvent -> {
				for (OptionElement option : select.options()) {
					if (option.isSelected()) {
						FrontEndLanguage lang = mLocalization.languages.get(option.attributeValue("value"));
						// An unknown value or the language already in use changes nothing.
						if (lang != null && lang != mLocalization.currentLanguage) {
							mLocalization.currentLanguage = lang;
							// Name and both ISO codes go into the settings and are saved at once,
							// then the labels are redrawn.
							ConfigProps.get().setLanguageName(lang.name);
							ConfigProps.get().setISO639_a2(lang.iso639_a2);
							ConfigProps.get().setISO3166_a2(lang.iso3166_a2);
							ConfigProps.get().Save();
							localizeGUI();
						}
					}
				}
			}, false);
		});

		mJxDocElement.findElementById("checkAutomaticDetectDevice").ifPresent(element -> {
			InputElement check = (InputElement) element;
			// The checkbox shows the saved setting; each change saves "true" or "false".
			if (ConfigProps.get().getAutomaticDetectDevice().equalsIgnoreCase("true")) {
				check.check();
			} else {
				check.uncheck();
			}
			check.addEventListener(EventType.CHANGE, changeEvent -> {
				ConfigProps.get().setAutomaticDetectDevice(String.valueOf(check.isChecked()));
				ConfigProps.get().Save();
			}, false);
		});
	}

	private void onClick(String id, Runnable action)
	{
		// Without an element for the id no listener is added; an exception from the action is
		// logged with the id and goes no further.
		mJxDocElement.findElementById(id).ifPresent(element ->
			element.addEventListener(EventType.CLICK, clickEvent -> {
				try {
					action.run();
				} catch (Exception ex) {
					log.error(id + " failed", ex);
				}
			}, false));
	}

	private void manageHomeButtons()
	{
		onClick("btnSearchAllDevices", () -> mDeviceMonitor.startDeviceSearchWorker(null));
		onClick("btnSearchSelectedPorts", () -> {
			// The view's script returns the chosen port names joined by ';', e.g. "COM1;COM3"
			// gives two ports; null or empty starts nothing.
			String ports = mJxFrame.executeJavaScript("window.homeComponent.getPortList()");
			if (ports != null && !ports.isEmpty()) {
				mDeviceMonitor.startSearchDeviceOnPorts(ports.split(";"));
			}
		});
		onClick("btnStopSearch", () -> mDeviceMonitor.stopSearchDevice());
		onClick("btnSaveZoom", () -> {
			ChromiumEngine.getInstance().SaveAllDefaultZoomLevels();
			showZoom();
		});

		onClick("btnDeviceDetection", () -> {
			// The first click creates the page and hooks its three events, later clicks call
			// openPage on the same object, and its close event clears the field so the next click
			// builds a new one.
			if (mDeviceDetectionPage == null) {
				mDeviceDetectionPage = new DeviceDetectionPage(mJFrameMain, true);
				mDeviceDetectionPage.addPropertyChangeListener(DeviceDetectionPage.SEARCH_ON_SERVICE_PORT,
						evt -> mDeviceMonitor.startDeviceSearchWorker(null, true));
				mDeviceDetectionPage.addPropertyChangeListener(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT,
						evt -> mDeviceMonitor.startDeviceSearchWorker((Map) evt.getNewValue(), true));
				mDeviceDetectionPage.addPropertyChangeListener(DeviceDetectionPage.DEVICE_DETECTION_PAGE_CLOSED,
						evt -> mDeviceDetectionPage = null);
			} else {
				mDeviceDetectionPage.openPage();
			}
		});

		onClick("btnForceDeviceConnection", () -> {
			ForceDeviceConnectionPage page = new ForceDeviceConnectionPage(mJFrameMain);
			page.addPropertyChangeListener(ForceDeviceConnectionPage.CONNECT_TO_DEVICE, evt -> {
				// The shared list of detected ids is created if absent before the forced id is
				// added.
				if (DeviceConnectionDetectAndMonitor.detectedDevIdList == null) {
					DeviceConnectionDetectAndMonitor.detectedDevIdList = new LinkedHashMap<String, DeviceId>();
				}
				List<DeviceId> ids = new ArrayList<DeviceId>();
				ids.add((DeviceId) evt.getNewValue());
				mDeviceMonitor.addDevIdsToDetected(ids);
				page.closePage(0);
			});
			page.openPage(true);
		});

		onClick("btnFirmwareUpgrade", () -> {
			// The channel stays busy until the page's close event clears the flag.
			mDeviceMonitor.comunicationChannelBusy = true;
			FirmwareUpgradePage page = new FirmwareUpgradePage(mJFrameMain);
			page.addPropertyChangeListener(FirmwareUpgradePage.FIRMWARE_UPGRADE_PAGE_CLOSED,
					evt -> mDeviceMonitor.comunicationChannelBusy = false);
			page.openPage(true, DeviceConnectionDetectAndMonitor.detectedDevIdList);
		});

		onClick("btnMacroExecution", () -> new MacroController(mJFrameMain).openMacroPage());
		onClick("btnPackageUpdater", () -> openPackagesUpdaterPage());
		onClick("btnSecureUserLevels", () -> new SecureUserLevelsPage(mJFrameMain).openPage(true));

		onClick("btnAddProduct", () -> {
			JSonProductParameter.getInstance().addUserProductByDialog();
			showProductLists();
		});
		onClick("btnRemoveProduct", () -> {
			try {
				// A failing removal is logged here so that the lists are still redrawn.
				JSonProductParameter.getInstance().removeUserProductInJson(getSelectedValues("userProducts"));
			} catch (Exception ex) {
				log.error("btnRemoveProduct failed", ex);
			}
			showProductLists();
		});
		onClick("btnDeleteRecentlyViewed", () -> {
			for (String id : getSelectedValues("recentlyViewedProducts")) {
				JsonRecentlyViewedProduct.getInstance().deleteRecentlyViewedProduct(id);
			}
			showProductLists();
		});
	}

	/** The user's products (productsUser.json) and the recently viewed products in the lists of the view. */
	private void showProductLists()
	{
		List<String> products = new ArrayList<String>();
		// The user products map a model to a list of releases; each pair becomes one entry, e.g.
		// model X with releases 1 and 2 gives "X_1" and "X_2".
		JSonProductParameter.getInstance().getUserProductJson().forEach((model, releases) -> {
			for (Object release : (List) releases) {
				products.add(model + "_" + release);
			}
		});
		showList("userProducts", products);
		List<String> viewed = new ArrayList<String>();
		for (Object product : JsonRecentlyViewedProduct.getInstance().loadRecentlyViewedProductToJson()) {
			// Each recently viewed entry is a JSONObject whose "id" becomes the option value.
			viewed.add((String) ((JSONObject) product).get("id"));
		}
		showList("recentlyViewedProducts", viewed);
	}

	/** Puts the names in the list of the view, one option each. */
	private void showList(String id, List<String> names)
	{
		mJxDocElement.findElementById(id).ifPresent(list -> {
			for (Node child : list.children()) {
				// Old options are removed first, so repeated calls do not duplicate entries.
				list.removeChild(child);
			}
			Document document = mJxFrame.document().get();
			for (String name : names) {
				Element option = document.createElement("option");
				option.putAttribute("value", name);
				option.textContent(name);
				list.appendChild(option);
			}
		});
	}

	/** The values of the options chosen in the list of the view. */
	private List<String> getSelectedValues(String id)
	{
		List<String> values = new ArrayList<String>();
		// The id must exist and be a select element, or get or the cast throws; in a button
		// handler onClick logs that.
		for (OptionElement option : ((SelectElement) mJxDocElement.findElementById(id).get()).options()) {
			if (option.isSelected()) {
				values.add(option.attributeValue("value"));
			}
		}
		return values;
	}

	private void manageProductButtons()
	{
		onClick("btnReadConfig", () -> runOnSelectedDevice(LRes.getString("READING_CONFIG_LABEL"), (dm, monitor) -> {
			// Cleared in the finally block of runOnSelectedDevice.
			openTabFromRemote = true;
			dm.getDevice().readAllConfigFromDevice(mJxFrame, monitor);
			showParameterNames(dm);
		}));

		onClick("btnWriteConfig", () -> runOnSelectedDevice(LRes.getString("WRITING_ON_DEVICE_LABEL"), (dm, monitor) -> {
			// Nothing is written when no value was changed.
			String[] cmds = getChangedParameters();
			if (cmds.length > 0) {
				dm.getDevice().writeChangedConfigToDevice(mJxFrame, monitor, cmds);
			}
		}));

		// The FRS device's configuration file: the file covers the interfaces of its definition and
		// makes the interface the device has now active again. A Cancel ends the action.
		onClick("btnSaveCCF", () -> {
			DeviceManager selected = DeviceManagerList.get().getDeviceManagerSelected();
			// Only for a selected FRS device; each Cancel returns null and ends the action.
			if (selected == null || !selected.isFRS()) return;
			String configName = JOptionPane.showInputDialog(mJFrameMain, "Configuration name");
			if (configName == null) return;
			String customerName = JOptionPane.showInputDialog(mJFrameMain, "Customer name");
			if (customerName == null) return;
			String productName = JOptionPane.showInputDialog(mJFrameMain, "Product name");
			if (productName == null) return;
			// Offers the CopyToLevel values with COPY_TO_USER preselected.
			Object copyToLevel = JOptionPane.showInputDialog(mJFrameMain, "Copy level", null, JOptionPane.QUESTION_MESSAGE, null, CopyToLevel.values(), CopyToLevel.COPY_TO_USER);
			JFileChooser chooser = new JFileChooser();
			// The file is chosen on the click's thread; the device work starts only after a level
			// and a file have been chosen.
			if (copyToLevel != null && chooser.showSaveDialog(mJFrameMain) == JFileChooser.APPROVE_OPTION) {
				runOnSelectedDevice(LRes.getString("ACT_READ_CUSTOMCONFIG.LABEL"), (dm, monitor) -> {
					// The ULE script is the text of the first element with class "ule" in the
					// visible pane.
					String ule = getActivePane().findElementByClassName("ule").get().textContent();
					// The interface code comes from the device's version reply; a code not in the
					// interface list throws NoSuchElementException, which runOnSelectedDevice
					// reports in its error dialog.
					String iface = new ReadVersionFRS(((DeviceFRS) dm.getDevice()).sendReceive(DeviceFRS.READ_VERSION)).scannerInterfaceSelected();
					Interface active = dm.getConf().interfaceList.stream().filter(i -> i.getValue().equals(iface)).findFirst().get();
					FileUtil.writeEntireFile(chooser.getSelectedFile(), new CustomConfigurationFileFRS().getCCF(dm, monitor, ule, active, active,
							dm.getConf().interfaceList, configName, customerName, productName, (CopyToLevel) copyToLevel));
				});
			}
		});

		onClick("btnImageCapture", () -> {
			DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
			if (dm != null) {
				// The channel stays busy until the image capture page closes.
				mDeviceMonitor.comunicationChannelBusy = true;
				ImageCapturePage page = new ImageCapturePage(mJFrameMain, true, dm, dm.getConf().disableOnDecodeLabel, false, false, false);
				page.addPropertyChangeListener(ImageCapturePage.IMAGE_CAPTURE_PAGE_CLOSED,
						evt -> mDeviceMonitor.comunicationChannelBusy = false);
				page.openPage();
			}
		});

		onClick("btnEditButtons", () -> {
			DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
			// The page learns whether the selected device is FRS; when it closes the buttons and
			// the terminal card are redrawn.
			EditButtonsPage page = new EditButtonsPage(mJFrameMain, dm != null && dm.isFRS());
			page.addPropertyChangeListener(EditButtonsPage.EDIT_BUTTONS_PAGE_CLOSED, evt -> {
				showCustomButtons();
				mTerminalManagement.manageCollapsibleTerminalButton(mJxDocElement, mJFrameMain, mDeviceMonitor);
			});
			page.openPage(true);
		});

		onClick("btnExpandTerminal", () -> {
			// All three terminal elements must exist; head and collapse stay hidden while the
			// expanded page is open and are passed to it.
			Element headTerminal = mJxDocElement.findElementById("headTerminal").get();
			Element collapseTerminal = mJxDocElement.findElementById("collapseTerminal").get();
			Element terminalBody = mJxDocElement.findElementById("terminalBody").get();
			ExpandableTerminalPage page = new ExpandableTerminalPage(mJFrameMain, terminalBody, mTerminalManagement, mDeviceMonitor, mJxFrame);
			headTerminal.putAttribute("hidden", "true");
			collapseTerminal.putAttribute("hidden", "true");
			page.openPage(false, headTerminal, collapseTerminal);
		});
	}

	private interface DeviceTask
	{
		/**
		 * Like Runnable, but it receives the device and the monitor and may throw.
		 */
		void run(DeviceManager dm, JmProgressMonitor monitor) throws Exception;
	}

	/**
	 * Runs the task on the device of the product tab shown, with a progress monitor, while the
	 * terminal and the device search leave the line alone.
	 */
	private void runOnSelectedDevice(String message, DeviceTask task)
	{
		// The device is fixed when the button is clicked; with no selection nothing runs.
		DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
		if (dm == null) {
			return;
		}
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				// The monitor is created on the worker thread inside construct.
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mJFrameMain, false, false);
				mDeviceMonitor.comunicationChannelBusy = true;
				try {
					monitor.setCurrent(message);
					task.run(dm, monitor);
				} catch (Exception ex) {
					log.error(message, ex);
					// Errors are shown with their message; the finally block always clears the
					// flags and stops the monitor, so a failed task does not leave the channel
					// marked busy.
					JOptionPane.showMessageDialog(mJFrameMain, LRes.getString("ERROR_ON_DEVICE_COMMUNICATION") + ": " + ex.getMessage(),
							LRes.getString("HOME_PAGE_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
				} finally {
					openTabFromRemote = false;
					mDeviceMonitor.comunicationChannelBusy = false;
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/** The product pane shown in the view. */
	private Element getActivePane()
	{
		Element productPanes = mJxDocElement.findElementById("productPanes").get();
		for (Node node : productPanes.children()) {
			// The visible pane is the first element child without a hidden attribute; with none
			// the result is null, and a missing productPanes throws.
			if (node instanceof Element && !((Element) node).hasAttribute("hidden")) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * The parameters of the product tab shown whose value was changed in the view, each as tag
	 * followed by the new value.
	 */
	private String[] getChangedParameters()
	{
		List<String> cmds = new ArrayList<String>();
		Element pane = getActivePane();
		if (pane != null) {
			for (Element element : pane.findElementsByClassName("paramValue")) {
				InputElement input = (InputElement) element;
				String value = input.value().trim();
				// Changed means the trimmed value differs from data-read, and inputs marked
				// data-ule are left out; tag "T1" with value 5 gives "T15".
				if (!value.equals(input.attributeValue("data-read")) && !input.hasAttribute("data-ule")) {
					cmds.add(input.attributeValue("data-tag") + value);
				}
			}
		}
		return cmds.toArray(new String[0]);
	}

	/** Writes the parameter names of the device's configuration beside the tags read. */
	private void showParameterNames(DeviceManager dm)
	{
		Element pane = getActivePane();
		if (pane == null || dm.getConf() == null) {
			return;
		}
		for (Element input : pane.findElementsByClassName("paramValue")) {
			// The row is the input's grandparent; rows whose tag has no parameter are skipped.
			Parameter param = dm.getConf().getParameterByCode(input.attributeValue("data-tag"));
			Node row = input.parent().get().parent().get();
			if (param != null && row instanceof Element) {
				((Element) row).findElementByClassName("paramName").ifPresent(cell -> cell.textContent(param.getName()));
			}
		}
	}

	/**
	 * Copies the route of the view into newURL every 200 ms and acts on each change: a product
	 * route opens its tab, the home route starts the port list updates, and the devices of closed
	 * tabs are let go.
	 */
	private void startRouteWatcher()
	{
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				// lastURL starts empty, so the first pass always counts as a change, with wasHome
				// false.
				String lastURL = "";
				while (mIsStarted) {
					try {
						String url = mJxBrowser.url();
						if (!url.equals(lastURL)) {
							// The previous address is tested before it is overwritten, so the home
							// check sees the route being left.
							boolean wasHome = isHomeRoute(lastURL);
							lastURL = url;
							newURL = url;
							onRouteChanged(url, wasHome);
						}
						Thread.sleep(200);
					} catch (Exception ex) {
						// A failure is logged and the loop goes on with the next pass.
						log.error("Route watcher", ex);
					}
				}
				return null;
			}
		};
		worker.start();
	}

	private static boolean isHomeRoute(String url)
	{
		// Category routes count as home as well.
		return url.contains("/configuration/home") || url.contains("/configuration/category");
	}

	private void onRouteChanged(String url, boolean wasHome)
	{
		// Runs on every address change, before the new route is handled.
		releaseClosedTabs();
		if (url.contains(PRODUCT_ROUTE)) {
			beingProductPage = true;
			openProductTab(url);
		} else {
			beingProductPage = false;
			// Port list updates start only when home is entered from another route, not on moves
			// within home.
			if (isHomeRoute(url) && !wasHome) {
				mDeviceMonitor.startUpdatePortDetectionToGUI();
			}
		}
	}

	/** Closes the devices whose tab is no longer in the view. */
	private void releaseClosedTabs()
	{
		List<String> hrefs = new ArrayList<String>();
		mJxDocElement.findElementById("prod-tabs").ifPresent(tabs ->
			tabs.findElementsByTagName("a").forEach(a -> hrefs.add(a.attributeValue("href"))));
		// Loops over a copy of the keys while removing entries from the map.
		for (String key : new ArrayList<String>(mProductTabMap.keySet())) {
			boolean open = false;
			for (String href : hrefs) {
				// A key is the full address, so it counts as open when it ends with a product
				// tab's href, e.g. "...index.html#/configuration/product/COM3" ends with
				// "#/configuration/product/COM3".
				if (href.contains(PRODUCT_ROUTE) && key.endsWith(href)) {
					open = true;
				}
			}
			if (!open) {
				DeviceManager dm = mProductTabMap.remove(key);
				if (dm != null) {
					// The selection is cleared if it points to the released device, before the
					// manager is removed from the list.
					if (DeviceManagerList.get().getDeviceManagerSelected() == dm) {
						DeviceManagerList.get().setDeviceManagerSelected(null);
					}
					DeviceManagerList.get().removeDeviceManger(dm);
				}
			}
		}
	}

	/**
	 * Shows the device of the product tab: a tab opened for the first time connects to the
	 * detected device on its port and reads its configuration into the view.
	 */
	private void openProductTab(String url)
	{
		// Tabs are keyed by the full address; a known tab only selects its device again.
		DeviceManager dm = mProductTabMap.get(url);
		if (dm == null) {
			DeviceId deviceId = null;
			Map<String, DeviceId> detected = DeviceConnectionDetectAndMonitor.copyDetectedDevIdList();
			if (detected != null) {
				for (DeviceId id : new ArrayList<DeviceId>(detected.values())) {
					// Matches by the port name at the end of the address; if several ids match,
					// the last one wins, and with none nothing is opened.
					if (url.endsWith(PRODUCT_ROUTE + id.getPortName())) {
						deviceId = id;
					}
				}
			}
			if (deviceId == null) {
				return;
			}
			// null when the device is not supported, and then the terminal card is left as it is.
			dm = connectDevice(url, deviceId);
		} else {
			DeviceManagerList.get().setDeviceManagerSelected(dm);
		}
		if (dm != null) {
			showCustomButtons();
			// The terminal card is rewired for the shown device each time a product route is
			// shown.
			mTerminalManagement.manageTerminalEditor(mJxDocElement, mJxFrame, mJFrameMain, mJxFrame.document().get(), mDeviceMonitor, false);
			mTerminalManagement.manageCollapsibleTerminalButton(mJxDocElement, mJFrameMain, mDeviceMonitor);
		}
	}

	private DeviceManager connectDevice(String url, DeviceId deviceId)
	{
		Device device = deviceId.getDevice();
		// An id without a device gets an information dialog and no map entry, so the next visit to
		// the route tries again.
		if (device == null) {
			JOptionPane.showMessageDialog(mJFrameMain, java.text.MessageFormat.format(LRes.getString("HOME_PAGE_NOT_SUPPORTED_DEVICE_ERROR"), deviceId.getName()),
					LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mJFrameMain, false, false);
		mDeviceMonitor.comunicationChannelBusy = true;
		DeviceManager dm = null;
		try {
			monitor.setCurrent(deviceId.getName() + ": " + LRes.getString("READING_CONFIG_LABEL"));
			// The manager is registered, mapped to the address and recorded as recently viewed
			// before the device read, so a failing device read still leaves the tab in
			// mProductTabMap.
			dm = new DeviceManager(device, deviceId.getXml());
			dm.readConfiguration();
			DeviceManagerList.get().addDeviceManager(dm);
			mProductTabMap.put(url, dm);
			JsonRecentlyViewedProduct.getInstance().addRecentlyViewedProduct(deviceId, deviceId.getPortName(), deviceId.getConnectionLine());
			showProductLists();
			openTabFromRemote = true;
			// Runs on the route watcher thread, so polling of the address waits until the read
			// ends.
			device.readAllConfigFromDevice(mJxFrame, monitor);
			showParameterNames(dm);
		} catch (Exception ex) {
			log.error("Reading " + deviceId.getName() + " failed", ex);
			JOptionPane.showMessageDialog(mJFrameMain, LRes.getString("ERROR_ON_DEVICE_COMMUNICATION") + ": " + ex.getMessage(),
					LRes.getString("HOME_PAGE_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
		} finally {
			openTabFromRemote = false;
			mDeviceMonitor.comunicationChannelBusy = false;
			ProgressUtil.stopMonitor(monitor);
		}
		return dm;
	}

	/** Puts the custom buttons of the settings (FRS or other devices) in the terminal card. */
	private void showCustomButtons()
	{
		DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
		mJxDocElement.findElementById("customButtons").ifPresent(container -> {
			for (Node child : container.children()) {
				container.removeChild(child);
			}
			try {
				// FRS buttons for an FRS device; the HHS buttons otherwise, including when no
				// device is selected.
				String buttonsText = dm != null && dm.isFRS() ? ConfigProps.get().getFRSCustomButtons() : ConfigProps.get().getHHSCustomButtons();
				Document document = mJxFrame.document().get();
				for (CustomButton button : CustomButton.convertStringToCustomButtons(buttonsText)) {
					Element element = document.createElement("button");
					element.putAttribute("id", "collapsibleTerminalButton");
					element.putAttribute("type", "button");
					// The command and the prompt byte count go into data attributes of the
					// element.
					element.putAttribute("data-command", button.getCommand());
					element.putAttribute("data-promptForNBytes", String.valueOf(button.getPromptForNBytes()));
					element.textContent(button.getName());
					container.appendChild(element);
				}
			} catch (Exception ex) {
				// A parse error is logged, and buttons appended before it stay in the container.
				log.error("Custom buttons", ex);
			}
		});
	}
}
