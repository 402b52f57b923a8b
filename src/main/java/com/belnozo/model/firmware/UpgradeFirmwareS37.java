/*
 * Drives an S37 firmware upgrade through a template method: upgrade optionally calls checkPid,
 * then setup, then sends each line of the file through writeRecord and judges each reply against
 * the DeviceFRS control codes, stopping at the first bad reply. Subclasses supply the device steps
 * and set HDLTimeout and HDLFinalLineTimeout, and writeRecord fills lastCommand, which is logged
 * when the upgrade fails. The scanner is reset after the transfer whether it succeeded or not.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class UpgradeFirmwareS37 {
	public static final byte ACK = 0x06;
	protected S37FirmwareData firmwareData;
	protected long HDLTimeout;
	protected long HDLFinalLineTimeout;
	protected byte[] lastCommand = null;
	protected static Logger log = LogManager
			.getLogger(UpgradeFirmwareS37.class.getName());
	// Devices with long FWU initialization and finalization times
	public List<String> longTimeResponseFWUDevices = Arrays.asList("Magellan-1500i","Magellan-3410VSI", "Magellan-9600i", "Magellan-9900i");

	public UpgradeFirmwareS37(S37FirmwareData firmwareData) {
		this.firmwareData = firmwareData;
	}

	public boolean upgrade(ProgressMonitorInterface monitor, JDialog mainDialog, String deviceModel) throws Exception {
		if (firmwareData.checkPid) {
			checkPid();
		}
		setup(monitor);
		boolean isLongResFWUDevice = longTimeResponseFWUDevices.contains(deviceModel);
		long startTime = System.currentTimeMillis();
		// The file is read once just to count lines, so the loop can spot the final line and
		// compute a percentage; an empty file sends nothing and upgrade returns true after the
		// reset.
		long numOfLines = Files.lines(firmwareData.fileS37.toPath(), Charset.defaultCharset()).count();
		long previousPercent = -1;
		boolean failed = false;
		String errorType = "";
		long errorLineNum = -1;
		try (BufferedReader br = new BufferedReader(new FileReader(
				firmwareData.fileS37))) {
			String line;
			long i = 0;
			byte[] response;
			while ((line = br.readLine()) != null && failed == false) {
				if (i != numOfLines - 1) {
					if (isLongResFWUDevice) {
						response = writeRecord(line.getBytes(StandardCharsets.US_ASCII), true);
					} else {
						response = writeRecord(line.getBytes(StandardCharsets.US_ASCII), false);
					}
				} else {
					monitor.setCurrent(LRes
							.getString("FIRMWARE_UPDATE_ALMOST_COMPLETE"));
					response = writeRecord(line.getBytes(StandardCharsets.US_ASCII), true);
				}

				// Replies are compared byte for byte: ACK continues, while NAK, BEL, CAN or any
				// unrecognised reply fails at index i; SYN or null fail on every line except the
				// final one.
				if (Arrays.equals(response, DeviceFRS.ACK)) {
					
				} else if (Arrays.equals(response, DeviceFRS.NAK)) {
					failed = true;
					errorLineNum = i;
					errorType = "NAK";
				} else if (Arrays.equals(response, DeviceFRS.BEL)) {
					failed = true;
					errorLineNum = i;
					errorType = "BEL";
				} else if (Arrays.equals(response, DeviceFRS.CAN)) {
					failed = true;
					errorLineNum = i;
					errorType = "CAN";
				} else if (Arrays.equals(response, DeviceFRS.SYN)) {
					// Last line failure expected
					if (i != numOfLines - 1) {
						failed = true;
						errorLineNum = i;
						errorType = "SYN";
					}
				} else if (response == null) {
					// Last line failure expected
					if (i != numOfLines - 1) {
						failed = true;
						errorLineNum = i;
						errorType = "no response";
					}
				} else {
					// General error
					failed = true;
					errorLineNum = i;
					errorType = "unknown response";
				}

				// Show message if percent complete increased
				long percent = i * 100 / numOfLines;
				// With 200 lines, i = 0 and 1 give 0 percent and i = 2 gives 1, so the monitor
				// updates about once per percent; the last line, i = 199, gives 99, so 100 is
				// never shown here.
				if (percent > previousPercent) {
					previousPercent = percent;
					MessageFormat mfPercent = new MessageFormat(LRes
							.getString("FIRMWARE_UPDATE_PERCENT_COMPLETE"));
					Object[] objPercent = {percent};
					String percentMessage = mfPercent.format(objPercent);
					monitor.setCurrent(percentMessage, (int)percent);
				}
				i++;
			}
		} catch (Throwable e) {
			System.out.println(e);
			errorType = "error";
			failed = true;
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Update took "
				+ Long.toString(endTime - startTime)
				+ " milliseconds");
		// Reset runs on every outcome; if it throws, the code waits 120000 ms and tries once more,
		// and a second failure is only printed.
		try {
			resetScanner();
		} catch (Exception e){
			System.out.println("Encountered Exception when resetting scanner.");
			System.out.println("Wait 2 minute. Then reset again");
			Thread.sleep(120000);
			try {
				resetScanner();
			} catch (Exception e2) {
				System.out.println("Encountered Exception when resetting scanner.");
			}
		}
		if (failed == true) {
			MessageFormat mfErr = new MessageFormat(LRes
					.getString("FIRMWARE_UPDATE_FAILED_LINE"));
			// The line index shown is zero-based, counted from the first line of the file.
			Object[] objErr = {errorType, errorLineNum};
			String errorMessage = mfErr.format(objErr);
			JOptionPane.showMessageDialog(mainDialog, errorMessage,
					mainDialog.getTitle(), JOptionPane.WARNING_MESSAGE);
			log.debug(errorMessage);
			if (lastCommand != null) {
				log.debug("Last message sent: "
						+ HexUtil.byteArrayToHexString(lastCommand));
			}
		}
		return !failed;
	}

	protected abstract void checkPid() throws Exception;

	protected abstract void resetScanner() throws Exception;

	protected abstract void setup(ProgressMonitorInterface monitor)
			throws Exception;

	protected abstract byte[] writeRecord(byte[] line, boolean extendedTimeout)
			throws Exception;
}
