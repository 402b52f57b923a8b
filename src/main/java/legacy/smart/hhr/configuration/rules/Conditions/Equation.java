/*
 * Evaluates a boolean expression with a BeanShell interpreter after binding each registered
 * parameter's current actual value, as a string, to a variable named after that parameter. Callers
 * register parameters with addParameter and set the expression with setEquation before calling
 * verifyCondition, which ignores its argument. parseEquation splits an expression into word
 * tokens. main evaluates a sample expression. Single-value and map configuration are rejected with
 * UnsupportedOperationException.
 */
package legacy.smart.hhr.configuration.rules.Conditions;

import bsh.Interpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.smart.hhr.configuration.Parameter;

public class Equation extends Condition {

    private List<Parameter> paramList = new ArrayList<Parameter>();

    private String equation = "";
    /**
     * One interpreter per instance, so variables bound in earlier evaluations stay set between
     * calls.
     */
    private Interpreter bsh = new Interpreter();

    public Equation() {
    }

    @Override
    public boolean verifyCondition(String value) {
        try {
            for (Parameter p : paramList) {
                String actualV = p.getActualValue();
                System.out.println("value of " + p.getName() + " is " + actualV);
                // Values are bound as strings, so the expression must convert them itself, for
                // example with Integer.parseInt.
                bsh.set(p.getName(), actualV);
            }
            // A non-Boolean or null result, like any evaluation error, is caught below and yields
            // false.
            Boolean ret = (Boolean) bsh.eval(equation);
            System.out.println("equation " + equation + ": " + ret);
            return ret;

        } catch (Exception x) {
            x.printStackTrace();
        }
        return false;
    }

    public void addParameter(Parameter p) {
        paramList.add(p);
    }

    @Override
    public void addValue(String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static List<String> parseEquation(String equation) {
        // Each maximal run of letters, digits or underscores becomes a token, so "(A & 0x01) == B"
        // yields A, 0x01 and B.
        Pattern p = Pattern.compile("(\\w+)", Pattern.DOTALL);
        Matcher m = p.matcher(equation);
        List<String> l = new ArrayList<String>();
        while (m.find()) {
            l.add(m.group());
        }
        return l;
    }

    public String getEquation() {
        return equation;
    }

    public void setEquation(String equation) {
                this.equation = equation;
    }
    
    public static void main(String[] args) throws Exception {
        // With the variable bound to "2", 2 & 0x01 is 0, so the sample prints true.
        String equation = "(Integer.parseInt(Conditional_Add_on_Control1) & 0x01) == 0x0";
        Interpreter bsh = new Interpreter();
        bsh.set("Conditional_Add_on_Control1", "2");
        Object ret = bsh.eval(equation);
        System.out.println("equation " + equation + ": " + ret);
    }
}
