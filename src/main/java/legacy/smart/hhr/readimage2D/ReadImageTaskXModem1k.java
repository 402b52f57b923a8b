/*
 * Splits the work between a background reader thread, which only scans incoming text for the
 * image-ready marker, and getImage, which pulls the image in an XModem-1K session. startRead and
 * stopRead bracket the watch and suspend connection logging during it. readingImageGo is the only
 * state the threads share; it is volatile so the loop sees stopRead's change.
 */
package legacy.smart.hhr.readimage2D;

import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Image reading for 2D devices that are not museo. A reader thread watches the link for the
 * image-ready announcement ("$i", the same marker museo devices use) that the device sends after
 * it acquired an image (for example after a preset command "$?#A0".."$?#A3"), and then calls
 * imageReady(). The receiver fetches the image with getImage, which runs an XModem-1K session:
 * "$?@CONN", the transfer command IMG_TX_CMD sent by XModem, the image received by XModem,
 * "$?@DISC".
 */
public class ReadImageTaskXModem1k implements ReadImageTask {

    static Logger log = LogManager.getLogger(ReadImageTaskXModem1k.class.getName());

    /**
     * Asks the device for the last image it acquired.
     */
    public static final String IMG_TX_CMD = "$?#F0";

    protected final Connection connection;
    private final ImageReadyAction imageReadyAction;
    /**
     * Checked at the top of every loop turn, so clearing it ends the thread after at most one read
     * or one 200 ms sleep.
     */
    private volatile boolean readingImageGo = false;
    private Thread reader = null;

    public ReadImageTaskXModem1k(Connection _connection, ImageReadyAction _imageReadyAction) {
        this.connection = _connection;
        this.imageReadyAction = _imageReadyAction;
    }

    @Override
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {
        monitor = SafeMonitor.getSafeMonitor(monitor);
        connection.startXM1K();
        try {
            return connection.sendReceiveXM1K(IMG_TX_CMD, monitor);
        } finally {
            // In finally, so the connection leaves XModem mode even when the transfer throws.
            connection.stopXM1K();
        }
    }

    @Override
    public void sendCommand(String cmd) {
        try {
            connection.send(cmd);
        } catch (Exception ex) {
            log.error("send " + cmd, ex);
        }
    }

    /**
     * imageReady runs on the reader thread, so the image is fetched while the watch is paused.
     */
    @Override
    public void startRead() throws Exception {
        // Logging stays suspended until stopRead.
        connection.suspendLog(true);
        readingImageGo = true;
        reader = new Thread("ReadImageTask") {

            @Override
            public void run() {
                String rx = "";
                while (readingImageGo) {
                    try {
                        byte[] b = connection.receive();
                        if (b == null || b.length == 0) {
                            // With nothing received, waits 200 ms instead of spinning.
                            Thread.sleep(200);
                            continue;
                        }
                        // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or
                        // merged.
                        rx += new String(b, StandardCharsets.ISO_8859_1);
                        // Without a match only the last character is kept, enough to find a marker
                        // split after its first character, e.g. "…$" then "i…".
                        if (rx.contains(ReadImageTaskMuseo.IMG_RDY_MSG)) {
                            // Emptied so the same marker triggers imageReady only once.
                            rx = "";
                            log.debug("image ready");
                            imageReadyAction.imageReady();
                        } else {
                            // keeps a '$' that may start the marker in the next read
                            rx = rx.substring(rx.length() - 1);
                        }
                    } catch (Exception ex) {
                        // An error is logged and the loop waits 200 ms and continues; only an
                        // interrupt during that wait ends the thread.
                        log.error("reading image", ex);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }
        };
        reader.start();
    }

    @Override
    public void stopRead() throws Exception {
        readingImageGo = false;
        if (reader != null) {
            // Waits at most 5 s for the thread; logging resumes even if the thread is still
            // running.
            reader.join(5000);
        }
        connection.suspendLog(false);
    }
}
