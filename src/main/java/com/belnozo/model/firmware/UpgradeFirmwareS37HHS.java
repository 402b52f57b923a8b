/*
 * Runs the S37 firmware upgrade against a DeviceMuseo scanner by overriding the superclass hooks
 * for PID check, setup, reset and record writing. The constructor binds the device from the id,
 * creating one if none exists, and sets both block timeouts to 60 seconds. checkPid reads the PID
 * inside a config session, setup and resetScanner send single-letter commands, and writeRecord
 * terminates each record before sending it and returning the reply.
 */
package com.belnozo.model.firmware;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.ArrayUtils;

public class UpgradeFirmwareS37HHS extends UpgradeFirmwareS37 {

	private DeviceMuseo device = null;

	// constructor
	public UpgradeFirmwareS37HHS(DeviceId devId, S37FirmwareData firmwareData) {
		super(firmwareData);

		// get device reference
		this.device = (DeviceMuseo) devId.getDevice();

		// device not available yet: create it
		if (this.device == null) {
			this.device = new DeviceMuseo();
			this.device.setId(devId);
		}

		// set extended timeout for block transmission
		this.HDLTimeout = 60000L;
		this.HDLFinalLineTimeout = 60000L;
	}

	// device PID check
	@Override
	protected void checkPid() throws Exception {

		// open communication
		this.device.enterConfig();

		try {

			// get device PID
			String response = device.sendReceive("$yD");

			// invalid response
			if (response == null || response.length() <= 2) {
				throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"));
			}

			// extract PID
			String pid = response.substring(2);

			// print in console the comparison between PID
			System.out.println("Compare PID => Expected PID: " + this.firmwareData.hhsSwid + ", Received PID: " + pid);

			// match PID
			if (this.firmwareData.hhsSwid == null || !pid.contentEquals(this.firmwareData.hhsSwid)) {
				throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"));
			}

			this.device.exitConfigLight();

		} catch (Exception e) {
			this.device.exitConfigLight();
			throw e;
		}
	}

	@Override
	protected void resetScanner() throws Exception {

		// reset scanner
		this.device.send("R");
	}

	@Override
	protected void setup(ProgressMonitorInterface monitor) throws Exception {

		log.debug("Upgrading " + this.device.getNameAndConn() + " to " + this.firmwareData.release);

		// setup device
		this.device.send("D");
	}

	@Override
	protected byte[] writeRecord(byte[] line, boolean extendedTimeout) throws Exception {

		// A 0x0D carriage return ends each record, and the terminated bytes are kept in
		// lastCommand.
		byte[] cmdArray = ArrayUtils.addAll(line, new byte[] { 0x0D });
		lastCommand = cmdArray;

		// extended timeout
		if (extendedTimeout) {
			return this.device.sendReceive(cmdArray, this.HDLFinalLineTimeout, false);
		} else {
			return this.device.sendReceive(cmdArray, this.HDLTimeout, false);
		}

	}

}
