/*
 * Runs Upgrade.upgradeFirmware end to end against StandInDevice instances and compares what each
 * device recorded with what FirmwareData says the file should send. A shared TCP device with an
 * FTP service is started once for the class; tests that need a serial line start their own device
 * on a socat pty pair. frames builds the expected address-to-hex map from the file and the send
 * flags, and received turns the device's boot.data into the same form. Equal maps therefore mean
 * that every expected frame arrived and no other did. A test that changes the shared device's
 * boot.pid restores it in finally, because later tests rely on it.
 */
package legacy.smart.hhr.upfirmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PseudoTerminal;
import standin.StandInDevice;

/**
 * Firmware upgrade jobs (Upgrade.upgradeFirmware) against the stand-in device: linear over TCP
 * (with the FTP upload of a DFX) and over a socat pty, 2D by XModem-1K, USB-HID with no device.
 */
public class UpgradeTest {

	private static StandInDevice device;
	/**
	 * The connection line of the shared device, built once its TCP port is known.
	 */
	private static String line;

	static String definition(String model) {
		return ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00").getXml();
	}

	static String sample(String name) throws Exception {
		return FirmwareDataTest.sample(name).getPath();
	}

	/** A monitor that keeps what it is told. */
	static class Monitor implements ProgressMonitorInterface {
		final List<String> messages = new ArrayList<String>();

		/**
		 * Both setCurrent overloads keep only the status text, so a test can look for one given
		 * message.
		 */
		public void setCurrent(String status, int current) {
			messages.add(status);
		}

		public void setCurrent(String status) {
			messages.add(status);
		}

		/**
		 * Always false, so no job is ever cancelled from the monitor's side.
		 */
		public boolean isStopped() {
			return false;
		}

		public boolean isConsole() {
			return true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port "0" lets the system choose a free TCP port, which getTcpPort reads back; the FTP
		// option is built from the usernameFTP and passwordFTP settings, empty if unset.
		device = StandInDevice.start("-def", definition("DEMO LINEAR"), "-tcp", "0", "-ftp",
				"21:" + ARes.getString("usernameFTP", "") + ":" + ARes.getString("passwordFTP", ""));
		line = "ETHERNET:127.0.0.1:" + device.getTcpPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		device.close();
	}

	/** The DATA frames the file sends with these flags, address to hex data. */
	static Map<String, String> frames(String file, boolean app, boolean boot) throws Exception {
		// A fresh FirmwareData on each call, so the flag changes stay local to it.
		FirmwareData fw = new FirmwareData(new File(file));
		fw.sendApplication = app;
		fw.sendBoot = boot;
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Map equality ignores order; an address that repeats keeps only its last data.
		for (FirmwarePage fp : fw.getPagesToSend(false)) {
			for (String[] f : fp.getFrames()) m.put(f[0], f[1]);
		}
		return m;
	}

	static Map<String, String> received(StandInDevice d) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Converted to hex because byte arrays compare by identity, so maps of them would never be
		// equal.
		for (Map.Entry<String, byte[]> e : d.boot.data.entrySet()) m.put(e.getKey(), SmartUtil.byteArrayToHexString(e.getValue()));
		return m;
	}

