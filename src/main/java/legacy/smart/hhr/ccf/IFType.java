/*
 * Builds once, at class load, a table of interface descriptions keyed by their two-character code.
 * The LinkedHashMap keeps the order of the add calls, so iterating gives the entries as listed.
 * Entries are public and mutable.
 */
package legacy.smart.hhr.ccf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host interface types of museo devices, keyed by the upper-case code that "$hA", "$hU" and "$hN"
 * return and that "$HA"/"$M" take. iF_Class groups interfaces that share one set of settings
 * (the CCF writer skips interfaces of the same class as the hardware defaults).
 */
public class IFType {

	/**
	 * Several codes share one class: "05", "12" and "40" all map to RS232, so comparing iF_Class
	 * treats them as one kind of interface.
	 */
	public static Map<String, IFType> ifTypeMap = new LinkedHashMap<String, IFType>();

	public String iF_Type;

	public String iF_Class;

	public String iF_Value;

	static {
		add("05", "RS-232 standard", "RS232");
		add("12", "RS-232 variant 1", "RS232");
		add("40", "RS-232 variant 2", "RS232");
		add("23", "Keyboard wedge", "KBW");
		add("29", "Keyboard wedge variant 1", "KBW");
		add("26", "Keyboard wedge variant 2", "KBW");
		add("11", "Wand emulation", "WAND");
		add("10", "Wand emulation variant", "WAND");
		add("41", "Retail terminal port", "RETAIL");
		add("13", "Retail terminal port variant", "RETAIL");
		add("4D", "Retail terminal USB", "RETAIL_USB");
		add("43", "Retail terminal USB variant 1", "RETAIL_USB");
		add("4E", "Retail terminal USB variant 2", "RETAIL_USB");
		add("24", "Network port", "NET");
		add("47", "USB-COM standard", "USB");
		add("45", "USB keyboard", "USB");
		add("44", "USB HID POS", "USB");
		add("35", "USB OEM", "USB");
		add("2B", "USB keyboard variant", "USB");
		add("2C", "USB-COM variant", "USB");
	}

	private static void add(String value, String type, String ifClass) {
		IFType ifType = new IFType();
		ifType.iF_Value = value;
		ifType.iF_Type = type;
		ifType.iF_Class = ifClass;
		// A repeated code would replace the earlier entry while keeping that entry's original
		// position in the iteration order.
		ifTypeMap.put(value, ifType);
	}
}
