/*
 * Reads the custom configuration from the client session's device and saves it to a file named in
 * the request. getImmediateResponse stores FILENAME, passes the command to RemoteUtil.puCommand
 * and answers at once. startTask then reads and writes on a new thread. It ends by sending an ACK,
 * or a NACK with the exception message, through sendResponse.
 */
package legacy.smart.remote.command.ccf;

import com.belnozo.model.device.CustomConfigurationFileOEM;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ReadCCFCommand extends RemoteCommand {

    /**
     * Stays null when FILENAME is blank.
     */
    private String file = null;
    private boolean stop = false;
    private String error = null;

    public ReadCCFCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    String write = LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL") + " ";
                    DeviceManager dm = ReadCCFCommand.this.getClientSession().getDeviceManager();
                    // OEM scan engines use CustomConfigurationFileOEM to produce the text, and
                    // other devices use CustomConfigurationFile; both receive the device manager
                    // and null.
                    String text = dm.isOemScanEngine() ? new CustomConfigurationFileOEM().getCCF(dm, null) : new CustomConfigurationFile().getCCF(dm, null);
                    FileUtil.writeEntireFile(ReadCCFCommand.this.file, text);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    error = ex.getMessage();
                }
                if (tc != null) {
                    tc.complete(ReadCCFCommand.this);
                }
                sendResponse();
            }

        };
        t.start();
    }

    @Override
    public void stopTask(final TaskComplete tc) {
        stop = true;
    }

    /**
     * Sends the final ACK or NACK with this command id, then calls RemoteUtil.removeCommand even
     * if sending failed.
     */
    private void sendResponse() {
        String rs = "<" + getCommandName() + ">\n"
                + "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
        if (error == null) {
            rs += "<ACK/>";
        } else {
            rs += "<NACK>" + error + "</NACK>";
        }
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
        try {
            String fileName = getValue("FILENAME");
            if (StringUtils.isNotBlank(fileName)) {
                this.file = fileName;
            }
            return getStandardImmediateResponse();
        } catch (Exception ex) {
            ex.printStackTrace();
            return getStandardImmediateResponseNack(ex.getMessage());
        }
    }
}
