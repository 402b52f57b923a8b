/*
 * Runs a device search on a background thread so the request can be answered at once. startTask
 * collects the ports that known device managers already use, then probes each connection line from
 * getConnectionLines. It pauses between lines and skips ports that are already taken. The IDs it
 * finds are stored in the client session, and sendResponse later reads them back into an XML
 * reply. getImmediateResponse registers the command with RemoteUtil, and sendResponse removes it
 * once the reply has gone out.
 */
package legacy.smart.remote.command.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

public abstract class SearchCommand extends RemoteCommand {
    /**
     * Read by the scan loop before each connection line. It is set by stopTask, or by the loop
     * itself once a device is found and searchAll is false.
     */
    protected boolean stop = false;
    /**
     * When false, the scan ends after the first connection line that returns any device.
     */
    protected boolean searchAll = false;

    public SearchCommand(Document document) {
        super(document);
    }

    /**
     * Returns at once. The callback is notified only if the scan finishes without an exception,
     * but sendResponse runs in every case.
     */
    public void startTask(final TaskComplete tc) {
        Thread t = new Thread() {
            public void run() {
                try {
                    List lines = getConnectionLines();

                    setNamedstatus("RUNNIG");
                    setPercentcomplete("0");

                    List listDevice = new ArrayList();
                    List comUsed = new ArrayList();

                    // Ports held by existing device managers are marked as used so they are never
                    // probed. A manager reporting "OFFLINE" does not reserve a port.
                    List deviceManagersList = DeviceManagerList.get().getDeviceManagerList();
                    for (Iterator it = deviceManagersList.iterator(); it.hasNext();) {
                        DeviceManager _deviceManager = (DeviceManager) it.next();
                        String port = _deviceManager.getDevice().getDeviceId().getPortName();
                        if (!port.equalsIgnoreCase("OFFLINE"))
                            comUsed.add(port);
                    }

                    int maxCount = 60;
                    int count = 0;

                    for (Iterator it = lines.iterator(); it.hasNext()
                    && !stop; ) {
                        try {
                            // Waits 250 ms before each line. An interrupt is only printed, and the
                            // scan goes on.
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        String connectionLine = (String) it.next();
                        String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
                        // Each port is probed at most once. It is skipped if a manager holds it or
                        // if an earlier line on the same port already returned devices.
                        if (comUsed.contains(com))
                            continue;
                        List listDeviceId = Connection.searchDevice(connectionLine);
                        if (listDeviceId.size() > 0) {
                            comUsed.add(com);
                            listDevice.addAll(listDeviceId);
                            if (!searchAll)
                                stop = true;
                        }
                        if (count++ > count)
                            stop = true;
                        // count has already been incremented for this line, so after the tenth
                        // line the value is 0.6 * 10 = 6, reported as "6".
                        double prc = (maxCount / 100.0) * count;
                        setPercentcomplete(Math.round(prc) + "");
                    }
                    // Stored on the session because sendResponse builds the device list from the
                    // session, not from this local list.
                    getClientSession().setListDeviceId(listDevice);
                    setPercentcomplete("100");
                    setNamedstatus("COMPLETE");

                    if (tc != null)
                        tc.complete(SearchCommand.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                sendResponse();
            }
        };
        t.start();
    }

    /**
     * Returns connection-line strings in the format that ConnectionLine.getParameter and
     * Connection.searchDevice parse.
     */
    protected abstract List getConnectionLines();

    /**
     * Only raises the flag. The running scan exits before its next line and still stores its
     * results and sends the response.
     */
    public void stopTask(TaskComplete tc) {
        stop = true;
    }

    protected void sendResponse() {
        String rs = "<" + getCommandName() + ">\n" + "<COMMANDID>\n" + getId() + "</COMMANDID>\n" + "<DEVICELIST>\n" + "<LIST>\n";

        // Each device ID is written through its toString inside its own ITEM element.
        for (Iterator it = getClientSession().getListDeviceId().iterator(); it.hasNext();) {
            Object elem = it.next();
            rs += "<ITEM>\n" + elem + "</ITEM>\n";
        }
        rs += "</LIST>\n" + "</DEVICELIST>\n" +

                "</" + getCommandName() + ">\n";

        try {
            RemoteUtil.sendMessage(out, rs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Unregisters the command that getImmediateResponse registered, even when sending failed.
        RemoteUtil.removeCommand(this);
    }

    protected String getImmediateResponse() {
        // Registers the command before the immediate answer is returned, so it stays known to
        // RemoteUtil until the final response is sent.
        RemoteUtil.puCommand(this);
        return getStandardImmediateResponse();
    }

}
