/*
 * Drives a device over serial, USB HID or Ethernet ports: it forces the device into service mode
 * and optionally sends commands, tests a port, upgrades firmware and downloads audio jingles,
 * reporting progress to the console. The constructor keeps every setting as a string and derives
 * the millisecond wait limits from them. Each public method then picks a route from the port-name
 * prefix. HID routes start a UsbHidTask whose callback writes pidHID, which the reset methods
 * poll, and those methods create ufHid, which must exist before upgradeFw uses it. Firmware is set
 * up either through per-block selection, which consumes entries of the blocks list, or through the
 * section flags, depending on the protocol the file declares.
 */
package com.belnozo.prd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.hhr.upfirmware.Upgrade;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.jingle.DownloadAudio;
import legacy.smart.jingle.JingleProtocol;
import legacy.smart.jingle.JpUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AladdinPrdExecution {

	static Logger log = LogManager.getLogger(AladdinPrdExecution.class.getName());

	private final String action;
	private final String port;
	private final String file;
	private final String baudrate;
	private final String databits;
	private final String parity;

	/**
	 * Each entry is a comma-separated list: a block label first, then optional PID items, and an
	 * optional last item "false" that turns off the PID check for that block.
	 * fwUpgradeManagementExtended removes entries from this list as they match.
	 */
	private final List<String> blocks;
	private final boolean blocksAll;

	private final boolean versionControl;

	private final String stopbits;
	private final String section;
	private final String checkpid;

	private final String wait;
	private final String reto;
	private final String bcto;
	private final String erase;

	/**
	 * Written by the UsbHidTask callbacks (set on hidFound, cleared on hidLose) and read by the
	 * polling loops in resetHID and resetHIDForFirmware. A non-null value is the only sign that a
	 * HID device is present.
	 */
	private String pidHID = null;
	private UsbHidTask usbHidTask;
	/**
	 * Only assigned inside resetHID and resetHIDForFirmware, so upgradeFw must have run
	 * resetHIDForFirmware successfully before it calls any method on it.
	 */
	private UpgradeFirmwareHid ufHid;

	/**
	 * Millisecond limits, because the loops compare them with differences of
	 * System.currentTimeMillis. The numbers passed to getLong are 120000 for wait, 15000 for reto
	 * and 1000 for bcto.
	 */
	private final long waitTimeOut;
	private final long retoTimeOut;
	@SuppressWarnings("unused")
	private final long bctoTimeOut;

	/**
	 * Console monitor: percentages and status lines go to stdout. isStopped always returns false,
	 * so the stop checks in upgradeLinear_1D11 never end an upgrade while this monitor is used.
	 */
	private ProgressMonitorInterface monitor = new ProgressMonitorInterface() {

		@Override
		public void setCurrent(String status, int current) {
			System.out.println(status + ": " + current + "%");
		}

		@Override
		public void setCurrent(String status) {
			System.out.println(status);
		}

		@Override
		public boolean isStopped() {
			return false;
		}

		@Override
		public boolean isConsole() {
			return true;
		}
	};

	public AladdinPrdExecution(String action, String port, String file, String baudrate, String databits, String parity, String stopbits,
			String section, String checkpid, String wait, String reto, String bcto, String erase, List<String> blocks, boolean blocksAll,
			boolean versionControl) {

		this.action = action;
		this.port = port;
		this.file = file;
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.blocks = blocks;
		this.blocksAll = blocksAll;
		this.versionControl = versionControl;
		this.stopbits = stopbits;
		this.section = section;
		this.checkpid = checkpid;
		this.wait = wait;
		this.reto = reto;
		this.bcto = bcto;
		this.erase = erase;

		waitTimeOut = PrdRetCode.getLong(wait, 120000L);
		retoTimeOut = PrdRetCode.getLong(reto, 15000L);
		bctoTimeOut = PrdRetCode.getLong(bcto, 1000L);
	}

	/**
	 * Calls clearPortList and readParamList before copying ConnectionLine.portNames into a new
	 * Vector, so each call reflects the current port set. resetHID depends on this to spot a port
	 * that appears after the device restarts. Callers may change the returned Vector freely.
	 */
	public static Vector getPorts() {
		HHRSerialUtility.clearPortList();
		ConnectionLine.readParamList();
		Vector ports = new Vector();
		ports.addAll(Arrays.asList(ConnectionLine.portNames));
		return ports;
	}

	private void initHID() {
		try {
			// The callback runs outside the polling loops, which only observe its effect through
			// pidHID. setSuspendFind(false) lets the search run.
			usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
				public void hidFound(String pid) {
					pidHID = pid;
				}

				public void hidLose() {
					pidHID = null;
				}

			});
			usbHidTask.setSuspendFind(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Waits up to waitTimeOut for a HID PID, polling every 500 ms. It then starts the application
	 * (erasing first when erase is "true") and watches for a new serial port for up to
	 * retoTimeOut. The first new port must answer "$+$!" and then reply exactly "$>" to "$S"
	 * before any commands are sent. Without a PID it returns PRD_ERR_HID_ERROR; if no port answers
	 * it returns PRD_ERR_DEVICE_NOT_FOUND.
	 */
	private int resetHID(String[] commands) throws Exception {
		initHID();
		ufHid = new UpgradeFirmwareHid(null, usbHidTask);
		if (port.startsWith("USBCOM")) {
			PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
		} else if (port.startsWith("USBHID")) {
		}

		// wait

		long timeS = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeS < waitTimeOut) {
			if (pidHID != null) {
				break;
			}
			Thread.sleep(500L);
		}

		if (pidHID == null) {
			log.error("HID not found: timeout " + (System.currentTimeMillis() - timeS));
			return PrdRetCode.PRD_ERR_HID_ERROR;
		}
		PrdRetCode.printMsg("find pidHID: " + pidHID);

		// get all ports
		Vector startPorts = getPorts();

		boolean ok = false;
		if (erase.equalsIgnoreCase("true")) {
			ok = ufHid.startAppAndDelete();
		} else {
			ok = ufHid.startApp();
		}

		if (ok) {
			// wait for a new port to appear
			timeS = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeS < retoTimeOut) {
				Vector endPorts = getPorts();
				// Example: with startPorts [COM1, COM3] and a fresh list [COM1, COM3, COM7],
				// removeAll leaves [COM7], which becomes newPort. Each pass sleeps 2000 ms, so a
				// 15000 ms limit gives about seven to eight scans.
				endPorts.removeAll(startPorts);

				Thread.sleep(2000L);
				if (endPorts.size() > 0) {
					// find device
					String newPort = (String) endPorts.get(0);
					// Fixed at 9600 baud, no parity, 8 data bits, 1 stop bit, whatever serial
					// settings the constructor received.
					String connectionLine = "RS232:" + newPort + ":9600:N:8:1";
					Connection connection = Connection.get(connectionLine);
					String id = connection.sendReceive("$+$!");
					PrdRetCode.printMsg("device found: " + id);

					if (id != null) {
						String response = connection.sendReceive("$S");
						PrdRetCode.printMsg("device service mode response: " + response);
						// Any reply other than exactly "$>", including null, means the device did
						// not enter service mode.
						if (!StringUtils.equals(response, "$>")) {
							return PrdRetCode.PRD_ERR_SERVICE_MODE;
						} else {
							if (commands != null) {
								return sendCommands(connection, commands);
							}
							return 0;
						}
					}
				}
			}
		}
		return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
	}

	/**
	 * Sends the commands in order and skips null entries. It stops at the first reply containing
	 * "?" or "%" and returns PRD_ERR_UNKOWN_COMMAND, so later commands are never sent. An empty
	 * array returns 0.
	 */
	private int sendCommands(Connection connection, String[] commands) throws Exception {
		for (String command : commands) {
			if (command != null) {
				String response = connection.sendReceive(command);
				PrdRetCode.printMsg("device command response: " + response);

				if (response.contains("?") || response.contains("%")) {
					return PrdRetCode.PRD_ERR_UNKOWN_COMMAND;
				}
			}
		}
		return 0;
	}

	/**
	 * Same HID discovery as resetHID but without starting the application or searching for a port.
	 * The device is expected to stay in boot mode for the firmware download that follows. Returns
	 * 0 once pidHID is set.
	 */
	private int resetHIDForFirmware() throws Exception {
		initHID();
		ufHid = new UpgradeFirmwareHid(null, usbHidTask);
		if (port.startsWith("USBCOM")) {
			PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
		} else if (port.startsWith("USBHID")) {
			PrdRetCode.printMsg("Start searching a USB HID device");
		}
		// wait

		long timeS = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeS < waitTimeOut) {
			if (pidHID != null) {
				break;
			}
			Thread.sleep(500L);
		}

		if (pidHID == null) {
			log.error("Reset HID for FirmwareUpgrade. No PID found. The device is not entered in boot or no device is available on the host. Timeout " + (System.currentTimeMillis() - timeS));
			return PrdRetCode.PRD_ERR_HID_ERROR;
		}
		PrdRetCode.printMsg("Reset HID for FirmwareUpgrade. Find pidHID: " + pidHID);

		return 0;
	}

	/**
	 * Serial route for ports named "COM". It opens the port at 9600 8N1, switches the line to
	 * 115200 and polls with echo frames for up to 50000 ms until a frame yields a PID. It then
	 * sends start-app (or start-app-and-delete), waits the configured delay and identifies the
	 * device with "$+$!".
	 */
	private int resetCom(String[] commands) throws Exception {
		new UpgradeFirmwareLinear(port, null);

		String pid = null;
		PrdRetCode.printMsg("Reset device manually keeping trigger pulled");

		String defConnectionLine = "RS232:" + port + ":9600:N:8:1";

		Connection connection = Connection.get(defConnectionLine);

		// The echo and start frames are exchanged at 115200. The 9600 line only serves to create
		// the Connection.
		String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");

		connection.setConnectionLine(resetConnectionLine);

		HostFrame hf = new HostFrame(connection);
		DeviceFrame df = new DeviceFrame(connection);

		// poll the device with echo frames until it answers with its PID
		long timeS = System.currentTimeMillis();
		// Each pass sends ECHO_B, waits 2 ms, reads one device frame and then sleeps 50 ms. An
		// empty frame, or one from which getPID returns null, keeps the loop going.
		while (System.currentTimeMillis() - timeS < 50000) {
			if (pid != null) {
				break;
			}
			log.debug("send " + new String(HostFrame.ECHO_B));
			hf.send(HostFrame.ECHO_B);
			Thread.sleep(2);
			byte[] b = df.receive();
			if (b.length > 0) {
				byte[] pidB = DeviceFrame.getPID(b);
				if (pidB != null) {
					pid = SmartUtil.bytesToHex(pidB);
				}
			}
			Thread.sleep(50);
		}

		if (pid != null) {
			if (erase.equalsIgnoreCase("true")) {
				log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
				hf.send(HostFrame.START_APP_AND_DELETE_B);
				// The delay gives the device time to restart its application before "$+$!" is
				// sent. 8000 ms is the value passed to ARes.getInt alongside the key.
				long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
				log.debug("force_device_connectiom_delete_conf_timeout: " + timeout);
				Thread.sleep(timeout);
			} else {
				log.debug("send start app.:" + new String(HostFrame.START_APP_B));
				hf.send(HostFrame.START_APP_B);
				long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
				log.debug("force_device_connectiom_rs232_timeout: " + timeout);
				Thread.sleep(timeout);
			}

			String id = connection.sendReceive("$+$!");
			// A null identification reply falls through to PRD_ERR_DEVICE_NOT_FOUND, just like a
			// missing PID.
			if (id != null) {
				if (commands != null) {
					return sendCommands(connection, commands);
				}
				return 0;
			}
		}
		return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
	}

	/**
	 * Opens the port with the configured serial parameters and closes it again at once. Any
	 * exception is logged and mapped to PRD_ERR_COMPORT.
	 */
	public int TestComPort() throws IOException {
		String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;

		try {
			Connection.get(defConnectionLine).close();
		} catch (Exception e) {
			log.error("", e);
			return PrdRetCode.PRD_ERR_COMPORT;
		}
		return 0;
	}

	/**
	 * Sends the commands on the configured serial line with no service-mode handshake first.
	 */
	public int testCommand(String[] commands) throws Exception {
		String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;

		Connection connection = Connection.get(defConnectionLine);
		return sendCommands(connection, commands);
	}

	/**
	 * Only ports starting with "COM" use the frame-based reset. Every other name, for example
	 * USBCOM or /dev/tty, goes through the HID route.
	 */
	public int forceConnection(String[] commands) throws Exception {
		int retCode = 0;
		if (port.startsWith("COM")) {
			retCode = resetCom(commands);
		} else {
			retCode = resetHID(commands);
		}
		return retCode;
	}

	public int upgradeFw() throws Exception {
		// decode section

		boolean withApplication = false;
		boolean withBoot = false;
		boolean checkPid = true;
		boolean sendImageBin = false;
		boolean sendbackUpImageBin = false;

		// Section decoding, compared case-insensitively: "application" selects the application and
		// "boot" the boot block. "BOTH" selects both, while "ALL" also sets both image flags.
		// "ethImage" and "ethBackup" set one image flag each. Any other value leaves all four
		// false. These flags feed only the 1D-1.0 paths.
		if (section.equalsIgnoreCase("application")) {
			withApplication = true;
			withBoot = false;
		} else if (section.equalsIgnoreCase("boot")) {
			withApplication = false;
			withBoot = true;
		} else if (section.equalsIgnoreCase("BOTH")) {
			withApplication = true;
			withBoot = true;
		} else if (section.equalsIgnoreCase("ALL")) {
			withApplication = true;
			withBoot = true;
			sendImageBin = true;
			sendbackUpImageBin = true;
		} else if (section.equalsIgnoreCase("ethImage")) {
			sendImageBin = true;
		} else if (section.equalsIgnoreCase("ethBackup")) {
			sendbackUpImageBin = true;
		}

		// Only the text "false" (any case) turns the PID check off; any other value keeps it on.
		if (checkpid.equalsIgnoreCase("false")) {
			checkPid = false;
		}
		int retCode = 0;
		// Direct route for COM, /dev/tty and ETHERNET ports. Only /dev/tty gets a full RS232 line
		// built from the serial settings; COM and ETHERNET names are passed on as they are.
		if (port.startsWith("COM") || port.startsWith("/dev/tty") || port.startsWith("ETHERNET")) {
			FirmwareData fwData = new FirmwareData(new File(file));
			// Here only "1D-1.1" selects the block-driven path. The HID branch below also accepts
			// "1D-1.2".
			if (fwData.protocol.contentEquals("1D-1.1")) {
				log.debug("SDS : protocol 1D-1.1");
				fwUpgradeManagementExtended(fwData, checkPid);
				boolean bRet;
				if (port.startsWith("/dev/tty")) {
					String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
					bRet = upgradeLinear_1D11(monitor, defConnectionLine, fwData, true, false);
				} else if (port.startsWith("ETHERNET")) {
					bRet = upgradeLinear_1D11(monitor, port, fwData, true, true);
				} else {
					bRet = upgradeLinear_1D11(monitor, port, fwData, true, false);
				}

				if (bRet) {
					return 0;
				} else {
					return PrdRetCode.PRD_ERR_FWUP;
				}

			} else {
				log.debug("SDS : protocol 1D-1.0");
				if (port.startsWith("/dev/tty")) {
					String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
					retCode = Upgrade.upgradeFirmware(defConnectionLine, file, withApplication, withBoot, sendImageBin, sendbackUpImageBin, checkPid,
							monitor);
				} else {
					retCode = Upgrade.upgradeFirmware(port, file, withApplication, withBoot, sendImageBin, sendbackUpImageBin, checkPid, monitor);
				}

				if (retCode == 0) {
					return 0;
				} else {
					return PrdRetCode.PRD_ERR_FWUP;
				}
			}
		} else {
			FirmwareData fwData = new FirmwareData(new File(file));
			// Protocols other than 1D-1.1 and 1D-1.2 get the section flags written straight into
			// fwData. The others get per-block selection.
			if (!fwData.protocol.contentEquals("1D-1.1") && !fwData.protocol.contentEquals("1D-1.2")) {
				log.debug("SDS : protocol 1D-1.0");
				fwData.sendApplication = withApplication;
				fwData.sendBoot = withBoot;
				fwData.checkPid = checkPid;
			} else {
				log.debug("SDS : protocol 1D-1.1");
				fwUpgradeManagementExtended(fwData, checkPid);
			}
			// Must come before setFwData: it creates ufHid and confirms that a HID PID was seen.
			retCode = resetHIDForFirmware();

			if (retCode == 0) {
				log.debug("SDS: HID DEVICE FOUND");
				ufHid.setFwData(fwData);
				// The join and installation steps follow the same protocol split as the setup
				// above, and the download between them is shared.
				if (!fwData.protocol.contentEquals("1D-1.1") && !fwData.protocol.contentEquals("1D-1.2")) {
					ufHid.joinDevice(monitor);
				} else {
					ufHid.joinDeviceExtended(monitor);
				}
				ufHid.upgradeLinearDownload(monitor);
				if (!fwData.protocol.contentEquals("1D-1.1") && !fwData.protocol.contentEquals("1D-1.2")) {
					ufHid.waitInstallation1D10(monitor);
				} else {
					ufHid.waitInstallation1D11(monitor);
				}
			} else {
				log.debug("SDS: NO HID DEVICE");
			}
		}

		// On the HID route this is resetHIDForFirmware's code, which is 0 once the device was
		// found.
		return retCode;
	}

	/**
	 * Marks which application and boot pages are sent and whether each checks the PID. blocksAll
	 * selects every page. Otherwise matching entries of blocks select pages, and with no entries
	 * every page not marked developer-only is selected. Pages that match no entry are left
	 * unchanged.
	 */
	private void fwUpgradeManagementExtended(FirmwareData fwData, boolean checkPid) throws Exception{

		validateBlockWithDuplicateLabel(fwData);

		// Fixed before any entry is consumed. Once matches empty the list during the loops, later
		// pages do not fall back to default selection.
		boolean noBlockParameter = true;
		if(blocks.size()>0) noBlockParameter = false;

		log.debug("----------------------------------- Manage Command line iputs for 1D-1.1 protocol ------------------------------------------------");
		fwData.versionControl = versionControl;
		System.out.println("versionControl = "+fwData.versionControl);
		log.debug("versionControl = "+fwData.versionControl);

		fwData.checkPid = checkPid;
		for (int index = 0; index < fwData.getFirmwareApplicationPageList().size(); index++) {

			FirmwarePage fp = (FirmwarePage) fwData.getFirmwareApplicationPageList().get(index);

			if (blocksAll) {
				fp.isSelected = true;
				fp.checkPID = checkPid;
				log.debug("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
				System.out.println("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
			} else {
				// Worked example: blocks ["app,0x6699,false"] with two application pages labelled
				// "app" whose getPid values are "0x6699" and "0x7700". The first page matches
				// because the label is duplicated and "0x6699" is one of the items. Its last item
				// "false" sets checkPID to false, and the entry is removed. The second page then
				// finds the list empty and stays unchanged.
				if (blocks.size() > 0) {
					// a matched block is consumed; its last item "false" disables the PID check
					for (int i = 0; i < blocks.size(); i++) {
						// The first comma item must equal the page label. When several
						// application pages share the label, the entry must also name this
						// page's PID as one of its items.
						if (blocks.get(i).split(",")[0].equals(fp.getLabelBlock())
								&& (!isDuplicateApplicationLabel(fwData, fp.getLabelBlock())
										|| Arrays.asList(blocks.get(i).split(",")).contains(fp.getPid()))) {
							fp.isSelected = true;
							String[] arrayBlocks = blocks.get(i).split(",");
							// The global checkPid being false overrides any entry. Otherwise an
							// entry without a trailing "false" enables the check.
							if (arrayBlocks[arrayBlocks.length - 1].equals("false") || !checkPid) {
								fp.checkPID = false;
							} else {
								fp.checkPID = true;
							}
							// Safe inside the loop only because of the break that follows. Removal
							// also means an entry used by an application page is no longer there
							// for a boot page with the same label, so such a boot page needs its
							// own entry.
							blocks.remove(i);
							log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
							System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
							break;
						}
					}

				}else if (noBlockParameter) {
					fp.checkPID = checkPid;
					// Developer-only pages are deselected only on the default path. An explicit
					// block entry or blocksAll still selects them.
					if(fp.getDeveloper_only().equalsIgnoreCase("true")){
						fp.isSelected = false;
					}else{
						fp.isSelected = true;
						log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
						System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
					}
				}
			}
		}

		for (int bootIndex = 0; bootIndex < fwData.getFirmwareBootPageList().size(); bootIndex++) {

			FirmwarePage fp = (FirmwarePage) fwData.getFirmwareBootPageList().get(bootIndex);

			if (blocksAll) {
				fp.isSelected = true;
				fp.checkPID = checkPid;
				log.debug("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
				System.out.println("blocksAll - " + fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
			} else {
				if (blocks.size() > 0) {
					for (int i = 0; i < blocks.size(); i++) {
						// Boot pages match by label alone; there is no PID disambiguation for
						// duplicated boot labels.
						if (blocks.get(i).split(",")[0].equals(fp.getLabelBlock())) {
							fp.isSelected = true;
							String[] arrayBlocks = blocks.get(i).split(",");
							if (arrayBlocks[arrayBlocks.length - 1].equals("false") || !checkPid) {
								fp.checkPID = false;
							} else {
								fp.checkPID = true;
							}
							blocks.remove(i);
							log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
							System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
							break;
						}
					}
				}else if (noBlockParameter) {
					fp.checkPID = checkPid;
					if(fp.getDeveloper_only().equalsIgnoreCase("true")){
						fp.isSelected = false;
					}else{
						fp.isSelected = true;
						log.debug(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
						System.out.println(fp.getLabelBlock() + ": isSelected = " + fp.isSelected + "; checkPid = " + fp.checkPID);
					}
				}
			}
		}
	}

	/**
	 * Counts application pages carrying the label. True only for two or more, so a single page
	 * matches by label without naming a PID.
	 */
	private boolean isDuplicateApplicationLabel(FirmwareData fwData, String label) {
		int count = 0;
		for (int k = 0; k < fwData.getFirmwareApplicationPageList().size(); k++) {
			if (label.equals(((FirmwarePage) fwData.getFirmwareApplicationPageList().get(k)).getLabelBlock())) {
				count++;
			}
		}
		return count > 1;
	}

	/**
	 * Runs before selection when explicit entries exist. For each entry whose label appears on
	 * several application pages, it requires at least one of those pages' PIDs to occur in the
	 * entry text; otherwise it throws IllegalArgumentException. The check is a substring test on
	 * the whole entry, whereas selection compares whole comma items.
	 */
	private void validateBlockWithDuplicateLabel(FirmwareData fwData) throws Exception{

		if(!blocksAll && blocks.size() > 0){
			for (int i = 0; i < blocks.size(); i++) {
				List<String> listLabelPid = new ArrayList<>();

				for (int indexPid = 0; indexPid < fwData.getFirmwareApplicationPageList().size(); indexPid++) {
					FirmwarePage fpLabelPid = (FirmwarePage) fwData.getFirmwareApplicationPageList().get(indexPid);

					if(blocks.get(i).split(",")[0].equals(fpLabelPid.getLabelBlock())){
						listLabelPid.add(fpLabelPid.getPid());
					}
				}

				if(listLabelPid.size() > 1){
					boolean checkPidSelected = false;
					for (int indexCheck = 0; indexCheck < listLabelPid.size(); indexCheck++) {
						if(blocks.get(i).contains(listLabelPid.get(indexCheck))){
							checkPidSelected = true;
						}
					}

					if(checkPidSelected == false){
						throw new IllegalArgumentException("This firmware block "+blocks.get(i)+" is duplicate in firmware file. The block pid must be define in AladdinPrd command i.e. -block app,0x6699");
					}
				}
			}
		}
	}

	/**
	 * Linear upgrade for the 1D-1.1 protocol. It resets the device, falls back to a manual reset
	 * except on Ethernet, joins, downloads and waits for installation. It returns false when no
	 * PID is obtained or the monitor reports a stop. The shown callers pass withReset true, so
	 * autodetect is not skipped.
	 */
	private boolean upgradeLinear_1D11(ProgressMonitorInterface monitorL, String mPortString, FirmwareData mFirmwareData, boolean withReset, boolean ethernet) throws Exception {
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(mPortString, mFirmwareData);
		String pid = null;
		boolean skipAutodetect = !withReset;
		pid = upgradeFirmware.resetDevice(monitorL, skipAutodetect, withReset);

		// On Ethernet there is no manual-reset fallback; a missing PID fails at once.
		if(pid == null && ethernet) return false;

		if (monitorL.isStopped()) return false;

		if (pid == null) {
			log.debug("Please reset device manually (if this action is required for your device)");
			System.out.println("Please reset device manually (if this action is required for your device)");
			pid = upgradeFirmware.resetDeviceManually(monitorL);
			if (monitorL.isStopped()) {
				return false;
			}
		}
		if (pid == null){
			return false;
		}

		upgradeFirmware.joinDeviceExtended(monitorL,ethernet);

		if (monitorL.isStopped()) return false;

		upgradeFirmware.upgradeLinearDownload(monitorL);

		upgradeFirmware.waitInstallation1D11(monitorL);

		// The connection is closed only for Ethernet; serial connections stay open after the
		// upgrade.
		if(ethernet){
			upgradeFirmware.getConnection().close();
		}

		return true;
	}

	/**
	 * Reads a DFX file and downloads each jingle it lists through the service-mode Jingle
	 * commands. The sequence is "$+$!", "$S", a switch of the connection line, "$JE" and "$JECR",
	 * then per jingle "$JM" plus its index, then "$JC", and finally "$R". The connection is closed
	 * in finally, even when an exception is logged and rethrown.
	 */
	public int upgradeAudio() throws Exception {

		int retCode = 0;
		Connection connection = null;
		try {
			DFXReader dfxReader = new DFXReader().read(new File(file));

			System.out.println("-------------");

			String connectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
			connection = Connection.get(connectionLine);
			connection.setMuseo(true);

			String tx = "$+$!";
			String response = connection.sendReceive(tx);
			// Clears what is left in the receive buffer after the identification reply so that the
			// "$S" reply is read cleanly.
			connection.clearRx(-1L);

			tx = "$S";
			response = connection.sendReceive(tx);
			testResponse(response);

			// The line is switched only after "$S" succeeds, so the Jingle commands that follow
			// use the service-mode line settings.
			String newConLine = ConnectionLine.setMuseoService(connectionLine);
			connection.setConnectionLine(newConLine);

			response = connection.sendReceive("$JE");
			testResponse(response);

			response = connection.sendReceive("$JECR");
			testResponse(response);

			JingleProtocol jp = new JingleProtocol();

			// The counter starts at 1 and rises by one per jingle in key order, giving the first
			// jingle 1, the second 2, and so on.
			int ameCounter = 1;
			for (Integer index : dfxReader.getJingles().keySet()) {

				JingleDFX jingleDFX = dfxReader.getJingles().get(index);
				// target
				response = connection.sendReceive("$JM" + JpUtil.toHexString2(index));
				testResponse(response);

				DownloadAudio da = new DownloadAudio(jp, connection, jingleDFX.wavName, new File(jingleDFX.file));
				da.setDownload(true);
				da.setAme(jingleDFX.sapName, ameCounter);
				ameCounter++;
				da.setDownload(true);
				int ret = -1;
				// go() is called repeatedly and each phase message goes to the monitor. The loop
				// ends when go returns 100 or -1; on -1 the error is logged and passed to
				// AladdinPrd.end with PRD_ERR_AUDIO_DOWNLOAD.
				do {
					ret = da.go();
					if (ret == -1) {
						log.error("Jingle " + da.faseMessage + ": " + da.errorMessage);
						AladdinPrd.end(PrdRetCode.PRD_ERR_AUDIO_DOWNLOAD);
					} else {
						monitor.setCurrent(da.faseMessage);
					}
				} while (ret != -1 && ret != 100);
			}

			response = connection.sendReceive("$JC");
			testResponse(response);

			// Drops the leading "$>" that testResponse required, leaving only the list of
			// downloaded files to print.
			response = response.substring(2);

			System.out.println("\n-----------------------------------------");
			System.out.println("sap wav files downloaded:");
			System.out.println(response);
			System.out.println("-----------------------------------------");

			// "$R" is sent without waiting for a reply.
			connection.send("$R");
		} catch (Exception x) {
			log.error("AudioUpgrade", x);
			throw x;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}

		return retCode;
	}

	/**
	 * Any reply that does not begin with "$>" is passed to AladdinPrd.end as
	 * PRD_ERR_DEVICE_COMMUNICATION.
	 */
	private void testResponse(String response) {
		if (!response.startsWith("$>")) {
			AladdinPrd.end(PrdRetCode.PRD_ERR_DEVICE_COMMUNICATION);
		}
	}
}
