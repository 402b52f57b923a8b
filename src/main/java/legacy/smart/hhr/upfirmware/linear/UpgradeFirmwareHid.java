/*
 * Drives a firmware download to a device reached over USB-HID, delegating each protocol exchange
 * to UsbHidTask and reading what to send from FirmwareData. A caller first joins with joinDevice
 * or joinDeviceExtended, which set extended. getNumBlock and upgradeLinearDownload then depend on
 * that flag to pick the pages and count the frames. After the download, waitInstallation1D10 or
 * 1D11 sends END and waits for the device to finish. Every failure is raised as a SmartException
 * with a localized message.
 */
package legacy.smart.hhr.upfirmware.linear;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Steps of a linear firmware upgrade over USB-HID, on UsbHidTask (the device was found by its
 * scan, which holds its PID): join, DATA frames, END; also start of the application.
 */
public class UpgradeFirmwareHid {

	private static Logger log = LogManager.getLogger(UpgradeFirmwareHid.class.getName());

	private FirmwareData fwData;
	private UsbHidTask usbHidTask;
	/**
	 * Set by joinDeviceExtended: the download goes block by block.
	 */
	private boolean extended;

	public UpgradeFirmwareHid(FirmwareData fwData, UsbHidTask usbHidTask) {
		this.fwData = fwData;
		this.usbHidTask = usbHidTask;
	}

	public void setFwData(FirmwareData fwData) {
		this.fwData = fwData;
	}

	/**
	 * 1D-1.0: refuses a device whose PID differs from the file's when checkPid, then joins.
	 */
	public void joinDevice(ProgressMonitorInterface monitor) throws Exception {
		// Reset on every join, so a stale true from an earlier extended join cannot make a 1D-1.0
		// download go block by block.
		extended = false;
		join(monitor, fwData.checkPid);
	}

	/**
	 * 1D-1.1 / 1D-1.2: joins; the PID is checked block by block during the download.
	 */
	public void joinDeviceExtended(ProgressMonitorInterface monitor) throws Exception {
		extended = true;
		// No whole-device PID check here; each page's checkPID applies in upgradeLinearDownload
		// instead.
		join(monitor, false);
	}

	private void join(ProgressMonitorInterface monitor, boolean checkPid) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
		usbHidTask.checkTaskBehavior();
		// The PID comes from UsbHidTask's scan, not from an echo as on the serial path. A null PID
		// stops the join before anything is sent.
		String pid = usbHidTask.getPidHID();
		if (pid == null) {
			throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
		}
		if (checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
		}
		// A null result from the join is a failure.
		if (usbHidTask.join(pid, 1000, 3) == null) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - join " + pid);
		}
		// Only protocol 1D-1.0.1 also sends the release, reduced to its digits: a release "v1.0.5"
		// is sent as "105".
		if (fwData.protocol.equals("1D-1.0.1")
				&& usbHidTask.sendVersion101(monitor, fwData.release.replaceAll("[^0-9]", ""), 1000, 3) == null) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - version " + fwData.release);
		}
	}

	public int getNumBlock() {
		return fwData.getNumBlockToSend(extended);
	}

	/**
	 * As UpgradeFirmwareLinear.upgradeLinearDownload; 1D-1.2 sends the block version with the
	 * version query.
	 */
	public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		String text = LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL");
		// At least 1, so the percentage below never divides by zero when there are no frames to
		// send.
		int total = Math.max(1, getNumBlock());
		int sent = 0;
		// The pages are chosen by the same extended flag that getNumBlock counted with.
		for (FirmwarePage fp : fwData.getPagesToSend(extended)) {
			String block = fp.getLabelBlock().toUpperCase() + " [pid: " + fp.getPid() + "]";
			if (extended) {
				if (usbHidTask.joinBlock(fp.getId(), 1000, 3) == null) {
					throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + block);
				}
				// The version query is made only when the page checks its PID or version control
				// is on; otherwise the block is always sent. 1D-1.2 sends the page's version along
				// with the query, other protocols only the block id.
				if (fp.checkPID || fwData.versionControl) {
					byte[] reply = fwData.protocol.equalsIgnoreCase("1D-1.2")
							? usbHidTask.getVersionIdPid12(fp.getId(), fp.getVersion(), 1000, 3)
							: usbHidTask.getVersionIdPid(fp.getId(), 1000, 3);
					// isInstalled throws on a reply without 4C 26 or with a wrong PID, which ends
					// the whole download.
					if (fp.isInstalled(reply, fwData.versionControl)) {
						fwData.blockUpgradeFinalStatus.add("\n" + block + ": already installed");
						// A skipped block still adds its frames to sent, so the percentage keeps
						// pace with total.
						sent += fp.getFrames().size();
						continue;
					}
				}
			}
			for (String[] frame : fp.getFrames()) {
				// A stop returns without an exception and leaves the remaining frames unsent. The
				// caller has to check the monitor to tell a stop from success.
				if (monitor.isStopped()) {
					return;
				}
				int result = usbHidTask.sendData(monitor, frame[0], frame[1], 3000, 3);
				if (result != UsbHidTask.RESULT_ACK) {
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
	 * Sends END; true when the device accepted it and is installing (see waitEnd).
	 */
	public boolean end(int timeout, int period) throws Exception {
		return usbHidTask.end(timeout, period);
	}

	/**
	 * Waits up to 60 s, reading for timeout ms at a time, until the device reports the end of the
	 * installation (or leaves the bus). False when it did not.
	 */
	public boolean waitEnd(ProgressMonitorInterface monitor, int timeout, int period) throws Exception {
		monitor = SafeMonitor.getSafeMonitor(monitor);
		monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
		long timeS = System.currentTimeMillis();
		// The 60 s limit counts from entry, not per read. A stopped monitor also ends the loop and
		// returns false.
		while (System.currentTimeMillis() - timeS < 60000 && !monitor.isStopped()) {
			if (usbHidTask.receiveEnd(timeout, period)) {
				return true;
			}
			Thread.sleep(period);
		}
		log.debug("[waitEnd] no end of installation");
		return false;
	}

	/**
	 * END and the wait for the installation: 0 done, 2 no end reported.
	 */
	public int waitInstallation1D10(ProgressMonitorInterface monitor) throws Exception {
		// A refused END skips the wait. A refused END and a wait that runs out both give 2.
		if (!end(5000, 50) || !waitEnd(monitor, 5000, 100)) {
			return 2;
		}
		return 0;
	}

	/**
	 * As waitInstallation1D10, but a missing end is thrown.
	 */
	public int waitInstallation1D11(ProgressMonitorInterface monitor) throws Exception {
		// waitInstallation1D10 here returns only 0 or 2, so any other result means no end was
		// seen.
		int result = waitInstallation1D10(monitor);
		if (result != 0) {
			throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
		}
		return result;
	}

	public boolean startApp() throws Exception {
		return usbHidTask.startApp();
	}

	public boolean startAppAndDelete() throws Exception {
		return usbHidTask.startAppAndDelete();
	}
}
