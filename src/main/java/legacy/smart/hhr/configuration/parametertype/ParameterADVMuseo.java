/*
 * Builds the museo variant of the advanced formatting parameter set. ParameterADV asks these
 * overrides for each new number, string and field, and they return hex-edited types: every length
 * or position becomes a ParameterHexIntRange and every string becomes a
 * ParameterStringFilledHexRange.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

/**
 * Advanced formatting of museo devices: the layout of ParameterADV, with lengths and positions as
 * two hex digits (ParameterHexIntRange) and the match characters, terminators and added strings as
 * fixed-size hex strings filled with "FF" (ParameterStringFilledHexRange).
 */
public class ParameterADVMuseo extends ParameterADV {

	public ParameterADVMuseo() {
		super();
		setParamType(ADVMUSEO);
	}

	/**
	 * Always true, so every instance uses the museo layout.
	 */
	@Override
	protected boolean isMuseoLayout() {
		return true;
	}

	/**
	 * Builds field i with keys "field_"+i+"…". The length cast holds because newNumber below
	 * returns a ParameterHexIntRange. The separator cast throws ClassCastException if newChar
	 * returns anything but a ParameterCharHex.
	 */
	@Override
	protected Object newField(int i, Map<String, ViewValue> types) {
		ParameterFPMuseo fp = new ParameterFPMuseo();
		fp.index = i;
		fp.typeP = newEnum("field_" + i + ".type", "Field " + i + " type", types);
		fp.lengthP = (ParameterHexIntRange) internal(newNumber(), "field_" + i + ".length", "Field " + i + " length");
		fp.charP = (ParameterCharHex) internal(newChar(), "field_" + i + ".char", "Field " + i + " separator");
		fp.includeP = internal(new SimpleParameter(), "field_" + i + ".include", "Field " + i + " include separator");
		// The include separator option starts at "0", off.
		fp.includeP.setDefaultValue("0");
		// The terminator holds at most 4 characters (newString(4)).
		fp.terminatorP = (ParameterStringFilledHexRange) internal(newString(4), "field_" + i + ".terminator", "Field " + i + " terminator");
		return fp;
	}

	@Override
	protected SimpleParameter newNumber() {
		ParameterHexIntRange p = new ParameterHexIntRange();
		p.setMin(0);
		// 0..0xFF, i.e. 0..255, is exactly what two hex digits can hold.
		p.setMax(0xFF);
		p.setDefaultValue("0");
		return p;
	}

	@Override
	protected SimpleParameter newString(int maxLen) {
		ParameterStringFilledHexRange p = new ParameterStringFilledHexRange();
		p.addSpecialKeys = addSpecialKeys;
		p.setMaxLen(maxLen);
		p.listForView = hexList();
		p.setDefaultValue("");
		return p;
	}
}
