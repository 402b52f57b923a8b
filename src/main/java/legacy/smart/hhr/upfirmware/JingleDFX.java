/*
 * Holds one jingle entry from a DFX manifest: its index, stored name, WAV name and extracted path.
 */
package legacy.smart.hhr.upfirmware;

public class JingleDFX {
  public String index;
  public String sapName; 
  public String wavName; 
  public String file;  
  
  @Override
  public String toString(){
    return "index: " + index + ", sapName: " + sapName + ", wavName: " + wavName + ", file: " + file;  
  }
}
