/*
 * Starts a client session by giving it an id from a static counter and answering ACK with that id.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

/**
 * <SMART>
 * <INIT>
 * 1.0
 * </INIT>
 * </SMART>
 */

public class InitCommand extends RemoteCommand {
  protected static int lastsessionId = 0;

  public InitCommand(Document document) {
    super(document);
    // Every INIT that is built increases the counter, so the third INIT gives session id 3.
    lastsessionId++;
  }

  public String getImmediateResponse() {
    //creating new session id
    getClientSession().setSessionId(lastsessionId + "");
    String rs = "<INIT>\n<ACK/>\n<SESSIONID>\n" + getClientSession().getSessionId() + "</SESSIONID>\n</INIT>\n";
    return rs;
  }


}
