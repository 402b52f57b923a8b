/*
 * Lets script helpers look up decoded values without parsing them themselves. The map is held by
 * reference, so later changes to it are seen.
 */
package legacy.smart.hhr.device;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers bound as "specials" for the BeanShell scripts of memoryMap/virtualPread: they read the
 * decimal values already decoded from the dump (vals) by name.
 */
public class MemoryMapSpecials {

	private Map<String, String> vals;

	public MemoryMapSpecials(Map<String, String> vals) {
		this.vals = vals;
	}

	/**
	 * Decimal value decoded under name; 0 when missing or not a number.
	 */
	public int intValue(String name) {
		String value = vals.get(name);
		// isNumeric accepts digits only, so "-5" or "1.5" give 0. A digit string beyond int range,
		// such as "99999999999", makes parseInt throw NumberFormatException.
		if (StringUtils.isBlank(value) || !StringUtils.isNumeric(value.trim())) {
			return 0;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * Two bytes read under separate names joined into one 16-bit value, high byte first.
	 */
	public int word(String hiName, String loName) {
		// hi 1 and lo 44 give 1*256+44 = 300.
		return intValue(hiName) * 256 + intValue(loName);
	}
}
