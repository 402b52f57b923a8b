/*
 * Overwrites the target parameter's actual value with a configured string, but only when the
 * condition holds; otherwise the target is left untouched.
 */
package legacy.smart.hhr.configuration.rules.Actions;

import legacy.smart.hhr.configuration.Parameter;

public class SetActualValueTo extends ActionRule {
    /**
     * Stays null until the setter is called, so acting before then passes null to setActualValue.
     */
    String setActualValueTo=null;

    public void setActualValueTo(String setActualValueTo) {
        this.setActualValueTo = setActualValueTo;
    }

    @Override
    public void action(Parameter target, boolean condition) {
        if(condition && target!=null){
            target.setActualValue(setActualValueTo);
        }
    }
    
    
}
