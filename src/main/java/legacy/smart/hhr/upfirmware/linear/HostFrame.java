/*
 * Builds byte frames of a START byte, a command byte, optional argument bytes and a TERMINATOR,
 * and writes them to a Connection. sendSetSpeed and sendJoin overwrite argument slots in static
 * frame arrays before sending, so every instance shares their last contents; send passes any frame
 * through unchanged.
 */
package legacy.smart.hhr.upfirmware.linear;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.SmartUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostFrame {

	public static byte START= (byte) 0x45;
	public static byte TERMINATOR = 0x0D;

	public static byte ECHO	       = 0x69;
	public static byte SPEED	   = 0x6A;
	public static byte DATA		   = 0x6B;
	public static byte JOIN	   = 0x6D;
	public static byte END		   = 0x6C;

	public static byte SUBSYS1_BEGIN		= (byte) 0x80;
	public static byte SUBSYS1_END		= (byte) 0x81;

	public static byte START_APP			= 0x70;
	public static byte START_APP_AND_DELETE = 0x71;

	public static byte _9600     		= 0x67;
	public static byte _19200	 		= 0x33;
	public static byte _38400	 		= 0x19;
	public static byte _115200	 		= 0x08;

	public static byte[] RESET_B 		= {0x23, 0x2B, 0x50, 0x52, 0x4F, 0x47, 0x0D};
	public static byte[] ECHO_B			= {START,ECHO, TERMINATOR};
	public static byte[] END_B			= {START,END, TERMINATOR };
	public static byte[] SUBSYS1_BEGIN_B= {START,SUBSYS1_BEGIN, TERMINATOR};  
	public static byte[] SUBSYS1_END_B  = {START,SUBSYS1_END, TERMINATOR};
	public static byte[] START_APP_B 	= {START,START_APP, TERMINATOR};
	public static byte[] START_APP_AND_DELETE_B = {START,START_APP_AND_DELETE, TERMINATOR};
	/**
	 * Slot 2 holds the 9600 code until sendSetSpeed overwrites it.
	 */
	public static byte[] SPEED_B		= {START,SPEED,_9600, TERMINATOR};
	/**
	 * Slots 2 and 3 stay zero until sendJoin fills them.
	 */
	public static byte[] JOIN_B		= {START,JOIN,0x00,0x00, TERMINATOR};
	
	public static byte[] JOIN_BLOCK	= {START, 111, 0, TERMINATOR};
	public static byte[] VERSION	= {START, 114, 0, TERMINATOR};
	public static byte[] INSTALLING	= {START, 39, 0, TERMINATOR};
	
	/**
	 * Pairs a speed code byte with its label; toString returns the label.
	 */
	static public class Speed {
		byte speedB;
		String speedS;
		public String toString() {
			return speedS;
		}
	}
	
	/**
	 * Holds 19200, 38400 and 115200 in that order; s9600 is not added.
	 */
	static List speedList = new ArrayList();
	static Speed s9600 = new Speed();
	static Speed s115200;
	
	static {
		s9600.speedB = _9600;
		s9600.speedS = "9600";
		
		Speed next = new Speed();
		next.speedB = _19200;
		next.speedS = "19200";
		speedList.add(next);
		
		next = new Speed();
		next.speedB = _38400;
		next.speedS = "38400";
		speedList.add(next);
		
		next = new Speed();
		next.speedB = _115200;
		next.speedS = "115200";
		speedList.add(next);
		s115200 = next;
	}

    /**
     * Logs under the UpgradeFirmwareLinearTask name, not this class.
     */
    private static Logger log = LogManager.getLogger(UpgradeFirmwareLinearTask.class.getName());

    Connection connection;
	
	public HostFrame(Connection connection) {
		this.connection = connection;
	}
	
	public void sendSetSpeed(byte b) throws Exception {
    	// The new code stays in SPEED_B for any later send of that array.
    	SPEED_B[2] = b;
    	connection.sendBytes(SPEED_B);
	}

	// pid is a hex string (optionally "0x"-prefixed); its first two bytes go into the join frame
	public void sendJoin(String pid) throws Exception {
		if(pid.startsWith("0x")) pid = pid.substring(2);
    	// For "0x1A2B" the digits "1A" and "2B" give 0x1A and 0x2B; under four digits makes
    	// substring throw, non-hex makes parseInt throw.
    	String b = pid.substring(0, 2);
    	// The cast wraps values above 0x7F: "FF" parses to 255 and stores as (byte) -1.
    	JOIN_B[2] = (byte) Integer.parseInt(b, 16);
    	b = pid.substring(2, 4);
    	
    	JOIN_B[3] = (byte) Integer.parseInt(b, 16);
    	log.debug("[sendJoin] " + SmartUtil.bytesToHex(JOIN_B));
    	
    	connection.sendBytes(JOIN_B);
	}
	
	public void send( byte[] b) throws Exception {
		connection.sendBytes(b);
	}

}
