/*
 * Disconnects the client session and answers ACK when its disconnect call returns true, otherwise
 * NACK.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class DisconnectCommand extends RemoteCommand {
  public DisconnectCommand(Document document) {
    super(document);
  }
  public String getImmediateResponse() {
    String r = getClientSession().disconnect() ? "ACK" : "NACK";
    String response = "<" + getCommandName() + ">\n <" + r + " />\n </" + getCommandName() + ">";
    return response;
  }

}
