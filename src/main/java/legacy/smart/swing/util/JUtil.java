/*
 * Static Swing helpers that load classpath images with per-name caches, place windows on screen,
 * and build dialogs, buttons, number fields, file choosers and JavaHelp sets. Every image lookup
 * goes through getImageURL, which tries the "resource/images/" prefix, then the bare name, then a
 * blank fallback image; getIcon and getImage keep the results in shared static maps. Dialogs and
 * file choosers use the window from ActiveWindowTracker as their parent when none is given.
 * getJFileChooser remembers the last approved path in AppPreference under "LASTDIR". The static
 * fields depend on declaration order, because cl is read from instance.
 */
package legacy.smart.swing.util;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.WindowPresentation;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.util.FileUtil;

/**
 * Utility swing & java.
 * Metodi statici usati frequentemente in classi swing or java.
 * 
 */
public class JUtil  {
    /**
     * Cache for getIcon, keyed by the name the caller passed rather than the resolved resource
     * path; nothing in this class removes entries.
     */
    public static  Map<String, ImageIcon> iconMap = new HashMap<String, ImageIcon>();
    /**
     * Cache for getImage. A failed read stores null, and because get then returns null, the next
     * call for that name tries to read it again.
     */
    public static  Map<String, Image> imageMap = new HashMap<String, Image>();
    /**
     * Static initializers run in text order, so instance must be declared before cl; if the two
     * were swapped, instance would still be null when cl is computed and class loading would fail.
     */
    public static JUtil instance=new JUtil();
    public static ClassLoader cl=instance.getClass().getClassLoader();

	/**
     * 
     * @param image nome
     * @return ImageIcon
     */
    public static ImageIcon getIcon(String image){
        // On a cache hit, every caller asking for the same name gets the same ImageIcon object.
        ImageIcon icon = iconMap.get(image);
        if (icon != null) return icon;
        URL url = getImageURL(image);
        icon = new ImageIcon(url);
        iconMap.put(image,icon);
        return icon;
    }
    
	/**
	 * 
	 * @param name immagine
	 * @return Image
	 */
	public static Image getImage(String name) {
    	   
    		
    	   Image image = imageMap.get(name);
    	   if (image!=null)
    		   return image;
    	   else 
    	   { 
    		   URL url = getImageURL(name);
    		   try {
    			   // ImageIO.read returns null when no reader can decode the data, and image also
    			   // stays null after an IOException; either way null is what gets cached.
    			   image = ImageIO.read(url);
    		   } catch (IOException ex) {
    			   ex.printStackTrace();
    		   }
    		   imageMap.put(name,image);
    		   return image;
    		   
    	   }
       }
    

	 /**
	  * Each of these accessors passes a fixed resource name through the cached getIcon or
	  * getImage, so repeated calls share one loaded object.
	  */
	 public static ImageIcon                      getLogo16Icon()                    { return getIcon("logo/logo32.png"); }
	
    public static Image                             getLogo16()                    { return getImage("logo/logo32.png"); }
    
    public static Image                             getLogo1616()                    { return getImage("logo/logo16.png"); }
    
    public static Image                             getSplashImage()           { return getImage("logo/splash.png"); }
    
    public static ImageIcon                      getLogoBig()                      { return getIcon("logo/logobig.gif"); }

    public static Image                             getFirmware_Upgrade()      { return getImage("logo/Firmware_Upgrade.gif"); }
    
   	public static Image                             getTrayIcon()              { return getImage("logo/tray_icon.png"); }

    
    /**
     * Resolution order for "logo/logo16.png": first "resource/images/logo/logo16.png", then
     * "logo/logo16.png", then "resource/images/blank1.gif". The message printed on a miss reports
     * the bare name, since that was the last name tried.
     */
    public static URL getImageURL(String name){
    	String nameR = "resource/images/"+name;
    	URL url =  cl.getResource(nameR);
        if (url == null) { //se il file è già nel resource/images
        	nameR = name;
        	url =  cl.getResource(nameR);
        }
        
        if (url == null) {
        	System.out.println("image not found. Original image =  "+name+". Name searched: "+nameR);
            url =  cl.getResource("resource/images/blank1.gif");           
        }
        
        return url;
    }

