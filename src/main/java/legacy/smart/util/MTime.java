/*
 * A static stopwatch that prints elapsed milliseconds. Each mTime or dTime call samples the clock
 * through calcTime, which updates shared static fields. These give the time since the first sample
 * and the time since the previous sample.
 */
package legacy.smart.util;

public class MTime {


  static long startTime = -1;
  static long nTime = -1;
  static long oldnTime = -1;
  
  static long dTime = -1;
  static long ldTime = -1;

  public MTime() {
  }


  /**
   * Example: a first call at 1000 ms sets start and previous to 1000, giving dT=0 and eT=0. A
   * later call at 1250 gives dT=250 and eT=250.
   */
  private static void calcTime() {
    if ( startTime == -1 ) startTime = System.currentTimeMillis();

    nTime = System.currentTimeMillis();
    if ( oldnTime == -1 ) oldnTime = nTime;

    ldTime = nTime-startTime;

    dTime = nTime-oldnTime;
    oldnTime = nTime;
  }


  public static String mTime()
  {
    calcTime();
    String s="dT= "+dTime+", eT: "+ldTime+" [ms]";
    return (s);
  }

  
  public static void mTime(String text)
  {
    System.out.println(text+" "+mTime());

  }

  
  public static void dTime(String text)
  {
    calcTime();
    String s=text+", dT="+dTime+" [ms]";
    System.out.println(s);

  }
  

  /**
   * Only startTime and nTime are cleared, and oldnTime keeps its value. So the next dT is still
   * measured from the last sample, while eT restarts at 0.
   */
  public static void resetmTime()
  {
    startTime = -1;
    nTime = -1;

  }



  public static void main(String[] args)
  {

    resetmTime ();

    mTime("mTime 0 ");
    // test time
    for ( int i=1; i<11000000 ; i++, i++)
    {
    }
    mTime("dTime 1");

    for ( int i=1; i<11000000 ; i++, i++)
    {
    }
    mTime("mTime 2 ");

    for ( int i=1; i<11000000 ; i++, i++)
    {
    }
    mTime("dTime 3");



  }
}
