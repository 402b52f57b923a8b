/*
 * Scans the connection given in the request, stores the found device ids on the client session,
 * then connects the session to the first one that registers, answering ACK or NACK. No device is
 * picked by name: the CONFIGFILE value of the request serves as the configuration for each found
 * device in turn. searchDevice must run before the connect loop because it replaces the session's
 * device id list. Any exception from the scan yields NACK.
 */
package legacy.smart.remote.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

import org.dom4j.Document;

public class DirectConnectionCommand extends RemoteCommand {

  public DirectConnectionCommand(Document document) {
    super(document);
  }

  protected String getImmediateResponse() {
    boolean ok = false;
    try {
      HHRSerialUtility.clearPortList();

      searchDevice();


      if (getClientSession().getDeviceManager() == null) {

        Iterator it = getClientSession().getListDeviceId().iterator();
        while (it.hasNext()) {
          DeviceId deviceId = (DeviceId) it.next();
          String xml = null;

          // CONFIGFILE is read again for each device. When it is absent every device is skipped
          // and the answer is NACK.
          xml = getValue("CONFIGFILE");

          if (xml != null) {
            Device device = deviceId.getDevice();
            //Check if it isn't already connected
            {
              Iterator itl = DeviceManagerList.get().getDeviceManagerList().iterator();
              while (itl.hasNext()) {
                DeviceManager vsdm = (DeviceManager) itl.next();
                DeviceId did = vsdm.getDeviceId();
                // A device whose key already belongs to a registered manager stops the request
                // with NACK instead of trying the next device.
                if (did.getKey().equalsIgnoreCase(deviceId.getKey())) {
                  return getResponse(ok);
                }
              }
            }
            DeviceManager vsdm = new DeviceManager(device, xml);
            try {
              // If either read throws, the manager is removed again and the loop moves on to the
              // next device.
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
    catch (Exception x) {
      x.printStackTrace();
    }
    return getResponse(ok);

  }


  /**
   * Builds the session's device list by probing each requested connection line. It skips the ports
   * held by registered managers, except those whose port is OFFLINE. A port that yields devices
   * joins comUsed, so a later line for the same port is not probed again.
   */
  private void searchDevice() throws Exception {
    List lines = getConnectionLines();
    List listDevice = new ArrayList();
    List comUsed = new ArrayList();
    List deviceManagersList = DeviceManagerList.get().getDeviceManagerList();
    {
      Iterator it = deviceManagersList.iterator();
      while (it.hasNext()) {
        DeviceManager _deviceManager = (DeviceManager) it.next();
        String port = _deviceManager.getDevice().getDeviceId().getPortName();
        if (!port.equalsIgnoreCase("OFFLINE")) {
          comUsed.add(port);
        }
      }
    }

    //Search only on the ports not already in use
    Iterator it = lines.iterator();
    while (it.hasNext()) {
      try {
        Thread.sleep(250);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      String connectionLine = (String) it.next();
      String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
      if (!comUsed.contains(com)) {
        List listDeviceId = Connection.searchDevice(connectionLine);
        if (listDeviceId.size() > 0) {
          comUsed.add(com);
          listDevice.addAll(listDeviceId);
        }
      }
    }
    // The new list replaces the old one even when empty, so an empty scan leaves nothing to
    // connect.
    getClientSession().setListDeviceId(listDevice);
  }


  private String getResponse(boolean ok) {
    String response = "<" + getCommandName() + ">\n <";
    response += ok ? "ACK" : "NACK";
    response += "/>\n </" + getCommandName() + ">";
    return response;
  }


  /**
   * Turns the request into one connection line. A CONNECTION starting with COM gets the serial
   * values appended; anything else passes through unchanged. For example, COM3 with BAUD 9600,
   * PARITY NONE, DATABITS EIGHT and STOPBITS ONE gives RS232:COM3:9600:NONE:EIGHT:ONE.
   */
  protected List getConnectionLines() {
    List lines = new ArrayList();

    String conn = getValue("CONNECTION");
    String line;
    if (conn.startsWith("COM")) {
      line = "RS232:" + conn + ":"
          + getValue("BAUD") + ":"
          + getValue("PARITY") + ":"
          + getValue("DATABITS") + ":"
          + getValue("STOPBITS");
    }
    else {
      line = conn;
    }
    lines.add(line);
    return lines;
  }
}
