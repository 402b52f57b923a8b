/*
 * A parameter (type 10) holding an integer as a fixed-width hex string kept within min and max,
 * with setValueButtonValue accepted outside that range.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

import org.apache.commons.lang.StringUtils;

public class ParameterHexIntRange   extends SimpleParameter {

	private int min;
	private int max;
	private int lenStringValue;
	private int setValueButtonValue;
	
	
	
	
	public ParameterHexIntRange() {
		super();
		setParamType(10);
	}

	
	@Override
	public void setActualValue(String value) {
		if (value==null) {
			return;
		}
		value=value.trim();
		value=StringUtils.replace(value, ".", "");
		value=StringUtils.replace(value, ",", "");
	
		if (value.length()>lenStringValue) {
			value=value.substring(0,lenStringValue);
		}
		// Parses the cleaned, truncated text as hex, throwing NumberFormatException otherwise;
		// with max 255, "1,0" becomes "10", which is 16 and kept.
		int intValue=Integer.parseInt( value, 16);

		if (intValue <min || intValue >max ) {
			if (intValue==setValueButtonValue) {
				// the set-value button value is accepted even out of range
			}else {
				String oldValue=getActualValue();
				// An out-of-range value falls back to the previous value, or to min in lowercase
				// hex when none is set.
				if (StringUtils.isBlank(oldValue)){
					value=Integer.toHexString(min);
				}else {
					value=oldValue;
				}
			}
		}
		
	
		value=StringUtils.leftPad(value, lenStringValue, "0");
	
		
		super.setActualValue(value);
	}

	
	
	@Override
	public String getActualValueForCmd() {
		if (actualValue==null) {
			// Stores the base class's value in the inherited actualValue field on first use.
			actualValue=super.getActualValueForCmd();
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
		String maxValueS=Integer.toHexString(max);
		setLenStringValue(String.valueOf( maxValueS ).length());
		
		// Width is max's hex digit count rounded up to even: 255 gives 2, 256 gives 3 and then 4;
		// calling setLenStringValue afterwards overrides it.
		int lenStringValueMezzo=lenStringValue/2;
		if (lenStringValueMezzo*2!=lenStringValue) {
			lenStringValue++;
		}
		
	}

	public int getSetValueButtonValue() {
		return setValueButtonValue;
	}

	public void setSetValueButtonValue(int setValueButtonValue) {
		this.setValueButtonValue = setValueButtonValue;
	}
	
	
	public void setLenStringValue(int lenStringValue) {
		this.lenStringValue = lenStringValue;
	}


}
