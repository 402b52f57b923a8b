/*
 * Builds offline device managers from repository definitions and checks two behaviours. The first
 * is the text report of values that differ from their defaults. The second is how the shared
 * DeviceManagerList moves its selection when managers are removed. Each manager is built the same
 * way: take the device and XML from the repository, then call readConfiguration before getConf is
 * used.
 */
package legacy.smart.hhr.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterFPMuseo;

import org.junit.Test;

public class DeviceManagerTest {

	/**
	 * The text report of an offline device lists, page by page, the parameters whose values
	 * differ from their defaults, with the command in brackets where it differs from the view.
	 */
	@Test
	public void reportOfOfflineDeviceListsChangedValues() throws Exception {
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO MUSEO", "1.00");
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		assertTrue(dm.isOffline() && dm.isMuseo());
		Configuration conf = dm.getConf();
		// BeepTone is changed too, yet the expected report has no Beep tone line; under General it
		// lists only Beep on good read.
		conf.getParameterByName("BeepEnable").setActualValue("0");
		conf.getParameterByName("BeepTone").setActualValue("2");
		conf.getParameterByName("LabelSuffix").setActualValue("020D0A");
		ParameterADVMuseo adv = (ParameterADVMuseo) conf.getParameterByName("AdvFormat1");
		((ParameterFPMuseo) adv.getFieldsPropP().get(0)).lengthP.setActualValue("08");
		String report = dm.getCfgReport();
		// The first CRLF-ended line holds the device id, checked apart, so the rest can be
		// compared exactly; each parameter is indented by a tab under its page heading.
		String body = report.substring(report.indexOf("\r\n") + 2);
		assertTrue(report.startsWith(id.toString()));
		assertEquals("General:\r\n\tBeep on good read: Disabled [BPEN0]\r\nData format:\r\n\tLabel suffix: CR LF [LBSU020D0A]\r\n"
				+ "Advanced formatting:\r\n\tField 1 length: 08\r\n", body);
	}

	/** Removing a manager keeps the selection on the selected one; removing that one clears it. */
	@Test
	public void removalKeepsTheSelection() throws Exception {
		// DeviceManagerList.get gives one shared list, so the managers added here join whatever it
		// already holds.
		DeviceManagerList list = DeviceManagerList.get();
		DeviceManager[] dms = new DeviceManager[2];
		for (int i = 0; i < 2; i++) {
			DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease(i == 0 ? "DEMO MUSEO" : "DEMO OEM", "1.00");
			dms[i] = new DeviceManager(id.getDevice(), id.getXml());
			dms[i].readConfiguration();
			list.addDeviceManager(dms[i]);
		}
		List<Object> selected = new ArrayList<Object>();
		// The listener records the selection at each DEVICEMANAGER_SELECTED event; it is added
		// after both managers, so only events from the removals are counted.
		list.addPropertyChangeListener(DeviceManagerList.DEVICEMANAGER_SELECTED, e -> selected.add(list.getDeviceManagerSelected()));
		list.removeDeviceManger(dms[0]);
		assertSame(dms[1], list.getDeviceManagerSelected());
		list.removeDeviceManger(dms[1]);
		// Exactly one event, carrying null, is expected, so removing the manager that was not
		// selected fires no selection event.
		assertEquals(Arrays.asList((Object) null), selected);
	}
}
