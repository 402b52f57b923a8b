/*
 * A parameter (type 34) whose value is a run of four-character groups, each a two-character type
 * and a two-character value, closed by a "00" type. actualValueToViewValueList decodes the groups
 * into display items, the view getters join them into one text, and viewValueToActualValue encodes
 * items back into groups.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.apache.commons.lang.StringUtils;

public class ParameterDriverLicenseMuseo extends SimpleParameter {

	private int minLen = 0;
	private int maxLen;
	private int sizeLen = 2;
	private int sizeChar = 2;
	
	public boolean addSpecialKeys = false;
	
	public Map<String,ViewValue> listForViewDriverFieldField1 = new LinkedHashMap<String,ViewValue>();
	public Map<String,ViewValue> listForViewDriverFieldField2 = new LinkedHashMap<String,ViewValue>();
	public List<ViewValue> listForViewCharField = new ArrayList<ViewValue>();
	
	public static final String SEP = "";
	
	public static final String TYPE_DRIVER_FIELD="02";
	public static final String TYPE_CHAR="01";
	public static final String TYPE_LAST="00";
	

	public ParameterDriverLicenseMuseo() {
		super();
		setParamType(34);
	}
	
	@Override
	public void initAfterDefinition() {
	}
	

	
	
	@Override
	public void setActualValue(String value) {
		super.setActualValue(value);
	}

	
	
	
	
	public String viewValueToActualValue(List viewValues ) {
		if (viewValues==null) {
			viewValues=new ArrayList();
		}
		String format="";
		
		// Each item gives its type then its value, and "0000" closes the list: items ("02","0A")
		// and ("01","05") give "020A01050000".
		for (int i=0; i < viewValues.size(); i++ ) {
			ViewValue vv=(ViewValue)viewValues.get(i);
			format+=vv.getType()+vv.getValue();
		}
		format+="0000";
		return format;
	}
	
	
	
	public List actualValueToViewValueList(){
		String value=getActualValue();
		return actualValueToViewValueList(value);
		
	}

	
	public List actualValueToViewValueList(String value) {
		List viewValues = new ArrayList();
		
		ViewValue _vv;
		
		// Reads four characters per step, so the value's length must be a multiple of four;
		// decoding stops at the first "00" type, and groups of other types add nothing.
		for (int i=0; i < value.length() ; i+=4) {
			
			String typeByte=value.substring( i, i+2  );
			String valueByte=value.substring( i+2, i+4  );
			
			if( typeByte.equals(TYPE_LAST) ) {
				break;
			}
			else if( typeByte.equals(TYPE_CHAR) ) {
				// Every char-field entry whose value matches is added, so duplicates in
				// listForViewCharField show up more than once.
				for ( ViewValue _vv1 : listForViewCharField ) {
					if ( _vv1.getValue().equals(valueByte)) {
						viewValues.add(_vv1);
					}
				}
			}
			else if ( typeByte.equals(TYPE_DRIVER_FIELD)  ) {
				
				// Driver-field codes are looked up in the first map, then the second; a code in
				// neither adds a null item.
				_vv = listForViewDriverFieldField1.get( valueByte );
				
				if ( _vv == null ) {
					_vv = listForViewDriverFieldField2.get( valueByte );
				}
				
				viewValues.add(_vv);
			}
		}
		return viewValues;
	}
	
		
	private ViewValue getViewValue( String value, List list) {
		// Items are joined by their string forms with single spaces.
		String text=StringUtils.join( list.iterator() , " ");
		return new ViewValue(value,text);
	}
	
	
	
	@Override
	public ViewValue getActualViewValue() {
		return getViewValue( getActualValue(), actualValueToViewValueList( getActualValue() ) );
	}

	@Override
	public ViewValue getDeviceViewValue() {
		return getViewValue( getDeviceValue(), actualValueToViewValueList( getDeviceValue() ) );
	}

	@Override
	public ViewValue getDefaultViewValue() {
		return getViewValue( getDefaultValue(), actualValueToViewValueList( getDefaultValue() ) );
	}
	


	
	
	public int getMinLen() {
		return minLen;
	}

	public void setMinLen(int minLen) {
		this.minLen = minLen;
	}

	public int getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}

	public int getSizeLen() {
		return sizeLen;
	}

	public void setSizeLen(int sizeLen) {
		this.sizeLen = sizeLen;
	}

	public void setSizeChar(int sizeChar) {
		this.sizeChar = sizeChar;
	}

}
