/*
 * Acknowledges a stop request at once with an XML reply that wraps an ACK and this request's id in
 * an element named after the command.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class StopCommand extends RemoteCommand {

    public StopCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        String response = "<" + getCommandName() + ">\n"
                + "<ACK/>\n"
                + "<COMMANDID>\n" + this.idRequest + "</COMMANDID>\n"
                + "</" + getCommandName() + ">";
        return response;
    }

}
