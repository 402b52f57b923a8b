/*
 * Decodes a device's memory dump into named parameter values according to an XML memory map.
 * readDump (or elabDump) must run first: it turns hex text into the byte list and a running byte
 * sum. readConf then walks the map's pread elements, which pull masked bit fields or composite
 * arrays from those bytes, and its virtualPread elements, which derive further values through
 * BeanShell scripts. Every value lands in a name map and, when the configuration defines a
 * matching parameter, in code-keyed maps read by getValueByCode, setValueByCode and testChecksum.
 */
package legacy.smart.hhr.device;

import bsh.Interpreter;

import com.belnozo.controller.system.ChromiumEngine;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.hhr.configuration.tableref.TableRefEnum;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

@SuppressWarnings("all")
public class DeviceLinearMemoryMap {

	/**
	 * Decoded byte values, in dump order, indexed by memory offset.
	 */
	private ArrayList<Integer> memDump = new ArrayList<Integer>(0);

	/**
	 * Every decoded or derived value keyed by its full dotted name; values set more than once also
	 * appear as name_1, name_2 and so on.
	 */
	private Map<String, String> valByName = new HashMap<String, String>();

	private Map<String, String> valByCode = new HashMap<String, String>();

	private Map<String, String> nameByCode = new HashMap<String, String>();

	private Configuration conf;

	private Interpreter bsh;

	private int globalOffset = 0;

	private String chechksumField;

	/**
	 * Number of extra copies already stored per repeated name, used to build the name_N keys.
	 */
	private Map<String, Integer> multipleCounter = new HashMap<String, Integer>();

	public String deviceInfos;

	public int checksum = 0;

