package legacy.smart.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SafeMonitor
{

  static Logger log = LogManager.getLogger(SafeMonitor.class.getName());


  public SafeMonitor()
  {
  }

  /**
   * restituisce un monitor che sicuramente non e' nullo (nel caso in cui
   * sia nullo restituisce un monitor di log console)
   * @param monitor ProgressMonitorInterface
   * @return ProgressMonitorInterface
   */
  public static ProgressMonitorInterface getSafeMonitor(ProgressMonitorInterface monitor)
  {
    // A null monitor is replaced by a new debug-log monitor on each call. It never stops and
    // reports itself as a console.
    if (monitor == null)
    {
      monitor = new ProgressMonitorInterface()
      {
        // The second argument is logged as-is, whatever the caller passes for maxSteps.
        public void setCurrent(String status, int current)
        {
          log.debug(status + ": " + current);
        }
        public void setCurrent(String status)
        {
          log.debug(status);
        }
        public boolean isStopped()
        {
          return false;
        }
        public boolean isConsole()
        {
          return true;
        }
      };
    }
    return monitor;
  }
}
