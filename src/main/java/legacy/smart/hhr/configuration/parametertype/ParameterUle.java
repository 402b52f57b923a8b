/*
 * Fixed parameter named ule with an empty context; its name doubles as its language name and type,
 * and its command value is its actual value for commands.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

public class ParameterUle extends SimpleParameter {

    public ParameterUle() {
        super();
        setParamType(44);
        this.setName("ule");
        this.setContext("");
    }

    @Override
    public String getNameLang() {
        return getName();
    }

    @Override
    public String getType() {
        return getName();
    }

    @Override
    public String getCmdValue() {
        String aValue = getActualValueForCmd();
        return aValue;
    }

}
