/*
 * Emails the device configuration. getImmediateResponse registers the command and stores the
 * recipient, subject and message from the request. It also builds a ConfigurationRW for the
 * session's DeviceManager. startTask then, on a worker thread, reads the sender name, sender
 * address and SMTP host from AppPreference, each defaulting to empty. It passes these with the
 * stored fields to rw.sendEmail. The reply always carries COMPLETE, whether or not sending
 * succeeded, and the command is deregistered afterwards.
 */
package legacy.smart.remote.command.cfg;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.swing.util.AppPreference;

import org.dom4j.Document;

public class SendCfgCommand extends RemoteCommand {

    /**
     * These three fields are set in getImmediateResponse and read later by the worker thread.
     */
    private String to = "";
    private String subject = "";
    private String msg = "";
    /**
     * Null when getImmediateResponse failed.
     */
    private ConfigurationRW rw;

    public SendCfgCommand(Document document) {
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
                        AppPreference pref = AppPreference.get();
                        String fromName = pref.getProperty("sendMail.fromName", "");
                        String fromEmail = pref.getProperty("sendMail.fromEmail", "");
                        String smtp = pref.getProperty("sendMail.smtp", "");
                        // Failures are only printed; the worker still calls the callback and sends
                        // COMPLETE.
                        rw.sendEmail(fromEmail, fromName, subject, to, "", smtp, msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (tc != null) {
                    tc.complete(SendCfgCommand.this);
                }
                sendResponse();
            }
        };
        t.start();
    }

    private void sendResponse() {
        String rs = "<" + getCommandName() + ">\n";
        rs += "<COMMANDID>\n" + getId() + "</COMMANDID>\n";
        // The reply carries no content or status beyond COMPLETE.
        rs += "<COMPLETE/>\n";
        rs += "</" + getCommandName() + ">";
        try {
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Deregistered even when the send throws.
        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                to = getValue("EMAILADDRESS");
                subject = getValue("SUBJECT");
                msg = getValue("MESSAGE");
                rw = new ConfigurationRW(dm);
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
