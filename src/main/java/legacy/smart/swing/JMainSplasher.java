/*
 * Extends the classpath, shows a splash image unless -nogui or -testdfw is given, runs JMain's
 * main by class name with the same arguments and then removes the splash.
 */
package legacy.smart.swing;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ClassPathHacker;

public class JMainSplasher {

  /**
   * Entry point: shows the splash screen and starts the main application.
   * 
   */
  public static void main(String[] args) {
    
    try {
      // A failure here is only printed, and startup continues.
      ClassPathHacker.addClasspath();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    boolean aladdinGui = true;
    if (args != null && args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        String arg = args[i].toLowerCase();
        if (arg.startsWith("-testdfw") || arg.startsWith("-nogui")) {
          aladdinGui = false;
        }
      }
    }
    if (aladdinGui) {
      SplashWindow.splash(JUtil.getSplashImage());
    }
    SplashWindow.invokeMain("legacy.smart.swing.JMain", args);
    if (aladdinGui) {
      SplashWindow.disposeSplash();
    }
  }
}
