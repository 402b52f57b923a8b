/*
 * Reads only the first line of a firmware file, checks that it is an S0 record, and fills the
 * public fields from the name=value pairs in its data. The constructor does the whole parse, so
 * each object always has fileS37 set. checkPid starts true and is left for callers to change.
 */
package com.belnozo.model.firmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.SmartUtil;

/**
 * An S37 (Motorola S-record) firmware file. The file itself is sent line by line by
 * UpgradeFirmwareS37; this class only reads what the upgrade needs to know beforehand.
 *
 * Those facts are taken from the S0 header record, the first line of the file: its data bytes
 * (after the two address bytes, before the checksum byte) are ASCII text made of
 * "name=value" fields separated by ';', the names being those of the fields below, e.g.
 * "pid=0x7001;release=1.00" or, for a file of an HHS device, "pid=...;release=...;hhsSwid=...".
 * A field the header does not carry stays null. A file whose first line is not an S0 record is
 * refused with FIRMWARE_FILE_ERROR.
 */
public class S37FirmwareData {

	public File fileS37;
	/** PID the file is meant for (compared with the FRS scanner type's PIDs). */
	public String pid;
	public String release;
	/** Whether the upgrade compares the PID; set from the page before the upgrade. */
	public boolean checkPid = true;
	/** PID of an HHS scanner the file passes through an FRS device, if any. */
	public String hhsPassthroughPid;
	/** PID an HHS device must report ("$yD") for this file. */
	public String hhsSwid;

	public S37FirmwareData(File file) throws Exception {
		fileS37 = file;
		String header;
		// Reading only the first line means a large file is never loaded just to get its header.
		try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.US_ASCII))) {
			header = br.readLine();
		}
		// Ten characters is the shortest S0 record, "S0", count, four-digit address and checksum
		// with no data; such a line parses to no fields and leaves every value null.
		if (header == null || !header.startsWith("S0") || header.length() < 10) {
			throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
		}
		// S0 + count (1 byte) + address (2 bytes) + data + checksum (1 byte), all in hex.
		byte[] data = SmartUtil.hexStringToByteArray(header.substring(8, header.length() - 2));
		for (String field : new String(data, StandardCharsets.US_ASCII).split(";")) {
			int eq = field.indexOf('=');
			// Pieces without '=' are skipped, which includes the empty piece after a trailing ';'.
			if (eq < 0) {
				continue;
			}
			String name = field.substring(0, eq).trim();
			// Only the first '=' splits, so "pid=a=b" gives the name "pid" and the value "a=b".
			String value = field.substring(eq + 1).trim();
			switch (name) {
				case "pid":
					pid = value;
					break;
				case "release":
					release = value;
					break;
				case "hhsPassthroughPid":
					hhsPassthroughPid = value;
					break;
				case "hhsSwid":
					hhsSwid = value;
					break;
				// Unknown names are ignored; a name that appears twice keeps its last value.
				default:
					break;
			}
		}
	}
}
