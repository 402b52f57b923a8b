/*
 * Drives a firmware-update session with a USB HID device through hid4java. One shared instance
 * starts HID services with no background scanning, and a polling thread looks for a device with a
 * matching vendor and product ID, probes it with an echo frame, and stores the PID from the reply.
 * Once a PID is stored, callers issue join, joinBlock, version, sendData and end commands; each
 * one writes a fixed frame as a feature or output report and then reads a 64-byte reply as a hex
 * string. sendData works only after checkTaskBehavior has installed a packet behavior. Several
 * command arrays are instance fields patched in place, so their bytes persist between calls.
 */
package legacy.smart.hhr.upfirmware.linear;

import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.hid4java.event.HidServicesEvent;

public class UsbHidTask implements HidServicesListener {
	static Logger log = LogManager.getLogger(UsbHidTask.class.getName());

	/**
	 * Size of every receive buffer. The whole buffer is converted to hex, trailing zero bytes
	 * included, so a reply string is always 128 characters long.
	 */
	private static final int PACKET_LENGTH = 64;
	
	/**
	 * ScanPIDThread sends ECHO as its probe, and the reply carries the PID in bytes 2 and 3.
	 */
	private byte[] ECHO = { 0x45, 0x69, 0x0D, 0x00, 0x00 };
	private byte[] END = { 0x45, 0x6c, 0x0D, 0x00, 0x00 };
	private byte[] START_APP = { 0x45, 0x70, 0x0D, 0x00, 0x00 };
	private byte[] START_APP_AND_DELETE = { 0x45, 0x71, 0x0D, 0x00, 0x00 };
	private byte[] REJECT = { 0x45, 0x6e, 0x0D, 0x00, 0x00 };
	/**
	 * join() overwrites bytes 2 and 3 with the two PID bytes, so this array is mutable state and
	 * not a constant.
	 */
	private byte[] JOIN = { 0x45, 0x6d, 0x00, 0x00, 0x0D };
    
	private byte[] PKT_LEN = { 0x45, 0x73, 0x00, 0x00, 0x0D };
	/**
	 * ScanPIDThread accepts a device only with the first vendor/product pair, or with the second
	 * vendor and either of the two second product IDs.
	 */
	private short FirstVendorID = 0x080C;            //2060
	private short SecondVendorID = 0x05F9;           // 1529
	private short SecondProductID = 0x5204;          // 20,996
	private short SecondProductIDForOEM = 0x5800;          // Special for OEM firmware
	private short FirstProductID = 0x0700;


	
	/**
	 * joinBlock() overwrites byte 2 with the block id.
	 */
	private byte[] JOIN_BLOCK = { 0x45, 0x6F, 0x00, 0x0D, 0x00 };
	private byte[] HOST_END = { 0x45, 0x6C, 0x00, 0x0D, 0x00 };
	/**
	 * getVersionIdPid() overwrites byte 2 with the id byte.
	 */
	private byte[] VERSION = { 0x45, 0x72, 0x00, 0x0D, 0x00 };
	private byte[] INSTALLING = { 0x45, 0x27, 0x00, 0x0D };
	private byte[] etxBytes = { 0x4c, 0x03, 0x00 };
	private byte[] ackBytes = { 0x4c, 0x06, 0x00 };
	private byte[] nakBytes = { 0x4c, 0x15, 0x00 };
	/**
	 * Byte 2 holds the id set by getVersionIdPid12, and bytes from 3 onward hold block-version
	 * digits as ASCII characters. Sixteen digits fill bytes 3 to 18, a 17th overwrites the final
	 * byte, and more than that throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] VERSION101 = { 0x45, 0x72, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x0D};
    
	/**
	 * Set by the scan thread to a string such as "0x1a2b"; null means no device has answered the
	 * echo, and startApp, startAppAndDelete, xend and end then refuse to send.
	 */
	String pidHID = null;

