/*
 * Drives DEMO MUSEO jobs through DeviceManager and DeviceMuseo: identification, reading and
 * writing, messages, service mode, ULE, custom configuration files and raw terminal traffic. One
 * StandInDevice on a free TCP port is started before all tests and closed after them, so device
 * state carries from test to test. overPseudoTerminal starts a second device on a socat pseudo
 * terminal pair to run the same jobs over RS232.
 */
package legacy.smart.hhr.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.MuseoTexUtil;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PseudoTerminal;
import standin.StandInDevice;

/**
 * Museo jobs (identify, read, write, messages, service mode, ULE, CCF, terminal) against the
 * stand-in device over TCP, and one run over a socat pty.
 */
public class DeviceMuseoTest {

	/**
	 * Shared by every test: values written by one test stay on the device for the next.
	 * identifyReadAndWrite restores defaults at its end, while uleAndCcf leaves ReadTimeout at
	 * 033.
	 */
	private static StandInDevice device;
	private static String line;

	/**
	 * Path of a shipped definition for release 1.00; DeviceFamiliesTest also uses it to start its
	 * devices.
	 */
	static String definition(String model) {
		return ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00").getXml();
	}

	@BeforeClass
	public static void start() throws Exception {
		device = StandInDevice.start("-def", definition("DEMO MUSEO"), "-tcp", "0");
		line = "ETHERNET:127.0.0.1:" + device.getTcpPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		device.close();
	}

	private static Parameter param(DeviceManager dm, String name) {
		return dm.getConf().getParameterByName(name);
	}

	@Test
	public void identifyReadAndWrite() throws Exception {
		DeviceManager dm = DeviceManager.getDeviceManager(line);
		assertTrue(dm.isMuseo());
		assertEquals("DEMO MUSEO", dm.getDeviceId().getModel());
		// the stand-in speaks no TLS, so the plain socket is used
		assertSame(HHRSocket.class, dm.getConnection().getClass());

		param(dm, "ReadTimeout").setActualValue("077");
		// writeVSParameter writes this one parameter; writeAllParam then writes the rest, BeepTone
		// included.
		dm.writeVSParameter((SimpleParameter) param(dm, "ReadTimeout"));
		param(dm, "BeepTone").setActualValue("2");
		dm.writeAllParam();

		DeviceManager again = DeviceManager.getDeviceManager(line);
		assertEquals("077", param(again, "ReadTimeout").getActualValue());
		assertEquals("2", param(again, "BeepTone").getActualValue());
		// The local value is changed without writing. readPage reloads the page holding
		// ReadTimeout from the device and must bring back 077.
		param(again, "ReadTimeout").setActualValue("001");
		again.readPage(again.getConf().rootPage.getPageForParameter(param(again, "ReadTimeout")));
		assertEquals("077", param(again, "ReadTimeout").getActualValue());

		// RestoreDefault acts on the device and readAllParam pulls the restored values in, leaving
		// defaults for the following tests.
		again.execMessage("RestoreDefault");
		again.readAllParam();
		assertEquals("050", param(again, "ReadTimeout").getActualValue());
	}

	@Test
	public void serviceModeOnAndOff() throws Exception {
		DeviceManager dm = DeviceManager.getDeviceManager(line);
		DeviceMuseo museo = (DeviceMuseo) dm.getDevice();
		List<Object> events = new ArrayList<>();
		// Records every service mode change; exitConfig and enterConfig below must fire one each,
		// so two events are expected.
		dm.addPropertyChangeListener(DeviceManager.PROPERTY_DEVICE_MUSEO_SERVICE_MODE, e -> events.add(e));
		// getDeviceManager leaves a museo device in service mode.
		assertTrue(dm.isServiceMode());
		museo.exitConfig();
		assertFalse(dm.isServiceMode());
		// outside service mode the device rejects configuration commands; the reply is returned
		assertEquals("%", museo.sendComamnd("$a"));
		museo.enterConfig();
		assertTrue(dm.isServiceMode());
		assertFalse(museo.testInterfaceValues());
		assertEquals(2, events.size());
	}

	@Test
	public void uleAndCcf() throws Exception {
		DeviceManager dm = DeviceManager.getDeviceManager(line);
		DeviceMuseo museo = (DeviceMuseo) dm.getDevice();
		museo.writeULE("SENDCODE ; send the label\n");
		// read back without the comment, padded with newlines to the block size
		assertEquals("SENDCODE", museo.readULE().trim());
		try {
			// 5000 characters exceed what the device accepts, and writeULE must throw
			// SmartException.
			museo.writeULE(StringUtils.repeat("A", 5000));
			fail("the device has no room for it");
		} catch (SmartException expected) {
		}

		// CCF write as the CCF editor and the remote command do it
		museo.enterConfig();
		for (Object cmd : MuseoTexUtil.getCmdList("$AE ; erase\n$CRDTO033 ; read timeout\n$As\n")) {
			assertTrue(museo.sendReceive((String) cmd).startsWith("$>"));
		}
		// readBack then reloads the Configuration, so the value written by raw command shows up as
		// 033.
		museo.sendReceive("$r02");
		dm.readBack();
		assertEquals("033", param(dm, "ReadTimeout").getActualValue());

		// getCCF builds the file from current values, and ReadTimeout must still be 033
		// afterwards, so building the file leaves the configuration as it was.
		String ccf = new CustomConfigurationFile().getCCF(dm, null);
		assertTrue(ccf, ccf.contains("$CRDTO033"));
		assertTrue(ccf, ccf.contains("$YF0001"));
		assertEquals("033", param(dm, "ReadTimeout").getActualValue());
	}

	@Test
	public void terminalCommandAndReply() throws Exception {
		Connection connection = DeviceManager.getDeviceManager(line).getConnection();
		connection.send("$!");
		String reply = "";
		// receive returns what has arrived so far. Replies are gathered every 50 ms for up to 40
		// rounds, about 2 seconds, until a carriage return ends the reply.
		for (int i = 0; i < 40 && !reply.contains("\r"); i++) {
			Thread.sleep(50);
			reply += new String(connection.receive());
		}
		assertTrue(reply, reply.startsWith("$>610000001 DEMO MUSEO"));
	}

	@Test
	public void overPseudoTerminal() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		// pair starts socat linking dir/dev and dir/host; the device opens one end and the host
		// the other.
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice serial = null;
		try {
			serial = StandInDevice.start("-def", definition("DEMO MUSEO"), "-serial", dir + "/dev");
			// The host opens at 9600 baud. Entering service mode switches the line to 115200, and
			// exitConfig switches it back, as the two line checks show.
			DeviceManager dm = DeviceManager.getDeviceManager("RS232:" + dir + "/host:9600:N:8:1");
			assertTrue(dm.isServiceMode());
			assertEquals("RS232:" + dir + "/host:115200:N:8:1", dm.getConnection().getConnectionLine());
			param(dm, "ReadTimeout").setActualValue("088");
			dm.writeAllParam();
			dm.readAllParam();
			assertEquals("088", param(dm, "ReadTimeout").getActualValue());
			((DeviceMuseo) dm.getDevice()).exitConfig();
			assertEquals("RS232:" + dir + "/host:9600:N:8:1", dm.getConnection().getConnectionLine());
			dm.getConnection().close();
		} finally {
			// The device closes first, then socat, and the test waits for socat to exit before
			// removing the directory.
			if (serial != null) serial.close();
			socat.destroy();
			socat.waitFor();
			dir.delete();
		}
	}
}
