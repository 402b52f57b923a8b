/*
 * Base for report commands that list selected parameters synchronously. getImmediateResponse walks
 * the session configuration's parameter list and keeps only SimpleParameter instances that the
 * subclass's testParam accepts. For each one it emits five CDATA elements inside PARAMETERLIST:
 * display name, current value, device value, default value and command. Nacks come only when there
 * is no device or the walk itself throws.
 */
package legacy.smart.remote.command.report;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

public abstract class ParamsCommand extends RemoteCommand {

    public ParamsCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                String rs = "<" + getCommandName() + ">\n";
                rs += "<ACK/>\n";
                rs += "<PARAMETERLIST>\n";
                Iterator it = dm.getConf().getParameterList().iterator();
                while (it.hasNext()) {
                    Parameter param = (Parameter) it.next();
                    // The instanceof check runs first, so testParam only ever sees SimpleParameter
                    // instances.
                    if ((param instanceof SimpleParameter) && testParam(param)) {
                        try {
                            // The name takes the form "localised name [name]" and, unlike the
                            // values, is not URL-encoded.
                            String name = param.getNameLang() + " [" + param.getName() + "]";
                            String act = getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue());
                            String dev = getViewValue(param.getDeviceViewValue().getView(), param.getDeviceViewValue().getValue());
                            // Stays empty when the parameter has no default view value, giving an
                            // empty DEFAULTVALUE.
                            String df = "";
                            if (param.getDefaultViewValue() != null) {
                                df = getViewValue(param.getDefaultViewValue().getView(), param.getDefaultViewValue().getValue());
                            }
                            String cmd = param.getCmdValue();
                            // All values are computed before anything is appended, so a parameter
                            // that throws is left out whole rather than half written.
                            rs += "<PARAMETER><![CDATA[" + name + "]]></PARAMETER>\n";
                            rs += "<CURRENTVALUE><![CDATA[" + act + "]]></CURRENTVALUE>\n";
                            rs += "<DEVICEVALUE><![CDATA[" + dev + "]]></DEVICEVALUE>\n";
                            rs += "<DEFAULTVALUE><![CDATA[" + df + "]]></DEFAULTVALUE>\n";
                            rs += "<COMMAND><![CDATA[" + cmd + "]]></COMMAND>\n";

                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                    }
                }
                rs += "</PARAMETERLIST>\n";
                rs += "</" + getCommandName() + ">";
                return rs;
            } catch (Exception ex) {
                ex.printStackTrace();
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }

    /**
     * Shows the raw value alone when it equals its view form; otherwise it gives "view [raw]".
     * Either way the result is URL-encoded as UTF-8. Example: view "On", raw "1" gives "On [1]",
     * encoded as "On+%5B1%5D".
     */
    private String getViewValue(String viewValue, String value) {
        String v;
        if (viewValue.equals(value)) {
            v = value;
        } else {
            v = viewValue + " [" + value + "]";
        }
        try {
            v = URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return v;
    }

    /**
     * Returns true for the parameters a subclass wants listed.
     */
    protected abstract boolean testParam(Parameter param);
}
