/*
 * Abstract base for links to handheld devices, plus static helpers that pick a link and discover
 * what is attached to it. The factory get splits a connection line on ':' and uses the first token
 * to choose an offline, USB, serial or ethernet link; for ethernet it tries TLS before a plain
 * socket, and it stores the full line on the result. The discovery helpers send identification
 * commands, validate the reply and wrap it in DeviceId objects. If the text protocol gives no
 * usable reply, they fall back to a binary FRS service-port query. Each instance owns a lock
 * object that its background ReaderThread shares with other readers. That thread polls receive()
 * and forwards bytes to log listeners; it starts with the first listener and is muted by a nested
 * suspend counter.
 */
package legacy.smart.hhr.connection;

import com.belnozo.model.connection.socket.SSLSocketConnection;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.FRSScannerTypes;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLException;

import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A generic connection interface. A particular implementation should take care
 * of the communication method particularities ( rs232 / usb ... )
 */
public abstract class Connection implements RxTxLogSenderInterface {
	static Logger log = LogManager.getLogger( Connection.class.getName() );

	/** The timeout to wait a response for a command */
	public static int sleepDetection = 1000;

	static {
		try {
			// The resource value replaces the 1000 ms default; a missing key or a non-numeric
			// value is swallowed, so the default stays.
			sleepDetection = Integer.parseInt(ARes.getString("connectionTimeout"));
		} catch (Exception x) {
		}
	}

	/**
	 * True when a disconnection of the connection has been detected.
	 */
	protected boolean detectedDisconnect = false;

	/**
	 * Return the available connection names: "USB BULK" as the first element,
	 * followed by the serial port names.
	 *
	 * @return The String[] with connections names
	 */
	public static String[] getConnectionNames() throws Exception {
		// The array always has one more slot than there are ports, because "USB BULK" is listed
		// first; with two ports the result is ["USB BULK", port1, port2].
		String[] portNames = HHRSerialUtility.getPortNames();
		String[] connNames = new String[portNames.length + 1];
		connNames[0] = "USB BULK";
		for (int i = 0; i < portNames.length; i++) {
			connNames[i + 1] = portNames[i];
		}
		return connNames;
	}

	/**
	 * Given a Connection line returns the Connection object. Only the
	 * Connection line is used in this method.
	 * <PRE>
	 * If connectionLine == OFFLINE will return an offline connection
	 * </PRE>
	 *
	 * @param connectionLine
	 *            Connection line
	 * @return Return the available Connection with
	 *
	 * @throws Exception
	 *             not found
	 */
	public static Connection get(String connectionLine) throws Exception {
		// The secure connection is used by default, but this can be changed by passing this flag as false.
		return get(connectionLine, true);
	}

