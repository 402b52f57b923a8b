/*
 * Loads a 400x300 grey BMP built in memory into the image viewer and checks the detected format
 * and the display size after fitting and zooming. It also checks that the JPEG export keeps the
 * original width and that saving the file writes as many bytes as were loaded.
 */
package legacy.smart.swing.imagevisualizer;

import static org.junit.Assert.assertEquals;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageVisualizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensFitsZoomsAndSavesACapturedImage() throws Exception {
		BufferedImage grey = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				grey.getRaster().setSample(x, y, 0, (x + y) & 0xFF);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(grey, "bmp", bmp);

		ImageVisualizer iv = new ImageVisualizer(bmp.toByteArray());
		assertEquals("bmp", iv.getFormat());
		DisplayJAI display = iv.getDisplay();
		assertEquals(new Dimension(400, 300), display.getPreferredSize());

		// 400x300 into 200x200: the width limits, so half size
		iv.setFit(200, 200);
		assertEquals(new Dimension(200, 150), display.getPreferredSize());
		// zoom continues from the fitted scale
		iv.setZoom(1.5f);
		// The zoom applies to the fitted 200x150: 200*1.5 = 300 and 150*1.5 = 225.
		assertEquals(new Dimension(300, 225), display.getPreferredSize());

		File jpg = new File(tmp.getRoot(), "snapshot.jpg");
		iv.saveJpeg(jpg.getPath());
		// The JPEG has the image's own width of 400, not the zoomed display width of 300.
		assertEquals(400, ImageIO.read(jpg).getWidth());
		File copy = new File(tmp.getRoot(), "copy.bmp");
		iv.saveFile(copy.getPath());
		// The saved copy has exactly as many bytes as the BMP that was loaded.
		assertEquals(bmp.size(), copy.length());
	}
}
