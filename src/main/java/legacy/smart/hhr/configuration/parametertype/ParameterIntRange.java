/*
 * A parameter (type 2) holding a decimal integer as a zero-padded string kept within min and max,
 * optionally sent to the device as hex.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

import org.apache.commons.lang.StringUtils;

public class ParameterIntRange extends SimpleParameter {

	
	private int min;
	private int max;	
	private float viewScale;
	private int lenStringValue;
	private boolean toHex;
	
	
	
	
	public ParameterIntRange() {
		super();
		setParamType(2);
	}

	
	@Override
	/**
	 *  strips decimal thousand separators; a hex prefix is not handled
	 */
	public void setActualValue(String value) {
		if (value==null) {
			return;
		}
		value=value.trim();
		value=StringUtils.replace(value, ".", "");
		value=StringUtils.replace(value, ",", "");
	
		// Width comes from setMax: with max 999 the width is 3, so "1.234" becomes "1234" and then
		// "123".
		if (value.length()>lenStringValue) {
			value=value.substring(0,lenStringValue);
		}
		try {
			int intValue=Integer.parseInt(value);
			// Out-of-range values fall back to the previous value, or to min when none is set,
			// e.g. min 5 gives "005".
			if (intValue <min || intValue >max) {
				String oldValue=getActualValue();
				if (StringUtils.isBlank(oldValue)){
					value=""+min;
				}else {
					value=oldValue;
				}
			}
	
			value=StringUtils.leftPad(value, lenStringValue, "0");
	
			super.setActualValue(value);
		} catch (Exception x) {
			System.out.println("error on read param "+getName()+" for value "+ value);
			x.printStackTrace();
		}
	}

	
	
	@Override
	public String getActualValueForCmd() {
		if (actualValue==null) {
			actualValue=super.getActualValueForCmd();
		}
		if (toHex) {
			// Hex output is uppercase and padded to at least two digits: "010" gives "0A", while
			// 300 gives "12C" uncut.
			int v= Integer.parseInt(actualValue);
			String retValue=Integer.toHexString(v).toUpperCase();
			return StringUtils.leftPad( retValue, 2, "0");
		}
		return actualValue;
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
		lenStringValue=String.valueOf( max ).length();
		
	}

	
public float getScale() {
	return viewScale;
}

public void setScale(float scale) {
	this.viewScale = scale;
}	
	
public boolean getToHex() {
	return toHex;
}


public void setToHex(boolean toHex) {
	this.toHex = toHex;
}

	
	
}
