/*
 * Joins a condition to an action: verifyRule evaluates the condition on a value, then always runs
 * the action on the target with the result. Enable and Disable therefore set state whether the
 * condition passes or fails, while SetActualValueTo acts only on a pass.
 */
package legacy.smart.hhr.configuration.rules;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.rules.Actions.ActionRule;
import legacy.smart.hhr.configuration.rules.Conditions.Condition;

public class Rule {

    Parameter paramSender;
    Parameter paramTarget;
    Condition condition;
    ActionRule action;

    public Rule(Parameter paramSender, Parameter paramTarget, Condition condition, ActionRule action) {
        this.paramSender = paramSender;
        this.paramTarget = paramTarget;
        this.condition = condition;
        this.action = action;
    }

    /**
     * The returned flag is the condition result, unaffected by what the action did.
     */
    public boolean verifyRule(String value) {
        boolean verifyCondition = condition.verifyCondition(value);
        action.action(this.paramTarget, verifyCondition);
        return verifyCondition;
    }
}
