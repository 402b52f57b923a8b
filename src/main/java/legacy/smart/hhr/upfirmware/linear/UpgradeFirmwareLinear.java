/*
 * Drives a firmware download to a device reached over a serial line or a TCP socket, delegating
 * each exchange to UpgradeFirmwareLinearTask. The steps share state through fields. resetDevice
 * opens connection, creates task and stores the echoed pid. The join methods use that pid and set
 * extended, which getNumBlock and upgradeLinearDownload read. resetDeviceManually needs the task
 * from resetDevice and only refreshes pid. The connection stays open after the download and is
 * handed out by getConnection.
 */
package legacy.smart.hhr.upfirmware.linear;

import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartException;
import legacy.smart.util.SmartUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Steps of a linear firmware upgrade over a serial or TCP connection, on UpgradeFirmwareLinearTask:
 * resetDevice (device into boot mode, PID by echo), joinDevice / joinDeviceExtended (PID check,
 * speed, join), upgradeLinearDownload (DATA frames; for 1D-1.1 / 1D-1.2 block by block),
 * waitInstallation1D10 / 1D11 (END and the device's verdict).
 */
public class UpgradeFirmwareLinear {

	private static Logger log = LogManager.getLogger(UpgradeFirmwareLinear.class.getName());

	private FirmwareData fwData;
	/**
	 * Built once in the constructor; each resetDevice opens a new Connection from it.
	 */
	private String connectionLine;
	private Connection connection;
	private UpgradeFirmwareLinearTask task;
	/**
	 * Echoed PID such as "0x660C", set by resetDevice and resetDeviceManually and passed unchanged
	 * to the join. It must be non-null before joinDevice, which calls equalsIgnoreCase on it.
	 */
	private String pid;
	/**
	 * Set by joinDeviceExtended: the download goes block by block.
	 */
	private boolean extended;

	/**
	 * port: a port name ("COM1") or a full RS232 / ETHERNET connection line. Nothing is opened
	 * before resetDevice.
	 */
	public UpgradeFirmwareLinear(String port, FirmwareData fwData) {
		this.fwData = fwData;
		// Without FirmwareData the port is used unchanged as the connection line.
		this.connectionLine = fwData == null ? port : fwData.getDefaultConnectionLine(port);
	}

	public String resetDevice(ProgressMonitorInterface monitor) throws Exception {
		return resetDevice(monitor, false, true);
	}

	/**
	 * Opens the connection (looking for the device unless skipAutodetect), sends the reset into
	 * boot mode when withReset, and returns the PID the device echoes ("0x660C"), or null.
	 */
	public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect, boolean withReset) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
		connection = Connection.get(connectionLine);
		// The isMuseo flag is passed only when there is FirmwareData; otherwise false.
		task = new UpgradeFirmwareLinearTask(connection, fwData != null && fwData.isMuseo, false, skipAutodetect);
		if (withReset) {
			task.resetDevice();
		}
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
		// A missing PID is returned as null, not thrown, so the caller has to check it before
		// joining.
		pid = task.getPID(500, 10);
		log.debug("[resetDevice] pid: " + pid);
		return pid;
	}

	/**
	 * Echoes for up to 50 s while the user resets the device by hand.
	 */
	public String resetDeviceManually(ProgressMonitorInterface monitor) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
		long timeS = System.currentTimeMillis();
		// Needs resetDevice first, which creates task. The loop ends on the first PID, after 50 s,
		// or on a stop. In the last two cases pid keeps the last echo result.
		while (System.currentTimeMillis() - timeS < 50000 && !monitor.isStopped()) {
			pid = task.getPID(250, 1);
			if (pid != null) {
				break;
			}
		}
		return pid;
	}

	/**
	 * 1D-1.0: refuses a device whose PID differs from the file's when checkPid, then joins.
	 */
	public void joinDevice(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
		if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
		}
		extended = false;
		join(monitor, ethernet);
	}

	/**
	 * 1D-1.1 / 1D-1.2: joins; the PID is checked block by block during the download.
	 */
	public void joinDeviceExtended(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
		extended = true;
		join(monitor, ethernet);
	}

	private void join(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
		// Only a serial line is switched to 115200 before joining; ethernet and socket connections
		// keep their settings.
		if (!ethernet && !connection.isSocket()) {
			task.setMaxSpeed("115200");
		}
		byte[] reply = task.join(pid, 1000, 3);
		// The reply and NAK are compared as hex strings, so NAK counts wherever it appears in the
		// reply, not only at its start.
		if (reply == null || SmartUtil.byteArrayToHexString(reply).contains(SmartUtil.byteArrayToHexString(DeviceFrame.nakBytes))) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - join " + pid);
		}
	}

	public int getNumBlock() {
		return fwData.getNumBlockToSend(extended);
	}

	/**
	 * Sends the DATA frames of the pages to send; a frame the device does not acknowledge stops
	 * the upgrade with an exception. After joinDeviceExtended (1D-1.1 / 1D-1.2) each selected page
	 * is joined by its block id and its PID and version are asked first (a block already installed
	 * is skipped).
	 */
	public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		String text = LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL");
		// At least 1, so the percentage never divides by zero.
		int total = Math.max(1, getNumBlock());
		int sent = 0;
		List<FirmwarePage> pages = fwData.getPagesToSend(extended);
		for (FirmwarePage fp : pages) {
			String block = fp.getLabelBlock().toUpperCase() + " [pid: " + fp.getPid() + "]";
			if (extended) {
				if (task.joinBlock(fp.getId(), 1000, 3) == null) {
					throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + block);
				}
				// The version query is made only when the page checks its PID or version control
				// is on. isInstalled may throw on a reply without 4C 26 or a wrong PID, ending the
				// download. Unlike the HID path, no block version is sent with the query, even for
				// 1D-1.2.
				if ((fp.checkPID || fwData.versionControl)
						&& fp.isInstalled(task.getVersionIdPid(fp.getId(), 1000, 3), fwData.versionControl)) {
					fwData.blockUpgradeFinalStatus.add("\n" + block + ": already installed");
					// A skipped block still adds its frames to sent, so the percentage stays in
					// step with total.
					sent += fp.getFrames().size();
					continue;
				}
			}
			for (String[] frame : fp.getFrames()) {
				// A stop returns without an exception; the remaining frames and blocks are not
				// sent.
				if (monitor.isStopped()) {
					return;
				}
				int result = task.sendData(monitor, frame[0], frame[1], 3000, 3);
				if (result != UpgradeFirmwareLinearTask.RESULT_ACK) {
					throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + block + " " + frame[0]);
				}
				sent++;
				// Integer division: 150 frames sent of 400 gives 37%.
				monitor.setCurrent(text + ": " + (sent * 100 / total) + "%", sent);
			}
			if (extended) {
				fwData.blockUpgradeFinalStatus.add("\n" + block + ": upgraded");
			}
		}
	}

	/**
	 * Sends END and reads the device's verdict: 0 installed (ACK), 1 refused, 2 no answer while
	 * the flash is written.
	 */
	public int waitInstallation1D10(ProgressMonitorInterface monitor) throws Exception {
		// Before resetDevice there is no task, and this is reported as refused (1), not as a
		// timeout.
		if (task == null) {
			return 1;
		}
		SafeMonitor.getSafeMonitor(monitor).setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
		String reply = task.host_end(10000, 3);
		log.debug("[waitInstallation1D10] " + reply);
		if (reply == null) {
			return 2;
		}
		// Upper-cased before the search so that ACK written in lower-case hex still matches. Any
		// reply without ACK, a NAK included, gives 1.
		return reply.toUpperCase().contains(SmartUtil.byteArrayToHexString(DeviceFrame.ackBytes)) ? 0 : 1;
	}

	/**
	 * As waitInstallation1D10, but a failure is thrown.
	 */
	public int waitInstallation1D11(ProgressMonitorInterface monitor) throws Exception {
		int result = waitInstallation1D10(monitor);
		// A timeout and a refusal throw different messages.
		if (result == 2) {
			throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
		}
		if (result != 0) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
		}
		return result;
	}

	public void subSys() throws Exception {
		task.subSys();
	}

	public Connection getConnection() {
		return connection;
	}
}
