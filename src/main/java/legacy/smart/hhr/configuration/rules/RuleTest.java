/*
 * Compares the actual values of two parameters using an operator code, and registers itself with
 * each parameter when that parameter is assigned through setLeft or setRigth.
 */
package legacy.smart.hhr.configuration.rules;

import legacy.smart.hhr.configuration.Parameter;

public class RuleTest {

    public Parameter left;
    public Parameter rigth;
    public String condition;

    /**
     * test if parameters pass the test
     * @return true if left and rigth pass the test
     */
    public boolean test() {
        String lValue = left.getActualValue();
        String rValue = rigth.getActualValue();
        // Comparison is lexicographic on strings, not numeric: "10" against "9" is negative, so
        // "gt" returns false.
        int compare = lValue.compareTo(rValue);
        if (condition.equals("gt")) {
            return compare > 0;
        }
        if (condition.equals("ge")) {
            return compare >= 0;
        }
        if (condition.equals("lt")) {
            return compare < 0;
        }
        if (condition.equals("le")) {
            return compare <= 0;
        }
        if (condition.equals("ne")) {
            return compare != 0;
        }
        // Codes other than gt, ge, lt, le and ne pass unconditionally; there is no equality code.
        return true;
    }

    /**
     * return a textual repesentation of the test condition
     * @return the test condition
     */
    public String getCondition() {
        if (condition.equals("gt")) {
            return ">";
        }
        if (condition.equals("ge")) {
            return ">=";
        }
        if (condition.equals("lt")) {
            return "<";
        }
        if (condition.equals("le")) {
            return "<=";
        }
        if (condition.equals("ne")) {
            return "!=";
        }
        
        // Unrecognised codes give an empty symbol, in line with test passing them.
        return "";
    }

    public void setLeft(Parameter left) {
        this.left = left;
        // Registration happens only here, so assigning the public field directly skips it; a null
        // parameter throws.
        left.addRuleTest(this);
    }

    public void setRigth(Parameter rigth) {
        this.rigth = rigth;
        rigth.addRuleTest(this);
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
    
    
}
