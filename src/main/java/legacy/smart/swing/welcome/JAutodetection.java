/*
 * A Swing panel for the welcome flow that searches connection lines for devices, lists the devices
 * found and the lines tried, and hands the chosen device on to configuration. The search buttons
 * run startSearch on a SwingWorker. It clears the lists and walks the connection lines, optionally
 * with a background TCP search, adding each device through addDevice, which also makes it the
 * current device. Selecting, double-clicking or pressing Enter leads to
 * ACT_CONFIGURE_DEVICE_AUTODETECTION, which stores the device in WelcomeDeviceList, switches the
 * frame content and clears the lists. A "NEW_FIRMWARE_IS_FOUND" property listener asks whether to
 * upgrade firmware and opens the upgrade dialog. The two list models, deviceIdFoundList, searchAll
 * and connectionLineSingol are state shared by these paths.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

import legacy.jgoodies.uif_lite.component.Factory;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.ShortComboRender;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.upfirmw.JDialogUpgradeFirmware;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

/**
 *
 * This class represents the device selection panel.
 *
 */
public class JAutodetection extends JWelcomeAbstract {
	public final String JAUTODETECTION_NEW_FIRMWARE_FOUND = "JAUTODETECTION_NEW_FIRMWARE_FOUND";
	/**
	 * Holds the DeviceId objects shown in jListDevice; entries are added only by addDevice and
	 * removed only by clearList.
	 */
	private DefaultListModel jListDeviceModel = new DefaultListModel();
	private JList jListDevice = new JList(jListDeviceModel);
	/**
	 * Holds strings, not devices: "* line" while a line is being tested, and ">> line" for the
	 * line of each device added.
	 */
	private DefaultListModel jListConnectionTestedModel = new DefaultListModel();
	private JList jListConnection = new JList(jListConnectionTestedModel);
	/**
	 * Kept in step with jListDeviceModel; if it is empty when a search ends, the not-found warning
	 * is shown.
	 */
	private List<DeviceId> deviceIdFoundList = new ArrayList<DeviceId>();
	/** Define is search only for first connection (FALSE) or on all connection (TRUE) */
	private boolean searchAll=false;
	
	/**
	 * connectionLineSingol names a single line for the next search only and is reset to null when
	 * that search starts, so later searches scan every line. connectionLineSingolSelected keeps
	 * the last dialog choice to preselect it, with null standing for all lines ("*").
	 */
	private String connectionLineSingol=null, connectionLineSingolSelected=null;
	/**
	 * Marks the operation of configuration as currently on operation
	 */
	private boolean onConfigure=false; 
	
