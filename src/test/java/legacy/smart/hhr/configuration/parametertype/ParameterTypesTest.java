/*
 * Checks how the parameter types of the DEMO MUSEO definition turn entered or read values into
 * stored values and into the text the editors show. One Configuration is built from the definition
 * with no device. Each block sets values on it and checks the stored value, the view, or both.
 */
package legacy.smart.hhr.configuration.parametertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.junit.Test;

/**
 * Value and view conversions of the parameter types the editors use, on the shipped museo
 * definition.
 */
public class ParameterTypesTest {

	/**
	 * A multi-part value comes back as one text, as CR LF below shows.
	 */
	static String view(Parameter p) {
		return p.getActualViewValue().getView();
	}

	@Test
	public void valuesAndViewsConvertBothWays() throws Exception {
		Configuration conf = ConfigurationFactory.elabConfig(
				ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO MUSEO", "1.00").getXml());

		Parameter tone = conf.getParameterByName("BeepTone");
		tone.setActualValue("2");
		assertEquals("High", view(tone));
		// 7 is not accepted, and the stored value becomes 0 rather than keeping the 2 set before.
		tone.setActualValue("7");
		assertEquals("0", tone.getActualValue());

		Parameter timeout = conf.getParameterByName("ReadTimeout");
		// Input is zero-padded to three digits, and 300 is refused, leaving 007 in place.
		timeout.setActualValue("7");
		assertEquals("007", timeout.getActualValue());
		timeout.setActualValue("300");
		assertEquals("007", timeout.getActualValue());

		Parameter frequency = conf.getParameterByName("BeepFrequency");
		frequency.setActualValue("05");
		assertEquals("80", frequency.getActualValue());

		ParameterStringHexRange suffix = (ParameterStringHexRange) conf.getParameterByName("LabelSuffix");
		// A list of view values converts straight to the stored hex string without setting the
		// parameter.
		assertEquals("024142", suffix.viewValueToActualValue(Arrays.asList(new ViewValue("41", "A"), new ViewValue("42", "B"))));
		suffix.setActualValue("020D0A");
		assertEquals("CR LF", view(suffix));

		Parameter prefix = conf.getParameterByName("LabelPrefix");
		// A short value is filled with FF up to 16 hex characters, and the view shows one entry
		// per character pair before the padding.
		prefix.setActualValue("4185");
		assertEquals("4185FFFFFFFFFFFF", prefix.getActualValue());
		assertEquals("A F1", view(prefix));

		Parameter separator = conf.getParameterByName("FieldSeparator");
		separator.setActualValue("9");
		assertEquals("HT", view(separator));

		Parameter codeIds = conf.getParameterByName("CodeIdList");
		codeIds.setActualValue("10B");
		assertEquals("CODE128", view(codeIds));

		Parameter iface = conf.getParameterByName("ActiveInterface");
		// setReadValue takes the reply with the IFAC command in front; the view comes from what
		// follows it.
		iface.setReadValue("IFAC05");
		assertEquals("RS-232", view(iface));

		ParameterDriverLicenseMuseo license = (ParameterDriverLicenseMuseo) conf.getParameterByName("DriverLicenseFormat");
		List views = license.actualValueToViewValueList();
		assertEquals("FirstName SPACE LastName", view(license));
		// Converting the view list back must give the same actual value.
		assertEquals(license.getActualValue(), license.viewValueToActualValue(views));

		// advanced format: the command value feeds its parts, and a changed part rebuilds it
		ParameterADVMuseo adv = (ParameterADVMuseo) conf.getParameterByName("AdvFormat1");
		String value = adv.getActualValue();
		// The regular expression keeps the first 15 characters and swaps 04 for 08 at offsets 15
		// and 16. With ADF1 in front, this gives a read reply whose first field has length 08.
		adv.setReadValue("ADF1" + value.replaceFirst("^(.{15})04", "$108"));
		ParameterFPMuseo field1 = (ParameterFPMuseo) adv.getFieldsPropP().get(0);
		assertEquals("08", field1.lengthP.getActualValue());
		assertEquals("08", field1.lengthP.getDeviceValue());
		field1.charP.setActualValue("3B");
		// After ADF1 come the 15 kept characters 000000FFFFFFFF0, then the length 08, then the new
		// charP value 3B. So offset 15 of the value is offset 19 of the command.
		assertTrue(adv.getCmdValue().startsWith("ADF1000000FFFFFFFF0083B0"));
		// The changed part and its parent must be written, while the length, equal to the value
		// last read, must not.
		assertTrue(adv.isValueToWrite() && field1.charP.isValueToWrite() && !field1.lengthP.isValueToWrite());
		assertEquals("Field 1 Field 2 Added field 1", view(adv.getTxOrderP()));
	}
}
