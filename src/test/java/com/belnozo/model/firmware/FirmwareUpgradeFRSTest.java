/*
 * Builds small S-record files and a random SWU file, runs the upgrade classes against an
 * FrsServicePort over TCP, and checks what the port received. record() and s37() build each file:
 * an S0 header holding key=value fields, two S3 data records and an S7 end record, each with its
 * count and checksum. Each test starts its own port, finds it with Connection.searchDevice, and
 * closes it in finally.
 */
package com.belnozo.model.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.junit.Test;

import standin.FrsServicePort;

/**
 * S37 upgrade of an FRS device (service port) and of an HHS device (text), and SWU upgrade,
 * against the stand-in over TCP.
 */
public class FirmwareUpgradeFRSTest {

	/**
	 * A monitor that never reports a stop and answers as console, so upgrades run with no user
	 * interface.
	 */
	static final ProgressMonitorInterface MONITOR = new ProgressMonitorInterface() {
		public void setCurrent(String status, int maxSteps) {}
		public void setCurrent(String status) {}
		public boolean isStopped() { return false; }
		public boolean isConsole() { return true; }
	};

	static String record(String type, String hex) {
		// count covers the data bytes plus the checksum byte. The checksum is the ones' complement
		// of the low byte of count plus all data bytes. Worked case: hex "0000" gives count 3, sum
		// 3 and checksum FC, so record("1", "0000") is S1030000FC.
		int count = hex.length() / 2 + 1, sum = count;
		for (int i = 0; i < hex.length(); i += 2) sum += Integer.parseInt(hex.substring(i, i + 2), 16);
		return String.format("S%s%02X%s%02X", type, count, hex, ~sum & 0xFF);
	}

	/** An S37 file whose S0 header carries the given fields, with two data records and the end record. */
	static File s37(String header) throws Exception {
		// The S0 address field 0000 comes first, followed by the header text as hex.
		StringBuilder h = new StringBuilder("0000");
		for (byte b : header.getBytes(StandardCharsets.US_ASCII)) h.append(String.format("%02X", b));
		// Addresses are part of the hex: the second record starts at 0x1008, right after the eight
		// bytes at 0x1000, and the S7 record gives 0x1000 as the start address.
		List<String> lines = Arrays.asList(record("0", h.toString()), record("3", "00001000" + "0102030405060708"),
				record("3", "00001008" + "A1A2A3A4"), record("7", "00001000"));
		File f = File.createTempFile("firmware", ".s37");
		Files.write(f.toPath(), lines);
		return f;
	}

	static FrsServicePort start(String model, String release, String... more) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-def",
				ConfigRepository.get().getDeviceByNameAndSwRelease(model, release).getXml(), "-tcp", "0"));
		args.addAll(Arrays.asList(more));
		return FrsServicePort.start(args.toArray(new String[0]));
	}

	static DeviceId found(FrsServicePort port) throws Exception {
		return (DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + port.getTcpPort()).get(0);
	}

	@Test
	public void s37UpgradeOfFrsDevice() throws Exception {
		FrsServicePort port = start("FRS SCANNER", "APPL-01.00");
		try {
			File file = s37("pid=0x7001;release=APPL-01.01");
			S37FirmwareData data = new S37FirmwareData(file);
			// The release is read from the S0 header fields.
			assertEquals("APPL-01.01", data.release);
			UpgradeFirmwareS37 upgrade = new UpgradeFirmwareS37FRS(found(port), data);
			assertTrue(upgrade.upgrade(MONITOR, null, "FRS Scanner"));
			// Every line of the file reached the port in order, followed by exactly one reset.
			assertEquals(Files.readAllLines(file.toPath()), port.records);
			assertEquals(1, port.resets);
		} finally {
			port.close();
		}
	}

	@Test
	public void s37ForAnotherPidIsRefused() throws Exception {
		FrsServicePort port = start("FRS SCANNER", "APPL-01.00");
		try {
			// The header names a PID other than the 0x7001 accepted above. The refusal must be a
			// SmartException, raised before any record reaches the port.
			UpgradeFirmwareS37 upgrade = new UpgradeFirmwareS37FRS(found(port), new S37FirmwareData(s37("pid=0x7002")));
			upgrade.upgrade(MONITOR, null, "FRS Scanner");
			fail("a file for another PID must be refused");
		} catch (SmartException expected) {
			assertTrue(port.records.isEmpty());
		} finally {
			port.close();
		}
	}

	@Test
	public void s37UpgradeOfHhsDevice() throws Exception {
		// "-swid P4711" gives the device the same software id that the header's hhsSwid names.
		FrsServicePort port = start("DEMO MUSEO", "1.00", "-swid", "P4711");
		try {
			File file = s37("release=2.00;hhsSwid=P4711");
			assertTrue(new UpgradeFirmwareS37HHS(found(port), new S37FirmwareData(file)).upgrade(MONITOR, null, "DEMO MUSEO"));
			assertEquals(Files.readAllLines(file.toPath()), port.records);
			// "R" is sent without waiting for a reply
			for (int i = 0; i < 100 && port.resets == 0; i++) Thread.sleep(20);
			assertEquals(1, port.resets);
		} finally {
			port.close();
		}
	}

	@Test
	public void swuUpgrade() throws Exception {
		FrsServicePort port = start("FRS SCANNER", "APPL-01.00");
		try {
			byte[] content = new byte[5000];
			// The fixed seed gives the same 5000 bytes on every run.
			new Random(7).nextBytes(content);
			File file = File.createTempFile("firmware", ".swu");
			Files.write(file.toPath(), content);
			assertTrue(new UpgradeFirmwareSWU(found(port), file).upgrade(MONITOR, null));
			assertArrayEquals(content, port.getSoftwareUpdate());
			assertEquals(1, port.resets);
		} finally {
			port.close();
		}
	}
}