	/**
	 * Configure the selected device (operation on separated thread)
	 */
	public final LResAction ACT_CONFIGURE_DEVICE_AUTODETECTION = new LResAction("ACT_CONFIGURE_DEVICE") {
		// Does nothing without a current device (the deviceId field of the parent), or while an
		// earlier configure is still running.
		public void actionPerformed(ActionEvent e) {
			if (JAutodetection.this.deviceId == null) return;
			if (onConfigure) {
				System.out.println("debug: Device is onConfigure");
				return;
			}
			// Set on the calling thread before the worker starts, so a second trigger, such as
			// Enter followed by a double click, is dropped until the worker's finally resets it.
			onConfigure = true;
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					try {
						// Checked again because the selection can change between the click and the
						// moment the worker runs.
						if (JAutodetection.this.deviceId != null) {
							WelcomeDeviceList.get().setDeviceId(JAutodetection.this.deviceId);
							JAutodetection.this.jf.setContent(2, null);
							clearList();
						}
					} finally {
						// Reset in finally so that an exception in setContent or clearList cannot
						// leave configuration blocked for good.
						onConfigure = false;
					}
					return null;
				}
			};
			worker.start();
		}
	};
	
	/**
	 * DX configuration, same as the standard configuration
	 */
	public final LResAction ACT_CONFIGURE_DEVICE_DX_AUTODETECTION = new LResAction("ACT_CONFIGURE_DEVICE_DX") {
		public void actionPerformed(ActionEvent e) {
			// Delegates, so the DX button shares the same guard and performs the same steps.
			ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(e);
		}
	};
	
	/**
	 * Constructor
	 * @param _jf
	 */
	public JAutodetection(JFrameMain _jf) {
		// jf is the parent for every dialog this panel opens and the frame whose content
		// configuration switches.
		jf=_jf;
		initComponents();

		JPanel p = getMainPanel(true, LRes.getString("ACT_AUTODETECTION.LABEL"));
		add(p);

		jListDeviceActions();
		
		jListDevice.setCellRenderer(new ShortComboRender(28));
		
		// Re-seeds the list with the previously selected online device and its siblings. addDevice
		// drops null or offline siblings, and because each add calls setDeviceId, the last device
		// added ends up as the current one.
		DeviceId ds = WelcomeDeviceList.get().getDeviceIdSelected();
		if ( (ds != null) && (!ds.isOffline()) ) {
			addDevice(ds);
            Iterator it = ds.getDeviceIdSiblings().iterator();
            while (it.hasNext()) {
                DeviceId elem = (DeviceId)it.next();
                addDevice(elem);
            }
		}
		
		// Add new listener on firmware different
		this.addPropertyChangeListener("NEW_FIRMWARE_IS_FOUND", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	// The old value is the connected device whose line later receives "$s"; the new
            	// value gives the model and software release used to build the repository paths.
            	final DeviceId _oldDeviceId = (DeviceId)(evt.getOldValue());
            	final DeviceId _newDeviceId = (DeviceId)(evt.getNewValue());
            	
            	SwingWorker worker = new SwingWorker() {
	        		public Object construct() {
	        			try {
	        				// The repository folder is the app data path followed by
	        				// \resource\ConfigRepository\ and then model_release; for example
	        				// model M1 with release 2.0 gives
	        				// ...\resource\ConfigRepository\M1_2.0, using Windows separators.
	        				String sRepositoryPath = AppDataProps.get().getAppDataPath() + "\\resource\\ConfigRepository\\" + _newDeviceId.getModel() +"_" + _newDeviceId.getSwRelease();
	        				File dir = new File(sRepositoryPath);
	        				
	        				// listFiles returns null when the folder is missing. The filter
	        				// compares case-insensitively on both ends, so "dr93_notes.PDF"
	        				// matches.
	        				final File fileRelNoteList[] = dir.listFiles(new FilenameFilter(){
	        					public boolean accept(File dir, String name){
	        						if((name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf"))){
	        							return true;
	        						}
	        						else{
	        							return false;
	        						}
	        					}
	        				});
	        				
	        				String sHyperText = "";
	        				final JLabel jlReleaseNote = new JLabel("");
	        				jlReleaseNote.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        				jlReleaseNote.addMouseListener(new MouseAdapter(){
	        					public void mouseClicked(MouseEvent e){
	        						try{
	        							// A null array and an empty array both fall into the
	        							// catch, so a missing folder and a missing PDF show the
	        							// same message.
	        							if((fileRelNoteList != null) && (fileRelNoteList.length > 0)){
	        								Desktop.getDesktop().open(fileRelNoteList[0]);
	        							}
	        							else{
	        								throw new Exception("The release note does not exist.");
	        							}
	        						}
	        						catch(Exception e1){
	        							MessageFormat mfErr = new MessageFormat (LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
	        							Object[] objErr = { _newDeviceId.getSwRelease()};
	        							String errMsg = mfErr.format(objErr);
	        							JOptionPane.showMessageDialog(jf, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
	    						    
	        							e1.printStackTrace();
    						    	}
	        					}
	        					
	        					public void mouseExited(MouseEvent e){
	        						jlReleaseNote.setText("");
	        					}
	        					
	        					public void mouseEntered(MouseEvent e){
	        						jlReleaseNote.setText("");
	        					}
	        				});
	        				
	        				// The firmware path is <folder>\<release>.DFW, with <release>_z.DFW
	        				// used when that file is absent; if neither exists, the _z path is
	        				// still passed on.
	        				String sNewFwFile = AppDataProps.get().getAppDataPath() + "\\resource\\ConfigRepository\\" + _newDeviceId.getModel() +"_" + _newDeviceId.getSwRelease() + "\\" + _newDeviceId.getSwRelease() + ".DFW";
	        				
	        				// Fall back to the "_z" firmware file when the plain one is missing
	        				if(!new File(sNewFwFile).exists()){
	        					sNewFwFile = AppDataProps.get().getAppDataPath() + "\\resource\\ConfigRepository\\" + _newDeviceId.getModel() +"_" + _newDeviceId.getSwRelease() + "\\" + _newDeviceId.getSwRelease() + "_z.DFW";
	        				}
	        				
	        				MessageFormat mf = new MessageFormat (LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
	        				Object[] objArray = { _newDeviceId.getSwRelease(), _newDeviceId.getModel()};
	        				String msgConfirm = mf.format(objArray);
	        				// The confirm dialog shows the formatted message, then the
	        				// release-note label, then a spacer label.
	        				Object[] params = {msgConfirm, jlReleaseNote, new javax.swing.JLabel("<html></br></html>")};
	        				int iOptVal = JOptionPane.showConfirmDialog(jf, params, LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION);
	        				
	        				// Any answer other than Yes, including closing the dialog, goes to the
	        				// else branch and restores the old device.
	        				if(iOptVal == JOptionPane.YES_OPTION){
								JDialogUpgradeFirmware jd = JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, false, null, sNewFwFile);
	        					// After the upgrade dialog opens, "$s" is sent over the old
	        					// device's own connection line.
	        					Connection connection = Connection.get(_oldDeviceId.getConnectionLine());
	        					connection.sendReceive("$s");
								
	        					// When the upgrade dialog is closed, clear the port name list
								jd.addPropertyChangeListener("UPGRADE_FIRMWARE_CLOSED", new PropertyChangeListener() {
						            public void propertyChange(PropertyChangeEvent evt) {
						            	// Emptying the port list makes the next search enumerate
						            	// serial ports again; each search button makes the same
						            	// call before searching.
						            	HHRSerialUtility.clearPortList();
						            }
								});
							}
	        				else{
	        					setDeviceId(_oldDeviceId);
	        				}
						}
	        			catch(Exception ex){
	        				// Any failure here, including null event values, is only printed, and
	        				// the panel keeps its current state.
	        				ex.printStackTrace();
	        			}
						return null;
	        		} // Construct
	        	};
	        	
	        	worker.start();
            }
        });
		
	}

	/**
	 * Add devices to jlist and deviceIdFoundList
	 */
	private void addDevices(List l) {
        // Elements are cast to DeviceId, so a list holding other types throws ClassCastException.
        Iterator it = l.iterator();
        while (it.hasNext()) {
            DeviceId elem = (DeviceId)it.next();
            addDevice(elem);
        }
	}
	
	/**
	 * Add device to jlist and deviceIdFoundList
	 */
	private void addDevice(DeviceId d) {
		// Null and offline devices are skipped, but duplicates are not checked, so the same device
		// found twice is listed twice.
		if ( (d == null) || (d.isOffline()) ) return;
		setDeviceId(d);
        deviceIdFoundList.add(d);
        jListDeviceModel.addElement(d);
        // Scrolls to the entry just added, at index size minus one.
        jListDevice.ensureIndexIsVisible(jListDeviceModel.getSize()-1);
        jListConnectionTestedModel.addElement(">> " + d.getConnectionLine());
        jListConnection.ensureIndexIsVisible(jListConnectionTestedModel.getSize()-1);
        
	}
	
	/**
	 * Clear jlist and deviceIdFoundList
	 */
	private void clearList() {
		// Resets the current device as well as all three lists; it runs at the start of each
		// search and after each configure.
		setDeviceId(null);
        jListDeviceModel.clear();
        jListConnectionTestedModel.clear();
        deviceIdFoundList.clear();
	}
	
	
	/**
	 * Get button for standard configuration
	 * @return
	 */
	protected JButton getJButtonConfigure() {
		return getJButtonV(ACT_CONFIGURE_DEVICE_AUTODETECTION);
	}
	
	/**
	 * Get button for DX configuration
	 * @return
	 */
	protected JButton getJButtonConfigureDX() {
		return getJButtonV(ACT_CONFIGURE_DEVICE_DX_AUTODETECTION);
	}
	
	/**
	 * Actions on JList
	 */
	private void jListDeviceActions() {
		// Add listener on JLIST, to update the selection
		jListDevice.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a mouse drag are ignored, so only the final selection
				// updates the current device.
				boolean isAdjusting = e.getValueIsAdjusting(); 
				if (isAdjusting)  return; 

				// With the selection cleared this stores null, and the configure action then
				// returns early.
				deviceId = (DeviceId)jListDevice.getSelectedValue();
				setDeviceId(deviceId);
			}
		});
		// Add listener on jListDevice, to execute double click
		jListDevice.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// Check that only one is selected (in multiple selection mode)
				Object[] ob = jListDevice.getSelectedValues();
				// Zero or several selected items make the double click a no-op.
				if (ob.length != 1) return;

				if (me.getClickCount() == 2) {
					me.consume();
					// The chosen device is made current before the action runs; the action ignores
					// its event argument, so null is passed.
					setDeviceId((DeviceId)ob[0]);
					ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
				}
			}
		});
		// Add listener on jListDevice, to execute selection by key
		jListDevice.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				// Check that only one is selected (in multiple selection mode)
				Object[] ob = jListDevice.getSelectedValues();
				if (ob.length != 1) return;

				// Reacts on key release, so holding Enter does not fire the action again.
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					ke.consume();
					setDeviceId((DeviceId)ob[0]);
					ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
				}
			}
		});
	}
	
	/**
	 * Start search (operation on separated thread)
	 */
	private void startSearchWorker(final boolean goToconfigure) {
		// Runs the whole search off the calling thread; goToconfigure is passed through unchanged.
		SwingWorker worker = new SwingWorker() {
	         public Object construct() {
	        	 startSearch(goToconfigure);
	             return null;
	         } // construct
		};
		worker.start();
	}
	
	/**
	 * Start search
	 */
	private void startSearch(final boolean goToconfigure) {
		clearList();
		JmProgressMonitor monitor = null;
		boolean findSocket=false;
		Thread threadS=null;
		boolean endFindSocket=true;
		try {
			// The monitor's stop flag is polled after each line and during the wait for the TCP
			// thread, so a stop takes effect only between those steps.
			monitor = ProgressUtil.createModalProgressMonitor(jf, true, false);
			// Numbers the lines actually tested in the monitor text, for example "1: <line>",
			// skipping lines whose COM parameter has already been used.
			int i=1;
			// Records the COM parameter of lines that gave devices, so with searchAll the other
			// lines on the same COM are skipped.
			List comUsed= new ArrayList();
			final List<String> ipList = new ArrayList<String>();
			List lines;
			// With no single line chosen, every line is tested and a TCP search fills ipList on
			// its own thread at the same time. With a single line there is no socket phase,
			// because findSocket stays false.
			if(connectionLineSingol == null){
				lines = ConnectionLine.getConnectionLines();
				findSocket = true;
				 threadS = new Thread() {
					public void run() {
						try {
							HHRSocket.searchSyncByTCPSocket(ipList);
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
				 };
				 threadS.start();
			} else {
				lines = new ArrayList<String>();
				lines.add(connectionLineSingol);
			}
			// Cleared here so the chosen line is used for one search only.
			connectionLineSingol=null;
			
			// Clean up previous list found
			jListConnectionTestedModel.clear();
			boolean stop=false;
			boolean found=false;
			for (Iterator it = lines.iterator(); it.hasNext() && !stop ;) {
				final String connectionLine = (String)it.next();
				final String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
				if(comUsed.contains(com))continue;
				monitor.setCurrent("" + (i++) + ": " + connectionLine);
				final String line = "* " + connectionLine;
				jListConnectionTestedModel.addElement(line); 
				jListConnection.ensureIndexIsVisible(jListConnectionTestedModel.getSize()-1);
				List listDeviceId =Connection.searchDevice(connectionLine);
				if (listDeviceId.size() > 0) {
					// On a hit, the "* line" entry is swapped for the ">> line" entries that
					// addDevice adds.
					jListConnectionTestedModel.removeElement(line);	
					addDevices(listDeviceId);
					found=true;
					comUsed.add(com);
					// Stop at the first connection found unless searching all
					if(!searchAll){
						stop=true;
					}
				} 
				if (monitor.isStopped()) stop =true;
			}
			//Search socket
			if(!found || searchAll){
				if(findSocket){
					monitor.setCurrent(LRes.getString("EDIT_ETHERNET_DEVICE"));

					if(threadS != null) {
						// Polls every 200 ms until the TCP thread ends or the user stops; then it
						// uses whatever addresses ipList holds at that point.
						while(threadS.isAlive() && !monitor.isStopped()) {
							Thread.sleep(200);
						}
					}
				
					for (String ip:ipList) {
						// Each entry is normalized with getIp and turned into a connection line
						// before the device search.
						ip=HHRSocket.getIp(ip);
						List listDeviceId=Connection.searchDevice(HHRSocket.getConnectionLineByIp(ip));
						if (listDeviceId.size() > 0) {
							System.out.println("listDeviceId: "+listDeviceId);
							addDevices(listDeviceId);
						}
					}
				}
			}
			// Configures the current device right after the search; if none was found, the action
			// returns at once.
			if(goToconfigure){
				ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
			}
			
		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			// The monitor is closed even when the search throws, and the warning is shown whenever
			// nothing was added.
			ProgressUtil.stopMonitor(monitor);
			if(deviceIdFoundList.isEmpty()){
			JOptionPane.showMessageDialog(jf, 
                    LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), 
                    jf.getTitle(), 
                    JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Device searching and selection panel
	 * @return
	 */
	protected JPanel getActionPanel() {
		// Three 200-pixel columns (the middle one grows to its preferred width) are separated by
		// 10 and 30 pixel gaps, all in one top-aligned row.
		FormLayout layout = new FormLayout("200px , 10px, max(200px;pref), 30px, 200px", "top:p");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        CellConstraints cc = new CellConstraints();
        builder.add(getJPanelDeviceFoundList(), cc.xy(1, 1));
        builder.add(getSearchPanel(), cc.xy(3, 1));
        builder.add(getJPanelConnectionList(), cc.xy(5, 1));
        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
	}
	
	/**
	 * Return a panel for searching action 
	 * @return
	 */
	private JComponent getSearchPanel() {
		// Each append puts the next button in a new row of the single 200-pixel column.
		FormLayout layout = new FormLayout("left:200px");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        
        // ACT_SEARCH_FIRST
        JButton jb = getJButtonH(new LResAction("ACT_SEARCH_FIRST") {
			public void actionPerformed(ActionEvent e) {
				// Both search buttons set searchAll and clear the port list before starting, so
				// each search begins from a fresh port scan.
				searchAll=false;
				HHRSerialUtility.clearPortList();
				startSearchWorker(false);
			}
		});
        builder.append(jb);
        
        // ACT_SEARCH_ALL
        jb = getJButtonH(new LResAction("ACT_SEARCH_ALL") {
			public void actionPerformed(ActionEvent e) {
				searchAll=true;
				HHRSerialUtility.clearPortList();
				startSearchWorker(false);
			}
		});
        builder.append(jb);
        
        // Search connection
        final JButton jbSearchConnection = getJButtonH(new LResAction("ACT_SEARCH_CONNECTION") {
			public void actionPerformed(ActionEvent e) {
				JSelectConnectionDialog cd = new JSelectConnectionDialog(jf,true); 
				cd.setConnectionLine(connectionLineSingolSelected);
				JUtil.locateOnScreenCenter(cd);
				cd.setVisible(true);
				
				// The results are read after setVisible returns.
				connectionLineSingolSelected=cd.getConnectionLine();
				if(connectionLineSingolSelected.equals("*"))connectionLineSingolSelected=null;
				// This is set whatever the return status, so if the dialog is not confirmed, the
				// next search from any button still uses that line once.
				connectionLineSingol=connectionLineSingolSelected;
				
				if(cd.getReturnStatus() == 1)	{
					// Return status 1 starts the search, and isMusoByLabel decides whether
					// configuration follows at once.
					startSearchWorker(cd.isMusoByLabel());
				}
			}
		});
        setLF(jbSearchConnection);
        builder.append(jbSearchConnection);
        
        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
	}
	
	/**
	 * Return a JPanel with the label DEVICES_FOUND_LABEL and a JList for
	 * show the found device.
	 * @return
	 */
	private JPanel getJPanelDeviceFoundList() {
		JPanel jp = new JPanel(new BorderLayout());
		setLF(jp);
		// JList
		setLF(jListDevice);
		// Label
		JLabel jl= new JLabel(LRes.getString("DEVICES_FOUND_LABEL"));
		setLF(jl);
		jl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Scroll
		JScrollPane sp = Factory.createStrippedScrollPane(jListDevice);
		setLF(sp);
        setLF(sp.getViewport());
        // The cast assumes the renderer set in the constructor is a JComponent.
        setLF((JComponent)jListDevice.getCellRenderer());
        // Items
        jp.add(jl,BorderLayout.NORTH);
        jp.add(sp,BorderLayout.CENTER);
		return jp;
	}
	
	/**
	 * Return a JPanel with the label CONNECTION_TESTED_LABEL and a JList for
	 * show the connection tested.
	 * @return
	 */
	private JPanel getJPanelConnectionList() {
		JPanel jp = new JPanel(new BorderLayout());
		setLF(jp);
		// JList
		setLF(jListConnection);
		// Label
		JLabel jl= new JLabel(LRes.getString("CONNECTION_TESTED_LABEL"));
		setLF(jl);
		jl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Scroll
		JScrollPane sp = Factory.createStrippedScrollPane(jListConnection);
		setLF(sp);
        setLF(sp.getViewport());
        setLF((JComponent)jListDevice.getCellRenderer());
        // Items
        jp.add(jl,BorderLayout.NORTH);
        jp.add(sp,BorderLayout.CENTER);
		return jp;
	}

	private void initComponents() {
	}

	/**
	 * A mouse handler for a JList. Hovering selects the row under the pointer, and dragging with
	 * the left button selects from the pressed row to the current row, or with Ctrl adds or
	 * removes that range.
	 */
	class dragSelectionListener extends MouseInputAdapter {

	    /**
	     * The press location; it is null while no button is held, which turns off drag handling.
	     */
	    Point lastPoint = null;

	    public void mousePressed(MouseEvent e) {
	    	lastPoint = e.getPoint();
	    }

	    public void mouseReleased(MouseEvent e) {
	    	lastPoint = null;
	    }
	    
	    public void mouseMoved(MouseEvent e) {
	        JList list = (JList)e.getSource();
	        // locationToIndex gives -1 for an empty list, and hovering then changes nothing.
	        int row = list.locationToIndex(e.getPoint());

	        if(row != -1) {
	            list.setSelectionInterval(row,row);
	        }
	    }

	    public void mouseDragged(MouseEvent e) {
	        JList list = (JList)e.getSource();

	        // Have we started moving the cursor
	        // Have we been selected?
	        if(lastPoint!=null && !e.isConsumed() && SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown()) {

		        // Where are we
		        int row = list.locationToIndex(e.getPoint());
		        if(row != -1) {
		            int leadIndex = list.locationToIndex(lastPoint);

		            if(row!=leadIndex) {
				        Rectangle cellBounds = list.getCellBounds(row,row);
				        if(cellBounds!=null) {

			                list.scrollRectToVisible(cellBounds);

			                // The anchor is always the pressed row, so the same index serves as
			                // both the anchor and the lead.
			                int anchorIndex = leadIndex;
			                
			                // With Ctrl, the pressed row's state decides the outcome, and both
			                // row-order branches act alike. Pressing a selected row 2 and dragging
			                // to 5 gives remove(2,2) then add(2,5), selecting rows 2 to 5. If row
			                // 2 was unselected, add(2,2) then remove(2,5) deselects rows 2 to 5.
			                if(e.isControlDown()) {
				            	if(list.isSelectedIndex(anchorIndex)) {
				                    if(row > anchorIndex) {
				                        list.removeSelectionInterval(anchorIndex,leadIndex);
				                        list.addSelectionInterval(anchorIndex,row);
				                    }
				                    else {
				                        list.removeSelectionInterval(anchorIndex,leadIndex);
				                        list.addSelectionInterval(anchorIndex,row);
				                    }
				                }
				                else {
				                    if(row>anchorIndex) {
				                        list.addSelectionInterval(anchorIndex,leadIndex);
				                        list.removeSelectionInterval(anchorIndex,row);
				                    }
				                    else {
				                        list.addSelectionInterval(anchorIndex,leadIndex);
				                        list.removeSelectionInterval(anchorIndex,row);
				                    }
				                }
				            }
				            else {
				                // Without Ctrl, the selection becomes exactly the
				                // pressed-to-current range; dragging from 5 to 2 selects rows 2 to
				                // 5.
				                list.setSelectionInterval(leadIndex, row);
				            }
				        }
				    }
	            }
	        }
	    }
	}
	
}
