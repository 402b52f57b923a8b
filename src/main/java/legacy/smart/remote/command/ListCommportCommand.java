/*
 * Lists the available ports as an asynchronous command. getImmediateResponse registers it and
 * answers ACK. startTask then collects the ports on a new thread, calls the completion callback,
 * sends the list and unregisters the command.
 */
package legacy.smart.remote.command;

import java.util.Arrays;
import java.util.Vector;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.dom4j.Document;

public class ListCommportCommand extends RemoteCommand {

  /**
   * Filled only by readCommPort; sendResponse writes each entry as one ITEM, in order.
   */
  private Vector ports = new Vector();

  public ListCommportCommand(Document document) {
    super(document);
  }

  public void startTask(final TaskComplete tc) {
    Thread t = new Thread() {
      public void run() {
        readCommPort();
        if (tc != null) {
          tc.complete(ListCommportCommand.this);
        }
        sendResponse();
      }
    };
    t.start();
  }

  /**
   * Collects the available ports, USB bulk included
   */
  private void readCommPort() {
    setNamedstatus("RUNNIG");
    HHRSerialUtility.clearPortList();
    ConnectionLine.readParamList();
    setPercentcomplete("50");
    //cerco unità usb
    System.out.println("test usb");
    // A detected USB device comes first as USB BULK. The serial names from
    // ConnectionLine.portNames follow, read only after clearPortList and readParamList have run.
    if (HHRUsb.USBExist()) {
      ports.add("USB BULK");
    }
    setPercentcomplete("75");
    ports.addAll(Arrays.asList(ConnectionLine.portNames));
    setPercentcomplete("100");
    setNamedstatus("COMPLETE");

  }

  private void sendResponse() {
    String rs = "<LISTCOMMPORTS>\n<COMMANDID>\n" + getId() + "</COMMANDID>\n";
    rs +="<LIST>\n";
    for (int i = 0; i < ports.size(); i++) {
      rs += "<ITEM>\n";
      rs += ports.get(i).toString();
      rs += "</ITEM>\n";
    }
    rs += "</LIST>\n";
    rs += "</LISTCOMMPORTS>";
    try {
      RemoteUtil.sendMessage(out, rs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    RemoteUtil.removeCommand(this);
  }

  protected String getImmediateResponse() {
    RemoteUtil.puCommand(this);
    return getStandardImmediateResponse();
  }
}
