/*
 * A Swing Action whose label, tooltip, icon, accelerator and mnemonic are read from LRes strings
 * named by the action's key plus a fixed suffix. Each instance listens for AppPreference's
 * LANG_CHANGE event and reloads its texts, then subclasses add behavior through init and
 * actionPerformed. The static factories build toolbar buttons and toggle buttons that show only
 * the icon, keep the text cleared after language changes, and paint their border only on rollover.
 */
package legacy.smart.swing.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

public class LResAction extends AbstractAction {
    /**
     * Suffixes appended to the action key to form resource names; key "file.open" reads
     * "file.open.LABEL", "file.open.IMAGE" and so on.
     */
    static final String LABEL       = ".LABEL";
    static final String IMAGE       = ".IMAGE";
    static final String BIG_IMAGE   = ".BIG_IMAGE";
    static final String ACCELERATOR = ".ACCELERATOR";
    static final String MNEMONIC    = ".MNEMONIC";
    private   String    key;
    private   KeyStroke ks;

    public LResAction(String _key) {
        // super(_key) sets NAME to the key, so langChanged finds a non-null NAME and replaces it
        // with the localized label.
        super(_key);
        key = _key;
        putValue(ACTION_COMMAND_KEY, key);
        String image = LRes.getString(key+IMAGE);
        // An image string of two characters or fewer after trimming counts as no icon.
        if (image!=null && !(image.trim().length()<=2)){
        	putValue(SMALL_ICON, JUtil.getIcon(image));
        }
        
        // The listener is added once per instance and is not removed here, so AppPreference keeps
        // a reference to every action built.
        AppPreference.get().addPropertyChangeListener(AppPreference.LANG_CHANGE,
              new PropertyChangeListener() {
                 public void propertyChange(PropertyChangeEvent evt) {
                     langChanged();
                 }
              });
        // langChanged runs before init, so an overriding init already sees localized values. init
        // is called from this constructor, before any subclass field initializers have run.
        langChanged();
        init();
    }
    
    public String getOriginalText(){
        String label  = LRes.getString(key+LABEL);
    	return label;
    }
    public KeyStroke getKeyStroke(){
        return ks;
    }

    public void langChanged(){
        String label  = LRes.getString(key+LABEL);
        String accelerator = LRes.getString(key+ACCELERATOR);
        String mnemonic = LRes.getString(key+MNEMONIC);
        putValue(SHORT_DESCRIPTION, label);
        putValue(SHORT_DESCRIPTION, label);
        String name = (String) getValue(NAME);
        if (name!=null)
        	putValue(NAME, label);

        // KeyStroke.getKeyStroke parses text such as "control O" and returns null for text it
        // cannot parse. An empty entry leaves ks and the accelerator from earlier calls unchanged.
        if (accelerator!=null && accelerator.trim().length()>0){
            ks=KeyStroke.getKeyStroke(accelerator);
            putValue(ACCELERATOR_KEY, ks);
        }

        if (mnemonic!=null && mnemonic.trim().length()>0){
            // The mnemonic is the character code of the first character, for example 'S' gives 83.
            int mn = mnemonic.charAt(0);
            putValue(MNEMONIC_KEY, new Integer(mn));
        }
    }

	public void doClick(Component source) {
		// The synthetic event's source is the active window from JUtil.getParent, and its command
		// is the key.
		actionPerformed(new ActionEvent(JUtil.getParent(),0,key));
	}
	public String getKey(){ 
		return key;
	}

	public void init(){
	}

	public void actionPerformed(ActionEvent e){
	}	
	

	/**
	 * Recupera e setta al volo il bottone la param ".BIG_IMAGE".
	 * Se non lo trova usa il param ".IMAGE" e aggiungendo un '_big'.
	 * @param button JButton
	 */
	public static void setBigImage(JButton button){
		// Any exception is printed and the button keeps its icon; this includes a
		// ClassCastException when the button's action is not an LResAction.
		try{
			LResAction action = (LResAction) button.getAction();
			String image = LRes.getString(action.getKey()+BIG_IMAGE,null);
			if (image!=null){
				button.setIcon(JUtil.getIcon(image));
					
			}else{
				image = LRes.getString(action.getKey()+IMAGE);
				if (image!=null && !(image.trim().length()<=2)){
					String ext = FileUtil.getExtension(image);
					// Example: "icons/save.png" has extension "png", is cut to "icons/save", and
					// becomes "icons/save_big.png".
					image = image.substring(0, image.indexOf(ext)-1);
					image=image+"_big"+"."+ext;
					button.setIcon(JUtil.getIcon(image));
				}	
			}
		}catch(Exception x){x.printStackTrace();}
	}

	
	
	/**
	 * JButton per la toolbar
	 * @param action
	 * @return JButton
	 */
	public static JButton getJButtonToolBar(LResAction action){
		
		// Text is cleared here and again after every language change, because the new NAME the
		// action sets would otherwise show on the icon-only button.
		final JButton jb = new JButton(action);
		
		jb.setContentAreaFilled(false);
		jb.setText(null);

		AppPreference.get().addPropertyChangeListener(AppPreference.LANG_CHANGE,new PropertyChangeListener() {	
			public void propertyChange(PropertyChangeEvent evt) {
				jb.setText(null);	
			}      
        });
		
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
		
	
	/**
	 * JButton per la toolbar
	 * @param icon
	 * @return JButton
	 */
	public static JButton getJButtonToolBar(Icon icon){
		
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
		
	
	public static JButton getJButtonToolBar(String image){
		return getJButtonToolBar(JUtil.getIcon(image));
	}
	
	public static JButton getJButtonToolBar(Action action){
		// setAction replaces text and icon from the action, so the tooltip is taken from that text
		// before the text is cleared.
		final JButton jb = getJButtonToolBar();
		
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
		jb.setText(null);
        return jb;
	}
	
	public static JButton getJButtonToolBar(){return getJButtonToolBar((Icon) null);}
		
//	  .............................................................................................
	  
    public static JToggleButton getJToggleButtonToolBar(LResAction action){
			
			// Unlike the LResAction JButton variant, the content area stays filled, so the
			// selected state remains visible.
			final JToggleButton jb = new JToggleButton(action);
			
			jb.setText(null);

			AppPreference.get().addPropertyChangeListener(AppPreference.LANG_CHANGE,new PropertyChangeListener() {	
				public void propertyChange(PropertyChangeEvent evt) {
					jb.setText(null);	
				}      
	        });
			
			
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
    

}
