/*
 * Builds the welcome screen's fixed 800px-wide layout: a title row, a device row with a large
 * configure button, and an action panel supplied by each subclass, all painted over a background
 * image and a bottom-right logo. setDeviceId is the entry point for showing a device. For online
 * devices it first runs searchNewFirmwareOnline, which may ask the user, download updates and fire
 * NEW_FIRMWARE_FOUND. It then either fills jbDevice with the device label and icon or resets it to
 * the empty state. jbConfDx always follows jbDevice's enabled state.
 */
package legacy.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.preferences.PrefsBean;
import legacy.smart.swing.updater.Updater;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public abstract class JWelcomeAbstract extends JPanel {
	
	public final String NEW_FIRMWARE_FOUND = "NEW_FIRMWARE_IS_FOUND";
	
	/**
	 * Both images are loaded once per class and shared by every instance; paint skips whichever
	 * one is null.
	 */
	protected static Image backgroundImageLLogo = JUtil.getImage("welcome_datalogic.png");
	protected static Image backgroundImage = JUtil.getImage("welcome_background.jpg");

	protected JFrameMain jf = null;
	
	protected DeviceId deviceId;
	
	public JButton jbDevice;
	public JButton jbConfDx;
	
	public JPanel mainPanel;
	
	JRadioButton jrbDisableDetect;
	JRadioButton jrbManualDetect;
	JRadioButton jrbAutoDetect;
	
	public JLabel jlTitle;
	
	/**
	 * Transparent, so the images drawn in paint show through the child panels.
	 */
	public JWelcomeAbstract(){
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		setOpaque(false);
	}
	

	/**
	 * The background is anchored to the centred 800px column and then shifted 624px left. At width
	 * 1000, x = (1000-800)/2 - 624 = -524; at 800 or less, x = -624. The logo sits 105px from the
	 * right and 25px from the bottom. super.paint runs last so children draw over both images.
	 */
	public final void paint(Graphics g){
		int x=0, y=0;
		Dimension d = this.getSize();	
		if(backgroundImage!=null){
			if(d.getWidth() > 800 ){
				x = (d.width-800)/2;
			}
			x = x-624;
			g.drawImage(backgroundImage, x, y, null);
		}	
		if(backgroundImageLLogo!=null){
			x = d.width-105;
			y = d.height - 25;
			g.drawImage(backgroundImageLLogo , x, y,  null);
		}
		super.paint(g);
	}
	
	protected DefaultFormBuilder getFormBuilder(FormLayout layout , boolean debugForm){
		DefaultFormBuilder builder;
		if(debugForm){
			builder = new DefaultFormBuilder(layout, new FormDebugPanel());
		}else{
			builder = new DefaultFormBuilder(layout);	
		}
		return builder;
		
	}
	
	/**
	 * Stacks the three panels in a single centred 800px column. The result is kept in mainPanel,
	 * and getActionPanel is the subclass hook called here.
	 */
	protected JPanel getMainPanel(boolean withHome, String title){
		JPanel titlePanel = getTitlePanel(title);
		JPanel devicePanel = getDeviceFoundPanel(withHome);
		JPanel actionPanel = getActionPanel();
		
		FormLayout layout = new FormLayout("c:800px","top:p");
		DefaultFormBuilder builder = getFormBuilder(layout, false);
		
		//Yes, it's very simple layout
		builder.append(titlePanel);
		builder.append(devicePanel);
		builder.append(actionPanel);
		JPanel panel = builder.getPanel();
		setLF(panel);
		mainPanel=panel;
		return panel;
	}

	public Dimension getPreferredSize(){
		return new Dimension(800, 600);
	}
	
	
	
	/**
	 * When ARes.isHP() is true, the title is centred in one column. Otherwise it goes in a 495px
	 * column after a 302px blank one. Both layouts use a 108px row with the title at the bottom.
	 */
	protected JPanel getTitlePanel( String title ) {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = null;
		if( ARes.isHP() ) {
			layout = new FormLayout("c:p", 
			"bottom:108px");
		}
		else {
			layout = new FormLayout("302px,left:495px", 
			"bottom:108px");
		}
			
		DefaultFormBuilder builder = getFormBuilder(layout , false);
		jlTitle = new JLabel(title);
		setLF(jlTitle);
		jlTitle.setFont(AppPreference.fontTitle);
		jlTitle.setForeground(AppPreference.colorTitle);
		if( ARes.isHP() )
			builder.add(jlTitle);
		else
			builder.add(jlTitle,cc.xy(2,1));
		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;
	}
	
	
	
	/**
	 * The shortcut is registered in the WHEN_IN_FOCUSED_WINDOW map under the action's name, so it
	 * fires wherever focus is in the window, not just on the button.
	 */
	protected JButton getJButtonConfigure(){
		JButton jb =  getJButtonV(jf.ACT_CONFIGURE_DEVICE);

		KeyStroke ks= jf.ACT_CONFIGURE_DEVICE.getKeyStroke();
		if(ks!=null){
			InputMap imap = jb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap amap=jb.getActionMap();
			imap.put(ks, jf.ACT_CONFIGURE_DEVICE.getValue(Action.NAME));
			amap.put(jf.ACT_CONFIGURE_DEVICE.getValue(Action.NAME), jf.ACT_CONFIGURE_DEVICE);
		}
		
		setLFUp(jb);
		
		return jb;
	}
	
	protected JButton getJButtonConfigureDX(){
		return getJButtonV(jf.ACT_CONFIGURE_DEVICE_DX);
	}

	/**
	 * Five columns: home button, gap, device button (at least 240px), gap, DX button. The first
	 * 35px row stays empty as a spacer.
	 */
	protected JPanel getDeviceFoundPanel(boolean withHome){
		FormLayout layout = new FormLayout("150px , 10px, max(240px;pref), 10px, 150px","35px,top:200px");
		DefaultFormBuilder builder = getFormBuilder(layout , false);
		CellConstraints cc = new CellConstraints();
		jbDevice = getJButtonConfigure();
		// On a language change, re-applying the selected device rebuilds the button text with the
		// new strings. The isSearchOnWeb flag stops this from repeating an online search already
		// done for that device.
		AppPreference.get().addPropertyChangeListener(AppPreference.LANG_CHANGE , new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				try{
					setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
				}catch(Exception x){
					
				}
			}
		});
		// Both device buttons start disabled until setDeviceId supplies a device.
		jbDevice.setEnabled(false);
		JButton goHome = getJButtonV(jf.ACT_GOHOME);
		jbConfDx = getJButtonConfigureDX();
		jbConfDx.setEnabled(false);
		JPanel jbb = new JPanel();
		jbb.setLayout(new FlowLayout(FlowLayout.CENTER,0,20));
		jbb.add(jbDevice);
		setLF(jbb);
		// goHome and jbConfDx are created and styled in every case but only placed when withHome
		// is true.
		if(withHome){
			builder.add(goHome, cc.xy(1, 2));
			builder.add(jbConfDx, cc.xy(5, 2));
		}
		builder.add(jbb, cc.xy(3, 2));
		JPanel panel = builder.getPanel();
		setLF(panel);
		setLFUp(jbDevice);
		setLFUp(jbConfDx);
		setLFUp(goHome);
		return panel;
	}
	
	protected abstract JPanel getActionPanel();
	

	protected void setLFUp(JComponent component){
		component.setForeground(AppPreference.colorTextUp);
	}

	
    protected void setLF(JComponent component){
    	component.setForeground(AppPreference.colorText);
    	component.setBackground(AppPreference.colorBackground);
    	
    	component.setFont(AppPreference.fontText);
    	component.setOpaque(false);
    }
	
	
	/**
	 * Builds a vertical button: text under the icon, no background, and a border shown only while
	 * the mouse is over it.
	 */
	protected JButton getJButtonV(LResAction action){
		final JButton jb = new JButton(action);
		
		jb.setHorizontalTextPosition(SwingConstants.CENTER);
		jb.setVerticalTextPosition(SwingConstants.BOTTOM);
	
		setLF(jb);
		jb.setContentAreaFilled(false); 
		jb.setBorderPainted(false);
		jb.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}
			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		LResAction.setBigImage(jb);
		return jb;
	}
	
	/**
	 * Same hover-border behaviour as getJButtonV, but with the default text position and a filled
	 * content area.
	 */
	protected JButton getJButtonH(LResAction action){
		final JButton jb = new JButton(action);

		setLF(jb);
		jb.setBorderPainted(false);
		jb.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}
			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		LResAction.setBigImage(jb);
		return jb;
	}

	

	
	
	public DeviceId getDevice(){
		return deviceId;
	}
	
	/**
	 * The three radio buttons are stored in fields so searchNewFirmwareOnline can read the user's
	 * choice after the dialog closes. Any stored option other than 0, 1 or 2 leaves none of them
	 * selected.
	 */
	private JPanel getResourceDetectionPanel(PrefsBean pb) {

		JPanel jpResourceDetection = new JPanel();
		jpResourceDetection.setLayout(new FormLayout(
				new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1.0),
				},
				new RowSpec[] {
						FormFactory.PREF_ROWSPEC,
						FormFactory.PREF_ROWSPEC,
						FormFactory.PREF_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
				}));
		
		CellConstraints cc = new CellConstraints();
		
		ButtonGroup btnGrp = new ButtonGroup();
		jrbDisableDetect = new JRadioButton(LRes
				.getString("HTTP_RESOURCE_SEARCH_OPTION_DISABLE"),
				pb.getResourceSearchOption() == 0);
		btnGrp.add(jrbDisableDetect);
		
		jrbManualDetect = new JRadioButton(LRes
				.getString("HTTP_RESOURCE_SEARCH_OPTION_MANUAL"),
				pb.getResourceSearchOption() == 1);
		btnGrp.add(jrbManualDetect);

		jrbAutoDetect = new JRadioButton(LRes
				.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO"),
				pb.getResourceSearchOption() == 2);
		btnGrp.add(jrbAutoDetect);
		
		
		jpResourceDetection.add(jrbDisableDetect, cc.xy(2, 1));
		jpResourceDetection.add(jrbManualDetect, cc.xy(2, 2));
		jpResourceDetection.add(jrbAutoDetect, cc.xy(2, 3));
		return jpResourceDetection;	
		
	}

	/**
	 * Returns true only when a newer release was found and NEW_FIRMWARE_FOUND was fired. Search
	 * option 1 asks the user first, 2 searches without asking, and any other value skips the
	 * search.
	 */
	private boolean searchNewFirmwareOnline(DeviceId _deviceId) {

		if (_deviceId == null)
			return false;
		
		// Marking the device before searching means later calls for the same DeviceId object
		// return false at once, even if this search fails.
		if (!_deviceId.isSearchOnWeb()) {
			//this is done for make sure that search on web will be done only once
			_deviceId.setSearchOnWeb(true);
		} else {
			return false;
		}

		//get from preferences
		PrefsBean prefBean = new PrefsBean();
		int iSearchOption = prefBean.getResourceSearchOption();
		boolean bDoSearch = false;
		if (iSearchOption == 1) {
			//ask for search option
			ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
			MessageFormat mf = new MessageFormat(LRes.getString("HTTP_SEARCH_CONFIRM_MSG"));
			Object[] objArray = { _deviceId.getName() };
			String errMsg = mf.format(objArray );
			
			Object[] params = {
					errMsg,
				    new JLabel("<html><b>Options</b> for next time:</html>"),
					getResourceDetectionPanel(prefBean),
			};	

			
			int iOptVal = JOptionPane.showConfirmDialog(jf, params ,
					LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"),
					JOptionPane.YES_NO_OPTION );
			
			// The chosen option is saved whether the user answers yes or no, and becomes the
			// behaviour for later devices.
			if (jrbAutoDetect.isSelected())
			{
				prefBean.setResourceSearchOption(2);
			} else if (jrbManualDetect.isSelected())
			{
				prefBean.setResourceSearchOption(1);
			} else {
				prefBean.setResourceSearchOption(0);
			}
			prefBean.save();
			
			if (iOptVal == JOptionPane.YES_OPTION) {
		        bDoSearch = true;
		    }
			else
			{
				bDoSearch = false;
			}
			
		} else if (iSearchOption == 2) {
			bDoSearch = true;
		}
		
		if (bDoSearch)
		{
			try {
				Updater u = new Updater();
				String sLatestSwRelease = u.getNewFirmwareFromServer(
						_deviceId.getModel(), _deviceId.getSwRelease());
	
				int iLatestSwRel = 0;
				try {
					// Releases are compared as numbers without their dots ("1.01" gives 101). An
					// unparseable or null release counts as 0, so a current release that fails to
					// parse makes any positive latest release look newer.
					iLatestSwRel = Integer.parseInt(sLatestSwRelease.replace(".", ""));
				} catch (Exception e) {
					iLatestSwRel = 0;
				}
				int iCurSwRel = 0;
				try {
					iCurSwRel = Integer.parseInt(_deviceId.getSwRelease().replace(".", ""));
				} catch (Exception e) {
					iCurSwRel = 0;
				}
				// A non-empty fileToUpdate list is downloaded, and the configuration repository is
				// reloaded and updated with this device before the release check.
				int m = u.fileToUpdate.size();
	
				if (m == 0) {
					// With nothing to download and no newer release, only manual mode reports "not
					// found"; automatic mode stays silent.
					if (iLatestSwRel <= iCurSwRel) {
						// no new fw is available, exit
						if (iSearchOption == 1) {
							Object[] arguments = { _deviceId.getModel() };
							String sNotFoundMsg = MessageFormat.format(
									LRes.getString("HTTP_SEARCH_NOT_FOUND"),
									arguments);
							JOptionPane.showMessageDialog(jf, sNotFoundMsg,
									LRes.getString("HTTP_SEARCH_CONFIRM_TITLE"),
									JOptionPane.INFORMATION_MESSAGE);
						}
						return false;
					}
				} else {
					u.downloadUpdates(jf);
					ConfigRepository.get().reload();
					ConfigRepository.get().setDeviceIdInfo(_deviceId);
				}
				// Reached after a download too, so a download alone never returns true. For
				// example, a latest release of "2.00" (200) against a current "1.50" (150)
				// continues; "1.50" against "1.50" stops here.
				if (iLatestSwRel <= iCurSwRel)
					// no new fw is available, exit
					return false;
	
				// The new DeviceId keeps the model, carries the latest release and has an empty
				// third argument. Listeners receive it as the new value, with the current device
				// as the old value.
				DeviceId _newDeviceId = new DeviceId(_deviceId.getModel(), sLatestSwRelease, "");
	
				// notify listeners that a newer firmware release is available
				firePropertyChange(NEW_FIRMWARE_FOUND, _deviceId, _newDeviceId);
				return true;
			} catch (Exception x) { x.printStackTrace(); return false; }
		}
		
		return false;
	}


	/**
	 * Offline devices are shown without any online search. When a newer firmware is found, the
	 * button is reset and the field cleared, so the device is not offered for configuration.
	 */
	public void setDeviceId(DeviceId _deviceId) {
		
		boolean bResult = false ;
		if(_deviceId!=null){
			if( _deviceId.isOffline()){
				deviceId = _deviceId;
				setDeviceIdNotNull();	
			}
			else {				
				bResult = searchNewFirmwareOnline(_deviceId);
				if(!bResult) {
					deviceId = _deviceId;
					setDeviceIdNotNull();				
				}
				else {
					deviceId = null;
					setDeviceIdNull();							
				}
			}
			
		}else{
			setDeviceIdNull();	
		}
		
		jbConfDx.setEnabled(jbDevice.isEnabled());
	}
	
	private void setDeviceIdNull(){
		// Two lines of non-breaking spaces keep the button text two lines tall, matching the
		// device label layout.
		jbDevice.setText("<html>&nbsp;&nbsp; <br>&nbsp;&nbsp;</html>");
		jbDevice.setToolTipText(null);
		jbDevice.setIcon(JUtil.getIcon("nessun_device.png")); 
		jbDevice.setEnabled(false);
	}

	/**
	 * Needs a non-null deviceId with a non-null connection line. The label reads "name" then
	 * "[OFFLINE]", or "name" then "[<detected label> <port>]".
	 */
	private void setDeviceIdNotNull(){
		String text = "";
		text+=deviceId.getName();
		text+="<br>";
		String connectionLine = deviceId.getConnectionLine();
		if( connectionLine.equals("OFFLINE")){
			text+= "["+connectionLine+"]";
		}else{
			text+= "["+LRes.getString("DETECTED_ON_LABEL")+" "+deviceId.getPortName()+"]";
		}	
		jbDevice.setText("<html>"+text+"</html>");
		jbDevice.setToolTipText("<html>"+LRes.getString("CLICK_TO_CONFIGURE")+" "+text+"</html>");
		jbDevice.setEnabled(true);
		String image = deviceId.getImage();
		
		// A blank image name falls back to the same "no device" icon used by setDeviceIdNull.
		if(StringUtils.isBlank(image))
			image="nessun_device.png";
		jbDevice.setIcon(JUtil.getIcon(image));
	}

}
