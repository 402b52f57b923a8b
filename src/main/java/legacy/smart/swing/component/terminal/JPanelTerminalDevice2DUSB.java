package legacy.smart.swing.component.terminal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;

/**
 * Terminal panel for a device whose scan codes are polled by a background thread. The thread runs
 * from construction until stop() is called.
 */
public class JPanelTerminalDevice2DUSB extends JPanelTerminalAbstract {

    // device assegnato
    private DeviceManager deviceManager;

    public JPanelTerminalDevice2DUSB(DeviceManager deviceManager) {
        super(deviceManager.isMuseo());

        this.deviceManager = deviceManager;
        connection = deviceManager.getConnection();
        setLog();

        // setta il listener al cambiamento dello stato del device
        deviceManager.addPropertyChangeListener(
                "PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                        // Both the removal and the re-adding look up the connection from
                        // deviceManager at the time of the event.
                        removeLog();
                        setLog();
                    }
                });

        deviceManager.addPropertyChangeListener(
                "PROPERTY_DEVICE_CLOSE", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                        removeLog();
                    }
                });

        // The flag must be set before start(), or run() would skip the loop and go straight to the
        // closing commands.
        workerReadScanCodeGo = true;
        new WorkerReadScanCode().start(); // monitore perman. letture fatte
    }

    /**
     * Toglie al device il listener di questo frame per la visualizzazione del
     * log.
     */
    public void removeLog() {
        Connection connection = deviceManager.getConnection();
        connection.removeLogListener(logListener);
    }

    /**
     * setta al device il listener di questo frame per la visualizzazione del
     * log.
     */
    public void setLog() {
        Connection connection = deviceManager.getConnection();
        connection.addLogListener(logListener);
    }

    /**
     * True means the worker is not inside its loop. run() clears it on each pass and sets it again
     * only after the closing commands.
     */
    boolean workerReadScanCodeEnd = true;

    boolean workerReadScanCodeGo = false;

    /**
     * Worker per la lettura degli scan-code
     */
    public class WorkerReadScanCode extends Thread {

        public void run() {
            Connection connection = deviceManager.getConnection();
            try {
                // A failure in the opening exchange is only printed, and polling starts anyway.
                connection.sendReceive("$?@CONN");
                connection.sendBytes("$?@ENDA".getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            while (workerReadScanCodeGo) {
                try {
                    workerReadScanCodeEnd = false;

                    // Sincronizzazione con la lettura del device
                    synchronized (connection.getSynchronizedReader()) {
                        String rx = connection.sendReceive("$?@GETS");
                        if (rx.indexOf("DATA_READY") >= 0) {
                            final String code = connection.sendReceive("$?@GETDAT");
                            // The text is added on the event thread, as the log listener does.
                            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    addCodeString(code);
                                }
                            });
                        } else if (rx.indexOf("DISCONNECT") >= 0) {
                            // On a reported disconnect the same pair as at startup is sent again,
                            // and polling goes on.
                            connection.sendReceive("$?@CONN");
                            connection.sendBytes("$?@ENDA".getBytes());
                        }
                    }

                    // An exception earlier in the pass skips this sleep, so the next pass follows
                    // at once.
                    sleep(250); // x riprendere ogni 250ms
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                connection.sendBytes("$?@DISDA".getBytes()); // disconnessione device USB
                connection.sendBytes("$?@DISC".getBytes()); // disconnessione device USB
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            workerReadScanCodeEnd = true;
        }
    }


    /**
     * Blocks the caller, checking every 100 ms, until run() has sent the closing commands. If the
     * thread has not yet entered its loop, it returns at once.
     */
    public void stop() {
        workerReadScanCodeGo = false;
        while (!workerReadScanCodeEnd){
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        };
    }


}

//end of file