	@Test
	public void ethernetDfwAndDfxWithFtpUpload() throws Exception {
		String dfw = sample("demo_linear_1.00.dfw");
		// The first two flags select application and boot, matching the frames call; each
		// comparison expects boot.data to hold only the latest job's frames.
		assertEquals(Upgrade.FIRMWARE_UPGRADE_OK, Upgrade.upgradeFirmware(line, dfw, true, true, true, new Monitor()));
		assertEquals(frames(dfw, true, true), received(device));

		String dfx = sample("demo_linear_1.00.dfx");
		// The seven-argument form sends the DFX images; afterwards the device's FTP store must
		// hold image.bin and backup.bin, byte for byte equal to the files the DFX reader
		// extracted.
		assertEquals(Upgrade.FIRMWARE_UPGRADE_OK, Upgrade.upgradeFirmware(line, dfx, true, false, true, true, true, new Monitor()));
		assertEquals(frames(dfx, true, false), received(device));
		FirmwareData fw = new FirmwareData(new File(dfx));
		assertArrayEquals(Files.readAllBytes(Paths.get(fw.dfxReader.getFileImageBin())), device.boot.ftpFiles.get("image.bin"));
		assertArrayEquals(Files.readAllBytes(Paths.get(fw.dfxReader.getFileBackupBin())), device.boot.ftpFiles.get("backup.bin"));

		// without the images the device installs its subsystem and reports "$P"
		assertEquals(Upgrade.FIRMWARE_UPGRADE_OK, Upgrade.upgradeFirmware(line, dfx, false, true, true, new Monitor()));
		assertEquals(frames(dfx, false, true), received(device));
	}

	@Test
	public void serialDfx() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		// A separate device on the pty end dir/dev; the upgrade opens the other end, dir/host, at
		// 9600 8N1.
		StandInDevice serial = StandInDevice.start("-def", definition("DEMO LINEAR"), "-serial", dir + "/dev");
		try {
			String dfx = sample("demo_linear_1.00.dfx");
			assertEquals(Upgrade.FIRMWARE_UPGRADE_OK, Upgrade.upgradeFirmware("RS232:" + dir + "/host:9600:N:8:1", dfx, true, true, true, new Monitor()));
			assertEquals(frames(dfx, true, true), received(serial));
		} finally {
			serial.close();
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void twoDimensionalByXModem() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice serial = StandInDevice.start("-def", definition("DEMO 2D"), "-serial", dir + "/dev");
		// The DEMO 2D device is given this PID before the upgrade starts, so that it matches the
		// 2D sample.
		serial.boot.pid = 0x2D10;
		try {
			String dfw = sample("demo_2d_1.00.dfw");
			// a Linux serial port name
			String port = new File(dir, "host").toPath().toRealPath().toString();
			assertEquals(Upgrade.FIRMWARE_UPGRADE_OK, Upgrade.upgradeFirmware(port, dfw, true, false, true, new Monitor()));
			// The expected image is the file's hex field with every non-hex character removed,
			// then decoded to bytes.
			byte[] image = SmartUtil.hexStringToByteArray(new FirmwareData(new File(dfw)).hex.replaceAll("[^0-9A-Fa-f]", ""));
			byte[] got = serial.boot.xmodem.toByteArray();
			// XModem-1K sends whole 1024-byte blocks, so the device holds two blocks; only the
			// first image.length bytes are compared.
			assertEquals(2048, got.length);
			assertArrayEquals(image, Arrays.copyOf(got, image.length));
		} finally {
			serial.close();
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void usbHidWithoutDevice() throws Exception {
		Monitor monitor = new Monitor();
		// No USB-HID device is present, so the job must end in FIRMWARE_UPGRADE_ERROR after it has
		// shown the WAIT_HID message on the monitor.
		assertEquals(Upgrade.FIRMWARE_UPGRADE_ERROR, Upgrade.upgradeFirmware("USB-HID", sample("demo_linear_1.00.dfw"), true, false, true, monitor));
		assertTrue(monitor.messages.contains(LRes.getString("WAIT_HID")));
	}

	@Test
	public void wrongPidIsRefused() throws Exception {
		// The shared device reports a different PID, and the job must fail before any DATA frame,
		// so boot.data stays empty; the value is restored in finally for the other tests.
		device.boot.pid = 0x4A11;
		try {
			assertEquals(Upgrade.FIRMWARE_UPGRADE_ERROR, Upgrade.upgradeFirmware(line, sample("demo_linear_1.00.dfw"), true, false, true, new Monitor()));
			assertTrue(device.boot.data.isEmpty());
		} finally {
			device.boot.pid = 0x4A10;
		}
	}
}
