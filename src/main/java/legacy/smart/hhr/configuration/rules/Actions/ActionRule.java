/*
 * Keeps a shared registry of action instances keyed by name, and declares the hook each action
 * implements to change a target parameter from a condition result.
 */
package legacy.smart.hhr.configuration.rules.Actions;

import java.util.HashMap;
import java.util.Map;

import legacy.smart.hhr.configuration.Parameter;

public abstract class ActionRule {

    public static Map actions;

    static {
        actions = new HashMap();
        actions.put("Enable", new Enable());
        actions.put("Disable", new Disable());
    }

    public abstract void action(Parameter target, boolean condition);
}
