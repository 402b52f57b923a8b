/*
 * A dialog shown when no configuration exists for a given DeviceId, offering three ways to
 * continue. The user can choose a similar device and release from the repository combos; OK then
 * closes with RET_DEVICE_LIKE, and getDeviceIdSelcted returns the choice. The user can instead
 * load a configuration from an xml or zip file or download it from the update server, and each of
 * these closes with RET_NEW_CONFIG once it succeeds. Cancel, Enter on Cancel and closing the
 * window give RET_CANCEL. Callers read getReturnStatus after the dialog has closed.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.updater.Updater;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.StringUtils;

public class JDeviceConfigNotFoundDialog extends JDialog {

    /**
     * Status codes that doClose stores in returnStatus; RET_CANCEL is also the initial value.
     */
    public static final int RET_CANCEL		= 0;
    public static final int RET_DEVICE_LIKE	= 1;
    public static final int RET_NEW_CONFIG	= 2;
    /**
     * The device whose configuration is missing; its name keys the stored preference, and file and
     * internet loads are tested and stored against it.
     */
    private DeviceId deviceId;
    private JComboBox jcSelectDevice		= new JComboBox();
    private JComboBox jcSelectSwRelease		= new JComboBox();
    /**
     * The similar device resolved from the combos or set by setDefaultLikeDevice; OK will not
     * close the dialog while this is null.
     */
    private DeviceId deviceIdSelcted		= null;
    Frame parent;


    public JDeviceConfigNotFoundDialog(DeviceId _deviceId, Frame _parent, boolean modal) {
        super(_parent, modal);
        parent	= _parent;
        deviceId	= _deviceId;
        // Has to run first, because addButtonKeyListeners and makeSelectConfigPanel use the
        // buttons and jPanel1 that it creates.
        initComponents();
        addButtonKeyListeners();
        setTitle(" " + ARes.getApplicationNameAndVersion());

        JLabel	jlConfNotFound		= new JLabel("<html><b>" + LRes.getString("CONFIG_DEVICE_NOT_FOUND_LABEL") + " " + deviceId + "</b><br></br></html>");
        jlConfNotFound.setHorizontalAlignment(JLabel.CENTER);

        JPanel jpSelection = makeSelectConfigPanel();
        CellConstraints cc			= new CellConstraints();
        // A centred content column between two 50px margins; four rows follow for spacer, message,
        // spacer and selection panel.
        FormLayout layout			= new FormLayout("50px, c:p, 50px");
        DefaultFormBuilder builder	= JUtil.getFormBuilder(layout, false);
        builder.appendRow("top:p");
        builder.add(new JLabel(" "), cc.xy(2,1));
        builder.appendRow("top:p");
        builder.add(jlConfNotFound, cc.xy(2, 2));
        builder.appendRow("top:p");
        builder.add(new JLabel(" "), cc.xy(2,3));
        builder.appendRow("top:p");
        builder.add(jpSelection, cc.xy(2, 4));
        getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
        pack();
    }

    /**
     * Makes the first repository entry the similar device without changing the combos, so OK can
     * close at once with RET_DEVICE_LIKE.
     */
    public void setDefaultLikeDevice() {
        DeviceId deviceId				= null;
        List<DeviceId> deviceIds	= ConfigRepository.get().getRepositoryEntryList();
        if (deviceIds != null) {
            deviceIdSelcted	= deviceIds.get(0);
            System.out.println("deviceIdSelcted: " + deviceIdSelcted.getName());
        }
    }

    private JPanel makeSelectConfigPanel() {
        Map deviceRepMap				= ConfigRepository.get().getRepository();
        JLabel jlSelectDevice			= new JLabel(LRes.getString("CHOOSE_DEVICE_LIKE_LABEL"));
        JLabel jlSelectSwRelease		= new JLabel(LRes.getString("CHOOSE_DEVICE_RELEASE_LIKE_LABEL"));
        jcSelectDevice.addActionListener(new ActionListener() {

            public void actionPerformed (ActionEvent actionEvent) {
                // Selecting the prompt at index 0 empties the release list but leaves
                // deviceIdSelcted unchanged.
                if (jcSelectDevice.getSelectedIndex() == 0) {
                    jcSelectSwRelease.removeAllItems();
                    return;
                }
                String deviceName = (String) jcSelectDevice.getSelectedItem();
                List devices	= (List) deviceRepMap.get(deviceName);
                List swReleases	= new ArrayList();
                Iterator it				= devices.iterator();
                while (it.hasNext()) {
                    DeviceId repE	= (DeviceId) it.next();
                    swReleases.add(repE.getSwRelease());
                }
                // Descending string order, as in the device chooser; selecting index 0 fires the
                // release listener, which resolves deviceIdSelcted.
                Collections.sort(swReleases);
                Collections.reverse(swReleases);
                jcSelectSwRelease.setModel(new DefaultComboBoxModel(new Vector(swReleases)));
                jcSelectSwRelease.setSelectedIndex(0);
            }
        });
        jcSelectSwRelease.addActionListener(new ActionListener() {

            // Each release change looks up the current name and release pair again, so
            // deviceIdSelcted follows the combos.
            public void actionPerformed (ActionEvent actionEvent) {
                String deviceName				= (String) jcSelectDevice.getSelectedItem();
                String swReleases				= (String) jcSelectSwRelease.getSelectedItem();
                deviceIdSelcted					= ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swReleases);
            }
        });


        // Previously chosen "device;release" pair for this device, if any
        String XMLFOR_				= AppPreference.get().getProperty("XMLFOR_" + deviceId.getName(), "");
        Vector devices				= new Vector();
        List<DeviceId> dList	= ConfigRepository.get().getRepositoryEntryList();
        // Collects distinct model values, so a model with several releases appears only once.
        for (DeviceId repE : dList) {
            if (!devices.contains(repE.getModel())) {
                devices.add(repE.getModel());
            }
        }
        Collections.sort(devices);
        devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
        jcSelectDevice.setModel(new DefaultComboBoxModel(devices));
        // The stored value has the form "device;release" and is restored only when it splits into
        // exactly two parts. The device is selected first so that its listener fills the release
        // list before the release is selected. Any other non-blank value leaves the model's
        // default selection.
        if (StringUtils.isNotBlank(XMLFOR_)) {
            String[] split	= StringUtils.split(XMLFOR_, ";");
            if (split.length == 2) {
                jcSelectDevice.setSelectedItem(split[0]);
                jcSelectSwRelease.setSelectedItem(split[1]);
            }
        } else {
            jcSelectDevice.setSelectedIndex(0);
        }
        JButton jbOpenByFile	= new JButton(JUtil.getIcon("open.gif"));

        jbOpenByFile.setText(LRes.getString("LOAD_BY_FILE_LABEL"));
        jbOpenByFile.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                final String[] exts	= {"xml", "zip"};
                final File file 	= JUtil.getFileOpen(exts, "xml, zip", null);
                // A null result means the chooser was dismissed, and nothing happens.
                if (file != null) {
                    SwingWorker worker	= new SwingWorker() {

                        public Object construct() {
                            JmProgressMonitor monitor	= ProgressUtil.createModalProgressMonitor(parent, false, false);
                            try {
                                String ext	= FileUtil.getExtension(file);
                                // An xml file is tested directly, and a zip is unpacked and the
                                // xml inside it is found before the same test. A file with another
                                // extension goes straight to createRepository. Any exception stops
                                // the monitor, is shown to the user, and leaves the dialog open.
                                if ("xml".equalsIgnoreCase(ext)) {
                                    ConfigurationRW.testFile(file.getAbsolutePath(), deviceId);
                                } else if ("zip".equalsIgnoreCase(ext)) {
                                    String destinationname	= ZipUtil.doUnzipFiles(file);
                                    String xml							= ConfigRepository.get().searchXML(new File(destinationname));
                                    ConfigurationRW.testFile(xml, deviceId);
                                }
                                // Reached only after the test passes; the repository is built from
                                // the chosen file and not from the unpacked copy.
                                ConfigRepository.get().createRepository(deviceId, file);
                                doClose(RET_NEW_CONFIG);
                            } catch(Exception x) {
                                ProgressUtil.stopMonitor(monitor);
                                JException.showException(x);
                                return null;
                            } finally {
                                // Stops the monitor on both the success and the failure path.
                                ProgressUtil.stopMonitor(monitor);
                            }
                            return null;
                        }
                    };
                    worker.start();
                }
            }
        });
        JButton jbOpenByIntenet	= new JButton(JUtil.getIcon("load_by_internet.gif"));
        jbOpenByIntenet.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                SwingWorker worker	= new SwingWorker() {

                    public Object construct() {
                        JmProgressMonitor monitor	= ProgressUtil.createModalProgressMonitor(parent, false, false);
                        try {
                            Updater u				= new Updater();
                            String dirConfig	= ConfigRepository.get().getDirNameFor(deviceId);
                            // The server folder is the repository directory name for deviceId
                            // under the application data path; only files that testServerFileList
                            // keeps in fileToUpdate are downloaded.
                            String dirToUpdate	= AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/" + dirConfig);
                            u.getServerFileList(dirToUpdate, "");
                            u.testServerFileList(true);
                            int n	= u.fileToUpdate.size();
                            // An empty update list means the server has no configuration for this
                            // device; the SmartException is caught below and shown, and the dialog
                            // stays open.
                            if (n == 0) {
                                Object[] arguments	= {deviceId.getName()};
                                String text				= MessageFormat.format(LRes.getString("HTTP_NOT_FOUND_CONFIGURATION"), arguments);
                                throw new SmartException(text, 2);
                            }
                            u.downloadUpdates();
                            // Reloads before setDeviceIdInfo so that the downloaded files are in
                            // the repository first.
                            ConfigRepository.get().reload();
                            ConfigRepository.get().setDeviceIdInfo(deviceId);
                            doClose(RET_NEW_CONFIG);
                        } catch(Exception x) {
                            ProgressUtil.stopMonitor(monitor);
                            JException.showException(x);
                            return null;
                        } finally {
                            ProgressUtil.stopMonitor(monitor);
                        }
                        return null;
                    }
                };
                worker.start();
            }
        });
        jbOpenByIntenet.setText(LRes.getString("LOAD_BY_FILE_INTERNET"));

        // Both buttons get the same 250px width and the file button's height, so they line up.
        jbOpenByFile.setPreferredSize(new Dimension(250, jbOpenByFile.getPreferredSize().height));
        jbOpenByIntenet.setPreferredSize(new Dimension(250, jbOpenByFile.getPreferredSize().height));

        CellConstraints cc			= new CellConstraints();
        FormLayout layout			= new FormLayout("l:p");
        DefaultFormBuilder builder	= JUtil.getFormBuilder(layout, false);

        builder.append(jbOpenByFile);
        builder.append(jbOpenByIntenet);

        // Device and release labels sit over their combos, each column capped at 250px.
        FormLayout layoutL			= new FormLayout("left:min(p;250px), 10px, left:min(p;250px)");
        DefaultFormBuilder builderL	= JUtil.getFormBuilder(layoutL, false);
        builderL.append(jlSelectDevice);
        builderL.append(jlSelectSwRelease);

        builderL.append(jcSelectDevice);
        builderL.append(jcSelectSwRelease);

        builder.append(" ");
        builder.append(builderL.getPanel());

        // The OK and Cancel row is added last, below the selection.
        builder.append(jPanel1);

        JPanel panel								= builder.getPanel();

        return panel;
    }

    /**
     * @return the return status of this dialog - one of RET_CANCEL, RET_DEVICE_LIKE or RET_NEW_CONFIG
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // The value 0 is FlowLayout.LEFT, which keeps the buttons left-aligned.
        jPanel1.setLayout(new FlowLayout(0));

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        // Closing the window counts as a cancel.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // Shows an information message and leaves the dialog open until a similar device has been
        // resolved.
        if (deviceIdSelcted == null) {
            String text = LRes.getString("CHOOSE_DEVICE_LIKE_LABEL_INFORM");
            JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        doClose(RET_DEVICE_LIKE);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Every exit goes through here, and the status is set before hiding, so it is ready when a
     * modal setVisible returns.
     */
    private void doClose(int retStatus) {
        returnStatus	= retStatus;
        setVisible(false);
        dispose();
    }

    /**
     * Lets Enter on a focused button act like a click; the KeyEvent overloads ignore all other
     * keys.
     */
    private void addButtonKeyListeners() {
        okButton.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        cancelButton.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
    }

    /**
     * The same rule as the mouse handler, applied only to Enter.
     */
    private void okButtonActionPerformed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (deviceIdSelcted == null) {
                String text = LRes.getString("CHOOSE_DEVICE_LIKE_LABEL_INFORM");
                JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            doClose(RET_DEVICE_LIKE);
        }
    }

    private void cancelButtonActionPerformed(KeyEvent kevt) {
        if (kevt.getKeyCode() == KeyEvent.VK_ENTER) {
            doClose(RET_CANCEL);
        }
    }

    private JButton cancelButton;
    private JPanel jPanel1;
    private JButton okButton;
    private int returnStatus	= RET_CANCEL;

    /**
     * Non-null whenever the status is RET_DEVICE_LIKE, since both OK paths check it before
     * closing.
     */
    public DeviceId getDeviceIdSelcted() {
        return deviceIdSelcted;
    }
}
