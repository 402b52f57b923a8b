package legacy.smart.hhr.configuration;

/**
 * Holds the transmit and receive codes for an rs232 link and the connection line used while
 * reading.
 */
public class ReadMemoryMapSet {
  /**
   * identificare dell'accoppiamento rs232
   */
  public String rs232;

  /**
   * codice di trasmissione
   */
  public String txCmd;

  /**
   * codice di di ricezione
   */
  public String rxCmd;

  /**
   * identifica che bisogna aspettare un comando di Rx da device prima di procedere con il prossimo set di comandi
   */
  public boolean waitRxCmd = false;

  /**
   * connectionLine originale
   */
  public String orginalConnectionLine = null;

  /**
   * connectionLiane per la fase di read
   */
  public String connectionLineForRead = null;
}
