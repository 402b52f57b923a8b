package com.belnozo.model.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.FrsServicePort;
import standin.PseudoTerminal;

/**
 * FRS service-port device against the stand-in: found and identified on the detection path (TCP
 * and a socat pty), and the frame rules DeviceFRS rests on.
 */
public class DeviceFRSTest {

	/**
	 * Shared by every test; set in start and closed in stop.
	 */
	static FrsServicePort port;
	static String line;

	static String definition() {
		return ConfigRepository.get().getDeviceByNameAndSwRelease("FRS SCANNER", "APPL-01.00").getXml();
	}

	/** The device of an FRS id found by the detection path on the line. */
	static DeviceFRS found(String connectionLine) throws Exception {
		List found = Connection.searchDevice(connectionLine);
		assertEquals(1, found.size());
		DeviceId id = (DeviceId) found.get(0);
		assertTrue(id.isFRS());
		assertEquals("FRS Scanner", id.getModel());
		assertEquals("APPL-01.00", id.getSwRelease());
		assertEquals(definition(), id.getXml());
		return (DeviceFRS) id.getDevice();
	}

	@BeforeClass
	public static void start() throws Exception {
		// A TCP port of 0 leaves the choice of port to the system; getTcpPort then reads back the
		// port actually bound.
		port = FrsServicePort.start("-def", definition(), "-tcp", "0");
		line = "ETHERNET:127.0.0.1:" + port.getTcpPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		port.close();
	}

	@Test
	public void familyAttributeInEitherSpelling() throws Exception {
		// Editing a temporary copy leaves the repository's definition file unchanged for the other
		// tests.
		File copy = File.createTempFile("config_", ".xml");
		copy.deleteOnExit();
		String xml = new String(Files.readAllBytes(new File(definition()).toPath()), "UTF-8");
		// Writing the attribute name with a capital F checks that the id is still read as FRS.
		Files.write(copy.toPath(), xml.replace("family=\"FRS\"", "Family=\"FRS\"").getBytes("UTF-8"));
		assertTrue(ConfigurationRW.getDeviceId(copy.getPath()).isFRS());
	}

	@Test
	public void foundAndIdentifiedOverTcp() throws Exception {
		DeviceFRS device = found(line);
		assertEquals("FRS SCANNER", device.getModel());
		assertEquals("FRS0000001", device.getSerial());
		assertEquals("BRD0000001", device.getBoardSerial());
		assertEquals("Factory Settings (No Change)", device.getConfigurationMarker());
		// The expected ID keeps its two trailing spaces, so the comparison includes the padding.
		assertEquals("STANDARD  ", device.getConfigurationID());
	}

	@Test
	public void foundOverPseudoTerminal() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		FrsServicePort serial = null;
		try {
			serial = FrsServicePort.start("-def", definition(), "-serial", dir + "/dev");
			DeviceFRS device = found("RS232:" + dir + "/host:115200:N:8:1");
			assertEquals("FRS0000001", device.getSerial());
			device.getConnection().close();
		} finally {
			if (serial != null) serial.close();
			socat.destroy();
		}
	}

	@Test
	public void frameChecksumAndLongReply() throws Exception {
		byte[] frame = DeviceFRS.createFullMessageFromCmd(DeviceFRS.READ_MODEL);
		int sum = 0;
		for (byte b : frame) sum += b;
		// The low byte of the sum of all frame bytes must be zero. For example, bytes adding up to
		// 0x100 or 0x200 give 0.
		assertEquals(0, sum & 0xFF);
		assertEquals((byte) 0x81, frame[0]);
		// a memory read of 0x160 bytes comes back in a 0x82 frame
		byte[] mem = found(line).sendReceive(new byte[] { 1, 50, 0, 0, 1, 0, 1, 0x60 });
		assertEquals(0x160, mem.length);
	}

	@Test
	public void busyGivesNullAndSynResends() throws Exception {
		DeviceFRS device = found(line);
		// The scripted DC3 is sent in place of the reply, and sendReceive must return null. A
		// scripted SYN must lead to a resend whose answer is ACK.
		port.scripted.add(DeviceFRS.DC3);
		assertNull(device.sendReceive(DeviceFRS.READ_SERIAL));
		port.scripted.add(DeviceFRS.SYN);
		assertArrayEquals(DeviceFRS.ACK, device.sendReceive(DeviceFRS.COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION));
	}
}
