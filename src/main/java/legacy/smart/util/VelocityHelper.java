/*
 * Supports Velocity templates that show barcodes and localized text. init points the engine at the
 * classpath and creates a shared temporary directory. getVelocityContext loads every key of the
 * ARes and BRes bundles, plus helper objects, into a fresh context. The getBarCodeImage methods
 * render a field to a GIF file in that directory and report its location and size in a
 * JmImageInfo. The file holds a Code128 bar code, or a DataMatrix symbol when the static is2d flag
 * is set. clear deletes the directory and can recreate it.
 */
package legacy.smart.util;

import com.barcodelib.barcode.DataMatrix;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.imageio.ImageIO;

import jbarcodebean.Code128;
import jbarcodebean.JBarcodeBean;

import legacy.smart.swing.report.JBarcodeReportConfigMuseo;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.DateTool;

public class VelocityHelper {

  /**
   * Created lazily by getTempDir and shared by every image method. clear sets it back to null.
   */
  private static File tempDir = null;
  /**
   * A global switch: when it is true, every getBarCodeImage overload delegates to
   * getBarCodeImage2D.
   */
  public static boolean is2d = false;
  public static final char CR  = (char) 13;
  public static final char TAB = (char) 9;

  public static File getTempDir() throws Exception {
    if (tempDir == null) {
      tempDir = new File(FileUtil.barcodeTempDir + "Velocity" + File.separator);
      // File.deleteOnExit removes a directory only if it is empty at exit. The GIF files inside
      // are registered for deletion later than the directory, so they are deleted first.
      tempDir.deleteOnExit();
      tempDir.mkdirs();
    }
    return tempDir;
  }

  public static void init() throws Exception {
  	// Templates are then resolved as classpath resources, not as file system paths.
  	Velocity.setProperty( "file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" );
    Velocity.init();
    getTempDir();
  }

  public static void clear(boolean recreateTempDir) throws Exception {
    if (tempDir != null) {
      FileUtil.delDir(tempDir);
      tempDir = null;
      if (recreateTempDir)
        getTempDir();
    }
  }

  public static VelocityContext getVelocityContext() {
    VelocityContext context = new VelocityContext();
    // Exposes this class to templates, so they can call split, getCodeString and the barcode
    // methods.
    context.put("velocityHelper",new VelocityHelper());

    Enumeration<String> en;

  	en = ARes.getResourceBundle().getKeys();
    while (en.hasMoreElements()) {
      String key = en.nextElement();
      context.put(key,ARes.getString(key));
    }

  	// BRes entries are added after ARes entries, so a key found in both bundles ends up with the
  	// BRes text.
  	en = BRes.getResourceBundle().getKeys();
    while (en.hasMoreElements()) {
      String key = en.nextElement();
      context.put(key,BRes.getString(key));
    }

    // Put last, so "date" always maps to the DateTool even if a bundle defines that key.
    context.put("date", new DateTool());
    return context;
  }

  /**
   * Cuts text into pieces of max characters, with a shorter last piece. Example: 10 characters
   * with max 4 gives an array of 3, filled with [0,4), [4,8) and then [8,10). Exactly 8 characters
   * gives 2 pieces, because the loop stops when index+max reaches len. Blank text gives an empty
   * array, and a max of 0 throws ArithmeticException.
   */
  public static String[] split(String text, int max) {
    if (StringUtils.isBlank(text)) return new String[0];
    int len = text.length();
    String[] split = new String[len / max + (len % max == 0 ? 0 : 1)];
    int index = 0, i = 0;
    for (;index+max<len; index+=max)
      split[i++] = text.substring(index,index + max);
    split[i] = text.substring(index);
    return split;
  }

  /**
   * Encodes the field as Code128 and returns the encoded string with control characters replaced
   * by printable tokens. The angle brackets are written as HTML entities so the tokens can be
   * shown in markup output.
   */
  public static String getCodeString(String field) {
    JBarcodeBean bb = new JBarcodeBean();
    bb.setCodeType(new Code128());
    bb.setCode(field);
    String s = bb.getCode();
    s = StringUtils.replace(s, JBarcodeReportConfigMuseo.PROG_CTLR_2D, "~3");
    s = StringUtils.replace(s, "\u0082", "&lt;FNC3&gt;");
    s = StringUtils.replace(s, "\r", "&lt;CR&gt;");
    s = StringUtils.replace(s, "\t", "&lt;TAB&gt;");
    return s;
  }

