/*
 * Defines the contract for rule conditions: test a string value, configured either by single
 * values or by a map of parameters to expected values.
 */
package legacy.smart.hhr.configuration.rules.Conditions;

import java.util.HashMap;

import legacy.smart.hhr.configuration.Parameter;

public abstract class Condition {

    public abstract boolean verifyCondition(String value);
    
    public abstract void addValue(String value);
    
    public abstract void addValueParamList(HashMap<String,Parameter> params, HashMap<String,String> values);
}