    /** The currently active window, used as parent */
  
    public static Component getParent(){
        return ((Component) ActiveWindowTracker.findActiveWindow());
    }
    
	

	/**
	 * @param owner Component
	 * @return Windows 
	 */
	public static Window getWindow(Component owner){
		// With no owner, the result is the focused window, which is null when no window in this
		// application context has focus.
		if (owner==null)
				return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		
		// A Window counts as its own window. For any other component the code climbs to its
		// ancestor window, which is null while the component is not yet in a window hierarchy, so
		// the focused window is used in that case.
		Window window = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		if (window==null){
			window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		}		
		return window;
	}


	
	/**
	 * JDialog with the parent = ActiveWindowTracker.findActiveWindow(); 
	 * @param title
	 * @param modal
	 * @return JDialog
	 */
	public static JDialog getJDialog(String title, boolean modal){
        // Only Frame is tested for, so any other result, including null, is cast to Dialog and
        // goes to that constructor. Each title gets a leading space, as in showDialog.
        Window parent = ActiveWindowTracker.findActiveWindow();
        if (parent instanceof Frame)
        	return new JDialog((Frame)parent, " "+title, modal);
        else	
        	return new JDialog((Dialog)parent, " "+title, modal);
	}
	
	/**
	 * Centra il frame e laddove quest'ultimo non ci sta, lo ridimensiona....
	 * @param comp
	 */
	public static void locateOnScreenCenter(java.awt.Component comp)
  	{
   		// Shrinks the component first so it fits with a 150-pixel vertical and 50-pixel horizontal
   		// margin, then centers it. Example: on a 1280x800 screen a 1300x700 window becomes
   		// 1230x650 and is placed at (25,75). The size comes from the default toolkit screen.
   		Dimension screenSize = comp.getToolkit().getScreenSize();
   		if (comp.getSize().height+150 > screenSize.height){
   			comp.setSize(comp.getSize().width, screenSize.height-150);
   		}
   		if (comp.getSize().width+50 > screenSize.width){
   			comp.setSize(screenSize.width-50,comp.getSize().height);;
   		}
     	 Dimension paneSize = comp.getSize();
   		 comp.setLocation((screenSize.width - paneSize.width) / 2,(screenSize.height - paneSize.height) / 2);
  	}

	
	/**
	 * JOptionPane di yes/no/cancel
	 * @param parent
	 * @param jOptionPane
	 * @param title
	 * @return tipo = int JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, oppure JOptionPane.CANCEL_OPTION.
	 */
	public static int showDialog(Component parent, JOptionPane jOptionPane, String title){
		// setVisible on a modal dialog blocks until the dialog closes, so getValue below reads the
		// user's final choice.
		JDialog dialog = jOptionPane.createDialog(parent," "+title);
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.pack();
        JUtil.locateOnScreenCenter(dialog);
        dialog.setVisible(true); // blocks until user brings dialog down...
                
    	// CANCEL_OPTION is the default whenever the value is not an Integer, for example when the
    	// window is closed (value null) or when the pane uses custom option objects.
    	int result = JOptionPane.CANCEL_OPTION;
        Object selectedValue = jOptionPane.getValue();
        if(selectedValue instanceof Integer) {
        	result = ((Integer)selectedValue).intValue();
        }
        return result;
	}


