package legacy.smart.hhr.readimage2D;

import java.awt.Image;

/**
 * Callback of an image read task. The task calls it from its reader thread.
 */
public interface ImageReadyAction {

    /**
     * The device announced an image; the receiver fetches it with ReadImageTask.getImage.
     */
    public void imageReady();

    /**
     * A complete image (full resolution or sequence) with its description.
     */
    public void addImage(byte[] data, ReadImageTaskMuseo.ImageInfo imageInfo);

    /**
     * A decoded preview image while video is on.
     */
    public void updateVideoImage(Image imageToShow);

    /**
     * An error while an image was being received.
     */
    public void errorHandling(String errMsg);
}
