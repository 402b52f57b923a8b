/*
 * Carries out the serial handshake for the 2D upgrade path. Upgrade.upgrade2D calls it in this
 * order: isUsbCom, searchPid, resetDevice and possibly resetDeviceManually until the menu is seen,
 * then startUpgrade. The caller then streams the file itself and finally calls start2DAppl.
 * searchPid replaces the connection field, so every later call uses the line and speed it settled
 * on.
 */
package legacy.smart.hhr.upfirmware;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Upgrade2D {

	static Logger log = LogManager.getLogger(Upgrade2D.class.getName());

	/**
	 * Speeds in the order searchPid tries them. The first entry is also the speed restored once a
	 * pid is found at another speed.
	 */
	String baudRate[] = { "115200", "9600", "57600", "38400", "19200", "4800",
			"2400", "1200" };
	Connection connection;
	ProgressMonitorInterface monitor;

	byte bufferReset[] = { 0x0D, 0x0D, 0x24, 0x3F, 0x23, 0x46, 0x46, 0x0D,
			0x0D, 0x0D };
	byte bufferEscape[] = { 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B,
			0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B };

	public Upgrade2D(Connection connection, ProgressMonitorInterface _monitor) {
		this.connection = connection;
		this.monitor = SafeMonitor.getSafeMonitor(_monitor);
	}

	private static boolean testReset2D(byte[] rxBuff) {
		String rxString = new String(rxBuff);
		log.debug("testReset2D: RX : " + rxString);
		if (rxString.indexOf("@") > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the USB-COM flag first, then reads the device identification, which can update the
	 * flag, and checks it again.
	 */
	public boolean isUsbCom() throws Exception {
		if (connection.isUSBCOM()) {
			return true;
		}
		Connection.readIdentification(connection);
		if (connection.isUSBCOM()) {
			return true;
		}
		return false;
	}

	public String searchPid() throws Exception {

		String pidRet = null;
		String actualSpeed = "";
		String line = connection.getConnectionLine();
		// Tries each speed until a reply contains quoted text. The pid is the text between the
		// first and last double quote, and a quote in the first position is not accepted. For
		// example, a reply of PID "ABC" gives ABC.
		for (int i = 0; i < baudRate.length && pidRet == null; i++) {
			if (monitor.isStopped()) {
				return null;
			}

			actualSpeed = baudRate[i];
			line = ConnectionLine.setSpeed(line, actualSpeed);
			connection = Connection.get(line);
			log.debug("search pid on " + line);

			String pid = connection.sendReceive("$?$0");
			if (!StringUtils.isBlank(pid)) {
				int quoteStart = pid.indexOf("\"");
				int quoteEnd = pid.lastIndexOf("\"");
				if (quoteStart > 0 && quoteEnd > quoteStart) {
					pid = pid.substring(quoteStart + 1, quoteEnd);
					pidRet = pid;
				}

			}
		}
		// When the pid was found at a speed other than the first one, the device is sent a
		// command, given 2 s, and then reconnected at the first speed in the list.
		if (pidRet != null && !actualSpeed.equals(baudRate[0])) {
			log.debug("restore defult");
			connection.send("$+$*");
			Thread.sleep(2000);
			line = ConnectionLine.setSpeed(line, baudRate[0]);
			connection = Connection.get(line);
		}

		log.debug("pid found" + pidRet);
		// This 2 s pause runs on every return path, including when no pid was found.
		Thread.sleep(2000);
		return pidRet;
	}

	public boolean resetDevice() throws Exception {
		byte rxBuff[] = new byte[0];
		boolean menuFound = false;
		// Makes up to 5 rounds. Each round sends the reset bytes, waits 100 ms and reopens the
		// port, then sends up to 10 escape bursts 100 ms apart and checks each reply. In the worst
		// case that is 50 bursts.
		for (int i = 0; i < 5 && menuFound == false; i++) {
			if (monitor.isStopped()) {
				return false;
			}
			log.debug("send reset: " + new String(bufferReset) + "\n");
			connection.sendBytes(bufferReset);
			Thread.sleep(100);
			((HHRSerial) connection).reopen();

			for (int j = 0; j < 10 && menuFound == false; j++) {
				log.debug("send escape");
				connection.sendBytes(bufferEscape);
				Thread.sleep(100);
				rxBuff = connection.receive();
				if (testReset2D(rxBuff)) {
					log.debug("Reset device OK");
					menuFound = true;
				}
			}

		}
		return menuFound;
	}

	public boolean resetDeviceManually() throws Exception {
		byte rxBuff[] = new byte[0];
		boolean menuFound = false;
		// Sends up to 50 escape bursts with no pause between them. The calling loop in Upgrade
		// adds the 50 ms delay between calls.
		for (int j = 0; j < 50 && menuFound == false; j++) {
			connection.sendBytes(bufferEscape);
			rxBuff = connection.receive();
			if (testReset2D(rxBuff)) {
				log.debug("Reset device OK");
				menuFound = true;
			}
		}

		return menuFound;
	}

	public void startUpgrade() throws Exception {

		byte cmd[] = { 0x40, 0x61 };
		connection.sendBytes(cmd);
		Thread.sleep(1000);

		String rxString = "";
		byte rxBuff[] = new byte[0];
		// Collects all received text until "CC" appears. There is no timeout: only a stop request
		// ends the loop early, by throwing SmartException.
		do {
			if (monitor.isStopped()) {
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
			rxBuff = connection.receive();
			rxString += new String(rxBuff);
			log.debug("RX : " + rxString);
		} while (rxString.indexOf("CC") < 0);

	}

	public void start2DAppl() {
		if (connection == null) {
			return;
		}
		long begin = System.currentTimeMillis();
		try {
			// Resends the command every 100 ms for about 1 s. Errors are logged and never thrown,
			// which lets upgrade2D call this from its finally block.
			do {
				byte arr[] = { 0x40, 0x62, 0x0D, 0x0A };
				connection.sendBytes(arr);
				Thread.sleep(100);

			} while (System.currentTimeMillis() - begin < 1000);
		} catch (Exception x) {
			log.error("", x);
		}
	}

	public static void main(String[] args) throws Exception {
		log.debug("START");

		Connection connection = Connection.get("RS232:COM1:115200:N:8:1");
		Upgrade2D u = new Upgrade2D(connection, null);

		String pid = u.searchPid();

		if (pid != null) {
			boolean menuFound = u.resetDevice();
			log.debug("menuFound: " + menuFound);
		}
		log.debug("END");
		System.exit(0);
	}

}
