/*
 * Holds a list of rejected strings and passes only when the tested value equals none of them.
 */
package legacy.smart.hhr.configuration.rules.Conditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import legacy.smart.hhr.configuration.Parameter;

public class NotEqualTo extends Condition {

    Vector listValue;

    public NotEqualTo() {
        listValue = new Vector();
    }

    @Override
    public void addValue(String value) {
        listValue.add(value);
    }

    /**
     * An empty list always passes, and a null tested value never equals an entry, so it passes
     * too.
     */
    @Override
    public boolean verifyCondition(String value) {
        Iterator it = listValue.iterator();
        while (it.hasNext()) {
            String elem = (String) it.next();
            if (elem.equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing, so rejected values come only from addValue.
     */
    @Override
    public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values) {
        //not implemented
    }
}
