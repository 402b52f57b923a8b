/*
 * Holds a counted hex list: a length prefix of sizeLen characters, decimal or hex per lenHex,
 * followed by that many fields of sizeChar characters. viewValueToActualValue writes the prefix
 * and concatenates the ViewValue values. actualValueToViewValueList reads the prefix back and
 * labels each field from listForView or HexTextField. Labelled lists are joined with spaces to
 * form the actual, device and default view values.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.apache.commons.lang.StringUtils;

public class ParameterStringHexRange extends SimpleParameter {

    private int minLen = 0, maxLen;
    /**
     * By default the count prefix is two characters and each field is two characters.
     */
    private int sizeLen = 2;
    private int sizeChar = 2;
    private boolean lenHex = false;
    public boolean addSpecialKeys = false;
    public List listForView = new ArrayList();

    public ParameterStringHexRange() {
        super();
        setParamType(3);
    }

    /**
     * Decimal mode formats with a pattern of sizeLen zeros, so 5 with sizeLen 2 gives 05; hex mode
     * gives uppercase digits left-padded, so 26 gives 1A. Neither mode cuts a count too wide for
     * sizeLen, e.g. 123 stays 123.
     */
    public String getLenS(int size) {
        String valueFormat = "";
        if (!lenHex) {
            String format = "";
            for (int i = 0; i < sizeLen; i++) {
                format = "0" + format;
            }
            DecimalFormat decimalFormat = new DecimalFormat(format);
            valueFormat = decimalFormat.format(size);
        } else {//ESADECIMALE
            valueFormat = Integer.toHexString(size).toUpperCase();
            valueFormat = StringUtils.leftPad(valueFormat, sizeLen, "0");
        }
        return valueFormat;
    }

    @Override
    public void initAfterDefinition() {
    }

    @Override
    public void setActualValue(String value) {
        value = value.trim();
        // A value shorter than the prefix becomes sizeLen zeros, meaning an empty list; e.g. 5
        // with sizeLen 2 becomes 00. value must be non-null.
        if (value.length() < this.sizeLen) {
            value = "";
            for (int i = 0; i < this.sizeLen; i++) {
                value = "0" + value;
            }
        }
        super.setActualValue(value);
    }

    public String viewValueToActualValue(List viewValues) {
        if (viewValues == null) {
            viewValues = new ArrayList();
        }
        int size = viewValues.size();
        // Example: values 41 and 42 with decimal sizeLen 2 give 024142.
        String ls = getLenS(size);
        String valueFormat = ls;
        for (int i = 0; i < size; i++) {
            ViewValue vv = (ViewValue) viewValues.get(i);
            valueFormat += vv.getValue();
        }
        return valueFormat;

    }
    public List actualValueToViewValueList() {
        String value = getActualValue();
        return actualValueToViewValueList(value);
    }
    public List actualValueToViewValueList(String value) {
        List viewValues = new ArrayList();
        // A value shorter than the prefix yields an empty list. Otherwise the string must hold at
        // least sizeLen plus count times sizeChar characters, or substring throws; 024142 reads
        // count 2, then fields 41 and 42.
        if (value.length() >= this.sizeLen) {
            String ls = value.substring(0, this.sizeLen);
            int length = 0;
            if (!lenHex) {
                length = Integer.parseInt(ls);
            } else {
                length = Integer.parseInt(ls, 16);
            }
            String field;

            for (int i = 0; i < length; i++) {
                field = value.substring(this.sizeLen + i * sizeChar, this.sizeLen + (i + 1) * sizeChar);
                ViewValue vv = new ViewValue(field, "");
                // indexOf matches through ViewValue.equals, and unmatched fields get a code from
                // HexTextField.
                int index = listForView.indexOf(vv);
                if (index >= 0) {
                    vv = (ViewValue) listForView.get(index);
                    viewValues.add(vv);
                } else {
                    vv = HexTextField.get(this.museo).getCode(field, addSpecialKeys);
                    viewValues.add(vv);
                }

            }
        }
        return viewValues;

    }

    private ViewValue getViewValue(String value, List list) {
        // The display text is each entry's toString joined with spaces.
        String text = StringUtils.join(list.iterator(), " ");
        return new ViewValue(value, text,this.isHideValue());
    }

    @Override
    public ViewValue getActualViewValue() {
        return getViewValue(getActualValue(), actualValueToViewValueList(getActualValue()));
    }
    @Override
    public ViewValue getDeviceViewValue() {
        return getViewValue(getDeviceValue(), actualValueToViewValueList(getDeviceValue()));
    }

    @Override
    public ViewValue getDefaultViewValue() {
        return getViewValue(getDefaultValue(), actualValueToViewValueList(getDefaultValue()));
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
        return this.sizeLen;
    }

    public void setSizeLen(int sizeLen) {
        this.sizeLen = sizeLen;
    }

    public void setSizeChar(int sizeChar) {
        this.sizeChar = sizeChar;
    }

    public boolean isLenHex() {
        return this.lenHex;
    }

    public void setLenHex(boolean _lenhex) {
        this.lenHex = _lenhex;
    }
}
