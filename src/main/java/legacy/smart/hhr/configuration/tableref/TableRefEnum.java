/*
 * Enumerated table holding value and view lists plus an auxiliary map; its text form appends the
 * value list to the name.
 */
package legacy.smart.hhr.configuration.tableref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableRefEnum extends TableRef {

    public List valueList = new ArrayList();
    public List viewList = new ArrayList();
    public Map auxValuesMap = new HashMap();
   
    

    public String toString() {
        return super.toString() + " " + valueList;
    }
    
    
}
