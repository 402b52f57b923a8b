/*
 * String parameter that ignores null assignments and exposes ETX, a one-character string built
 * from byte 0x03 with the platform default charset.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

public class ParameterStringETX extends SimpleParameter {
         public final String ETX = new String(new byte[]{0x03});
    

    public ParameterStringETX() {
        super();
        setParamType(8);
    }

    

    @Override
    public void setActualValue(String value) {
        if (value == null) {
            return;
        }
        super.setActualValue(value);
    }
}
