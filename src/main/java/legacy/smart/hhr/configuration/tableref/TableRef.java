/*
 * Base for named value tables: the name serves as text form, a single value maps to a view value
 * of itself, and the default view list is empty.
 */
package legacy.smart.hhr.configuration.tableref;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.ViewValue;

public abstract class TableRef {

    public String name;

    public String toString() {
        return name;
    }

    public ViewValue getSingolViewValue(String value) {
        return new ViewValue(value, value);
    }
    
    /**
     * Returns a fresh empty list on each call; subclasses can override it to supply entries.
     */
    public List getListForView(){
        List list = new ArrayList();
        
        return list;
    }
}
