/*
 * Wraps a native USB bulk device as a Connection and keeps one shared instance of it. Every
 * command goes through parseLog under the reader lock. parseLog picks a native timeout from the
 * command text, calls USBport.parse and then restores the default timeout. The reply bytes come
 * straight back from that parse call, so the receive methods have nothing buffered to return.
 * USBExist probes the live instance on Windows, or else opens and closes the device once. end
 * closes the device and clears the shared instance, so the next getHHRUsb builds a new one.
 */
package legacy.smart.hhr.connection.usb;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.Os;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHRUsb extends Connection {

    static Logger log = LogManager.getLogger(HHRUsb.class.getName());

    USBport hw;
    /**
     * Lock shared by sendReceive, send and sendReceiveXM1K, so a command's timeout change, parse
     * call and timeout reset run without another command in between.
     */
    private Object reader = new Object();

	public static final String CONN_NAME = "USB BULK";

	public static final String DEVICE_NAME = "DLBulkUsb";

    private static HHRUsb hhrUsb;

    /**
     * Returns false off Windows, and also when anything thrown during the probe is swallowed.
     */
    public static boolean USBExist() {
        boolean ris = false;
        try {
            if (Os.isOs("windows", null, null, null)) {
                if (hhrUsb != null) {
                    try {
                        // A non-blank reply to this query is enough to report the existing
                        // instance as present.
                        String ret = hhrUsb.sendReceive("$?$0");
                        if (StringUtils.isNotBlank(ret)) {
                            return true;
                        }
                    } catch (Exception e) {

                    }
                }
                // Dropping the shared instance makes the next getHHRUsb open the device afresh.
                hhrUsb = null;
                USBport hw = new USBport();
                ris = hw.openDevice(DEVICE_NAME);
                // Only the result of openDevice is kept, and the probe handle is closed straight
                // away.
                hw.closeDevice();
            }
        } catch (Throwable e) {
        }
        return ris;
    }

    /**
     * Creates the instance on first use, or after end or USBExist has cleared it.
     */
    public static HHRUsb getHHRUsb() throws Exception {
        if (hhrUsb == null) hhrUsb = new HHRUsb();
        return hhrUsb;
    }

    private HHRUsb() throws Exception {
        hw = new USBport();
        hw.openDevice(DEVICE_NAME);
        open();
        log.debug("create " + CONN_NAME);
    }

    public boolean isOpen() {
        return true;
    }

    public void open() throws Exception {
        log.debug("open " + CONN_NAME);
    }

    public Object getConnection() {
        return hw;
    }

    public void end() {
        hw.closeDevice();
        hhrUsb = null;
    }

    public void close() {
        log.debug("close USB");
    }

    public String getConnName() {
        return CONN_NAME;
    }

    /**
     * Sent bytes are reported to notifyLogEvent with 1 and the reply with 0, around a native parse
     * call that blocks up to the chosen timeout.
     */
    private byte[] parseLog(String cmd) throws Exception {
        cmd = cmd.trim();
        notifyLogEvent(cmd.getBytes(), 1);

        // programming commands get a shorter timeout
        boolean progCmd = cmd.indexOf("$+")>=0 && cmd.indexOf("$-")>2;
        if (! progCmd) progCmd = cmd.startsWith("$?") && ! cmd.startsWith("$?@");
        if (progCmd) {
            hw.setTimeout(1000);
        }
        else {
            hw.setTimeout(5000);
        }

        long time = System.currentTimeMillis();
        byte[] b = hw.parse(cmd);
        time = System.currentTimeMillis() - time;
        log.debug("ms. " + time + " for " + cmd + ", tmo: " + hw.getTimeout());

        // Puts the default back so a later command does not inherit the short timeout.
        hw.setTimeout(5000);

        notifyLogEvent(b, 0);
        return b;
    }

	/**
	 * msecTimeout is ignored, because the timeout comes from the command text. This overload takes
	 * the reader lock like the other commands.
	 */
	public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
		synchronized (reader) {
			return parseLog(new String(cmd));
		}
	}

    /**
     * One shared empty array, returned by every receive variant.
     */
    private byte[] nullRx = new byte[0];
    public byte[] receive() throws Exception {return nullRx;}
    public byte[] receiveFast()  throws Exception {return nullRx;}
	public byte[] receiveImage() throws Exception {return nullRx;}

	/**
	 * The bytes become a String in the platform default charset, and the reply is discarded.
	 */
	public void sendBytes(byte[] b) throws Exception {
        send(new String(b));
    }

	public void clearRx(long msecTimeout) throws Exception {}

    public String sendReceive(String cmd) throws Exception {
        synchronized (reader) {
            byte[] b = parseLog(cmd);
            return new String(b);
        }
    }

    public void send(String cmd) throws Exception {
        synchronized (reader) {
            parseLog(cmd);
        }
    }

    public void startXM1K() throws Exception {
    }

    public void stopXM1K() throws Exception {
    }

    /**
     * Goes through the same locked parse path and returns the raw reply bytes.
     */
    public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor)
            throws Exception {
        byte[] b = new byte[0];
        synchronized (reader) {
            b = parseLog(cmd);
        }
        return b;
    }

    public boolean hasParameter() {
        return false;
    }

    public boolean isUSBCOM() {
        return false;
    }

    public boolean isEthernet() { return false; }

    public boolean isUSB() {
        return true;
    }

    public String toString() {
        return DEVICE_NAME;
    }

    private void readScanCode() {
    }

	public static void main(String[] args) throws Exception {
        Connection connection = null;
        if (USBExist()) connection = getHHRUsb();
        System.out.println(connection);
	}
}
