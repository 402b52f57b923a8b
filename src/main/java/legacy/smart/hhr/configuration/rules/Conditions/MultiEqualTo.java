/*
 * Passes only when every parameter named in the expected-value map currently has exactly its
 * expected actual value; the tested argument is ignored.
 */
package legacy.smart.hhr.configuration.rules.Conditions;

import java.util.HashMap;

import legacy.smart.hhr.configuration.Parameter;

public class MultiEqualTo extends Condition {

    private HashMap<String, Parameter> paramList = new HashMap<String, Parameter>();
    private HashMap<String, String> valList = new HashMap<String, String>();

    public MultiEqualTo() {
    }

    @Override
    public void addValue(String value) {
    }

    @Override
    public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values) {
        // Both maps are kept by reference, so later changes by the caller affect evaluation.
        paramList = params;
        valList = values;
    }

    @Override
    public boolean verifyCondition(String value) {
        // An empty expected map passes; a key absent from the parameter map throws
        // NullPointerException.
        for (String v : valList.keySet()) {
            Parameter p = paramList.get(v);
            p.getActualValue();
            if (!p.getActualValue().equals(valList.get(v))) {
                return false;
            }
        }
        return true;
    }
}
