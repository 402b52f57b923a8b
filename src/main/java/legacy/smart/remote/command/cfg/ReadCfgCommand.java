/*
 * Reads every parameter from the connected device and returns the device's actual configuration as
 * XML. getImmediateResponse registers the command and only checks that a device manager exists.
 * startTask then, on a background thread, reads the parameters, writes them through a
 * ConfigurationRW to a temp file and reads the text back. It then invokes the completion callback
 * and sends the final reply, before the command is removed from RemoteUtil.
 */
package legacy.smart.remote.command.cfg;

import java.io.File;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ReadCfgCommand extends RemoteCommand {

    private String response = "";
    private String error = null;

    public ReadCfgCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc) {
        Thread t = new Thread() {

            @Override
            public void run() {
                DeviceManager dm = getClientSession().getDeviceManager();
                if (dm != null) {
                    try {
                        // Parameters are read from the device first, so the configuration saved
                        // below reflects the device's current values.
                        dm.readAllParam();
                        ConfigurationRW rw = new ConfigurationRW(dm);
                        File tempFile = FileUtil.createTempFile("remoteConfig");
                        rw.saveAllActual(tempFile.getAbsolutePath());
                        response = FileUtil.readFully(tempFile);
                        // Removing the XML declaration lets the text sit inside the CONTENT
                        // element of the reply.
                        response = StringUtils.replace(response,
                                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        error = String.valueOf(ex.getMessage());
                    }
                }
                // The callback runs on this worker thread before the reply is sent; a failure
                // above still reaches it, with error set and response left empty.
                if (tc != null) {
                    tc.complete(ReadCfgCommand.this);
                }
                sendResponse();
            }
        };
        t.start();
    }

    private void sendResponse() {
        String rs = "<" + getCommandName() + ">\n";
        rs += "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
        if (error != null) {
            rs += "<NACK>" + error + "</NACK>\n";
        }
        rs += "<CONTENT>\n" + response + "</CONTENT>\n";
        rs += "</" + getCommandName() + ">";
        try {
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            return getStandardImmediateResponse();
        } else {
            error = "NO DEVICE CONNECTED";
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
