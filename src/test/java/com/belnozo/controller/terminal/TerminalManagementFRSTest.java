/*
 * Tests the FRS terminal reports of TerminalManagement against a device service on a local TCP
 * port. The class setup starts that service and connects a DeviceManager to it, then reads the
 * configuration and registers the manager in the shared DeviceManagerList. The report methods are
 * called by reflection on one shared TerminalManagement object. eventLogs erases the device's logs
 * and statistics, so the other tests check only formats and fixed fields that hold before or after
 * that erase.
 */
package com.belnozo.controller.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.SmartUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belnozo.model.device.DeviceFRS;

import standin.FrsServicePort;

/**
 * The FRS terminal buttons' reports (event log, enhanced events, statistics, version,
 * identification) for the selected device, against the stand-in over TCP.
 */
public class TerminalManagementFRSTest {

	static FrsServicePort port;
	static TerminalManagement terminal = new TerminalManagement();

	@BeforeClass
	public static void start() throws Exception {
		// The service gets the configuration XML of FRS SCANNER APPL-01.00 and asks for TCP port
		// 0; the actual port is read back with getTcpPort.
		port = FrsServicePort.start("-def", ConfigRepository.get()
				.getDeviceByNameAndSwRelease("FRS SCANNER", "APPL-01.00").getXml(), "-tcp", "0");
		// The first device found at the local address is the one the tests use; the list is
		// assumed to be non-empty.
		DeviceId id = (DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + port.getTcpPort()).get(0);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		// The tests later take getDeviceManagerSelected and expect this manager, so registration
		// has to happen in the class setup, before any test runs.
		DeviceManagerList.get().addDeviceManager(dm);
	}

	@AfterClass
	public static void stop() throws Exception {
		port.close();
	}

	/** The report of a button, as the click handler gets it. */
	static String report(String method) throws Exception {
		// getDeclaredMethod with setAccessible reaches the no-argument method whatever its access,
		// without going through the UI.
		Method m = TerminalManagement.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return (String) m.invoke(terminal);
	}

	@Test
	public void eventLogs() throws Exception {
		String log = report("getEventLog");
		// The expected event row is built with the same column widths as the report, so spacing is
		// checked as well as values.
		assertTrue(log, log.contains(String.format("%-6s %-8s %-6s %-8s:%-8s %9s %7s", "01 ", "01 ", "01 ", "00000000", "0", "0", "1 ")));
		assertTrue(report("getEnhancedEventLog").contains("01-01-01 Power up"));
		// The pattern captures the value of statistic index 0, id 256, "Frames received", and
		// count reads it from the group.
		String frames = "0 +:256 +:(\\d+) +:Frames received";
		String before = report("getEnhancedStatistics");

		// the default button "Erase events and statistics" (0024), sent as its click handler sends it
		DeviceFRS device = (DeviceFRS) DeviceManagerList.get().getDeviceManagerSelected().getDevice();
		// The command goes straight through the device's sendReceive and is rendered by the same
		// static formatter the button uses.
		String reply = TerminalManagement.createFRSTerminalResponseString(device.sendReceive(SmartUtil.hexStringToByteArray("0024")));
		assertTrue(reply, reply.startsWith("Hex Response:\n06\n"));
		// After the erase, the event log holds only its header line starting with "Type", and the
		// enhanced event log is empty.
		assertTrue(report("getEventLog").trim().startsWith("Type"));
		assertEquals(1, report("getEventLog").trim().split("\n").length);
		assertEquals("", report("getEnhancedEventLog").trim());
		String after = report("getEnhancedStatistics");
		// The (?s) flag lets ".*" cross line breaks, so only the last three statistic lines are
		// pinned, each reset to 0.
		assertTrue(after, after.matches("(?s).*1 +:257 +:0 +:Configuration writes\n2 +:258 +:0 +:Resets\n3 +:259 +:0 +:Images captured"));
		// The frame counter must drop below the value read before the erase, even though reading
		// the reports since then added frames.
		assertTrue(count(after, frames) < count(before, frames));
	}

	static int count(String statistics, String line) {
		Matcher m = Pattern.compile(line).matcher(statistics);
		// If the line is missing, the test fails here with the statistics text as its message,
		// instead of failing later on group(1).
		assertTrue(statistics, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void statisticsEndAtBel() throws Exception {
		String[] lines = report("getEnhancedStatistics").split("\n");
		// header, then the four statistics up to the BEL that ends the list
		assertTrue(lines[lines.length - 5].startsWith("Index"));
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("3 +:259 +:\\d+ +:Images captured"));
	}

	@Test
	public void versionAndIdentification() throws Exception {
		String version = report("getVersion");
		// Labels are left-aligned to 21 columns before the colon, matching the report layout.
		assertTrue(version, version.contains(String.format("%-21s:%s", "Scanner", "FRS Scanner")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "Interface", "USB-COM")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "ROM", "APPL-01.00")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "Configuration Marker", "Factory Settings (No Change)")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "Serial", "FRS0000001")));
		// getIdentification is called directly, and its labels are padded to 40 columns.
		String identification = terminal.getIdentification();
		assertTrue(identification, identification.contains(String.format("%-40s:%s", "Model Number", "FRS SCANNER")));
	}
}
