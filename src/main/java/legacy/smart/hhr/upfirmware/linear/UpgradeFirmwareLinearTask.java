/*
 * Drives a firmware upgrade session with a device over a Connection: it finds the device, raises
 * the link speed and exchanges host frames and device replies. The constructor probes for the
 * device unless told not to, and only then builds the HostFrame sender and DeviceFrame receiver,
 * so both wrap whatever connection detection left in the connection field. Most request methods
 * follow one pattern: optionally drain the receive buffer, send a frame, then poll readDataInBytes
 * until a reply arrives or time runs out, repeating up to a number of attempts. Connection-line
 * strings are swapped to change speed or target, and resetDevice, setMaxSpeed and foundDevice can
 * each leave the connection on a changed line.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.prd.AladdinPrd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.ByteArrayBuilder;
import legacy.smart.util.HexUtil;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpgradeFirmwareLinearTask {
	private static Logger log = LogManager.getLogger(UpgradeFirmwareLinearTask.class.getName());
	
	/**
	 * Return codes of sendData; only RESULT_ACK, RESULT_NACK and RESULT_TIMEOUT are ever returned,
	 * while RESULT_ETX serves as an internal state while the acknowledgement is awaited.
	 */
	public static final int RESULT_ETX = 0;
	public static final int RESULT_ACK = 1;
	public static final int RESULT_NACK = 2;
	public static final int RESULT_TIMEOUT = 3;
	public static final int RESULT_ERROR = 4;
	
	/**
	 * Line the connection had when the task was built; resetDevice returns to it after a non-Museo
	 * reset, and setMaxSpeed falls back to it when no speed answers.
	 */
	public String defConnectionLine;
	private Connection connection;
	/**
	 * Set by the first Museo reset and restored on every later one, so repeated resets start from
	 * the same line.
	 */
	private String oldConnectionLine;
	private String _defConnectionLineMuseoMuseo;
	/**
	 * Line used to send the reset frame; equals defConnectionLine unless detection succeeded, in
	 * which case it is the line of the connection that answered.
	 */
	private String progConnectionLine;
	private HostFrame hf;
	private DeviceFrame df;
	private boolean deviceFound = false;
	private boolean debug = false;

	/**
	 * Probe sent by foundDevice; any non-empty reply counts as a device found. Museo mode replaces
	 * it in the constructor.
	 */
	private String cmdDeviceFound = "\r#+ABD\r";
	private boolean isMuseo = false;
        
        /**
         * True for socket connections; foundDevice then probes only the current line and skips
         * every speed and port change.
         */
        private boolean isETH;
        
        public UpgradeFirmwareLinearTask(
                Connection  connection, 
                boolean     isMuseo, 
                boolean     _debug
                ) {
                this(connection, isMuseo, _debug, false);
        }
		
	public UpgradeFirmwareLinearTask(
                Connection  connection, 
                boolean     isMuseo, 
                boolean     _debug, 
                boolean     skipAutodetect
        ) {
		debug = _debug;
		this.connection = connection;
		this.isMuseo = isMuseo;

		defConnectionLine = connection.getConnectionLine();
		
		progConnectionLine = defConnectionLine;
                
                this.isETH = connection.isSocket();
		
		if ( isMuseo ){
			connection.setMuseo(true);
			cmdDeviceFound = "$+$!";
		}
	
                // Detection runs before hf and df are created because foundDevice may replace the
                // connection field, and the frames must wrap the connection that answered. An
                // exception during detection is printed and leaves deviceFound false.
                if (!skipAutodetect) {
                    try {
                            deviceFound = foundDevice();
                    } catch (Exception ex) {
                            ex.printStackTrace();
                    }
                }
		if ( deviceFound) {
			progConnectionLine =  connection.getConnectionLine();
		}
		
		hf = new HostFrame(connection);
		df = new DeviceFrame(connection);
	}
        
        
	
	public String getActualConnectionLine() {
		return connection.getConnectionLine();
	}

	/**
	 * Sends the two halves of the subsystem command with a 50 ms pause after each, so a call takes
	 * at least 100 ms.
	 */
	public void subSys() throws Exception {
		hf.send(HostFrame.SUBSYS1_BEGIN_B);
		Thread.sleep(50); // aby uplynulo 2 ms medzi prikazmi 
		hf.send(HostFrame.SUBSYS1_END_B);
		Thread.sleep(50);	
	}
	
	public void resetDevice() throws Exception {
		if ( isMuseo ) {
			// The first Museo reset remembers the current line; later calls restore it first, so
			// the switch to the service line made below does not pile up across calls.
			if (this.oldConnectionLine==null) {
				this.oldConnectionLine = connection.getConnectionLine();				
			} else {
				connection.setConnectionLine(this.oldConnectionLine);
                        }
                        
                        // pokusi sa ukoncit Museo Service
                        this._defConnectionLineMuseoMuseo = ConnectionLine.setMuseoService(this.oldConnectionLine);
			
                        log.debug("[resetDevice] ConnectionLine: " + this.oldConnectionLine);
			// At 115200 both commands go out in one send; at other speeds $S is sent and a reply
			// awaited, then $i follows 250 ms later on the service line derived from the saved
			// line, and the connection stays on that service line.
			if (this.oldConnectionLine.contains("115200")){
				connection.send("$S,i");
			} else {
				log.debug("[resetDevice] send $S");
				String respone = connection.sendReceive("$S");
				log.debug("[resetDevice] recv: " + respone);

                                Thread.sleep(250); // potrebny sleep
				log.debug("[resetDevice] setConnectionLine: " + this._defConnectionLineMuseoMuseo);
				connection.setConnectionLine(this._defConnectionLineMuseoMuseo);
                                
                                log.debug("[resetDevice] send $i");
				connection.send("$i");
                        }
			// The final 250 ms wait and receive discard whatever the device sends back after the
			// reset.
			Thread.sleep(250);
			connection.receive();
		} else {
			// The reset frame goes out on progConnectionLine and the connection is then put back
			// on defConnectionLine; the two differ only when detection found the device on another
			// line.
			log.debug("[resetDevice] setConnectionLine: " + progConnectionLine);
			connection.setConnectionLine(progConnectionLine);
			
			log.debug("[resetDevice] send RESET_B: " + SmartUtil.printBytesToHex(HostFrame.RESET_B));
			hf.send(HostFrame.RESET_B);
			Thread.sleep(50); // aby uplynulo 2 ms medzi prikazmi 
			connection.setConnectionLine(defConnectionLine);
		}
	}
	
	public void sendEchoB() throws Exception {
		hf.send(HostFrame.ECHO_B);
	}
	
	/**
	 * Sends ECHO_B, sleeps time*10 ms and reads once, so testSpeed's 250 waits 2.5 s and
	 * setMaxSpeed's 1000 waits 10 s. Returns "0x" plus the PID hex, or null when nothing or no PID
	 * arrived.
	 */
	private String getPID(long time) throws Exception {
		hf.send(HostFrame.ECHO_B);
		Thread.sleep(time*10);
		byte[] b = df.receive();
		if ( b.length > 0 ) {
			byte[] pid = DeviceFrame.getPID(b);
			if ( pid != null ) {
				String pidS = "0x" + HexUtil.toHexString(pid);
				return pidS;
			}
		}
		return null;
	}
	
	/**
	 * Each attempt resends ECHO_B and polls every 10 ms for up to xtimeout ms, so 500 ms gives 50
	 * polls; a reply without a PID moves on to the next attempt. Returns null after iattempt
	 * attempts, and at once when iattempt is zero or less.
	 */
	public String getPID(long xtimeout, int iattempt) throws Exception {
		log.debug(String.format("[getPID] TIMEOUT = %d (ms); ATTEMPT = %d",xtimeout, iattempt));
		String pidS = null;
		for(int cnt = 0; cnt < iattempt; cnt++) {
			log.debug("[getPID] send["+cnt+"]: " + SmartUtil.printBytesToHex(HostFrame.ECHO_B));
			hf.send(HostFrame.ECHO_B);
			byte[] bytes = this.readDataInBytes((int)xtimeout, 10);
			if ( bytes != null && bytes.length > 0 ) {
				log.debug("[getPID] recv["+cnt+"]: " + SmartUtil.printBytesToHex(bytes));
				byte[] pid = DeviceFrame.getPID(bytes);
				if (pid != null) {
					pidS = "0x" + HexUtil.toHexString(pid);
					return pidS;
				}
			} else {
				log.debug("[getPID] recv["+cnt+"]: NULL");
			}
		}
		return pidS;
	}

	public byte[] getVersionIdPid(String id, int xtimeout, int iattempt) throws Exception {
		if ( id.startsWith("0x") ) {
			id = id.substring(2);
                }
		byte[] bytes  = null;
		
		this.clearRxBufer();
		
		// The first id byte, after an optional 0x prefix, is written into the static
		// HostFrame.VERSION array, so the change stays for every later user of it; "0x4C12" sets
		// it to 0x4C. An id shorter than two hex digits throws.
		HostFrame.VERSION[2] = (byte) Integer.parseInt( (id.substring(0,2)),16 ); 
		int cnt = 0;
		log.debug(String.format("[getVersionIdPid] TIMEOUT = %d (ms); ATTEMPT = %d",xtimeout, iattempt));
		
		while (cnt < iattempt) {
			log.debug("[getVersionIdPid] send["+cnt+"]: " + SmartUtil.printBytesToHex(HostFrame.VERSION));
			hf.send(HostFrame.VERSION);
			bytes = readDataInBytes(xtimeout, 100);
			
			if ( bytes != null && bytes.length > 0 ) {
				String sRet = SmartUtil.byteArrayToHexString(bytes);
				log.debug(String.format("[getVersionIdPid] recv[%d]: %s",cnt, sRet));
				
				// The reply is handled as a hex string and cut at every "0D"; the first piece
				// containing "4C26" is converted back to bytes and returned, dropping everything
				// around it. If no piece matches, the next attempt resends the request.
				String[] sWorkAround = sRet.toUpperCase().split("0D");
				for(String sCorrectAnswer : sWorkAround){ // workaround - the correct answer is the 0D-separated part containing 4C26
					log.debug(String.format("[getVersionIdPid] checking ... %s", sCorrectAnswer));
					if(sCorrectAnswer.toUpperCase().contains("4C26"))
					{
						log.debug(String.format("[getVersionIdPid] correct answer :%s", sCorrectAnswer));
						return SmartUtil.hexStringToByteArray(sCorrectAnswer);
					}
				}
			}
			cnt++;
		}
		return null;
	}

	public String joinBlock(String id, int xtimeout, int iattempt) throws Exception {
		int cnt = 0;
		/*
		 * 2D 3B <id> 5A 55
		 * */
		if ( id.startsWith("0x") ) {
			id = id.substring(2);
                }
		String sRet = "";
		
		log.debug(String.format("[joinBlock] id string : %s", id));
		 
		// As in getVersionIdPid, the module id byte is patched into the static JOIN_BLOCK array;
		// the first non-empty reply is returned as hex without checking its content, and null
		// after all attempts.
		HostFrame.JOIN_BLOCK[2] = (byte) Integer.parseInt( (id.substring(0,2)),16 ); // modulo ID
		log.debug(String.format("[joinBlock] TIMEOUT = %d (ms); ATTEMPT = %d",xtimeout, iattempt));
		while (cnt < iattempt) {
			log.debug("[joinBlock] send["+cnt+"]: "+ SmartUtil.printBytesToHex(HostFrame.JOIN_BLOCK));
			hf.send(HostFrame.JOIN_BLOCK);
			byte[] bytes = readDataInBytes(xtimeout, 100);
			if ( bytes != null && bytes.length > 0 ) {
				sRet = SmartUtil.byteArrayToHexString(bytes);
				log.debug("[joinBlock] recv["+cnt+"]: "+sRet);
				return sRet;
			}
			cnt++;
		}
		sRet = null;
		
		return sRet;
	}
	
	public String host_end(int xtimeout, int iattempt) throws Exception {
		this.clearRxBufer();
		int cnt = 0;
		String sRet = "";
		
		log.debug(String.format("[host_end] TIMEOUT = %d (ms); ATTEMPT = %d",xtimeout, iattempt));
		while (cnt < iattempt) {
			log.debug("[host_end] send["+cnt+"]: " + SmartUtil.printBytesToHex(HostFrame.END_B));
			hf.send(HostFrame.END_B);
			byte[] bytes = readDataInBytes(xtimeout, 100);
			if ( bytes != null && bytes.length > 0 ) {
				// Replies are appended across attempts, so a reply split over several reads is
				// joined, though each new attempt resends END_B. The joined hex is returned once
				// it ends with "0D", otherwise null after all attempts.
				sRet += SmartUtil.byteArrayToHexString(bytes);
				log.debug("[host_end] recv["+cnt+"]: "+sRet);
				if (sRet.endsWith("0D"))
					return sRet;
			}
			cnt++;
		}
		sRet = null;		
		return sRet;
	}
        

	
	/**
	 * Order matters: the device is told the new speed while still at the old one, its reply is
	 * drained after 200 ms, and only then is the local line switched. The PID probe then decides;
	 * on failure the connection stays on the new speed and the caller must set it back.
	 */
	private String testSpeed(HostFrame.Speed speed) throws Exception {
			hf.sendSetSpeed(speed.speedB);
			Thread.sleep(200);
			df.receive();
		
		String connectionLine = connection.getConnectionLine();
		connectionLine = ConnectionLine.setSpeed(connectionLine, speed.speedS);
		connection.setConnectionLine(connectionLine);
		
		Thread.sleep(50); // aby uplynulo 2 ms medzi prikazmi
		
		String pid = getPID(250);
                if(pid!=null){
                        return connectionLine;
                } else {
                        return null;
                }
	}
	
	public String setMaxSpeed(String _maxSpeed) throws Exception {
		// A non-numeric limit falls back to 115200; for example "abc" gives 115200.
		int maxSpeed = 115200;
		try { 
			maxSpeed = Integer.parseInt(_maxSpeed);
		} catch (NumberFormatException ex) {
		}
		
		String maxSpeedLine;
		HostFrame.Speed maxSpedd;

		// Museo devices try 115200 first and return at once if the PID probe answers there.
		if ( isMuseo ) {
			maxSpedd = HostFrame.s115200;
			maxSpeedLine = testSpeed(maxSpedd);
			if (maxSpeedLine != null)
				return maxSpeedLine;
                }
		
		maxSpeedLine = defConnectionLine;
		maxSpedd = HostFrame.s9600;
		
		// zisti maximalnu rychlost
		Iterator it = HostFrame.speedList.iterator();
		// Speeds are tried in list order, skipping any above the limit; each success records its
		// line and speed, and the loop ends at the first failure.
		while (it.hasNext()) {
			HostFrame.Speed speed = (HostFrame.Speed) it.next();
			// skip speeds above the requested maximum
                        try {
				int testSpeedInt = Integer.parseInt(speed.speedS);
				if (testSpeedInt > maxSpeed) 
					continue;
                        } catch (NumberFormatException ex) {
				// A speed name that is not a number is printed and still tried.
				ex.printStackTrace();
                        }
			
                        String line = testSpeed(speed);
                                
			// On failure the line is put back to the last working one and testSpeed is repeated
			// with that speed, so device and host agree again before stopping. If the very first
			// speed fails, the fallback is defConnectionLine with 9600.
			if (line != null) {
				maxSpeedLine = line;
				maxSpedd = speed;
			} else {
				// nastav naposledy uspesne otvorene spojenie
				connection.setConnectionLine(maxSpeedLine);
				// posli spravu doteraz najvyssou uspesnou rychlostou
				testSpeed(maxSpedd);
				break;
			}
		} // for speedList
		// After a 500 ms pause a last PID probe with a 10 s wait runs and its result is ignored;
		// the returned line is the last one that answered.
		Thread.sleep(500);
		getPID(1000);
		log.debug("[setMaxSpeed] maxSpeedLine: " + maxSpeedLine);
		return maxSpeedLine;
	}

	public int sendData(ProgressMonitorInterface monitor, String address, String data, int xtimeout, int iattempt) throws Exception {
		/*
		 * START DATA_TYPE <len(data)> address data chksum TERMINATOR
		 * */	
		int len = data.length()/2;
		// Length counts bytes at two hex digits each, so "AABBCC" gives 3. Its hex passes through
		// SmartUtil.bigEndian and is right-padded with "0" to four digits.
		String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
		lenS = StringUtils.rightPad(lenS, 4, "0");
		
		String frame = lenS+address+data;

		// The checksum is the plain sum of every byte of length, address and data; bytes 02 00 AA
		// BB give 0x167, padded to "00000167" before bigEndian.
		int checksum = 0;
		for(int i = 0; i+2 <= frame.length(); i+=2) {		
			String b = frame.substring(i, i+2);
			checksum = checksum + Integer.parseInt(b, 16);			
		}
		String chkS = Integer.toHexString(checksum).toUpperCase();
		chkS = StringUtils.leftPad(chkS, 8, "0");
		chkS = SmartUtil.bigEndian(chkS);
		// Frame bytes are START, DATA, length, address, data, checksum, TERMINATOR; the hex parts
		// go through getBytes, so each must be an even-length hex string.
		ByteArrayBuilder ba = new ByteArrayBuilder(1024);
		ba.append(HostFrame.START); // START
		ba.append(HostFrame.DATA); // DATA TYPE
		ba.append(getBytes(lenS));
		ba.append(getBytes(address));
		ba.append(getBytes(data));
		ba.append(getBytes(chkS)); // CHKSUM
		ba.append(HostFrame.TERMINATOR); // TERMINATOR
		
		String etxString = SmartUtil.byteArrayToHexString(DeviceFrame.etxBytes);
		String ackString = SmartUtil.byteArrayToHexString(DeviceFrame.ackBytes);
		String nakString = SmartUtil.byteArrayToHexString(DeviceFrame.nakBytes);

		// result and iNAK last across all attempts: an ETX seen in one attempt still lets an ACK
		// in a later one succeed, and NAKs add up over the whole call.
		int result = RESULT_TIMEOUT;
		int cnt = 0;
		int iNAK = 0;
		log.debug(String.format("[sendData] TIMEOUT = %d (ms); ATTEMPT = %d",xtimeout, iattempt));
		while (cnt < iattempt) {
			// A stop request is checked only before each send and makes the method return
			// RESULT_TIMEOUT.
			if ( monitor != null && monitor.isStopped() )  {
				log.debug("[sendData] STOP by user.");
				break;
			}
			
			log.debug("[sendData] send["+cnt+"]: address::"+address);
			hf.send(ba.toByteArray());
		
			long time = System.currentTimeMillis();
			// Within an attempt, reads continue until xtimeout has passed, each asking only for
			// the remaining time; a NAK does not trigger an early resend, the frame is resent only
			// when the attempt's time runs out.
			while((System.currentTimeMillis() - time) < xtimeout) {
				long period = xtimeout - (System.currentTimeMillis() - time);
				String res = readDataInString((int)period, 100);		
				if ( StringUtils.isNotBlank(res) ) {
					res = res.toUpperCase();
					log.debug("[sendData] recv["+cnt+"]: "+res);
					// Before an ETX, ACK or NAK count only when they directly follow the ETX in
					// the same read; after a lone ETX, any read containing them counts. Because
					// iNAK is post-incremented, the first three NAKs are tolerated and the fourth
					// returns RESULT_NACK.
					if ( result == RESULT_ETX ) {
						if ( res.contains(ackString) )
							return RESULT_ACK;
						else if ( res.contains(nakString) && iNAK++ > 2 )
							return RESULT_NACK;

					} else {
						if ( res.contains(etxString+ackString) ){
							return RESULT_ACK;
						} else if ( res.contains(etxString+nakString) ) {
							if ( iNAK++ > 2 )
								return RESULT_NACK;
						} else if ( res.contains(etxString) ){
							result = RESULT_ETX;
                                                }
					}
				} else {
					log.debug("[sendData] recv["+cnt+"]: TIMEOUT");
                                }
			} // while time

			cnt++;
		} // for ATTEMPT

		return RESULT_TIMEOUT;
	}
	
	/**
	 * Converts hex pairs to bytes; an odd trailing digit is dropped and a non-hex pair throws
	 * NumberFormatException.
	 */
	private byte[] getBytes(String frame) {
		byte[] frameB = new byte[frame.length()/2];
		for(int i = 0; i+2 <= frame.length(); i+=2) {		
			String b = frame.substring(i, i+2);
			frameB[i/2] = (byte) Integer.parseInt(b, 16);			
		} 
		return frameB;
	}

	/**
	 * Drains old input, then sends the join frame for pid on each attempt and returns the first
	 * non-empty reply unchanged, or null.
	 */
	public byte[] join(String pid, long xtimeout, int iattempt) throws Exception {
		int cnt = 0;
		byte[] bytes  = null;
		
		this.clearRxBufer();
		
		log.debug(String.format("[join] TIMEOUT = %d (ms); ATTEMPT = %d",xtimeout, iattempt));
		while (cnt < iattempt) {
			log.debug("[join] send["+cnt+"]: pid = "+pid);
			hf.sendJoin(pid);
			bytes = readDataInBytes((int)xtimeout, 100);
			if ( bytes != null && bytes.length > 0 ) {
				log.debug("[join] recv["+cnt+"]: " + SmartUtil.printBytesToHex(bytes));
				return bytes;
			} else {
				log.debug("[join] recv["+cnt+"]: NULL");
                        }
			cnt++;
		}
		bytes = null;
		return bytes;
	}

	
	/**
	 * Polls df.receive xtimeout/iperiod times, sleeping iperiod ms after each empty poll; 1000 and
	 * 100 give 10 polls over about a second. An iperiod of 0 or a timeout below iperiod gives one
	 * poll. Returns the first non-empty receive, or null.
	 */
	public byte[] readDataInBytes(int xtimeout, int iperiod) throws Exception {
		byte[] data = null;
		int cnt = 0;
		if ( iperiod == 0 || xtimeout < iperiod ) {
			cnt = 1;
		} else {
			cnt = xtimeout / iperiod;
                }
		
		while ( cnt > 0 ) {
			byte[] b = df.receive();
			if (b.length > 0 ){
				data = b;
				return data;
			}
			cnt--;
			
			Thread.sleep(iperiod);
		}
		
		return null;
	}
	
	/**
	 * Same polling as readDataInBytes, with the bytes turned into a hex string; no data stays
	 * null.
	 */
	public String readDataInString(int xtimeout, int iperiod) throws Exception {
		byte[] data = readDataInBytes(xtimeout, iperiod);
		if ( data != null ) {
			String sRet = SmartUtil.byteArrayToHexString(data);
			return sRet;
		}
		
		return null;
	}

	/**
	 * One receive whose result is discarded, dropping what was buffered.
	 */
	public void clearRxBufer() throws Exception {
		df.receive();
	} 
	
	/**
	 * Returns true when some line answers the probe. Step 2 replaces the connection field for each
	 * tried speed, so after a failed search it is left on the last speed tried, not the starting
	 * one.
	 */
	public boolean foundDevice() throws Exception {
		String [] baudRate = {"9600", "115200"};
		boolean devicefound = false;
		
		// check device
		// 1. doteraz nastavena rychlost
		String cmd = connection.sendReceive(cmdDeviceFound);
		
		if ( cmd != null && cmd.length() > 0 ) {
			devicefound = true;
		}
	
		// 2. ostatne rychlosti
                if (devicefound == false && isETH == false) {
                    String speedDefault = ConnectionLine.getSpeed(connection.getConnectionLine());
                    String actualSpeed = "";
                    String line = connection.getConnectionLine();

                    // Only 9600 and 115200 are tried, skipping the current speed; the loop ends at
                    // the first reply.
                    for(int i = 0; i < baudRate.length && !devicefound; i++) {
                            actualSpeed = baudRate[i];

                            if ( !actualSpeed.equals(speedDefault) ) {
                                    line = ConnectionLine.setSpeed(line, actualSpeed);
                                    connection = Connection.get(line);
                                    log.debug("[foundDevice] test device at "+line);
                                    cmd = connection.sendReceive(cmdDeviceFound);
                                    if ( cmd != null && cmd.length() > 0 ) {
                                            devicefound = true;
                                    }
			}
            } // for
	} // if
        
        // 3. Aladdin
        if (!AladdinPrd.isAladdinPrdRunning && devicefound == false && isETH == false) {
            // 3.1. Ak DCE nenasla, skus to z detected
            
            try {
                // This step runs only when the AladdinPrd flag is off and nothing answered on a
                // serial line. Each iteration copies the detected map afresh and takes entry j;
                // only RS232 entries whose second colon-separated part appears in the current line
                // are probed. The loop continues after success, so a later matching entry that
                // answers replaces the connection again; any exception ends the step and is
                // printed.
                if ( DeviceConnectionDetectAndMonitor.detectedDevIdList != null
                        && DeviceConnectionDetectAndMonitor.detectedDevIdList.size() > 0) {
                    // only RS232 lines are tested
                    for(int j = 0; j < DeviceConnectionDetectAndMonitor.detectedDevIdList.size(); j++) {
                        List<DeviceId> listTmp = new ArrayList<DeviceId>(DeviceConnectionDetectAndMonitor.copyDetectedDevIdList().values());
                        String connectionLine = listTmp.get(j).getConnectionLine();
                        if (connectionLine.startsWith("RS232:")) {
                            // verzia RS: rovnaky port
                            
                            String[] lineParam = connectionLine.split(":");
                            
                            if (connection.getConnectionLine().contains(lineParam[1])) {                               
                            Connection tmpConnection = Connection.get(connectionLine);
                            log.debug("[foundDevice] test device at "+connectionLine);
                            String tmpCmd = tmpConnection.sendReceive(cmdDeviceFound);
                            if ( tmpCmd != null && tmpCmd.length() > 0 ) {
                                connection = tmpConnection;
                                devicefound = true;
                            } 
                            }
                        }
                    } // for
                } // size > 0
	} catch (Exception ex) {
		ex.printStackTrace();
	}    
        }

		return devicefound;

	}

	
	/**
	 * Exits the JVM at once with status 0 and does nothing else.
	 */
	public static void main(String[] args) throws Exception {
		System.exit(0);
	}
	
}
