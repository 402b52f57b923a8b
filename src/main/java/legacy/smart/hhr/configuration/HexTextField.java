/*
 * Fills two 256-entry arrays once per instance, indexed by byte value: the name of each code and
 * whether it is a keyboard key. getCode turns a hex string into a ViewValue, getView turns a
 * number into display text, and getViewValueList builds choice lists through getCode. All three
 * only read the arrays, so an instance never changes after construction.
 */
package legacy.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Lookup table between the one-byte codes used in hex parameters ("00".."FF") and the names shown
 * for them: control codes by their ASCII names, printable codes as the character itself, the
 * keyboard keys 0x7F..0x9B by key name (only when special keys are asked for), and 0xA1..0xFF as
 * Latin-1 characters. Codes without a name get a null view, which callers leave out of their
 * lists. One table exists per device variant (museo or not); both variants use the same names.
 */
public class HexTextField {

	private static HexTextField standard;

	private static HexTextField museo;

	private static final String[] CONTROL_NAMES = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
			"BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN",
			"ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US", "SPACE" };

	/**
	 * Key names for 0x7F..0x9B; null where the code has no key.
	 */
	private static final String[] KEY_NAMES = { "DEL", null, null, null, "ENTER", "TAB", "F1", "F2", "F3",
			"F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12", "HOME", "END", "PG_UP", "PG_DOWN", "UP",
			"DOWN", "LEFT", "RIGHT", "ESC", "CTRL", "EURO" };

	/**
	 * Null entries mark codes with no name: 0x9C..0xA0 and the null slots of KEY_NAMES.
	 */
	private final String[] names = new String[256];

	/**
	 * True for every code 0x7F..0x9B, including those whose name is null.
	 */
	private final boolean[] specialKey = new boolean[256];

	private HexTextField() {
		for (int code = 0; code < 256; code++) {
			// Examples: 0x0D gives "CR", 0x20 gives "SPACE", 0x41 gives "A" and 0x83 gives
			// "ENTER".
			if (code < CONTROL_NAMES.length) {
				names[code] = CONTROL_NAMES[code];
			} else if (code < 0x7F) {
				names[code] = String.valueOf((char) code);
			} else if (code <= 0x9B) {
				names[code] = KEY_NAMES[code - 0x7F];
				specialKey[code] = true;
			} else if (code > 0xA0) {
				names[code] = String.valueOf((char) code);
			}
		}
	}

	/**
	 * Lazily creates one instance per variant; synchronized so two threads cannot each build their
	 * own.
	 */
	public static synchronized HexTextField get(boolean museoDevice) {
		if (museoDevice) {
			if (museo == null) {
				museo = new HexTextField();
			}
			return museo;
		}
		if (standard == null) {
			standard = new HexTextField();
		}
		return standard;
	}

	public ViewValue getCode(String hex) {
		return getCode(hex, true);
	}

	/**
	 * The value is the hex code as given; the view is null when the code is not valid hex, has no
	 * name, or is a keyboard key and addSpecialKeys is false.
	 */
	public ViewValue getCode(String hex, boolean addSpecialKeys) {
		String view = null;
		try {
			// Base-16 parsing of the trimmed text accepts "0d" as well as " 0D "; null or non-hex
			// text throws and is caught, and a parsed value outside 0..255 fails the range check.
			int code = Integer.parseInt(hex.trim(), 16);
			if (code >= 0 && code < 256 && (addSpecialKeys || !specialKey[code])) {
				view = names[code];
			}
		} catch (Exception ex) {
			// not a hex code: no view
		}
		return new ViewValue(hex, view);
	}

	/**
	 * Printable text for one code: a single character as is, a name in brackets, or the hex code
	 * in brackets when the code has no name.
	 */
	public String getView(int code) {
		// Examples: 0x41 gives "A", 0x0D gives "[CR]", and 0x9D, which has no name, gives "[9D]".
		String name = (code >= 0 && code < 256) ? names[code] : null;
		if (name == null) {
			return "[" + StringUtils.leftPad(Integer.toHexString(code).toUpperCase(), 2, "0") + "]";
		}
		return (name.length() == 1) ? name : "[" + name + "]";
	}

	/**
	 * New ViewValues (callers change them) for each named code from..to, keys included; values are
	 * two-digit upper-case hex.
	 */
	public List getViewValueList(int from, int to) {
		List list = new ArrayList();
		for (int code = from; code <= to; code++) {
			// Keys are always included here, so the range 0x7F..0x82 yields only DEL.
			ViewValue vv = getCode(StringUtils.leftPad(Integer.toHexString(code).toUpperCase(), 2, "0"), true);
			if (vv.getView() != null) {
				list.add(vv);
			}
		}
		return list;
	}
}
