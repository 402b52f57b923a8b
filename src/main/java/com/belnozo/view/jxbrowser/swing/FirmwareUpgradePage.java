/*
 * Hosts a Swing dialog that shows a local HTML firmware-upgrade page in an embedded JxBrowser view
 * and runs device firmware upgrades from it. When the page's document loads,
 * onDocumentLoadFinished caches DOM elements in fields and wires their listeners. loadFirmwareFile
 * then parses a dfw/dfx, s37, swu or zip file into at most one of four data fields, and refreshGUI
 * and setupGUI reshape and enable the page for that type. Each transport button starts a
 * SwingWorker that resolves the port or host and calls startUpgrade, which dispatches by file type
 * and protocol to the linear, HID, 2D, S37 or SWU routines; zip files instead run an external
 * updater process. Closing goes through doClose and closePage, which release the HID finder and
 * fire FIRMWARE_UPGRADE_PAGE_CLOSED; runMacro reuses the same page to upgrade a comma-separated
 * block sequence, one block per run.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.firmware.S37FirmwareData;
import com.belnozo.model.firmware.UpgradeFirmwareS37;
import com.belnozo.model.firmware.UpgradeFirmwareS37FRS;
import com.belnozo.model.firmware.UpgradeFirmwareS37HHS;
import com.belnozo.model.firmware.UpgradeFirmwareSWU;
import com.belnozo.model.firmware.ZipFirmwareData;
import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.TextUtils;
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
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends the JGoodies bean Model so listeners can be told about FIRMWARE_UPGRADE_PAGE_CLOSED, and
 * implements IMacroExecutor so a macro can open the page, drive a block sequence and poll
 * getStatus for the outcome.
 */
public class FirmwareUpgradePage extends Model implements IMacroExecutor {
	/**
	 * Property name fired by closePage, with null as the old value and the close code (RET_OK or
	 * RET_CANCEL) as the new value; runMacro's listener turns that code into the macro status.
	 */
	public static final String FIRMWARE_UPGRADE_PAGE_CLOSED = "FIRMWARE_UPGRADE_PAGE_CLOSED";

	/**
	 * Set to true after any upgrade reports success, by startUpgrade or startZipUSART; nothing in
	 * this class sets it back to false, so it stays true for the page's lifetime once set.
	 */
	public boolean mCompletedUpdate = false;
	/**
	 * Set by initializeComponents when a device in the caller's detected list fails the connection
	 * check and is left out of the list the page uses.
	 */
	public boolean mConncetionChanged = false;

	private JDialog mJDialogMain = null;
	private Frame mJFrameParent = null;
	private JButton mJButtonClose = null;

	private Browser mJxBrowser = null;

	/**
	 * Document and root element of the loaded page, bound in onDocumentLoadFinished; the DOM
	 * helpers and refresh methods work through them, so they are only usable after the page has
	 * loaded.
	 */
	private Document mJxDocument = null;
	private Element mJxDocElement = null;
	/**
	 * Element handles cached from the page by id; each stays null when its id is absent from the
	 * page, and the enable, disable, text and check helpers treat a null handle as a no-op or as
	 * false.
	 */
	private Element mJxElementBtnSearch = null;
	private Element mJxElementInputSearch = null;
	private Element mJxElementBtnLoadFile = null;
	private Element mJxElementInputLoadFile = null;
	private Element mJxElementLblDevice = null;
	private Element mJxElementLblSwRelease = null;
	private Element mJxElementLblBootVersion = null;
	private Element mJxElementLblPID = null;
	private Element mJxElementInputCheckPID = null;
	private Element mJxElementInputCheckVersion = null;
	private Element mJxElementInputFWUPackageUpdate = null;
	private Element mJxElementInputCheckApp = null;
	private Element mJxElementInputCheckBoot = null;
	private Element mJxElementInputCheckAppEth = null;
	private Element mJxElementInputCheckBackupEth = null;
	private Element mJxElementSelectPort = null;
	private Element mJxElementBtnUpgradeViaUSB = null;
	private Element mJxElementBtnUpgradeViaRS232STD = null;
	private Element mJxElementBtnUpgradeViaRS232NonSTD = null;

	private Element mJxElementSelectHost = null;
	private Element mJxElementInputHost = null;
	private Element mJxElementBtnUpgradeViaEth = null;
	private Element mJxElementBtnRemoteUpgradeViaEth = null;
	/**
	 * The chosen firmware file; its extension picks the parser in loadFirmwareFile, its parent
	 * directory is remembered as the last firmware location, and startUpgrade re-parses it after
	 * each run.
	 */
	private File mDfwFile = null;
	/**
	 * Caller-supplied detected devices, filtered and re-keyed by connection line in
	 * initializeComponents; used to label and preselect port options and, for zip upgrades, to
	 * read the serial parameters of a detected port.
	 */
	private LinkedHashMap<String, DeviceId> mDetectedDevIdList = null;
	/**
	 * Hosts already added to the host select by the mDNS passes of scanIp, checked before adding
	 * so the same mDNS address is not offered twice.
	 */
	private List<String> mSelectHostList = null;

	/**
	 * Maps a serial port name to the detected device on it; filled while building the port select
	 * and by startSearchOnSinglePort, and read by upgradeS37 and upgradeSWU with mPortString as
	 * the key.
	 */
	private LinkedHashMap<String, DeviceId> mPortnameToDevId = new LinkedHashMap<>();

	/**
	 * After loadFirmwareFile at most one of these four is non-null; usingFWFileType tests them in
	 * the order DFW, S37, ZIP, SWU, and every dispatch on file type in this class goes through
	 * that method.
	 */
	private FirmwareData mFirmwareData = null;
	private S37FirmwareData mS37FirmwareData = null;
	private File mSWUFirmwareData = null;
	private ZipFirmwareData mZipFirmwareData = null;

	/**
	 * mPortString holds the selected port option's value, or a network connection line after
	 * startETH; mPortStringHtml holds that option's display text, compared with mPortString in
	 * startZipUSART to decide where the baud rate comes from.
	 */
	private String mPortString = "";
	private String mPortStringHtml = "";
	private String mBaudrateHtml = "";
	/**
	 * Progress monitor of the running step; each worker and upgrade routine reassigns it, and
	 * stopUpgrade closes whichever one is current at that moment.
	 */
	private JmProgressMonitor mProgressMonitor = null;
	/**
	 * HID device finder created by initHID; it is kept suspended except while startUSBHID waits
	 * for a device.
	 */
	private UsbHidTask mUsbHIDTask = null;
	/**
	 * Whether the device PID must match the firmware PID; set per run by startUpgrade,
	 * startUpgradeMacro or validateFirmwarePages_1D11 and copied into the firmware data before the
	 * transfer begins.
	 */
	private boolean mbCheckPid = true;
	private boolean mbSkipAutoDetect = false;

	/**
	 * Which parts to send; upgradeLinear and upgradeLinearHID copy them into mFirmwareData, and
	 * startUpgrade or startUpgradeMacro overwrites them before every run, so these initial values
	 * only matter before the first upgrade.
	 */
	private boolean mIsAppUpgraded = true;
	private boolean mIsJingleUpgraded = true;
	private boolean mIsBootUpgraded = false;
	private boolean mIsEthAppUpgraded = false;
	private boolean mIsEthBackupUpgraded = false;
	private boolean mIsUsbKbdStarted = false;

	private String mIPString = "";
	private String mUsedIPString = "";
	/**
	 * Keeps the scanIp thread looping; cleared when a transport starts, when TCP discovery finds a
	 * usable host, and when the page closes.
	 */
	private boolean mIsIpScanning = true;

	private String USB_HID = "USB-HID";
	/**
	 * PID reported by the HID finder's found callback and cleared by its lost callback; volatile
	 * because it is written on the finder's thread and polled by worker threads waiting for a
	 * device.
	 */
	private volatile String mPidHidString = null;

	/**
	 * msURL remembers the last loaded page URL so a repeated load event does not bind listeners
	 * twice; msFwFilePath, when not empty, is loaded automatically right after binding.
	 */
	private String msURL = "";
	private String msFwFilePath = "";

	/**
	 * Dialog title: set by runMacro before the page opens, otherwise taken from the parent frame
	 * when the dialog is built.
	 */
	private String msPageTitle = "";

	/**
	 * Transport of the current run, stored by each start method; startUpgradeMacro reads it to
	 * start the next block over the same transport.
	 */
	public enum PORT_TYPE {
		UNKNOWN, ETHERNET, ETHERNET_REMOTE, RS232_STD, RS232_NON_STD, USB_COM, USB_HID
	}
	/**
	 * Starts as UNKNOWN; startUpgradeMacro closes the page with RET_OK if a block succeeds while
	 * it still has a value no start method sets.
	 */
	private PORT_TYPE mSelectedPortType = PORT_TYPE.UNKNOWN;

	/**
	 * Value of the currently selected port option, kept up to date by selectPortOptionClick and
	 * read by the RS232 standard click handler to decide whether a single-port search is needed
	 * first.
	 */
	public String currentSelectedPort_FWU = "";
	/**
	 * Close codes passed through doClose to closePage and on to listeners; runMacro maps RET_OK to
	 * a completed macro and any other code to an aborted one.
	 */
	public static final int RET_CANCEL = 1;
	public static final int RET_OK = 0;

	private static Logger log = LogManager.getLogger(FirmwareUpgradePage.class.getName());

	/**
	 * Macro status starts as aborted, becomes in progress in runMacro, then completed or aborted
	 * through the close listener; mbIsMacroEnable routes startUpgrade into startUpgradeMacro and
	 * trims developer rows from the page.
	 */
	private IMacroExecutor.EXECUTION_STATUS mMacroExecutionStatus = IMacroExecutor.EXECUTION_STATUS.STATUS_ABORTED;
	private boolean mbIsMacroEnable = false;
	/**
	 * Text naming the blocks whose PID is checked during a macro; startUpgradeMacro tests it with
	 * a case-insensitive contains for APP and BOOT.
	 */
	private String msCheckBlockPIDs = "";

	/**
	 * Macro block sequence as given to setSequenceBlock; runMacro splits it on commas into
	 * mArrSequenceBlock, and miCurrentBlockIndex points at the block being upgraded, moved only by
	 * goToNextBlock.
	 */
	private String msSequenceBlock = "";
	private String[] mArrSequenceBlock = null;

	private int miCurrentBlockIndex = 0;

	public FirmwareUpgradePage() {
	}

	public FirmwareUpgradePage(Frame parent) {
		this.mJFrameParent = parent;
	}

	public FirmwareUpgradePage(Frame parent, String sFwFilePath) {
		this.mJFrameParent = parent;
		this.msFwFilePath = sFwFilePath;
	}

	/**
	 * Builds the dialog only while mJDialogMain is null, so repeated calls on an open page do
	 * nothing. initHID runs first, leaving the HID finder created but suspended before the page is
	 * built.
	 */
	public void openPage(boolean modal, LinkedHashMap<String, DeviceId> detectedDevIdList) {
		if (mJDialogMain == null) {
			initHID();
			initializeComponents(mJFrameParent, modal, detectedDevIdList);
		}
	}

	/**
	 * Suspends the HID search, closes the browser, disposes the dialog and notifies listeners.
	 * Because mJDialogMain is set to null, a later openPage builds a new dialog and browser; the
	 * property change always reaches listeners because its old value is null.
	 */
	public void closePage(int errCode) {
		if (mUsbHIDTask != null)
			mUsbHIDTask.setSuspendFind(true);
		mJxBrowser.close();
		mJxBrowser = null;
		if (mJDialogMain != null) {
			// Hidden on the event thread that shows it: hidden from another thread while a progress
			// monitor it owns closes there, the two threads deadlock.
			JDialog dialog = mJDialogMain;
			SwingUtilities.invokeLater(() -> {
				dialog.setVisible(false);
				dialog.dispose();
			});
			mJDialogMain = null;
		}
		System.gc();
		this.firePropertyChange(FIRMWARE_UPGRADE_PAGE_CLOSED, null, errCode);
	}

