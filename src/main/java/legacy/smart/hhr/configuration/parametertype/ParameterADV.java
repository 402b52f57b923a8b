/*
 * Lays out one command value as begin, the internal parameters' actual values in list order, then
 * end. initAfterChoices creates the internal parameters through internal(), whose call order fixes
 * that layout, and gives each a listener that recomposes the command value when it changes. In the
 * other direction, setActualValue, setDefaultValue and setDeviceValue cut the incoming value into
 * parts by width and hand each part to the matching internal parameter. The updating flag keeps
 * these two directions from triggering each other.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * Advanced formatting: one device command whose value is made of internal parameters, each edited
 * on its own. The value is begin, then the internal values in this order, then end:
 * code type, code length, first position, match characters; for each of the numField fields its
 * type, length, separator char, include flag ("0"/"1") and terminator; each of the numAdd added
 * strings; the transmission order; the apply-standard flag ("0"/"1").
 * Fixed-width parts take the width of their normalised value; hex strings carry their length prefix
 * (ParameterStringHexRange). The transmission order is one digit for its length followed by one
 * digit per field (1..numField the fields, then the added strings, "0" unused).
 * Setting the value of the command sets the internal parameters, and changing an internal
 * parameter rebuilds the value of the command.
 */
public class ParameterADV extends SimpleParameter {

	/**
	 * Selects which setter distribute calls on each internal parameter.
	 */
	private static final int ACTUAL = 0, DEFAULT = 1, DEVICE = 2;

	private int numField;
	private int numAdd;
	private String begin = "";
	private String end = "";
	/**
	 * Labels of the field type choices; entry i becomes choice value "i", so the first label
	 * belongs to "0".
	 */
	private String[] fpTypes = { "LENGTH", "SEPARATOR" };
	private boolean ordTxTypeDuplication = false;
	protected boolean addSpecialKeys = false;
	/**
	 * Copied into the code type parameter when it is built; later changes to this map do not reach
	 * it.
	 */
	private Map<String, ViewValue> listForView = new LinkedHashMap<String, ViewValue>();

	protected SimpleParameter codeTypeP, codeLenthP, firstPosP, matchCharP, standardP;
	protected List fieldsPropP = new ArrayList();
	protected List fieldsAddP = new ArrayList();
	protected ParameterStringHexRange txOrderP;

	/** Internal parameters in value order. */
	private List internalParam = new ArrayList();

	/** True while the internal parameters and the command value are being aligned. */
	private boolean updating = false;

	public ParameterADV() {
		super();
		setParamType(ADV);
	}

	/**
	 * Builds the internal parameters; the code type choices (getListForView) must be filled.
	 */
	@Override
	public void initAfterChoices() {
		// Built with updating set, so change events fired while new parameters get their defaults
		// cannot compose a command value from a half-built list.
		updating = true;
		try {
			buildInternalParam();
		} finally {
			updating = false;
		}
	}

	private void buildInternalParam() {
		codeTypeP = newEnum("codeType", "Code type", listForView);
		codeLenthP = internal(newNumber(), "codeLength", "Code length");
		firstPosP = internal(newNumber(), "firstPos", "First position");
		matchCharP = internal(newString(4), "matchChar", "Match characters");
		Map<String, ViewValue> types = new LinkedHashMap<String, ViewValue>();
		for (int i = 0; i < fpTypes.length; i++) {
			types.put("" + i, new ViewValue("" + i, LRes.getString(fpTypes[i], fpTypes[i])));
		}
		for (int i = 1; i <= numField; i++) {
			fieldsPropP.add(newField(i, types));
		}
		for (int i = 1; i <= numAdd; i++) {
			fieldsAddP.add(internal(newString(20), "addField_" + i, "Added field " + i));
		}
		txOrderP = new ParameterStringHexRange();
		// Example: numField 3 and numAdd 2 give k = 5, choices "1".."5" and the default order
		// "512345", which is the length 5 followed by each entry once.
		int k = numField + numAdd;
		txOrderP.setSizeLen(1);
		txOrderP.setSizeChar(1);
		txOrderP.setMaxLen(k);
		String order = "" + k;
		for (int i = 1; i <= k; i++) {
			String view = (i <= numField) ? LRes.getString("AdvancedFormatting.propField_" + i + ".label", "Field " + i)
					: LRes.getString("AdvancedFormatting.addField_" + (i - numField) + ".label", "Added field " + (i - numField));
			txOrderP.listForView.add(new ViewValue("" + i, view));
			order += i;
		}
		// Registered after the added strings and before standard, matching its place in the value.
		internal(txOrderP, "txOrder", "Transmission order");
		txOrderP.setDefaultValue(order);
		standardP = internal(new SimpleParameter(), "standard", "Apply standard formatting");
		standardP.setDefaultValue("0");
	}