	/**
	 * Returns null for an unknown type, and for "USB BULK" when no USB link exists; callers must
	 * check for null. With tls false, ethernet goes straight to the plain socket.
	 */
	public static Connection get(String connectionLine, boolean tls) throws Exception {
		// Only the first token selects the branch; for example, "RS232:COM1" gives the type
		// "RS232". The serial and socket factories receive the whole line.
		String param[] = SmartUtil.splitAndTrim(connectionLine, ":");
		Connection connection = null;
		final String type = param[0];
		if (type.equals("OFFLINE")) {
			connection = new ConnectionOffline();
		} else if (type.equals("USB BULK")) {
			/**
			 * Check if the USB connection for the current instance is
			 * already existing in the System to early notify that USB is not
			 * connected
			 */
			if (HHRUsb.USBExist()) {
				/**
				 * A USB Connection object always for all device should be only
				 * one.
				 */
				connection = HHRUsb.getHHRUsb();
			}
		} else if (type.equals("RS232")) {
			connection = HHRSerial.getHHRSerial(connectionLine);
		} else if (type.equals("ETHERNET")) {
			boolean connected = false;
			// An ethernet link that already exists for this line is reused as is, with no TLS
			// attempt.
			connection = HHRSocket.getExistingHHRSocket(connectionLine);
			if (connection == null) {
				if (tls) {
					log.debug("Trying TLS 1.3 socket with 500 ms timeout.");
					try {
						// A short 500 ms first attempt keeps a peer that does not speak TLS from
						// stalling discovery. A timeout or any other non-SSL exception drops
						// straight to the plain socket below.
						connection = SSLSocketConnection.getSSLSocketConnection(connectionLine, 500);
						log.debug("Using TLS 1.3 socket.");
						connected = true;
					} catch (SSLException e) {
						e.printStackTrace();
						// The set timeout is not supported or it is just too
						// fast (choose the second option).
						log.debug("TLS 1.3 socket with 500 ms timeout failed because of SSLException.");
						try {
							log.debug("Trying TLS 1.3 socket with default timeout.");
							// The second TLS attempt runs only after an SSLException. If it also
							// fails, connected stays false and the plain socket is used.
							connection = SSLSocketConnection.getSSLSocketConnection(connectionLine);
							log.debug("Using TLS 1.3 socket.");
							connected = true;
						} catch (Exception e2) {
							e2.printStackTrace();
							// TLS 1.3 is not supported (choose plain ethernet).
							log.debug("TLS 1.3 socket failed twice.");
						}
					} catch (SocketTimeoutException e) {
						// TLS 1.3 is not supported (choose plain ethernet).
						log.debug("TLS 1.3 socket with 500 ms timeout timed out.");
					} catch (Exception e) {
						// Something different is reported.
						log.debug(e.getMessage());
					}
				}
				// The plain socket is reached whenever neither TLS attempt set connected,
				// including when tls is false.
				if (!connected) {
					log.debug("Trying standard socket with default timeout.");
					connection = HHRSocket.getHHRSocket(connectionLine);
					log.debug("Using standard socket.");
				}
			}
			// Every ethernet link, whether reused, TLS or plain, is marked as ethernet before it
			// is returned.
			connection.setEthernet();
		}
		if (connection != null) {
			// The line is written even on reused singletons such as the USB link, so they always
			// carry the line they were last requested with.
			connection.setConnectionLine(connectionLine);
		}
		return connection;
	}

	/**
	 * Method done to have a uniform interface for connection shut-down.
	 */
	public static void shutDown() {
		// Exceptions from closing the serial layer are swallowed, so shutDown never throws.
		try {
			/**
			 * Only for proper closing of the serial
			 */
			HHRSerial.end();
		} catch (Exception x) {

		}
	}

	/** Open the port */
	public abstract void open() throws Exception;

	/** Close the port */
	public abstract void close() throws Exception;

	/** true if the port is open, else false */
	public abstract boolean isOpen();

	/** Return he connectionName of connection ( example: "USB" ) */
	public abstract String getConnName();

	/** Send a Command and return the response. */
	public abstract String sendReceive(String command) throws Exception;

	/** Special case for sending command as byte and receiving as a byte */
	public abstract byte[] sendReceive(byte[] command, long timeout) throws Exception;

	/** send a Command to port */
	public abstract void send(String command) throws Exception;

	/** Read 1 response (if available) else an empty byte[0] is returned. */
	public abstract byte[] receive() throws Exception;

	/** Read the current value of the identifier property */
	protected String identifier = null;

	/** Read a response; by default the same as receive() */
	public byte[] receiveJ() throws Exception{
		// Subclasses can override this to read differently; here it is an alias for receive().
		return this.receive();
	}

	/** Read 1 response fast (if available) else an empty byte[0] is returned. */
	public abstract byte[] receiveFast() throws Exception;

	/** Read 1 response image (if available) else an empty byte[0] is returned. */
	public abstract byte[] receiveImage() throws Exception;

	/**
	 * Create or get the synchronized object (used in the receive(s)). A
	 * successive invocation of this method returns always the same reader
	 * object.
	 */
	private Object reader = new Object();
	/**
	 * Set by get() through setConnectionLine and replaced by changeSpeed. DeviceId objects built
	 * during discovery copy it.
	 */
	protected String connectionLine;

	/** it should return the reader object which should be synchronize */
	public Object getSynchronizedReader() {
		// Always the same per-instance object. ReaderThread holds it around receive(), so other
		// code that reads from this connection should lock the same object to avoid taking the
		// same bytes.
		return this.reader;
	}

	/**
	 * Read until there is no more data from the serial port.
	 */
	public abstract void clearRx(long timeout) throws Exception;

	/**
	 * Send raw bytes.
	 */
	public abstract void sendBytes(byte[] bytes) throws Exception;

