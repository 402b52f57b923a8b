/*
 * Writes a configuration to the device synchronously. It takes the configuration from the file
 * named by FILENAME or, if that is blank, from the STREAM XML written to a temp file. It loads
 * that file into a new ConfigurationRW and calls writeAllParam. The ack is returned only after the
 * write finishes.
 */
package legacy.smart.remote.command.cfg;

import java.io.File;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class WriteCfgCommand extends RemoteCommand {

    private ConfigurationRW rw;

    public WriteCfgCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                File xmlFile = null;
                String fileName = getValue("FILENAME");
                // A null, empty or whitespace-only FILENAME falls through to STREAM.
                if (StringUtils.isNotBlank(fileName)) {
                    xmlFile = new File(fileName);
                } else {
                    String stream = getXMLValue("STREAM");
                    xmlFile = FileUtil.createTempFile("remoteConfig");
                    // The declaration is added so the temp file is a full XML document for load.
                    stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
                    FileUtil.writeEntireFile(xmlFile, stream);
                }
                rw = new ConfigurationRW(dm);
                rw.load(xmlFile.getAbsolutePath());
                // The load must come first: writeAllParam sends whatever the loaded configuration
                // put into the DeviceManager.
                dm.writeAllParam();
                return getStandardImmediateResponse();
            } catch (Exception ex) {
                rw = null;
                ex.printStackTrace();
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
