/*
 * Replaces only getImage. The request goes out as a plain send and the answer is taken whole from
 * receiveImage, with no XModem session and no progress reports.
 */
package legacy.smart.hhr.readimage2D;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Image reading for MPX devices on USB-COM. The link is watched as in ReadImageTaskXModem1k; the
 * image is asked for with IMG_TX_CMD and then arrives raw, read until the line goes quiet.
 */
public class ReadImageTaskMPX extends ReadImageTaskXModem1k {

    static Logger log = LogManager.getLogger(ReadImageTaskMPX.class.getName());

    public ReadImageTaskMPX(Connection _connection, ImageReadyAction _imageReadyAction) {
        super(_connection, _imageReadyAction);
    }

    @Override
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {
        // monitor is unused, and no "$?@CONN" or "$?@DISC" surrounds the request.
        connection.send(IMG_TX_CMD);
        byte[] image = connection.receiveImage();
        log.debug("image read: " + image.length);
        return image;
    }
}