	/**
	 * Start the XMODEM-1k receiver.
	 */
	public abstract void startXM1K() throws Exception;

	/**
	 * Stop the XMODEM-1k receiver.
	 */
	public abstract void stopXM1K() throws Exception;

	public abstract byte[] sendReceiveXM1K(String command, ProgressMonitorInterface progressMonitor) throws Exception;

	/**
	 * return the native Connection
	 */
	public abstract Object getConnection();

	/**
	 * Return the current Connection line for this connection
	 */
	public String getConnectionLine() {
		return connectionLine;
	}

	/**
	 * Set the connection line.
	 *
	 * @param connectionLine
	 * @throws Exception
	 */
	public void setConnectionLine(String connectionLine) throws Exception {
		this.connectionLine = connectionLine;
	}

	/**
	 ***********************************************************************
	 * Connection disconnected.
	 *
	 * @return True if a disconnection has been detected.
	 **********************************************************************
	 */
	public boolean getDetectedDisconnect() {
		return detectedDisconnect;
	}

	/**
	 ***********************************************************************
	 * Connection disconnected.
	 *
	 * @param detectedDisconnect
	 *            True if a disconnection has been detected.
	 **********************************************************************
	 */
	public void setDetectedDisconnect(boolean detectedDisconnect) throws Exception {
		this.detectedDisconnect = detectedDisconnect;
	}

	/**
	 ***********************************************************************
	 * Modifies the connection line	with the new speed.
	 *
	 * @param newSpeed
	 *            speed.
	 **********************************************************************
	 */

	public void changeSpeed(String newSpeed) throws Exception {
		// Only the speed part of the stored line is rewritten. In this class the port itself is
		// not reopened.
		String newConLine = ConnectionLine.setSpeed(this.getConnectionLine(), newSpeed);
		this.setConnectionLine(newConLine);
	}

	/**
	 * Return true if the connection line has some parameter ( for example
	 * serial has at least the communication speed ).
	 */
	public abstract boolean hasParameter();

	/** Return true if the connection is USB COM ( if is USB, isUSB is true ) */
	public abstract boolean isUSBCOM();

	/** Return true if the connection is USB */
	public abstract boolean isUSB();

	/** Return true if the connection is ETHERNET */
	public abstract boolean isEthernet();

	/** Return true if the connection is RS232 COM ( USB not ) */
	public boolean isRS232() {
		// Derived by exclusion: any connection that reports neither USB nor ethernet counts as
		// RS232.
		return !this.isUSB() && !this.isEthernet();
	}

	/** Return true if the connection is socket */
	public boolean isSocket() {
		return false;
	}

	/**
	 * Force the connection of the USB type = USB-COM. No-op for the generic
	 * connection.
	 */
	public void setUSBCOM() {
	}

	/** Force the connection of the USB type = ETHERNET. */
	public void setEthernet() {
	}

	/**
	 * Return the identifier property for this connection (If the identifier is
	 * set ). For the generic connection is taken from the
	 * readIdentification(this)
	 */
	public String getId() {
		// Null until setId is called. readIdentification and readIdentificationFRS store their
		// result here, including a null result.
		return this.identifier;
	}

	/**
	 * Force the identifier (example to speed-up connections values).
	 */
	public void setId(String s) {
		this.identifier = s;
	}

	/***************************************************************************************************************/

	/**
	 * Log events listeners
	 */
	protected List logListeners = new ArrayList(10);

	/**
	 * Reader Thread for the connections
	 */
	private ReaderThread readerThread;

