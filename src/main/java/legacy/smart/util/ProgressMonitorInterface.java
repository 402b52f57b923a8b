package legacy.smart.util;

public interface ProgressMonitorInterface
{

  /**
   * imposta il messaggio del progess corrente
   * @param status String
   * @param maxSteps int
   */
  public void setCurrent(String status, int maxSteps);

  /**
   * imposta il messaggio
   * @param status String
   */
  public void setCurrent(String status);

  /**
   * The fallback monitor from SafeMonitor always answers false.
   */
  public boolean isStopped();

  /**
   * indica se il monitor e' una consol o una GUI
   * @return boolean
   */
  public boolean isConsole();
}
