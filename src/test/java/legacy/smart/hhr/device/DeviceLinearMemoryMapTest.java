/*
 * Decodes the memory dump shipped with the DEMO LINEAR definition into command values. It also
 * checks that the checksum test passes on that dump and fails on a hand-written one.
 */
package legacy.smart.hhr.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceLinearMemoryMapTest {

	/**
	 * DIR is relative and ends in a slash, so file names are appended directly.
	 */
	static final String DIR = "appdata/datalogic-aladdin/assets/data/ConfigRepository/DEMO LINEAR_1.00/";

	/**
	 * The shipped sample dump decodes into command values through the linear definition, and its
	 * checksum holds; a changed byte breaks it.
	 */
	@Test
	public void sampleDumpDecodesAndChecksumDetectsChanges() throws Exception {
		DeviceLinearMemoryMap map = new DeviceLinearMemoryMap();
		map.readDump(DIR + "memdump_sample.txt");
		map.readConf(DIR + "config_DEMO LINEAR_1.00.xml");
		// testChecksum returns -1 when the dump's checksum holds.
		assertEquals(-1, map.testChecksum());
		assertEquals("2", map.getValueByCode("BV"));
		assertEquals("100", map.getValueByCode("RT"));
		assertEquals("141", map.getValueByCode("PF"));
		assertEquals("D", map.getValueByCode("TR"));
		// deviceInfos holds the identification text taken from the dump.
		assertTrue(map.deviceInfos.contains("name:DEMO LINEAR"));

		DeviceLinearMemoryMap bad = new DeviceLinearMemoryMap();
		// elabDump takes the dump as a hex string instead of a file; for these bytes testChecksum
		// returns 1179 rather than -1.
		bad.elabDump("1D6541FFFFFF0D03CC");
		bad.readConf(DIR + "config_DEMO LINEAR_1.00.xml");
		assertEquals(1179, bad.testChecksum());
	}
}