	/** Reader thread is used to read from serial line as fast as possible */
	class ReaderThread extends Thread {
		ReaderThread() {
			// Lowest priority, so polling yields to the threads that send commands.
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			try {
				log.debug("start ReaderThread for SerialTerminal");

				while (true) {
					// Polls about 20 times a second while active. When suspended it waits an extra
					// 200 ms, so each cycle takes about 250 ms.
					Thread.sleep(50);// looping 20 times/second

					if (!isSuspend()) {
						byte[] b;
						// receive() runs under the shared reader lock, so polling never
						// interleaves with another reader holding the same lock.
						synchronized (getSynchronizedReader()) {
							b = receive();
						}
						if (b.length > 0) {
							// Received bytes are reported with event type 2, the same type
							// showsLog uses.
							notifyLogEvent(b, 2);
						}
					}
					else {
						Thread.sleep(200);
					}
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during sleep, ends the loop and the thread
				// after printing the trace.
				e.printStackTrace();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// METHODS OF LogSenderInteface
	// ///////////////////////////////////////////////////////////////////
	public void addLogListener(RxTxLogEventListenerInterface log) {
		// Null listeners are ignored. The same listener added twice is stored twice and receives
		// each event twice.
		if (log == null) {
			return;
		}
		this.logListeners.add(log);

		// The reader thread is created lazily and only once per connection, on the first non-null
		// listener.
		if (readerThread == null) {
			readerThread = new ReaderThread();
			readerThread.start();
		}
	}

	public void removeLogListener(RxTxLogEventListenerInterface log) {
		if (log == null) {
			return;
		}
		// Compares by identity and removes every matching entry, so a listener added twice is
		// removed entirely.
		Iterator iter = this.logListeners.iterator();
		RxTxLogEventListenerInterface logListener;
		while (iter.hasNext()) {
			logListener = (RxTxLogEventListenerInterface) iter.next();
			if (logListener == log) {
				iter.remove();
			}
		}
	}

	/** Send nofitication to all the listeners */
	protected void notifyLogEvent(byte[] b, int eventType) {
		if (b == null || b.length == 0) {
			return;
		}
		// Nothing is sent while the connection is closed, logging is suspended or no listener is
		// registered; see isSuspend.
		if (isSuspend()) {
			return;
		}
		// Iterates over a copy, so removing a failing listener inside the loop does not disturb
		// the iteration.
		Iterator iter = new ArrayList(this.logListeners).iterator();
		RxTxLogEventListenerInterface logListener = null;
		while (iter.hasNext()) {
			try {
				logListener = (RxTxLogEventListenerInterface) iter.next();
				logListener.log(b, eventType);
			} catch (Exception x) { // if the listener fail it's removed
				x.printStackTrace();
				// A listener that throws is removed, so it gets no further events.
				this.removeLogListener(logListener);
			}
		}
	}

	/**
	 * Unlike notifyLogEvent, this ignores the suspension state and the open state; it delivers
	 * whenever there is data and a listener, always with event type 2.
	 */
	public void showsLog(byte[] b) {
		if (b == null || b.length == 0) {
			return;
		}
		Iterator iter = new ArrayList(this.logListeners).iterator();
		RxTxLogEventListenerInterface logListener = null;
		while (iter.hasNext()) {
			try {
				logListener = (RxTxLogEventListenerInterface) iter.next();
				logListener.log(b, 2);
			} catch (Exception x) { // if the listener fail it's removed
				x.printStackTrace();
				this.removeLogListener(logListener);
			}
		}
	}

	/**
	 * Nesting depth of suspendLog(true) calls; logging is muted while this is above zero.
	 */
	private int logSuspend = 0;

	/**
	 * Doing a LogPanel intervention, it temporarily deactivate the log.
	 * There's a counter for the 'suspension calls', in such a way that the same "reading"
	 * command can be called more than once in a nested way.
	 * In order to resume the logPanel, it is necessary to deactivate the suspension
	 * the same amount of times it is activated.
	 */
	public synchronized void suspendLog(boolean suspend) {
		if (suspend) {
			logSuspend++;
		}
		else {
			logSuspend--;
		}
		// Clamped at zero, so extra resume calls cannot make later suspends ineffective. For
		// example, suspend, suspend, resume leaves 1 (still muted); one more resume gives 0, and a
		// further resume stays at 0.
		if (logSuspend < 0) {
			logSuspend = 0;
		}
	}

	/**
	 * Is the LogPanel Suspended
	 *
	 * @return
	 */
	protected synchronized boolean isSuspend() {
		// True if any of three conditions holds, so the reader thread also idles when the port is
		// closed or nobody is listening.
		return !this.isOpen() || logSuspend > 0 || logListeners.size() == 0;
	}

	/** Searching for a device for the given connection */
	public static List searchDevice(Connection connection) throws Exception {
		/** Return 1st device ID */
		String id = null;

		// A null or offline connection yields an empty list, never null.
		List deviceFound = new ArrayList();

		if ( connection != null && !(connection instanceof ConnectionOffline) ) {
			// Also stores the id on the connection through setId, even when it is null.
			id = readIdentification(connection);
			if (id != null) {
				DeviceId deviceId = new DeviceId(id);
				deviceId.setConnectionLine(connection.getConnectionLine());
				deviceFound.add(deviceId);

				// A cradle answers first. After a 3 s pause the device sitting on it is queried
				// separately, and the list becomes [cradle, device].
				if (deviceId.isCradle()) {
					// It is in Cradleid mode: try to connect also to
					// the device
					// on the cradle
					Thread.sleep(3000);
					id = readIdentificationOnCradle(connection);

					if (id != null) {
						DeviceId deviceId2 = new DeviceId(id);
						deviceId2.setConnectionLine(connection.getConnectionLine());
						deviceId2.setOnCraddle(true);
						deviceFound.add(deviceId2);
						// The two ids are linked as siblings in both directions, so either can
						// find the other.
						deviceId2.addDeviceIdSibling(deviceId);
						deviceId.addDeviceIdSibling(deviceId2);
					}
				}
			}
		}
		return deviceFound;
	}

	/**
	 * Searching for FRS service port device for the given connection
	 */
	public static List searchDeviceFRS(Connection connection) throws Exception {
		/** Return 1st device ID */
		String id = null;

		List deviceFound = new ArrayList();
		// Same guard as searchDevice: a null or offline connection gives an empty list.
		if ( connection != null && !(connection instanceof ConnectionOffline) ) {
			id = readIdentificationFRS(connection);
			if (id != null) {
				DeviceId deviceId = new DeviceId(id);
				deviceId.setConnectionLine(connection.getConnectionLine());
				deviceFound.add(deviceId);
			}
		}
		return deviceFound;
	}

	/**
	 * Searching for a device for the gicen connection
	 *
	 * @param connectionLine
	 * @return a list of the devices found, empty if the connection could not
	 *         be obtained
	 * @throws Exception
	 */
	public static List searchDevice(String connectionLine) throws Exception {
		// The secure connection is used by default, but this can be changed by passing this flag as false.
		return searchDevice(connectionLine, true);
	}

	public static List searchDevice(String connectionLine, boolean tls) throws Exception {
		Connection connection;
		try {
			// A failure to obtain the connection is turned into an empty list instead of an
			// exception.
			connection = get(connectionLine, tls);
		} catch (Exception ex) {
			System.out.println("searchDevice " + ex.getMessage());
			return new ArrayList();
		}
		// A null connection from get() is handled by searchDevice, which returns an empty list.
		List deviceFound = searchDevice(connection);
		// The connection is released through the device manager after the search, so the caller
		// receives only the ids.
		DeviceManagerList.get().closeConnection(connection);

		return deviceFound;
	}

	/**
	 * Searching for FRS service port device for the given connection
	 * line
	 */
	public static List searchDeviceFRS(String connectionLine) throws Exception {
		Connection connection;
		try {
			// Always takes the default TLS path, because no tls flag is passed.
			connection = get(connectionLine);
		} catch (Exception ex) {
			System.out.println("searchDevice " + ex.getMessage());
			return new ArrayList();
		}
		List deviceFound = searchDeviceFRS(connection);
		DeviceManagerList.get().closeConnection(connection);

		return deviceFound;
	}

	public static String _readIdentification(Connection connection, String cmd) throws Exception {
		String identifier = null;

		// The reply is trimmed before validation, so surrounding whitespace does not count toward
		// the 15-character minimum.
		identifier = connection.sendReceive(cmd);
		identifier = StringUtils.trim(identifier);

		if (!isIdentifierValid(identifier)) {
			identifier = null;

			// Retry by reading a further response.
			identifier = new String(connection.receive());
			identifier = StringUtils.trim(identifier);

			if (!isIdentifierValid(identifier)) {
				identifier = null;
			}
		}
		return identifier;
	}

	public static String _readIdentificationFRS(Connection connection, byte[] cmd) throws Exception {
		// Defaults are 10 tries of 5 each, so the total timeout is 50, used as milliseconds below.
		int tryNumber = ARes.getInt("device_response_try_number_serial_discovery", 10);
		int tryTimeout = ARes.getInt("device_response_try_timeout", 5);
		int totalTimeout = tryNumber * tryTimeout;

		// Before we try to read the service port response, we check, if it makes sense at all.
		// I.e. the connection is established to a host port at the moment.
		byte[] identResponse = connection.sendReceive("i".getBytes(), totalTimeout);
		if (identResponse != null && identResponse.length > 0 && identResponse[0] != 0x15) {
			// A service port rejects the command with 0x15 = negative acknowledgement;
			// we interpret everything else as failure, and we try no longer to read a service port response.
			// No response at all is handled like a service port.
			log.debug("Appears to be a host port. Skipping FRS service port detect.");
			return null;
		}

		// Converts the millisecond total to nanoseconds for the elapsed-time check; with the
		// defaults, 50 ms becomes 50,000,000 ns.
		final long nanoTimeout = totalTimeout * 1000000L;
		long startTime = System.nanoTime();
		long timeElapsed = 0;

		byte[] b = connection.sendReceive(cmd, totalTimeout);
		// Sized for the longest valid reply (62 bytes). A put beyond that throws
		// BufferOverflowException, which propagates to the caller.
		ByteBuffer bytesReceived = ByteBuffer.allocate(62);
		if (b != null) {
			bytesReceived = bytesReceived.put(b);
		}
		timeElapsed = System.nanoTime() - startTime;
		// Keeps reading until at least 59 bytes have arrived or the time runs out. While b is
		// null, only the timeout ends the loop.
		while ((b == null || bytesReceived.position() < 59) && ((nanoTimeout - timeElapsed) > 0)) {
			bytesReceived.put(connection.receive());
			timeElapsed = System.nanoTime() - startTime;
		}

		// For frs the response starts with STX:
		// 0x02 for a 59 byte response
		// 0x82 for a 62 byte response
		if (!((bytesReceived.position() == 59 && bytesReceived.get(0) == 0x02) || (bytesReceived.position() == 62 && bytesReceived.get(0) == (byte) 0x82))) {
			return null;
		}

		// Determine the data-offset:
		// 2 for 0x02
		// 5 for 0x82
		int dataOffset = 0;
		if (bytesReceived.get(0) == 0x02) {
			dataOffset = 2;
		} else if (bytesReceived.get(0) == (byte) 0x82) {
			dataOffset = 5;
		}

		// The type byte sits one past the data offset: index 3 for a 0x02 reply, index 6 for a
		// 0x82 reply.
		byte scannerTypeCh = bytesReceived.get(1 + dataOffset);
		String scannerType = FRSScannerTypes.scannerTypeToText.get(scannerTypeCh);

		// Ten bytes are taken from the backing array: indices 8 to 17 for a 0x02 reply, or 11 to
		// 20 for a 0x82 reply. These always lie inside the 62-byte array.
		byte[] applicationCodeBytes = Arrays.copyOfRange(bytesReceived.array(), 6 + dataOffset, 16 + dataOffset);
		String applicationCode = new String(applicationCodeBytes);

		// Any type byte other than 63 triggers the deactivation command; its reply is not checked.
		if (scannerTypeCh != 63) {
			// deactivate service port
			byte[] prefixBytes = { -127, 0, 0, 0, 4 };
			byte[] disconnectCommandWithoutCheck = ArrayUtils.addAll(prefixBytes, DeviceFRS.DEACTIVATE_SERVICEPORT);
			// The command is the fixed prefix, then DEACTIVATE_SERVICEPORT, then a check digit
			// computed over those bytes.
			byte[] disconnectCommand = ArrayUtils.add(disconnectCommandWithoutCheck, DeviceFRS.calculateCheckDigit(disconnectCommandWithoutCheck));
			connection.sendReceive(disconnectCommand, totalTimeout);
		}
		// The connection is closed whenever a well-formed reply was received, whether or not the
		// scanner type is known.
		connection.close();
		if (scannerType != null) {
			return "frs>name=\"" + scannerType + "\" sw_release=\"" + applicationCode + "\"";
		} else {
			// An unknown type byte still yields a non-null result, so callers treat the port as
			// identified.
			return LRes.getString("UNKNOWN_DEVICE");
		}
	} // _readIdentificationFRS()

	public static String readIdentificationFRSBeforeSetId(Connection connection) throws Exception {
		String connectionln = connection.getConnectionLine();
		// The read-version request is this two-byte prefix plus READ_VERSION, with a check digit
		// computed over both and appended last.
		byte[] prefixBytes = { 1, 3 };
		byte[] commandWithoutCheck = ArrayUtils.addAll(prefixBytes, DeviceFRS.READ_VERSION);
		byte[] command = ArrayUtils.add(commandWithoutCheck, DeviceFRS.calculateCheckDigit(commandWithoutCheck));
		
		String identifier = null;
		identifier = _readIdentificationFRS(connection, command);

		// Any non-null result on a line containing "RS232:COM", including the unknown-device text,
		// marks the link as USB-COM.
		if (identifier != null && connectionln.contains("RS232:COM")) {
			connection.setUSBCOM();
		}
		return identifier;
	}

	public static String readIdentificationBeforeSetId(Connection connection) throws Exception {
		String identifier = null;

		// Uses the text identification command. Null means that neither the reply nor one further
		// response was valid.
		identifier = _readIdentification(connection, "$+$!");
		if (identifier != null) {
			String HHDII = ARes.getString("HHD_II_IDENTIFIER");
			if (identifier.startsWith(HHDII)) {
				// this is hhd II a detail code is need

				String value = null;

				// get the params "#+DEV"
				String type = connection.sendReceive("#+DEV");
				Enumeration keys = ARes.getResourceBundle().getKeys();
				while (keys.hasMoreElements() && value == null) {
					String key = (String) keys.nextElement();
					if (key.startsWith("HHD__")) {
						// shortkey
						String id = key.substring("HHD__".length());
						if (type.equals(id)) {
							value = ARes.getString(key);
						}
					}
				}

				// If no key matches, the generic HHD II identifier from the resources is used.
				if (value == null) {
					value = HHDII;
				}
				identifier = value;
			}
		}

		return identifier;
	}

	public static String readIdentificationFRS(Connection connection) throws Exception {
		// Unlike readIdentification, this skips the text protocol and queries the FRS service port
		// directly.
		String identifier = readIdentificationFRSBeforeSetId(connection);

		// Ensure always the same object
		connection.setId(identifier);

		return identifier;
	}

	/**
	 * Read the identification from device and return a Identifier string, this
	 * method is used in most of the places and add a delay when the device is
	 * "busy".
	 */
	public static String readIdentification(Connection connection) throws Exception {
		// The text protocol is tried first.
		String identifier = readIdentificationBeforeSetId(connection);
		for (int retry = 0; (identifier == null) && (retry < 2); retry++) {
			Thread.sleep(100);// 0.1 second
		}
		// Only when the text protocol produced no valid id is the FRS service-port query
		// attempted. That query may close the connection.
		if (identifier == null) {
			identifier = readIdentificationFRSBeforeSetId(connection);
		}

		// Ensure always the same object
		connection.setId(identifier);

		return identifier;
	}

	/**
	 * Read the identification from the device on cradle
	 */
	public static String readIdentificationOnCradle(Connection connection) throws Exception {
		// Checking the Identification on the cradle
		String identifierOnCradle = connection.sendReceive("$+RX1$-");

		// Unlike _readIdentification, the cradle reply is not trimmed before validation, and no
		// second response is read.
		if (!isIdentifierValid(identifierOnCradle)) {
			identifierOnCradle = null;
		}
		return identifierOnCradle;
	}

	/**
	 * Return true if the identifier shows a device: it has at least 15
	 * characters and is either a "<device" document or contains a software
	 * release name.
	 */
	public static boolean isIdentifierValid(String identifier) {
		if (identifier == null) {
			return false;
		}
		// Anything shorter than 15 characters is rejected outright; "<device name=x>" is exactly
		// 15 characters and passes.
		if (identifier.length() < 15) {
			return false;
		}
		if (identifier.startsWith("<device")) {
			return true;
		}
		// Longer strings that do not start with "<device" pass only when DeviceId can extract a
		// software release name from them.
		if (DeviceId.getSwRelName(identifier) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Return true if the connection can types with Museo ( = keylog )
	 * protocols.
	 */
	public boolean isMuseo() {
		// Plain flag that starts false; this class never sets it on its own.
		return museo;
	}

	public void setMuseo(boolean museo) {
		this.museo = museo;
	}

	protected boolean museo = false;

} // Connection
