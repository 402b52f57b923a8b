/*
 * Loads an image, shrinks it to a width limit while keeping the aspect ratio, and writes it with
 * an ImageIO writer chosen by the output file's extension. JPEG compression quality is set only
 * for jpg or jpeg.
 */
package legacy.smart.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image file helpers.
 */
public class ImageUtil
{
	/**
	 * Scales the image down to maxWidth (keeping its proportions) and writes it to out in the
	 * format of out's extension; quality (0..1) applies to jpg.
	 */
	public static void resize(File in, File out, int maxWidth, float quality) throws IOException
	{
		BufferedImage src = ImageIO.read(in);
		int w = src.getWidth();
		int h = src.getHeight();
		if (w > maxWidth) {
			// Integer arithmetic: 1000x600 with maxWidth 400 gives h = 600*400/1000 = 240; the
			// value is kept at least 1 for very flat images. Narrower images keep their size.
			h = Math.max(1, h * maxWidth / w);
			w = maxWidth;
		}
		// The RGB target has no alpha channel, so transparency in the source is not kept.
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();

		String format = FileUtil.getExtension(out);
		// With no extension the data is written as PNG, even though the file name does not say so.
		if (format == null)
			format = "png";
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext())
			throw new IOException("No image writer for " + format);
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// The format name comes lower-cased from getExtension, so these two spellings cover JPG
		// and JPEG files.
		if (format.equals("jpg") || format.equals("jpeg")) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
		}
		// The old file is deleted first because the image output stream writes into an existing
		// file without truncating it, so a longer old image would leave trailing bytes.
		out.delete();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(dst, null, null), param);
		} finally {
			ios.close();
			writer.dispose();
		}
	}
}
