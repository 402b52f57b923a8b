/*
 * Hex-range table whose single-value lookup delegates to the HexTextField lookup chosen by the
 * museo flag, instead of echoing the value.
 */
package legacy.smart.hhr.configuration.tableref;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.ViewValue;

public class TableRefHexRange extends TableRef {

    public List valueList = new ArrayList();
    /**
     * Set at construction and passed to HexTextField.get on every lookup.
     */
    public boolean museo = false;

    public TableRefHexRange(boolean museo) {
        this.museo = museo;
    }

    public String toString() {
        return super.toString() + " " + valueList;
    }

    public ViewValue getSingolViewValue(String code) {
        ViewValue value = HexTextField.get(museo).getCode(code);
        return value;
    }
}
