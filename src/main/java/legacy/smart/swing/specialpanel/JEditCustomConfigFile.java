/*
 * Provides a panel for a device's custom configuration text: the text can be edited, read from the
 * device, written to it, and loaded from or saved to a file. setJPage must run before any action,
 * because it stores the page and device, fills the code identifier combo, binds the four buttons
 * to the actions and keeps read and write enabled only while the device manager is online. Write
 * and read run in a SwingWorker under a modal progress monitor. Load and save run directly and
 * remember the last chosen path in the application preferences.
 */
package legacy.smart.swing.specialpanel;

import com.belnozo.model.device.CustomConfigurationFileOEM;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.editdevice.JPage;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.AutoIndentAction;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MuseoTexUtil;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class JEditCustomConfigFile extends JPanel implements JCustomPanelInterface{
	static Logger log = LogManager.getLogger(JEditCustomConfigFile.class.getName());
    DeviceMuseo device;
    /**
     * File extensions offered by the open and save dialogs.
     */
    String[] exts= {"TEX.txt","TEX", "txt"};
	private JPage jPage;
    /**
     * Holds the last file opened or saved, restored from the CUSTOMCONFIG_TXT preference with an
     * empty default; both dialogs start from it and both update it.
     */
    String fileSelected = AppPreference.get().getProperty("CUSTOMCONFIG_TXT", "");

	/*
    ********************************************************************
     *
     *   Actions
     * 
    ********************************************************************
    ** */
    public final AbstractAction ACT_WRITE_CUSTOMCONFIG = new LResAction("ACT_WRITE_CUSTOMCONFIG") {
        public void actionPerformed(ActionEvent e) {
            // The device exchange runs off the event thread, so the monitor and dialogs can update
            // while commands are sent with pauses between them.
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                	JmProgressMonitor monitor = null;
                    try {
                    	monitor=ProgressUtil.createModalProgressMonitor();
                    	String write = LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL")+" ";
                    	List cmdListError=new ArrayList();
                    	// The command list and the size are both taken from the editor text as it
                    	// is when the worker starts; edits made during the write do not change
                    	// what is sent.
                    	List cmdList = MuseoTexUtil.getCmdList(jTextArea.getText());
                    	int ccfSize=MuseoTexUtil.getCCFSize(jTextArea.getText());
                    	// The limit comes from resources with 0 as the default, so if the key is
                    	// missing any text with a positive size is refused. With size 1200 and
                    	// limit 1024, ERROR_CCF_SIZE is shown with both numbers and nothing is
                    	// sent.
                    	int ccfMaxSize=ARes.getInt("ccfMaxSize",0);
                    	if (ccfSize>ccfMaxSize) {
                    		ProgressUtil.stopMonitor(monitor);
                    		Object [] arguments = { ccfSize,ccfMaxSize};
                    		String errMsg = MessageFormat.format(LRes.getString("ERROR_CCF_SIZE"),arguments);
                    		JOptionPane.showMessageDialog(null,errMsg,null,
                    				JOptionPane.INFORMATION_MESSAGE);
                    		return null;
                    	}
                    	// The pause after each command is 1000 ms unless the waitCCF resource
                    	// parses as an integer; a missing or non-numeric value keeps the default
                    	// without any message.
                    	int waitCCF=1000;
                    	try {
                    		waitCCF=Integer.parseInt(ARes.getString("waitCCF"));
                    	} catch (Exception e) {}
                    	log.debug("waitCCF timeout: "+waitCCF);
                    	// A null or empty command list sends nothing and only shows the FILE_EMPTY
                    	// warning.
                    	if (cmdList!=null && cmdList.size()>0) {
		                	// The device enters configuration mode once, before the first command.
		                	device.enterConfig();
		                	
		    				for (Iterator it = cmdList.iterator(); it.hasNext();) {
		    					String cmd = (String) it.next();
		    					monitor.setCurrent(write+cmd);
		    					String response=device.sendReceive(cmd);
		    					// A reply that doesn't start with $> is recorded together with its
		    					// command, and the loop goes on, so one rejected command does not
		    					// stop the rest.
		    					if (!response.startsWith("$>")) {
		    						cmdListError.add(cmd+": "+response);
		    					}
		    					// Because the pause follows every command, n commands take at
		    					// least n times waitCCF; 20 commands at the default take at least
		    					// 20 seconds.
		    					Thread.sleep(waitCCF);
		    				}
		    				monitor.setCurrent(LRes.getString("READ_ALL_DEVICE_PARAMETER"));
		    				// After the last command, $r02 is sent and the device manager reads
		    				// back its values, so the rest of the editor shows what the device now
		    				// holds.
		    				device.sendReceive("$r02");
		    				jPage.getDeviceManager().readBack();
	                    	// The modal monitor is stopped before the result dialog, so the two
	                    	// are not open together.
	                    	ProgressUtil.stopMonitor(monitor);
	                    	Window window = ActiveWindowTracker.findActiveWindow();
		                    if (cmdListError.size()>0) {
		                    	// Each failure becomes one line of the form command: response,
		                    	// shown in a read-only scrollable text area; two rejected commands
		                    	// give two lines.
		                    	String cmd=StringUtils.join(cmdListError.iterator(),"\n");
		                    	JTextArea jt=new JTextArea(cmd);
		                    	jt.setRows(10);
		                    	jt.setEditable(false);
		                    	JScrollPane jScrollPane1=new JScrollPane();
		                    	jScrollPane1.setPreferredSize(new Dimension(300,200));
		                    	jScrollPane1.setViewportView(jt);
		                		JOptionPane.showMessageDialog(window,jScrollPane1, LRes.getString("WRITE_CCF_INFO"), JOptionPane.INFORMATION_MESSAGE);
		                    } else {
		                    	JOptionPane.showMessageDialog(window,LRes.getString("WRITE_CCF_OK"), LRes.getString("WRITE_CCF"), JOptionPane.INFORMATION_MESSAGE);
		                    }
                    	} else {
	                    	ProgressUtil.stopMonitor(monitor);
	                    	Window window = ActiveWindowTracker.findActiveWindow();
                        	JOptionPane.showMessageDialog(window,LRes.getString("FILE_EMPTY"),LRes.getString("WRITE_CCF"),JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception ex) {
                    	ProgressUtil.stopMonitor(monitor);
                        JException.showException(ex);
                    } finally {
                    	// Because this is in finally, getConnection is called on every exit path,
                    	// including the early return for an oversized text and the exception path.
                    	device.getConnection();
                    	ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }

            };
            worker.start();
        }
    };
    public final AbstractAction ACT_READ_CUSTOMCONFIG = new LResAction("ACT_READ_CUSTOMCONFIG") {
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                	JmProgressMonitor monitor = null;
                    try {
                    	monitor=ProgressUtil.createModalProgressMonitor();
                    	// The editor is cleared first and only refilled once createCCF returns, so
                    	// if building fails the editor stays empty and the error is shown.
                    	jTextArea.setText("");
                    	String ccf = createCCF(monitor);
                    	jTextArea.setText(ccf);
                    	ProgressUtil.stopMonitor(monitor);
                    } catch (Exception ex) {
                    	ProgressUtil.stopMonitor(monitor);
                        JException.showException(ex);
                    } finally {
                    	ProgressUtil.stopMonitor(monitor);
                    }
                    return null;
                }

            };
            worker.start();
        }
    };

    public final AbstractAction ACT_LOAD_CUSTOMCONFIG = new LResAction(
			"ACT_LOAD_CUSTOMCONFIG") {
		public void actionPerformed(ActionEvent e) {

			// The dialog starts at the last file; a null result means the user cancelled, and
			// nothing changes.
			File f = JUtil.getFileOpen(exts, LRes.getString("CUSTOMCONFIG"), fileSelected);
			if (f != null) {
				try {
					// The whole file replaces the editor text, and the caret moves to position 0
					// so the view shows the top of the file.
					String text = FileUtil.readFully(f);
					jTextArea.setText(text);
					jTextArea.setCaretPosition(0);
					// The path is remembered only after the read succeeds, so a failed read keeps
					// the previous path.
					fileSelected = f.getAbsolutePath();
					AppPreference.get().setProperty("CUSTOMCONFIG_TXT", fileSelected);					
				} catch (Exception ex) {
					JException.showException(ex);
				}
			}

		}// actionPerformed
	};
    public final AbstractAction ACT_SAVE_CUSTOMCONFIG = new LResAction(
			"ACT_SAVE_CUSTOMCONFIG") {
		public void actionPerformed(ActionEvent e) {

			// The editor text is written to the chosen file, and the remembered path is updated
			// only if the write doesn't throw.
			File f = JUtil.getFileSave(exts, LRes.getString("CUSTOMCONFIG"), fileSelected);
			if (f != null) {
				try {
					FileUtil.writeEntireFile(f, jTextArea.getText());
					fileSelected = f.getAbsolutePath();
					AppPreference.get().setProperty("CUSTOMCONFIG_TXT",fileSelected);					
				} catch (Exception ex) {
					JException.showException(ex);
				}
			}
		}// actionPerformed
	};

	public JEditCustomConfigFile() {
        this.initComponents();
        // The cast relies on initComponents creating jTextArea as an RSyntaxTextArea. The command
        // text gets x86 assembler highlighting.
        RSyntaxTextArea editor=(RSyntaxTextArea) jTextArea;
		editor.restoreDefaultSyntaxScheme();
		editor.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_ASSEMBLER_X86);
		// Enter runs AutoIndentAction while the editor has focus.
		jTextArea.registerKeyboardAction(new AutoIndentAction(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    }
    public void setJPage(JPage aPage) {
        jPage = aPage;
        // The actions and createCCF all read jPage and device, so this must run before any of
        // them. The manager's device is cast to DeviceMuseo, so a device of another type throws
        // ClassCastException here.
        device=(DeviceMuseo) jPage.getDeviceManager().getDevice();
        // The String items from initComponents are replaced by two ViewValue entries, whose values
        // are AE and Ae.
        jComboBoxUsaEU.removeAllItems();
		ViewValue vUsa=new ViewValue("AE",LRes.getString("CUSTOM_CODE_IDENTIFER_USA"));
		ViewValue vEu=new ViewValue("Ae",LRes.getString("CUSTOM_CODE_IDENTIFER_EU"));
		jComboBoxUsaEU.addItem(vUsa);
		jComboBoxUsaEU.addItem(vEu);
		// The loop selects the entry whose value equals the device's current identifier. If none
		// matches, the first entry stays selected, because adding to an empty combo selects it.
		for (int i=0;i<jComboBoxUsaEU.getItemCount();i++) {
			ViewValue v=(ViewValue) jComboBoxUsaEU.getItemAt(i);
			if(device.getCodeIdentifier().equals(v.getValue())) {
				jComboBoxUsaEU.setSelectedItem(v);
				break;
			}
		}
		jLabelUsaEU.setText(LRes.getString("CUSTOM_CODE_IDENTIFER_LABEL")+":");
	    // The listener is added after the initial selection, so setting up the combo does not
	    // write to the device; each later selection sets the device's code identifier.
	    jComboBoxUsaEU.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		ViewValue c = (ViewValue) jComboBoxUsaEU.getSelectedItem();
	    		device.setCodeIdentifier(c.getValue());
	        }
	    });

        // Each button takes its work from its action.
        JUtil.setJButtonAction(jbWrite, ACT_WRITE_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbRead, ACT_READ_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbLoad, ACT_LOAD_CUSTOMCONFIG);
        JUtil.setJButtonAction(jbSave, ACT_SAVE_CUSTOMCONFIG);
        // Write and read need a connected device, so they start disabled when offline and are
        // updated on each PROPERTY_DEVICE_STATUS_CHANGE event; load and save are not disabled
        // here.
        ACT_WRITE_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
        ACT_READ_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
        jPage.getDeviceManager().addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE",
        		new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				ACT_WRITE_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
		        ACT_READ_CUSTOMCONFIG.setEnabled(!jPage.getDeviceManager().isOffline());
			}
        });
    }
    /**
     * Builds the file text from the device manager's current values, using the device's code
     * identifier. The combo listener keeps that identifier in step with the selection. An OEM scan
     * engine's file is built by its own class.
     */
    public String createCCF(ProgressMonitorInterface monitor) throws Exception {
    	// For an OEM scan engine, neither the combo nor the device's identifier is used.
    	if (jPage.getDeviceManager().isOemScanEngine()) {
    		return new CustomConfigurationFileOEM().getCCF(jPage.getDeviceManager(), monitor);
    	}
    	CustomConfigurationFile ccf=new CustomConfigurationFile();
    	ViewValue c = (ViewValue) jComboBoxUsaEU.getSelectedItem();
    	ccf.setCodeIdentifier(device.getCodeIdentifier());
    	return ccf.getCCF(jPage.getDeviceManager(),monitor);
    }
    	
    
    /**
     * This method is called from within the constructor to 
     * initialize the form.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        // jTextArea is declared as JTextArea but created as RSyntaxTextArea; the constructor's
        // cast depends on this.
        jTextArea = new RSyntaxTextArea();
        jbWrite = new JButton();
        jbRead = new JButton();
        jbLoad = new JButton();
        jbSave = new JButton();
        jComboBoxUsaEU = new JComboBox<String>();
        jLabelUsaEU = new JLabel();

        jTextArea.setColumns(20);
        jTextArea.setRows(5);
        jScrollPane1.setViewportView(jTextArea);

        jbWrite.setText("write");
        jbWrite.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jbWriteActionPerformed(evt);
            }
        });

        jbRead.setText("read");
        jbRead.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jbReadActionPerformed(evt);
            }
        });

        jbLoad.setText("laod");
        jbLoad.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jbLoadActionPerformed(evt);
            }
        });

        jbSave.setText("save");
        jbSave.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jbSaveActionPerformed(evt);
            }
        });

        // These strings are shown only until setJPage replaces the items with ViewValue entries.
        jComboBoxUsaEU.setModel(new DefaultComboBoxModel<String>(new String[] { "U.S.A.", "EU" }));

        // setJPage overwrites this text with the localized label.
        jLabelUsaEU.setText("Code Identifier:");

        // The editor fills the space above a single row of buttons, label and combo. Its preferred
        // size is 530 by 241, and it grows with the panel.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jbWrite)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jbRead)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jbLoad)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jbSave)
                        .add(27, 27, 27)
                        .add(jLabelUsaEU)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBoxUsaEU, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(GroupLayout.TRAILING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The four buttons share the width of the widest one.
        layout.linkSize(new Component[] {jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.HORIZONTAL);
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jbWrite)
                    .add(jbRead)
                    .add(jbLoad)
                    .add(jbSave)
                    .add(jLabelUsaEU)
                    .add(jComboBoxUsaEU, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // The four buttons also share the height of the tallest one.
        layout.linkSize(new Component[] {jbLoad, jbRead, jbSave, jbWrite}, GroupLayout.VERTICAL);

    }

    private void jbWriteActionPerformed(ActionEvent evt) {
    }

    private void jbReadActionPerformed(ActionEvent evt) {
    }

    private void jbLoadActionPerformed(ActionEvent evt) {
    }

    private void jbSaveActionPerformed(ActionEvent evt) {
    }

    /**
     * Holds String items until setJPage adds ViewValue entries; the combo listener and createCCF
     * cast the selection to ViewValue.
     */
    private JComboBox jComboBoxUsaEU;
    private JLabel jLabelUsaEU;
	private JScrollPane jScrollPane1;
    /**
     * Typed as JTextArea, but every use relies on the RSyntaxTextArea created in initComponents.
     */
    private JTextArea jTextArea;
    private JButton jbWrite;
    private JButton jbRead;
    private JButton jbLoad;
    private JButton jbSave;

}
