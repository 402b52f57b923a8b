/*
 * Starts the desktop application and defines its shutdown, background search and restart
 * behaviour. main parses the flags, sends System.out and System.err into the log, and sets the
 * look-and-feel, fonts and colours. It then builds the main frame under a modal progress monitor.
 * Meanwhile SearchThread looks for devices, and main polls the volatile endSerach flag until that
 * search ends before adding the menu, showing the frame and starting PreloadingThread.
 * PreloadingThread may run the update check in JDownloadProgram, ShutdownHook stops the remote
 * server and connections, and restart relaunches the program and exits.
 */
package legacy.smart.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.ConfigProps;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.remote.AladdinMultiServer;
import legacy.smart.swing.addressbook.JAddressSendmailPanel;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.preferences.PrefsBean;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.welcome.WelcomeDeviceList;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LOS;
import legacy.smart.util.LRes;
import legacy.smart.util.MTime;
import legacy.smart.util.VelocityHelper;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMain{
  /**
   * The flag is compared case-insensitively against each command-line argument.
   */
  public final static String              DEVELOPER_INPUT  = "+d";
  static Logger                           log              = LogManager.getLogger(JMain.class.getName());

  public final static Preferences         mainPreferences  = Preferences.userNodeForPackage(JMain.class);

  /**
   * Set only in the finally block of searchDevice, so it becomes true even when the search throws.
   * It is volatile so that main's polling loop sees the write made on the search thread.
   */
  static volatile boolean                 endSerach        = false;
  static boolean                          logconsole       = true;

  /**
   * Only defaults whose value is a FontUIResource are replaced, so fonts set explicitly as plain
   * Font stay unchanged. The call must follow setLookAndFeel, because installing a look-and-feel
   * resets these defaults.
   */
  public static void setUIFont(FontUIResource f) {
    Enumeration keys = UIManager.getDefaults().keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = UIManager.get(key);
      if (value instanceof FontUIResource) {
        UIManager.put(key, f);
      }
    }
  }

  public static void main(String[] args) {

    String developer = null;
    boolean aladdinRemote = false;
    boolean aladdinGui = true;
    if (args != null && args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        // Prefix flags use startsWith, so "-remote:5000" stores "5000" as remotePort. Without a
        // colon, the port setting is left as it was. "-testdfw" runs and exits before later
        // arguments or any UI setup.
        String arg = args[i].toLowerCase();
        if (arg.equalsIgnoreCase(DEVELOPER_INPUT)) {
          developer = arg;
          ChromiumEngine.getInstance().setDeveloperMode(true);
        }
        else if (arg.startsWith("-remote")) {
          aladdinRemote = true;
          int index = arg.indexOf(":");
          if (index > 0) {
            String port = arg.substring(index + 1);
            ARes.setString("remotePort", port);
          }
        }
        else if (arg.startsWith("-nogui")) {
          aladdinGui = false;
        }
        else if (arg.startsWith("-testdfw")) {
          FirmwareData.testDFW();
          System.exit(0);
        }
        else if (arg.equalsIgnoreCase("-nologconsol")) {
          logconsole = false;
        }

      }
    }

    if (logconsole) {
      // From here on, println output goes through LOS to the log, at ERROR level for stderr and
      // INFO level for stdout. The system property dump below is therefore logged at ERROR level.
      System.setErr(new PrintStream(new LOS(log, Level.ERROR), true));
      System.setOut(new PrintStream(new LOS(log, Level.INFO), true));
    }
    System.out.println("\n\n     New Aladdin Start up:                 ALADDIN " + ARes.getVersion() + " started!\n");

    MTime.resetmTime();
    System.out.println("\n\n     resetTime\n");
    System.getProperties().list(System.err);

    JmProgressMonitor monitor = null;
    JFrameMain jf = null;
    try {
      // the settings, from which LRes reads the language of the texts
      ConfigProps.get();

      UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
      FontUIResource fui = new FontUIResource("Thaoma", Font.PLAIN, 14);
      setUIFont(fui);
      System.out.println("Font loaded\n");
      if (ARes.isHP()) {
      }

      // The SearchThread constructor runs on this thread, so the configuration repository load
      // finishes before start() returns and the search runs in parallel.
      new SearchThread().start();

      Enumeration keys = ARes.getResourceBundle().getKeys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        // A resource key such as UIColor_Panel.background sets the UIManager default
        // Panel.background. The colour is wrapped in ColorUIResource so it behaves as a
        // look-and-feel default.
        if (key.startsWith("UIColor_")) {
          Color color = ARes.getColor(key);
          String propName = key.substring("UIColor_".length());
          UIManager.getDefaults().put(propName, new ColorUIResource(color));
        }
      }
      UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
      jf = new JFrameMain();
      ActiveWindowTracker.activeWindow = jf;

      monitor = ProgressUtil.createModalProgressMonitor(jf);
      System.out.println("Splash screen started.\n");
      monitor.setCurrent(LRes.getString("APPLICATION_LOAD_LABEL"));
      AppPreference.get();

      LRes.getLocaleList();
      jf.initJFrameMain();
      MTime.mTime("end initJFrameMain");

      // Load startup Tab
      jf.setContent(0, null);
      MTime.mTime("end content JFrameMain");

      // wait for the startup device search to finish
      while (!endSerach) {
        Thread.sleep(100);
      }
      Runtime.getRuntime().addShutdownHook(new ShutdownHook());
      jf.makeMenu();
      if (ChromiumEngine.getInstance().IsDeveloperMode()) {
        jf.setTitle(" " + jf.getTitle() + " developer");
      }
      if (aladdinRemote) {
        AladdinMultiServer.start();
      }
      if (aladdinGui) {
        jf.setVisible(true);
      }
      VelocityHelper.init();
      new PreloadingThread().start();
    }
    catch (Throwable x) {
      // jf may still be null when the failure happens before the frame exists. System.exit does
      // not return, so the finally block does not run on this path.
      JException jfe = new JException(jf, new Exception(x));
      jfe.showException();
      System.exit(-1);
    }
    finally {
      if (monitor != null)
        ProgressUtil.stopMonitor(monitor);
    }
  }

  public static void initComm() {
    String javaHome = System.getProperty("java.home");
    // Copies javax.comm.properties into the running JRE's lib folder only when it is missing
    // there. A copy failure is only printed.
    String comm_properties = javaHome + "/lib/javax.comm.properties";
    try {
      if (!new java.io.File(comm_properties).exists()) {
        log.info("copying javax.comm.properties file " + comm_properties);
        FileUtil.copyFile("javax.comm.properties", comm_properties, true, true);
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }

  }

  static class PreloadingThread extends Thread {
    PreloadingThread() {

    }

    /**
     * Warms the address panel singleton, then runs the update check only when the resource search
     * option is above zero. It passes no action and no monitor, so no dialog appears when nothing
     * newer exists. Any exception is logged at debug level only.
     */
    public void run() {
      try {
        MTime.mTime("start preloader worker");

        JAddressSendmailPanel.get();

        PrefsBean prefBean = new PrefsBean();
        int iSearchOption = prefBean.getResourceSearchOption();
        if (iSearchOption > 0) {
          JDownloadProgram.downloadProgram(JFrameMain.jf, null, false);
        }

        MTime.mTime("end preloader worker");
      }
      catch (Exception x) {
        log.debug(x);
      }
    }
  }

  static class ShutdownHook extends Thread {
    public void run() {

      // Exceptions from stopping the server are ignored, but an Error is rethrown, which ends the
      // hook before connections and Velocity are cleared.
      try {
        AladdinMultiServer.stop();
      }
      catch (Exception e) {
      }
      catch (Throwable e) {
        throw e;
      }
      try {
        Connection.shutDown();
        VelocityHelper.clear(false);
      }
      catch (Exception e) {
      }
    }
  }

  static class SearchThread extends Thread {
    SearchThread() {
      // Manually start DB loading
      ConfigRepository.get().getRepository();
      setPriority(Thread.MIN_PRIORITY);
    }

    public void run() {
      searchDevice();
    }
  }

  private static void searchDevice() {
    MTime.mTime("start search device");
    // The default is 3000 ms. A missing or non-integer autoDetectionStartup value makes parseInt
    // throw NumberFormatException, which keeps the default.
    long maxTime = 3000;
    String s = ARes.getString("autoDetectionStartup");
    try {
      maxTime = Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
    }
    log.debug("autodetection time: " + maxTime);
    try {
      long startTime = System.currentTimeMillis();
      String oldConnectionLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
      log.debug("oldConnectionLine: " + oldConnectionLine);
      // create vector connections
      List lines = ConnectionLine.getConnectionLines(oldConnectionLine);
      log.debug("line.size = " + lines.size());

      Iterator it = lines.iterator();
      while (it.hasNext()) {
        String connectionLine = (String) it.next();
        log.debug("search on : " + connectionLine);
        try {
          List l = Connection.searchDevice(connectionLine);
          if (l.size() > 0) {
            WelcomeDeviceList.get().addAllDevice(l);
            log.debug(l.size() + " device found on startup");
            break;
          }
        }
        catch (Exception ex) {
          log.info("=================== debug ===================");
          ex.printStackTrace();
          log.info("=============================================");
        }
        // The timeout is checked only after a line finishes, so a slow line can overrun it. With
        // 3000 ms and a first line taking 3500 ms, the loop breaks after that line. A line that
        // throws is printed, and the search moves on.
        long deltaTime = System.currentTimeMillis() - startTime;
        if (deltaTime > maxTime) {
          log.debug("device not found on startup for timeout");
          break;
        }
      }
    }
    catch (Exception x) {
      log.error("", x);
      log.info("=================== debug ===================");
      x.printStackTrace();
      log.info("=============================================");
    }
    finally {
      endSerach = true;
    }
    MTime.mTime("end search device");
  }

  public static void restart() throws Exception {
    String exeName = "aladdin.exe";
    File exeFile = new File(exeName);
    // The executable is looked up relative to the working directory. Without it, a new JVM is
    // started on JMainSplasher with the same classpath.
    if (exeFile.exists()) {
      log.debug("start " + exeName);
      Runtime.getRuntime().exec(exeFile.getAbsolutePath());
    }
    else {
      String start = "legacy.smart.swing.JMainSplasher";
      String jHome = System.getProperty("java.home") + "/bin/java";
      String cp = System.getProperty("java.class.path");
      String commandLine = "\"" + jHome + "\" -Xms64m -Xmx512m -cp \"" + cp + "\" " + start;
      System.out.println("jmstart: " + commandLine);
      // The array form passes the Java path and classpath as single arguments, so spaces in them
      // need no quoting. The quoted commandLine string is only printed.
      Runtime.getRuntime().exec(new String[] { jHome, "-Xms64m", "-Xmx512m", "-cp", cp, start });
    }
    System.exit(0);
  }

}