	public void readDump(String fileName) {

		try {
			// The file is read two bytes at a time and decoded with the platform charset before
			// parsing.
			byte[] b = new byte[2];
			int n;
			String memMap = "";
			BufferedInputStream fileDump = new BufferedInputStream(
					new FileInputStream(fileName));
			while (((n = fileDump.read(b)) != -1)) {
				memMap += new String(b, 0, n);
			}
			fileDump.close();
			this.elabDump(memMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void elabDump(String dump) {

		// Consumes two characters per step. A separator followed by a hex digit shifts the window
		// by one, so "0A 1F" gives 10 at i=0, then " 1" moves i to 3 and reads "1F" as 31; the
		// checksum becomes 41. Pairs matching neither pattern, such as line breaks, are dropped.
		for (int i = 0; (i + 2) <= dump.length(); i += 2) {
			String b = dump.substring(i, i + 2);
			if (b.matches("[^0-9A-Fa-f][0-9A-Fa-f]")) {
				b = dump.substring(++i, i + 2);
			}
			if (b.matches("[0-9A-Fa-f][0-9A-Fa-f]")) {
				memDump.add(Integer.parseInt(b, 16));
				this.checksum = this.checksum + Integer.parseInt(b, 16);
			}
		}
	}

	public void readConf(String fileName) throws Exception {
		this.deviceInfos = "";
		this.bsh = new Interpreter();
		this.conf = ConfigurationFactory.elabConfigCache(fileName);

		SAXReader reader = new SAXReader();
		Document doc = reader.read(new InputSource(new FileInputStream(
				fileName)));
		// Every attribute of the device element is appended as "name:value " into deviceInfos.
		Element dev = (Element) doc.selectSingleNode("//device");
		int size = dev.attributeCount();
		for (int i = 0; i < size; i++) {
			Attribute att = dev.attribute(i);
			this.deviceInfos += att.getName() + ":" + att.getValue() + " ";
		}
		// Takes each pread anywhere under memoryMap in document order; the dump must already be
		// loaded or masked reads throw.
		for (Element pread : (List<Element>) (List) dev.selectNodes("//device//memoryMap//pread")) {
			parsePread(pread, "", 0);
		}
		// I valori virtuali dell'intera mappa sono calcolati dal motore bsh
		virtualPread((Element) dev.selectSingleNode("//device//memoryMap"),
				this.valByName, "");
		Element chk = (Element) doc.selectSingleNode("//device//memoryMap//checksum");
		if (chk != null) {
			// The @diff attribute is an integer and is added to the summed bytes; @field names the
			// value that holds the device's own checksum.
			this.checksum = this.checksum + Integer.parseInt(chk.valueOf("@diff"));
			this.chechksumField = chk.valueOf("@field");
		}
	}

	private String parsePread(Element pread, String prefix, 
			Integer subOffset) throws Exception
	{
		String name = prefix + pread.valueOf("@name");
		String offset = pread.valueOf("@offset");
		String mask = pread.valueOf("@mask");
		String shift = pread.valueOf("@shift");
		String tr = pread.valueOf("@tr");

		// With no @offset, the pread sits @d bytes past the previous pread (0 when @d is absent):
		// previous 10 and d=2 give 12. The result is written back as an offset attribute.
		if (offset == "") {
			String inc = pread.valueOf("@d");
			if (inc == "") {
				inc = "0";
			}
			offset = String.valueOf(Integer.parseInt(inc) + this.globalOffset);
			pread.addAttribute("offset", offset);
		}

		this.globalOffset = Integer.parseInt(offset);

		if (mask != "") {
			int shiftVal;
			if (shift == "") {
				// Without @shift, the shift is the position of the mask's lowest set bit: mask F0
				// is 11110000, reversed 00001111, so the shift is 4.
				shiftVal = StringUtils.reverse(
					Integer.toBinaryString(Integer.parseInt(mask, 16)))
					.indexOf("1");
				if (shiftVal == -1) {
					shiftVal = 0;
				}
			} else {
				shiftVal = Integer.parseInt(shift);
			}

			// subOffset is the element offset inside an enclosing array; the combined index must
			// fall inside the dump.
			if ((this.globalOffset + subOffset) >= this.memDump.size()) {
				Object[] arguments = { this.memDump.size() };
				String text = MessageFormat.format(
						LRes.getString("MEMORYDUMP_DIM_ERROR_LABEL"), arguments);
				throw new SmartException(text);
			}
			// Byte A5 under mask F0 with shift 4 gives A0 divided by 16, which is 10.
			Integer value = (this.memDump.get(this.globalOffset + subOffset) & 
					Integer.parseInt(mask, 16)) / (int) Math.pow(2, shiftVal);

			String strValue = value.toString();
			if (pread.valueOf("@pad") != null && pread.valueOf("@pad") != "") {
				strValue = StringUtils.leftPad(value.toString(), new Integer(pread
						.valueOf("@pad")).intValue(), "0");
			}

			if (tr != "") {
				strValue = trTable(strValue, tr);
			}
			setValueByName(name, strValue, pread);
			return strValue;
		}
		String value = "";
		String subvalue = "";
		String suffix = "";
		String realname = name;
		String dim = pread.valueOf("@dim");
		String byteLenght = pread.valueOf("@byteLenght");
		// A pread without a mask is an array of byteLenght/dim elements, so byteLenght 8 and dim 2
		// give four elements named name1..name4 whose children read at sub-offsets 0, 2, 4 and 6.
		Integer dimArray = (Integer.parseInt(byteLenght) / Integer.parseInt(dim));
		for (int i = 1; i <= dimArray; i++) {
			subvalue = "";
			if (dimArray > 1) {
				realname = name + i;
			}
			suffix = realname + ".";
			Map<String, String> valToSub = new HashMap<String, String>();
			for (Element subpread : pread.elements("pread")) {
				String val = parsePread(subpread, suffix, (i - 1)
						* Integer.parseInt(dim));
				String istr = subpread.valueOf("@tr");
				if (StringUtils.isNumeric(val) && istr == "") {
					// Numeric untranslated child values are turned into uppercase hex, zero-padded
					// to two digits: 10 becomes "0A", 200 becomes "C8".
					if (new Integer(val).intValue() < 16) {
						subvalue += "0"
								+ Integer.toHexString(new Integer(val).intValue())
										.toUpperCase();
					} else {
						subvalue += Integer.toHexString(new Integer(val).intValue())
								.toUpperCase();
					}
				} else {
					subvalue += val;
				}
				valToSub.put(subpread.valueOf("@name"), val);
			}
			// Virtual values of this element run after its children, with the 1-based element
			// number as the script's index.
			virtualPread(pread, valToSub, Integer.toString(i));
			if (tr != "") {
				subvalue = trTable(subvalue, tr);
			}
			value = value + ((dimArray > 1) ? multiCmd(pread, realname, subvalue) : subvalue);
		}
		value = multiCmd(pread, name, value);
		// Child offsets exclude subOffset, so the last element's extent is added to let the next
		// relative pread follow the whole array.
		this.globalOffset = this.globalOffset
				+ ((dimArray - 1) * Integer.parseInt(dim));
		return value;
	}

	/**
	 * Stores a composite value under its name and, when a parameter of that name exists, under its
	 * command code as well.
	 */
	private String multiCmd(Element pread, String name, String value) {
		String code = "";
		Parameter pw = this.conf.getParameterByName(name);
		if (pw != null) {
			code = pw.getCmdCode();
			if (pw.getType() != null
					&& pw.getType().toLowerCase().equals("string")) {
				Integer n = 0;
				String newvalue = "";
				String term = "FF";
				// String parameters drop every "FF" pair and are prefixed with the count of pairs
				// kept: "4142FFFF" becomes "2" + "4142". The value must have even length for the
				// substring steps.
				for (int i = 0; i < value.length(); i += 2) {
					if (value.substring(i, i + 2).toUpperCase().equals(term) == false) {
						n++;
						newvalue += value.substring(i, i + 2).toUpperCase();
					}
				}
				if (pw instanceof ParameterStringHexRange) {
					ParameterStringHexRange pwhr = (ParameterStringHexRange) pw;
					value = pwhr.getLenS(n) + newvalue;
				} else {
					value = n + newvalue;
				}
			}
			this.valByCode.put(code, value);
			this.nameByCode.put(code, name);
		}
		this.valByName.put(name, value);
		return value;
	}

	private void virtualPread(Element pread, Map<String, String> valToSub,
			String index) {

		for (Element subvPread : pread.elements("virtualPread")) 
		{
			String test = subvPread.valueOf("@test");
			String noSet = subvPread.valueOf("@noSet");

			// La prima cosa da fare e' quella di valorizzare la variabile
			// dell'albero qualora essa non sia valorizzata
			if (noSet != null && noSet.length() > 0) {
				if (getValueByName(subvPread.valueOf("@name")) == null) {
					setValueByName(subvPread.valueOf("@name"), noSet, subvPread);
					if (index.equals("") == false) {
						setValueByName(subvPread.valueOf("@name") + index, noSet, 
								subvPread);
					}
				}
			}
			// Prima di modificare il valore si valorizza il nodo temporaneo
			valToSub
					.put(subvPread.valueOf("@name"), getValueByName(subvPread
							.valueOf("@name")));
			// A script error is printed and skips only this virtualPread; the loop continues.
			try {
				bsh.set("index", index);
				bsh.set("vals", valToSub);
				bsh.set("all", this.valByName);
				bsh.set("specials", new MemoryMapSpecials(valToSub));
				if (new Boolean(bsh.eval(test).toString()).booleanValue()) {
					String sValue;
					if (subvPread.valueOf("@value") != "") {
						sValue = bsh.eval(subvPread.valueOf("@value")).toString();
						setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
						if (index.equals("") == false) {
							setValueByName(subvPread.valueOf("@name") + index, sValue, 
									subvPread);
						}
					} else {
						// Every values entry whose test holds is assigned in turn, so the last
						// match becomes the current value and earlier ones survive as name_N
						// copies.
						for (Element e : subvPread.elements("values")) {
							test = e.valueOf("@test");
							if (StringUtils.isBlank(test)) {
								test = "true";
							}
							try {
								if (new Boolean(bsh.eval(test).toString()).booleanValue()) {
									sValue = bsh.eval(e.valueOf("@value")).toString();
									setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
									if (index.equals("") == false) {
										setValueByName(subvPread.valueOf("@name") + index, sValue, 
												subvPread);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Refreshes the local map so later scripts in the same element see the result.
			valToSub.put(subvPread.valueOf("@name"), getValueByName(subvPread
					.valueOf("@name")));
		}
	}

	/**
	 * Maps a raw value to the table's paired value by its position in viewList; unknown tables or
	 * values pass through unchanged.
	 */
	private String trTable(String value, String table) {
		TableRefEnum trTab = (TableRefEnum) conf.getTableRef(table);
		if (trTab != null) {
			int p = trTab.viewList.indexOf(value);
			if (p != -1) {
				return (String) trTab.valueList.get(p);
			}
		}
		return value;
	}

	public String getNameByCode(String code) {
		return this.nameByCode.get(code);
	}

	public String getValueByName(String name) {
		return this.valByName.get(name);
	}

	/**
	 * Returns null for a code that no pread or virtual value has set.
	 */
	public String getValueByCode(String code) throws Exception
	{
		String value = null;

		if (!this.valByCode.containsKey(code)) 
		{
			if (ChromiumEngine.getInstance().IsDeveloperMode()) 
			{
				value = null;
			}
		} else {
			value = this.valByCode.get(code);
		}
		return value;
	}

	public void setValueByCode(String code, String value) {
		this.valByCode.put(code, value);
		// The name comes from nameByCode, so both maps stay in step for codes assigned during
		// parsing.
		this.valByName.put(getNameByCode(code), value);
	}

	private String setValueByName(String name, String value, Element pread) {
		// A repeat assignment also stores the new value as name_1, then name_2 on the next repeat,
		// before overwriting the plain name.
		if (this.valByName.get(name) != null) {
			int mc = 1;
			if (multipleCounter.get(name) != null) {
				mc = multipleCounter.get(name).intValue() + 1; 
			}
			multipleCounter.put(name, mc);
			setValueByName(name + "_" + mc, value, pread);
		}
		String normValue = value;
		this.valByName.put(name, value);
		Parameter pw = conf.getParameterByName(name);
		if (pw != null) {
			if (pw.getType() != null && pw.getType().toLowerCase().equals("char")) 
			{
				// For char parameters the code map holds the decimal value as uppercase hex, so
				// "65" is stored as "41"; the name map keeps "65".
				normValue = Integer.toHexString(new Integer(value).intValue())
						.toUpperCase();
			}
			this.valByCode.put(pw.getCmdCode(), normValue);
			this.nameByCode.put(pw.getCmdCode(), name);
		}
		return normValue;
	}

	public ArrayList getMemDumpArray() {
		return this.memDump;
	}

	public Map getCodeMap() {
		return this.valByCode;
	}

	public Map getNameMap() {
		return this.valByName;
	}

	/**
	 * Returns the device-reported checksum when it differs from the computed one, and -1 when it
	 * matches or the map has no checksum field.
	 */
	public int testChecksum() {
		if (this.getValueByName(this.chechksumField) != null) {
			int hardwareChecksum = Integer.parseInt(getValueByName(this.chechksumField));
			if (hardwareChecksum != this.checksum) {
				return hardwareChecksum;
			}
		}
		return -1;
	}

	
	/**
	 * Loads a sample dump and map and prints the device attributes. Passes the StFnString value
	 * through its parameter and prints the result, reports any checksum mismatch, then prints the
	 * elapsed time in milliseconds.
	 */
	public static void main(String[] args) {
	  long startTime = System.currentTimeMillis();                  
	  DeviceLinearMemoryMap test = new DeviceLinearMemoryMap();
	  String memoryDump = "C:\\Documents and Settings\\devuser\\Documenti\\Aladdin\\BUG\\Package_Sample_Development_Latest\\memory09.txt";
	  String xml = "c:\\documents and settings\\devuser\\documenti\\aladdin\\bug\\package_sample_development_latest\\powerscan bt8300-dk_610003800\\config_POWERSCAN BT8300-DK_610003800.xml";

	  test.readDump(memoryDump);
	  try {
      test.readConf(xml);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
	    
	  System.out.println(test.deviceInfos);
    try {
			System.out.println("------- NAME --------");
		  for (Object name : new TreeSet(test.getNameMap().keySet())) {
		    if (name.toString().toLowerCase().equalsIgnoreCase("stfnstring")) {
  		  	System.out.println(name + ":" + test.getValueByName(name.toString()));
 		  		String value = test.getValueByName(name.toString());
		  	  test.conf.getParameterByName("StFnString").setActualValue(value);
		  	  test.conf.getParameterByName("StFnString").getActualValueForCmd();
		  	  test.conf.getParameterByName("StFnString").getActualViewValue();
  		  	System.out.println(test.conf.getParameterByName("StFnString").getActualValueForCmd());
		    }
		  }
		  if (test.testChecksum() != -1) {
		  	System.out.println("Checksum Errato [letto:"	+ test.testChecksum() + " calcolato:" + test.checksum + "]");
		  }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    System.out.println("\n[" + (System.currentTimeMillis() - startTime) + "ms]");
	}
}
