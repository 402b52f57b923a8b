/*
 * Attaches the client session to a device found by an earlier scan, chosen by the DEVICENAME of
 * the request, and answers ACK or NACK. The session's device id list must already be filled. A
 * session that already holds a device manager, a name with no match, a match whose xml is null, or
 * a key already held by a registered manager all give NACK. On success the new manager is
 * registered globally, loads its configuration and parameters, and becomes the session's manager.
 */
package legacy.smart.remote.command;

import java.util.Iterator;

import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

import org.dom4j.Document;

public class ConnectCommand extends RemoteCommand {

  public ConnectCommand(Document document) {
    super(document);
  }

  /**
   * <CONNECT>
   * <COMMANDID>
   * 1
   * </COMMANDID>
   * <DEVICENAME>
   * Capture - SN:104113P2420017
   * </DEVICENAME>
   * <BAUD>
   * 9600
   * </BAUD>
   * <PARITY>
   * NONE
   * </PARITY>
   * <DATABITS>
   * EIGHT
   * </DATABITS>
   * <STOPBITS>
   * ONE
   * </STOPBITS>
   * </CONNECT>
   */
  public String getImmediateResponse() {
    boolean ok = false;
    if (getClientSession().getDeviceManager() == null) {
      {
        String deviceName = getValue("DEVICENAME");
        Iterator it = getClientSession().getListDeviceId().iterator();
        while (it.hasNext()) {
          DeviceId deviceId = (DeviceId) it.next();
          if (deviceId.getName().equals(deviceName)) {
            String xml = deviceId.getXml();
            if (xml != null) {
              Device device = deviceId.getDevice();
              //Check if it isn't already connected
              {
                Iterator itl = DeviceManagerList.get().getDeviceManagerList().iterator();
                while (itl.hasNext()) {
                  DeviceManager vsdm = (DeviceManager) itl.next();
                  DeviceId did = vsdm.getDeviceId();
                  // Keys compare ignoring case, so a device already owned by any registered
                  // manager ends the whole request with NACK.
                  if (did.getKey().equalsIgnoreCase(deviceId.getKey())) {
                    return getResponse(ok);
                  }
                }
              }
              DeviceManager vsdm = new DeviceManager(device, xml);
              try {
                // Registration comes before the reads so that a failure in readConfiguration or
                // readAllParam can be undone by removing the manager. After a failed read, or a
                // refused insert, the loop goes on to the next id.
                boolean insert = DeviceManagerList.get().addDeviceManager(vsdm);
                if (insert) {
                  vsdm.readConfiguration();
                  vsdm.readAllParam();
                  getClientSession().setDeviceManager(vsdm);
                  ok = true;
                  return getResponse(ok);
                }
              }
              catch (Exception ex) {
                DeviceManagerList.get().removeDeviceManger(vsdm);
                ex.printStackTrace();
              }
            }
          }
        }

      }
    }
    return getResponse(ok);
  }

  private String getResponse(boolean ok) {
    String response = "<" + getCommandName() + ">\n <";
    response += ok ? "ACK" : "NACK";
    response += "/>\n </" + getCommandName() + ">";
    return response;
  }
}
