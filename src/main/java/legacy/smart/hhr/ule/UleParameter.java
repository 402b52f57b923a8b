/*
 * Models one parameter declared by a $Declare line of a ULE template, and holds static helpers
 * that turn ULE text and certificate strings into device commands. readListUleParameter builds
 * parameters from a template; each keeps its actual, default and device values as strings and
 * fires a "value" change for bound views. getListForView lists the choices for the parameter's
 * type, and actualValueToViewValueList with viewValueToActualValue convert between the stored
 * string and those choices. For upload, stripComment trims a ULE file and adjustLen pads its
 * length. getUleCmdList or getCertificateCmdList then cut the text into a header plus hex-coded
 * blocks built by getUleCmd or getCertCmd.
 */
package legacy.smart.hhr.ule;

import com.jgoodies.binding.beans.Model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the JGoodies Model so that bound views receive the "value" property events fired by the
 * value setters.
 */
public class UleParameter extends Model {
	/**
	 * Type names that isType compares case-insensitively against the type read from $Declare;
	 * Enum, TxOrder, Char and ArrayOfChar change how choices are listed and values are split.
	 */
	public static final String ULE_INTEGER = "Integer";
	public static final String ULE_STRING = "String";
	public static final String ULE_ENUM = "Enum";
	public static final String ULE_BOOLEAN = "Boolean";
	public static final String ULE_CHAR = "Char";
	public static final String ULE_ARRAYOFCHAR = "ArrayOfChar";
	public static final String ULE_TXORDER = "TxOrder";

	private String name = "";
	private String label = "";
	private String tip = "";
	private String valueList = "";
	private String type = "";
	/**
	 * The defaults stay when $min or $max is absent or not a number; for TxOrder, max is also the
	 * length that values are padded to.
	 */
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	private String actualValue = "";
	private String defaultValue = "";
	private String deviceValue = "";

