/*
 * Receives each logged byte buffer with its direction: receive, transmit or free receive.
 */
package legacy.smart.hhr.connection;

public interface RxTxLogEventListenerInterface {

    public static final int RX_LOG = 0;
    public static final int TX_LOG = 1;
    public static final int RX_FREE_LOG = 2;

    public void log(byte[] buf, int direction);
}
