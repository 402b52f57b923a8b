/*
 * Answers a status query by returning the status text of the command whose id equals idRequest, or
 * a fixed error status when no such command is found.
 */
package legacy.smart.remote.command;

import legacy.smart.remote.RemoteUtil;

import org.dom4j.Document;

public class StatusCommand extends RemoteCommand {

    public StatusCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteCommand rc = RemoteUtil.getCommandById(idRequest);
        if (rc != null) {
            return rc.getStatus();
        } else {
            // Unknown id: reports percent complete -1 and echoes the requested id back.
            String status = "<STATUS>\n"
                    + "<COMMANDID>\n" + idRequest + "</COMMANDID>\n"
                    + "<PERCENTCOMPLETE>\n-1\n</PERCENTCOMPLETE>\n"
                    + "<NAMEDSTATUS>\nCOMMANDID_ERRROR\n</NAMEDSTATUS>\n"
                    + "</STATUS>";
            return status;
        }
    }
}
