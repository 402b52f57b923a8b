/*
 * Answers an unrecognised request with a fixed WRONG reply holding a NACK, the getMessage text and
 * command id 0. The no-argument constructor allows building one without a document.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class WrongCommand extends RemoteCommand {

    public WrongCommand() {
    }

    public WrongCommand(Document document) {
        super(document);
    }

    @Override
    public String getMessage() {
        return "WONG COMMAND RECEIVED";
    }

    @Override
    public String getImmediateResponse() {
        String response = "<WRONG>\n"
                + "<NACK/>\n"
                + "<MESSAGE>\n" + getMessage() + "</MESSAGE>\n"
                + "<COMMANDID>\n0</COMMANDID>\n"
                + "</WRONG>";
        return response;
    }
}
