/*
 * Loads a configuration file named by the request's FILENAME value into the connected device's
 * configuration and returns the resulting values as XML. getImmediateResponse registers the
 * command, builds the ConfigurationRW and loads the file, answering with an acknowledgement or a
 * NACK. startTask then, on a background thread, captures the loaded values, calls the completion
 * callback and sends the final reply, after which the command is removed from RemoteUtil.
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

public class LoadCfgCommand extends RemoteCommand {

    private String response = "";
    private String error = null;
    /**
     * Set only by a successful load in getImmediateResponse and nulled on failure; while null, the
     * worker thread skips the export and sends an empty CONTENT block.
     */
    private ConfigurationRW rw;

    public LoadCfgCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc) {
        Thread t = new Thread() {

            @Override
            public void run() {
                DeviceManager dm = getClientSession().getDeviceManager();
                if (dm != null && rw != null) {
                    try {
                        File tempFile = FileUtil.createTempFile("remoteConfig");
                        rw.loadConfValues(); // the values as loaded, not as before the load
                        // saveAllActual takes a file path, so the values pass through a temp file
                        // and are read back as one string.
                        rw.saveAllActual(tempFile.getAbsolutePath());
                        response = FileUtil.readFully(tempFile);
                        // The XML declaration is removed because the text is embedded inside the
                        // CONTENT element of the reply.
                        response = StringUtils.replace(response, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        error = String.valueOf(ex.getMessage());
                    }
                }
                if (tc != null) {
                    tc.complete(LoadCfgCommand.this);
                }
                sendResponse();
            }
        };
        t.start();
    }

    /**
     * A NACK element is added only when error is set, which either phase can do, and CONTENT is
     * always sent, empty after a failure.
     */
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
            try {
                String filenameReq = getValue("FILENAME");
                rw = new ConfigurationRW(dm);
                rw.load(filenameReq);
                return getStandardImmediateResponse();
            } catch (Exception ex) {
                rw = null;
                ex.printStackTrace();
                error = String.valueOf(ex.getMessage());
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            error = "NO DEVICE CONNECTED";
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
