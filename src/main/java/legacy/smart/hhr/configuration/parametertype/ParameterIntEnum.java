/*
 * A parameter (type 1) whose value must be a key of listForView, each key mapping to its display
 * item.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.apache.commons.lang.StringUtils;

public class ParameterIntEnum extends SimpleParameter   {

	private int sizeLen = 2;
	
	
	public Map<String, ViewValue> listForView=new LinkedHashMap<>();
	public Map auxValuesMap=new HashMap();

	public ParameterIntEnum() {
		super();
		setParamType(1);
	}
	
	
	
	
	@Override
	public void setActualValue(String value) {
		if (value==null) {
			return;
		}
		// Pads or cuts the value to sizeLen: with sizeLen 2, "5" becomes "05" and "123" becomes
		// "12"; a result that is not a key becomes the first key in insertion order, so
		// listForView must not be empty.
		if (value.length()<sizeLen) {
			value=StringUtils.leftPad(value, sizeLen, "0");
		}
		value=value.substring(0,sizeLen);
		if (!listForView.containsKey(value)) {
			value=listForView.keySet().iterator().next();
		}
		super.setActualValue(value);
	}



	@Override
	protected ViewValue getViewValue(String value) {
		ViewValue vv= listForView.get(value);
		return vv;
	}

	
	public List getListForView() {
		return new ArrayList( listForView.values());
	}
	
	public void setSizeLen(int sizeLen) {
		this.sizeLen = sizeLen;
	}

	
	


}
