/*
 * Runs the 2D and linear families through DeviceManager against a StandInDevice on TCP, then the
 * failure paths: a device the catalogue lacks, and a peer that never answers. Each test starts its
 * own StandInDevice on port 0, and getTcpPort reports the port the system picked. The device is
 * closed in finally so that a failed assertion leaves nothing listening.
 */
package legacy.smart.hhr.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.SmartException;

import org.junit.Test;

import standin.StandInDevice;

/**
 * The 2D and linear memory-map families against the stand-in over TCP, and the error paths of
 * identification and reading: no reply, unknown device.
 */
public class DeviceFamiliesTest {

	private static String line(StandInDevice device) {
		return "ETHERNET:127.0.0.1:" + device.getTcpPort();
	}

	@Test
	public void device2DReadWriteAndRestore() throws Exception {
		StandInDevice device = StandInDevice.start("-def", DeviceMuseoTest.definition("DEMO 2D"), "-tcp", "0");
		try {
			// getDeviceManager identifies the device, picks the device class from the definition
			// and reads its values, so getConf already holds them.
			DeviceManager dm = DeviceManager.getDeviceManager(line(device));
			assertEquals(Device2D.class, dm.getDevice().getClass());
			dm.getConf().getParameterByName("ReadTimeout").setActualValue("077");
			dm.getConf().getParameterByName("Prefix").setActualValue("024142");
			dm.writeAllParam();

			// A second manager reads everything fresh, so these values prove the write reached the
			// device.
			DeviceManager again = DeviceManager.getDeviceManager(line(device));
			assertEquals("077", again.getConf().getParameterByName("ReadTimeout").getActualValue());
			assertEquals("024142", again.getConf().getParameterByName("Prefix").getActualValue());
			// readAllParam brings the restored values into the Configuration, after which
			// ReadTimeout shows 050.
			again.execMessage("RestoreDefault");
			again.readAllParam();
			assertEquals("050", again.getConf().getParameterByName("ReadTimeout").getActualValue());
		} finally {
			device.close();
		}
	}

	@Test
	public void linearMemoryMapRead() throws Exception {
		StandInDevice device = StandInDevice.start("-def", DeviceMuseoTest.definition("DEMO LINEAR"), "-tcp", "0");
		try {
			DeviceManager dm = DeviceManager.getDeviceManager(line(device));
			assertEquals(DeviceLinear.class, dm.getDevice().getClass());
			// The first read already gives the default 050 before anything is written.
			assertEquals("050", dm.getConf().getParameterByName("ReadTimeout").getActualValue());
			dm.getConf().getParameterByName("ReadTimeout").setActualValue("120");
			dm.getConf().getParameterByName("BeepVolume").setActualValue("2");
			dm.writeAllParam();

			DeviceManager again = DeviceManager.getDeviceManager(line(device));
			assertEquals("120", again.getConf().getParameterByName("ReadTimeout").getActualValue());
			assertEquals("2", again.getConf().getParameterByName("BeepVolume").getActualValue());
		} finally {
			device.close();
		}
	}

	@Test
	public void unknownDeviceHasNoDefinition() throws Exception {
		// -id replaces the identification reply with a device the catalogue does not list.
		StandInDevice device = StandInDevice.start("-def", DeviceMuseoTest.definition("DEMO 2D"), "-tcp", "0",
				"-id", "<device name=\"NOT LISTED\" model=\"X\" version=\"1.0\" sw_release=\"9.99\" sw_name=\"x\">");
		try {
			List found = Connection.searchDevice(line(device));
			DeviceId id = (DeviceId) found.get(0);
			// The model joins the name and model attributes with a space.
			assertEquals("NOT LISTED X", id.getModel());
			// With no catalogue entry the id has neither definition nor device object.
			assertFalse(ConfigRepository.get().exitsDeviceId(id));
			assertNull(id.getXml());
			assertNull(id.getDevice());
		} finally {
			device.close();
		}
	}

	@Test
	public void noReply() throws Exception {
		// accepts connections (backlog) and never answers
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Connections wait in the backlog of 50 without accept, so connecting works but no
			// byte ever comes back, and search finds nothing.
			String silentLine = "ETHERNET:127.0.0.1:" + silent.getLocalPort();
			assertTrue(Connection.searchDevice(silentLine).isEmpty());

			DeviceId id = new DeviceId("DEMO 2D", "1.00", null);
			id.setConnectionLine(silentLine);
			// readConfiguration succeeds without replies; only readAllParam, which needs the
			// device, must throw SmartException.
			DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
			dm.readConfiguration();
			try {
				dm.readAllParam();
				fail("a read without reply must fail");
			} catch (SmartException expected) {
			}
		}
	}
}
