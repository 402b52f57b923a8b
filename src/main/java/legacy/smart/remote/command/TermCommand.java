/*
 * Replies to its command with the inherited standard immediate response and does nothing else.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class TermCommand extends RemoteCommand {

    public TermCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        return this.getStandardImmediateResponse();
    }
}
