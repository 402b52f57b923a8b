/*
 * Answers a bye request with the standard ACK carrying this command's id.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class ByeCommand extends RemoteCommand {


  public ByeCommand(Document document) {
    super(document);
  }

  public String getImmediateResponse() {
    return getStandardImmediateResponse();
  }
}
