/*
 * Sends a .swu file to an FRS device and waits for the installation, all within one blocking call
 * to upgrade. The constructor binds a DeviceFRS to the DeviceId. upgrade reads the whole file into
 * memory and then runs the start, the data blocks and the status polling in order, stopping at the
 * first bad reply. It always resets the scanner at the end. Progress goes to the monitor as a
 * percentage; a failure is logged and shown in a warning dialog over mainDialog, and true is
 * returned only when the device reported STATUS_INSTALLED.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Software update (.swu file) of an FRS device over its service port:
 * SOFTWARE_UPDATE_START + file size (4 bytes, big-endian), answered ACK; the file in blocks,
 * each SOFTWARE_UPDATE_SEND_DATA + block, answered ACK; then SOFTWARE_UPDATE_STATUS, answered
 * with one status byte (0 installed, 1 still installing, asked again each second, other values
 * an error code); then the scanner reset.
 */
public class UpgradeFirmwareSWU {
	static Logger log = LogManager.getLogger(UpgradeFirmwareSWU.class.getName());

	public static final int BLOCK_SIZE = 1024;
	public static final byte STATUS_INSTALLED = 0;
	public static final byte STATUS_INSTALLING = 1;

	/**
	 * Each reply may take up to 60 s, and the installation polling stops after 5 minutes.
	 */
	private static final long REPLY_TIMEOUT = 60000L;
	private static final long INSTALL_TIMEOUT = 300000L;

	private DeviceFRS device = null;
	private File fileSWU;

	public UpgradeFirmwareSWU(DeviceId devId, File fileSWU) {
		this.fileSWU = fileSWU;
		// Reuses the device attached to devId, or creates one bound to it.
		device = (DeviceFRS) devId.getDevice();
		if (device == null) {
			device = new DeviceFRS();
			device.setId(devId);
		}
	}

	public boolean upgrade(ProgressMonitorInterface monitor, JDialog mainDialog) throws Exception {
		byte[] data = Files.readAllBytes(fileSWU.toPath());
		String error = null;
		// ByteBuffer writes big-endian by default, so a 2500-byte file follows the start command
		// with 00 00 09 C4.
		byte[] response = device.sendReceive(ArrayUtils.addAll(DeviceFRS.SOFTWARE_UPDATE_START,
				ByteBuffer.allocate(4).putInt(data.length).array()), REPLY_TIMEOUT);
		if (!Arrays.equals(response, DeviceFRS.ACK)) {
			error = "start: " + replyText(response);
		}
		long previousPercent = -1;
		// The error check in the loop condition stops sending after the first reply that is not
		// ACK; an empty file sends no blocks and goes straight to the status polling.
		for (int offset = 0; error == null && offset < data.length; offset += BLOCK_SIZE) {
			// The last block is shorter: 2500 bytes go out as blocks at offsets 0, 1024 and 2048
			// of 1024, 1024 and 452 bytes.
			byte[] block = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + BLOCK_SIZE));
			response = device.sendReceive(ArrayUtils.addAll(DeviceFRS.SOFTWARE_UPDATE_SEND_DATA, block),
					REPLY_TIMEOUT, false);
			if (!Arrays.equals(response, DeviceFRS.ACK)) {
				error = "data at " + offset + ": " + replyText(response);
			}
			// The value comes from the offset of the block just sent, so 2500 bytes give 0, 40 and
			// 81, and 100 is never shown here; the long cast keeps offset * 100 from overflowing
			// int on files larger than about 21 MB.
			long percent = (long) offset * 100 / data.length;
			if (percent > previousPercent) {
				previousPercent = percent;
				String percentMessage = new MessageFormat(LRes.getString("FIRMWARE_UPDATE_PERCENT_COMPLETE"))
						.format(new Object[] { percent });
				monitor.setCurrent(percentMessage, (int) percent);
			}
		}
		if (error == null) {
			monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_ALMOST_COMPLETE"));
			long start = System.currentTimeMillis();
			response = device.sendReceive(DeviceFRS.SOFTWARE_UPDATE_STATUS, REPLY_TIMEOUT);
			// Polling goes on only while the reply is the single byte STATUS_INSTALLING; each poll
			// may itself wait up to REPLY_TIMEOUT, so the total can run past INSTALL_TIMEOUT.
			while (response != null && response.length == 1 && response[0] == STATUS_INSTALLING
					&& System.currentTimeMillis() - start < INSTALL_TIMEOUT) {
				Thread.sleep(1000);
				response = device.sendReceive(DeviceFRS.SOFTWARE_UPDATE_STATUS, REPLY_TIMEOUT);
			}
			// A device still installing when the time runs out ends as the error "status: 01".
			if (response == null || response.length != 1 || response[0] != STATUS_INSTALLED) {
				error = "status: " + replyText(response);
			}
		}
		// The reset runs on success and on failure, before any error dialog.
		device.resetScanner();
		if (error != null) {
			// The error text, for example "data at 1024: no response", fills {0}.
			String errorMessage = MessageFormat.format(LRes.getString("FIRMWARE_UPDATE_SWU_FAILED",
					"Software update failed ({0})."), error);
			log.debug(errorMessage);
			JOptionPane.showMessageDialog(mainDialog, errorMessage, mainDialog.getTitle(),
					JOptionPane.WARNING_MESSAGE);
		}
		return error == null;
	}

	private static String replyText(byte[] response) {
		return response == null ? "no response" : HexUtil.toHexString(response);
	}
}
