/*
 * Holds the command and response strings used over the connection, grouped as transparent mode,
 * release and restore, configuration enter and exit, and memory map or configuration reads.
 */
package legacy.smart.hhr.connection;

public class CmdList {
     //TRASPARENT MODE

    public static final String SET_CRADLE_TRANSPARENT = "^?DRA";
    /**
     * Plain text rather than a control sequence like the other constants.
     */
    public static final String SET_CRADLE_NORMAL = "End of the transparent mode";
    
    public static final String SW_RELEASE_CRADLE_2D = "^+^!";
    public static final String SW_RELEASE = "$+$!";
    public static final String RESTORE_DEFAULT = "$+$*";
    public static final String SW_RELEASE_ON_CRADLES = "$+RX1$-";
    public static final String RESTORE_DEFAULT_ON_CRADLES = "$+RX0$-";    
  
    /**
     * Several commands wrap a body between these markers; READ_MEMORYMAP is CONFIG_ENTER, then
     * "ZZ0", then CONFIG_EXIT.
     */
    public static final String CONFIG_ENTER = "$+";
    public static final String CONFIG_EXIT = "$-";
    
      
    public static final String READ_MEMORYMAP = "$+ZZ0$-";
    /**
     * The reply prefix starts with CONFIG_ENTER and differs from the request body by one
     * character.
     */
    public static final String READMEMORYMAP_RESPONE = "$+ZZ1";
 
    public static final String READ_CONFIGURATION_CRADLE = "$+ZZ3$-";
    public static final String READ_CONFIGURATION_CRADLE_START = "$+ZZ4";
    /**
     * Same string as CONFIG_EXIT.
     */
    public static final String READ_CONFIGURATION_END = "$-";
    
    public static final String READ_PARAM = "$?@READ";
    

 
}
