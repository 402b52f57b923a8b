/*
 * Reads two GIF files and prints the palette size of each. The color model comes straight from a
 * BufferedImage, or otherwise from a PixelGrabber that fetches a single pixel.
 */
package legacy.smart.test;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;

import javax.imageio.ImageIO;

public class TestTxOrder
{

	public static ColorModel getColorModel(Image image) {
		
		if (image instanceof BufferedImage) {
			BufferedImage bimage = (BufferedImage)image;
			return bimage.getColorModel();
		}
		// A 1x1 grab at the origin is enough for the grabber to report the color model the pixels
		// arrived in.
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}
		ColorModel cm = pg.getColorModel();
		return cm;
		}
	
	public static void main(String argv[]) throws Exception
	{
		String [] images = 
			new String [] {"C:\\Documents and Settings\\operator\\Impostazioni locali\\Temp\\barcode\\Velocity\\barcode_1859990923894276945.gif"
			, "C:\\Documents and Settings\\operator\\Impostazioni locali\\Temp\\barcode\\Velocity\\barcode_4803029593552233481.gif"
			};
		for(String imageF : images)
		{
			Image image = ImageIO.read( new File( imageF ));
			// The cast requires an indexed palette; any other color model throws
			// ClassCastException.
			IndexColorModel colorModel = (IndexColorModel )getColorModel(image);
			int numColors = colorModel.getMapSize ();
			System.out.println("numColors: " +numColors);
		}

	}
 


}
