/*
 * A checked exception that carries a message and an integer type code.
 */
package legacy.smart.util;

public class SmartException extends Exception
{
  /**
   * The code defaults to 0 unless the two-argument constructor sets it.
   */
  public int type = 0;

  public SmartException(String message)
  {
    super(message);
  }

  public SmartException(String message, int _type)
  {
    super(message);
    type = _type;
  }

}