  public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth) {
    return getBarCodeImage(field, height, narrowestBarWidth, true, 2000);
  }
  
  public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth, boolean withLabelText) {
    return getBarCodeImage(field, height, narrowestBarWidth, withLabelText, 2000);
  }

  /**
   * Renders the bar code as a GIF into a new uniquely named temp file. An image wider than maxDim
   * is resized in place and read again. Any failure is printed, and the JmImageInfo is still
   * returned, possibly without a URL, path or size.
   */
  public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth, boolean withLabelText, int maxDim) {
    if (is2d)
      return getBarCodeImage2D(field, height, narrowestBarWidth, withLabelText, maxDim);
    
    JmImageInfo imageInfo = new JmImageInfo();
    try {
      JBarcodeBean bb = new JBarcodeBean(field, new Code128());
      bb.setNarrowestBarWidth(narrowestBarWidth);
      bb.setShowText(withLabelText);
      bb.setCode(field);
      bb.setBarcodeHeight(height);
      
      // Caps the component width at 200 pixels and keeps its height.
      if (bb.getSize().width > 200) {
        bb.setSize(200, bb.getSize().height);
      }

      File imgFile = File.createTempFile("barcode_",".gif", getTempDir());
      OutputStream out = new FileOutputStream(imgFile);
      bb.gifEncode(out);
      out.close();
      if (imgFile != null) {
        try {
          imgFile.deleteOnExit();
          imageInfo.setUrl(imgFile.getCanonicalFile().toURI().toURL() + "");
          imageInfo.setPath(imgFile.getCanonicalPath());
          imageInfo.setRelativePath(imgFile + "");
          Image image = null;
          try {
            image = ImageIO.read(imgFile);
            if (image.getWidth(null) > maxDim) {
              ImageUtil.resize(imgFile, imgFile, maxDim, 1f);
              image = ImageIO.read(imgFile);
            }
            imageInfo.setX(image.getWidth(null));
            imageInfo.setY(image.getHeight(null));
          } catch (Exception e) {}
        } catch (Exception x) {
          x.printStackTrace();
        }
      }
    } catch (Exception e) {
      System.out.println("field: " + field);
      e.printStackTrace();
    }
    return imageInfo;
  }
  
  private static ColorModel getColorModel(Image image) {
    if (image instanceof BufferedImage) {
      BufferedImage bimage = (BufferedImage) image;
      return bimage.getColorModel();
    } else {
      PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
      try {
        pg.grabPixels();
      } catch (InterruptedException e) {}
      ColorModel cm = pg.getColorModel();
      return cm;
    }
  }

  /**
   * Writes a DataMatrix symbol to a temp GIF with tilde processing enabled. Unlike the Code128
   * path, it applies no maxDim resize.
   */
  public static JmImageInfo getBarCodeImage2D(String field, int height, int narrowestBarWidth, boolean withLabelText, int maxDim) {
    JmImageInfo imageInfo = new JmImageInfo();
    try {
      File imgFile = File.createTempFile("barcode_",".gif", getTempDir());

      DataMatrix barcode = new DataMatrix();
      barcode.setDataMode(1);
      barcode.setProcessTilde(true);
      // Integer division: a height of 100 gives a module size of 5, and any height under 20 gives
      // 0.
      barcode.setModuleSize(height/20);
      barcode.setData(field);
      barcode.renderBarcode(imgFile.getAbsolutePath());

      if (imgFile != null) {
        try {
          imgFile.deleteOnExit();
          imageInfo.setUrl(imgFile.getCanonicalFile().toURI().toURL() + "");
          imageInfo.setPath(imgFile.getCanonicalPath());
          imageInfo.setRelativePath(imgFile + "");
          Image image = null;
          try {
            image = ImageIO.read(imgFile);
            imageInfo.setX(image.getWidth(null));
            imageInfo.setY(image.getHeight(null));
          } catch (Exception e) {}
        } catch (Exception x) {
          x.printStackTrace();
        }
      }
    } catch (Exception e) {
      System.out.println("field: " + field);
      e.printStackTrace();
    }
    return imageInfo;
  }

  /**
   * Writes five DataMatrix GIFs, for "abcdefghi0" through "abcdefghi4", into a fixed directory.
   */
  public static void main(String[] args) throws Exception {
    for (int i=0;i<5;i++) {
      String field = "abcdefghi";
      File imgFile = new File("c:/temp/Aladdin_HP/Demolabel" + i + ".gif");
      field += i;

      DataMatrix barcode = new DataMatrix();
      barcode.setDataMode(1);
      barcode.setData(field);
      barcode.renderBarcode(imgFile.getAbsolutePath());
    }
  }

}
