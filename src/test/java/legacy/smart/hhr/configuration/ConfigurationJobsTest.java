/*
 * Checks the definition catalogue, saved configuration files and file-to-file comparison using
 * only the definitions from ConfigRepository, with no device connected. The helper offline builds
 * a DeviceManager from a catalogue entry and reads its configuration without a connection.
 * loadFile goes the other way: it identifies a saved file, builds a Configuration from the
 * matching definition and loads the file's values into it. Files go into the TemporaryFolder,
 * which JUnit creates fresh for each test, so file names can repeat across tests.
 */
package legacy.smart.hhr.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.configuration.parametertype.ParameterFPMuseo;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.SmartException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Definition catalogue and loading, configuration files, comparison, on the definitions shipped
 * under appdata/ (resource/appdata.properties points there).
 */
public class ConfigurationJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every definition is looked up with release 1.00. readConfiguration must run before getConf
	 * is used, and the callers change values on the returned Configuration.
	 */
	static DeviceManager offline(String model) throws Exception {
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00");
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		return dm;
	}

	/**
	 * getDeviceIdByFile picks the definition from the file itself, so a DEMO 2D file loads into a
	 * DEMO 2D configuration. The assertion makes a refused load fail here rather than in a later
	 * value check.
	 */
	static Configuration loadFile(File f) throws Exception {
		DeviceId id = DeviceId.getDeviceIdByFile(f);
		Configuration conf = ConfigurationFactory.elabConfig(id.getXml());
		assertTrue(new ConfigurationRW(conf).load(conf.getXml()));
		return conf;
	}

	@Test
	public void repositoryListsShippedDefinitionsAndEachLoads() throws Exception {
		List<String> models = new ArrayList<String>();
		// For each catalogue entry, the definition must build at least one page. Every parameter
		// from getAllParameters, nested parts included, must have a default and a view value.
		for (DeviceId id : ConfigRepository.get().getRepositoryEntryList()) {
			models.add(id.getModel());
			Configuration conf = ConfigurationFactory.elabConfig(id.getXml());
			assertFalse(id.getModel(), conf.rootPage.pages.isEmpty());
			for (Object o : conf.getAllParameters()) {
				Parameter p = (Parameter) o;
				assertNotNull(p.getName(), p.getDefaultValue());
				assertNotNull(p.getName(), p.getActualViewValue());
			}
		}
		// containsAll is used, so further catalogue entries do not break the check.
		assertTrue(models.containsAll(Arrays.asList("DEMO MUSEO", "DEMO 2D", "DEMO LINEAR")));

		Configuration museo = offline("DEMO MUSEO").getConf();
		assertTrue(museo.museo && museo.museo2D);
		assertEquals("CI0A", museo.getParameterByName("Ean13CodeId").getCmdCode());
		// LedTimes is in both the set-default list and the exclude list, so the exclude list names
		// a subset of the set-default names.
		Message reset = museo.getMessage("ResetBeeper");
		assertEquals("$CBPEN1", reset.getCmd());
		assertEquals(Arrays.asList("LedOnTime", "LedOffTime", "LedTimes", "BeepTone", "BeepFrequency", "BeepDuration"),
				reset.getParameterSetDeafultNames());
		assertEquals(Arrays.asList("LedTimes"), reset.getExludeParameterSetDefaultNamesList());
	}

	@Test
	public void savedFilesLoadBackAndMustMatchTheDevice() throws Exception {
		DeviceManager dm = offline("DEMO 2D");
		dm.getConf().getParameterByName("ReadTimeout").setActualValue("120");
		dm.getConf().getParameterByName("Prefix").setActualValue("024142");
		ConfigurationRW rw = new ConfigurationRW(dm);
		File all = new File(tmp.getRoot(), "config_all.xml");
		File changed = new File(tmp.getRoot(), "config_changed.xml");
		// The first save writes every parameter and the second only those whose actual value
		// differs from its default. After setZip(true), the same call writes a copy named with
		// .zip added, which the loop below expects.
		rw.saveAllActual(all.getPath());
		rw.saveNotDefaultActual(changed.getPath());
		rw.setZip(true);
		rw.saveAllActual(all.getPath());

		// All three forms must load back both changed values. Prefix is checked through its device
		// value, which the load fills as well.
		for (File f : new File[] { all, changed, new File(all.getPath() + ".zip") }) {
			Configuration conf = loadFile(f);
			assertEquals("120", conf.getParameterByName("ReadTimeout").getActualValue());
			assertEquals("024142", conf.getParameterByName("Prefix").getDeviceValue());
		}
		String text = new String(Files.readAllBytes(changed.toPath()), "UTF-8");
		// split gives one more piece than there are matches, so 2 means the not-default file holds
		// exactly ReadTimeout and Prefix.
		assertEquals(2, text.split("<value code=").length - 1);

		// The file belongs to DEMO 2D, so loading it through a DEMO MUSEO manager must throw
		// SmartException; the empty catch marks that as the expected outcome.
		try {
			new ConfigurationRW(offline("DEMO MUSEO")).load(all.getPath());
			fail("a file of another device must be refused");
		} catch (SmartException ex) {
		}
	}

	@Test
	public void twoFilesCompareParameterByParameter() throws Exception {
		DeviceManager dm = offline("DEMO MUSEO");
		ConfigurationRW rw = new ConfigurationRW(dm);
		File first = new File(tmp.getRoot(), "config_1.xml");
		// The first file is saved before any change, so it holds the values offline read.
		rw.saveAllActual(first.getPath());
		dm.getConf().getParameterByName("ReadTimeout").setActualValue("120");
		ParameterADVMuseo adv = (ParameterADVMuseo) dm.getConf().getParameterByName("AdvFormat1");
		((ParameterFPMuseo) adv.getFieldsPropP().get(0)).lengthP.setActualValue("08");
		File second = new File(tmp.getRoot(), "config_2.xml");
		// A new ConfigurationRW on the same manager writes the second file, so the two files are
		// one Configuration at two moments.
		new ConfigurationRW(dm).saveAllActual(second.getPath());

		List<Parameter> p1 = loadFile(first).getAllParameters();
		List<Parameter> p2 = loadFile(second).getAllParameters();
		assertEquals(p1.size(), p2.size());
		List<String> differ = new ArrayList<String>();
		// Parameters are compared by position, which works because both files load through the
		// same definition and list their parameters in the same order.
		for (int i = 0; i < p1.size(); i++) {
			if (!p1.get(i).getActualValue().equals(p2.get(i).getActualValue())) {
				differ.add(p1.get(i).getName());
			}
		}
		// The nested change is reported under its dotted name, and AdvFormat1 itself compares
		// equal.
		assertEquals(Arrays.asList("ReadTimeout", "AdvFormat1.field_1.length"), differ);
	}
}
