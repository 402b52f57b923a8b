/*
 * Holds a barcode's name, value and protection label. Other barcodes can be merged into one by
 * putting their names on new HTML lines and concatenating their values.
 */
package legacy.smart.util;

import org.apache.commons.lang.StringUtils;

public class BarCodeInfo {
	private String nameOriginal = "";	
	private String name = "";
	private String barCodeValue = "";
	private String protection = "";
	private String dispBarcodeValue="";
	
	public BarCodeInfo () {}

	/**
	 * The copy does not carry nameOriginal, which stays empty in the clone.
	 */
	public BarCodeInfo clone () {
		BarCodeInfo clone = new BarCodeInfo();		
		clone.name = name;		
		clone.barCodeValue = barCodeValue;
		clone.protection = protection;
		clone.dispBarcodeValue = dispBarcodeValue;
		
		return clone;
	}
	
	//Metodo per stampare i valori del campo Value del BarCodeInfo 
	//con un ritorno a capo prima di ogni carattere ",U"
	public String getDisplayValue() {
		String findStr = ",U";
		String insertStr = ",<br/>U";
		
		// replaceAll treats findStr as a regular expression, but ,U has no special characters, so
		// it matches literally; the result is also kept in dispBarcodeValue.
		dispBarcodeValue = barCodeValue.replaceAll(findStr, insertStr);

		return dispBarcodeValue;
	}
	
	public String getValue() {
		return barCodeValue;
	}
	
	public void setValue(String barCodeValue) {
		this.barCodeValue = barCodeValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Blank or null names are ignored, keeping the previous name.
		if (StringUtils.isNotBlank(name)) {
			this.name  = name;
		}
	}
	
	public void addBarCodeInfo(BarCodeInfo b) {
		// Example: names A and B become A<br/>B, and values 12 and 34 become 1234.
		name += "<br/>" + b.getName();
		barCodeValue += b.getValue();
	}


	public void add(String _name, String _value)
	{
		name += "<br/>" + _name;
		barCodeValue += _value;
	}
	
	public int getSize() {
		// Counts the characters of the merged value, not the number of barcodes.
		return barCodeValue.length();
	}
	
	public String toString() {
		return name + ": " + barCodeValue;
	}
	
	public boolean isEmpty() {
		return barCodeValue.length() == 0;
	}
	
	public void setProtection(String protection) {
		if (protection != null)
			this.protection = protection;
	}
	
	public boolean isDeveloper() {
		// Exact, case-sensitive match on the protection label set through setProtection.
		return protection.equals("DEVELOPER");
	}

	public String getNameOriginal() {
		return nameOriginal;
	}

	public void setNameOriginal(String nameOriginal) {
		this.nameOriginal = nameOriginal;
	}
	
	
}