	/**
	 * Names the internal parameters after this one, e.g. "Adv1.codeType".
	 */
	@Override
	public void initAfterDefinition() {
		// Meant to run once: each call prefixes the names again.
		for (Iterator it = internalParam.iterator(); it.hasNext();) {
			SimpleParameter p = (SimpleParameter) it.next();
			p.setName(getName() + "." + p.getName());
		}
	}

	/**
	 * Registers five internal parameters in value order (type, length, separator, include,
	 * terminator); the returned ParameterFP only groups them for callers.
	 */
	protected Object newField(int i, Map<String, ViewValue> types) {
		ParameterFP fp = new ParameterFP();
		fp.index = i;
		fp.typeP = newEnum("field_" + i + ".type", "Field " + i + " type", types);
		fp.lengthP = (ParameterIntRange) internal(newNumber(), "field_" + i + ".length", "Field " + i + " length");
		fp.charP = (ParameterCharHex) internal(newChar(), "field_" + i + ".char", "Field " + i + " separator");
		fp.includeP = internal(new SimpleParameter(), "field_" + i + ".include", "Field " + i + " include separator");
		fp.includeP.setDefaultValue("0");
		fp.terminatorP = (ParameterStringHexRange) internal(newString(4), "field_" + i + ".terminator", "Field " + i + " terminator");
		return fp;
	}

	protected SimpleParameter newNumber() {
		ParameterIntRange p = new ParameterIntRange();
		p.setMin(0);
		p.setMax(99);
		p.setDefaultValue("0");
		return p;
	}

	protected SimpleParameter newString(int maxLen) {
		ParameterStringHexRange p = new ParameterStringHexRange();
		p.addSpecialKeys = addSpecialKeys;
		p.setMaxLen(maxLen);
		// The length prefix is as wide as maxLen has digits: maxLen 4 gives a one-digit prefix, 20
		// a two-digit one.
		p.setSizeLen(Integer.toString(maxLen).length());
		p.listForView = hexList();
		p.setDefaultValue("");
		return p;
	}

	protected ParameterCharHex newChar() {
		ParameterCharHex p = new ParameterCharHex();
		p.addSpecialKeys = addSpecialKeys;
		p.listForView = hexList();
		p.setDefaultValue("00");
		return p;
	}

	protected boolean isMuseoLayout() {
		return false;
	}

	/**
	 * Choices "00".."FF" that HexTextField can show.
	 */
	protected List hexList() {
		List list = new ArrayList();
		for (int code = 0; code < 256; code++) {
			String hex = StringUtils.leftPad(Integer.toHexString(code).toUpperCase(), 2, "0");
			// With addSpecialKeys false, getCode drops the keyboard key codes 0x7F..0x9B, DEL
			// included.
			ViewValue vv = HexTextField.get(isMuseoLayout()).getCode(hex, addSpecialKeys);
			if (vv.getView() != null) {
				list.add(vv);
			}
		}
		return list;
	}

	protected ParameterIntEnum newEnum(String key, String context, Map<String, ViewValue> choices) {
		ParameterIntEnum p = new ParameterIntEnum();
		p.listForView.putAll(choices);
		// The prefix width is the length of the first choice key, or 1 when there are no choices.
		p.setSizeLen(choices.isEmpty() ? 1 : choices.keySet().iterator().next().length());
		internal(p, key, context);
		p.setDefaultValue("");
		return p;
	}