	private void initializeComponents(Frame parent, boolean modal,
									  LinkedHashMap<String, DeviceId> detectedDevIdList) {
		// Keeps only the detected devices whose connection line still passes
		// checkDetectedDeviceConnection, keyed by connection line. Example: two devices passed in,
		// one no longer connected, leaves one entry and sets mConncetionChanged to true.
		this.mDetectedDevIdList = detectedDevIdList;
		LinkedHashMap<String, DeviceId> tempDetectedDevIdList = new LinkedHashMap<>();
		if (this.mDetectedDevIdList != null && this.mDetectedDevIdList.size() > 0) {
			for (int j = 0; j < this.mDetectedDevIdList.size(); j++) {
				List<DeviceId> listTmp = new ArrayList<>(this.mDetectedDevIdList.values());
				String connectionLine = listTmp.get(j).getConnectionLine();
				if (DeviceConnectionDetectAndMonitor.checkDetectedDeviceConnection(connectionLine))
					tempDetectedDevIdList.put(listTmp.get(j).getConnectionLine(), listTmp.get(j));
				else {
					this.mConncetionChanged = true;
				}
			}
		}
		this.mDetectedDevIdList = tempDetectedDevIdList;
		this.mSelectHostList = new ArrayList<>();

		// The page needs a secondary browser; when none is available, opening fails with an
		// exception before any dialog is built or shown.
		this.mJxBrowser = ChromiumEngine.getInstance()
				.getSecondaryBrowser(FirmwareUpgradePage.class.getName());
		if (this.mJxBrowser == null) {
			throw new NullPointerException("Secondary browser is null.");
		}

		// Both load listeners are registered before the URL is loaded in the event-thread task
		// below, so the document-finished event that binds the page cannot arrive before its
		// listener.
		this.mJxBrowser.navigation().on(LoadFinished.class, event -> {
            onFrameLoadFinised(event);
        });
		this.mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

		// The dialog is built on the Swing event thread, which then starts loading the page.
		SwingUtilities.invokeLater(() -> {

			BrowserView view = BrowserView.newInstance(this.mJxBrowser);
			view.dragAndDrop().disable();

			JPanel jPanelFooter = new javax.swing.JPanel();
			this.mJButtonClose = new javax.swing.JButton();

			this.mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
			this.mJButtonClose.addActionListener(evt -> {
                jButtonCloseActionPerformed(evt);
            });

			javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanelFooter);
			jPanelFooter.setLayout(jPanel1Layout);
			jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
					javax.swing.GroupLayout.Alignment.LEADING).addGroup(
					javax.swing.GroupLayout.Alignment.TRAILING,
					jPanel1Layout.createSequentialGroup().addContainerGap(697, Short.MAX_VALUE)
							.addComponent(this.mJButtonClose).addContainerGap())
			);
			jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
					javax.swing.GroupLayout.Alignment.LEADING).addGroup(
					javax.swing.GroupLayout.Alignment.TRAILING,
					jPanel1Layout.createSequentialGroup().addContainerGap(-1, Short.MAX_VALUE)
							.addComponent(this.mJButtonClose).addContainerGap())
			);

			JPanel panelBody = new JPanel(new BorderLayout());
			panelBody.add(view, BorderLayout.CENTER);
			panelBody.add(jPanelFooter, BorderLayout.SOUTH);


			this.mJDialogMain = new JDialog(parent, modal);
			// A macro title set by runMacro takes priority; otherwise the parent frame's title is
			// used, if there is a parent.
			if (this.msPageTitle.isEmpty() && parent != null) {
				this.msPageTitle = parent.getTitle();
			}
			this.mJDialogMain.setTitle(this.msPageTitle);
			this.mJDialogMain.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					try {
						// Window closing is ignored while the Close button is disabled, which is
						// the case during page binding and while startUpgrade runs, so the title
						// bar cannot close the dialog in the middle of those steps.
						if (!FirmwareUpgradePage.this.mJButtonClose.isEnabled()) {
							return;
						} else {
							FirmwareUpgradePage.this.doClose(RET_CANCEL);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			// DO_NOTHING_ON_CLOSE leaves all closing to the window listener above, which goes
			// through doClose and so releases connections and the HID finder.
			this.mJDialogMain.setDefaultCloseOperation(javax.swing.JDialog.DO_NOTHING_ON_CLOSE);
			this.mJDialogMain.add(panelBody, BorderLayout.CENTER);

			// The page is a local index.html under the application data path, loaded only after
			// the BrowserView exists, inside the same event-thread task.
			String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/firmwareUpgrade/index.html");
			this.mJxBrowser.navigation().loadUrl(htmlFilePath);

			// Initial size only; onDocumentLoadFinished and the refreshGui methods resize the
			// dialog to fit the rows left visible for the mode and file type.
			this.mJDialogMain.setSize(770, 890);
			this.mJDialogMain.setLocationRelativeTo(parent);
			this.mJDialogMain.setVisible(true);
		});
	}

	/**
	 * Writes localized text into the page by element id, using textContent for buttons, titles and
	 * labels and the placeholder attribute for the two text inputs; an id missing from the page is
	 * skipped through the Optional.
	 */
	private void localizeGUI(Element docElement) {
		if (docElement == null) return;
		docElement.findElementById("btnFWUSearchFirmware").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_SEARCH"));
		});
		docElement.findElementById("inputFWUSearchFirmware").ifPresent(btnElement -> {
			btnElement.putAttribute("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_SEARCH"));
		});
		docElement.findElementById("btnFWULoadDFWFile").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_LOAD"));
		});
		docElement.findElementById("inputFWULoadDFWFile").ifPresent(btnElement -> {
			btnElement.putAttribute("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_LOAD"));
		});
		docElement.findElementById("lblFWUDeviceTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_DEVICE"));
		});
		docElement.findElementById("lblFWUSwReleaseTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_SW_RELEASE"));
		});
		docElement.findElementById("lblFWUBootVersionTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_BOOT_VERSION"));
		});
		docElement.findElementById("lblFWUPIDTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_PID"));
		});
		docElement.findElementById("lblFWUCheckPIDTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_PID"));
		});
		docElement.findElementById("lblFWUCheckUpgradeAppTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_APP"));
		});
		docElement.findElementById("lblFWUCheckUpgradeBootTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BOOT"));
		});
		docElement.findElementById("lblFWUCheckUpgradeAppEthTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_ETH_APP"));
		});
		docElement.findElementById("lblFWUCheckUpgradeBackupEthTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_ETH_BACKUP"));
		});
		docElement.findElementById("lblFWUPackageUpdateTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_PACKAGE_UPDATE"));
		});
		docElement.findElementById("lblFWUPortTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_COM_PORT"));
		});
		docElement.findElementById("btnFWUUpgradeViaUSB").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_USB"));
		});
		docElement.findElementById("btnFWUUpgradeViaRS232STD").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
		});
		docElement.findElementById("btnFWUUpgradeViaRS232NonSTD").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_NON_RS232"));
		});
		docElement.findElementById("lblSelectHostTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_HOST"));
		});
		docElement.findElementById("lblInputFWUHostTitle").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_HOST"));
		});
		docElement.findElementById("firm_up_auto_ethernet_title").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_AUTO_TITLE"));
		});
		docElement.findElementById("firm_up_manual_ethernet_title").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_MANUAL_TITLE"));
		});
		docElement.findElementById("btnFWUUpgradeViaEthernet").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_ETH"));
		});
		docElement.findElementById("btnFWURemoteUpgradeViaEthernet").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_REMOTE_UPGRADE_VIA_ETH"));
		});
		docElement.findElementById("divContainValidString").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_VALIDATE_INFO"));
		});
	}

	/**
	 * Binds the page once per new URL: caches element handles, wires click and change listeners,
	 * fills the port and host selects, then loads the preset firmware file if one was given. The
	 * Close button is disabled during binding and re-enabled in finally, including after the early
	 * return.
	 */
	private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
		try {
			this.mJButtonClose.setEnabled(false);
			String sURL = event.navigation().browser().url();
			// The same URL as the previous load, compared case-insensitively, means the page is
			// already bound; returning here avoids attaching every listener a second time.
			if (this.msURL.equalsIgnoreCase(sURL)) return;
			this.msURL = sURL;
			event.frame().document().ifPresent(document -> {
				this.mJxDocument = document;
				document.documentElement().ifPresent(documentElement -> {
					this.mJxDocElement = documentElement;
					// Outside developer mode, and always in a macro, every div in the container
					// tagged *ngIf=developerMode is removed and the dialog shrinks to 780x580.
					if (!ChromiumEngine.getInstance().IsDeveloperMode() || this.mbIsMacroEnable) {
						this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
							divContainer.findElementsByTagName("div").forEach(devMode -> {
								if (devMode.attributeValue("*ngIf").equalsIgnoreCase("developerMode")) {
									divContainer.removeChild(devMode);
								}
							});
						});
						this.mJDialogMain.setSize(780, 580);
					}



					this.localizeGUI(documentElement);

					this.mJxDocElement.findElementById("btnFWUClose").ifPresent(btnElement -> {
						btnElement.addEventListener(EventType.CLICK, click -> {
							this.doClose(RET_CANCEL);
						}, false);
					});

					this.mJxDocElement.findElementById("btnFWUSearchFirmware").ifPresent(btnElement -> {
						this.mJxElementBtnSearch = btnElement;
						// The search button and search input are cached but left disabled; nothing
						// in this class enables them again.
						this.disableElement(btnElement);
					});

					this.mJxDocElement.findElementById("inputFWUSearchFirmware").ifPresent(btnElement -> {
						this.mJxElementInputSearch = btnElement;
						this.disableElement(btnElement);
					});

					this.mJxDocElement.findElementById("btnFWULoadDFWFile").ifPresent(btnElement -> {
						this.mJxElementBtnLoadFile = btnElement;
						// Clicking Load passes an empty path, which makes loadFirmwareFile open a
						// file chooser and then parse the chosen file on a worker.
						btnElement.addEventListener(EventType.CLICK, click -> {
							this.loadFirmwareFile("");
						}, false);
					});

					this.mJxDocElement.findElementById("inputFWULoadDFWFile").ifPresent(btnElement -> {
						this.mJxElementInputLoadFile = btnElement;
					});


					this.mJxDocElement.findElementById("lblFWUDevice").ifPresent(btnElement -> {
						this.mJxElementLblDevice = btnElement;
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("lblFWUSwRelease").ifPresent(btnElement -> {
						this.mJxElementLblSwRelease = btnElement;
					});
					this.mJxDocElement.findElementById("lblFWUBootVersion").ifPresent(btnElement -> {
						this.mJxElementLblBootVersion = btnElement;
					});
					this.mJxDocElement.findElementById("lblFWUPID").ifPresent(btnElement -> {
						this.mJxElementLblPID = btnElement;
					});
					this.mJxDocElement.findElementById("inputFWUCheckPID").ifPresent(btnElement -> {
						this.mJxElementInputCheckPID = btnElement;
					});
					this.mJxDocElement.findElementById("inputFWUCheckVERSION").ifPresent(btnElement -> {
						this.mJxElementInputCheckVersion = btnElement;
					});
					this.mJxDocElement.findElementById("inputFWUPackageUpdate").ifPresent(btnElement -> {
						this.mJxElementInputFWUPackageUpdate = btnElement;
					});
					this.mJxDocElement.findElementById("inputFWUCheckUpgradeApp").ifPresent(btnElement -> {
						this.mJxElementInputCheckApp = btnElement;
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("inputFWUCheckUpgradeBoot").ifPresent(btnElement -> {
						this.mJxElementInputCheckBoot = btnElement;
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("inputFWUCheckUpgradeAppEth").ifPresent(btnElement -> {
						this.mJxElementInputCheckAppEth = btnElement;
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("inputFWUCheckUpgradeBackupEth").ifPresent(btnElement -> {
						this.mJxElementInputCheckBackupEth = btnElement;
						this.disableElement(btnElement);
					});

					// Rebuilds the port list from scratch: removes existing options, clears and
					// rereads the serial port list, adds an empty-valued default option selected
					// first, then one option per port name.
					this.mJxDocElement.findElementById("selectFWUPort").ifPresent(btnElement -> {
						this.mJxElementSelectPort = btnElement;
						this.mJxElementSelectPort.children().forEach(item -> {
							this.mJxElementSelectPort.removeChild(item);
						});

						HHRSerialUtility.clearPortList();
						ConnectionLine.readParamList();

						this.addSelectOption(this.mJxElementSelectPort,"", LRes.getString("FIRMWARE_UPGRADE_LBL_DEFAULT_COM_PORT"),true);
						//Display detected port name
						for (int i = 0; i < ConnectionLine.portNames.length; i++) {
							String portSelectDisplay = ConnectionLine.portNames[i];
							Boolean defaultSelection = false;
							if (this.mDetectedDevIdList != null && this.mDetectedDevIdList.size() > 0) {
								for (int j = 0; j < this.mDetectedDevIdList.size(); j++) {
									List<DeviceId> listTmp = new ArrayList<>(this.mDetectedDevIdList.values());
									DeviceId id = listTmp.get(j);
									if (portSelectDisplay.contentEquals(id.getPortName())) {
										portSelectDisplay = id.getNameAndConnection();
										defaultSelection = true;
										this.mPortnameToDevId.put(ConnectionLine.portNames[i], id);
									}
								}
							}
							this.addSelectOption(this.mJxElementSelectPort, ConnectionLine.portNames[i], portSelectDisplay, defaultSelection);
						}

						// Changing the port updates currentSelectedPort_FWU and, for zip files,
						// the baud-rate row; this runs after a 100 ms pause, and any exception in
						// it is ignored.
						this.mJxElementSelectPort.addEventListener(EventType.CHANGE, click -> {
							try {
								Thread.sleep(100);
								this.selectPortOptionClick();
							}
							catch (Exception e)
							{

							}

						}, false);
						// The port select and transport buttons start disabled; setupGUI enables
						// the ones that fit the file type once a firmware file is loaded.
						this.disableElement(btnElement);
					});

					this.mJxDocElement.findElementById("btnFWUUpgradeViaUSB").ifPresent(btnElement -> {
						this.mJxElementBtnUpgradeViaUSB = btnElement;
						this.mJxElementBtnUpgradeViaUSB.addEventListener(EventType.CLICK, click -> {
							// When both the PID and VERSION checkboxes exist and are unchecked,
							// the duplicate block-id check runs first and a duplicate stops the
							// start; otherwise the USB-HID upgrade starts directly. Either way the
							// button must not carry the disabled attribute.
							if (this.mJxElementInputCheckPID != null && this.mJxElementInputCheckVersion != null
									&& !((InputElement)this.mJxElementInputCheckPID).isChecked() && !((InputElement)this.mJxElementInputCheckVersion).isChecked())
							{
								if (!this.checkBlockSameID())
								{
									if (this.isElementEnable(this.mJxElementBtnUpgradeViaUSB)) {
										this.startUSBHID();
									}
								}
							}
							else
							{
								if (this.isElementEnable(this.mJxElementBtnUpgradeViaUSB)) {
									this.startUSBHID();
								}
							}
						}, false);
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("btnFWUUpgradeViaRS232STD").ifPresent(btnElement -> {
						this.mJxElementBtnUpgradeViaRS232STD = btnElement;
						this.mJxElementBtnUpgradeViaRS232STD.addEventListener(EventType.CLICK, click -> {
							if (this.isElementEnable(this.mJxElementBtnUpgradeViaRS232STD)) {
								try {
									//Start search on selected port.
									String fileTypeTmp = this.usingFWFileType();
									if (!fileTypeTmp.equalsIgnoreCase("DFW") && !fileTypeTmp.equalsIgnoreCase("ZIP"))
									{
										boolean isDetectedPort = false;
										LinkedHashMap<String, DeviceId> detected = DeviceConnectionDetectAndMonitor.copyDetectedDevIdList();
										for (String key : detected.keySet()) {
											DeviceId id = detected.get(key);
											if (id != null) {
												if (id.getPortName().equalsIgnoreCase(this.currentSelectedPort_FWU)) {
													isDetectedPort = true;
													System.out.println(this.currentSelectedPort_FWU + "is detected.");
												}
											}
										}
										if (!isDetectedPort) {
											System.out.println("Start search on port ==>>" + this.currentSelectedPort_FWU);
											this.startSearchOnSinglePort(this.currentSelectedPort_FWU);
										}
									}
									// DFW, S37 and SWU all go through startRS232STD and then
									// startUpgrade, while ZIP runs the external updater in
									// startZipUSART. With no file loaded, usingFWFileType throws
									// through stopUpgrade and the catch below shows the message.
									switch (this.usingFWFileType()) {
										case "DFW":
											this.startRS232STD();
											break;
										case "ZIP":
											this.startZipUSART();
											break;
										case "S37":
											this.startRS232STD();
											break;
										case "SWU":
											this.startRS232STD();
											break;
									}
								} catch (Exception x) {
									JException.showException(x);
								}
							}
						}, false);
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("btnFWUUpgradeViaRS232NonSTD").ifPresent(btnElement -> {
						this.mJxElementBtnUpgradeViaRS232NonSTD = btnElement;
						this.mJxElementBtnUpgradeViaRS232NonSTD.addEventListener(EventType.CLICK, click -> {
							if (this.isElementEnable(this.mJxElementBtnUpgradeViaRS232NonSTD)) {
								this.startRS232NonSTD();
							}
						}, false);
						this.disableElement(btnElement);
					});


					// The host select is emptied here and then filled asynchronously by the scanIp
					// thread as hosts are discovered.
					this.mJxDocElement.findElementById("selectFWUHost").ifPresent(btnElement -> {
						this.mJxElementSelectHost = btnElement;
						this.mJxElementSelectHost.children().forEach(item -> {
							this.mJxElementSelectHost.removeChild(item);
						});
						this.scanIp();
						this.disableElement(btnElement);
					});

					this.mJxDocElement.findElementById("inputFWUHost").ifPresent(btnElement -> {
						this.mJxElementInputHost = btnElement;
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("btnFWUUpgradeViaEthernet").ifPresent(btnElement -> {
						this.mJxElementBtnUpgradeViaEth = btnElement;
						System.out.println(">>>>>> btnFWUUpgradeViaEthernet is found <<<<<<<");
						this.mJxElementBtnUpgradeViaEth.addEventListener(EventType.CLICK, click -> {
							System.out.println(">>>>>> btnFWUUpgradeViaEthernet is clicked <<<<<<<");
							if (this.isElementEnable(this.mJxElementBtnUpgradeViaEth)) {
								this.startETH();
							}
						}, false);
						this.disableElement(btnElement);
					});
					this.mJxDocElement.findElementById("btnFWURemoteUpgradeViaEthernet").ifPresent(btnElement -> {
						this.mJxElementBtnRemoteUpgradeViaEth = btnElement;
						System.out.println(">>>>>> btnFWURemoteUpgradeViaEthernet is found <<<<<<<");
						this.mJxElementBtnRemoteUpgradeViaEth.addEventListener(EventType.CLICK, click -> {
							System.out.println(">>>>>> btnFWURemoteUpgradeViaEthernet is clicked <<<<<<<");
							if (this.isElementEnable(this.mJxElementBtnRemoteUpgradeViaEth)) {
								this.startETHRemote();
							}
						}, false);
						this.disableElement(btnElement);
					});


				});
			});

			// A firmware path given to the constructor is loaded right after binding, so the file
			// controls and buttons it needs are already cached.
			if (!this.msFwFilePath.isEmpty()) {
				this.loadFirmwareFile(this.msFwFilePath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			this.mJButtonClose.setEnabled(true);
		}
	}

	private void onFrameLoadFinised(LoadFinished event) {
	}

	/**
	 * Picks a file (the given path, or a chooser opened at the last firmware directory), stores
	 * that directory in ConfigProps as path plus "/.", and parses the file on a SwingWorker behind
	 * a modal progress monitor. The stored "/." is stripped before reuse, so dir/. becomes dir.
	 */
	private void loadFirmwareFile(String fwFileFullPath) {
		try {
			final String[] ext = new String[]{"dfw", "dfx", "S37", "swu", "zip"};
			String lastFile = ConfigProps.get().getLastFirmwareFile();
			if (lastFile != null) {
				lastFile = lastFile.replace("/.", "");
			}

			try {
				if (!fwFileFullPath.isEmpty()) {
					this.mDfwFile = new File(fwFileFullPath);
				} else {
					this.mDfwFile = JUtil.getFileOpen(ext, "firmware", lastFile);
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				this.mDfwFile = JUtil.getFileOpen(ext, "firmware", null);
			}

			// A null file means the chooser was cancelled, and nothing about the loaded firmware
			// or page changes.
			if (this.mDfwFile != null) {
				ConfigProps.get().setLastFirmwareFile(this.mDfwFile.getParentFile().getAbsolutePath() + "/.");
				ConfigProps.get().Save();

				SwingWorker worker = new SwingWorker() {
					@Override
					public Object construct() {
						JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor();
						monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));
						try {
							String extension = FileUtil.getExtension(FirmwareUpgradePage.this.mDfwFile);
							// All four data fields are cleared before parsing, so at most one is
							// set afterwards. Extensions other than exactly s37, swu and zip,
							// which includes dfw and dfx, go to FirmwareData.
							FirmwareUpgradePage.this.mFirmwareData = null;
							FirmwareUpgradePage.this.mSWUFirmwareData = null;
							FirmwareUpgradePage.this.mS37FirmwareData = null;
							FirmwareUpgradePage.this.mZipFirmwareData = null;
							if (extension.equals("s37")) {
								FirmwareUpgradePage.this.mS37FirmwareData = new S37FirmwareData(FirmwareUpgradePage.this.mDfwFile);
							} else if (extension.equals("swu")) {
								FirmwareUpgradePage.this.mSWUFirmwareData = FirmwareUpgradePage.this.mDfwFile;
							} else if (extension.equals("zip")) {
								FirmwareUpgradePage.this.mZipFirmwareData = new ZipFirmwareData(FirmwareUpgradePage.this.mDfwFile);
							} else {
								FirmwareUpgradePage.this.mFirmwareData = new FirmwareData(FirmwareUpgradePage.this.mDfwFile);
								// A dfx reader error aborts loading through stopUpgrade, whose
								// exception is caught below and shown to the user.
								if (FirmwareUpgradePage.this.mFirmwareData.dfxReader.isError()) {
									String text = LRes.getString("FIRMWARE_FILE_DWX_ERROR");
									FirmwareUpgradePage.this.stopUpgrade(text);
								}
							}

							//If Macro is enable and protocol is not 1D-1.0 => show error
							if (FirmwareUpgradePage.this.mbIsMacroEnable && !FirmwareUpgradePage.this.mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.0")) {
								FirmwareUpgradePage.this.stopUpgrade(String.format("Macro executor has not yet supported the protocol %s.<br>Please try again with another firmware file!", FirmwareUpgradePage.this.mFirmwareData.protocol));
							} else {
								// Wait for the page buttons to be bound
								int numberOfLoops = 0;
								while (FirmwareUpgradePage.this.mJxElementBtnUpgradeViaRS232STD == null) {
									Thread.sleep(500);
									numberOfLoops++;
									if (numberOfLoops >= 10) break;
								}
								if (numberOfLoops >= 10) {
									throw new Exception("Unable to identify firmware update buttons");
								}
								FirmwareUpgradePage.this.refreshGUI();

							}

							// setupGUI fills and enables controls after refreshGUI has reshaped
							// the page, and the port selection is re-read so the zip baud-rate row
							// matches the selected port.
							FirmwareUpgradePage.this.setupGUI();
							FirmwareUpgradePage.this.selectPortOptionClick();
						} catch (Exception x) {
							ProgressUtil.stopMonitor(monitor);
							JException.showException(x);
						} finally {
							ProgressUtil.stopMonitor(monitor);
						}
						return null;
					}
				};
				worker.start();

			}
		} catch (Exception x) {
			JException.showException(x);
		}
	}

	/**
	 * Names the loaded file type by checking the four data fields in a fixed order. With none
	 * loaded, stopUpgrade closes the current progress monitor and throws a SmartException to the
	 * caller.
	 */
	private String usingFWFileType() throws Exception {
		if (this.mFirmwareData != null) {
			return "DFW";
		}

		if (this.mS37FirmwareData != null) {
			return "S37";
		}

		if (this.mZipFirmwareData != null) {
			return "ZIP";
		}

		if (this.mSWUFirmwareData != null) {
			return "SWU";
		}

		this.stopUpgrade("Expected to find DFW or S37 firmware data to refresh GUI, but neither was found.");
		return "INVALID";
	}

	/**
	 * Shows, hides or removes the container's div rows by their protocol attribute, matched
	 * case-insensitively. 1D-1.1 and 1D-1.2 hide 1D-1.0 rows and show ALL rows; a protocol
	 * containing 1D-1.0, such as 1D-1.0.1, shows 1D-1.0 and ALL rows; other protocols keep only
	 * ALL rows. Removed rows are not recreated for later files.
	 */
	private void refreshGuiDFW() {

		this.mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));


		if (!ChromiumEngine.getInstance().IsDeveloperMode()) {
			System.out.println("RefreshGUI::USER MODE");
			this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
				if (this.mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.1") || this.mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.2")) {
					divContainer.findElementsByTagName("div").forEach(devMode -> {
						if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0")) {
							devMode.putAttribute("style", "display:none");
							devMode.putAttribute("class", "hidden");
						} else if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
							devMode.putAttribute("class", "form-group row d-flex align-items-center");
							devMode.putAttribute("style", "display");
						} else {
							divContainer.removeChild(devMode);
						}
					});
					this.mJDialogMain.setSize(800, 500);
				} else if (this.mFirmwareData.protocol.toUpperCase().contains("1D-1.0")) {
					divContainer.findElementsByTagName("div").forEach(devMode -> {
						if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0") || devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
							devMode.putAttribute("class", "form-group row d-flex align-items-center");
							devMode.putAttribute("style", "display");
						} else {
							divContainer.removeChild(devMode);
						}
					});
					this.mJDialogMain.setSize(800, 700);
				} else {
					divContainer.findElementsByTagName("div").forEach(devMode -> {
						if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
							devMode.putAttribute("class", "form-group row d-flex align-items-center");
							devMode.putAttribute("style", "display");
						} else {
							divContainer.removeChild(devMode);
						}
					});
					this.mJDialogMain.setSize(800, 700);
				}
			});

		} else {
			System.out.println("RefreshGUI::DEVELOPER MODE");
			this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
				if (this.mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.1") || this.mFirmwareData.protocol.toUpperCase().contentEquals("1D-1.2")) {
					divContainer.findElementsByTagName("div").forEach(devMode -> {
						if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0")) {
							devMode.putAttribute("style", "display:none");
							devMode.putAttribute("class", "hidden");
						} else if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
							devMode.putAttribute("class", "form-group row d-flex align-items-center");
							devMode.putAttribute("style", "display");
						} else {
							divContainer.removeChild(devMode);
						}
					});
					// Developer mode with 1D-1.1 or 1D-1.2 adds a VERSION checkbox and one
					// checkbox per application and boot page, each inserted before the direct
					// child holding the application checkbox, or before the first child when none
					// holds it.
					Node previousNode = this.getChildNodeByElement(divContainer, this.mJxElementInputCheckApp);
					if (previousNode == null) previousNode = divContainer.children().get(0);
					Element newElm = this.createNewElement("VERSION", LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_VERSION"), this.mFirmwareData.protocol.toUpperCase());
					divContainer.insertChild(newElm, previousNode);
					// VERSION starts checked; checking it turns PID on and unchecking PID clears
					// VERSION, so the two listeners keep VERSION from staying checked without PID.
					// A listener is added only when none exists, so later refreshes do not stack
					// duplicates.
					this.setElementCheck("inputFWUCheckVERSION", true);
					divContainer.findElementById("inputFWUCheckVERSION").ifPresent(element -> {
						if (element.eventListeners(EventType.CHANGE, false).size() == 0) {
							element.addEventListener(EventType.CHANGE, click -> {
								if (((InputElement) element).isChecked()) {
									this.setElementCheck("inputFWUCheckPID", true);
								}
							}, false);
						}
					});
					if (this.mJxElementInputCheckPID.eventListeners(EventType.CHANGE, false).size() == 0) {
						this.mJxElementInputCheckPID.addEventListener(EventType.CHANGE, click -> {
							if (!((InputElement) this.mJxElementInputCheckPID).isChecked()) {
								this.setElementCheck("inputFWUCheckVERSION", false);
							}
						}, false);
					}


					// Page checkbox ids are inputFWUCheck plus the upper-cased label, the pid and
					// _index; a page labelled app with pid 0x12 at index 0 gets
					// inputFWUCheckAPP0x12_0. validateFirmwarePages_1D11 and checkBlockSameID
					// rebuild the same id, so all three must stay in step. Application pages start
					// checked unless developer-only.
					for (int index = 0; index < this.mFirmwareData.getFirmwareApplicationPageList().size(); index++) {
						FirmwarePage fp = (FirmwarePage) this.mFirmwareData.getFirmwareApplicationPageList().get(index);
						String label = fp.getLabelBlock().toUpperCase();
						String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";
						newElm = this.createNewElement(label + fp.getPid() + "_" + index, text, this.mFirmwareData.protocol.toUpperCase());
						divContainer.insertChild(newElm, previousNode);

						if (fp.getDeveloper_only().equalsIgnoreCase("false")) {
							this.setElementCheck("inputFWUCheck" + label + fp.getPid() + "_" + index, true);
						} else {
							this.setElementCheck("inputFWUCheck" + label + fp.getPid() + "_" + index, false);
						}
					}

					// Boot page checkboxes start checked whether or not the page is marked
					// developer-only.
					for (int index = 0; index < this.mFirmwareData.getFirmwareBootPageList().size(); index++) {
						FirmwarePage fp = (FirmwarePage) this.mFirmwareData.getFirmwareBootPageList().get(index);
						String label = fp.getLabelBlock().toUpperCase();
						String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";
						newElm = this.createNewElement(label + fp.getPid() + "_" + index, text, this.mFirmwareData.protocol.toUpperCase());
						divContainer.insertChild(newElm, previousNode);

						if (fp.getDeveloper_only().equalsIgnoreCase("false")) {
							this.setElementCheck("inputFWUCheck" + label + fp.getPid() + "_" + index, true);
						} else {
							this.setElementCheck("inputFWUCheck" + label + fp.getPid() + "_" + index, true);
						}
					}
				} else if (this.mFirmwareData.protocol.toUpperCase().contains("1D-1.0")) {
					divContainer.findElementsByTagName("div").forEach(devMode -> {
						if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0") || devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
							devMode.putAttribute("class", "form-group row d-flex align-items-center");
							devMode.putAttribute("style", "display");
						} else {
							divContainer.removeChild(devMode);
						}
					});
				} else {
					divContainer.findElementsByTagName("div").forEach(devMode -> {
						if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
							devMode.putAttribute("class", "form-group row d-flex align-items-center");
							devMode.putAttribute("style", "display");
						} else {
							divContainer.removeChild(devMode);
						}
					});
				}
			});
		}

		// In both modes, rows whose fileFormat attribute contains ZIP are hidden while a DFW file
		// is loaded.
		this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
			divContainer.findElementsByTagName("div").forEach(devMode -> {
				if (devMode.attributeValue("fileFormat").toUpperCase().contains("ZIP")) {
					devMode.putAttribute("class", "hidden");
					devMode.putAttribute("style", "display:none");
				}
			});
		});
	}

	/**
	 * Relabels the RS232 button for S37 and filters rows by fileFormat: ALL or S37 rows are shown,
	 * rows with any other non-empty fileFormat are hidden, and rows with an empty fileFormat are
	 * removed from the page.
	 */
	private void refreshGuiS37() {
		this.mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_S37"));
		this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
			divContainer.findElementsByTagName("div").forEach(devMode -> {

				if (devMode.attributeValue("fileFormat").toUpperCase().contains("ALL") || devMode.attributeValue("fileFormat").toUpperCase().contains("S37")) {
					devMode.putAttribute("class", "form-group row d-flex align-items-center");
					devMode.putAttribute("style", "display");
				} else if (devMode.attributeValue("fileFormat").toUpperCase().length() > 0) {
					devMode.putAttribute("class", "hidden");
					devMode.putAttribute("style", "display:none");
				} else {
					divContainer.removeChild(devMode);
				}
			});
			this.mJDialogMain.setSize(800, 400);
		});
	}

	/**
	 * Same filtering as refreshGuiS37, keyed on SWU, with the RS232 button relabelled for SWU
	 * files.
	 */
	private void refreshGuiSWU() {
		this.mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_SWU"));
		this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
			divContainer.findElementsByTagName("div").forEach(devMode -> {

				if (devMode.attributeValue("fileFormat").toUpperCase().contains("ALL") || devMode.attributeValue("fileFormat").toUpperCase().contains("SWU")) {
					devMode.putAttribute("class", "form-group row d-flex align-items-center");
					devMode.putAttribute("style", "display");
				} else if (devMode.attributeValue("fileFormat").toUpperCase().length() > 0) {
					devMode.putAttribute("class", "hidden");
					devMode.putAttribute("style", "display:none");
				} else {
					divContainer.removeChild(devMode);
				}
			});
			this.mJDialogMain.setSize(800, 400);
		});
	}

	/**
	 * Among ALL rows, only those holding the load button, device title, package-update title, port
	 * title or RS232 button stay visible; 1D-1.0 rows are hidden and rows of any other protocol
	 * are removed.
	 */
	private void refreshGuiZIP() {
		this.mJxElementBtnUpgradeViaRS232STD.innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));

		this.mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
			divContainer.findElementsByTagName("div").forEach(devMode -> {
				if (devMode.attributeValue("protocol").toUpperCase().contains("ALL")) {
					boolean enableElementDisplay = devMode.findElementById("btnFWULoadDFWFile").isPresent()
							|| devMode.findElementById("lblFWUDeviceTitle").isPresent()
							|| devMode.findElementById("lblFWUPackageUpdateTitle").isPresent()
							|| devMode.findElementById("lblFWUPortTitle").isPresent()
							|| devMode.findElementById("btnFWUUpgradeViaRS232STD").isPresent();


					if (enableElementDisplay) {
						devMode.putAttribute("class", "form-group row d-flex align-items-center");
						devMode.putAttribute("style", "display");
					} else {
						devMode.putAttribute("style", "display:none");
						devMode.putAttribute("class", "hidden");
					}

				} else if (devMode.attributeValue("protocol").toUpperCase().contains("1D-1.0")) {
					devMode.putAttribute("style", "display:none");
					devMode.putAttribute("class", "hidden");
				} else {
					divContainer.removeChild(devMode);
				}
			});
			this.mJDialogMain.setSize(800, 350);
		});
	}

	/**
	 * Dispatches on usingFWFileType; it must run after the page is bound, since every branch
	 * writes through mJxElementBtnUpgradeViaRS232STD and mJxDocElement.
	 */
	private void refreshGUI() throws Exception {
		String fileType = this.usingFWFileType();
		switch (fileType) {
			case "DFW":
				this.refreshGuiDFW();
				break;
			case "S37":
				this.refreshGuiS37();
				break;
			case "ZIP":
				this.refreshGuiZIP();
				break;
			case "SWU":
				this.refreshGuiSWU();
				break;
		}
	}

	/**
	 * Copies the parsed DFW values into the labels and seeds the part checkboxes from the firmware
	 * flags, then enables the transport controls that fit the file.
	 */
	private void setupGuiDFW() {
		this.setElementText(this.mJxElementInputLoadFile, this.mDfwFile.getName());
		this.setElementText(this.mJxElementLblDevice, this.mFirmwareData.deviceName);
		this.setElementText(this.mJxElementLblSwRelease, this.mFirmwareData.release);
		this.setElementText(this.mJxElementLblBootVersion, this.mFirmwareData.releaseBoot);
		this.setElementText(this.mJxElementLblPID, this.mFirmwareData.pid);
		this.setElementCheck(this.mJxElementInputCheckPID, this.mFirmwareData.checkPid);
		this.setElementCheck(this.mJxElementInputCheckBoot, this.mFirmwareData.sendBoot);
		this.setElementCheck(this.mJxElementInputCheckApp, this.mFirmwareData.sendApplication);
		this.setElementCheck(this.mJxElementInputCheckAppEth, this.mFirmwareData.sendImageBin);
		this.setElementCheck(this.mJxElementInputCheckBackupEth, this.mFirmwareData.sendBackupImageBin);

		// For linear firmware the block counts override the seeded flags: with no boot blocks the
		// boot checkbox is disabled and cleared and mIsBootUpgraded is false; with no application
		// blocks the same happens to the application checkbox and mIsAppUpgraded.
		if (this.mFirmwareData.linear) {
			if (this.mFirmwareData.getBootNumBlock() > 0) {
				this.enableElement(this.mJxElementInputCheckBoot);
				this.setElementCheck(this.mJxElementInputCheckBoot, true);
			} else {
				this.disableElement(this.mJxElementInputCheckBoot);
				this.setElementCheck(this.mJxElementInputCheckBoot, false);
				this.mIsBootUpgraded = false;
			}

			if (this.mFirmwareData.getApplicationNumBlock() > 0) {
				this.enableElement(this.mJxElementInputCheckApp);
				this.setElementCheck(this.mJxElementInputCheckBoot, false);
			} else {
				this.disableElement(this.mJxElementInputCheckApp);
				this.setElementCheck(this.mJxElementInputCheckApp, false);
				this.mIsAppUpgraded = false;
			}
		}
		// The Usb recovery option is removed here as well, because setupGuiZIP adds it for a zip
		// file and the port select is not rebuilt between loads.
		this.mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement -> {
			String tempPortString = optionElement.attributeValue("value");
			if (tempPortString.equals("Usb")) {
				//RECOVERY PORT is available for ZIP file format only
				this.mJxElementSelectPort.removeChild(optionElement);
			}
		});

		this.enableElement(this.mJxElementSelectPort);
		this.enableElement(this.mJxElementBtnUpgradeViaUSB);
		this.enableElement(this.mJxElementBtnUpgradeViaRS232STD);
		this.enableElement(this.mJxElementBtnUpgradeViaRS232NonSTD);

		// DFX packages enable both Ethernet buttons, and each image checkbox only when the package
		// holds that image; plain DFW enables local Ethernet only, leaving the remote button and
		// image checkboxes disabled.
		if (this.mFirmwareData.isDFX) {
			this.enableElement(this.mJxElementSelectHost);
			this.enableElement(this.mJxElementInputHost);
			this.enableElement(this.mJxElementBtnUpgradeViaEth);
			this.enableElement(this.mJxElementBtnRemoteUpgradeViaEth);
			if (this.mFirmwareData.dfxReader.getFileImageBin() != null) {
				this.enableElement(this.mJxElementInputCheckAppEth);
			} else {
				this.disableElement(this.mJxElementInputCheckAppEth);
			}
			if (this.mFirmwareData.dfxReader.getFileBackupBin() != null) {
				this.enableElement(this.mJxElementInputCheckBackupEth);
			} else {
				this.disableElement(this.mJxElementInputCheckBackupEth);
			}
		} else {
			this.enableElement(this.mJxElementSelectHost);
			this.enableElement(this.mJxElementInputHost);
			this.enableElement(this.mJxElementBtnUpgradeViaEth);
			this.disableElement(this.mJxElementBtnRemoteUpgradeViaEth);
			this.disableElement(this.mJxElementInputCheckAppEth);
			this.disableElement(this.mJxElementInputCheckBackupEth);
		}
	}

	/**
	 * S37 files fill only the file name, release, PID and PID checkbox, and enable the port select
	 * and RS232 button.
	 */
	private void setupGuiS37() {

		this.setElementText(this.mJxElementInputLoadFile, this.mDfwFile.getName());
		this.setElementText(this.mJxElementLblSwRelease, this.mS37FirmwareData.release);
		this.setElementText(this.mJxElementLblPID, this.mS37FirmwareData.pid);
		this.setElementCheck(this.mJxElementInputCheckPID, this.mS37FirmwareData.checkPid);
		this.mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement -> {
			String tempPortString = optionElement.attributeValue("value");
			if (tempPortString.equals("Usb")) {
				//RECOVERY PORT is available for ZIP file format only
				this.mJxElementSelectPort.removeChild(optionElement);
			}
		});

		this.enableElement(this.mJxElementSelectPort);
		this.enableElement(this.mJxElementBtnUpgradeViaRS232STD);
	}

	/**
	 * SWU has no parsed data to show beyond the file name; it enables the serial button and the
	 * local Ethernet controls.
	 */
	private void setupGuiSWU() {
		this.setElementText(this.mJxElementInputLoadFile, this.mDfwFile.getName());
		this.enableElement(this.mJxElementSelectPort);
		this.enableElement(this.mJxElementBtnUpgradeViaRS232STD);
		this.enableElement(this.mJxElementSelectHost);
		this.enableElement(this.mJxElementInputHost);
		this.enableElement(this.mJxElementBtnUpgradeViaEth);
	}

	/**
	 * The RS232 button is relabelled as the package upgrade button, and the Usb recovery option is
	 * removed then added again, so repeated zip loads leave one recovery option.
	 */
	private void setupGuiZIP() {
		this.setElementText(this.mJxElementInputLoadFile, this.mDfwFile.getName());
		this.setElementText(this.mJxElementLblDevice, this.mZipFirmwareData.deviceName);
		this.mJxDocElement.findElementById("btnFWUUpgradeViaRS232STD").ifPresent(btnElement -> {
			btnElement.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_UPGRADE_BUTTON"));
		});
		//Remove the recovery port option before adding it again
		this.mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement -> {
			String tempPortString = optionElement.attributeValue("value");
			if (tempPortString.equals("Usb")) {
				//RECOVERY PORT is available for ZIP file format only
				this.mJxElementSelectPort.removeChild(optionElement);
			}
		});

		//Add recovery port option
		this.addSelectOption(this.mJxElementSelectPort, "Usb", LRes.getString("FIRMWARE_UPGRADE_LBL_RECOVERY_PORT"), false);

		this.enableElement(this.mJxElementSelectPort);
		this.enableElement(this.mJxElementBtnUpgradeViaRS232STD);
	}

	/**
	 * Dispatches on usingFWFileType; loadFirmwareFile calls it after refreshGUI, and the S37, SWU
	 * and ZIP variants read only the file name and their own data field.
	 */
	private void setupGUI() throws Exception {
		String fileType = this.usingFWFileType();
		switch (fileType) {
			case "DFW":
				this.setupGuiDFW();
				break;
			case "S37":
				this.setupGuiS37();
				break;
			case "ZIP":
				this.setupGuiZIP();
				break;
			case "SWU":
				this.setupGuiSWU();
				break;
		}
	}

	/**
	 * Builds a row div shaped like the page's static rows: a right-aligned label column and a
	 * checkbox column whose checkbox id is inputFWUCheck plus id. The protocol attribute lets
	 * later refreshGuiDFW passes treat it like static rows.
	 */
	private Element createNewElement(String id, String text, String protocol) {
		Element elmNewUF = this.mJxDocument.createElement("div");
		elmNewUF.putAttribute("*ngIf", "developerMode");
		elmNewUF.putAttribute("class", "form-group row d-flex align-items-center");
		elmNewUF.putAttribute("protocol", protocol);
		Element elmNewDivLbl = this.mJxDocument.createElement("div");
		elmNewDivLbl.putAttribute("class", "col-4 col-form-label text-right");
		Element elmLbl = this.mJxDocument.createElement("label");
		elmLbl.textContent(text);
		elmNewDivLbl.appendChild(elmLbl);
		Element elmNewDivInput = this.mJxDocument.createElement("div");
		elmNewDivInput.putAttribute("class", "col-8");
		Element elmInput = this.mJxDocument.createElement("input");
		elmInput.putAttribute("type", "checkbox");
		elmInput.putAttribute("value", "");
		elmInput.putAttribute("id", "inputFWUCheck" + id);
		elmNewDivInput.appendChild(elmInput);
		elmNewUF.appendChild(elmNewDivLbl);
		elmNewUF.appendChild(elmNewDivInput);
		return elmNewUF;
	}

	/**
	 * Finds the direct child of parent that contains element, by searching each child for
	 * element's id; returns null when either argument is null or no child contains it. The
	 * printing is diagnostic output only.
	 */
	private Node getChildNodeByElement(Element parent, Element element) {
		if (parent == null || element == null) return null;
		for (Node node : parent.children()) {
			System.out.print("node.xPath = " + node.xPath());
			System.out.print("elem.xPath = " + element.xPath());
			if (node.findElementById(element.attributeValue("id")).isPresent()) {
				System.out.print("return " + node.xPath());
				return node;
			}
		}
		System.out.print("return NULL");
		return null;
	}

	private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/**
	 * Buttons, recognised by button in their XPath, get the plain outline class, and the disabled
	 * attribute is removed. isElementEnable reads only that attribute, and the click handlers
	 * check it before acting.
	 */
	private void enableElement(Element element) {
		if (element == null) return;
		String xPath = element.xPath();
		if (xPath.contains("button")) {
			element.putAttribute("class", "btn btn-outline-warning btn-lg");
		}
		element.removeAttribute("disabled");
	}

	/**
	 * Mirror of enableElement: buttons get the disabled class, and every element gets an empty
	 * disabled attribute, which isElementEnable reports as disabled.
	 */
	private void disableElement(Element element) {
		if (element == null) return;
		String xPath = element.xPath();
		if (xPath.contains("button")) {
			element.putAttribute("class", "btn btn-outline-warning btn-lg disabled");
		}
		element.putAttribute("disabled", "");
	}

	/**
	 * An element counts as enabled when it exists and lacks the disabled attribute; its class is
	 * not consulted.
	 */
	private boolean isElementEnable(Element element) {
		if (element == null) return false;
		boolean isDisabled = element.hasAttribute("disabled");
		return !isDisabled;
	}

	/**
	 * Writes the value of a text input or the text of a label, chosen from the XPath and the type
	 * attribute; other element kinds and null text leave the element as it was, so a null firmware
	 * field keeps the text shown before.
	 */
	private void setElementText(Element element, String text) {
		if (element == null || text == null) return;
		String xPath = element.xPath();
		if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
			((InputElement) element).value(text);
		} else if (xPath.contains("label")) {
			element.textContent(text);
		}
	}

	/**
	 * Reads the same two kinds setElementText writes; anything else, or a null element, yields an
	 * empty string, which the Ethernet starters treat as no host typed.
	 */
	private String getElementText(Element element) {
		if (element == null) return "";
		String text = "";
		String xPath = element.xPath();
		if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
			text = ((InputElement) element).value();
		} else if (xPath.contains("label")) {
			text = element.textContent();
		}
		return text;
	}

	/**
	 * Looks the checkbox up by id and sets it; does nothing before the page is loaded or when the
	 * id is absent.
	 */
	private void setElementCheck(String elementId, boolean isCheck) {
		if (this.mJxDocElement == null) return;
		this.mJxDocElement.findElementById(elementId).ifPresent(consumer -> {
			this.setElementCheck(consumer, isCheck);
		});
	}

	/**
	 * Acts only on input elements of type checkbox; any other element is left unchanged.
	 */
	private void setElementCheck(Element element, boolean isCheck) {
		if (element == null) return;
		String xPath = element.xPath();
		if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("checkbox")) {
			if (isCheck) {
				((InputElement) element).check();
			} else {
				((InputElement) element).uncheck();
			}
		}
	}

	/**
	 * Resolves the id in the loaded page and delegates to the element overload; returns false
	 * before the page is loaded.
	 */
	private boolean getElementCheck(String elementId) {
		if (this.mJxDocElement == null) return false;
		Optional<Element> elm = this.mJxDocElement.findElementById(elementId);
		if (elm == null) return false;
		return this.getElementCheck(elm.get());
	}

	/**
	 * True only for a checked checkbox input; any other element, or null, yields false.
	 */
	private boolean getElementCheck(Element element) {
		if (element == null) return false;
		String xPath = element.xPath();
		if (xPath.contains("input")) {
			InputElement inputElm = (InputElement) element;
			if (inputElm.isCheckbox()) {
				return inputElm.isChecked();
			}
		}
		return false;
	}

	/**
	 * Appends an option with the given value and text to a select; when defaultSelection is true
	 * it is selected, which replaces the select's current choice.
	 */
	private void addSelectOption(Element element, String val, String text, Boolean defaultSelection) {
		if (element == null) return;
		SelectElement selectElement = (SelectElement) element;
		OptionElement opt = (OptionElement) this.mJxDocument.createElement("option");
		opt.putAttribute("value", val);
		opt.textContent(text);
		selectElement.appendChild(opt);
		if (defaultSelection) {
			opt.select();
		}
	}


	/**
	 * Records the selected option's value in currentSelectedPort_FWU. For zip files the baud-rate
	 * row is shown only when the option's value equals its text, true for a plain COM3 option but
	 * not for one relabelled with a detected device's name, so only undetected ports ask for a
	 * baud rate.
	 */
	private void selectPortOptionClick()
	{
		try {
			SelectElement selectElement = (SelectElement) this.mJxElementSelectPort;
			selectElement.options().forEach(optionElement -> {
				try {
					if (optionElement.isSelected()) {
						String val = optionElement.attributeValue("value");
						String text = optionElement.textContent();
						this.currentSelectedPort_FWU = val;

						if (this.usingFWFileType().equals("ZIP")) {
							if (val.equals(text)) {
								this.mJxDocElement.findElementById("divFWUBaudrate").ifPresent(divSelectBaudrateElement -> {
									divSelectBaudrateElement.putAttribute("class", "form-group row d-flex align-items-center");
									divSelectBaudrateElement.putAttribute("style", "display");
								});
							} else {
								this.mJxDocElement.findElementById("divFWUBaudrate").ifPresent(divSelectBaudrateElement -> {
									divSelectBaudrateElement.putAttribute("style", "display:none");
									divSelectBaudrateElement.putAttribute("class", "hidden");
								});
							}
						}
					}
				} catch (Exception e1) {
					System.out.println(e1);
				}
			});
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Starts a search on one port and blocks the calling thread, polling every 500 ms, until the
	 * search reports finished; the shared flag is then reset to false so the next search waits
	 * again. Matches are recorded in mPortnameToDevId; the port select itself is left as it is.
	 */
	private void startSearchOnSinglePort(String port) {
		LinkedHashMap<String, DeviceId> mDetectedDevIdList_FWU = DeviceConnectionDetectAndMonitor.searchSinglePort_FWU(port);
		while (!DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		for (int i = 0; i < ConnectionLine.portNames.length; i++) {
			String portSelectDisplay = ConnectionLine.portNames[i];
			Boolean defaultSelection = false;
			if (mDetectedDevIdList_FWU != null && mDetectedDevIdList_FWU.size() > 0) {
				for (int j = 0; j < mDetectedDevIdList_FWU.size(); j++) {
					List<DeviceId> hashToList = new ArrayList<>(mDetectedDevIdList_FWU.values());
					DeviceId id = hashToList.get(0);
					if (portSelectDisplay.contentEquals(id.getPortName())) {
						portSelectDisplay = id.getNameAndConnection();
						defaultSelection = true;
						mPortnameToDevId.put(ConnectionLine.portNames[i], id);
					}
				}
			}

		}

		DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = false;
	}

	/**
	 * Builds the ConfigRepository directory path under the application data path, with backslashes
	 * turned into forward slashes before the fixed suffix is appended.
	 */
	private String getConfigRepositoryPath() {
		String path = AppDataProps.get().getAppDataPath().replace("\\", "/");
		path = path.concat("/datalogic-aladdin/assets/data/ConfigRepository/");
		log.debug("path: " + path);
		return path;

	}

	/**
	 * True when the ConfigRepository directory has an entry whose name equals the given name
	 * ignoring case; false when the directory does not exist.
	 */
	private boolean checkConfigFirmwareExisted(String deviceNameInRepository) {
		File file = new File(getConfigRepositoryPath());
		boolean exists = file.exists();
		if (exists) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				if (children[i].equalsIgnoreCase(deviceNameInRepository))
					return true;
			}
		}
		return false;
	}

	/**
	 * Activates the HID finder with callbacks that publish or clear mPidHidString, then suspends
	 * it at once; startUSBHID resumes it, and upgradeBlock and closePage suspend it again. A
	 * failure is shown to the user.
	 */
	private void initHID() {
		try {
			this.mUsbHIDTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
				public void hidFound(String pid) {
					log.debug("hidFound: " + pid);
					FirmwareUpgradePage.this.mPidHidString = pid;
				}

				public void hidLose() {
					log.debug("hidLose");
					FirmwareUpgradePage.this.mPidHidString = null;
				}
			});
			this.mUsbHIDTask.setSuspendFind(true);
		} catch (Exception t) {
			JException.showException(t);
		}
	}

	/**
	 * Discovers hosts on a background thread; each round tries TCP, UDP and mDNS searches and adds
	 * results to the host select. The thread ends after the first round in which TCP or UDP
	 * returned anything, or once mIsIpScanning is cleared; otherwise it retries after one second.
	 */
	private void scanIp() {
		Thread scanSocketTask = new Thread() {
			public void run() {
				try {
					while (FirmwareUpgradePage.this.mIsIpScanning) {
						boolean bExit = false;
						List<String> ipList = new ArrayList<>();
						HHRSocket.searchSyncByTCPSocket(ipList);
						if (!ipList.isEmpty()) {
							for (String ip : ipList) {
								// TCP results starting with 0. are skipped; any other result
								// clears mIsIpScanning and is added to the host select.
								if (!ip.startsWith("0.")) {
									FirmwareUpgradePage.this.mIsIpScanning = false;
									System.out.println("[scanIP] ip: " + ip);
									if (FirmwareUpgradePage.this.mJxElementSelectHost != null) {
										FirmwareUpgradePage.this.addSelectOption(FirmwareUpgradePage.this.mJxElementSelectHost, ip, ip, false);
									}
								}
							}
							bExit = true;
						}
						List<String> udpInfoList = new ArrayList<>();
						HHRSocket.searchSyncByUDPSocket(udpInfoList);
						if (!udpInfoList.isEmpty()) {
							for (String info : udpInfoList) {
								// UDP entries are colon-separated; only those whose first field
								// equals constSubservice1 are used, with the second field passed
								// to HHRSocket.getIp to get the address added.
								String[] params = info.split(":");
								if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
									String ip = HHRSocket.getIp(params[1]);
									if (FirmwareUpgradePage.this.mJxElementSelectHost != null) {
										FirmwareUpgradePage.this.addSelectOption(FirmwareUpgradePage.this.mJxElementSelectHost, ip, ip, false);
									}
								}
							}
							bExit = true;
						}
						List<String> mDNSInfoList = new ArrayList<String>();
						List<DeviceId> mDNSInfoListUpdated = new ArrayList<DeviceId>();
						HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
						if (mDNSInfoList.isEmpty()) {
							System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
						} else {
							for (String ip : mDNSInfoList) {
								// Only the mDNS results are checked against mSelectHostList before
								// adding, and each added one is recorded there.
								if (FirmwareUpgradePage.this.mJxElementSelectHost != null && FirmwareUpgradePage.this.mSelectHostList != null) {
									if (!FirmwareUpgradePage.this.mSelectHostList.contains(ip)) {
										FirmwareUpgradePage.this.addSelectOption(FirmwareUpgradePage.this.mJxElementSelectHost, ip, ip, false);
										FirmwareUpgradePage.this.mSelectHostList.add(ip);
									}
								}
							}
						}

						if (mDNSInfoListUpdated.isEmpty()) {
							System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
						} else {
							String ip;
							for (DeviceId id : mDNSInfoListUpdated) {
								ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
								if (ip != null && null != FirmwareUpgradePage.this.mJxElementSelectHost && FirmwareUpgradePage.this.mSelectHostList != null) {
									if (!FirmwareUpgradePage.this.mSelectHostList.contains(ip)) {
										FirmwareUpgradePage.this.addSelectOption(FirmwareUpgradePage.this.mJxElementSelectHost, ip, ip, false);
										FirmwareUpgradePage.this.mSelectHostList.add(ip);
									}
								}
							}

						}
						if (bExit) {
							return;
						}
						Thread.sleep(1000);
					}

				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		};
		scanSocketTask.start();
	}

	/**
	 * True when mPortString begins with ETHERNET; the linear routines use it to demand a PID after
	 * reset and, in the extended routine, to close the connection at the end.
	 */
	private boolean isETH() {
		return this.mPortString.startsWith("ETHERNET");
	}

	/**
	 * Upgrades over the network: it checks the device over a command connection, uploads the DFX
	 * package's backup image, main image and S37 file by FTP, then waits for the device to report
	 * the outcome. It reads mFirmwareData.dfxReader, and setupGuiDFW enables this button only for
	 * DFX files.
	 */
	private void startETHRemote() {
		this.mSelectedPortType = PORT_TYPE.ETHERNET_REMOTE;
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mIsIpScanning = false;
				FirmwareUpgradePage.this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				try {
					// A typed host takes priority; when the text box is empty the selected host
					// option is used instead, passed through HHRSocket.getIp.
					FirmwareUpgradePage.this.mIPString = FirmwareUpgradePage.this.getElementText(FirmwareUpgradePage.this.mJxElementInputHost);
					if (FirmwareUpgradePage.this.mIPString.isEmpty()) {
						SelectElement selectElement = (SelectElement) FirmwareUpgradePage.this.mJxElementSelectHost;
						selectElement.options().forEach(optionElement -> {
							if (optionElement.isSelected()) {
								FirmwareUpgradePage.this.mIPString = optionElement.attributeValue("value");
								FirmwareUpgradePage.this.mIPString = HHRSocket.getIp(FirmwareUpgradePage.this.mIPString);
							}
						});
					}
					if (StringUtils.isEmpty(FirmwareUpgradePage.this.mIPString)) {
						if (!FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
							ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
							JOptionPane.showMessageDialog(FirmwareUpgradePage.this.mJDialogMain, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), FirmwareUpgradePage.this.mJDialogMain.getTitle(), JOptionPane.WARNING_MESSAGE);
						}
						return null;
					}

					String connectionLine = HHRSocket.getConnectionLineByIp(FirmwareUpgradePage.this.mIPString);
					Connection con = Connection.get(connectionLine);
					Thread.sleep(1000);
					// The PID argument is 0 when PID checking is off, otherwise the firmware PID
					// without its 0x or 0X prefix; for pid 0x1A2B the enable command becomes
					// $e11A2B.
					String pidToCheck = "0";
					if (FirmwareUpgradePage.this.mFirmwareData.checkPid) {
						pidToCheck = FirmwareUpgradePage.this.mFirmwareData.pid;
						pidToCheck = pidToCheck.replace("0x", "");
						pidToCheck = pidToCheck.replace("0X", "");
					}
					// $S must get a reply starting with $>, and so must the $e1 command; when the
					// second fails, $R is sent before aborting. Both failures stop through
					// stopUpgrade, whose exception the catch below shows.
					con.sendReceive("$+$!");
					String rx = con.sendReceive("$S");
					if (rx == null || !rx.startsWith("$>")) {
						ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
						FirmwareUpgradePage.this.stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + FirmwareUpgradePage.this.mFirmwareData.pid);
						return null;
					}
					rx = con.sendReceive("$e1" + pidToCheck);
					if (rx == null || !rx.startsWith("$>")) {
						rx = con.sendReceive("$R");
						ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
						FirmwareUpgradePage.this.stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + FirmwareUpgradePage.this.mFirmwareData.pid);
						return null;
					}
					con.close();
					Thread.sleep(1000);

					// FTP credentials come from application resources under usernameFTP and
					// passwordFTP; the three files are uploaded to the FTP root in backup, image,
					// S37 order.
					String user = ARes.getString("usernameFTP", "");
					String password = ARes.getString("passwordFTP", "");

					FTPUploader ftpUploader = new FTPUploader(FirmwareUpgradePage.this.mIPString, user, password);
					ftpUploader.uploadFile(FirmwareUpgradePage.this.mFirmwareData.dfxReader.getFileBackupBin(), FirmwareUpgradePage.this.mFirmwareData.dfxReader.getNameBackupBin(), "");
					ftpUploader.uploadFile(FirmwareUpgradePage.this.mFirmwareData.dfxReader.getFileImageBin(), FirmwareUpgradePage.this.mFirmwareData.dfxReader.getNameImageBin(), "");
					ftpUploader.uploadFile(FirmwareUpgradePage.this.mFirmwareData.dfxReader.getFileS37(), FirmwareUpgradePage.this.mFirmwareData.dfxReader.getNameS37(), "");
					ftpUploader.disconnect();

					FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_WAIT_RESTART_FIRMWARE_LABEL"));
					boolean ok = true;
					con = Connection.get(connectionLine);
					long time = System.currentTimeMillis();
					// Polls the reopened connection every 250 ms for up to 240000 ms, four
					// minutes: $P means success and $F failure. A timeout or a stopped monitor
					// leaves ok false, and no result dialog appears when the user stopped the
					// monitor.
					long timeout = 240000;
					ok = false;
					while ((System.currentTimeMillis() - time < timeout) && !FirmwareUpgradePage.this.mProgressMonitor.isStopped() && !ok) {
						String response = con.sendReceive((String) null);
						if (response != null) {
							if (response.equals("$P")) {
								ok = true;
								break;
							} else if (response.equals("$F")) {
								ok = false;
								break;
							}
						}
						Thread.sleep(250);
					}
					con.close();
					if (!FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
						if (ok) {
							JOptionPane.showMessageDialog(FirmwareUpgradePage.this.mJDialogMain, LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"), FirmwareUpgradePage.this.mJDialogMain.getTitle(), JOptionPane.INFORMATION_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(FirmwareUpgradePage.this.mJDialogMain, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"), FirmwareUpgradePage.this.mJDialogMain.getTitle(), JOptionPane.ERROR_MESSAGE);
						}
					}
				} catch (Exception x) {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					// The return in finally makes the worker always finish with null, after any
					// exception has already been shown by the catch.
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					return null;
				}
			}
		};
		worker.start();
	}

	/**
	 * Resolves a host, checks that it answers, falls back to a recovery address when it does not,
	 * and runs startUpgrade over the resulting network connection line with ethernet set to true.
	 */
	private void startETH() {
		this.mSelectedPortType = PORT_TYPE.ETHERNET;
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				try {
					FirmwareUpgradePage.this.mIsIpScanning = false;

					boolean withReset = true;
					FirmwareUpgradePage.this.mIPString = FirmwareUpgradePage.this.getElementText(FirmwareUpgradePage.this.mJxElementInputHost);
					// A typed host with a port is rewritten for the connection-line format, so
					// host:1234 becomes host_port_1234.
					if (FirmwareUpgradePage.this.mIPString.contains(":")) {
                        FirmwareUpgradePage.this.mIPString = FirmwareUpgradePage.this.mIPString.replace(":", "_port_");
                    }

					if (FirmwareUpgradePage.this.mIPString.isEmpty()) {
						SelectElement selectElement = (SelectElement) FirmwareUpgradePage.this.mJxElementSelectHost;
						selectElement.options().forEach(optionElement -> {
							if (optionElement.isSelected()) {
								FirmwareUpgradePage.this.mIPString = optionElement.attributeValue("value");
								FirmwareUpgradePage.this.mIPString = HHRSocket.getIp(FirmwareUpgradePage.this.mIPString);
							}
						});
					}

					System.out.print("[startETH] ip = " + FirmwareUpgradePage.this.mIPString);

					FirmwareUpgradePage.this.mUsedIPString = FirmwareUpgradePage.this.mIPString;
					if (!StringUtils.isEmpty(FirmwareUpgradePage.this.mUsedIPString)) {
						try {
							FirmwareUpgradePage.this.mPortString = HHRSocket.getConnectionLineByIp(FirmwareUpgradePage.this.mUsedIPString);

							Connection c;
							// DFW files open the connection with false and are probed with $+$!;
							// an empty reply, or any exception while connecting, clears
							// mUsedIPString and sends the flow into recovery. Other file types are
							// only opened and closed.
							if (FirmwareUpgradePage.this.usingFWFileType().contentEquals("DFW")) {
								c = Connection.get(FirmwareUpgradePage.this.mPortString, false);
							} else {
								c = Connection.get(FirmwareUpgradePage.this.mPortString, true);
							}
							if (FirmwareUpgradePage.this.usingFWFileType().contentEquals("DFW")) {
								Thread.sleep(1000);
								String resp = c.sendReceive("$+$!");
								if (StringUtils.isEmpty(resp)) {
									FirmwareUpgradePage.this.mUsedIPString = "";
								}
							}

							c.close();
						} catch (Exception x) {
							log.debug(x.getMessage());
							FirmwareUpgradePage.this.mUsedIPString = "";
						}
					}

					// Recovery, skipped for SWU: withReset becomes false and a static address from
					// application resources is probed with ECHO_B frames every 50 ms for up to
					// 50000 ms; the first reply from which DeviceFrame.getPID extracts a PID makes
					// that address the target.
					if (StringUtils.isEmpty(FirmwareUpgradePage.this.mUsedIPString) && !FirmwareUpgradePage.this.usingFWFileType().contentEquals("SWU")) {
						withReset = false;
						FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_ETH_RECOVER"));

						long time = System.currentTimeMillis();
						long timeout = 50000;
						String staticIp = ARes.getString("staticIpAddress", "192.168.187.31");
						String conLine = HHRSocket.getConnectionLineByIp(staticIp);
						log.debug("test connection to " + staticIp);
						while ((System.currentTimeMillis() - time < timeout) && !FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
							try {
								Connection con = HHRSocket.getHHRSocket(conLine, 100);
								con.sendBytes(HostFrame.ECHO_B);
								byte[] b = con.receive();
								if (b.length > 0) {
									byte[] pid = DeviceFrame.getPID(b);
									if (pid != null) {
										FirmwareUpgradePage.this.mUsedIPString = staticIp;
										break;
									}
								}
							} catch (Exception x) {
								log.error(x.getMessage());
							}
							Thread.sleep(50);
						}
					}

					// With still no host, a warning is shown unless the user already stopped the
					// monitor, and the worker ends.
					if (StringUtils.isEmpty(FirmwareUpgradePage.this.mUsedIPString)) {
						if (!FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
							ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
							JOptionPane.showMessageDialog(FirmwareUpgradePage.this.mJDialogMain, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), FirmwareUpgradePage.this.mJDialogMain.getTitle(), JOptionPane.WARNING_MESSAGE);
						}
						return null;
					}

					FirmwareUpgradePage.this.mPortString = HHRSocket.getConnectionLineByIp(FirmwareUpgradePage.this.mUsedIPString);
					// A missing connection line, or one containing SELECT in any case, is rejected
					// with an exception shown by the catch.
					if (FirmwareUpgradePage.this.mPortString == null || FirmwareUpgradePage.this.mPortString.isEmpty() || FirmwareUpgradePage.this.mPortString.toUpperCase().contains("SELECT")) {
						throw new Exception("Please select a port connection !");
					}

					System.out.print("[startETH] mPortString = " + FirmwareUpgradePage.this.mPortString);
					// Network upgrades pass usb false and ethernet true, with reset only when the
					// device answered at its own address before recovery.
					FirmwareUpgradePage.this.startUpgrade(false, withReset, true);

				} catch (Exception x) {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					return null;
				}
			}
		};
		worker.start();
	}

	/**
	 * Same port resolution as startRS232STD, but it shows the non-standard RS232 help text and
	 * calls startUpgrade with withReset false, so the linear routine skips both the reset command
	 * and autodetection.
	 */
	private void startRS232NonSTD() {
		this.mSelectedPortType = PORT_TYPE.RS232_NON_STD;
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mIsIpScanning = false;
				FirmwareUpgradePage.this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_NORS232_HELP"));
				try {
					SelectElement selectElement = (SelectElement) FirmwareUpgradePage.this.mJxElementSelectPort;
					selectElement.options().forEach(optionElement -> {
						if (optionElement.isSelected()) {
							FirmwareUpgradePage.this.mPortString = optionElement.attributeValue("value");
						}
					});
					if (FirmwareUpgradePage.this.mPortString == null || FirmwareUpgradePage.this.mPortString.isEmpty() || FirmwareUpgradePage.this.mPortString.toUpperCase().contains("SELECT")) {
						throw new Exception("Please select a port connection !");
					}
					FirmwareUpgradePage.this.startUpgrade(false, false, false);

				} catch (Exception x) {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					return null;
				}
			}
		};
		worker.start();
	}

	/**
	 * Sends a command over the selected port at 115200 8N1, $S,i when isMuseo is set and $?#G1
	 * otherwise, then polls every 500 ms for the HID finder to report a PID and runs startUpgrade
	 * as a USB upgrade with reset; stopping the monitor ends the wait.
	 */
	private void startUSBCOM() {
		this.mSelectedPortType = PORT_TYPE.USB_COM;
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mIsIpScanning = false;
				FirmwareUpgradePage.this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				try {
					FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_USBCOM_WAIT_HID"), 0);

					String connectionLine = "RS232:" + FirmwareUpgradePage.this.mPortString + ":115200:N:8:1";
					Connection connection = Connection.get(connectionLine);
					String command = "";
					if (FirmwareUpgradePage.this.mFirmwareData.isMuseo) {
						command = "$S,i";
					} else {
						command = "$?#G1";
					}
					connection.sendReceive(command);

					while (FirmwareUpgradePage.this.mPidHidString == null) {
						if (FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
							return null;
						}
						Thread.sleep(500);
					}
					if (FirmwareUpgradePage.this.mPidHidString != null) {
						FirmwareUpgradePage.this.startUpgrade(true, true, false);
					}
				} catch (Exception x) {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					return null;
				}
			}
		};
		worker.start();
	}

	/**
	 * Takes the selected port option's value into mPortString and runs startUpgrade with reset on
	 * a worker; an empty value, the default option's, or one containing SELECT is rejected with a
	 * message.
	 */
	private void startRS232STD() {
		this.mSelectedPortType = PORT_TYPE.RS232_STD;

		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mIsIpScanning = false;
				FirmwareUpgradePage.this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				try {
					SelectElement selectElement = (SelectElement) FirmwareUpgradePage.this.mJxElementSelectPort;
					selectElement.options().forEach(optionElement -> {
						if (optionElement.isSelected()) {
							FirmwareUpgradePage.this.mPortString = optionElement.attributeValue("value");
						}
					});
					if (FirmwareUpgradePage.this.mPortString == null || FirmwareUpgradePage.this.mPortString.isEmpty() || FirmwareUpgradePage.this.mPortString.toUpperCase().contains("SELECT")) {
						throw new Exception("Please select a port connection !");
					}

					FirmwareUpgradePage.this.startUpgrade(false, true, false);
				} catch (Exception x) {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					return null;
				}
			}
		};
		worker.start();
	}

	/**
	 * Resumes the HID finder and blocks the calling thread in 500 ms steps until a DFW/DFX file is
	 * parsed, then waits on a worker for a HID PID before running startUpgrade as a USB upgrade
	 * with reset. The help text depends on the firmware: reset label, isMuseo cable-reset picture,
	 * or generic USB help.
	 */
	private void startUSBHID() {
		this.mIsIpScanning = false;
		this.mSelectedPortType = PORT_TYPE.USB_HID;
		this.mUsbHIDTask.setSuspendFind(false);
		while (this.mFirmwareData == null) {
			try {
				Thread.sleep(500);
			} catch (Exception x) {
				JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
			}
		}
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				try {
					if (StringUtils.isNotBlank(FirmwareUpgradePage.this.mFirmwareData.reset_label)) {
						FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP2"));
					} else if (FirmwareUpgradePage.this.mFirmwareData.isMuseo) {
						String helptext = LRes.getString("FIRMWARE_USB_CABLE_RESET_HELP");
						FirmwareUpgradePage.this.mProgressMonitor.img = new ImageIcon(JUtil.getFirmware_Upgrade());
						if (FirmwareUpgradePage.this.mPidHidString == null) {
							FirmwareUpgradePage.this.mProgressMonitor.setCurrent(helptext);
						}
						while (FirmwareUpgradePage.this.mPidHidString == null) {
							if (FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
								return null;
							}
							Thread.sleep(500);
						}
						// In the isMuseo branch the help monitor is stopped before startUpgrade,
						// whose upgrade routines open their own monitors.
						if (FirmwareUpgradePage.this.mPidHidString != null) {
							ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
							FirmwareUpgradePage.this.startUpgrade(true, true, false);
						}
						return null;
					} else {
						FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP"));
					}
					while (FirmwareUpgradePage.this.mPidHidString == null) {
						if (FirmwareUpgradePage.this.mProgressMonitor.isStopped()) {
							ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
							return null;
						}
						Thread.sleep(500);
					}
					FirmwareUpgradePage.this.startUpgrade(true, true, false);
				} catch (Exception x) {
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					ProgressUtil.stopMonitor(FirmwareUpgradePage.this.mProgressMonitor);
					FirmwareUpgradePage.this.mProgressMonitor = null;
					return null;
				}
			}
		};
		worker.start();
	}

	/**
	 * Upgrades a zip package by running the external BasicUpdater program and reading its console
	 * output, instead of going through startUpgrade. The port comes from the port select and is
	 * refused when any open device connection line contains it.
	 */
	private void startZipUSART() {
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				FirmwareUpgradePage.this.mIsIpScanning = false;
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(FirmwareUpgradePage.this.mJDialogMain, true, false);
				monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_OEM_WAIT_FW_UPGRADING"));

				Process process = null;
				boolean bIsOK = false;
				try {
					SelectElement selectElement = (SelectElement) FirmwareUpgradePage.this.mJxElementSelectPort;
					selectElement.options().forEach(optionElement -> {
						if (optionElement.isSelected()) {
							FirmwareUpgradePage.this.mPortString = optionElement.attributeValue("value");
							//Get display text
							FirmwareUpgradePage.this.mPortStringHtml = optionElement.textContent();
						}
					});
					if (FirmwareUpgradePage.this.mPortString == null || FirmwareUpgradePage.this.mPortString.isEmpty() || FirmwareUpgradePage.this.mPortString.toUpperCase().contains("SELECT")) {
						throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_SELECT_PORT_CONNECTION"));
					}
					//Check that the selected port is not already in use
					List deviceList = DeviceManagerList.get().getDeviceManagerList();
					int i = 0;
					while (i < deviceList.size()) {
						DeviceManager deviceManager = (DeviceManager) deviceList.get(i);
						Connection connection = deviceManager.getConnection();
						String connectionLine = connection.getConnectionLine();
						if (connectionLine.contains(FirmwareUpgradePage.this.mPortString)) {
							throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_CHECK_PORT_USING"));
						}
						++i;
					}

					boolean checkInputFWUPackageUpdate = false;
					if (FirmwareUpgradePage.this.mJxElementInputFWUPackageUpdate != null) {
						checkInputFWUPackageUpdate = FirmwareUpgradePage.this.getElementCheck(FirmwareUpgradePage.this.mJxElementInputFWUPackageUpdate);
					}
					// The command is BasicUpdater.exe in the working directory's BasicUpdater
					// folder, then -i and the port, an optional -b setting, -p and the package
					// path, and -t pkg for serial ports with package update checked.
					List<String> commandBasicUpdater = new ArrayList<String>();
					commandBasicUpdater.add(System.getProperty("user.dir") + "\\BasicUpdater\\BasicUpdater.exe");
					commandBasicUpdater.add("-i");
					commandBasicUpdater.add(FirmwareUpgradePage.this.mPortString);

					if (!FirmwareUpgradePage.this.mPortString.equals("Usb")) {
						// An option whose value equals its text is a port without a detected
						// device; its baud rate comes from the page's baud-rate select and is
						// passed followed by 8 0 1, for example 115200 8 0 1.
						if (FirmwareUpgradePage.this.mPortString.equals(FirmwareUpgradePage.this.mPortStringHtml)) {
							//Add baudrate option
							FirmwareUpgradePage.this.mJxDocElement.findElementById("selectFWUBaudrate").ifPresent(selectFWUBaudrateElement -> {
								SelectElement selectElementBaudrate = (SelectElement) selectFWUBaudrateElement;
								selectElementBaudrate.options().forEach(optionElement -> {
									if (optionElement.isSelected()) {
										FirmwareUpgradePage.this.mBaudrateHtml = optionElement.textContent();

										commandBasicUpdater.add("-b");
										commandBasicUpdater.add(FirmwareUpgradePage.this.mBaudrateHtml + " 8 0 1");
									}
								});
							});
						} else {
							//Get Current port connection infor
							if (FirmwareUpgradePage.this.mDetectedDevIdList != null) {
								for (int j = 0; j < FirmwareUpgradePage.this.mDetectedDevIdList.size(); j++) {
									List<DeviceId> listTmp = new ArrayList<>(FirmwareUpgradePage.this.mDetectedDevIdList.values());
									DeviceId id = listTmp.get(j);
									if (FirmwareUpgradePage.this.mPortString.contentEquals(id.getPortName())) {
										String portConnectionLine = id.getConnectionLine();
										// RS232:COM3:115200:N:8:1
										String[] portParameters = portConnectionLine.split(":");
										// Only a six-field connection line is used; its fields
										// supply rate, data bits, parity and stop bits, with
										// parity N, E and O passed as 0, 2 and 1.
										// RS232:COM3:115200:E:8:1 gives -b 115200 8 2 1, and the
										// first detected device on that port is used.
										if (portParameters.length == 6) {
											String baudrate = portParameters[2];
											String dataBit = portParameters[4];
											String parity = portParameters[3];//N: 0, E: 2, O: 1
											switch (parity) {
												case "N": parity = "0";break;
												case "E": parity = "2";break;
												case "O": parity = "1";break;
												default:parity = "0";break;
											}
											String stopBit = portParameters[5];
											baudrate = baudrate + " " + dataBit + " " + parity + " " + stopBit;
											commandBasicUpdater.add("-b");
											commandBasicUpdater.add(baudrate);
											break;
										}
									}
								}
							}
						}
					}
					if (FirmwareUpgradePage.this.mDfwFile == null) {
						throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_SELECT_FILE_FOR_UPGRADE"));
					}
					commandBasicUpdater.add("-p");
					commandBasicUpdater.add(FirmwareUpgradePage.this.mDfwFile.getAbsolutePath());
					if (!FirmwareUpgradePage.this.mPortString.equals("Usb") && checkInputFWUPackageUpdate) {
						commandBasicUpdater.add("-t");
						commandBasicUpdater.add("pkg");
					}

					System.out.println("Start Basic Updater to upgrade FW.");

					process = new ProcessBuilder(commandBasicUpdater).start();
					InputStream stdout = process.getInputStream();
					InputStreamReader stdoutReader = new InputStreamReader(stdout);
					BufferedReader reader = new BufferedReader(stdoutReader);

					OutputStream stdin = process.getOutputStream();
					OutputStreamWriter stdinWriter = new OutputStreamWriter(stdin);
					BufferedWriter writer = new BufferedWriter(stdinWriter);

					String line;
					boolean checkStopProgress = false;
					boolean bStopButton = false;
					// Reads the updater's output line by line until a success line, an error line,
					// or Stop on the monitor; each error phrase ends the loop by throwing with the
					// line as message, which the catch shows. The loop pauses 300 ms between
					// reads.
					while (!checkStopProgress) {
						line = null;
						if ((line = reader.readLine()) != null) {
							System.out.println(line);
							if (line.contains("Transferring")) {
								monitor.setCurrent(line.replace("Transferring", LRes.getString("UPGRADE_FIRMWARE_OEM_TRANSFERRING")));
							} else if (line.contains("Update successful")) {
								//Print message successful
								bIsOK = true;
								checkStopProgress = true;
							} else if (line.contains("Do you want to prefrom another update with the same package?")) {
								// The updater's offer to repeat the same package is declined by
								// writing N and a newline to its input and flushing it.
								writer.write("N\n");//Enter the new line
								writer.flush();
							} else if (line.toUpperCase().contains("FAILED")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Input package not found")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Generic error")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Transfer file error")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Updater execution error")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Unable to hook the bootloader")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Metadata parsing error")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Load archive error")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Rule checking error")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("The package is incompatible with the current device")) {
								checkStopProgress = true;
								throw new Exception(line);
							} else if (line.contains("Unknown Update result")) {
								checkStopProgress = true;
								throw new Exception(line);
								//When select wrong port, then can click option "Exit"
								//Error happen does not response any message
							} else if (line.toUpperCase().contains("EXIT")) {
								checkStopProgress = true;
								throw new Exception("Unknown Update result");
							} else {
								monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_OEM_WAIT_FW_UPGRADING"));
							}
						}
						bStopButton = monitor.isStopped();
						if (bStopButton) {
							checkStopProgress = true;
						}
						Thread.sleep(300);
					}
				} catch (Exception x) {
					JException.showException(FirmwareUpgradePage.this.mJDialogMain, x);
				} finally {
					// The updater process is destroyed on every exit path, including success and
					// Stop, and the monitor is then closed.
					if (process != null) {
						process.destroy();
					}
					ProgressUtil.stopMonitor(monitor);
				}

				// On success the user may keep the page open for another update or close it with
				// RET_OK; either way the IP-scanning flag is set true again afterwards.
				if (bIsOK) {
					FirmwareUpgradePage.this.mCompletedUpdate = true;
					String text = LRes.getString("UPGRADE_OK_FIRMWARE_LABEL");
					String title = FirmwareUpgradePage.this.mJDialogMain.getTitle();
					int selection = JOptionPane.showConfirmDialog(FirmwareUpgradePage.this.mJDialogMain, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (selection == 0) {
						//Continue update
					} else if (selection == 1) {
						FirmwareUpgradePage.this.doClose(RET_OK);
					}
				}

				FirmwareUpgradePage.this.mIsIpScanning = true;
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Upgrades the current macro block, chosen by whether its name contains APP or BOOT, through
	 * upgradeBlock, then advances the sequence and restarts the same transport for the next block.
	 * Exhausting the sequence closes with RET_OK; a failed block leaves the page open and the
	 * index unchanged.
	 */
	private void startUpgradeMacro(boolean usb, boolean withReset, boolean ethernet) throws Exception {
		boolean bIsOK = false;

		this.mIsBootUpgraded = false;
		this.mIsAppUpgraded = false;
		this.mIsEthAppUpgraded = false;
		this.mIsEthBackupUpgraded = false;
		this.mbCheckPid = false;


		String sBlock = this.getCurrentBlock();
		// When no sequence was set, runMacro's split leaves a single empty entry, so this branch
		// reports that there is nothing to upgrade and closes with RET_OK.
		if (sBlock == null || sBlock.isEmpty()) {
			JOptionPane.showConfirmDialog(this.mJDialogMain, "No block to upgrade, click OK to continue Macro Execution", this.mJDialogMain.getTitle(), -1, JOptionPane.INFORMATION_MESSAGE);
			this.doClose(RET_OK);
			return;
		}

		if (sBlock.toUpperCase().contains("APP")) {
			this.mIsAppUpgraded = true;
			// When a block name contains both APP and BOOT, the BOOT test runs second and so
			// decides mbCheckPid.
			this.mbCheckPid = this.msCheckBlockPIDs.toUpperCase().contains("APP");
		}

		if (sBlock.toUpperCase().contains("BOOT")) {
			this.mIsBootUpgraded = true;
			this.mbCheckPid = this.msCheckBlockPIDs.toUpperCase().contains("BOOT");
		}

		// upgradeBlock reads mFirmwareData, so macro blocks are upgraded only from DFW/DFX files.
		bIsOK = this.upgradeBlock(usb, withReset, ethernet);

		if (bIsOK) {
			sBlock = this.goToNextBlock();
			if (sBlock == null || sBlock.isEmpty()) {
				this.doClose(RET_OK);
				return;
			}

			//Continue to upgrade next block
			if (this.mSelectedPortType == PORT_TYPE.ETHERNET) {
				this.startETH();
			} else if (this.mSelectedPortType == PORT_TYPE.ETHERNET_REMOTE) {
				this.startETHRemote();
			} else if (this.mSelectedPortType == PORT_TYPE.RS232_NON_STD) {
				this.startRS232NonSTD();
			} else if (this.mSelectedPortType == PORT_TYPE.RS232_STD) {
				this.startRS232STD();
			} else if (this.mSelectedPortType == PORT_TYPE.USB_COM) {
				this.startUSBCOM();
			} else if (this.mSelectedPortType == PORT_TYPE.USB_HID) {
				this.startUSBHID();
			} else {
				this.doClose(RET_OK);
			}
		}

	}

	/**
	 * Entry point for DFW, S37 and SWU transfers once a transport has resolved its port: disables
	 * Close, chooses the parts to send, dispatches by file type and reports the result. Close is
	 * re-enabled by the finally blocks of upgradeBlock, upgradeS37 and upgradeSWU.
	 */
	private void startUpgrade(boolean usb, boolean withReset, boolean ethernet) throws Exception {
		try {
			boolean bIsOK = false;
			String text;
			String title = this.mJDialogMain.getTitle();

			// ===============================
			// Disable components
			// ===============================
			this.enableAction(false);

			if (this.mbIsMacroEnable) {
				this.startUpgradeMacro(usb, withReset, ethernet);
				return;
			}

			// Developer mode takes the parts and PID checking from the checkboxes; user mode
			// always sends only the application, with PID checking on.
			if (ChromiumEngine.getInstance().IsDeveloperMode()) {
				this.mIsBootUpgraded = this.getElementCheck(this.mJxElementInputCheckBoot);
				this.mIsAppUpgraded = this.getElementCheck(this.mJxElementInputCheckApp);
				this.mIsEthAppUpgraded = this.getElementCheck(this.mJxElementInputCheckAppEth);
				this.mIsEthBackupUpgraded = this.getElementCheck(this.mJxElementInputCheckBackupEth);
				this.mbCheckPid = this.getElementCheck(this.mJxElementInputCheckPID);
			} else {
				this.mIsBootUpgraded = false;
				this.mIsAppUpgraded = true;
				this.mIsEthAppUpgraded = false;
				this.mIsEthBackupUpgraded = false;
				this.mbCheckPid = true;
			}
			long startTime = System.nanoTime();
			// A ZIP file leaves bIsOK false here, since zip packages are upgraded by
			// startZipUSART.
			switch (this.usingFWFileType()) {
				case "DFW":
					bIsOK = this.upgradeBlock(usb, withReset, ethernet);
					break;
				case "S37":
					bIsOK = this.upgradeS37(usb, withReset, ethernet);
					break;
				case "SWU":
					bIsOK = this.upgradeSWU(usb, withReset, ethernet);
					break;
				case "ZIP":
					break;
			}
			long endTime = System.nanoTime();
			// The duration is measured in nanoseconds and logged in milliseconds by dividing by
			// 1000000, so 2500000000 ns logs 2500.
			long duration = (endTime - startTime);

			log.debug("Firmware update took " + (duration / 1000000) + " milliseconds.");

			if (bIsOK) {

				this.mCompletedUpdate = true;
				// Message choice: DFW over USB with usb_kbd set and isMuseo not set gets the HID
				// message; in developer mode a non-empty per-block status list is placed between
				// two fixed texts; otherwise the plain success text is used.
				if (this.usingFWFileType().equals("DFW") && !this.mFirmwareData.isMuseo && usb && this.mFirmwareData.usb_kbd) {
					//HID:->2D:
					text = LRes.getString("UPGRADE_OK_FIRMWARE_HID_LABEL");
				} else if (ChromiumEngine.getInstance().IsDeveloperMode() && this.mFirmwareData != null && this.mFirmwareData.blockUpgradeFinalStatus != null && !this.mFirmwareData.blockUpgradeFinalStatus.isEmpty()) {
					text = LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FIRST");
					for (int i = 0; i < this.mFirmwareData.blockUpgradeFinalStatus.size(); i++) {
						text += this.mFirmwareData.blockUpgradeFinalStatus.get(i);
					}
					text += LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_LAST");
				} else {
					text = LRes.getString("UPGRADE_OK_FIRMWARE_LABEL");
				}
				int selection = JOptionPane.showConfirmDialog(FirmwareUpgradePage.this.mJDialogMain, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				// Yes keeps the page open and re-parses the file, so the next run starts from
				// freshly read firmware data; No closes with RET_OK. The failure path below
				// re-parses in the same way.
				if (selection == JOptionPane.YES_OPTION) {
					try {
						switch (this.usingFWFileType()) {
							case "DFW":
								this.mFirmwareData = null;
								this.mFirmwareData = new FirmwareData(this.mDfwFile);
								break;
							case "S37":
								this.mS37FirmwareData = new S37FirmwareData(this.mDfwFile);
								break;
							case "SWU":
								this.mSWUFirmwareData = this.mDfwFile;
								break;
							case "ZIP":
								break;
						}
					} catch (Exception x) {
						x.printStackTrace();
					}
				} else if (selection == JOptionPane.NO_OPTION) {
					this.doClose(RET_OK);
                }
            } else {
				try {
					switch (this.usingFWFileType()) {
						case "DFW":
							this.mFirmwareData = null;
							this.mFirmwareData = new FirmwareData(this.mDfwFile);
							break;
						case "S37":
							this.mS37FirmwareData = new S37FirmwareData(this.mDfwFile);
							break;
						case "SWU":
							this.mSWUFirmwareData = this.mDfwFile;
							break;
						case "ZIP":
							break;
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
            }
        } finally {
            // The per-block status list is cleared after every run, so its entries do not show up
            // in the next success message.
            if (this.mFirmwareData != null && this.mFirmwareData.blockUpgradeFinalStatus != null) {
                //Clear error data for the next upgrade.
				this.mFirmwareData.blockUpgradeFinalStatus.clear();
			}
		}
	}

	/**
	 * Chooses the DFW routine by protocol: 1D-1.0 and 1D-1.0.1 use the linear HID, linear
	 * serial/network or 2D routine; 1D-1.1 and 1D-1.2 first apply page selections via
	 * validateFirmwarePages_1D11, then use the extended HID or serial routine; any other protocol
	 * is reported and the page closes with RET_OK.
	 */
	private boolean upgradeBlock(boolean usb, boolean withReset, boolean ethernet) throws Exception {
		boolean bIsOK = false;
		String text;
		String title = this.mJDialogMain.getTitle();


		try {
			this.mUsbHIDTask.setSuspendFind(true);
			if (this.mFirmwareData.protocol.contentEquals("1D-1.0") || this.mFirmwareData.protocol.contentEquals("1D-1.0.1")) {
				if (this.mFirmwareData.linear) {
					if (usb) {
						bIsOK = this.upgradeLinearHID();
					} else {
						bIsOK = this.upgradeLinear(withReset, ethernet);
					}
				} else {
					bIsOK = this.upgrade2D();
				}
			} else if (this.mFirmwareData.protocol.contentEquals("1D-1.1") || this.mFirmwareData.protocol.contentEquals("1D-1.2")) {
				if (usb) {
					this.validateFirmwarePages_1D11();
					bIsOK = this.upgradeLinearHID_1D11();
				} else {
					this.validateFirmwarePages_1D11();
					bIsOK = this.upgradeLinear_1D11(withReset, ethernet);
				}
			} else {
				text = "Protocol " + this.mFirmwareData.protocol + " is under contruction. ";
				JOptionPane.showConfirmDialog(this.mJDialogMain,
						text,
						title,
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE);
				this.doClose(RET_OK);
			}
		} catch (Throwable e) {

		} finally {
			//Enable elements
			this.enableAction(true);
			System.gc();
			// Clearing the HID PID and suspending the finder means the next USB upgrade waits for
			// a fresh device detection.
			this.mPidHidString = null;
			this.mUsbHIDTask.setSuspendFind(true);
		}
		return bIsOK;
	}

	/**
	 * Looks up the detected device for mPortString and runs the FRS or HHS S37 upgrader on it with
	 * a 100-step monitor. Ethernet and an unknown port both abort through stopUpgrade; that
	 * exception and any other are shown by the catch, and the return in finally makes the method
	 * report false instead of throwing.
	 */
	private boolean upgradeS37(boolean usb, boolean withReset, boolean ethernet) throws Exception {
		boolean bIsOK = false;
		UpgradeFirmwareS37 upgradeS37 = null;
		this.mS37FirmwareData.checkPid = this.mbCheckPid;
		this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, 100, false, 200, false, false);
		DeviceId devId = this.mPortnameToDevId.getOrDefault(this.mPortString, null);
		try {
			if (ethernet) {
				this.stopUpgrade("Firmware upgrade for S37 with ethernet is unimplemented.");
			} else {
				if (devId == null) {
					this.stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
				}
				if (devId.isFRS()) {
					upgradeS37 = new UpgradeFirmwareS37FRS(devId, this.mS37FirmwareData);
				} else {
					upgradeS37 = new UpgradeFirmwareS37HHS(devId, this.mS37FirmwareData);
				}
			}
			String deviceModel = devId.getModel();
			bIsOK = upgradeS37.upgrade(mProgressMonitor, this.mJDialogMain, deviceModel);
		} catch (Exception x) {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			JException.showException(this.mJDialogMain, x);
		} finally {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			//Enable elements
			this.enableAction(true);
			System.gc();
			this.mPidHidString = null;
			return bIsOK;
		}
	}

	/**
	 * Finds the device by an FRS search on the network connection line, taking the first result,
	 * or by port name for serial; only FRS devices are accepted. Errors are shown and reported as
	 * false, as in upgradeS37.
	 */
	private boolean upgradeSWU(boolean usb, boolean withReset, boolean ethernet) throws Exception {

		boolean bIsOK = false;
		UpgradeFirmwareSWU upgradeSWU = null;
		this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, 100, false, 200, false, false);

		try {
			DeviceId devId = null;
			if (ethernet) {
				List devices = Connection.searchDeviceFRS(this.mPortString);
				if (!devices.isEmpty()) {
					devId = (DeviceId)devices.get(0);
				}
			}
			else {
				devId = this.mPortnameToDevId.getOrDefault(this.mPortString, null);
			}
			if (devId==null) {
				this.stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
			}
			if (devId.isFRS()) {
				upgradeSWU = new UpgradeFirmwareSWU(devId, this.mSWUFirmwareData);
			} else {
				this.stopUpgrade(LRes.getString("FIRMWARE_UPDATE_SWU_HHS_FAIL"));
			}
			bIsOK = upgradeSWU.upgrade(mProgressMonitor, this.mJDialogMain);
		} catch (Exception x) {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			JException.showException(this.mJDialogMain, x);
		} finally {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			//Enable elements
			this.enableAction(true);
			System.gc();
			this.mPidHidString = null;
			return bIsOK;
		}
	}

	/**
	 * Aborts the current step: closes the current progress monitor and always throws a
	 * SmartException carrying the message, which the callers' catch blocks show to the user.
	 */
	private void stopUpgrade(String message) throws Exception {
		ProgressUtil.stopMonitor(this.mProgressMonitor);
		throw new SmartException(message);
	}

	/**
	 * Builds the default connection line for mPortString from the firmware data, so a DFW/DFX file
	 * must be loaded.
	 */
	private String getDefaultConnectionLine() {
		return this.mFirmwareData.getDefaultConnectionLine(this.mPortString);
	}

	// ============================================================================================
	// 2D
	// ============================================================================================

	public boolean upgrade2D() {
		// Upgrades 2D firmware over serial: reads and optionally checks the PID, brings the device
		// to its upgrade menu by command or manual reset, then sends the hex payload with
		// XModem-1K in 1024-byte blocks. USB-COM connections are refused with an error naming the
		// port, and start2DAppl runs in finally once the upgrader exists.
		log.debug("start upgrade2D: " + this.mFirmwareData);

		this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

		String defConnectionLine = this.getDefaultConnectionLine();

		Connection connection = null;
		Upgrade2D u = null;

		try {
			// ==============================
			// Connect to device
			// ==============================
			connection = Connection.get(defConnectionLine);
			connection.suspendLog(true);
			u = new Upgrade2D(connection, this.mProgressMonitor);

			boolean isUsb = u.isUsbCom();
			if (isUsb) {
				String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), this.mPortString);
				this.stopUpgrade(text);
			}

			// ==============================
			// Read PID
			// ==============================
			this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
			String pid = u.searchPid();
			if (pid == null) {
				ProgressUtil.stopMonitor(this.mProgressMonitor);
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}

			if (this.mFirmwareData.checkPid) {
				if (!pid.equalsIgnoreCase(this.mFirmwareData.pid)) {
					ProgressUtil.stopMonitor(this.mProgressMonitor);
					this.stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
				}
			}

			// ==============================
			// Init and send command to reset
			// ==============================

			boolean menuFound = false;
			this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));

			menuFound = u.resetDevice();

			if (!menuFound) {
				if (this.mFirmwareData.isMuseo) {
					this.mProgressMonitor.img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
					this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
				} else {
					this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				}

				// Manual reset retries resetDeviceManually every 50 ms for up to 50000 ms, ending
				// early when the menu is found or the monitor is stopped.
				long timeS = System.currentTimeMillis();
				while ((System.currentTimeMillis() - timeS) < 50000) {
					if (menuFound) break;
					if (this.mProgressMonitor.isStopped()) break;
					menuFound = u.resetDeviceManually();
					Thread.sleep(50);
				}
			}

			if (!menuFound) {
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}

			u.startUpgrade();

			ProgressUtil.stopMonitor(this.mProgressMonitor);
			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, 100, true, 0, false, false);

			// ==============================
			// Send File
			// ==============================
			this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

			// Non-hex characters are stripped, then each pair of digits becomes one byte: 0A FF
			// becomes 0AFF and then {0x0A, 0xFF}. A trailing odd digit is left out by the loop
			// bound.
			this.mFirmwareData.hex = this.mFirmwareData.hex.replaceAll("[^0-9A-Fa-f]", "");
			byte[] dataToSend = new byte[this.mFirmwareData.hex.length() / 2];
			int jj = 0;
			for (int ii = 0; ii + 2 <= this.mFirmwareData.hex.length(); ) {
				String b = this.mFirmwareData.hex.substring(ii, ii + 2);
				dataToSend[jj] = (byte) Integer.parseInt(b, 16);
				ii += 2;
				jj++;
			}
			// The integer division happens before widening, so 2500 bytes give 2.0 blocks and a
			// monitor of 3 steps; the XModem callback turns its block count into a percentage of
			// this value.
			final double totBlocks = dataToSend.length / 1024;

			ProgressUtil.stopMonitor(this.mProgressMonitor);


			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, (int) (totBlocks + 1), false, 0, false, false);


			HHRSerial serial = (HHRSerial) connection;

			InputStream inStream = serial.getInputStream();
			OutputStream outStream = serial.getOutputStream();
			HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
			xm1k.open();
			xm1k.setProperty("BLOCKSIZE", "1024");
			xm1k.setMonitor(new ProgressMonitorInterface() {
				public void setCurrent(String status, int current) {
					int perc = (int) (current * 100.0 / totBlocks);
					FirmwareUpgradePage.this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
					log.debug(status + ": " + current);
				}

				public void setCurrent(String status) {
					log.debug(status);
				}

				// This monitor always reports not stopped, so the XModem transfer cannot be
				// cancelled through it.
				public boolean isStopped() {
					return false;
				}

				public boolean isConsole() {
					return true;
				}
			});
			xm1k.getOutputStream().write(dataToSend);
			xm1k.getOutputStream().flush();

			xm1k.close();

			// The device's reply is read one second after the transfer and only logged; the result
			// does not depend on it.
			Thread.sleep(1000);
			byte[] rxBuff = connection.receive();
			String rxString = new String(rxBuff);
			log.debug("RX : " + rxString);

			return true;

		} catch (Exception x) {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			JException.showException(this.mJDialogMain, x);
			return false;

		} finally {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			if (u != null) {
				u.start2DAppl();
			}
		}
	}

	// ============================================================================================
	// Linear
	// ============================================================================================
	private boolean upgradeLinear(boolean withReset, boolean ethernet) {

		// Serial or network linear upgrade for 1D-1.0: copies the chosen parts and PID check into
		// mFirmwareData, then runs reset, join, block download and installation wait, each under
		// its own monitor; stopping any of them ends with false.
		this.mFirmwareData.sendApplication = this.mIsAppUpgraded;
		this.mFirmwareData.sendBoot = this.mIsBootUpgraded;
		this.mFirmwareData.sendImageBin = this.mIsEthAppUpgraded;
		this.mFirmwareData.sendBackupImageBin = this.mIsEthBackupUpgraded;
		this.mFirmwareData.checkPid = this.mbCheckPid;
		log.debug("start upgradeLinear: " + this.mFirmwareData);
		System.out.print("start upgradeLinear: " + this.mFirmwareData);
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(this.mPortString, this.mFirmwareData);
		JmProgressMonitor monitorL = null;

		boolean endSent = false;

		try {
			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			// ==============================
			// Reset Device
			// ==============================
			String pid = null;
			// Without reset, autodetection is skipped as well; on a network line a missing PID
			// aborts, while on serial the user is asked for a manual reset.
			boolean skipAutodetect = !withReset;
			pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);

			if (pid == null && this.isETH()) {
				this.stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
			}

			ProgressUtil.stopMonitor(monitorL);

			if (monitorL.isStopped()) return false;

			if (pid == null) {
				monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);
				pid = upgradeFirmware.resetDeviceManually(monitorL);
				ProgressUtil.stopMonitor(monitorL);
				if (monitorL.isStopped()) return false;
			}

			// ==============================
			// Joining
			// ==============================
			if (pid == null) {
				return false;
			}

			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			upgradeFirmware.joinDevice(monitorL, ethernet);
			ProgressUtil.stopMonitor(monitorL);

			if (monitorL.isStopped()) return false;

			// ==============================
			// File Transfer
			// ==============================
			int numBlock = upgradeFirmware.getNumBlock();

			// The download monitor has one step per block plus one.
			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, numBlock + 1, false, 0, true, false);

			upgradeFirmware.upgradeLinearDownload(monitorL);

			ProgressUtil.stopMonitor(monitorL);

			// ==============================
			// Waiting Installation
			// ==============================

			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);
			monitorL.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));

			// endSent marks that the transfer finished; an exception before this point, other than
			// IOException, still runs the installation wait before the error is shown.
			endSent = true;

			ProgressUtil.stopMonitor(monitorL);

			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			int result = upgradeFirmware.waitInstallation1D10(monitorL);

			// waitInstallation1D10 returns 0 for success, 1 for failure and 2 for a timeout, which
			// is turned into an error message.
			switch (result) {
				case 0:
					return true;
				case 1:
					return false;
				case 2:

					throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
			}

			if (result == 0) {
				return true;
			}

		} catch (Exception x) {

			if (!endSent && upgradeFirmware != null && !(x instanceof IOException)) {
				try {
					upgradeFirmware.waitInstallation1D10(monitorL);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			JException.showException(this.mJDialogMain, x);
			ProgressUtil.stopMonitor(monitorL);

			return false;
		} finally {
			ProgressUtil.stopMonitor(monitorL);
		}

		return false;
	}


	/**
	 * Extended 1D-1.1/1D-1.2 linear upgrade: the same reset and manual-reset steps as
	 * upgradeLinear, then joinDeviceExtended, download and waitInstallation1D11; page selections
	 * must already be applied by validateFirmwarePages_1D11. finally closes
	 * ProgressUtil.getLastMonitor, since the local monitor is out of scope there.
	 */
	private boolean upgradeLinear_1D11(boolean withReset, boolean ethernet) {

		try {
			UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(this.mPortString, this.mFirmwareData);
			JmProgressMonitor monitorL = null;

			// ==============================
			// Reset Device
			// ==============================
			String pid = null;
			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			boolean skipAutodetect = !withReset;
			pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);

			if (pid == null && this.isETH()) {
				this.stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
			}

			ProgressUtil.stopMonitor(monitorL);

			if (monitorL.isStopped()) return false;

			if (pid == null) {
				monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);
				pid = upgradeFirmware.resetDeviceManually(monitorL);
				ProgressUtil.stopMonitor(monitorL);
				if (monitorL.isStopped()) return false;
			}

			// ==============================
			// Joining
			// ==============================
			if (pid == null) {
				return false;
			}

			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			upgradeFirmware.joinDeviceExtended(monitorL, ethernet);
			ProgressUtil.stopMonitor(monitorL);

			if (monitorL.isStopped()) return false;

			// ==============================
			// File Transfer
			// ==============================
			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			upgradeFirmware.upgradeLinearDownload(monitorL);

			ProgressUtil.stopMonitor(monitorL);
			// ==============================
			// Waiting Installation
			// ==============================
			monitorL = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);
			monitorL.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));

			upgradeFirmware.waitInstallation1D11(monitorL);

			// Network connections are closed after installation; serial connections are left as
			// they are.
			if (this.isETH()) {
				upgradeFirmware.getConnection().close();
			}

			return true;
		} catch (Exception x) {
			this.mIsIpScanning = true;
			JException.showException(this.mJDialogMain, x);
		} finally {
			ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
		}
		return false;
	}

	// ============================================================================================
	// Linear HID
	// ============================================================================================

	private boolean upgradeLinearHID() {
		// USB-HID upgrade of 1D-1.0 firmware through the HID finder: join, download under a
		// monitor sized by block count, then the installation wait. The IP-scanning flag is off
		// during the run and set back on at every exit.
		this.mFirmwareData.sendApplication = this.mIsAppUpgraded;
		this.mFirmwareData.sendBoot = this.mIsBootUpgraded;
		this.mFirmwareData.checkPid = this.mbCheckPid;

		log.debug("[upgradeLinearHID] firmware data: " + this.mFirmwareData);

		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(this.mFirmwareData, this.mUsbHIDTask);

		this.mFirmwareData.upgradeFwViaRadio = false;
		try {
			// ==============================
			// Joining
			// ==============================
			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			this.mIsIpScanning = false;
			ufHid.joinDevice(this.mProgressMonitor);
			ProgressUtil.stopMonitor(this.mProgressMonitor);

			if (this.mProgressMonitor.isStopped()) {
				this.mIsIpScanning = true;
				return false;
			}
			// ==============================
			// File Transfer
			// ==============================

			int numBlock = ufHid.getNumBlock();

			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, numBlock + 1, false, 0, true, false);

			ufHid.upgradeLinearDownload(this.mProgressMonitor);
			ProgressUtil.stopMonitor(this.mProgressMonitor);

			// ==============================
			// Waiting Installation
			// ==============================
			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			ufHid.waitInstallation1D10(this.mProgressMonitor);

			this.mIsIpScanning = true;
			return true;
		} catch (Exception x) {
			this.mIsIpScanning = true;
			JException.showException(this.mJDialogMain, x);
		} finally {
			ProgressUtil.stopMonitor(this.mProgressMonitor);
		}
		this.mIsIpScanning = true;
		return false;
	}

	/**
	 * Extended HID upgrade for 1D-1.1/1D-1.2: join and download share one monitor, and only the
	 * installation wait gets a new one showing the flash-write message.
	 */
	private boolean upgradeLinearHID_1D11() {
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(this.mFirmwareData, this.mUsbHIDTask);
		try {
			// ==============================
			// Joining
			// ==============================
			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);

			this.mIsIpScanning = false;

			ufHid.joinDeviceExtended(this.mProgressMonitor);

			if (this.mProgressMonitor.isStopped()) {
				this.mIsIpScanning = true;
				return false;
			}

			// ==============================
			// File Transfer
			// ==============================

			ufHid.upgradeLinearDownload(this.mProgressMonitor);

			// ==============================
			// Waiting Installation
			// ==============================
			ProgressUtil.stopMonitor(this.mProgressMonitor);
			this.mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJDialogMain, true, false);
			this.mProgressMonitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
			ufHid.waitInstallation1D11(this.mProgressMonitor);

			this.mIsIpScanning = true;
			return true;
		} catch (Exception x) {
			this.mIsIpScanning = true;
			JException.showException(this.mJDialogMain, x);
		} finally {
			ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
		}
		this.mIsIpScanning = true;
		return false;
	}

	/**
	 * Applies page selections before an extended upgrade: developer mode reads the PID and VERSION
	 * boxes and each page's box by its generated id, while user mode forces PID and version checks
	 * and selects every page not marked developer-only. It always returns true.
	 */
	private boolean validateFirmwarePages_1D11() {

		if (ChromiumEngine.getInstance().IsDeveloperMode()) {
			this.mbCheckPid = this.getElementCheck(this.mJxElementInputCheckPID);
			this.mFirmwareData.versionControl = this.getElementCheck("inputFWUCheckVERSION");
		} else {
			this.mbCheckPid = true;
			this.mFirmwareData.versionControl = true;
		}
		this.mFirmwareData.checkPid = this.mbCheckPid;
		this.mFirmwareData.upgradeFwViaRadio = false;
		//Application
		for (int index = 0; index < this.mFirmwareData.getFirmwareApplicationPageList().size(); index++) {
			FirmwarePage fp = (FirmwarePage) this.mFirmwareData.getFirmwareApplicationPageList().get(index);
			fp.checkPID = this.mbCheckPid;
			if (ChromiumEngine.getInstance().IsDeveloperMode()) {
				fp.isSelected = this.getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index);
			} else {
				if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
					fp.isSelected = false;
				} else {
					fp.isSelected = true;
				}
			}
		}

		//Boot
		for (int index = 0; index < this.mFirmwareData.getFirmwareBootPageList().size(); index++) {
			FirmwarePage fp = (FirmwarePage) this.mFirmwareData.getFirmwareBootPageList().get(index);
			fp.checkPID = this.mbCheckPid;
			if (ChromiumEngine.getInstance().IsDeveloperMode()) {
				fp.isSelected = this.getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index);
			} else {
				if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
					fp.isSelected = false;
				} else {
					fp.isSelected = true;
				}
			}
		}
		return true;
	}


	/**
	 * Only the Swing Close button is toggled; the page's own HTML controls keep their state.
	 */
	private void enableAction(boolean enable) {
		this.mJButtonClose.setEnabled(enable);
	}

	/**
	 * Stops IP scanning, closes the device connection for the selected port when no HID device is
	 * attached and the line is not a network one, ends the HID finder and closes the page.
	 * Failures in the connection step are ignored so the page still closes.
	 */
	private void doClose(int retStatus) {
		this.mIsIpScanning = false;

		if (this.mPidHidString == null) {
			try {
				String defConnectionLine = this.getDefaultConnectionLine();

				if (!defConnectionLine.contains("ETHERNET")) {
					Connection connection = Connection.get(defConnectionLine);
					DeviceManagerList.get().closeConnection(connection);

				}

			} catch (Exception x) {
			}
		}
		try {
			this.mUsbHIDTask.end(5000, 50);
			this.mUsbHIDTask.setSuspendFind(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.closePage(retStatus);
	}

	/**
	 * Opens the page in macro mode and returns right away, since the dialog is built later on the
	 * event thread; the status returned is in progress unless opening throws. The close listener
	 * is added once and turns the close code into completed or aborted, which callers read through
	 * getStatus.
	 */
	@Override
	public EXECUTION_STATUS runMacro(Frame parent, String title) {
		try {
			this.mJFrameParent = parent;
			this.msPageTitle = title;

			this.mbIsMacroEnable = true;

			// The sequence must be set before this call; it is split on commas here, and
			// miCurrentBlockIndex keeps its current value.
			this.mArrSequenceBlock = this.msSequenceBlock.split(",");

			this.openPage(true, null);

			this.mMacroExecutionStatus = EXECUTION_STATUS.STATUS_INPROGRESS;
			if (this.getPropertyChangeListeners(FirmwareUpgradePage.FIRMWARE_UPGRADE_PAGE_CLOSED).length <= 0) {
				this.addPropertyChangeListener(FirmwareUpgradePage.FIRMWARE_UPGRADE_PAGE_CLOSED, new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						int errCode = (int) evt.getNewValue();
						if (errCode == FirmwareUpgradePage.RET_OK) {
							FirmwareUpgradePage.this.mMacroExecutionStatus = EXECUTION_STATUS.STATUS_COMPLETED;
						} else {
							FirmwareUpgradePage.this.mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
						}
					}
				});
			}
			System.out.println("UpgradeBlock: " + this.msSequenceBlock);
			System.out.println("CheckBlockPID: " + this.msCheckBlockPIDs);

		} catch (Exception ex) {
			ex.printStackTrace();
			this.mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
		} finally {
			return mMacroExecutionStatus;
		}
	}

	@Override
	public EXECUTION_STATUS getStatus() {
		return this.mMacroExecutionStatus;
	}

	public String getSequenceBlock() {
		return this.msSequenceBlock;
	}

	public void setSequenceBlock(String blocks) {
		this.msSequenceBlock = blocks;
	}

	/**
	 * Returns the block at the current index, or null when there is no sequence or the index is
	 * past its end.
	 */
	public String getCurrentBlock() {
		if (this.mArrSequenceBlock == null || this.mArrSequenceBlock.length == 0) return null;
		if (this.mArrSequenceBlock.length > this.miCurrentBlockIndex)
			return mArrSequenceBlock[this.miCurrentBlockIndex];
		return null;
	}

	/**
	 * Advances only when another block exists: for APP,BOOT at index 0 it moves to 1 and returns
	 * BOOT; at index 1 it returns null and leaves the index where it is.
	 */
	public String goToNextBlock() {
		if (this.mArrSequenceBlock == null || this.mArrSequenceBlock.length == 0) return null;
		if (this.mArrSequenceBlock.length > (this.miCurrentBlockIndex + 1)) {
			this.miCurrentBlockIndex++;
			return mArrSequenceBlock[this.miCurrentBlockIndex];
		}
		return null;
	}

	public String getCheckBlockPID() {
		return this.msCheckBlockPIDs;
	}

	public void setCheckBlockPID(String blockPid) {
		this.msCheckBlockPIDs = blockPid;
	}

	/**
	 * Counts, by block id, the application and boot pages whose checkboxes are checked and lists
	 * any id selected more than once in a scrollable error dialog; returns true when such an id
	 * exists, which stops the USB start. Two checked pages with id A give the line Have 2 "A"
	 * blockIds are selected.
	 */
	public boolean checkBlockSameID() {
		HashMap<String, Integer> blockIdList = new HashMap<>();
		boolean check = false;

		String informText = LRes.getString("FIRMWARE_UPGRADE_SAME_BLOCK_ID_ERROR") + "\n";

		for (int index = 0; index < this.mFirmwareData.getFirmwareApplicationPageList().size(); index++) {
			FirmwarePage fp = (FirmwarePage) this.mFirmwareData.getFirmwareApplicationPageList().get(index);
			if (this.getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index))
			{
				if (blockIdList.containsKey(fp.getId()))
				{
					blockIdList.put(fp.getId(),1 + blockIdList.get(fp.getId()));
				}
				else
				{
					blockIdList.put(fp.getId(),1);
				}
			}
		}
		for (int index = 0; index < this.mFirmwareData.getFirmwareBootPageList().size(); index++) {
			FirmwarePage fp = (FirmwarePage) this.mFirmwareData.getFirmwareBootPageList().get(index);
			if (this.getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index))
			{
				if (blockIdList.containsKey(fp.getId()))
				{
					blockIdList.put(fp.getId(),1 + blockIdList.get(fp.getId()));
				}
				else
				{
					blockIdList.put(fp.getId(),1);
				}
			}
		}
		List<String> list = new ArrayList<>(blockIdList.keySet());
		for(String item : list)
		{
			if (blockIdList.get(item) > 1)
			{
				check = true;
				informText += String.format("Have %s \"%s\" blockIds are selected\n", blockIdList.get(item), item);
			}
			else
			{
				blockIdList.remove(item);
			}
		}

		if (check)
		{
			JTextArea jt = new JTextArea(informText);
			jt.setRows(10);
			jt.setEditable(false);
			JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
			jScrollPane1.setPreferredSize(new java.awt.Dimension(300,200));
			jScrollPane1.setViewportView(jt);

			JOptionPane.showConfirmDialog(mJDialogMain,
					jScrollPane1, LRes.getString("FIRMWARE_UPGRADE_SAME_BLOCK_ID_ERROR"),
					-1, JOptionPane.ERROR_MESSAGE);
		}
		return check;
	}



	/**
	 * Selects the Nimbus look and feel when it is installed; each reflective failure is logged at
	 * SEVERE and the default look and feel stays in place.
	 */
	public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
		}

		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}


}
