/*
 * Builds the welcome home panel, which follows the device selected in the shared WelcomeDeviceList
 * and offers a firmware upgrade when a "NEW_FIRMWARE_IS_FOUND" property change fires on this
 * panel. The constructor registers its listeners, builds the main panel and then syncs to the
 * current selection. On a new-firmware event, a worker finds the release note and firmware file
 * under the app-data repository and asks the user to confirm. If confirmed, it opens the upgrade
 * dialog, and when that dialog closes, startSearchWorker rescans the old device's connection line.
 * getActionPanel lays the buttons out in one row, with fewer and wider columns when ARes.isHP() is
 * true.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.upfirmw.JDialogUpgradeFirmware;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

public class JHome extends JWelcomeAbstract
{
    public final String JHOME_NEW_FIRMWARE_FOUND = "JHOME_NEW_FIRMWARE_FOUND";
    
    /**
     * Holds the help button created by getActionPanel; it stays null until that method has run,
     * and each call replaces it.
     */
    public JButton jbHelp;

    public JHome(JFrameMain jfParent)
    {
        // jf is stored first because the action buttons, the dialogs and the progress monitor all
        // use it as their parent frame.
        jf = jfParent;
        initComponents();
        
        // A change of selection in the shared list re-points this panel at the newly selected
        // device, which may be null.
        WelcomeDeviceList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
            }
        });
        WelcomeDeviceList.get().addPropertyChangeListener("DEVICE_REMOVED", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // The new value must be a non-null DeviceId, since equals is called on it; only
                // removal of the device currently shown clears the panel.
                DeviceId deviceIdR = (DeviceId) evt.getNewValue();
                if (deviceIdR.equals(getDevice()))
                    setDeviceId(null);
            }
        });
        this.addPropertyChangeListener("NEW_FIRMWARE_IS_FOUND", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // The old value supplies the connection line used for the "$s" command and the
                // rescan, and the new value supplies the model and release that name the
                // repository files.
                final DeviceId _oldDeviceId = (DeviceId) evt.getOldValue();
                final DeviceId _newDeviceId = (DeviceId) evt.getNewValue();
                SwingWorker worker = new SwingWorker()
                {

                    public Object construct()
                    {
                        try {
                            // Repository folder is <appData>/resource/ConfigRepository/<model>_<swRelease>.
                            String sRepositoryPath = AppDataProps.get().getAppDataPath() + "/resource/ConfigRepository/" + _newDeviceId.getModel() + "_" + _newDeviceId.getSwRelease();
                            File dir = new File(sRepositoryPath);
                            // listFiles returns null when the folder is missing; the filter keeps
                            // names that start with "DR93" in any case and end in ".pdf".
                            final File[] fileRelNoteList = dir.listFiles(new FilenameFilter()
                            {
                                public boolean accept(File dir, String name)
                                {
                                    if (name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf"))
                                        return true;
                                    else return false;
                                }
                            });
                            String sHyperText = "";
                            // The label starts with empty text, and both hover handlers reset it
                            // to empty, so only its hand cursor and click handler give it a role
                            // in the dialog.
                            final JLabel jlReleaseNote = new JLabel(sHyperText);
                            jlReleaseNote.setCursor(new Cursor(Cursor.HAND_CURSOR));
                            jlReleaseNote.addMouseListener(new MouseAdapter()
                            {
                                public void mouseClicked(MouseEvent e)
                                {
                                    try {
                                        // Only the first matching PDF is opened; with no match,
                                        // the thrown exception reuses the same error path as a
                                        // failed open.
                                        if (fileRelNoteList != null && fileRelNoteList.length > 0)
                                            Desktop.getDesktop().open(fileRelNoteList[0]);
                                        else throw new Exception("The release note does not exist.");
                                    }
                                    catch (Exception e1) {
                                        MessageFormat mfErr = new MessageFormat(LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
                                        // The release is passed as argument {0} of the localized
                                        // "not found" pattern.
                                        Object[] objErr = {_newDeviceId.getSwRelease()};
                                        String errMsg = mfErr.format(objErr);
                                        JOptionPane.showMessageDialog(jf, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
                                        e1.printStackTrace();
                                    }
                                }

                                public void mouseExited(MouseEvent e)
                                {
                                    jlReleaseNote.setText("");
                                }

                                public void mouseEntered(MouseEvent e)
                                {
                                    jlReleaseNote.setText("");
                                }
                            });
                            // Prefer the plain firmware file, fall back to the "_z" variant
                            String sNewFwFile = AppDataProps.get().getAppDataPath() + "/resource/ConfigRepository/" + _newDeviceId.getModel() + "_" + _newDeviceId.getSwRelease() + "/" + _newDeviceId.getSwRelease() + ".DFW";
                            // For example, model "M" and release "R1" give ".../M_R1/R1.DFW"; if
                            // that is absent, ".../M_R1/R1_z.DFW" is used without its own
                            // existence check.
                            if (!(new File(sNewFwFile)).exists())
                                sNewFwFile = AppDataProps.get().getAppDataPath() + "/resource/ConfigRepository/" + _newDeviceId.getModel() + "_" + _newDeviceId.getSwRelease() + "/" + _newDeviceId.getSwRelease() + "_z.DFW";
                            MessageFormat mf = new MessageFormat(LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
                            // In the confirmation pattern, {0} is the release and {1} the model.
                            Object[] objArray = {_newDeviceId.getSwRelease(), _newDeviceId.getModel()};
                            String msgConfirm = mf.format(objArray);
                            // JOptionPane renders each element of this array in turn: the text,
                            // the release-note label and an HTML spacer label.
                            Object[] params = {msgConfirm, jlReleaseNote, new JLabel("<html></br></html>")};
                            int iOptVal = JOptionPane.showConfirmDialog(jf, params, LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION);
                            // OK_OPTION and YES_OPTION share the value 0, so this test matches the
                            // Yes button of the YES_NO dialog.
                            if (iOptVal == JOptionPane.OK_OPTION) {
                                JDialogUpgradeFirmware jd = JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, false, null, sNewFwFile);
                                // The "$s" command is sent on the old device's line only after the
                                // upgrade dialog has been opened with the chosen firmware path.
                                Connection connection = Connection.get(_oldDeviceId.getConnectionLine());
                                connection.sendReceive("$s");
                                // The rescan waits for the dialog's close event, so the device
                                // list is rebuilt only after the upgrade dialog is gone.
                                jd.addPropertyChangeListener("UPGRADE_FIRMWARE_CLOSED", new PropertyChangeListener()
                                {
                                    public void propertyChange(PropertyChangeEvent evt)
                                    {
                                        startSearchWorker(_oldDeviceId);
                                    }
                                });
                            }
                            else
                                setDeviceId(_oldDeviceId);
                        }
                        catch (Exception ex) {
                            // Any failure, such as a null device or a connection error, is only
                            // printed; no dialog tells the user.
                            ex.printStackTrace();
                        }
                        return null;
                    }

                };
                worker.start();
            }
        });
        // The title joins the application name and short version with two spaces, for example
        // "Name  v1.2".
        JPanel p = getMainPanel(false, ARes.getApplicationName() + "  v" + ARes.getShortVersion());
        add(p);
        // Syncs to whatever device is already selected, since the selection listener fires only on
        // later changes.
        setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
    }

    protected JPanel getActionPanel()
    {
        boolean configUpdate = ARes.getBoolean("configUpdater");
        boolean addressBook = ARes.getBoolean("addressBook");

        DefaultFormBuilder builder = null;
        if (!ARes.isHP()) {
            // The non-HP row holds four 150px buttons in columns 2, 4, 6 and 8, with 25px gaps and
            // a leading 0px column, 675px in all.
            FormLayout layout = new FormLayout("0px, 150px, 25px, 150px, 25px, 150px, 25px, 150px",
                                               "top:p");
            builder = getFormBuilder(layout, false);
            CellConstraints cc = new CellConstraints();
            int cy = 1;
            builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, cy));
            builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, cy));
            builder.add(getJButtonV(jf.ACT_PREFERENCE), cc.xy(6, cy));
            jbHelp = getJButtonV(jf.ACT_HELP);
            builder.add(jbHelp, cc.xy(8, cy));
        }
        else {
            // The HP row drops the preference button and widens the other three to 200px, 650px in
            // all.
            FormLayout layout = new FormLayout("0px, 200px, 25px, 200px, 25px, 200px",
                                               "top:p");
            builder = getFormBuilder(layout, false);
            CellConstraints cc = new CellConstraints();
            int cy = 1;
            builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, cy));
            builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, cy));
            jbHelp = getJButtonV(jf.ACT_HELP);
            builder.add(jbHelp, cc.xy(6, cy));
        }
        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
    }

    /**
     * Removes the given device from the shared list, searches its connection line, and adds each
     * device found with its search-on-web flag set. A modal monitor is shown for the whole run.
     */
    private void startSearchWorker(final DeviceId _deviceId)
    {
        final SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                final JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(jf, false, false);
                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                try {
                    // With a null device, the worker only shows and then stops the monitor.
                    if (_deviceId != null) {
                        WelcomeDeviceList.get().removeDevice(_deviceId);
                        List listDeviceId = Connection.searchDevice(_deviceId.getConnectionLine());
                        if (listDeviceId.size() > 0) {
                            for (Iterator it = listDeviceId.iterator(); it.hasNext(); ) {
                                DeviceId foundDeviceId = (DeviceId) it.next();
                                foundDeviceId.setSearchOnWeb(true);
                                WelcomeDeviceList.get().addDeviceId(foundDeviceId);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // A failed search is swallowed, so devices already removed stay removed; the
                    // finally block still stops the monitor.
                    return null;
                }
                finally {
                    ProgressUtil.stopMonitor(monitor);
                }
                return null;
            }

        };
        worker.start();
    }

    private void initComponents()
    {
    }
}
