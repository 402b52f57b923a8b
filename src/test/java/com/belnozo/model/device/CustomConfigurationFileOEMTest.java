package com.belnozo.model.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.device.DeviceManager;

import org.junit.Test;

import standin.StandInDevice;

/** OEM scan engine custom configuration file export against the text stand-in over TCP. */
public class CustomConfigurationFileOEMTest {

	@Test
	public void exportHoldsChangedItemsAndRestoresTheDevice() throws Exception {
		StandInDevice device = StandInDevice.start("-def",
				ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO OEM", "1.00").getXml(), "-tcp", "0");
		try {
			DeviceManager dm = DeviceManager.getDeviceManager("ETHERNET:127.0.0.1:" + device.getTcpPort());
			assertTrue(dm.getDevice() instanceof DeviceOemScanEngine);
			dm.getConf().getParameterByName("BeepTone").setActualValue("2");
			dm.writeAllParam();

			String ccf = new CustomConfigurationFileOEM().getCCF(dm, null);
			assertTrue(ccf, ccf.contains("\n$CBPTN2  ;\tBeep tone: High\n"));
			assertFalse(ccf, ccf.contains("$CBPEN"));

			dm.readAllParam();
			assertEquals("2", dm.getConf().getParameterByName("BeepTone").getActualValue());
		} finally {
			device.close();
		}
	}
}
