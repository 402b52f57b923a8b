/*
 * A parameter (type 4) that holds a fixed-width hex character code and shows it through
 * HexTextField.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

public class ParameterCharHex extends SimpleParameter {


	public List listForView=new ArrayList();
	
	public int formatSize=2;
	
	public boolean addSpecialKeys=false;
	
	public ParameterCharHex() {
		super();
		setParamType(4);		
	}

	
	
	@Override
	public void setActualValue(String value) {
		if (value==null) {
			return;
		}
		value=value.trim();

		// Fits the trimmed value to exactly formatSize characters: with the default of 2, "ABC" is
		// cut to "AB" and "A" is padded to "0A".
		if (value.length()>formatSize) {
			value=value.substring(0,formatSize);
		}
		if (formatSize>value.length()) {
			for(int i=formatSize-value.length(); i>0; i--) {
				value="0"+value;
			}
		}
		
		
		super.setActualValue(value);
	}



	@Override
	protected ViewValue getViewValue(String value) {
		// Display text comes from HexTextField, with addSpecialKeys passed through.
		ViewValue vv=HexTextField.get(museo).getCode(value, addSpecialKeys);
		return vv;
	}
	


	public List getListForView() {
		return listForView;
	}
}
