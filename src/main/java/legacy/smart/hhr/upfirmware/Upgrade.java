/*
 * Performs a firmware upgrade from a DFW file on a device and returns one of four int result
 * codes. The path depends on the firmware type and the port prefix. Linear firmware on COM, RS232
 * or ETHERNET goes through UpgradeFirmwareLinear, and an Ethernet DFX upgrade then finishes with
 * an FTP upload or subSys and polls the device for its result. Linear firmware on USB-HID goes
 * through UpgradeFirmwareHid once UsbHidTask reports a device. Other firmware goes through
 * Upgrade2D and an XModem 1K transfer. The static fields upgradeFirmware and pidHID hold state
 * between steps and are shared by every call.
 */
package legacy.smart.hhr.upfirmware;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Upgrade {

	/**
	 * Result codes of upgradeFirmware: 0 means success, 1 means the DFW file could not be loaded,
	 * 2 means the port prefix does not suit the firmware type, and 3 means the chosen upgrade path
	 * failed.
	 */
	public static final int FIRMWARE_UPGRADE_OK = 0;
	public static final int FIRMWARE_DATA_ERROR = 1;
	public static final int PORT_ERROR = 2;
	public static final int FIRMWARE_UPGRADE_ERROR = 3;

	static Logger log = LogManager.getLogger(Upgrade.class.getName());

	/**
	 * Set by upgradeCom and kept afterwards, so that upgradeFirmware can call subSys on the same
	 * instance after a successful COM or Ethernet run.
	 */
	static UpgradeFirmwareLinear upgradeFirmware;

	/**
	 * Runs these steps in order: automatic reset, then a manual reset if no pid came back, then
	 * join, download and wait for installation. It returns true only when waitInstallation1D10
	 * returns 0, and a stop request seen at any check returns false.
	 */
	private static boolean upgradeCom(ProgressMonitorInterface monitor,
			String port, FirmwareData fwData) {
		upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
		try {
			String pid = upgradeFirmware.resetDevice(monitor);
			if (monitor.isStopped()) {
				return false;
			}
			// RS232 ports get no manual reset attempt, so a null pid from the automatic reset ends
			// the upgrade there.
			if (!port.startsWith("RS232") && pid == null) {
				pid = upgradeFirmware.resetDeviceManually(monitor);
				if (monitor.isStopped()) {
					return false;
				}
			}

			if (pid == null) {
				return false;
			}

			upgradeFirmware.joinDevice(monitor, false);
			if (monitor.isStopped()) {
				return false;
			}

			upgradeFirmware.upgradeLinearDownload(monitor);
			int result = upgradeFirmware.waitInstallation1D10(monitor);
			if (result == 0) {
				return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			if (upgradeFirmware != null) {
				// For a failure other than an IOException, the installation wait runs twice more
				// before the method returns false. An IOException goes straight to false.
				if (!(x instanceof IOException)) {
					try {
						upgradeFirmware.waitInstallation1D10(monitor);
						upgradeFirmware.waitInstallation1D10(monitor);
						return false;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return false;

	}

	/**
	 * Written from the UsbHidTask callbacks (found sets it, lose clears it) and polled by
	 * upgradeHid. It is reset to null at the start of each call.
	 */
	private static String pidHID = null;

	private static boolean upgradeHid(ProgressMonitorInterface monitor,
			FirmwareData fwData) {

		pidHID = null;
		UsbHidTask usbHidTask = null;

		usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
			public void hidFound(String pid) {
				log.debug("hidFound: " + pid);
				pidHID = pid;
			}

			public void hidLose() {
				log.debug("hidLose");
				pidHID = null;
			}
		});

		usbHidTask.setSuspendFind(false);

		long time = System.currentTimeMillis();
		// Polls every 250 ms for up to 15 s, which is about 60 polls, until a device is reported.
		// A stop request ends the wait early, and the pidHID check below then decides the outcome.
		while (System.currentTimeMillis() - time < 15000 && pidHID == null) {
			if (monitor.isStopped()) {
				break;
			}
			try {
				monitor.setCurrent(LRes.getString("WAIT_HID"));
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		// Device search is suspended again whether or not a device was found.
		usbHidTask.setSuspendFind(true);

		if (pidHID == null) {
			return false;
		}
		fwData.upgradeFwViaRadio = false;// upgrade uniquamente via USB
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
		boolean result = false;
		try {
			ufHid.joinDevice(monitor);
			if (monitor.isStopped()) {
				return false;
			}

			ufHid.upgradeLinearDownload(monitor);
			// Only when end returns true does the code wait for the device through waitEnd.
			boolean wait = ufHid.end(5000, 50);
			if (wait) {
				ufHid.waitEnd(monitor, 500, 50);
				if (monitor.isStopped()) {
					return false;
				}
			}
			usbHidTask.setSuspendFind(false);
			result = true;
		} catch (Exception x) {
			x.printStackTrace();
			try {
				ufHid.end(5000, 50);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// Runs on every exit path, including the early returns on a stop request: the HID task
			// is ended and searching is suspended, even after the search was resumed on success.
			try {
				usbHidTask.end(5000, 50);
				usbHidTask.setSuspendFind(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	private static void stopUpgrade(String message) throws Exception {
		throw new SmartException(message);

	}

	/**
	 * Opens the default line for the port and refuses USB-COM ports. It then finds the pid across
	 * baud rates, checks it when requested, and brings up the device menu, first automatically and
	 * then by polling for up to 50 s. After that it starts the upgrade and streams the hex data as
	 * binary over XModem 1K. The finally block always tries to restart the application.
	 */
	private static boolean upgrade2D(FirmwareData fwData, String port,
			ProgressMonitorInterface monitor) {

		String defConnectionLine = fwData.getDefaultConnectionLine(port);

		Connection connection = null;
		Upgrade2D u = null;
		try {
			connection = Connection.get(defConnectionLine);

			connection.suspendLog(true); // non loggare
			ConnectionLine.readParamList();
			u = new Upgrade2D(connection, monitor);

			boolean isUsb = u.isUsbCom();

			if (isUsb) {
				String text = MessageFormat.format(
						LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"),
						port);
				stopUpgrade(text);
			}

			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
			String pid = null;

			pid = u.searchPid();

			if (pid == null) {
				throw new SmartException(
						LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}

			// The pid is compared without regard to case, and only when checkPid is set.
			if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")
						+ " - " + LRes.getString("PID_LABEL") + " " + pid);
			}

			boolean menuFound = false;

			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
			menuFound = u.resetDevice();

			if (!menuFound) {
				// This branch casts the monitor to JmProgressMonitor, so another monitor type
				// throws ClassCastException here, which the catch below turns into a false return.
				if (fwData.isMuseo) {
					((JmProgressMonitor) monitor).img = new ImageIcon(
							JUtil.getImageURL("../Firmware_Upgrade.gif"));
					((JmProgressMonitor) monitor)
							.setCurrent(LRes
									.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
				} else {
					monitor.setCurrent(LRes
							.getString("UPGRADE_RESETDEVICE_LABEL"));
				}

				long timeS = System.currentTimeMillis();
				// Polls for up to 50 s with a 50 ms pause between rounds. Each round of
				// resetDeviceManually sends up to 50 escape bursts.
				while (System.currentTimeMillis() - timeS < 50000
						&& menuFound == false) {
					if (monitor.isStopped()) {
						break;
					}

					menuFound = u.resetDeviceManually();
					Thread.sleep(50);
				}
			}

			if (!menuFound) {
				throw new SmartException(
						LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}

			u.startUpgrade();

			monitor.setCurrent(LRes
					.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

			// Every non-hex character is removed and the stored hex is overwritten, then the
			// digits are paired into bytes. For example, "0A FF" becomes "0AFF" and then {0x0A,
			// (byte) 0xFF}. A trailing odd digit is dropped, because the array holds length/2
			// bytes and the loop needs two digits per step.
			fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
			byte[] dataToSend = new byte[fwData.hex.length() / 2];
			for (int index = 0; index + 2 <= fwData.hex.length(); index += 2) {
				String hexByte = fwData.hex.substring(index, index + 2);
				dataToSend[index / 2] = (byte) Integer.parseInt(hexByte, 16);
			}
			// Block count used to turn XModem progress into a percentage. For example, 5120 bytes
			// give 5 blocks, so block 2 reports 40%.
			final double totBlocks = dataToSend.length / 1024;

			// Requires the connection to be an HHRSerial, because the XModem transfer works on its
			// raw streams.
			HHRSerial serial = (HHRSerial) connection;
			serial.getInputStream();
			serial.getOutputStream();

			final HHRXModem1K xModem = new HHRXModem1K(
					serial.getInputStream(), serial.getOutputStream());

			xModem.open();

			xModem.setProperty("BLOCKSIZE", "1024");

			final ProgressMonitorInterface _monitor = monitor;
			// This wrapper's isStopped always returns false, so the user monitor cannot interrupt
			// the transfer. It only receives percentage labels.
			xModem.setMonitor(new ProgressMonitorInterface() {

				public void setCurrent(String status, int current) {
					int perc = (int) ((current * 100) / totBlocks);

					_monitor.setCurrent(
							LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL")
									+ ": " + perc + "%", current);
				}

				public void setCurrent(String status) {
				}

				public boolean isStopped() {
					return false;
				}

				public boolean isConsole() {
					return true;
				}
			});

			xModem.getOutputStream().write(dataToSend);
			xModem.getOutputStream().flush();

			xModem.close();
			// Waits 1 s after closing XModem before reading whatever the device sent.
			Thread.sleep(1000);

			byte[] rxBuff = connection.receive();
			String rxString = new String(rxBuff);

			return true;
		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			// Sent on success and on failure alike, as long as Upgrade2D was created.
			if (u != null) {
				u.start2DAppl();
			}
		}
		return false;
	}

	/**
	 * Same as the full overload with both image-bin uploads turned off.
	 */
	public static int upgradeFirmware(String port, String fileDFW,
			boolean withApplicatrion, boolean withBoot, boolean checkPid,
			ProgressMonitorInterface monitor) {
		return upgradeFirmware(port, fileDFW, withApplicatrion, withBoot,
				false, false, checkPid, monitor);
	}

	public static int upgradeFirmware(String port, String fileDFW,
			boolean withApplicatrion, boolean withBoot, boolean sendImageBin,
			boolean sendImageBuckupBin, boolean checkPid,
			ProgressMonitorInterface monitor) {
		System.out.println("upgrade firmware on port " + port
				+ ": application " + withApplicatrion + ", boot " + withBoot);
		FirmwareData fwData = null;
		try {
			fwData = new FirmwareData(new File(fileDFW));
			fwData.sendApplication = withApplicatrion;
			fwData.sendBoot = withBoot;
			fwData.checkPid = checkPid;

			fwData.sendImageBin = sendImageBin;
			fwData.sendBackupImageBin = sendImageBuckupBin;

		} catch (Exception ex) {
			ex.printStackTrace();
			return FIRMWARE_DATA_ERROR;
		}

		if (fwData.linear) {
			if (port.startsWith("COM") || port.startsWith("RS232")
					|| port.startsWith("ETHERNET")) {
				String ipadd = "";
				// For ETHERNET ports, the second colon-separated field of the port string is used
				// as the FTP host.
				if (port.startsWith("ETHERNET")) {
					String[] parts = port.split(":");
					ipadd = parts[1];
				}

				boolean ok = upgradeCom(monitor, port, fwData);

				if (ok) {
					try {
						// Only for DFX over Ethernet: ok is cleared and only the poll below can
						// set it again. Image files are uploaded by FTP, the backup image first,
						// when either is requested. Otherwise subSys runs on the instance left by
						// upgradeCom.
						if (fwData.isDFX && port.startsWith("ETHERNET")) {
							ok = false;
							if (fwData.sendImageBin
									|| fwData.sendBackupImageBin) {
								// FTP credentials come from ARes, and each defaults to an empty
								// string.
								String user = ARes.getString("usernameFTP", "");
								String password = ARes.getString(
										"passwordFTP", "");
								FTPUploader ftpUploader = new FTPUploader(
										ipadd, user, password);
								if (fwData.sendBackupImageBin)
									ftpUploader.uploadFile(
											fwData.dfxReader.getFileBackupBin(),
											fwData.dfxReader.getNameBackupBin(),
											"");
								if (fwData.sendImageBin)
									ftpUploader.uploadFile(
											fwData.dfxReader.getFileImageBin(),
											fwData.dfxReader.getNameImageBin(),
											"");
								ftpUploader.disconnect();
								
							} else {
								
								upgradeFirmware.subSys();
								
							}
							// Polls the port every 250 ms for up to 180 s, starting after a 1 s
							// pause. "$P" counts as success. This branch is entered only with
							// isDFX true, so "$F" always ends the poll with ok false.
							long timeout = 180000;
							long time = System.currentTimeMillis();
							Thread.sleep(1000);
							while (System.currentTimeMillis() - time < timeout) {
								if (monitor.isStopped()) {
									break;
								}
								if (ok) {
									break;
								}
								try {
									String response = Connection.get(port)
											.sendReceive((String) null);
									if (response != null) {
										if (response.equals("$P")) {
											ok = true;
											break;
										}
										if (response.equals("$F")) {
											if (fwData.isDFX) {
												ok = false;
												break;
											}
											ok = true;
											break;
										}
									}
								} catch (Exception x) {
									// Errors while polling are only logged, so the poll keeps
									// retrying until the timeout or a stop request.
									log.debug(x.getMessage());
								}
								Thread.sleep(250);
							}
						}
					} catch (Exception x) {
						x.printStackTrace();
						ok = false;
					}
				}

				if (!ok) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else if (port.startsWith("USB-HID")) {
				boolean ok = upgradeHid(monitor, fwData);
				if (!ok) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else {
				return PORT_ERROR;
			}
		} else {
			// Non-linear firmware is accepted only on COM ports or /dev/ device paths.
			if (port.startsWith("COM") || port.startsWith("/dev/")) {
				boolean ok = upgrade2D(fwData, port, monitor);
				if (!ok) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else {
				return PORT_ERROR;
			}
		}

		return FIRMWARE_UPGRADE_OK;
	}

	/**
	 * Runs the upgrade on a new thread and returns at once. The result code is only printed and
	 * never passed back to the caller.
	 */
	public static void upgradeFirmwareTask(final String port,
			final String fileDFW, final boolean withApplication,
			final boolean withBoot, final boolean checkPid,
			final ProgressMonitorInterface monitor) {

		Thread upgradeTask = new Thread() {

			@Override
			public void run() {
				int ret = upgradeFirmware(port, fileDFW, withApplication,
						withBoot, checkPid, monitor);
				System.out.println("upgradeFirmwareTask end: " + ret);
			}

		};

		upgradeTask.start();
	}

	/**
	 * Runs three upgrades on the first port with a 1 s pause between them. The finally block
	 * always exits the JVM.
	 */
	public static void main(String[] args) throws Exception {

		try {
			ProgressMonitorInterface monitor = new ProgressMonitorInterface() {

				public void setCurrent(String status, int current) {
					System.out.println(status);
				}

				public void setCurrent(String status) {
					System.out.println(status);
				}

				public boolean isStopped() {
					return false;
				}

				public boolean isConsole() {
					return true;
				}
			};

			String[] ports = { "COM1", "USB-HID" };
			String file = "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\testDfw\\WCA-0254.dfw";
			boolean withApplication = false;
			boolean withBoot = false;
			boolean checkPid = true;

			for (int i = 0; i < 3; i++) {
				upgradeFirmware(ports[0], file, withApplication, withBoot,
						checkPid, monitor);
				System.out.println("reset device");
				Thread.sleep(1000);
			}
		} finally {
			System.exit(0);
		}
	}

}
