/*
 * Forwards a raw command to the connected device and returns its reply asynchronously.
 * getImmediateResponse registers the command and, only when a device manager exists, stores
 * SENDSCANNERCOMMAND and answers ACK. startTask then sends it over the manager's connection on a
 * new thread and returns the reply in CDATA.
 */
package legacy.smart.remote.command;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.dom4j.Document;

public class ScannerCommand extends RemoteCommand {
  public ScannerCommand(Document document) {
    super(document);
  }


  String commandToExec = null;
  /**
   * Stays empty when there was no command or no device, or the exchange threw. The final message
   * then carries an empty CDATA.
   */
  String repsonse="";

  public void startTask(final TaskComplete tc) {
    Thread t = new Thread() {
      public void run() {
        // commandToExec is set only by getImmediateResponse, so a task started before it, or after
        // a NACK, sends nothing to the device.
        if (commandToExec!=null){
          DeviceManager dm=getClientSession().getDeviceManager();
          if (dm!=null){
            try {
              repsonse=dm.getConnection().sendReceive(commandToExec);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
        if (tc != null) {
          tc.complete(ScannerCommand.this);
        }
        sendResponse();
      }
    };
    t.start();
  }



  private void sendResponse() {
    String rs = "<"+getCommandName()+">\n<COMMANDID>\n" + getId() + "</COMMANDID>\n<RESPONSE>\n<![CDATA["+repsonse+"]]></RESPONSE>\n</"+getCommandName()+">";
    try {
      RemoteUtil.sendMessage(out, rs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    RemoteUtil.removeCommand(this);
  }


  /**
   * <SCANNER>
   * <COMMANDID>
   * 1
   * </COMMANDID>
   * <SENDSCANNERCOMMAND/>
   * </SCANNER>
   */
  protected String getImmediateResponse(){
    RemoteUtil.puCommand(this);
    DeviceManager dm=getClientSession().getDeviceManager();
    if (dm!=null){
      commandToExec = getValue("SENDSCANNERCOMMAND");
      return getStandardImmediateResponse();
    }
    return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
  }
}