	/**
	 * Kept as text from $size and parsed only for TxOrder, where it gives the number of fields.
	 */
	private String size = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Uses the label both as resource key and as fallback, so an untranslated label is shown as
	 * is.
	 */
	public String getNameLang() {
		return LRes.getString(getLabel(), getLabel());
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Throws NullPointerException if _type is null; a null stored type just never matches.
	 */
	public boolean isType(String _type) {
		return _type.equalsIgnoreCase(type);
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public String getActualValue() {
		return actualValue;

	}

	/**
	 * TxOrder values are right-padded with "0" to max chars, e.g. max 4 turns "12" into "1200".
	 * The old value is passed as null, so the event is not skipped as unchanged even when the same
	 * value is set again.
	 */
	public void setActualValue(String value) {
		if (isType(ULE_TXORDER)) {
			value = StringUtils.rightPad(value, getMax(), "0");
		}
		this.actualValue = value;
		firePropertyChange("value", null, actualValue);
	}

	public void setActualValue(Integer value) {
		setActualValue(value.toString());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getTipLang() {
		return LRes.getString(getTip(), getTip());
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Pads like setActualValue but fires no event; readListUleParameter calls it only after type
	 * and max are set, since the padding reads both.
	 */
	public void setDefaultValue(String value) {
		if (isType(ULE_TXORDER)) {
			value = StringUtils.rightPad(value, getMax(), "0");
		}
		this.defaultValue = value;
	}

	public String getDeviceValue() {
		return deviceValue;
	}

	/**
	 * Fires the same "value" property as setActualValue, so listeners cannot tell from the name
	 * which of the two changed; no TxOrder padding is done here.
	 */
	public void setDeviceValue(String deviceValue) {
		this.deviceValue = deviceValue;
		firePropertyChange("value", null, this.deviceValue);
	}

	@Override
	public String toString() {
		String v = name + " name,  ";
		v += label + "label,  ";
		v += tip + " tip, ";
		v += type + " type, ";
		v += min + " min, ";
		v += max + " max ";
		return v;
	}

	public String getValueList() {
		return valueList;
	}

	public void setValueList(String valueList) {
		this.valueList = valueList;
	}

	/**
	 * Builds the choices for the parameter's type; other types get an empty list. Enum: "Low,
	 * High" gives values "0" and "1" with the trimmed words as localized text. TxOrder: size "3"
	 * gives values "1" to "3" labeled Field 1 to Field 3; a non-numeric size throws
	 * NumberFormatException. Char and ArrayOfChar: one entry per code 0 to 255.
	 */
	public List getListForView() {
		List list = new ArrayList();
		if (isType(ULE_ENUM)) {
			// values are separated by comma
			String[] values = StringUtils.split(valueList, ",");
			for (int i = 0; i < values.length; i++) {
				ViewValue vv = new ViewValue(i + "", LRes.getString(values[i].trim(), values[i].trim()));
				list.add(vv);
			}
		} else if (isType(ULE_TXORDER)) {
			int size = Integer.parseInt(getSize());
			for (int i = 1; i <= size; i++) {
				ViewValue vv = new ViewValue(i + "", LRes.getString("AdvancedFormatting.field.label", "Field") + " "
						+ i);
				list.add(vv);
			}
		} else if (isType(ULE_CHAR) || isType(ULE_ARRAYOFCHAR)) {
			// values are stored in hex format as char
			List listViewValue = HexTextField.get(true).getViewValueList(0, 255);
			Iterator it = listViewValue.iterator();
			while (it.hasNext()) {
				ViewValue elem = (ViewValue) it.next();
				// Each hex value is upper-cased, padded to two digits and prefixed with \x, so a
				// value of "a" becomes "\x0A", the same four-char form that
				// actualValueToViewValueList cuts values into.
				String h = elem.getValue().toUpperCase();
				h = "\\x" + StringUtils.leftPad(h, 2, "0");
				elem.setValue(h);
				list.add(elem);
			}
		}
		return list;
	}

	/**
	 * @return a list of ViewValue (each object represent a char in ULE syntax)
	 */
	public List actualValueToViewValueList() {
		String value = getActualValue();
		return actualValueToViewValueList(value);
	}

	/**
	 * @return a list of ViewValue. For each 4 chars create 1 ViewValue. Contrary of <code>viewValueToActualValue</code>
	 */
	private List actualValueToViewValueList(String value) {
		List viewValues = new ArrayList();
		// Pieces are looked up with indexOf on a ViewValue holding only the piece; a found entry
		// from getListForView is added, so it carries its display text, and pieces with no match
		// are skipped.
		List listForView = getListForView();
		// Enum matches the whole value, e.g. "1" selects the second word of valueList.
		if (isType(ULE_ENUM)) {
			ViewValue vv = new ViewValue(value, "");
			int index = listForView.indexOf(vv);
			if (index >= 0) {
				vv = (ViewValue) listForView.get(index);
				viewValues.add(vv);
			}
		} else if (isType(ULE_TXORDER)) {
			// value is a string of digits, one per field, e.g. "1234"
			for (int i = 0; i < value.length(); i++) {
				String v = value.substring(i, i + 1);
				ViewValue vv = new ViewValue(v, "");
				int index = listForView.indexOf(vv);
				if (index >= 0) {
					vv = (ViewValue) listForView.get(index);
					viewValues.add(vv);
				}
			}
		} else {
			// Other types read \xHH groups of four chars, so "\x41\x42" gives two pieces; a value
			// under four chars yields an empty list.
			if (value.length() < 4) {
				return viewValues;
			}
			for (int i = 0; i < value.length(); i += 4) {
				String v = value.substring(i, i + 4);
				ViewValue vv = new ViewValue(v, "");
				int index = listForView.indexOf(vv);
				if (index >= 0) {
					vv = (ViewValue) listForView.get(index);
					viewValues.add(vv);
				}
			}
		}
		return viewValues;
	}

	/**
	 * @return the values of the given ViewValue objects joined together
	 */
	public String viewValueToActualValue(List viewValues) {
		// null is treated as an empty list, giving ""; joining the pieces returned by
		// actualValueToViewValueList rebuilds the original value when every piece matched.
		if (viewValues == null) {
			viewValues = new ArrayList();
		}
		String valueFormat = "";
		for (int i = 0; i < viewValues.size(); i++) {
			ViewValue vv = (ViewValue) viewValues.get(i);
			valueFormat = valueFormat + vv.getValue();
		}
		return valueFormat;
	}

	private ViewValue getViewValue(String value, List list) {
		// StringUtils.join uses each element's toString, separated by single spaces.
		String text = StringUtils.join(list.iterator(), " ");
		return new ViewValue(value, text);
	}

	public ViewValue getActualViewValue() {
		// The value stays the raw actual value; only the text is built from the matched choices.
		return getViewValue(getActualValue(), actualValueToViewValueList(getActualValue()));
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Keyed by "x" plus two upper-case hex digits with no backslash, matching the tokens normalize
	 * gets after splitting on backslashes; values are the C-style escape text.
	 */
	private static Map escapeMap = new HashMap();
	static {
		escapeMap.put("x07", "\\a");
		escapeMap.put("x08", "\\b");
		escapeMap.put("x0C", "\\f");
		escapeMap.put("x0A", "\\n");
		escapeMap.put("x0D", "\\r");
		escapeMap.put("x09", "\\t");
		escapeMap.put("x22", "\\\"");
		escapeMap.put("x5C", "\\\\");
		escapeMap.put("x00", "\\0");
	}

	/**
	 * Convert an array of char as per the ULE standard shape like: \x30\x31\x30\x32 into a standard string like:
	 * \nas\r\n\\.....
	 * 
	 * Warning: escaped code like \x47 for char 'G' are converted into 'G' char.</br>
	 * Warning: escaped code \x5C for char '\' can be converted into '\' char. The new array contain "\\"
	 */
	public static String normalize(String arrayOfChar) {
		StringBuffer sb = new StringBuffer();
		String[] ar = StringUtils.split(arrayOfChar, "\\");
		for (int i = 0; i < ar.length; i++) {
			String escapeCode = ar[i];
			// The chars after the first are parsed as hex, so each token must look like x41 or
			// NumberFormatException is thrown. Example: "\x41\x0A\x01" gives A, then the two chars
			// \n, then \x01 kept as is.
			int ia = Integer.parseInt(escapeCode.substring(1), 16);
			// Escapes win over the printable range, so x22 and x5C become \" and \\ rather than a
			// bare quote or backslash. Lookup is case-sensitive: x0a misses the map and, being
			// unprintable, stays \x0a.
			String escape = (String) escapeMap.get(escapeCode);
			if (escape != null) {
				sb.append(escape);
			} else if ((0x20 <= ia) && (ia <= 0x7e)) {
				String cs = new Character((char) ia).toString();
				sb.append(cs);
			} else {
				sb.append("\\").append(escapeCode);
			}
		}
		return sb.toString();
	}
	
	public static String denormalize(String arrayOfChar){
		// Reverses only the escape texts, e.g. the two chars \n become \x0A; printable chars that
		// normalize decoded stay as plain chars.
		Iterator it = escapeMap.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			String value = (String) escapeMap.get(key);
			arrayOfChar = StringUtils.replace(arrayOfChar, value, "\\" + key);
		}
		return arrayOfChar;
	}

	public static String cmdToString(String _uleCmd) throws Exception {
		// Null or under 18 chars gives "" at once; otherwise the first 16 chars are skipped and
		// the rest is read as hex pairs.
		if (_uleCmd == null || _uleCmd.length() < 18) {
			return "";
		}
		String uleCmd = _uleCmd.substring(16);
		StringBuffer sb = new StringBuffer(1024);
		// Stops at the first FF pair or the last full pair, so an odd trailing digit is ignored.
		// Example: a 16-char prefix plus "41420AFF00" gives "AB" and a newline.
		for (int j = 0; j < uleCmd.length() - 1; j += 2) {
			String ch = uleCmd.substring(j, j + 2);
			if (ch.equalsIgnoreCase("FF")) {
				break;
			}
			int ci = Integer.parseInt("" + ch, 16);
			String cs = new Character((char) ci).toString();
			sb.append(cs);
		}
		return sb.toString();
	}

	/**
	 * Strip out the comments, carriage returns, tabs and spaces outside strings from an ULE file
	 * 
	 * @param ule
	 *            ULE file's content
	 * @return String with comments, carriage returns, tabs and spaces outside strings removed
	 */
	public static String stripComment(String ule) {
		StringBuffer sb = new StringBuffer();
		boolean inComment = false;
		boolean inString = false;
		boolean escaped = false;
		// Trace of $Out "a b";x followed by CR LF: the space before the quote is dropped, "a b" is
		// kept whole, ; opens a comment that swallows x, the CR ends it and is dropped, and the LF
		// is kept, giving $Out"a b" and LF.
		for (int i = 0; i < ule.length(); i++) {
			char c = ule.charAt(i);
			if (!inString) {
				// Comment marks count only outside strings; the newline that ends a comment is
				// itself kept, while CR never is.
				if (c == ';' || c == '#') {
					inComment = true;
				} else {
					if (c == '\n' || c == '\r') {
						inComment = false;
					}
				}
			}
			if (!inComment) {
				// Tabs are dropped even inside strings, since this test comes before the string
				// check.
				if (c == '\r' || c == '\t') { // remove
				} else { // keep
					if (c == '"' && !escaped) {
						inString = !inString;
					}
					// A backslash inside a string marks the next char as escaped, so \" does not
					// close the string, while \\ resets the flag for the char after it.
					escaped = inString && c == '\\' && !escaped;
					if (c != ' ' || inString) { // remove space outside strings
						sb.append(c);
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * CR and LF as char arrays; main and _main end each command with CR LF, and getUleCmd pads
	 * blocks with ap0A, a one-char LF string.
	 */
	static char[] newD = { '\r' };
	static char[] newA = { '\n' };
	static String ap0A = new StringBuilder().append(newA).toString();

	/**
	 * return the command that writes a block of the ULE string
	 */
	private static String getUleCmd(String ule, int addr, int maxlen) {
		// $URRRRLLLLxxxxxxxxxxxxxxxxxxxxxxxxxx...xxxxxxxxx where:
		// ‘RRRR’ is a 4 hex digits ASCII coding of the ULE address where to write
		// ‘LLLL’ is the 4 hex digits ASCII coded number of bytes that will be written
		// ‘xxxxx…’ are the 2*LLLL hex digits ASCII coding of the ULE string

		if (StringUtils.isBlank(ule)) {
			return "";
		}
		String cmd = "$U";
		// A final block shorter than maxlen shrinks to what is left and is then padded with LF
		// chars by adjustLen, e.g. 5 chars left become 8 and the length field reads 0008.
		if (ule.length() < maxlen) {
			maxlen = ule.length();
		}
		if (maxlen == 0) {
			return "";
		}
		int adjLen = adjustLen(maxlen);
		for (int i = 0; i < adjLen; i++) {
			ule += ap0A;
		}
		maxlen += adjLen;
		// toHexString gives lower-case digits without padding, so address and length are
		// left-padded to four digits and upper-cased; each char then becomes two upper-case hex
		// digits, e.g. LF becomes 0A.
		cmd += StringUtils.leftPad(Integer.toHexString(addr), 4, "0").toUpperCase();
		cmd += StringUtils.leftPad(Integer.toHexString(maxlen), 4, "0").toUpperCase();
		for (int i = 0; i < maxlen; i++) {
			char c = ule.charAt(i);
			String h = Integer.toHexString(c);
			h = StringUtils.leftPad(h, 2, "0").toUpperCase();
			cmd += h;
		}
		return cmd;
	}

	/**
	 * return the command that writes a block of the certificate string
	 */
	private static String getCertCmd(String code, String cert, int addr, int len) {
		String cmd = "";
		// Unlike getUleCmd, no padding is added: the block holds exactly len chars, so the caller
		// must pass a len no larger than cert's length.
		if ((StringUtils.isBlank(cert)) || (len == 0)) {
			return "";
		}
		// Layout is $K, the upper-cased code, four hex digits of address, four of length, then two
		// hex digits per char.
		cmd = "$K" + code.toUpperCase();
		cmd += StringUtils.leftPad(Integer.toHexString(addr), 4, "0").toUpperCase();
		cmd += StringUtils.leftPad(Integer.toHexString(len), 4, "0").toUpperCase();
		for (int i = 0; i < len; i++) {
			char c = cert.charAt(i);
			String h = Integer.toHexString(c);
			h = StringUtils.leftPad(h, 2, "0").toUpperCase();
			cmd = cmd + h;
		}
		return cmd;
	}

	/**
	 * number of chars to add so that the length is 4, at least 8 when above 4, else a multiple of 4
	 */
	public static int adjustLen(int maxlen) {
		// Examples: 3 gives 1 (to 4), 5 gives 3 (to 8), 9 gives 3 (to 12), 12 gives 0, and zero
		// gives 4.
		if (maxlen == 4) {
			return 0;
		} else if (maxlen < 4) {
			return 4 - maxlen;
		} else if (maxlen < 8) {
			return 8 - maxlen;
		} else {
			int mod4 = maxlen % 4;
			if (mod4 != 0) {
				return 4 - mod4;
			}
			return 0;
		}
	}

	/**
	 * @return length of the ULE file without comments, adjusted by <code>adjustLen</code>
	 */
	public static int getUleSize(String _ule) {
		// The same size that getUleCmdList puts in its header, less the 2 it adds there.
		String ule = stripComment(_ule);
		int lenUle = ule.length();
		int adjLen = lenUle + adjustLen(lenUle);
		return adjLen;
	}

	/**
	 * Build the commands that upload a ULE file: a header command followed by blocks of 16 chars.
	 */
	public static List<String> getUleCmdList(String _ule) {
		String ule = stripComment(_ule);
		List cmdList = new ArrayList();
		int lenUle = ule.length();
		// The header's length field is the padded length plus 2, e.g. 21 stripped chars pad to 24
		// and give 001A; an empty file still yields a header, with 0002.
		int adjLen = lenUle + adjustLen(lenUle);
		String lenS = Integer.toHexString(adjLen + 2);
		lenS = StringUtils.leftPad(lenS, 4, "0").toUpperCase();
		String cmdStart = "$U00000008554C4532" + lenS + "0A0A";
		// header command with the total length
		cmdList.add(cmdStart);

		String cmd = "";
		// Data blocks start at address 8 and advance by 16 each time; with 21 chars the blocks go
		// to 8 (16 chars) and 0x18 (5 chars padded to 8).
		int addr = 8;
		int len = 0;
		if (ule.length() > len) {
			// blocks of 16 chars
			len = 16;
			while (true) {
				cmd = getUleCmd(ule, addr, len);
				if (StringUtils.isNotBlank(cmd)) {
					cmdList.add(cmd);
				}
				addr = addr + len;
				// The loop ends after the block that used up the last chars; when exactly 16 chars
				// remain they form the final block with no padding.
				if (ule.length() > len) {
					ule = ule.substring(len);
				} else {
					break;
				}
			}
		}
		return cmdList;
	}

	/**
	 * return the hex codes of the chars of <code>str</code>, 2 digits each
	 */
	private static String stringToHexString(String str) {
		String result = "";
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String h = Integer.toHexString(c);
			h = StringUtils.leftPad(h, 2, "0").toUpperCase();
			result = result + h;
		}
		return result;
	}

	/**
	 * Build the commands that upload a certificate or key string: a header command followed by blocks of
	 * <code>packageSize</code> chars (16 when 0).
	 * 
	 * @throws Exception
	 *             if the string is longer than <code>maxSize</code> (when not 0)
	 */
	public static List<String> getCertificateCmdList(String code, String _cert, int maxSize, int packageSize)
			throws Exception {
		String cert = _cert;
		List cmdList = new ArrayList();
		// The code is hex-coded and left-padded to eight digits, e.g. "ab" becomes 00004142; the
		// cert length goes in as eight hex digits, e.g. 300 as 0000012C.
		String codeInHexString = stringToHexString(code.toUpperCase());
		codeInHexString = StringUtils.leftPad(codeInHexString, 8, "0").toUpperCase();
		int lenCert = cert.length();
		// maxSize 0 turns the check off; the message formats ERROR_CERT_SIZE with the length and
		// the limit as arguments 0 and 1.
		if (maxSize != 0 && lenCert > maxSize) {
			Object[] arguments = { lenCert, maxSize };
			String errMsg = MessageFormat.format(LRes.getString("ERROR_CERT_SIZE"), arguments);
			throw new Exception(errMsg);
		}
		String lenS = Integer.toHexString(lenCert);
		lenS = StringUtils.leftPad(lenS, 8, "0").toUpperCase();
		String cmdStart = "$K" + code.toUpperCase() + "00000008" + codeInHexString + lenS;
		cmdList.add(cmdStart);

		String cmd = "";
		int addr = 8;

		if (cert.length() > 0) {
			// default block size is 16 chars
			int len = 16;
			if (packageSize != 0) {
				len = packageSize;
			}
			while (true) {
				// The last block is cut to what remains, e.g. 40 chars in blocks of 16 go to
				// addresses 8, 24 and 40 with lengths 16, 16 and 8. An empty cert yields only the
				// header.
				if (cert.length() < len) {
					len = cert.length();
				}
				cmd = getCertCmd(code, cert, addr, len);
				if (StringUtils.isNotBlank(cmd)) {
					cmdList.add(cmd);
				}
				addr = addr + len;
				if (cert.length() > len) {
					cert = cert.substring(len);
				} else {
					break;
				}
			}
		}
		return cmdList;
	}

	/**
	 * extract the parameters from the lines containing $Declare of the given ULE file.
	 */
	public static List<UleParameter> readListUleParameter(String template) {
		// Example line: $Declare $name=Speed $type=Integer $max=9 $default=5 splits on $ into
		// tokens such as name=Speed, read by getDeclareValue.
		String[] linee = StringUtils.split(template, "\n");
		List<UleParameter> paramList = new ArrayList<UleParameter>();
		for (int i = 0; i < linee.length; i++) {
			String string = linee[i];
			int iDeclare = string.indexOf("$Declare");
			if (iDeclare >= 0) {
				String s = string.substring(iDeclare);
				// decode all the parameters of the $Declare command
				String[] sa = StringUtils.split(s, "$");
				UleParameter pa = new UleParameter();
				pa.setName(getDeclareValue("name", sa));
				pa.setType(getDeclareValue("type", sa));
				pa.setLabel(getDeclareValue("label", sa));
				// A missing or non-numeric min or max makes parseInt throw NumberFormatException,
				// which is ignored so the field defaults stay.
				try {
					pa.setMin(Integer.parseInt(getDeclareValue("min", sa)));
				} catch (NumberFormatException e) {
				}
				try {
					pa.setMax(Integer.parseInt(getDeclareValue("max", sa)));
				} catch (NumberFormatException e) {
				}
				pa.setSize(getDeclareValue("size", sa));
				pa.setTip(getDeclareValue("tip", sa));
				pa.setValueList(getDeclareValue("list", sa));
				// Type and max are set above because setDefaultValue pads TxOrder values to max;
				// the padded default then seeds both the actual and the device value, each firing
				// a "value" event.
				String defaultValue = getDeclareValue("default", sa);
				pa.setDefaultValue(defaultValue);
				pa.setActualValue(pa.getDefaultValue());
				// the device value starts as the default value
				pa.setDeviceValue(pa.getDefaultValue());
				paramList.add(pa);
			}
		}
		return paramList;
	}

	/**
	 * Returns the text after the first = of the first token that starts with name, trimmed; a
	 * token with no = is returned whole, and a missing name gives null. Matching is by prefix and
	 * case-sensitive, so the Declare token itself does not match default.
	 */
	private static String getDeclareValue(String name, String[] sa) {
		String ret = null;
		for (int i = 0; i < sa.length; i++) {
			String l = sa[i];
			if (l.startsWith(name)) {
				return l.substring(l.indexOf("=") + 1).trim();
			}
		}
		return ret;
	}

	/**
	 * Uses a fixed RS232 line at 9600 baud, sends the commands shown, then switches to 115200 baud
	 * before asking for the ULE with $u. A reply starting with $> is decoded by cmdToString and
	 * turned back into upload commands, and the service-mode exit command is sent last.
	 */
	public static void readUleTest() throws Exception {
		Connection connection = null;
		connection = Connection.get("RS232:COM1:9600:N:8:1");
		connection.setMuseo(true);
		String tx,respone;
		tx = "$+$!";
		respone = connection.sendReceive(tx);
		connection.clearRx(-1L);
		tx = "$S";
		respone = connection.sendReceive(tx);
		// switch the line to 115200 baud
		String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(), "115200");
		connection.setConnectionLine(newConLine);
		String uleCmd = "";
		String response = connection.sendReceive("$u");
		if (response.startsWith("$>")) {
			uleCmd = response.substring("$>".length());
			String ule = cmdToString(uleCmd);
			List cmdUleList = UleParameter.getUleCmdList(ule);
			Iterator it = cmdUleList.iterator();
			while (it.hasNext()) {
				String elem = (String) it.next();
			}
		}
		connection.sendReceive(DeviceMuseo.serviceModeExtit);

	}

	/**
	 * For each file name in ules under dirF, builds the upload commands, joins them with CR LF and
	 * compares them against the file's .txt companion. Only when the lengths differ does it walk
	 * the text char by char, echoing the reference; the first differing char prints both lists and
	 * the stripped ULE and exits with status 1. It then runs _main.
	 */
	public static void main(String[] args) throws Exception {
		String dirF = "c:\\documents and settings\\jdoe\\documenti\\aladdin\\ule\\11_giugno-2009\\";
		String[] ules = new String[] {};

		for (String u : ules) {
			String ule = FileUtil.readFully(dirF + u);
			List cmdUleList = UleParameter.getUleCmdList(ule);
			StringBuffer smartCmdList = new StringBuffer();
			Iterator it = cmdUleList.iterator();
			while (it.hasNext()) {
				String elem = (String) it.next();
				smartCmdList.append(elem).append(newD).append(newA);
			}
			System.out.println("read " + dirF + u + ".txt");
			String dlCmdList = FileUtil.readFully(dirF + u + ".txt");
			if (dlCmdList.length() != smartCmdList.length()) {
				for (int i = 0; i < smartCmdList.length(); i++) {
					char cSmart = smartCmdList.charAt(i);
					char cDL = dlCmdList.charAt(i);
					System.out.print(cDL);
					if (cSmart != cDL) {
						System.out.println("\n" + u + " diverso at " + i + ": " + Integer.toHexString(cSmart) + "-"
								+ Integer.toHexString(cDL));
						System.out.println("dlCmdList:\n" + dlCmdList);
						System.out.println("smartCmdList:\n" + smartCmdList);
						String uleComment = stripComment(ule);
						System.out.println("uleComment:\n" + uleComment);
						System.exit(1);
					}
				}
				// Reached only when the lengths differ and no char differed; the ULE text is
				// written to a new file named with an extra suffix.
				FileUtil.writeEntireFile(dirF + u + ".aladdin.txt", ule);
			}
		}
		_main(args);
	}

	/**
	 * Runs the same comparison over a fixed list of ULE paths, without writing any file.
	 */
	public static void _main(String[] args) throws Exception {
		String[] ules = new String[] { "c:\\documents and settings\\jdoe\\documenti\\aladdin\\ule\\11_giugno-2009\\ecrs2.ule",
				"c:\\documents and settings\\jdoe\\documenti\\aladdin\\ule\\11_giugno-2009\\checksum4.ule", "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\CustomerA.ule",
				"C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\CustomerB.ule", "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\CustomerC.ule",
				"C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\toss_label.ule", "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\CustomerD.ule",
				"C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\customere.test.smart.ule", "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\ule\\customere.ule" };

		for (String uleFile : ules) {
			String ule = FileUtil.readFully(uleFile);
			List cmdUleList = UleParameter.getUleCmdList(ule);
			StringBuffer smartCmdList = new StringBuffer();
			Iterator it = cmdUleList.iterator();
			while (it.hasNext()) {
				String elem = (String) it.next();
				smartCmdList.append(elem).append(newD).append(newA);
			}
			System.out.println("read " + uleFile + ".txt");
			String dlCmdList = FileUtil.readFully(uleFile + ".txt");
			if (dlCmdList.length() != smartCmdList.length()) {
				for (int i = 0; i < smartCmdList.length(); i++) {
					char cSmart = smartCmdList.charAt(i);
					char cDL = dlCmdList.charAt(i);
					System.out.print(cDL);
					if (cSmart != cDL) {
						System.out.println("\n" + uleFile + " diverso at " + i + ": " + Integer.toHexString(cSmart)
								+ "-" + Integer.toHexString(cDL));
						System.out.println("dlCmdList:\n" + dlCmdList);
						System.out.println("smartCmdList:\n" + smartCmdList);
						String uleComment = stripComment(ule);
						System.out.println("uleComment:\n" + uleComment);
						System.exit(1);
					}
				}
			}
		}
	}
}
