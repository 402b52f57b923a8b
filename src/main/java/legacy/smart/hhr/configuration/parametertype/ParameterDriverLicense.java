/*
 * A parameter (type 33) whose value is a space-separated list of tokens, each a five-character
 * code with 'B' or 'X' in third place, then data. getSubParams makes one child parameter per
 * token, actualValueToViewValueList flattens the children into display items, and the view getters
 * join them into one text; viewValueToActualValue builds a value the other way, as a padded count
 * plus the item values.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.apache.commons.lang.StringUtils;

public class ParameterDriverLicense extends SimpleParameter  {

	private int minLen = 0;
	private int maxLen;
	private int sizeLen = 2;
	private int sizeChar = 2;
	
	public boolean addSpecialKeys = false;
	
	public Map listForViewDataField = new LinkedHashMap();
	public List listForViewSeparatorField = new ArrayList();
	
	public ParameterIntEnum pieSample;
	public ParameterStringHexRange pStringHexSample;

	
	
	public final static String SEP = " ";
	

	public ParameterDriverLicense() {
		super();
		setParamType(33);
	
		// The samples copy listForViewDataField and listForViewSeparatorField here, while both are
		// still empty, so entries added later to those fields do not reach pieSample or
		// pStringHexSample.
		pieSample=new ParameterIntEnum();	

		pieSample.setSizeLen( 2 );
		pieSample.setCode("DLB00");
		pieSample.setPostCode("");
		pieSample.setSizeLen(2);
		pieSample.listForView= new LinkedHashMap( listForViewDataField);
		

		
		
		
		pStringHexSample=new ParameterStringHexRange();
		
		pStringHexSample.setSizeLen(2);
		pStringHexSample.setMinLen(0);
		pStringHexSample.setMaxLen(10);
		pStringHexSample.setCode("DLX00");
		pStringHexSample.setPostCode("");
		pStringHexSample.listForView=new ArrayList(listForViewSeparatorField);

		
		
	}
	
	
	@Override
	public void initAfterDefinition() {
	}
	
	
	
	@Override
	public String getCmdValue()  {
		
		
		String aValue = getActualValueForCmd();
		
		if (aValue != null && aValue.length() != 0) {
			// Removes every space, so the stored token list is sent as one run of characters.
			aValue = aValue.replaceAll(SEP,"");
			return aValue;
		}
		
		return  "";
	}
	
	
	@Override
	public String getCmdCode() {
		
		StringBuilder sb = new StringBuilder();
		// Lists both codes for each position from 1 to maxLen, each followed by a space: maxLen 2
		// gives "DLX01 DLB01 DLX02 DLB02 ", and maxLen 0 gives an empty string.
		for (int i = 1; i<=maxLen; i++) {
			String countS=StringUtils.leftPad( i+"", 2, "0");
			sb.append("DLX").append(countS);
			sb.append(SEP);
			sb.append("DLB").append(countS);
			sb.append(SEP);
		}
		
		return sb.toString();
	}

	
	private List<SimpleParameter> getSubParams(String value  ) {
		List<SimpleParameter>  _paramsChild = new ArrayList<SimpleParameter>();
	
		
		value=value.trim();
		int _maxLen=6;
		
		// Each token needs at least five characters, since its third character picks the kind and
		// its first five form the code; tokens of any other kind are skipped.
		String ss[]= value.split(SEP);
		
		for( String p: ss) {
			
			p=p.trim();
			
			// For an enum token such as "DLB0103" the code is "DLB01" and the value "03"; children
			// copy listForViewDataField as it is at call time.
			if (p.charAt(2)=='B') {
				ParameterIntEnum pie=new ParameterIntEnum();				
				pie.setSizeLen( 2 );
				String code=p.substring(0, 5);
				pie.setCode(code);
				pie.setPostCode("");
				pie.setSizeLen(2);
				pie.listForView= new LinkedHashMap( listForViewDataField);
				pie.setActualValueByCode(p);
				String  v= p.substring(5);
				pie.setActualValue(v);
				_paramsChild.add(pie);

			}else if (p.charAt(2)=='X'){
				ParameterStringHexRange dataP= new ParameterStringHexRange();
				
				dataP.setSizeLen(2);
				dataP.setMinLen(0);
				// Hex string children use a fixed maximum length of 6, not maxLen.
				dataP.setMaxLen( _maxLen );
				String code=p.substring(0, 5);
				dataP.setCode(code);
				dataP.setPostCode("");
				dataP.listForView=new ArrayList(listForViewSeparatorField);
				dataP.setActualValueByCode(p);
				_paramsChild.add( dataP );
			}
			
		}
		return _paramsChild;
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
		// The count is zero-padded to sizeLen digits: three items "A", "B", "C" with sizeLen 2
		// give "03ABC"; a count wider than sizeLen is not cut.
		for(int i=0; i<sizeLen; i++) {
			format="0"+format;
		}

	
		DecimalFormat decimalFormat = new DecimalFormat(format);
		//pad the count with zeros to sizeLen

		String valueFormat  = decimalFormat.format(viewValues.size());

		for (int i=0; i<viewValues.size(); i++ ) {
			ViewValue vv=(ViewValue)viewValues.get(i);
			valueFormat+=vv.getValue();
		}
		return valueFormat;
	}
	

	
	
	public List actualValueToViewValueList(){
		String value=getActualValue();
		return actualValueToViewValueList(value);
		
	}

	
	public List actualValueToViewValueList(String value) {
		List viewValues = new ArrayList();
		
		List<SimpleParameter> _paramsChild=getSubParams(value);
		
		for (SimpleParameter pie: _paramsChild) {
			// Hex string children may add several items, enum children one each, which is null
			// when the value has no entry in listForView.
			if (pie instanceof ParameterStringHexRange) {
				ParameterStringHexRange phr = (ParameterStringHexRange)pie;
				List viewValue= phr.actualValueToViewValueList();
				viewValues.addAll( viewValue ); 
			}else if(pie instanceof ParameterIntEnum) {
				ParameterIntEnum pie2 = (ParameterIntEnum)pie;
				ViewValue viewValue= pie2.getViewValue( pie2.getActualValue() );
				viewValues.add( viewValue ); 
			}
		}
		
		return viewValues;
	}
	
	
	private ViewValue getViewValue( String value, List list) {
		// Joins the items' string forms with single spaces; the raw value is kept as the
		// ViewValue's value.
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
