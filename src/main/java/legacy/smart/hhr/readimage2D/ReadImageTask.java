/*
 * Contract for image readers: callers bracket watching with startRead and stopRead, and call
 * getImage once an image is announced.
 */
package legacy.smart.hhr.readimage2D;

import legacy.smart.util.ProgressMonitorInterface;

/**
 * Reads images from a device connection. startRead begins watching the link, stopRead ends it.
 */
public interface ReadImageTask {

    /**
     * Returns the raw image bytes; monitor can report transfer progress.
     */
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception;

    public void sendCommand(String cmd);

    public void startRead() throws Exception;

    public void stopRead() throws Exception;
}