   /**
    * Posiziona il component al centro della finestra da cui è stata chiamata
    * @param component
    */
	public static void center(Component component){
        // Every exception is swallowed, so if centering fails the component stays where it was.
        try{
            Component parent = JUtil.getWindow(component);
            if (parent==null){
                JUtil.locateOnScreenCenter(component);
                return;
            }
            Toolkit.getDefaultToolkit().getScreenSize();

            // These are the bounds of the whole screen device the parent window is on, not the
            // parent's own bounds. Example: on a second monitor at x=1920 with width 1280, a
            // 400-pixel-wide component gets x = 1920 + 440 = 2360.
            Rectangle bounds = parent.getGraphicsConfiguration().getBounds();
            
            int w=component.getWidth();
            int h=component.getHeight();

            int x=bounds.x+(bounds.width-w)/2;
            int y=bounds.y+(bounds.height-h)/2;

            component.setLocation(x,y);
        } catch (Exception e1){
        }
    }
	
	
	/**
	 * Torna un thumbnail della lunghezza o altezza data.
	 * 
	 * @param content
	 * @return ImageIcon
	 */
	public static ImageIcon getThumbnail(byte[] content){
		// 65 is the default largest width or height in pixels.
		return getThumbnail(content, 65);
	}
	

	/**
	 * Torna un thumbnail della lunghezza o altezza data.
	 * 
	 * @param content
	 * @param max
	 * @return ImageIcon
	 */
	public static ImageIcon getThumbnail(byte[] content, final int max){
		// Null or empty bytes give the icon for the name "???", which through getImageURL resolves
		// to the blank fallback unless such a resource exists.
		if (content==null || content.length==0)
			return getIcon("???");
		
		ImageIcon tmpIcon =  new ImageIcon(content);
		return thumbnail(tmpIcon, max);
	}
	
	/**
	 * Width is limited first, then height; each step passes -1 for the other axis so the aspect
	 * ratio is kept. Example with max 65: a 100x300 image becomes 65x195, then about 22x65. A null
	 * icon is returned as null.
	 */
	public static ImageIcon thumbnail(ImageIcon tmpIcon, final int max){
		ImageIcon thumbnail = tmpIcon;
		if (tmpIcon !=null){
			int maxW=max;
			int maxE=max;
			if (tmpIcon.getIconWidth()>maxW){
				thumbnail = new ImageIcon(tmpIcon.getImage().getScaledInstance(maxW, -1, Image.SCALE_DEFAULT));		
			}else{
				thumbnail=tmpIcon;
			}
			tmpIcon=thumbnail;
			if (tmpIcon.getIconHeight()>maxE){
				thumbnail = new ImageIcon(tmpIcon.getImage().getScaledInstance(-1, maxE, Image.SCALE_DEFAULT));	
			}else{
				thumbnail=tmpIcon;
			}
		}
		return thumbnail;
	}
	
	//....................................................................................................
	//Button
	
	public static JButton getJButton(){return getJButton((Icon) null);}
    
	public static JButton getJButton(String image){return getJButton(getIcon(image));}
		
	public static JButton getJButton(Icon icon){
		final JButton jb = new JButton();
		
		if(icon!=null)
			jb.setIcon(icon);
		
		return jb;
	}
	
	/**
	 * The tooltip is read after setAction, so it repeats the text the action's NAME gave the
	 * button.
	 */
	public static JButton getJButton(Action action){
		final JButton jb = getJButton();
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
        return jb;
	}
	
	public static void setJButtonAction(JButton jb, Action action){
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
    }
	
	
	/**
	 * JButton per la toolbar
	 * @param icon
	 * @return JButton
	 */
	public static JButton getJButtonToolBar(Icon icon){
		
		// The border is painted only while the mouse is over the button, which gives a rollover
		// effect on a flat toolbar button.
		final JButton jb = new JButton();
		
		if(icon!=null)
			jb.setIcon(icon);
		jb.setBorderPainted(false);
		jb.addMouseListener(new MouseAdapter(){
			public void mouseEntered(MouseEvent evt){
					jb.setBorderPainted(true);
			}
			public void mouseExited(MouseEvent evt){
					jb.setBorderPainted(false);
			}
		});
	
		return jb;
	}
	

