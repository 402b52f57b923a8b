/*
 * Carries out the S37 upgrade on a DeviceFRS: the constructor reads the version reply, takes the
 * hardware id from it and looks up per-type timeouts, checkPid matches the file's PID against the
 * PIDs listed for that hardware id, setup reclaims the internal drive, and writeRecord sends each
 * line prefixed with the buffered write-record command.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.ConfigProps;

import java.util.Arrays;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.ArrayUtils;

public class UpgradeFirmwareS37FRS extends UpgradeFirmwareS37 {
	private DeviceFRS device = null;
	private byte hwid;

	public UpgradeFirmwareS37FRS(DeviceId devId,
			S37FirmwareData firmwareData) throws Exception {
		super(firmwareData);
		device = (DeviceFRS) devId.getDevice();
		// A DeviceId that carries no device gets a new DeviceFRS bound to it.
		if (device == null) {
			device = new DeviceFRS();
			device.setId(devId);
		}

		//setup timeout values based on hwid of device
		HDLTimeout = 60000;
		HDLFinalLineTimeout = 60000;
		byte[] response = device.sendReceive(DeviceFRS.READ_VERSION);
		// Only a 56-byte version reply is accepted; any other length, or no reply, aborts
		// construction.
		if (response == null || response.length != 56) {
			throw new SmartException(
					LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"));
		}
		// Byte 1 of the version reply is the hardware id; a type missing from the timeout maps
		// falls back to 60000 ms.
		hwid = response[1];
		HDLTimeout = FRSScannerTypes.scannerTypeToHDLTimeout.getOrDefault(hwid, 60000);
		HDLFinalLineTimeout = FRSScannerTypes.scannerTypeToHDLFinalLineTimeout.getOrDefault(hwid, 60000);
	}

	@Override
	protected void checkPid() throws Exception {
		String[] expectedPids = FRSScannerTypes.scannerTypeToPid.get(hwid);
		String receivedPid = firmwareData.pid;
		System.out.println("Compare PID => Expected PID: " + Arrays.toString(expectedPids) + ", Received PID: " + receivedPid);
		// A hardware id with no PID list fails the same way as a PID that does not match.
		if (expectedPids == null || !Arrays.asList(expectedPids).contains(firmwareData.pid)) {
			throw new SmartException(LRes.getString(
					"FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"));
		}
		if (firmwareData.hhsPassthroughPid != null) {
			// product type must be '2' at the second character of the passthrough PID
			if (firmwareData.hhsPassthroughPid.charAt(1) != '2') {
				throw new SmartException(LRes.getString(
						"FIRMWARE_UPDATE_S37_UNKNOWN_PRODUCT_TYPE"));
			}
		}
	}

	@Override
	protected void resetScanner() throws Exception {
		device.resetScanner();
	}

	@Override
	protected void setup(ProgressMonitorInterface monitor) throws Exception {
		log.debug("Upgrading " + device.getNameAndConn() + " to "
				+ firmwareData.release);
		monitor.setCurrent(LRes
				.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM"));
		byte[] response = device.sendReceive(DeviceFRS.RECLAIM_INTERNALDRIVE, 120000L);
		// Reclaim gets up to 120000 ms; any reply but ACK, including none, is reported as skipped
		// rather than failing, with a 2 s pause instead of 10 s.
		if (Arrays.equals(response, DeviceFRS.ACK)) {
			monitor.setCurrent(LRes
					.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM_SUCCESS"));
			Thread.sleep(10000);
		} else {
			monitor.setCurrent(LRes
					.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM_SKIP"));
			Thread.sleep(2000);
		}
	}

    @Override
    protected byte[] writeRecord(byte[] line, boolean extendedTimeout) throws Exception {
	    byte[] cmdArray = ArrayUtils.addAll(DeviceFRS.WRITE_RECORD_BUFFERED, line);
	    // Kept so upgrade can log the last command sent when it fails.
	    lastCommand = cmdArray;
	    boolean logging = getLoggingChoice();
	    if (extendedTimeout) {
	    	return device.sendReceive(cmdArray, HDLFinalLineTimeout, logging);
		}
        return device.sendReceive(cmdArray, HDLTimeout, logging);
    }

	// Returns true if logging is on, false otherwise
	private boolean getLoggingChoice() {
		// Determine if FW logging in settings is turned on
		ConfigProps configProps = new ConfigProps();
		String logging = configProps.getLoggingFWU();
		// The setting is read anew for every record, and any value containing the text true turns
		// logging on.
		if (logging.contains("true")) {
			return true;
		}
		
		return false;

	}
}
