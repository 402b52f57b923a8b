package com.belnozo.controller.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
		port = FrsServicePort.start("-def", ConfigRepository.get()
				.getDeviceByNameAndSwRelease("FRS SCANNER", "APPL-01.00").getXml(), "-tcp", "0");
		DeviceId id = (DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + port.getTcpPort()).get(0);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		DeviceManagerList.get().addDeviceManager(dm);
	}

	@AfterClass
	public static void stop() throws Exception {
		port.close();
	}

	/** The report of a button, as the click handler gets it. */
	static String report(String method) throws Exception {
		Method m = TerminalManagement.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return (String) m.invoke(terminal);
	}

	@Test
	public void eventLogs() throws Exception {
		String log = report("getEventLog");
		assertTrue(log, log.contains(String.format("%-6s %-8s %-6s %-8s:%-8s %9s %7s", "01 ", "01 ", "01 ", "00000000", "0", "0", "1 ")));
		assertTrue(report("getEnhancedEventLog").contains("01-01-01 Power up"));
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
		assertTrue(version, version.contains(String.format("%-21s:%s", "Scanner", "FRS Scanner")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "Interface", "USB-COM")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "ROM", "APPL-01.00")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "Configuration Marker", "Factory Settings (No Change)")));
		assertTrue(version, version.contains(String.format("%-21s:%s", "Serial", "FRS0000001")));
		String identification = terminal.getIdentification();
		assertTrue(identification, identification.contains(String.format("%-40s:%s", "Model Number", "FRS SCANNER")));
	}
}
