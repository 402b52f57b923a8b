/*
 * Loads the shipped museo definition through ConfigurationFactory and checks that setting one
 * parameter's value runs the definition's rules, which change other parameters' enable state or
 * value. Two tests write altered copies of the definition XML into a temporary folder. One adds a
 * second value to a notEqualTo rule. The other changes a default so that a rule test fails, which
 * must make the load throw a SmartException naming that test.
 */
package legacy.smart.hhr.configuration.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.util.SmartException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the shipped museo definition, as a value change runs them.
 */
public class RulesEngineTest {

	/**
	 * A fresh folder for each test, so an altered copy of the definition never reaches another
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String museoXml() {
		// The returned string is a file path: elabConfig takes it as one, and the other tests read
		// its bytes from it.
		return ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO MUSEO", "1.00").getXml();
	}

	@Test
	public void rulesDisableAndSetTargets() throws Exception {
		Configuration conf = ConfigurationFactory.elabConfig(museoXml());
		// equalTo / Disable with a prefix target: every "Beep..." parameter but the sender
		conf.getParameterByName("BeepEnable").setActualValue("0");
		// The rule's prefix target disables the other Beep parameters, while BeepEnable, the
		// sender, stays enabled.
		assertFalse(conf.getParameterByName("BeepTone").isEnableState());
		assertFalse(conf.getParameterByName("BeepDuration").isEnableState());
		assertTrue(conf.getParameterByName("BeepEnable").isEnableState());
		// Setting the sender back to 1 enables the targets again, so the rule works in both
		// directions.
		conf.getParameterByName("BeepEnable").setActualValue("1");
		assertTrue(conf.getParameterByName("BeepTone").isEnableState());

		// equation
		conf.getParameterByName("ReadTimeout").setActualValue("0");
		assertFalse(conf.getParameterByName("DblReadTimeout").isEnableState());

		// ruleSet sets a value, whose own multiEqualTo rule then disables another parameter
		conf.getParameterByName("ActiveInterface").setActualValue("05");
		assertEquals("0", conf.getParameterByName("SymCode128").getActualValue());
		assertFalse(conf.getParameterByName("CodeIdList").isEnableState());

		// notEqualTo / Enable on an advanced format reaches its parts
		ParameterADVMuseo adv = (ParameterADVMuseo) conf.getParameterByName("AdvFormat1");
		conf.getParameterByName("AdvFormatEnable").setActualValue("0");
		// Disabling the advanced format also disables its code type part, so the rule reaches the
		// parts inside the parameter.
		assertFalse(adv.isEnableState());
		assertFalse(adv.getCodeTypeP().isEnableState());
	}

	@Test
	public void notEqualToFailsOnAnyOfItsValues() throws Exception {
		String xml = new String(Files.readAllBytes(new File(museoXml()).toPath()), "UTF-8");
		File two = tmp.newFile("config_two.xml");
		// The replace turns the rule's single value 0 into the list 2, 0, and AdvFormat1 must
		// still be disabled when the sender is 0.
		Files.write(two.toPath(), xml.replace("target=\"AdvFormat1\"><value>0</value>", "target=\"AdvFormat1\"><value>2</value><value>0</value>").getBytes("UTF-8"));
		Configuration conf = ConfigurationFactory.elabConfig(two.getPath());
		conf.getParameterByName("AdvFormatEnable").setActualValue("0");
		assertFalse(conf.getParameterByName("AdvFormat1").isEnableState());
	}

	@Test
	public void ruleTestFailingOnDefaultsStopsTheLoad() throws Exception {
		String xml = new String(Files.readAllBytes(new File(museoXml()).toPath()), "UTF-8");
		File bad = tmp.newFile("config_bad.xml");
		// Raising this default from 01 to 60 breaks the rule test named in the expected message,
		// so the load must stop with an exception.
		Files.write(bad.toPath(), xml.replace("code=\"MNLL\" value=\"01\"", "code=\"MNLL\" value=\"60\"").getBytes("UTF-8"));
		try {
			ConfigurationFactory.elabConfig(bad.getPath());
			fail("MinLabelLength > MaxLabelLength must be refused");
		} catch (SmartException ex) {
			assertTrue(ex.getMessage().contains("MinLabelLength le MaxLabelLength"));
		}
	}
}
