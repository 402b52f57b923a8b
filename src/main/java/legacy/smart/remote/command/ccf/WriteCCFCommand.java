/*
 * Writes a custom configuration file to the client session's device one command at a time.
 * getImmediateResponse stores FILENAME and answers at once. startTask reads the file on a new
 * thread and splits it with MuseoTexUtil.getCmdList. It sends each command after
 * device.enterConfig, then sends $r02 and calls dm.readBack, and reports through sendResponse.
 * stopTask sets a flag that is checked between commands.
 */
package legacy.smart.remote.command.ccf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MuseoTexUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class WriteCCFCommand extends RemoteCommand {

    private String file = null;
    private boolean stop = false;
    private String error = null;

    public WriteCCFCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc) {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    String write = LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL") + " ";
                    DeviceManager dm = WriteCCFCommand.this.getClientSession().getDeviceManager();
                    // A device that is not a DeviceMuseo makes this cast throw, which ends as a
                    // NACK with the exception message.
                    DeviceMuseo device = (DeviceMuseo) dm.getDevice();
                    String ccf = FileUtil.readFully(WriteCCFCommand.this.file);
                    List cmdListError = new ArrayList();
                    List cmdList = MuseoTexUtil.getCmdList(ccf);
                    // A null or empty command list skips config mode, the final $r02 and readBack,
                    // and the reply is an ACK.
                    if (cmdList != null && cmdList.size() > 0) {
                        device.enterConfig();
                        // Pause between commands in milliseconds: 1000 unless ARes "waitCCF"
                        // parses as an int, and a missing or non-numeric value keeps 1000.
                        int waitCCF = 1000;
                        try {
                            waitCCF = Integer.parseInt(ARes.getString("waitCCF"));
                        } catch (Exception e) {
                        }
                        log.debug("waitCCF timeout: " + waitCCF);
                        for (Iterator it = cmdList.iterator(); it.hasNext();) {
                            String cmd = (String) it.next();
                            log.debug(write + cmd);
                            String response = device.sendReceive(cmd);
                            // A reply not starting with $> counts as failure: error records the
                            // command and reply, and the loop stops with later commands unsent.
                            if (!response.startsWith("$>")) {
                                error = "error on " + cmd + ": " + response;
                                cmdListError.add(cmd + ": " + response);
                                break;
                            } else {
                                // Stop is checked only after a successful command, so the command
                                // in flight always finishes. With three commands and a stop during
                                // the first send, the loop ends before the second.
                                if (stop) {
                                    error = "stop request by client";
                                    break;
                                } else {
                                    Thread.sleep(waitCCF);
                                }
                            }
                        }
                        // Runs after the loop whether it completed, failed or was stopped, so
                        // every run that entered config mode sends $r02 and reads back.
                        log.debug(write + "$r02");
                        device.sendReceive("$r02");
                        dm.readBack();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    error = ex.getMessage();
                }
                if (tc != null) {
                    tc.complete(WriteCCFCommand.this);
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
     * Sends ACK, or NACK with the error text, for this command id, then calls
     * RemoteUtil.removeCommand even if sending failed.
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
