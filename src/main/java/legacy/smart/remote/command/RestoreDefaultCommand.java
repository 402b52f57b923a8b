/*
 * Asks the session's device manager to run its RestoreDefault message and answers ACK. It answers
 * NACK with the exception text if that fails, or NACK saying no device is connected when the
 * session has none.
 */
package legacy.smart.remote.command;

import legacy.smart.hhr.device.DeviceManager;

import org.dom4j.Document;

public class RestoreDefaultCommand extends RemoteCommand {
  public RestoreDefaultCommand(Document document) {
    super(document);
  }
  public String getImmediateResponse(){
    DeviceManager dm=getClientSession().getDeviceManager();
    if (dm!=null){
      try {
        dm.execMessage("RestoreDefault");
        return getStandardImmediateResponse();
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return getStandardImmediateResponseNack(ex.getMessage());
      }
    }
    return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
  }
}
