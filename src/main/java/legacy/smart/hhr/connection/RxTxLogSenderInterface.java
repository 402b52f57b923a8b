/*
 * Source of RX/TX log events, where listeners register or unregister and logging can be suspended
 * or resumed.
 */
package legacy.smart.hhr.connection;

public interface RxTxLogSenderInterface {

    public abstract void addLogListener(RxTxLogEventListenerInterface listener);

    public abstract void removeLogListener(RxTxLogEventListenerInterface listener);

    /**
     * suspend log
     *
     * @param suspend
     */
    public abstract void suspendLog(boolean suspend);
}
