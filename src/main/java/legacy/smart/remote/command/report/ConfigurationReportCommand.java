/*
 * Returns the device's configuration report right away, wrapped with an ACK in the command-name
 * element. It nacks when no device is connected or the report call throws.
 */
package legacy.smart.remote.command.report;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

public class ConfigurationReportCommand extends RemoteCommand {

    public ConfigurationReportCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                // The text goes into REPORT as returned, with no escaping or CDATA wrapping.
                String text = dm.getCfgReport();
                String rs = "<" + getCommandName() + ">\n";
                rs += "<ACK/>\n";
                rs += "<REPORT>\n" + text + "</REPORT>\n";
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
}
