/*
 * Checks a server for a newer installer, lets the user pick one, downloads it if needed and runs
 * it. Before checking, downloadProgram uses Updater to refresh resource/application.properties and
 * resource/macro. It then lists the "installer" directory and parses each file name with
 * getAppInfo into a version and a build number. It compares these with compareVersions against the
 * installed values from ARes and keeps only a strictly newer pair. An optional modal progress
 * monitor covers the server work and is stopped before any dialog appears.
 */
package legacy.smart.swing;

import com.belnozo.model.resource.AppDataProps;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.updater.Updater;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDownloadProgram {

  static Logger                    log              = LogManager.getLogger(JDownloadProgram.class.getName());

  static final int                 numberOfVersions = 3;
  static String                    typeF            = "f";
  static String                    typeS            = "s";
  static String                    typeM            = "m";
  static ButtonGroup               group;
  static String                    fileName         = null;
  static int                       typeSIndex       = 0;

  /**
   * parent owns the dialogs and the monitor. When no newer installer is found and ACT_UPD is not
   * null, the user is asked whether to run it. When ACT_UPD is null, nothing is shown in that
   * case. Exceptions are printed and rethrown to the caller.
   */
  static void downloadProgram(Component parent, LResAction ACT_UPD, boolean enableMonitor) throws Exception {
    JmProgressMonitor monitor = null;
    if (enableMonitor) {
      monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
      monitor.setCurrent(LRes.getString("ACT_UPD_PROGRAM.LABEL"));
    }
    try {
      Updater u = new Updater();
      u.getServerFileList(AppDataProps.get().getAppDataPath() + File.separator + "resource", "application.properties");
      u.testServerFileList(false);
      u.downloadUpdates(parent);
      // A new Updater is used for each server directory, so the files listed for one directory are
      // not carried into the next.
      u = new Updater();
      u.getServerFileList(AppDataProps.get().getAppDataPath() + File.separator + "resource/macro", "");
      u.testServerFileList(false);
      u.downloadUpdates(parent);

      u = new Updater();
      String dirToUpdate = "installer";
      u.getServerFileList(dirToUpdate, "");
      u.testServerFileList(false);

      // The search starts from the installed version and build, so a server file only wins if it
      // is newer than what is running.
      String latestBuildNum = ARes.getBuildN();
      String latestVersion = ARes.getString("applicationVersion");

      Iterator<String> it = u.fileToUpdate.keySet().iterator();
      while (it.hasNext()) {
        String arg[] = getAppInfo(it.next());
        if (compareVersions(latestVersion, arg[0]) < 0) {
          latestVersion = arg[0];
          latestBuildNum = arg[1];
        }
        else if (compareVersions(latestVersion, arg[0]) == 0 && compareVersions(latestBuildNum, arg[1]) < 0) {
          latestVersion = arg[0];
          latestBuildNum = arg[1];
        }
      }
      // latestVersion is cleared unless it is strictly newer than the installed version, with an
      // equal version needing a higher build. If no file won, it still equals the installed values
      // and is cleared here.
      if (compareVersions(latestVersion, ARes.getString("applicationVersion")) < 0) {
        latestBuildNum = "";
        latestVersion = "";
      }
      else if (compareVersions(latestVersion, ARes.getString("applicationVersion")) == 0 && compareVersions(latestBuildNum, ARes.getBuildN()) <= 0) {
        latestBuildNum = "";
        latestVersion = "";
      }
      System.out.println("debug: latestVersion: " + latestVersion);
      System.out.println("debug: latestBuildNum: " + latestBuildNum);

      if (latestVersion.isEmpty() || latestBuildNum.isEmpty()) {
        if (ACT_UPD != null) {
          if (enableMonitor && monitor != null) {
            ProgressUtil.stopMonitor(monitor);
          }
          int n = JOptionPane.showConfirmDialog(parent, LRes.getString("UPD_PROGRAM_NOTFOUND"), ARes.getApplicationName(), JOptionPane.YES_NO_OPTION);
          if (n == JOptionPane.YES_OPTION) {
            ACT_UPD.doClick(parent);
          }
        }
        return;
      }

      // Only files with exactly the winning version and build strings go into the list. Those
      // strings were copied from the winning entry, so the list always holds at least that one
      // file.
      ArrayList<String> newFileList = new ArrayList<String>();
      Iterator<String> it1 = u.fileToUpdate.keySet().iterator();
      while (it1.hasNext()) {
        String fileN = it1.next();
        String arg[] = getAppInfo(fileN);
        if (latestVersion.compareToIgnoreCase(arg[0]) == 0 && latestBuildNum.compareToIgnoreCase(arg[1]) == 0) {
          newFileList.add(arg[2]);
        }
      }

      // Create filelist combobox
      JComboBox jcbNewFiles = new JComboBox(newFileList.toArray());

      String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_FOUND"), latestVersion,
          latestBuildNum);
      Object[] params = { text, jcbNewFiles };
      int n = JOptionPane.showConfirmDialog(parent, params, ARes.getApplicationName(), JOptionPane.YES_NO_OPTION);
      if (n == JOptionPane.YES_OPTION) {
        boolean ok = false;
        // The selected name is a bare file name, so the File resolves against the current working
        // directory.
        File fileNewSetup = new File(jcbNewFiles.getSelectedItem().toString());

        // A copy already present in the working directory is used as is. Otherwise the Updater
        // list is reset to only this file in the installer directory and downloaded.
        if (!fileNewSetup.exists()) {

          u.clearList();
          u.testServerFileList(dirToUpdate, fileNewSetup.getName());
          fileNewSetup.delete();
          ok = u.downloadUpdates(parent);
        }
        else {
          ok = true;
        }

        // The file is launched only when the download reported success. A failed download leaves a
        // partial file, which is deleted.
        if (fileNewSetup != null && fileNewSetup.exists()) {
          if (ok) {
            install(fileNewSetup);
          }
          else
            fileNewSetup.delete();
        }
      }
    }
    catch (Exception x) {
      if (enableMonitor && monitor != null) {
        ProgressUtil.stopMonitor(monitor);
      }
      System.out.println("Server Connection Error: " + x.toString());
      throw x;
    }
    finally {
      // This also stops the monitor on the normal return paths, including the early return when
      // nothing newer exists.
      if (enableMonitor && monitor != null) {
        ProgressUtil.stopMonitor(monitor);
      }
    }
  }

  /**
   * Builds a panel with the description label on top and the combo box filling the centre.
   */
  private static JPanel creatPane(String description, JComboBox versionTypeList) {
    JLabel label = new JLabel(description);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(label, BorderLayout.NORTH);
    panel.add(versionTypeList, BorderLayout.CENTER);
    return panel;
  }

  // compare dotted numeric strings part by part; fall back to text order otherwise
  private static int compareVersions(String a, String b) {
    // Missing trailing parts count as "0", so "1.0" equals "1.0.0". BigInteger avoids overflow on
    // long digit runs. Example: "1.10" vs "1.9" gives 10 > 9, so the result is positive. Any part
    // with a non-digit, including an empty string, switches to a case-insensitive text compare of
    // the whole strings.
    String[] pa = a.trim().split("\\.");
    String[] pb = b.trim().split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String sa = i < pa.length ? pa[i] : "0";
      String sb = i < pb.length ? pb[i] : "0";
      if (!sa.matches("\\d+") || !sb.matches("\\d+")) {
        return a.compareToIgnoreCase(b);
      }
      int c = new BigInteger(sa).compareTo(new BigInteger(sb));
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private static void install(File exeFile) throws IOException {

    String abs = exeFile.getAbsolutePath();
    // The installer is started with its absolute path, and the JVM exits at once without waiting
    // for the installer process.
    Runtime.getRuntime().exec(abs);
    System.exit(0);

  }

  //  get version and build number
  //  from setup file name e.g. name_1.0.0.0_3.36_f.exe

  // return
  // 0: version
  // 1: buildnum
  // 2: filename 
  private static String[] getAppInfo(String fileName) {
    if (!fileName.endsWith(".exe")) {
      String arguments[] = { "0", "0", "0" };
      return arguments;
    }
    int index = fileName.lastIndexOf(".");
    String version = fileName.substring(0, index);

    //exclude the postfix jre s f m
    if (version.endsWith("_jre"))
      version = version.substring(0, version.length() - "_jre".length());
    else if (version.endsWith("_s"))
      version = version.substring(0, version.length() - "_s".length());
    else if (version.endsWith("_m"))
      version = version.substring(0, version.length() - "_m".length());
    else if (version.endsWith("_f"))
      version = version.substring(0, version.length() - "_f".length());

    index = version.lastIndexOf("_");
    String buildN = version.substring(index + 1);
    if (!buildN.matches(" ?(\\d+)\\.(\\d+)")) {
      buildN = "";
    }
    // The cut uses fileName, but index came from version, which is a prefix of fileName, so the
    // positions agree.
    version = fileName.substring(0, index);
    index = version.lastIndexOf("_");
    version = version.substring(index + 1);
    // The version must have exactly four dotted numbers, and the build exactly two. Anything else
    // becomes an empty string, which compareVersions ranks below any real version.
    if (!version.matches(" ?(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)")) {

      version = "";
    }
    String arguments[] = { version, buildN, fileName };
    return arguments;

  }

}
