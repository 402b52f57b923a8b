package legacy.smart.hhr.connection;

import legacy.smart.util.ProgressMonitorInterface;

/**
 * Offline connection that sends no command to the device
 *
 */
public class ConnectionOffline extends Connection {

    /**
     * ConnectionLine compares lines against this value to recognise the offline connection.
     */
    public static final String CONN_NAME = "OFFLINE";

    public ConnectionOffline() {
        connectionLine = CONN_NAME;
    }

    /**
     * open connection
     *
     * @throws Exception
     */
    @Override
    public void open() throws Exception {
    }

    /**
     * close connection
     */
    @Override
    public void close() {
    }

    /**
     * is open ?
     *
     * @return
     */
    @Override
    public boolean isOpen() {
        // Always reports open, so callers can go ahead without calling open().
        return true;
    }

    /**
     * get object connection
     *
     * @return
     */
    @Override
    public Object getConnection() {
        // There is no underlying connection object.
        return null;
    }

    /**
     * @return
     */
    @Override
    public String getConnName() {
        return CONN_NAME;
    }

    /**
     * has a parameter ?
     *
     * @return
     */
    @Override
    public boolean hasParameter() {
        return false;
    }

    /**
     * is usb com ?
     *
     * @return
     */
    @Override
    public boolean isUSBCOM() {
        return false;
    }

    /**
     * is usb bulk ?
     *
     * @return
     */
    @Override
    public boolean isUSB() {
        return false;
    }

    /**
     * is ethernet ?
     *
     * @return
     */
    @Override
    public boolean isEthernet() {
        return false;
    }

    /**
     * receive a buffer
     *
     * @return
     * @throws Exception
     */
    @Override
    public byte[] receive() throws Exception {
        // Returns an empty array, never null.
        return new byte[0];
    }

    /**
     * receive a buffer fast
     *
     * @return
     * @throws Exception
     */
    @Override
    public byte[] receiveFast() throws Exception {
        return new byte[0];
    }

    /**
     * receive an image coming from device
     *
     * @return
     * @throws Exception
     */
    @Override
    public byte[] receiveImage() throws Exception {
        return new byte[0];
    }

    /**
     * send bytes
     *
     * @param b
     * @throws Exception
     */
    @Override
    public void sendBytes(byte[] b) throws Exception {
        notifyLogEvent(b, RxTxLogEventListenerInterface.TX_LOG);
    }

    /**
     * send a command and wait a response
     *
     * @param cmd
     * @return
     * @throws Exception
     */
    @Override
    public String sendReceive(String cmd) throws Exception {
        // Encodes with the platform default charset. The reply is always empty.
        notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
        return "";
    }

    /**
     * send a command ans don't wait
     *
     * @param cmd
     * @throws Exception
     */
    @Override
    public void send(String cmd) throws Exception {
        notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
    }

    /**
     * send a command and wait a response within the timeout
     *
     * @param cmd
     * @param msecTimeout
     * @return
     * @throws Exception
     */
    @Override
    public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
        notifyLogEvent(cmd, RxTxLogEventListenerInterface.TX_LOG);
        byte[] b = new byte[0];
        return b;
    }

    /**
     * send a command to the xm1000A
     *
     * @param cmd
     * @return
     * @throws Exception
     */
    @Override
    public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception {
        // The progress monitor is not used.
        notifyLogEvent(cmd.getBytes(), RxTxLogEventListenerInterface.TX_LOG);
        log.debug("sendReceiveXM1K offline " + cmd);
        return new byte[0];
    }

    /**
     * clear Rx buffer
     *
     * @throws Exception
     */
    @Override
    public void clearRx(long msecTimeout) throws Exception {
    }

    /**
     * start for read laser xm1000A
     *
     * @throws Exception
     */
    @Override
    public void startXM1K() throws Exception {
    }

    /**
     * stop for read laser xm1000A
     *
     * @throws Exception
     */
    @Override
    public void stopXM1K() throws Exception {
    }
}
