/*
 * Loads an image through JAI from a path, from a file, or from a byte array first written to a
 * temp file, and shows scaled views of it in a DisplayJAI. The loaded image is never replaced.
 * Zoom, scale and fit each build a new scale operation on it and pass the result to the display,
 * so getDisplay must be called before any of them. Saving and printing use the loaded image or the
 * source file, not the scaled view.
 */
package legacy.smart.swing.imagevisualizer;

import com.sun.media.jai.widget.DisplayJAI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import legacy.smart.util.FileUtil;

/**
 * Visualiza e transforma imagens.
 */
public class ImageVisualizer {
    /**
     * The image as read; scaling never replaces it, so saves and prints ignore the current zoom.
     */
    private RenderedOp image = null;
    private String formatName = "";
    /**
     * Current scale factor relative to the loaded image, shared by zoom, scale and fit.
     */
    private float actualZoom = 1;
    private DisplayJAI dj ;
    private File imageF;

		public ImageVisualizer(String filename) throws Exception{
			imageF = new File(filename);
			readImage();
		}

    public ImageVisualizer(File _imageF) throws Exception{
			imageF = _imageF;
			readImage();
		}
		public ImageVisualizer(byte[] byteArray) throws Exception{
			// The bytes go to a temp file so they load the same way as a file and can later be
			// copied by saveFile.
			imageF = FileUtil.createTempFile("imageCapture"+System.currentTimeMillis());
			System.out.println("CaptureImage tmp file: "+imageF.getAbsolutePath());
			FileUtil.writeByteFully(imageF, byteArray);
			readImage();
		} 
		private void readImage() throws Exception{
    	image =
        JAI.create( "ImageRead" , imageF );
    	formatName = getFormatInFile(imageF);

		}

    public DisplayJAI getDisplay(){
    	dj = new DisplayJAI(image);
    	return dj;
    }
	  public String getFormat(){
		    return formatName;
	  }

	  //saves the image to a file in JPEG format
	  public void saveJpeg(String fileName) {
	    JAI.create("filestore", image, fileName, "JPEG");
	  }

	  //saves the image to a file in TIFF format
	  public void saveTiff(String fileName) {
	    JAI.create("filestore", image, fileName, "TIFF");
	  }

	  /**
	   * Copies the source file byte for byte, so the saved file keeps the original format.
	   */
	  public void saveFile(String fileName) throws Exception {
	  	FileUtil.copyFile(imageF.getAbsolutePath(), fileName, true, true);
	  }

	  public void printImage(){
	  	ImagePrinter sp = new ImagePrinter();
	    sp.loadAndPrint(image);
	  }
	  public void setFit(int w, int h){
	  	RenderedOp resized = resizeImage(image, w, h);
	  	dj.set(resized);
	  }
	  public void setZoom(float zoom){
	  	// Zoom compounds on the stored factor but always rescales the loaded image: two zoom-ins
	  	// of 1.1 give 1.21 of the original size.
	  	actualZoom*=zoom;
	  	RenderedOp imageMod = JAI.create("scale",	getJAIParameters(image,actualZoom));
	  	dj.set(imageMod);
	  }
	  public void setScale(float scale){
	  	actualZoom=scale;
	  	RenderedOp imageMod = JAI.create("scale",	getJAIParameters(image,actualZoom));
	  	dj.set(imageMod);
	  }

	  private RenderedOp resizeImage(RenderedOp img, int w, int h){
			// Images already inside the box keep their size and leave actualZoom untouched.
			if (img.getWidth()<=w && img.getHeight()<=h) return img;
			float d1 = (float)img.getWidth() / (float)img.getHeight();
			float d2 = (float)w/(float)h;
			float scale = 1;
			// The limiting side sets the scale: an 800x400 image in a 400x400 box has d1 2 over d2
			// 1, so scale is 400/800 = 0.5, giving 400x200.
			if (d1 > d2) scale = (float)w / (float)img.getWidth();
			else scale = (float)h / (float)img.getHeight();
	  	// Stored so a later zoom continues from the fitted size.
	  	actualZoom=scale;
	  	RenderedOp imageMod = JAI.create("scale",	getJAIParameters(img, scale));
	  	return imageMod;
	  }
	  private ParameterBlockJAI getJAIParameters(RenderedOp input, float scale) {
	    try {
	      ParameterBlockJAI pb = new ParameterBlockJAI("scale");
	      pb.addSource(input);
	      pb.setParameter("xScale",scale);
	      pb.setParameter("yScale",scale);
	      pb.setParameter("interpolation",
	                      Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
	      return pb;
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	      return new ParameterBlockJAI("scale");
	    }
	  }

  	private String formatName(File file) {
    String formatName = "";
    try {
      formatName = getFormatName(file);
      InputStream is = new FileInputStream(file);
      formatName = getFormatName(is);
      is.close();
    }
    catch (IOException ex) {
    }

    return formatName;
	}

  public static String getFormatInFile(File f){
  	return getFormatName(f);
  }
  public static String getFormatFromStream(InputStream is){
  	return getFormatName(is);
  }
	// o is a file, stream, etc
	private static String getFormatName(Object o) {
	    try {
	        // Create an image input stream on the image
	        ImageInputStream iis = ImageIO.createImageInputStream(o);
	        // Find all image readers that recognize the image format
	        Iterator iter = ImageIO.getImageReaders(iis);
	        if (!iter.hasNext()) {
	          // No readers found
	          return null;
	        }
	        // Use the first reader
	        ImageReader reader = (ImageReader) iter.next();
	        
	        iis.close();
	        return reader.getFormatName();
	      } catch (IOException e) {
	      }
	      return null;
	}
}
