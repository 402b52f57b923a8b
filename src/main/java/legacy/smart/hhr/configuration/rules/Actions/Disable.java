/*
 * Turns the target's enabled state off when the condition holds and on when it fails; a null
 * target is ignored.
 */
package legacy.smart.hhr.configuration.rules.Actions;

import legacy.smart.hhr.configuration.Parameter;

public class Disable extends ActionRule {

    @Override
    public void action(Parameter target, boolean condition) {
        if (target != null) {
            target.setEnableState(!condition);
        }
    }
}
