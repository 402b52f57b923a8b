/*
 * Writes the STREAM element's XML to the path given in FILENAME, adding a UTF-8 declaration in
 * front. Everything happens synchronously in getImmediateResponse. The file is written only when a
 * device session is present.
 */
package legacy.smart.remote.command.cfg;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;

import org.dom4j.Document;

public class SaveCfgCommand extends RemoteCommand {

    private ConfigurationRW rw;

    public SaveCfgCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                // STREAM is read as XML, not plain text, so nested elements are kept in the
                // written file.
                String stream = getXMLValue("STREAM");
                String filenameOut = getValue("FILENAME");
                stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
                FileUtil.writeEntireFile(filenameOut, stream);
                return getStandardImmediateResponse();
            } catch (Exception ex) {
                rw = null;
                ex.printStackTrace();
                // Any write failure is returned as a nack carrying the exception message.
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
