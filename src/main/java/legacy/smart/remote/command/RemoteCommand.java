/*
 * Base for the XML commands exchanged with a remote client. The constructor numbers each command
 * from a static counter and keeps the client's COMMANDID when present. It also names the command
 * after the first child of the root, so SMART wrapping INIT gives INIT. Subclasses build their
 * replies from that name and id. The session must be set before getImmediateResponse and the
 * writer before sendImmediateResponse, since both are read there.
 */
package legacy.smart.remote.command;

import java.io.BufferedReader;
import java.io.PrintWriter;

import legacy.smart.remote.ClientSession;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class RemoteCommand {

  protected static Logger log=LogManager.getLogger("RemoteCommand");
  /**
   * Shared by all instances and raised in the constructor, so the first command built gets id 1.
   */
  public static int idLast = 0;

  protected  String id;

  /**
   * Request sent from client as identification of command
   */
  protected  String idRequest;

  //Name of command <GETINFO>
  protected String commandName = "";

  protected Document document;
  protected PrintWriter out = null;
  protected BufferedReader in = null;
  protected ClientSession clientSession;

  /**
   * Both stay null until a task sets them, so getStatus prints null before then.
   */
  private String percentcomplete;
  private String namedstatus;


  /**
   * Leaves document null and commandName empty; getValue and getMessage need a document.
   */
  public RemoteCommand() {

  }


  public RemoteCommand(Document document) {
    this.document = document;
    idLast++;
    this.id = idLast + "";
    // A blank or missing COMMANDID leaves idRequest null; the client's id is kept apart from the
    // server-side id.
    String cid = getValue("COMMANDID");
    if (StringUtils.isNotBlank(cid)) {
      this.idRequest = cid;
    }
    Element root = document.getRootElement();
    // The root must have a child element. Its qualified name becomes the command name used in
    // every reply.
    Element element = root.elementIterator().next();
    commandName = element.getQualifiedName();
  }

  public String getMessage() {
    String text=document.asXML();
    return text;
  }

  public void setIO(BufferedReader in, PrintWriter out) {
    this.out = out;
    this.in = in;
  }
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getIdRequest() {
      return idRequest;
    }

    public void setIdRequest(String statusRequest) {
      this.idRequest = statusRequest;
    }



  /**
   * Returns the trimmed text of the first matching element anywhere in the document, found by an
   * XPath descendant search, or null when none exists. The name goes into the path as given.
   */
  public String getValue(String element){
    Node node = document.selectSingleNode("//"+element);
    if (node!=null){
      String t=node.getText();
      return t.trim();
    }
    return null;
  }


  /**
   * Like getValue, but returns the node's markup untrimmed.
   */
  public String getXMLValue(String element){
    Node node = document.selectSingleNode("//"+element);
    if (node!=null){
      String t=node.asXML();
      return t;
    }
    return null;
  }

  /**
   * Return attribute value
   *
   * @param element Element path, searched anywhere in the document
   * @param attrib attribute to return
   * @return Value of attribute or null
   */

  public String getAtrribValue(String element, String attrib){
    Node node = document.selectSingleNode("//"+element);
    if (node!=null){
      // valueOf on a missing attribute gives an empty string, so null means only that the element
      // is missing.
      return node.valueOf("@"+attrib).trim();
    }
    return null;
  }

  public String toString(){
    return getMessage();
  }

  /**
   *
   * @return Standard response
   */
  abstract protected String getImmediateResponse();

  /**
   *
   * <COMMANDNAME>
   * <ACK/>
   * <COMMANDID>
   * commandId
   * </COMMANDID>
   * </COMMANDNAME>
   */
  protected String getStandardImmediateResponse(){
    String response = "<" + getCommandName() + ">\n<ACK/>\n<COMMANDID>\n" + getId() + "</COMMANDID>\n</" + getCommandName() +
        ">";
    return response;
  }
 /**
  *
  * <COMMANDNAME>
  * <NACK/>
  * <MESSAGE>
  * <![CDATA[..]]>
  * <COMMANDID>
  * commandId
  * </COMMANDID>
  * </COMMANDNAME>
  */
 protected String getStandardImmediateResponseNack(String message){
   String response = "<" + getCommandName() + ">\n<NACK/>\n<MESSAGE>\n<![CDATA["+message+"]]></MESSAGE>\n<COMMANDID>\n" + getId() + "</COMMANDID>\n</" + getCommandName() +
       ">";
   return response;
 }

  /**
   * Any registration done inside getImmediateResponse happens here; setIO must have supplied out
   * first.
   */
  public void sendImmediateResponse() throws Exception{
    RemoteUtil.sendMessage(out,getImmediateResponse());
  }

  public String getStatus() {
    String status = "<STATUS>\n" +
        "<COMMANDID>\n" + getId() + "</COMMANDID>\n" +
        "<PERCENTCOMPLETE>\n" +getPercentcomplete()+ "</PERCENTCOMPLETE>\n" +
        "<NAMEDSTATUS>\n" + getNamedstatus() + "</NAMEDSTATUS>\n" +
        "</STATUS>";
    return status;
  }


  /**
   * Empty by default; asynchronous commands override startTask and stopTask.
   */
  public void startTask(TaskComplete tc ){
}

  public void stopTask(TaskComplete tc ){
}

  public String getPercentcomplete() {
    return percentcomplete;
  }

  public void setPercentcomplete(String percentcomplete) {
    this.percentcomplete = percentcomplete;
  }

  public String getNamedstatus() {
    return namedstatus;
  }

  public void setNamedstatus(String namedstatus) {
    this.namedstatus = namedstatus;
  }

  public String getCommandName() {
    return commandName;
  }

  public void setCommandName(String commandName) {
    this.commandName = commandName;
  }

  public ClientSession getClientSession() {
    return clientSession;
  }

  public void setClientSession(ClientSession clientSession) {
    this.clientSession = clientSession;
  }


}
