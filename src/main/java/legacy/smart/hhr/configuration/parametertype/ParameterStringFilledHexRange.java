/*
 * Holds a hex string of fixed byte length whose unused tail is padded with a filler byte, FF
 * unless setFiller changes it. Values that are set, or built from a list of ViewValue entries, are
 * padded to maxLen bytes. The reverse direction splits the string into two-character bytes, stops
 * at the first filler and labels each byte from listForView or HexTextField. Labelled lists are
 * joined with spaces to form the actual, device and default view values.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.apache.commons.lang.StringUtils;

public class ParameterStringFilledHexRange extends SimpleParameter {
    private int minLen = 0, maxLen;
    public boolean addSpecialKeys = false;
    public List listForView = new ArrayList();
    private String filler = "FF";

    public ParameterStringFilledHexRange() {
        super();
        setParamType(9);
    }

    @Override
    public void initAfterDefinition() {
    }

    /**
     * Pads to maxLen bytes at two hex characters each, e.g. maxLen 4 and 4142 gives 4142FFFF; a
     * longer value is left as is, not cut. value must be non-null.
     */
    private String fillValue(String value) {
        value = value.trim();
        int sizeToFill = (maxLen - (value.length() / 2));
        for (int i = 0; i < sizeToFill; i++) {
            value += getFiller();
        }
        return value;
    }

    @Override
    public void setActualValue(String value) {
        value = fillValue(value);
        super.setActualValue(value);
    }

    public String viewValueToActualValue(List viewValues) {
        if (viewValues == null) {
            viewValues = new ArrayList();
        }
        String valueFormat = "";
        for (int i = 0; i < viewValues.size(); i++) {
            ViewValue vv = (ViewValue) viewValues.get(i);
            valueFormat += vv.getValue();
        }
        valueFormat = fillValue(valueFormat);
        return valueFormat;

    }
    public List actualValueToViewValueList() {
        String value = getActualValue();
        return actualValueToViewValueList(value);
    }
    public List actualValueToViewValueList(String value) {
        List viewValues = new ArrayList();
        int sizeLen = value.length();
        int sizeChar = 2;
        sizeLen = sizeLen / sizeChar;
        String field;
        for (int i = 0; i < sizeLen; i++) {
            field = value.substring(i * sizeChar, (i + 1) * sizeChar);
            // The filler must be two characters to match here. Any field equal to it ends the
            // list, so a real byte equal to the filler and everything after it are dropped.
            if(field.equals(getFiller())) {
                break;
            }
            ViewValue vv = new ViewValue(field, "");
            // indexOf matches through ViewValue.equals, and unmatched bytes get a code from
            // HexTextField. A trailing odd character is ignored by the integer division above.
            int index = listForView.indexOf(vv);
            if (index >= 0) {
                vv = (ViewValue) listForView.get(index);
                viewValues.add(vv);
            } else {
                vv = HexTextField.get(museo).getCode(field,addSpecialKeys);
                viewValues.add(vv);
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

    public void setFiller(String f) {
        filler = f;
    }

    public String getFiller() {
        return this.filler;
    }
}