	protected SimpleParameter internal(SimpleParameter p, String key, String context) {
		p.setName(key);
		p.setContext(LRes.getString("AdvancedFormatting." + key + ".label", context));
		p.museo = isMuseoLayout();
		// A change to an internal actual value made outside an update rebuilds the command value;
		// setting updating first stops setActualValue from splitting that value back out.
		p.addPropertyChangeListener("actualValue", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (!updating) {
					updating = true;
					try {
						setActualValue(compose());
					} finally {
						updating = false;
					}
				}
			}
		});
		// Position in this list is the position of the part in the value, so reordering internal()
		// calls changes the layout.
		internalParam.add(p);
		return p;
	}

	private String compose() {
		StringBuffer sb = new StringBuffer(begin);
		for (Iterator it = internalParam.iterator(); it.hasNext();) {
			sb.append(((SimpleParameter) it.next()).getActualValue());
		}
		sb.append(end);
		return sb.toString();
	}

	/**
	 * Cuts value into the parts of the internal parameters, or null when it does not have the
	 * layout.
	 */
	private List split(String value) {
		// The length check covers begin and end overlapping: begin "AB", end "BC" and value "ABC"
		// pass both prefix tests but are too short to cut.
		if (value == null || !value.startsWith(begin) || !value.endsWith(end)
				|| value.length() < begin.length() + end.length()) {
			return null;
		}
		String rest = value.substring(begin.length(), value.length() - end.length());
		List parts = new ArrayList();
		try {
			for (Iterator it = internalParam.iterator(); it.hasNext();) {
				SimpleParameter p = (SimpleParameter) it.next();
				int width;
				if (p instanceof ParameterStringHexRange) {
					ParameterStringHexRange ps = (ParameterStringHexRange) p;
					String prefix = rest.substring(0, ps.getSizeLen());
					int n = ps.isLenHex() ? Integer.parseInt(prefix, 16) : Integer.parseInt(prefix);
					// Example: a prefix "03" read as 3 gives a width of 2 + 3*2 = 8, two hex
					// digits per character; the transmission order has one digit per entry, so
					// "512345" gives 1 + 5 = 6.
					width = ps.getSizeLen() + n * ((p == txOrderP) ? 1 : 2);
				} else {
					// Other parts are as wide as the parameter's current actual value, so a value
					// can only be split while those values have their usual width.
					width = p.getActualValue().length();
				}
				parts.add(rest.substring(0, width));
				rest = rest.substring(width);
			}
		} catch (Exception ex) {
			// A too-short rest or a prefix that is not a number makes the whole value unusable.
			return null;
		}
		// Leftover characters mean the value does not fit the layout, so nothing is distributed.
		return rest.length() == 0 ? parts : null;
	}

	private void distribute(String value, int kind) {
		List parts = split(value);
		if (parts == null) {
			return;
		}
		// The previous flag is restored rather than cleared, because distribute also runs from
		// setDefaultValue and setDeviceValue, which may be called while an update is already under
		// way.
		boolean wasUpdating = updating;
		updating = true;
		try {
			for (int i = 0; i < parts.size(); i++) {
				SimpleParameter p = (SimpleParameter) internalParam.get(i);
				String part = (String) parts.get(i);
				try {
					if (kind == ACTUAL) {
						p.setActualValue(part);
					} else if (kind == DEFAULT) {
						p.setDefaultValue(part);
					} else {
						p.setDeviceValue(part);
					}
				} catch (Exception ex) {
					// A part the parameter rejects is logged and skipped; the remaining parts are
					// still set.
					log.debug("adv " + getName() + ": bad part " + part + " for " + p.getName());
				}
			}
		} finally {
			updating = wasUpdating;
		}
	}

	@Override
	public void setActualValue(String value) {
		super.setActualValue(value);
		// During an update the value came from compose, so the internal parameters already hold
		// its parts.
		if (!updating) {
			distribute(value, ACTUAL);
		}
	}

	@Override
	public void setDefaultValue(String value) {
		super.setDefaultValue(value);
		// Defaults go first; the actual value is then distributed again so the internal actual
		// values match the command's actual value once the defaults are in place.
		distribute(getDefaultValue(), DEFAULT);
		distribute(getActualValue(), ACTUAL);
	}

	@Override
	public void setDeviceValue(String value) {
		super.setDeviceValue(value);
		distribute(value, DEVICE);
	}

	@Override
	public void setEnableState(boolean b) {
		super.setEnableState(b);
		for (Iterator it = internalParam.iterator(); it.hasNext();) {
			((SimpleParameter) it.next()).setEnableState(b);
		}
	}

	/**
	 * Returns the live list; adding or removing entries changes how values are composed and split.
	 */
	public List getInternalParam() {
		return internalParam;
	}

	public SimpleParameter getCodeTypeP() {
		return codeTypeP;
	}

	public SimpleParameter getCodeLenthP() {
		return codeLenthP;
	}

	public SimpleParameter getFirstPosP() {
		return firstPosP;
	}

	public SimpleParameter getMatchCharP() {
		return matchCharP;
	}

	public SimpleParameter getStandardP() {
		return standardP;
	}

	public List getFieldsPropP() {
		return fieldsPropP;
	}

	public List getFieldsAddP() {
		return fieldsAddP;
	}

	public ParameterStringHexRange getTxOrderP() {
		return txOrderP;
	}

	public Map<String, ViewValue> getListForView() {
		return listForView;
	}

	public int getNumField() {
		return numField;
	}

	public void setNumField(int numField) {
		// Read only when initAfterChoices builds the parameters, so it must be set before that
		// call.
		this.numField = numField;
	}

	public int getNumAdd() {
		return numAdd;
	}

	public void setNumAdd(int numAdd) {
		this.numAdd = numAdd;
	}

	public void setBegin(String begin) {
		// Null becomes empty so split and compose need no null checks on it.
		this.begin = (begin == null) ? "" : begin;
	}

	public void setEnd(String end) {
		this.end = (end == null) ? "" : end;
	}

	public void setFpTypes(String[] fpTypes) {
		this.fpTypes = fpTypes;
	}

	public boolean isOrdTxTypeDuplication() {
		return ordTxTypeDuplication;
	}

	public void setOrdTxTypeDuplication(boolean ordTxTypeDuplication) {
		this.ordTxTypeDuplication = ordTxTypeDuplication;
	}

	public void setAddSpecialKeys(boolean addSpecialKeys) {
		this.addSpecialKeys = addSpecialKeys;
	}
}