	public static void viewHelp(HelpBroker hb){
		// The broker must be a DefaultHelpBroker and its help window a JFrame, or these casts
		// throw ClassCastException.
		DefaultHelpBroker broker = (DefaultHelpBroker)hb;
		WindowPresentation wp = broker.getWindowPresentation();
		wp.getLocation();
		JFrame jfrmHelp = (JFrame)wp.getHelpWindow();
		jfrmHelp.setIconImage(JUtil.getLogo16());
		jfrmHelp.setVisible(true);
				
	}
	

	
	//.....................................................................................
	//JFormattedTextField
	
	//Mi segnala che è cambiato il valore su di me...altrimenti non scatta mai...
	public static class JFormattedTextFieldNull extends JFormattedTextField {
		
		/**
		 * On focus loss, a blank or whitespace-only text sets the value to null before the normal
		 * focus handling runs. Clearing the field therefore yields null instead of leaving the
		 * previous number in place.
		 */
		public JFormattedTextFieldNull(Object o){
			super(o);
		}
		
		protected void processFocusEvent(FocusEvent e) {
			if(e.getID() == FocusEvent.FOCUS_LOST) { 
				
				if (getText()==null || getText().length()==0 ||getText().trim().length()==0)	
					setValue(null);
			}
			super.processFocusEvent(e);
		}
	}
	
	
	/**
	 * @param bigInteger un valore di default
	 * @return JFormattedTextField con un mask di numeri interi
	 */
	public static JFormattedTextField getJFormattedTextFieldBigInteger(BigInteger bigInteger){
		// A null default becomes 0, so textField.getValue() below is never null when its class is
		// read.
		if(bigInteger==null)
			bigInteger=new BigInteger("0");
		
		JFormattedTextField textField = new JFormattedTextFieldNull(bigInteger);
		// The "#" pattern has no fraction digits and no grouping. setValueClass makes parsed text
		// come back as the same class as the initial value, here BigInteger. The same formatter is
		// used for the default, display and edit states.
		DefaultFormatter fmt = new NumberFormatter(new DecimalFormat("#"));
		fmt.setValueClass(textField.getValue().getClass());
		DefaultFormatterFactory fmtFactory = new DefaultFormatterFactory(fmt, fmt, fmt);
		textField.setFormatterFactory(fmtFactory);
		return textField;
	}

	
	/**
	 * @param bigDecimal un valore di default
	 * @return JFormattedTextField con un mask di numeri decimali
	 */
	public static JFormattedTextField getJFormattedTextFieldBigDecimal(BigDecimal bigDecimal){
		if(bigDecimal==null)
			bigDecimal=new BigDecimal("0");
		
		JFormattedTextField textField = new JFormattedTextFieldNull(bigDecimal);
		// "#.00" always shows two decimals and no forced leading zero: 5 displays as "5.00" and 0
		// as ".00". Parsed values come back as BigDecimal.
		DefaultFormatter fmt = new NumberFormatter(new DecimalFormat("#.00"));
		fmt.setValueClass(textField.getValue().getClass());	
		DefaultFormatterFactory fmtFactory = new DefaultFormatterFactory(fmt, fmt, fmt);
		textField.setFormatterFactory(fmtFactory);
		return textField;
	}

	
	//....................................................................................
	//FileChooser
		
