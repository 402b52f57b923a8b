/*
 * Stand-in for the JAI class of the same name (the library is not available from a registry).
 * JAI.create runs the operations the image viewer uses, at once, with ImageIO and Java2D:
 *   "ImageRead" (File)                      reads the image
 *   "scale"     (ParameterBlockJAI: source, "xScale", "yScale", "interpolation")
 *   "filestore" (source, file name, format) writes the image with the ImageIO writer of that format
 * Operation names are not case sensitive.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class JAI {

	public static RenderedOp create(String opName, Object param) {
		if (!opName.equalsIgnoreCase("ImageRead")) {
			throw new IllegalArgumentException("operation " + opName);
		}
		File file = (File) param;
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new IllegalArgumentException("no image reader for " + file);
			}
			return new RenderedOp(image);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static RenderedOp create(String opName, ParameterBlockJAI pb) {
		if (!opName.equalsIgnoreCase("scale")) {
			throw new IllegalArgumentException("operation " + opName);
		}
		// The source must be a RenderedOp here, else a ClassCastException; JAI takes any
		// RenderedImage as a source.
		BufferedImage src = ((RenderedOp) pb.getSource(0)).getAsBufferedImage();
		float xScale = ((Number) pb.getObjectParameter("xScale")).floatValue();
		float yScale = ((Number) pb.getObjectParameter("yScale")).floatValue();
		Interpolation interpolation = (Interpolation) pb.getObjectParameter("interpolation");
		int w = Math.max(1, Math.round(src.getWidth() * xScale));
		int h = Math.max(1, Math.round(src.getHeight() * yScale));
		BufferedImage dst = new BufferedImage(w, h,
				src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		if (interpolation != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation.getRenderingHint());
		}
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return new RenderedOp(dst);
	}

	public static RenderedOp create(String opName, RenderedOp src, Object param1, Object param2) {
		if (!opName.equalsIgnoreCase("filestore")) {
			throw new IllegalArgumentException("operation " + opName);
		}
		try {
			if (!ImageIO.write(src.getAsBufferedImage(), (String) param2, new File((String) param1))) {
				throw new IllegalArgumentException("no " + param2 + " writer for this image");
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return src;
	}
}
