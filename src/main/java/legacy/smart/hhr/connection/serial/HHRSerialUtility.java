/*
 * Lists the serial ports that can actually be written to, caching the result until clearPortList
 * is called. getPortNames first closes every port held in HHRSerial.connectionInUse. On the first
 * call it then probes each port jssc reports by writing a carriage return from a timer thread, and
 * keeps the sorted names of the ports that succeed. Finally it reopens each in-use connection.
 * TxTask and WatchDogTxTask both open a port, write one byte 13, close it, and cancel themselves
 * after one run.
 */
package legacy.smart.hhr.connection.serial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHRSerialUtility {

    static Logger log = LogManager.getLogger(HHRSerialUtility.class.getName());
    static final String aladdinOwner = "barcode Scanner Configuration" + Math.random();
    private static List portList;

    /**
     * A failure is only logged; no result is kept, unlike TxTask.
     */
    public static class WatchDogTxTask extends TimerTask {

        SerialPort serialPort;

        public WatchDogTxTask(SerialPort serialPort) {
            this.serialPort = serialPort;
        }

        @Override
        public void run() {
            try {
                serialPort.openPort();
                serialPort.writeByte((byte) 13);
                serialPort.closePort();
            } catch (Exception ex) {
                log.error("debug:" + serialPort.getPortName() + ":WatchDogTxTask exception: " + ex);
            } finally {
                this.cancel();
            }
        }
    }

    public static class TxTask extends TimerTask {

        SerialPort serialPort;
        /**
         * end is set whether or not the write worked, so the poller stops waiting; ok tells
         * success.
         */
        boolean end = false;
        boolean ok = false;

        public TxTask(SerialPort port) {
            this.serialPort = port;
        }

        @Override
        public void run() {
            try {
                serialPort.openPort();
                serialPort.writeByte((byte) 13);
                serialPort.closePort();
                ok = true;
            } catch (Exception ex) {
                ok = false;
                log.error("debug:" + serialPort.getPortName() + ":TxTask exception: " + ex);
            } finally {
                end = true;
                this.cancel();
            }
        }
    }

    /**
     * Schedules the probe 1 ms later on a new Timer, then polls every 20 ms until it ends or 5 s
     * pass. A probe that is still running at the deadline, or an interrupt, returns ok as it
     * stands, which stays false unless the write finished.
     */
    private static boolean testVirtualCom(SerialPort port) {
        try {
            Timer timerTxTask = new Timer();
            TxTask txTask = new TxTask(port);
            timerTxTask.schedule(txTask, 1);

            long time = System.currentTimeMillis();
            while (System.currentTimeMillis() - time < 5000 && !txTask.end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            return txTask.ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * com ports
     *
     * @return
     * @throws SerialPortException
     * @throws Exception
     */
    public static String[] getPortNames() throws SerialPortException, Exception {
        // Open in-use ports are closed first so the probe below can open them; a failed close is
        // only logged.
        Map connectionInUse = HHRSerial.connectionInUse;
        for (Iterator it = connectionInUse.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            HHRSerial s = (HHRSerial) connectionInUse.get(key);
            boolean bResult;
            if (s.getSerialPort().isOpened()) {
                bResult = s.getSerialPort().closePort();
            } else {
                bResult = true;
            }
            if (!bResult) {
                log.error("debug: Port " + s.getConnectionLine() + " not closed!");
            }
        }

        // Probing runs once; later calls reuse portList until clearPortList resets it to null.
        if (portList == null) {
            portList = new ArrayList();
            String[] portNames = SerialPortList.getPortNames();
            for (int i = 0; i < portNames.length; i++) {
                log.debug("debug: portName[" + i + "] = " + portNames[i]);
                SerialPort serialPort = new SerialPort(portNames[i]);
                if (testVirtualCom(serialPort)) {
                    portList.add(portNames[i]);
                }
            }
        }

        // Plain string order, so COM10 sorts before COM2.
        Collections.sort(portList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String name1 = (String) o1;
                String name2 = (String) o2;
                return name1.compareTo(name2);
            }
        });
        String[] names = new String[portList.size()];
        int idx = 0;
        for (Iterator i = portList.iterator(); i.hasNext();) {
            String portName = (String) i.next();
            names[idx++] = portName;
        }

        // Iterates a copy of the keys because entries are removed from the map inside the loop. A
        // connection whose reopen returns false is dropped, and one that reopens is then closed.
        // An exception leaves the entry in place and is logged.
        Set keyset = new HashSet(connectionInUse.keySet());
        for (Iterator it = keyset.iterator(); it.hasNext();) {
            Object key = it.next();
            HHRSerial s = (HHRSerial) connectionInUse.get(key);
            try {
                if (!s.reopen()) {
                    connectionInUse.remove(key);
                } else {
                    s.close();
                }
            } catch (Exception e) {
                log.debug("Exception during the reopen of the PORT. HHRSerialUtility -> getPortNames(). " + e.toString());
            }

        }
        return names;

    }

    /**
     * Forces the next getPortNames call to probe all ports again.
     */
    public static void clearPortList() {
        portList = null;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        System.exit(0);
    }
}