	/**
	 *  FileChooser
	 * @return JFileChooser
	 */
	public static JFileChooser getJFileChooser(){
		final JFileChooser fc =  new JFileChooser();
    	final HomeAccessory homeA = new HomeAccessory(fc);
        fc.setAccessory(homeA);

        // setSelectedFile also moves the chooser to that file's parent directory, so the stored
        // path reopens where the user last was.
        String lastDir = AppPreference.get().getProperty("LASTDIR", null);
        if (lastDir!= null)
        	fc.setSelectedFile(new File(lastDir));
        
        fc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// "ApproveSelection" is the action command JFileChooser sends when the user
				// confirms. The full path of the selected file is stored, not just its directory.
				if("ApproveSelection".equals(e.getActionCommand())) {
					File f = fc.getSelectedFile();
					if(f != null) {
						AppPreference.get().setProperty("LASTDIR", f.getAbsolutePath());
					}
				}
			}
		});
        
        return fc;
	}
	
	/**
     *  FileChoser per importare un file
     * @param exts estenzioni acette
     * @param descr descrizione dei file
     * @param fileSelected File selezionato
     * @return File con nome assoluto.
     */
    public static File getFileOpen(String[] exts, String descr,String fileSelected){
    	return getFileOpen(exts, descr, null, fileSelected);
    }
	
		/**
	     *  FileChoser per importare un file
	     * @param exts estenzioni acette
	     * @param descr descrizione dei file
	     * @param parent a quale e' modale
	     * @param fileSelected File selezionato
	     * @return File con nome assoluto.
	     */
	    public static File getFileOpen(String[] exts, String descr, Component parent,String fileSelected){
	        JFileChooser fc =  new JFileChooser();
	     
		    final HomeAccessory homeA = new HomeAccessory(fc);
		    fc.setAccessory(homeA);
		     
		    // On Windows, the chooser's "viewTypeList" action is run to switch it to list view.
		    if (System.getProperty("os.name").toLowerCase().contains("window")){
		    	Action details = fc.getActionMap().get("viewTypeList");
		    	details.actionPerformed(null);
		     }
	
		    ExampleFileFilter filter = new ExampleFileFilter(exts, descr);
			fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
	        fc.addChoosableFileFilter(filter);
	        // With the accept-all filter turned off, the extension filter built from exts and
	        // descr is the only one offered.
	        fc.setAcceptAllFileFilterUsed(false);
	        fc.setMultiSelectionEnabled(false);
	        
	        if(fileSelected!=null){
	        	File fs = new File(fileSelected);
	        	if(fs.exists()){
	        		
		        	fc.setSelectedFile(fs);
		        	
		        	// The parent directory's child with the same name is the file itself;
		        	// setCurrentDirectory falls back to the parent of any path that is not a
		        	// directory, so the chooser opens in the folder containing the file.
		        	FileSystemView fsv = FileSystemView.getFileSystemView();
		            File homeDirectory = fsv.getParentDirectory(fs);
	        	    File oldDirectory = fsv.getChild(homeDirectory,fs.getName());
	        	    fc.setCurrentDirectory(oldDirectory);
	        	}
	        }
	        	
	        if (parent == null)
	        	parent = ActiveWindowTracker.findActiveWindow();
	        
	        int returnVal = fc.showOpenDialog(parent);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            File file = fc.getSelectedFile();
	            String extF = FileUtil.getExtension(file);
	            // A name without an extension gets the first accepted one, so exts must not be
	            // empty. Example: "report" with {"csv"} becomes "report.csv". The existence check
	            // runs after this, so it tests the completed name.
	            if (extF==null){
	    	        	file = new File(file.getAbsolutePath()+"."+exts[0]);
	            }
	            if (!file.exists()) {
	    	        	JOptionPane.showMessageDialog(parent,"File " + file +" doesn't exists.","Open",JOptionPane.ERROR_MESSAGE);
	    	        	return null;
	            }
	            return file;
	        }
	        return null;
	    }
	
	    /**
	     *  FileChoser per esportare un file
	     * @param ext estenzione acetta
	     * @param fileSelected File selezionato
	     * @return File con nome assoluto.
	     */
	    public static File getFileSave(String ext, String fileSelected){
	    	return getFileSave(ext, null, fileSelected);
	    }
	    
		    /**
		     *  FileChoser per esportare un file
		     * @param ext estenzione acetta
		     * @param fileSelected File selezionato
		     * @param parent a quale e' modale
		     * @return File con nome assoluto.
		     */
		    public static File getFileSave(String ext,Component parent, String fileSelected){
		        // The single extension is wrapped in an array, with an empty description for the
		        // filter.
		        String exts[] = {ext};
		        return getFileSave(exts,"",parent,fileSelected);
		    }
	
    /**
     *  FileChoser per esportare un file
     * @param exts estenzioni acette
     * @param descr descrizione dei file
     * @param fileSelected File selezionato
     * @return File con nome assoluto.
     */
    public static File getFileSave(String[] exts, String descr, String fileSelected){
    	return getFileSave(exts, descr, null, fileSelected);
    }
    
    /**
     *  FileChoser per esportare un file
     * @param exts estenzioni acette
     * @param descr descrizione dei file
     * @param parent a quale e' modale
     * @param fileSelected File selezionato
     * @return File con nome assoluto.
     */
    public static File getFileSave(String[] exts, String descr, Component parent, String fileSelected){
        JFileChooser fc =  new JFileChooser();
      
        final HomeAccessory homeA = new HomeAccessory(fc);
        fc.setAccessory(homeA);

	    
        // A filter is added only when extensions are given; accept-all is turned off in every
        // case.
        if(exts!=null && exts.length>0 ){
            ExampleFileFilter filter = new ExampleFileFilter(exts, descr);
            fc.addChoosableFileFilter(filter);
        }
        
      	  
		fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
		fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(false);
        
        if(fileSelected!=null)
        	fc.setSelectedFile(new File(fileSelected));
        
        if (parent==null)
        	parent = ActiveWindowTracker.findActiveWindow();
        
        int returnVal = fc.showSaveDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            
            String extF = FileUtil.getExtension(file);
            // An extension is appended only when one was supplied, using the first: "out" with
            // {"xml","txt"} becomes "out.xml".
            if (extF==null && exts!=null && exts.length>0){
    	        	file = new File(file.getAbsolutePath()+"."+exts[0]);
            }
            if (file.exists()) {
    	        	// Any answer other than Yes, including closing the confirm box, returns null
    	        	// and nothing is overwritten.
    	        	int n = JOptionPane.showConfirmDialog(parent, "File " + file +" exist. Overwrite?","Save",JOptionPane.YES_NO_OPTION);
    	        	if (n!=JOptionPane.YES_OPTION)
    	        		return null;
            }
            return file;
        }
        return null;
    }
    
	/**
	 * A 16x16 borderless icon button on white for inline use; the tooltip is "modifica " followed
	 * by the given text. getButtonSingolNew builds the same kind of button with "crea ".
	 */
	public static JButton getButtonSingolEdit(String text){
		JButton jb =  new JButton(getIcon("text_edit.gif"));
		jb.setPreferredSize(new Dimension(16,16));
		jb.setBackground(Color.WHITE);
		jb.setBorderPainted(false);
		jb.setToolTipText("modifica "+text);
		return jb;	
	}
	
	public static JButton getButtonSingolNew(String text){
		JButton jb =  new JButton(getIcon("text_new.gif"));
		jb.setPreferredSize(new Dimension(16,16));
		jb.setBackground(Color.WHITE);
		jb.setBorderPainted(false);
		jb.setToolTipText("crea "+text);
		return jb;	
	}
	
	
	public static DefaultFormBuilder getFormBuilder(FormLayout layout, boolean debugForm){
		DefaultFormBuilder builder;
		
		// FormDebugPanel paints the layout's column and row boundaries, so the grid is visible
		// during layout work.
		if(debugForm)
			builder = new DefaultFormBuilder(layout, new FormDebugPanel());
		else
			builder = new DefaultFormBuilder(layout);
		
		return builder;
	}
	
	public static HelpSet getHelpSet(String helpsetfile){
		HelpSet hs=null;
		
        try {
             // The help set is looked up through the same class loader as the images. Any failure
             // is printed and null is returned, so callers must check for null.
             URL hsURL = HelpSet.findHelpSet( cl, helpsetfile );
             hs = new HelpSet(null, hsURL);
        }catch (Exception ee) {
            // Print info to console
            System.err.println("HelpSet: " + ee.getMessage());
            System.err.println("HelpSet: " + helpsetfile +" not found");
        }
        return hs;
	}
	
	 
}
