/*
 * Saves the configurations of two demo models with different ReadTimeout values to temporary
 * files. They are reloaded the way the file-compare dialog does, and the compare dialog is opened
 * on them. Its table is read into a map by parameter name. Each row's status is checked as same,
 * different, or present on one side only, where the missing side's value is an empty string.
 */
package legacy.smart.swing.xmlcompare;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compare two configuration files (needs a display).
 */
public class JXMLCompareTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the model's configuration, sets ReadTimeout, and writes all actual values to a file
	 * named after the model.
	 */
	private File save(String model, String readTimeout) throws Exception {
		DeviceId id = ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00");
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		dm.getConf().getParameterByName("ReadTimeout").setActualValue(readTimeout);
		File f = new File(tmp.getRoot(), model + ".xml");
		new ConfigurationRW(dm).saveAllActual(f.getPath());
		return f;
	}

	/** Loads a file the way JDialogFileCompare does. */
	private Configuration load(File f) throws Exception {
		// The device is worked out from the file itself, not passed in, which is how the dialog
		// sees a file.
		DeviceId deviceId = DeviceId.getDeviceIdByFile(f);
		Configuration conf = ConfigurationFactory.elabConfig(deviceId.getXml());
		new ConfigurationRW(conf).load(conf.getXml());
		return conf;
	}

	/**
	 * Depth-first; returns the first JTable found, or null.
	 */
	private static JTable table(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable)
				return (JTable) child;
			if (child instanceof Container) {
				JTable t = table((Container) child);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test
	public void rowsTellSameDifferentAndOneSided() throws Exception {
		Configuration linear = load(save("DEMO LINEAR", "120"));
		Configuration twoD = load(save("DEMO 2D", "050"));
		JXMLCompare jd = new JXMLCompare(null, true, linear, twoD);
		try {
			JTable table = table(jd.getContentPane());
			Map<String, Object[]> rows = new HashMap<String, Object[]>();
			for (int r = 0; r < table.getRowCount(); r++) {
				ParameterCompare pc = (ParameterCompare) table.getValueAt(r, 0);
				// Column 0 holds the ParameterCompare, and columns 1 and 2 hold the values from
				// the first and second configuration.
				rows.put(pc.getParameter().getName(), new Object[] { pc.getStatus(), table.getValueAt(r, 1), table.getValueAt(r, 2) });
			}
			// BeepEnable was not changed in either file, so the two defaults are expected to
			// match.
			assertEquals(ParameterCompare.SAME, rows.get("BeepEnable")[0]);
			// ReadTimeout was saved as "120" in one file and "050" in the other.
			assertEquals(ParameterCompare.DIFFERENT, rows.get("ReadTimeout")[0]);
			assertEquals(ParameterCompare.UNIQUE, rows.get("SymCode128")[0]);
			// SymCode128 exists only in the linear file, so the second column is empty. Interface
			// exists only in the 2D file, so the first column is empty.
			assertEquals("", rows.get("SymCode128")[2]);
			assertEquals(ParameterCompare.UNIQUE, rows.get("Interface")[0]);
			assertEquals("", rows.get("Interface")[1]);
		} finally {
			// The modal-flagged dialog is disposed even when an assertion fails.
			jd.dispose();
		}
	}
}
