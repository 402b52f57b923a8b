/*
 * Modal dialog that checks a server for updated files in a target directory, reports how many
 * there are, downloads them on request, and then offers to close. Showing the dialog schedules
 * start() half a second later on a timer thread; start() calls initUpdater(), which asks a fresh
 * Updater for the file list and either shows the count or calls endUpdate(). The OK button runs
 * the download and a new check on a SwingWorker. endUpdate() swaps that action for one that
 * disposes the dialog, and it reloads the configuration repository when files were updated.
 */
package legacy.smart.swing.updater;

import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

public class JUpdaterFrame extends JDialog {
    private FileDownloadPane fileProgressPane;
    private UpdaterControlPane updaterControlPane;
    /**
     * Replaced on each check, so a download works on the list from the most recent check.
     */
    private Updater u;
    /**
     * Count from the last check that found files; it stays above zero after a download, which is
     * how endUpdate knows an update happened.
     */
    private int numFile=0;
    /**
     * Kept in a field so endUpdate can remove it from the button.
     */
    private ActionListener updateAction;
    Component parent;

    /**
     * Defaults to the resource folder under the application data path, with file left empty unless
     * the three-argument constructor sets them.
     */
    String dir = AppDataProps.get().getAppDataPath()+ File.separator+ "resource";
    String file = "";


    public JUpdaterFrame(Frame parent) {
        super(parent, true);
        init();
    }

    public JUpdaterFrame(Frame parent, String dir,String file) {
        super(parent, true);
        this.dir=dir;
        this.file=file;
        init();
    }

    private void init() {
        this.parent=parent;
        // The look and feel is set before the components are created so that they use it, and
        // UIManager applies it to the whole application.
        configureUI();
        initComponents();
        updaterControlPane.setControlLabel("    ");
        pack();
    }

    /**
     * Runs on the timer thread, not the event thread; the bar is indeterminate only while the
     * blocking server check runs.
     */
    public void start() {
        updaterControlPane.setControlLabel(LRes.getString("UPD_CHECK"));
        fileProgressPane.downloadProgress.setStringPainted(true);
        fileProgressPane.downloadProgress.setIndeterminate(true);
        initUpdater();
        fileProgressPane.downloadProgress.setStringPainted(false);
        fileProgressPane.downloadProgress.setIndeterminate(false);
    }

    private void configureUI() {
        UIManager.put(Options.USE_SYSTEM_FONTS_APP_KEY, Boolean.TRUE);
        Options.setDefaultIconSize(new Dimension(18, 18));
        try
        {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents() {
        fileProgressPane = new FileDownloadPane();
        updaterControlPane = new UpdaterControlPane();
        setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        setTitle(" " + ARes.getApplicationName() + " Updater" );

        getContentPane().add(fileProgressPane, BorderLayout.NORTH);
        getContentPane().add(updaterControlPane, BorderLayout.CENTER);
        updateAction = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SwingWorker worker = new SwingWorker() {
                    public Object construct() {
                        // Runs on the worker thread. Disabling the button stops a second press
                        // from starting an overlapping download, and the finally re-enables it
                        // even after a failure.
                        updaterControlPane.okButton.setEnabled(false);
                        try {
                            actionBeginDownload();
                            // Check again after the download: if nothing remains, endUpdate
                            // reports numFile from the earlier check; otherwise the new count is
                            // shown and the button can start another download.
                            initUpdater();
                        } catch (Exception ex) {
                            JException.showException(parent, ex);
                        } finally {
                            updaterControlPane.okButton.setEnabled(true);
                        }
                        return null;
                    }
                };
                worker.start();
            }
        };
        updaterControlPane.okButton.addActionListener(updateAction);
    }


    private void actionBeginDownload()
            throws Exception {

        u.downloadUpdates(fileProgressPane);

    }

    private void initUpdater() {
        u = new Updater();

        try {
            u.testServerFileList(dir, file);
            // The file list is read back from u.fileToUpdate after the check; for example, 3
            // entries shows UPD_N_FILES with 3 and records numFile = 3.
            if (u.fileToUpdate.size() > 0) {
                numFile=u.fileToUpdate.size();
                Object[] arguments = new Object[]{u.fileToUpdate.size()};
                String text = MessageFormat.format(LRes.getString("UPD_N_FILES"), arguments);
                updaterControlPane.setControlLabel(text);

            } else {
                endUpdate();
            }

        }
        catch (Exception ex) {
            // On failure the button still switches to closing the dialog. The bar is stopped
            // before the modal message box, which blocks until it is dismissed.
            endUpdate();
            fileProgressPane.downloadProgress.setStringPainted(false);
            fileProgressPane.downloadProgress.setIndeterminate(false);
            JOptionPane.showMessageDialog(parent, ex.getMessage(), ARes.getApplicationNameAndVersion(), JOptionPane.ERROR_MESSAGE);


        }
    }

    private void endUpdate() {

        updaterControlPane.setControlLabel(LRes.getString("UPD_NO_UPDATE"));
        // A count above zero means files were downloaded, so the repository is reloaded to pick
        // them up; for example, numFile 3 shows UPD_FILE_UPDATE with 3.
        if(numFile>0){
            Object[] arguments = new Object[]{numFile};
            String text = MessageFormat.format(LRes.getString("UPD_FILE_UPDATE"), arguments);
            updaterControlPane.setControlLabel(text);
            ConfigRepository cr=ConfigRepository.get();
            cr.reload();
        }else{
            updaterControlPane.setControlLabel(LRes.getString("UPD_NO_UPDATE"));
        }
        updaterControlPane.okButton.setText(LRes.getString("UPD_END"));
        // After this, pressing the button only closes the dialog.
        updaterControlPane.okButton.removeActionListener(updateAction);
        updaterControlPane.okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                dispose();
            }
        });
    }

    /**
     * On a modal dialog, super.setVisible(true) blocks until the dialog closes, so start() is
     * scheduled first on a java.util.Timer and runs 500 ms later while the dialog is showing.
     */
    public void setVisible(boolean b) {
        if(b) {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {

                public void run() {
                    start();
                }
            };
            timer.schedule(task, 500);
        }
        super.setVisible(b);
    }

    public static void main(String[] args) {
        JFrame jf=new JFrame();
        jf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JUpdaterFrame app = new JUpdaterFrame(jf);
        JUtil.locateOnScreenCenter(app);
        app.setVisible(true);
        // setVisible returns only after the dialog closes; exiting also ends the non-daemon Timer
        // thread, which would otherwise keep the JVM running.
        System.exit(0);
    }

}