	UsbHidFindEvent usbHidFindEvent;

	
	private static UsbHidTask usbHid = null;

	
	/**
	 * Creates the single instance on the first call and replaces its find listener on every call,
	 * so only the latest caller gets hidFound/hidLose callbacks. Returns null only if the
	 * constructor throws.
	 */
	public static UsbHidTask activeUsbHidTask(UsbHidFindEvent _usbHidFind) {
		try {
			if (usbHid == null) {
				usbHid = new UsbHidTask();
			}
			usbHid.usbHidFindEvent = _usbHidFind;
			return usbHid;
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
    
	private UsbHidTaskStrategy taskStrategy = new UsbHidTaskStrategy();
	/**
	 * This initial thread is never started: setSuspendFind(false) sees it is not alive and
	 * replaces it with a new one.
	 */
	private ScanPIDThread scanThread = new ScanPIDThread();
	
	/**
	 * With ScanMode.NO_SCAN hid4java runs no background scan, so discovery relies on ScanPIDThread
	 * calling getAttachedHidDevices. Auto-shutdown is off, so the services stay up for the life of
	 * the singleton.
	 */
	private UsbHidTask() {
		hidServicesSpecification = new HidServicesSpecification();
		hidServicesSpecification.setAutoShutdown(false);
		hidServicesSpecification.setScanInterval(1000);
		hidServicesSpecification.setPauseInterval(5000);
		hidServicesSpecification.setScanMode(ScanMode.NO_SCAN);

		// Get HID services using custom specification
		hidServices = HidManager.getHidServices(hidServicesSpecification);
		hidServices.addHidServicesListener(this);

		// Start the services
		log.debug("Starting HID services.");
		hidServices.start();
	}

	private HidServicesSpecification hidServicesSpecification = null;
	private HidServices hidServices = null;
	private HidDevice hidDevice = null;

	/**
	 * Return codes of sendData.
	 */
	public static final int RESULT_ETX = 0;
	public static final int RESULT_ACK = 1;
	public static final int RESULT_NACK = 2;
	public static final int RESULT_TIMEOUT = 3;
	public static final int RESULT_ERROR = 4;
	
	
	
	/**
	 * Only the first two hex digits of id, after an optional "0x", are used; "0x1A2B" puts 0x1A
	 * into VERSION[2]. Each attempt sends a feature report with report ID 0 and waits up to
	 * xtimeout ms. A positive read returns the raw buffer; timeouts and read errors are only
	 * logged and retried. The result is null after iattempt tries, or at once if iattempt <= 0.
	 */
	public synchronized byte[] getVersionIdPid(String id, int xtimeout, int iattempt) {
		
		if (hidDevice == null) {
			log.debug("[getVersionIdPid] ERROR: hidDevice is null");
			return null;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		if (id.startsWith("0x")) id = id.substring(2);
		VERSION[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);
		
		log.debug(String.format("[getVersionIdPid] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		
		for (int cnt = 0; cnt < iattempt; cnt++) {
			log.debug("[getVersionIdPid] send[" + cnt + "]: "
									+ SmartUtil.printBytesToHex(VERSION));
			
			hidDevice.sendFeatureReport(VERSION, (byte)0x00);
			
			byte[] data = new byte[PACKET_LENGTH];
			int res = hidDevice.read(data, xtimeout);
			if(res > 0) {
				String sRet = SmartUtil.byteArrayToHexString(data);
				log.debug(String.format("[getVersionIdPid] recv[" + cnt + "]: %s",sRet)) ;
				return data;
			}else if(res == 0) {
				log.debug("[getVersionIdPid] recv[" + cnt + "]: TIMEOUT");
			}else {
				log.debug("[getVersionIdPid] recv[" + cnt + "] - ERROR:" + hidDevice.getLastErrorMessage());
			}
		}
		return null;
	}
	
	/**
	 * Same retry loop as getVersionIdPid, but it sends VERSION101 as an output report. Each
	 * blockVersion character is parsed as a decimal digit and stored as that ASCII digit, so "12"
	 * writes '1' and '2' into bytes 3 and 4. A non-digit throws NumberFormatException, and digits
	 * left by a longer earlier call are not cleared.
	 */
	public synchronized byte[] getVersionIdPid12(String id, String blockVersion, int xtimeout, int iattempt) {
		
		if (hidDevice == null) {
			log.debug("[getVersionIdPid] ERROR: hidDevice is null");
			return null;
		}

		if (!hidDevice.isOpen()) hidDevice.open();
		
		if (id.startsWith("0x")) id = id.substring(2);
		VERSION101[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);
		for (int i=0; i< blockVersion.length(); i++)
			VERSION101[3+i] = (byte)('0'+Integer.parseInt(blockVersion.substring(i,i+1)));  //block version area
		
		
		
		log.debug(String.format("[getVersionIdPid] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		
		for (int cnt = 0; cnt < iattempt; cnt++) {
			log.debug("[getVersionIdPid] send[" + cnt + "]: "
									+ SmartUtil.printBytesToHex(VERSION101));
			
			int totalByteSent = hidDevice.write(VERSION101, VERSION101.length, (byte)0x00);
			log.debug(String.format("[getVersionIdPid]totalByteSent = %d", totalByteSent));
			
			byte[] data = new byte[PACKET_LENGTH];
			int res = hidDevice.read(data, xtimeout);
			if(res > 0) {
				String sRet = SmartUtil.byteArrayToHexString(data);
				log.debug(String.format("[getVersionIdPid] recv[" + cnt + "]: %s",sRet)) ;
				return data;
			}else if(res == 0) {
				log.debug("[getVersionIdPid] recv[" + cnt + "]: TIMEOUT");
			}else {
				log.debug("[getVersionIdPid] recv[" + cnt + "] - ERROR:" + hidDevice.getLastErrorMessage());
			}
		}
		return null;
	}
	
	
	
	/**
	 * Leaves VERSION101[2] alone, so the frame carries the id stored by the last getVersionIdPid12
	 * call, or the initial 0x01. Timeouts are retried, but a read error thrown by readDataInString
	 * ends the loop and reaches the caller.
	 */
	public String sendVersion101(ProgressMonitorInterface monitor,String blockVersion, int xtimeout, int iattempt) throws Exception {
		if (hidDevice == null) {
			log.debug("[block_version] ERROR: hidDevice is null");
			return null;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		for (int i=0; i< blockVersion.length(); i++)
			VERSION101[3+i] = (byte)('0'+Integer.parseInt(blockVersion.substring(i,i+1)));  //block version area
				
		int cnt = 0;
		String sRet = "";
		log.debug(String.format("[block_version] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		while (cnt < iattempt) {
			int totalByteSent = hidDevice.write(VERSION101, VERSION101.length, (byte)0x00);
			log.debug(String.format("[block_version]totalByteSent = %d", totalByteSent));
			
			sRet = readDataInString(xtimeout);
			if(StringUtils.isNotEmpty(sRet)) {
				log.debug("[block_version] recv[" + cnt + "]: " + sRet);
				return sRet;
			}
			cnt++;
		}
		return null;
	}
	
	/**
	 * Sends the END frame as a feature report and returns the first non-empty hex reply. Timeouts
	 * count as attempts; read errors propagate as exceptions.
	 */
	public String host_end(int xtimeout, int iattempt) throws Exception {
		if (hidDevice == null) {
			log.debug("[host_end] ERROR: hidDevice is null.");
			return null;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		int cnt = 0;
		String sRet = "";
		log.debug(String.format("[host_end] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		while (cnt < iattempt) {
			log.debug("[host_end] send[" + cnt + "]: "
									+ SmartUtil.printBytesToHex(HOST_END));
			hidDevice.sendFeatureReport(END, (byte)0x00);
			
			sRet = readDataInString(xtimeout);
			if(StringUtils.isNotEmpty(sRet)) {
				log.debug("[host_end] recv[" + cnt + "]: " + sRet);
				return sRet;
			}
			cnt++;
		}
		return null;
	}
	

	/**
	 * Suspending only raises the quit flag, so the thread finishes its current pass, including the
	 * 500 ms sleep, before it exits. Resuming starts a new thread only when none is alive, because
	 * a Thread object cannot be started twice.
	 */
	public synchronized void setSuspendFind(boolean suspendFind) {

		log.debug("[setSuspendFind] " + suspendFind);

		try {
			if (suspendFind) {
				if (scanThread != null) {
					scanThread.quit();
				}
				
			} else {
				if (scanThread == null || (scanThread != null && !scanThread.isAlive())) {
					scanThread = new ScanPIDThread();
					scanThread.start();
				}
			}
		} catch (IllegalThreadStateException itse) {
			log.debug("[setSuspendFind] scanThread already running.");
			log.debug("[setSuspendFind] thread is alive: " + scanThread.isAlive());
		}
	}
	
	
	
	
	/**
	 * Forgets any current device, starts a fresh scan and waits up to xtimeout_ms * iattempt for
	 * the thread to end; for example, 500 ms and 10 attempts give 5000 ms. The thread ends only
	 * when a device answers, so afterwards the caller checks getPidHID for the result. If either
	 * argument is 0, join(0) waits with no limit.
	 */
	public synchronized void startScanPidHID(int xtimeout_ms, int iattempt) throws Exception {
		if (hidDevice != null && hidDevice.isOpen()) {
			hidDevice.close();
		}
		
		hidDevice = null;
		pidHID = null;
		
		setSuspendFind(false);

		int scanTime_ms = xtimeout_ms * iattempt;
		scanThread.setReadTimeout(xtimeout_ms);
		scanThread.join(scanTime_ms);
		if(scanThread.isAlive())
		{
			log.debug("[startScanPidHID] join timeout expired");
			setSuspendFind(true);
		}

	}

	
	/**
	 * Must run after a device is found and before sendData, which calls the strategy behavior
	 * without a null check.
	 */
	public synchronized void checkTaskBehavior() throws Exception {
		if (hidDevice == null) {
			log.debug("[checkTaskBehavior] ERROR: hidDevice is null");
			return;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		taskStrategy.setHidBehavior(new UsbHidTaskStrategyMonoFrame(hidDevice));
	}
	
	
	public synchronized String getPidHID() {
		return pidHID;
	}

	/**
	 * pid needs at least four hex digits after an optional "0x"; "0x1a2b", the form the scan
	 * produces, sets JOIN[2]=0x1A and JOIN[3]=0x2B. Returns the first non-empty hex reply, or null
	 * after iattempt timeouts.
	 */
	public synchronized String join(String pid, int xtimeout, int iattempt) throws Exception {
		
		if (hidDevice == null) {
			log.debug("[join] ERROR: hidDevice is null");
			return null;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		String b = "";
		if (pid.startsWith("0x")) pid = pid.substring(2);
		b = pid.substring(0, 2);
		JOIN[2] = (byte) Integer.parseInt(b, 16);
		b = pid.substring(2, 4);
		JOIN[3] = (byte) Integer.parseInt(b, 16);
		
		int cnt = 0;
		log.debug(String.format("[join] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		while (cnt < iattempt) {
			log.debug("[join] send[" + cnt + "]: "
					+ SmartUtil.printBytesToHex(JOIN));
			
			hidDevice.sendFeatureReport(JOIN, (byte)0x00);
			
			String rx = readDataInString(xtimeout);
			log.debug("[join] recv[" + cnt + "]: " + rx);
			
			if(StringUtils.isNotEmpty(rx)) {
				log.debug("[join] return: " + rx);
				return rx;
			}
			cnt++;
		}
		log.debug("[joinBlock] return: null");
		return null;
	}
	
	/**
	 * The first two hex digits of id, after an optional "0x", go into JOIN_BLOCK[2]. Retries
	 * follow the same pattern as join.
	 */
	public synchronized String joinBlock(String id, int xtimeout, int iattempt) 
							throws Exception 
	{
		
		if (hidDevice == null) {
			log.debug("[joinBlock] ERROR: hidDevice is null");
			return null;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		if (id.startsWith("0x")) id = id.substring(2);
		log.debug(String.format("[joinBlock] id string : %s", id));
		JOIN_BLOCK[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);

		int cnt = 0;
		log.debug(String.format("[join_block] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		while (cnt < iattempt) {
			log.debug("[joinBlock] send[" + cnt + "]: "
					+ SmartUtil.printBytesToHex(JOIN_BLOCK));
			
			hidDevice.sendFeatureReport(JOIN_BLOCK, (byte)0x00);
			
			String rx = readDataInString(xtimeout);
			log.debug("[joinBlock] recv[" + cnt + "]: " + rx);
			
			if(StringUtils.isNotEmpty(rx)) {
				log.debug("[joinBlock] return: " + rx);
				return rx;
			}
			cnt++;
		}
		log.debug("[joinBlock] return: null");
		return null;
	}
	
	/**
	 * Each attempt sends the frame once and then keeps reading, giving each read whatever remains
	 * of xtimeout since the send. result tracks protocol state: RESULT_TIMEOUT means no ETX has
	 * been seen yet, and RESULT_ETX means one has. Replies are uppercased before matching. iNAK
	 * and result carry over across attempts. A stop request from the monitor also ends with
	 * RESULT_TIMEOUT, and read errors propagate as exceptions.
	 */
	public synchronized int sendData(ProgressMonitorInterface monitor, 
										String address, String data, 
										int xtimeout, int iattempt) 
							throws Exception 
	{
		String etxString = SmartUtil.byteArrayToHexString(DeviceFrame.etxBytes);
		String ackString = SmartUtil.byteArrayToHexString(DeviceFrame.ackBytes);
		String nakString = SmartUtil.byteArrayToHexString(DeviceFrame.nakBytes);
		
		int result = RESULT_TIMEOUT;
		int cnt = 0, iNAK = 0;
		log.debug(String.format("[sendData] TIMEOUT = %d (ms); ATTEMPT = %d",
									xtimeout, iattempt));
		
		while (cnt < iattempt) {
			if (monitor != null && monitor.isStopped()){
				log.debug("[sendData] STOP by user.");
				break;
			}
			log.debug("[sendData] send[" + cnt + "]: address::" + address);
			
			taskStrategy.sendData(address, data);
			
			long time = System.currentTimeMillis();
			
			while (System.currentTimeMillis() - time < xtimeout) {
				
				long period = xtimeout - (System.currentTimeMillis() - time);
				log.debug("[sendData] read in " + period + " (ms)");
				
				String res = readDataInString((int)period);
				if(StringUtils.isNotBlank(res)) {
					res = res.toUpperCase();
					log.debug("[sendData] recv[" + cnt + "]: " + res);
					switch (result) {
					case RESULT_ETX:
						// Once ETX has arrived, a bare ACK or NAK is enough.
						if(res.contains(ackString)) {
							return RESULT_ACK;
						}else if(res.contains(nakString)) {
							// Post-increment check: counts 0, 1 and 2 pass, so the fourth NAK
							// returns RESULT_NACK; earlier NAKs just keep reading without
							// resending.
							if (iNAK++ > 2) {
								return RESULT_NACK;
							}
						}
						break;
						
					case RESULT_TIMEOUT:
						// Before ETX, only ETX immediately followed by ACK or NAK is decisive; ETX
						// alone moves the state to RESULT_ETX.
						if(res.contains(etxString + ackString)) {
							return RESULT_ACK;
						}else if(res.contains(etxString + nakString)) {
							if (iNAK++ > 2) {
								return RESULT_NACK;
							}
						}else if(res.contains(etxString)) {
							result = RESULT_ETX;
						}
						break;
					}
				}else
					log.debug("[sendData] recv[" + cnt + "]: TIMEOUT");
			}
			cnt++;
		}
		return RESULT_TIMEOUT;
	}

	/**
	 * Returns null when no device is set or on timeout, and throws with hid4java's last error
	 * message when the read returns a negative count. A successful read yields the hex of the full
	 * 64-byte buffer.
	 */
	public synchronized String readDataInString(int xtimeout) throws Exception {
		if (hidDevice == null) {
			log.debug("[readDataInString] ERROR: hidDevice is NULL");
			return null;
		}
		if (!hidDevice.isOpen()) hidDevice.open();
		
		byte[] data = new byte[PACKET_LENGTH];
		int val = hidDevice.read(data, xtimeout);
		if(val > 0) {
			String sRet = SmartUtil.byteArrayToHexString(data);
			return sRet;
		}else if(val == 0) {
			log.debug("[readDataInString] TIMEOUT");
			return null;
		}else{
			log.debug("[readDataInString] EXCEPTION: " + hidDevice.getLastErrorMessage());
			throw new Exception(hidDevice.getLastErrorMessage());
		}
	}
	
	/**
	 * Needs a stored PID. It waits 5 s for any reply: a reply gives true, a timeout gives false,
	 * and a read error also gives true.
	 */
	public synchronized boolean startApp() throws Exception {
		
		if (hidDevice == null) {
			log.debug("[startApp] ERROR: hidDevice is null");
			return false;
		}
		
		if (pidHID == null) {
			return false;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		log.debug("[startApp] send: " + SmartUtil.printBytesToHex(START_APP));
		
		hidDevice.sendFeatureReport(START_APP, (byte)0x00);
		try {
			String rx = readDataInString(5000);
			log.debug("[startApp] recv: " + rx);
			return StringUtils.isNotEmpty(rx);
		}catch(Exception e) {
			return true;
		}
	}
	
	/**
	 * Same send-and-wait pattern as startApp, using the START_APP_AND_DELETE frame.
	 */
	public synchronized boolean startAppAndDelete() throws Exception {
		
		if (hidDevice == null) {
			log.debug("[startAppAndDelete] ERROR: hidDevice is null");
			return false;
		}
		
		if (pidHID == null) {
			return false;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		log.debug("[startAppAndDelete] send: " + SmartUtil.printBytesToHex(START_APP_AND_DELETE));
		
		hidDevice.sendFeatureReport(START_APP_AND_DELETE, (byte)0x00);
		try {
			String rx = readDataInString(5000);
			log.debug("[startAppAndDelete] recv: " + rx);
			return StringUtils.isNotEmpty(rx);
		}catch(Exception e) {
			return true;
		}
	}
	
	/**
	 * Sends END without reading any reply; the result only reports whether a PID was stored.
	 */
	public synchronized boolean xend() throws Exception {
		
		if (hidDevice == null) {
			log.debug("[xend] ERROR: hidDevice is null");
			return false;
		}
		
		if (pidHID != null) {
			if (!hidDevice.isOpen()) hidDevice.open();
			log.debug("[xend] send: " + SmartUtil.printBytesToHex(END));
			hidDevice.sendFeatureReport(END, (byte)0x00);
			return true;
		}else
			return false;
	}
	
	/**
	 * Always reports success without touching the device.
	 */
	public synchronized boolean xreceiveEnd() throws Exception {
		return true;
	}
	
	/**
	 * Resends END once per second until a reply arrives. The retry count is xtimeout/1000 rounded
	 * up, so 2500 ms gives 2 + 1 = 3 sends and 0 gives none, which returns false. A read error
	 * also returns false.
	 */
	public synchronized boolean end(int xtimeout, int iwaitperiod) throws Exception {
		
		if (hidDevice == null) {
			log.debug("[end] ERROR: hidDevice is null");
			return false;
		}
		
		if (pidHID == null) {
			return false;
		}
		
		if (!hidDevice.isOpen()) hidDevice.open();
		
		int iTimeourPerRead = 1000;
		int iRetry = xtimeout / iTimeourPerRead;
		iRetry += (xtimeout % iTimeourPerRead > 0)?1:0;

		while (iRetry > 0) {
			log.debug("[end] send[" + iRetry + "]: "
					+ SmartUtil.printBytesToHex(END));
			
			hidDevice.sendFeatureReport(END, (byte)0x00);
			try {
				String rx = readDataInString(iTimeourPerRead);
				log.debug("[end] recv[" + iRetry + "]: " + rx);
				if(StringUtils.isNotBlank(rx))
				{
					// a reply code of "25" means failure
					if(!rx.substring(2, 4).equals("25"))
						return true;
					else
						return false;
				}
				
			}catch(Exception ex) {
				return false;
			}
			iRetry--;
		}
			
		return false;
	}
	
	/**
	 * Single read with no send. It returns true only when the second reply byte is 0x25, or when
	 * the read throws; a timeout returns false.
	 */
	public synchronized boolean receiveEnd(int xtimeout, int iwaitperiod) throws Exception {
		boolean ok = false;
		
		try {
			String rx = readDataInString(xtimeout);
			log.debug("[receiveEnd] recv: " + rx);
			if(StringUtils.isNotBlank(rx)) {
				ok = rx.substring(2, 4).equals("25");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			ok = true;
		}

		
		return ok;
	}
	

	/**
	 * hid4java attach, detach and failure events are ignored; device changes are found only by
	 * ScanPIDThread polling.
	 */
	@Override
	public synchronized void hidDeviceAttached(HidServicesEvent hse) {
	}

	@Override
	public synchronized void hidDeviceDetached(HidServicesEvent hse) {
	}

	@Override
	public synchronized void hidFailure(HidServicesEvent hse) {
	}
	
	/**
	 * Polls the attached devices every 500 ms until quit() is called or a device answers the echo
	 * probe. When several devices match, the last one enumerated wins. A matching device that
	 * gives no PID leaves pidHID null and polling continues. hidLose fires when a known device
	 * disappears, and on every exception, even if nothing was ever found.
	 */
	private class ScanPIDThread extends Thread
	{
		/**
		 * run() clears this flag on entry, so a quit() issued before the thread starts running has
		 * no effect.
		 */
		private boolean quit = false;
		/**
		 * How long getPid waits for the echo reply; startScanPidHID replaces the 500 ms default
		 * with its per-attempt timeout.
		 */
		private int readTimeout = 500;
		
		public void run() {
			quit = false;
			int trialsCount = 0;
			while(!quit)
			{
				log.debug("ScanPIDThread trial #" + trialsCount++);
				try {
					HidDevice _hidDevice = null;
					for (HidDevice _hidDev : hidServices.getAttachedHidDevices()) {
						if ((_hidDev.getVendorId() == FirstVendorID) 
			    			&& (_hidDev.getProductId() == FirstProductID)){
							_hidDevice = _hidDev;
						}else if ((_hidDev.getVendorId() == SecondVendorID)
								&& ((_hidDev.getProductId() == SecondProductID) || (_hidDev.getProductId() == SecondProductIDForOEM))) {
							_hidDevice = _hidDev;
						}
					}
					
					if (_hidDevice != null) {
						log.debug("_hidDevice = " + _hidDevice.toString());
						
						pidHID = getPid(_hidDevice);
						
						if (pidHID != null) {
							hidDevice = _hidDevice;
							usbHidFindEvent.hidFound(pidHID);
							
							break; //We save the overhead of infinite attempts but we reinitialize the thread when needed
						}
					}else {
						log.debug("_hidDevice = null");
						if (pidHID != null) {
							hidDevice = null;
							pidHID = null;
							usbHidFindEvent.hidLose();
						}
					}
					
					Thread.sleep(500);
				}catch (Exception x) 
				{
					log.debug("HID detection error: " + x.getMessage());
					hidDevice = null;
					pidHID = null;
					usbHidFindEvent.hidLose();
				}
			}
			log.debug("Exiting find thread");
		}
		
		public void quit()
		{
			this.quit = true;
		}
		
		public void setReadTimeout(int _timeout)
		{
			this.readTimeout = _timeout;
		}
		
		/**
		 * Closes and reopens the device so the probe starts on a fresh handle. A failed open is
		 * only logged and the echo is still sent. Reply bytes 0x1A and 0x2B give "0x1a2b"; join()
		 * accepts this lowercase form because base-16 parsing ignores case.
		 */
		private String getPid(HidDevice _hidDevice)
		{
			String _pid = null;
			try {
				if(_hidDevice == null)
					return null;
				
				if (_hidDevice.isOpen()) _hidDevice.close();
				
				if(!_hidDevice.open()) {
					log.debug("getPid - open: err = " + _hidDevice.getLastErrorMessage());
				}else
				{
					log.debug("getPid - open: ok ");
				}
				
				_hidDevice.sendFeatureReport(ECHO, (byte)0x00);
				
				byte[] data = new byte[PACKET_LENGTH];
				int val = _hidDevice.read(data, readTimeout);
				if(val > 0) {
					log.debug("[echo] return: " + SmartUtil.printBytesToHex(data));
					_pid = String.format("0x%02x%02x", data[2], data[3]);
					log.debug("Found PID " + _pid);
				}else
				{
					log.debug("Can't read PID");
				}
			}catch(Exception x)
			{
				log.debug("hidDeviceAttached exception: " + x.getMessage());
				_pid = null;
			}
			return _pid;
		}
	}
}
