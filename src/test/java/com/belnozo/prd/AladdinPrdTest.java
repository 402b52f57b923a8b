/*
 * Runs AladdinPrd in a child JVM for each call and checks exit codes, printed output and what the
 * StandInDevice recorded. Class setup starts socat with a COM7/dev7 pty pair, starts the device on
 * dev7 and a free TCP port, then writes the two properties files into the working folder. Each
 * prd() call overwrites out, so an output check must follow the call it refers to. All tests share
 * one device, so state they change, such as the boot PID, is put back in finally.
 */
package com.belnozo.prd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInDevice;

/**
 * The AladdinPrd actions as a user runs them: a JVM of its own (it ends with System.exit) started
 * in a folder that plays the one of AladdinPrd.jar (resource/appdata.properties points at the
 * app-data folder, resource/application.properties at the stand-in's TCP port), against the
 * stand-in device on a socat pty named COM7 and on TCP 127.0.0.1.
 */
public class AladdinPrdTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File dir;
	static Process socat;
	static StandInDevice device;
	static String out;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot();
		// raw,echo=0 stops the pty from altering or echoing bytes; COM7 is the end AladdinPrd
		// opens and dev7 is the device's end.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/COM7", "pty,raw,echo=0,link=" + dir + "/dev7").start();
		// socat creates the links asynchronously, so this waits up to 5 s for dev7 before the
		// device opens it.
		for (int i = 0; i < 50 && !new File(dir, "dev7").exists(); i++) Thread.sleep(100);
		device = StandInDevice.start("-def", "appdata/datalogic-aladdin/assets/data/ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml",
				"-serial", dir + "/dev7", "-tcp", "0");
		new File(dir, "resource").mkdir();
		Files.write(new File(dir, "resource/appdata.properties").toPath(), ("AppDataPath=" + new File("appdata").getAbsolutePath()).getBytes());
		// The port is read after the device has started, since it was given TCP port 0.
		Files.write(new File(dir, "resource/application.properties").toPath(), ("socketDevicePort=" + device.getTcpPort()
				+ "\nforce_device_connectiom_rs232_timeout=300\nforce_device_connectiom_delete_conf_timeout=300\n").getBytes());
	}

	@AfterClass
	public static void stop() throws Exception {
		device.close();
		socat.destroy();
		socat.waitFor();
	}

	/** Runs AladdinPrd and returns its exit code as the signed byte the shell sees. */
	static int prd(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AladdinPrd.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// ISO-8859-1 maps every byte to a character, so ASCII text can be searched with no
		// decoding errors. Reading to the end before waitFor keeps the child from blocking on a
		// full pipe.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		// The shell sees only the low byte of an exit code: an exit of -1009 reaches exitValue as
		// 15, and the byte cast keeps values above 127 negative. Tests therefore compare against
		// the byte cast of a PrdRetCode.
		return (byte) p.exitValue();
	}

	static String path(String file) {
		return new File(file).getAbsolutePath();
	}

	@Test
	public void helpAndMissingOption() throws Exception {
		assertEquals(0, prd("-help"));
		assertTrue(out, out.contains("usage: AladdinPRD.exe"));
		// Compared without a cast, so PRD_ERR_PARM must already fit in a signed byte.
		assertEquals(PrdRetCode.PRD_ERR_PARM, prd("-action", "TestCommand"));
		assertTrue(out, out.contains("Missing param 'port'"));
	}

	@Test
	public void testComPortAndTestCommand() throws Exception {
		assertEquals(0, prd("-action", "TestComPort", "-port", "COM7"));
		// COM77 has no pty link in the folder, so opening it fails.
		assertEquals((byte) PrdRetCode.PRD_ERR_COMPORT, prd("-action", "TestComPort", "-port", "COM77"));
		assertTrue(out, out.contains("returnCode: -1009"));
		// The commands are separated by ':', and the device's reply to the read is printed in the
		// output.
		assertEquals(0, prd("-action", "TestCommand", "-port", "COM7", "-commands", "$S:$CRDTO077:$cRDTO:$s"));
		assertTrue(out, out.contains("device command response: $>077"));
		// a command the device refuses stops the list
		assertEquals(PrdRetCode.PRD_ERR_UNKOWN_COMMAND, prd("-action", "TestCommand", "-port", "COM7", "-commands", "$S:$CXXXX1:$s"));
	}

	@Test
	public void forceConnectionStartsTheApplicationThenSendsTheCommands() throws Exception {
		for (String action : new String[] { "ForceConnection", "ForceDeviceConnection" }) {
			// the stand-in waits in its boot loader, as a device reset with the trigger pulled
			try (FileOutputStream o = new FileOutputStream(new File(dir, "COM7"))) {
				o.write("#+PROG\r".getBytes());
			}
			// Cleared so that only the commands of this run are checked.
			device.boot.commands.clear();
			boolean erase = action.equals("ForceDeviceConnection");
			assertEquals(0, prd("-action", action, "-port", "COM7", "-erase", "" + erase, "-commands", "$S:$cRDTO:$s"));
			assertTrue(device.boot.commands.toString(), device.boot.commands.contains(erase ? "START_APP_AND_DELETE" : "START_APP"));
			assertTrue(out, out.contains("device command response: $>"));
		}
	}

	@Test
	public void firmwareUpgradeOverSerialAndTcpWithAndWithoutPidCheck() throws Exception {
		// Made absolute because the child JVM runs in the temp folder.
		String dfw = path("src/test/resources/firmware/demo_linear_1.00.dfw"), dfx = path("src/test/resources/firmware/demo_linear_1.00.dfx");
		assertEquals(0, prd("-action", "FirmwareUpgrade", "-port", "COM7", "-file", dfw, "-section", "boot"));
		// After the boot section over serial, one block at address 0 is recorded. After the
		// application section over TCP, 00000000 is gone, so each upgrade starts a fresh set of
		// blocks.
		assertEquals("[00000000]", device.boot.data.keySet().toString());
		assertEquals(0, prd("-action", "FirmwareUpgrade", "-port", "ETHERNET", "-ipadd", "127.0.0.1", "-file", dfx, "-section", "application"));
		assertEquals("[00400000, 00400040, 00400080, 00500000]", device.boot.data.keySet().toString());
		// Changed from 0x4A10, which finally restores for the other tests.
		device.boot.pid = 0x4A11;
		try {
			assertEquals(PrdRetCode.PRD_ERR_FWUP, prd("-action", "FirmwareUpgrade", "-port", "ETHERNET", "-ipadd", "127.0.0.1", "-file", dfw));
			// With the PID check on, nothing is written. With "-checkpid FALSE" and no -section,
			// the whole dfw writes five blocks.
			assertTrue(device.boot.data.isEmpty());
			assertEquals(0, prd("-action", "FirmwareUpgrade", "-port", "ETHERNET", "-ipadd", "127.0.0.1", "-file", dfw, "-checkpid", "FALSE"));
			assertEquals(5, device.boot.data.size());
		} finally {
			device.boot.pid = 0x4A10;
		}
	}

	@Test
	public void audioUpgradeStoresTheJingle() throws Exception {
		assertEquals(0, prd("-action", "AudioUpgrade", "-port", "COM7", "-file", path("src/test/resources/audio/demo_jingle.dfx")));
		assertEquals("{1=beep.wav}", device.audio.names.toString());
		// the WAV of the file with the 19-byte "ame" chunk naming it
		byte[] wav = device.audio.files.get(1);
		// 463 = 444 + 19 bytes, which is also the size printed in the output; the "ame" id and the
		// name are read starting at offset 36.
		assertEquals(444 + 19, wav.length);
		assertEquals("ame" + "beep.wav", new String(wav, 36, 11, StandardCharsets.ISO_8859_1));
		assertTrue(out, out.contains("01 beep.wav 463"));
		// a port that can't be opened fails the action
		assertEquals((byte) PrdRetCode.PRD_ERR_EXECUTION, prd("-action", "AudioUpgrade", "-port", "COM77", "-file", path("src/test/resources/audio/demo_jingle.dfx")));
	}
}
