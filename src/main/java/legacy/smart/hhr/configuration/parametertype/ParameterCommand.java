/*
 * A parameter (type 5) holding a key that listForCmd maps to a device command string and
 * listForView maps to its display item.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

public class ParameterCommand extends SimpleParameter {


	public Map listForView=new LinkedHashMap();
	public Map listForCmd=new LinkedHashMap();
	
	public ParameterCommand() {
		super();
		setParamType(5);		
	}
	

	
	@Override
	public void setActualValue(String value) {
		if (value==null) {
			return;
		}
		// An unknown value becomes the first key, in insertion order, that begins it, e.g. "ON1"
		// becomes "ON"; with no match it is kept.
		if (!listForCmd.containsKey(value)) {
			for( Object o :listForCmd.keySet() ) {
				String key=(String)o;
				if( value.startsWith(key) ) {
					value=key;
					break;
				}
			}
		}
		super.setActualValue(value);
	}
	

	@Override
	protected ViewValue getViewValue(String value) {
		ViewValue vv= (ViewValue)listForView.get(value);
		if (vv==null) {
			vv=new ViewValue(value,value);
		}
		return vv;
	}
	
	@Override
	public String getActualValueForCmd() {
		return getCmdValue();
	}

	@Override
	public String getCmdValue() {
		String a = getActualValue();
		// Null when the actual value is not a key of listForCmd.
		String cmd = (String)listForCmd.get(a);
		return cmd;
	}
	public List getListForView() {
		return new ArrayList(listForView.values());
	}
	
	
	@Override
	public void setReadValue(String readValue) {
		boolean found=false;
		// Reverse lookup: the first key whose command equals the read string becomes both the
		// actual and the device value; otherwise the base class handles it.
		for (Iterator it=listForCmd.keySet().iterator(); it.hasNext() ; ) {
			String key=(String)it.next();
			String writeValue=(String)listForCmd.get(key);
			if (writeValue.equals(readValue)) {
				setActualValue( key);
				setDeviceValue(getActualValue());
				found=true;
				break;
			}
		}
		if (!found) {
			super.setReadValue(readValue);
		}
	}
	



}
