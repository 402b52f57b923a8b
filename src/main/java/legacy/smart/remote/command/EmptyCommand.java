/*
 * A command whose immediate response is always an empty string. The no-argument constructor leaves
 * the document unset.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class EmptyCommand extends RemoteCommand {
  public EmptyCommand() {
  }
  public EmptyCommand(Document document) {
    super(document);
  }
  protected String getImmediateResponse() {
    return "";
  }
}
