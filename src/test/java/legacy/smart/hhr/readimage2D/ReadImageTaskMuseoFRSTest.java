/*
 * Captures one image from an FRS device through ReadImageTaskMuseo, against an FrsServicePort on a
 * free TCP port. searchDevice identifies the port, and the DeviceFRS from that id supplies the
 * connection. An ImageReadyAction that keeps only the bytes given to addImage collects the result.
 * startFRSCapture takes a JDialog, which is why a display is needed.
 */
package legacy.smart.hhr.readimage2D;

import static org.junit.Assert.assertEquals;

import com.belnozo.model.device.DeviceFRS;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;

import org.junit.Test;

import standin.FrsServicePort;

/** FRS image capture through the image task, against the stand-in over TCP. Needs a display. */
public class ReadImageTaskMuseoFRSTest {

	@Test
	public void capturedImageReachesTheReceiver() throws Exception {
		FrsServicePort port = FrsServicePort.start("-def", ConfigRepository.get()
				.getDeviceByNameAndSwRelease("FRS SCANNER", "APPL-01.00").getXml(), "-tcp", "0");
		try {
			DeviceId id = (DeviceId) Connection.searchDevice("ETHERNET:127.0.0.1:" + port.getTcpPort()).get(0);
			DeviceFRS device = (DeviceFRS) id.getDevice();
			// A copy-on-write list, so additions made from another thread are seen by the test
			// thread.
			List<byte[]> images = new CopyOnWriteArrayList<>();
			ReadImageTaskMuseo task = new ReadImageTaskMuseo(device.getConnection(), new ImageReadyAction() {
				public void imageReady() {}
				public void addImage(byte[] data, ReadImageTaskMuseo.ImageInfo imageInfo) { images.add(data); }
				public void updateVideoImage(Image imageToShow) {}
				public void errorHandling(String errMsg) {}
			});
			task.setDeviceFRS(device);
			task.setImageFormat("04");
			task.startFRSCapture(new JDialog());
			task.stopRead();
			// The count is checked right after stopRead, so the image must have reached addImage
			// by then. Its decoded width must match the width FrsServicePort sends.
			assertEquals(1, images.size());
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(images.get(0)));
			assertEquals(FrsServicePort.IMAGE_WIDTH, image.getWidth());
		} finally {
			port.close();
		}
	}
}
