/*
 * Drives a barcode scanner over a framed binary protocol and mirrors its configuration into a
 * browser page. Every command is wrapped by createFullMessageFromCmd with a write header, a
 * four-byte length and a checksum, then sent by one of the sendReceive overloads. Those overloads
 * keep collecting bytes until extractDataFromFullResponse can cut out a complete body, or until
 * time runs out. All exchanges hold the shared lock object, so requests and replies from different
 * threads never interleave. The higher-level methods build commands from the byte prefixes below,
 * and the read methods push tags and the ULE script into the page through window.productComponent.
 */
package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.formating.ULEParameter;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.HexUtil;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceFRS extends DeviceMuseo {
	static Logger log = LogManager.getLogger(DeviceFRS.class.getName());

	/**
	 * Every send and receive in this class synchronizes on this object. A caller that needs
	 * several exchanges in a row can hold it too, since Java monitors are reentrant.
	 */
	private Object lock = new Object();

	/**
	 * Exposes the lock so outside code can group several exchanges into one block without other
	 * threads slipping commands in between.
	 */
	public Object getSynchronizedLock() {
		return lock;
	}

	// Messages are wrapped with a header, length and checksum, and responses are
	// read to the end of the message body length.
	public static final byte HEADER_WRITE = 0x01;
	/**
	 * createFullMessageFromCmd always frames outgoing messages with the extended write header.
	 * Responses may arrive with either the short or the extended read header, and
	 * extractDataFromFullResponse parses both.
	 */
	public static final byte EXTENDED_HEADER_WRITE = (byte) 0x81;
	public static final byte HEADER_READ = 0x02;
	public static final byte EXTENDED_HEADER_READ = (byte) 0x82;

	public static final byte[] DEACTIVATE_SERVICEPORT = { 0, (byte) 9, (byte) 2 };

	/**
	 * Uses a fixed 500 ms timeout and accepts only a reply that is exactly the single ACK byte. A
	 * null, empty or longer reply throws, with the hex text in the message.
	 */
	public void deactivateServicePort() throws Exception {
		byte[] response = sendReceive(DEACTIVATE_SERVICEPORT, 500);
		if (!Arrays.equals(response, ACK)) {
			throw new Exception("Received unexpected response when deactivating ServicePort: "
					+ HexUtil.toHexString(response));
		}
	}

	/**
	 * This device needs no separate configuration mode, so both overrides are left empty. They
	 * synchronize on the instance, not on the exchange lock.
	 */
	public @Override synchronized void enterConfig() throws Exception {
		// do nothing
	}

	public @Override synchronized void exitConfig() throws Exception {
		// do nothing
	}

	/**
	 * Command prefixes. Callers append parameters, such as a two-byte configuration item number,
	 * before framing.
	 */
	public static final byte[] ACCESS_CONFIGURATION_MARKER = { 0, 8 };
	public static final byte[] WRITE_CONFIGURATION_ITEM = { 0, 16 };
	public static final byte[] READ_CONFIGURATION_ITEM = { 0, (byte) 17 };
	public static final byte[] COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION = { 0, (byte) 18 };
	public static final byte[] DISABLE_SCANNING = { 0, (byte) 20, (byte) 0 };
	public static final byte[] ENABLE_SCANNING = { 0, (byte) 20, (byte) 1 };
	public static final byte[] RESET_SCANNER = { 0, (byte) 26 };
	public static final byte[] GET_EVENT_LOG_ENTRY_N = { 0, 44 };
	public static final byte[] READ_VERSION = { 1, 0x1B };
	public static final byte[] READ_IDENTIFICATION = { 1, 0x1C };
	public static final byte[] GET_NUMBER_OF_STATISTICS_ENHANCED = { 1, (byte) 49, 0 };
	public static final byte[] READ_STATISTIC_ENHANCED = { 1, (byte) 49, 1 };
	public static final byte[] READ_MEMORY = { 1, 50 };
	public static final byte[] CONFIGURATION_READ = { 1, (byte) 70 };
	public static final byte[] GET_EVENT_LOG_ENTRY_N_ENHANCED = { 2, 44 };
	public static final byte[] READ_SERIAL = { 2, 64, 2 };
	public static final byte[] READ_MODEL = { 2, 64, 4 };
	public static final byte[] READ_BOARD_SERIAL = { 2, 64, 6 };
	public static final byte[] READ_SCANNER_HWID = { 2, 64, 8 };
	public static final byte[] READ_SUCCESSIVE_CONFIGURATION_GROUPS = { 2, (byte) 70 };
	public static final byte[] IMAGE_CAPTURE = { 2, (byte) 145 };
	public static final byte[] WRITE_RECORD_BUFFERED = { 6, 0, 0 };
	public static final byte[] SOFTWARE_UPDATE_START = { 6, 16, 0 };
	public static final byte[] SOFTWARE_UPDATE_SEND_DATA = { 6, 16, 1 };
	public static final byte[] SOFTWARE_UPDATE_STATUS = { 6, 16, 2 };
	public static final byte[] RECLAIM_INTERNALDRIVE = {(byte)0x15, (byte)0x01, (byte)0x00};

	// Special Characters
	public static final byte ACKByte = 0x06;
	public static final byte BELByte = 0x07;
	public static final byte DC3Byte = 0x13;
	public static final byte DC4Byte = 0x14;
	public static final byte NAKByte = 0x15;
	public static final byte SYNByte = 0x16;
	public static final byte CANByte = 0x18;

	/**
	 * These one-byte arrays are compared with Arrays.equals against the whole unwrapped reply, so
	 * they match only a reply that is exactly that control byte.
	 */
	public static final byte[] ACK = { ACKByte };
	public static final byte[] BEL = { BELByte };
	public static final byte[] DC3 = { 0x13 };
	public static final byte[] DC4 = { 0x14 };
	public static final byte[] NAK = { 0x15 };
	public static final byte[] SYN = { SYNByte };
	public static final byte[] CAN = { 0x18 };
	/**
	 * Control bytes that can come before a framed reply. extractDataFromFullResponse strips the
	 * first one it sees and reports it as the header, so sendReceive can react to DC3 or SYN.
	 */
	public static final HashSet<Byte> doubleReadHeaders = new HashSet<Byte>(
			Arrays.asList(SYNByte, DC3Byte, DC4Byte));

	// Configurations Info
	public static final byte[] CI_CONFIGURATION_FILE_ID = { 0, 0x60 };
	/**
	 * Configuration item number used both to read the ULE script and, as a prefix, to write ULE
	 * commands.
	 */
	public static final byte[] CA_LABEL_EDIT_SCRIPT = { (byte) 0x7F, (byte) 0xF8 };

	public static final String CI_INTERFACE_TYPE = "0001";

	public static final String[] restrictedCommands = { "0270", "00010099", "024001", "024003", "024005", "024007", "024009",
			"00107FFB46" };

	/**
	 * Sums every byte, wrapping in byte arithmetic, and returns its two's-complement negation, so
	 * the whole message sums to zero mod 256. Example: 81 00 00 00 03 00 1A with a zero last byte
	 * sums to 0x9E, and (0x9E ^ 0xFF) + 1 gives 0x62.
	 */
	public static byte calculateCheckDigit(byte[] cmd) {
		byte checkSum = 0;
		for (int i = 0; i < cmd.length; i++) {
			checkSum += cmd[i];
		}
		return (byte) ((checkSum ^ 0xFF) + 1);
	}

	/**
	 * Treats null, empty, BEL, NAK and CAN as failure. ACK and any data reply count as success.
	 */
	public static boolean commandSuccess(byte[] response) {
		if (response == null || response.length <= 0 || Arrays.equals(response, BEL)
				|| Arrays.equals(response, NAK) || Arrays.equals(response, CAN)) {
			return false;
		}
		return true;
	}

	/**
	 * Besides the debug log, appends the hex text to mSynString with an HTML line break, so the
	 * transcript builds up over calls.
	 */
	private void logSend(byte[] cmd) {
		String strCmd = HexUtil.toHexString(cmd);
		log.debug("Sending: " + strCmd);
		mSynString += strCmd + "<br>";
	}

	private void logReceive(byte[] out) {
		String strOut = HexUtil.toHexString(out);
		log.debug("Received: " + strOut);
		mSynString += strOut + "<br>";
	}

	/**
	 * Passes cmd to the superclass exchange exactly as given, with no header, length or checksum
	 * added and no reply unwrapping.
	 */
	public byte[] sendDirect(byte[] cmd) throws Exception {
		return super.sendReceive(cmd);
	}

	@Override
	public byte[] sendReceive(byte[] cmd) throws Exception {
		return sendReceive(cmd, true);
	}

	@Override
	public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
		return sendReceive(cmd, msecTimeout, true);
	}

	@Override
	public byte[] sendReceive(byte[] cmd, boolean logging) throws Exception {
		// The default timeout is the product of the inherited try count and the per-try timeout,
		// in milliseconds.
		long timeout = responseTryNumber * responseTryTimeout;
		return sendReceive(cmd, timeout, logging);
	}

	@Override
	public byte[] sendReceive(byte[] cmd, long msecTimeout, boolean logging) throws Exception {
		synchronized (getSynchronizedLock()) {
			// Milliseconds are turned into nanoseconds so they can be compared against
			// System.nanoTime differences.
			long nanoTimeout = (msecTimeout * 1000000L);
			long startTime = System.nanoTime();
			long timeElapsed = 0;

			//Add header, size and checksum to message.
			byte[] fullMessage = createFullMessageFromCmd(cmd);

			if (logging) {
				logSend(fullMessage);
			}

			// The superclass exchange runs with its own logging off, because this method logs the
			// framed bytes itself.
			byte[] fullResponse = super.sendReceive(fullMessage, msecTimeout, false);
			// No header is known yet, so null is passed. Later passes hand the found header back
			// in, so it survives re-parsing.
			ResponseData responseData = extractDataFromFullResponse(fullResponse, null);
			Byte header = responseData.getHeader();
			byte[] formattedResponse = responseData.getResponse();

			if (header != null) {
				// A busy reply ends the call at once with null, without waiting for the rest of
				// the timeout.
				if (header == DC3Byte) {
					log.debug("Received DC3 (busy) response.");
					return null;
				} else if (header == SYNByte) {
					log.debug("Received SYN (error reset) response.");
					// On an error-reset reply the same command is sent again with a fresh full
					// timeout. The recursion stays inside the same reentrant lock.
					formattedResponse = sendReceive(cmd, msecTimeout, logging);
				}
			}

			timeElapsed = System.nanoTime() - startTime;
			// Keeps polling until a complete body is cut out or the time since the first send
			// passes msecTimeout. On timeout it returns null.
			while (formattedResponse == null && (nanoTimeout - timeElapsed) > 0) {
				// Each poll appends the new bytes to everything received so far and re-parses the
				// whole buffer from its first byte.
				fullResponse = ArrayUtils.addAll(fullResponse, getConnection().receiveFast());
				responseData = extractDataFromFullResponse(fullResponse, header);
				header = responseData.getHeader();
				formattedResponse = responseData.getResponse();

				if (header != null) {
					if (header == DC3Byte) {
						log.debug("Received DC3 (busy) response.");
						return null;
					} else if (header == SYNByte) {
						log.debug("Received SYN (error reset) response.");
						formattedResponse = sendReceive(cmd, msecTimeout, logging);
					}
				}

				timeElapsed = System.nanoTime() - startTime;
			}

			// The SYN reply is not logged here, because the recursive resend has already logged
			// its own reply.
			if (logging && (header == null || header != SYNByte)) {
				logReceive(fullResponse);
			}
			return formattedResponse;
		}
	}

	/**
	 * Waits in two stages. Up to messageStartMsecTimeout may pass with no complete reply. After
	 * that, reading goes on up to messageEndMsecTimeout only while bytes keep arriving at gaps no
	 * longer than intervalMsec.
	 */
	public byte[] sendReceive(byte[] cmd, long messageStartMsecTimeout, long messageEndMsecTimeout, long intervalMsec,
			boolean logging) throws Exception {
		synchronized (getSynchronizedLock()) {
			long messageStartNanoTimeout = (messageStartMsecTimeout * 1000000L);
			long messageEndNanoTimeout = (messageEndMsecTimeout * 1000000L);
			long intervalNanosec = intervalMsec * 1000000L;
			long startTime = System.nanoTime();
			long timeElapsed = 0;
			long timeSinceReceive = 0;
			boolean receiveStart = false;
			boolean receiveRecent = false;
			byte[] fullMessage = createFullMessageFromCmd(cmd);

			if (logging) {
				logSend(fullMessage);
			}

			// Getting any bytes from the first exchange counts as both the start of the message
			// and a recent arrival.
			byte[] fullResponse = super.sendReceive(fullMessage, messageStartMsecTimeout, false);
			if (fullResponse != null && fullResponse.length > 0) {
				receiveStart = true;
				receiveRecent = true;
			}
			ResponseData responseData = extractDataFromFullResponse(fullResponse, null);
			byte[] formattedResponse = responseData.getResponse();
			Byte header = responseData.getHeader();

			if (header != null) {
				if (header == DC3Byte) {
					log.debug("Received DC3 (busy) response.");
					return null;
				} else if (header == SYNByte) {
					log.debug("Received SYN (error reset) response.");
					formattedResponse = sendReceive(cmd, messageStartMsecTimeout, messageEndMsecTimeout, intervalMsec,
							logging);
				}
			}

			timeElapsed = System.nanoTime() - startTime;
			// The gap clock starts after the first exchange, even if that exchange returned
			// nothing.
			long lastTimeReceived = System.nanoTime();
			// Example with imageCapture's values of 60000, 200000 and 1000: if the first bytes
			// come at 50 s, reading can go on to 200 s as long as no gap exceeds 1 s. Once 60 s
			// have passed, a gap longer than 1 s ends the wait.
			while (formattedResponse == null
					&& ((messageStartNanoTimeout - timeElapsed) > 0
					|| (receiveRecent && (messageEndNanoTimeout - timeElapsed) > 0))) {
				byte[] received = getConnection().receiveFast();
				if (received != null && received.length > 0) {
					receiveRecent = true;
					lastTimeReceived = System.nanoTime();
					fullResponse = ArrayUtils.addAll(fullResponse, received);
					responseData = extractDataFromFullResponse(fullResponse, header);
					header = responseData.getHeader();
					formattedResponse = responseData.getResponse();

					if (header != null) {
						if (header == DC3Byte) {
							log.debug("Received DC3 (busy) response.");
							return null;
						} else if (header == SYNByte) {
							log.debug("Received SYN (error reset) response.");
							formattedResponse = sendReceive(cmd, messageStartMsecTimeout, messageEndMsecTimeout,
									intervalMsec, logging);
						}
					}
				}
				long currentTime = System.nanoTime();
				timeElapsed = currentTime - startTime;
				timeSinceReceive = currentTime - lastTimeReceived;
				// Clears the recent flag once the gap since the last bytes exceeds the interval.
				// Once the start window has passed, the next loop check then stops.
				if (timeSinceReceive - intervalNanosec > 0) {
					receiveRecent = false;
				}
			}

			// Picks a timeout cause for the log: the end limit passed, data started and then
			// stalled, or no complete message came within the start window. expectedLength is -1
			// when no length byte or bytes were seen.
			if (formattedResponse == null) {
				if ((messageEndNanoTimeout - timeElapsed) < 0) {
					long timeElapsedMsec = timeElapsed / 1000000L;
					log.debug("Timeout: waited " + timeElapsedMsec + " milliseconds for end of message.");
				} else if (!receiveRecent && receiveStart) {
					long timeSinceReceiveMsec = timeSinceReceive / 1000000L;
					log.debug("Timeout: waited " + timeSinceReceiveMsec + " milliseconds between data.");
					log.debug("Length of message: " + fullResponse.length + " Expected length: " + responseData.expectedLength);
				} else {
					long timeElapsedMsec = timeElapsed / 1000000L;
					log.debug("Timeout: waited " + timeElapsedMsec + " milliseconds for beginning of message.");
				}
			}

			if (logging && (header == null || header != SYNByte)) {
				logReceive(fullResponse);
			}
			return formattedResponse;
		}
	}

	/**
	 * Frames and sends the command without reading any reply. A later receive call can collect
	 * that reply.
	 */
	public void sendBytes(byte[] cmd) throws Exception {
		synchronized (getSynchronizedLock()) {
			byte[] fullMessage = createFullMessageFromCmd(cmd);
			getConnection().sendBytes(fullMessage);
		}
	}

	/**
	 * Collects one framed reply without sending anything. It waits the same default time as
	 * sendReceive, but only after some bytes are already waiting.
	 */
	public byte[] receive() throws Exception {
		synchronized (getSynchronizedLock()) {
			byte[] received = getConnection().receiveFast();

			// When nothing is waiting, the raw null or empty result is returned at once, with no
			// waiting.
			if (received == null || received.length == 0) {
				return received;
			}
			long nanoTimeout = responseTryNumber * responseTryTimeout * 1000000L;
			long startTime = System.nanoTime();
			long timeElapsed = 0;

			timeElapsed = System.nanoTime() - startTime;

			ResponseData responseData = extractDataFromFullResponse(received, null);
			byte[] formattedResponse = responseData.getResponse();
			Byte header = responseData.getHeader();

			if (header != null) {
				if (header == DC3Byte) {
					log.debug("Received DC3 (busy) response.");
					return null;
				} else if (header == SYNByte) {
					// There is no command to resend here, so SYN is only logged and reading goes
					// on.
					log.debug("Received SYN (error reset) response.");
				}
			}

			while (formattedResponse == null && (nanoTimeout - timeElapsed) > 0) {
				received = ArrayUtils.addAll(received, getConnection().receiveFast());
				responseData = extractDataFromFullResponse(received, header);
				header = responseData.getHeader();
				formattedResponse = responseData.getResponse();

				if (header != null) {
					if (header == DC3Byte) {
						log.debug("Received DC3 (busy) response.");
						return null;
					} else if (header == SYNByte) {
						log.debug("Received SYN (error reset) response.");
					}
				}

				timeElapsed = System.nanoTime() - startTime;
			}
			return formattedResponse;
		}
	}

	/**
	 * Frame layout is: extended write header, four-byte big-endian length, cmd, checksum. The
	 * length counts cmd plus the checksum byte. Example: cmd 00 1A becomes 81 00 00 00 03 00 1A
	 * 62, which is eight bytes, or cmd.length + 6.
	 */
	public static byte[] createFullMessageFromCmd(byte[] cmd) {
		byte[] fullMessage = new byte[cmd.length + 6];
		// Add header to message.
		fullMessage[0] = EXTENDED_HEADER_WRITE;
		// compute and insert length of message. length = cmd + checksum (where
		// cmd is the original command)
		byte[] lengthArray = ByteBuffer.allocate(4).putInt(cmd.length + 1).array();
		// ByteBuffer.allocate defaults to big-endian (most_significant_byte first)
		System.arraycopy(lengthArray, 0, fullMessage, 1, 4);
		// Add cmd to message.
		System.arraycopy(cmd, 0, fullMessage, 5, cmd.length);
		// Add checksum
		fullMessage[fullMessage.length - 1] = 0x00;
		// The last byte is zeroed first so the checksum covers only header, length and cmd.
		fullMessage[fullMessage.length - 1] = calculateCheckDigit(fullMessage);
		return fullMessage;
	}

	/**
	 * Result of one parse pass. response is the unwrapped body, or null while incomplete. header
	 * is the leading control byte, if any. expectedLength is the declared body length, or -1 when
	 * unknown.
	 */
	final class ResponseData {
		private final byte[] response;
		private final Byte header;
		private final long expectedLength;

		public ResponseData(byte[] response, Byte header, long expectedLength) {
			this.response = response;
			this.header = header;
			this.expectedLength = expectedLength;
		}

		public byte[] getResponse() {
			return this.response;
		}

		public Byte getHeader() {
			return this.header;
		}

		public long getExpectedLength() {
			return this.expectedLength;
		}
	}

	/**
	 * Returns a null response whenever the buffer cannot yet be parsed, which tells the callers'
	 * loops to keep reading. The caller's header is kept unless a new leading control byte
	 * replaces it.
	 */
	private ResponseData extractDataFromFullResponse(byte[] fullResponse, Byte header) throws Exception {
		if (fullResponse == null || fullResponse.length == 0) {
			return new ResponseData(null, header, -1);
		}
		// Only the first byte is checked, so at most one leading control byte is stripped per
		// pass.
		if (doubleReadHeaders.contains(fullResponse[0])) { // remove double-read header
			header = fullResponse[0];
			fullResponse = Arrays.copyOfRange(fullResponse, 1, fullResponse.length);
		}

		if (fullResponse == null || fullResponse.length == 0) {
			return new ResponseData(null, header, -1);
		}

		if (fullResponse[0] == HEADER_READ) {

			if (fullResponse.length < 2) {
				return new ResponseData(null, header, -1);
			}

			// The short form carries a one-byte unsigned length, 0 to 255, right after the header.
			Integer expectedLength = Byte.toUnsignedInt(fullResponse[1]);

			if ((fullResponse.length - 2) < expectedLength) {
				return new ResponseData(null, header, expectedLength);
			}

			// The body is cut from just after the length up to, but not including, the last byte,
			// which is the checksum.
			return new ResponseData(Arrays.copyOfRange(fullResponse, 2, fullResponse.length - 1),
					header, expectedLength);

		} else if (fullResponse[0] == EXTENDED_HEADER_READ) {

			if (fullResponse.length < 5) {
				return new ResponseData(null, header, -1);
			}

			// The extended form carries a four-byte big-endian length, read as unsigned. Example:
			// 82 00 00 00 03 41 42 CS has 3 bytes after the length, which meets the length of 3,
			// so the body returned is 41 42.
			long expectedLength = (((long) ByteBuffer.wrap(fullResponse).getInt(1)) & 0xFFFFFFFFL);

			if ((fullResponse.length - 5) < expectedLength) {
				return new ResponseData(null, header, expectedLength);
			}

			return new ResponseData(Arrays.copyOfRange(fullResponse, 5, fullResponse.length - 1),
					header, expectedLength);
		} else if (fullResponse.length == 1) {  // single control character response
			// A lone byte such as ACK or NAK is returned as the response so callers can compare it
			// directly.
			return new ResponseData(fullResponse, header, -1);
		} else {
			// Any other leading byte gives no response, so sendReceive keeps reading until its
			// timeout.
			return new ResponseData(null, header, -1);
		}
	}

	/**
	 * Reads the ULE script item and decodes it with the platform default charset.
	 */
	private String readULEFrom7FF8() throws Exception {
		byte[] readULECmd = ArrayUtils.addAll(READ_CONFIGURATION_ITEM, CA_LABEL_EDIT_SCRIPT);
		byte[] response = sendReceive(readULECmd);
		// The first eight characters of the decoded reply are dropped, and the rest is the script
		// text.
		return new String(response).substring(8);
	}

	private String readULEScript() throws Exception {
		return readULEFrom7FF8();
	}

	public String getConfigurationID() throws Exception {
		byte[] cmd = ArrayUtils.addAll(READ_CONFIGURATION_ITEM, CI_CONFIGURATION_FILE_ID);
		byte[] response = sendReceive(cmd);

		if (commandSuccess(response)) {
			return new String(response);
		} else {
			throw new Exception("Get Configuration ID failed.");
		}
	}

	/**
	 * Maps the first reply byte to a description. Any other bytes in the reply are ignored.
	 */
	public String getConfigurationMarker() throws Exception {
		byte[] response = sendReceive(ACCESS_CONFIGURATION_MARKER);

		if (commandSuccess(response)) {
			byte code = response[0];

			switch (code) {
				case 'L':
					return "Label Programming Change";
				case 'A':
					return "Autorun File Change";
				case 'H':
					return "POS Host Change";
				case 'h':
					return "Host Download Change";
				case 'S':
					return "Service Port Change";
				case 'f':
					return "Factory Settings (No Change)";
				default:
					// The byte joins the string as a decimal number, so 'X' gives "Char Returned:
					// 88".
					return "Char Returned: " + code;
			}

		} else {
			throw new Exception("Get Configuration Marker failed.");
		}
	}

	/**
	 * Builds READ_MEMORY, then the caller's address bytes, then 01 60, in that order, and decodes
	 * the reply as text.
	 */
	public String getCompileTime(byte[] compileTimeAddress) throws Exception {
		byte[] cmd = ArrayUtils.addAll(compileTimeAddress, new byte[] {(byte) 0x01, (byte) 0x60 });
		cmd = ArrayUtils.addAll(READ_MEMORY, cmd);
		byte[] response = sendReceive(cmd);

		if (commandSuccess(response)) {
			return new String(response);
		} else {
			throw new Exception("Get Compile Time failed.");
		}
	}

	public String getModel() throws Exception {
		byte[] response = sendReceive(READ_MODEL);

		if (commandSuccess(response)) {
			return new String(trim(response));
		} else {
			throw new Exception("Get Model failed.");
		}
	}

	public String getSerial() throws Exception {
		byte[] response = sendReceive(READ_SERIAL);

		if (commandSuccess(response)) {
			return new String(trim(response));
		} else {
			throw new Exception("Get Serial failed.");
		}
	}

	public String getBoardSerial() throws Exception {
		byte[] response = sendReceive(READ_BOARD_SERIAL);

		if (commandSuccess(response)) {
			return new String(trim(response));
		} else {
			throw new Exception("Get Board Serial failed.");
		}
	}

	/**
	 * Drops trailing zero bytes only. For example, 41 42 00 00 becomes 41 42, and an all-zero
	 * reply becomes empty.
	 */
	private byte[] trim(byte[] bytes) {
		int i = bytes.length - 1;
		while (i >= 0 && bytes[i] == 0) {
			--i;
		}
		return Arrays.copyOf(bytes, i + 1);
	}

	// Param 1: Imager Id
	// Param 2: Image Data Format
	// Param 3: Illumination Sequence
	// Example, data sent = "30"+"05"+"0001" all in hex
	public byte[] imageCapture(String imagerNumber, String format, String illumination) throws Exception {
		// Hex strings become raw bytes. For example, "30", "05" and "0001" append 30 05 00 01
		// after IMAGE_CAPTURE, and a null illumination leaves those bytes out.
		byte[] data = ArrayUtils.addAll(SmartUtil.hexStringToByteArray(imagerNumber), SmartUtil.hexStringToByteArray(format));

		if (illumination != null) {
			data = ArrayUtils.addAll(data, SmartUtil.hexStringToByteArray(illumination));
		}

		byte[] fullCmd = ArrayUtils.addAll(IMAGE_CAPTURE, data);

		// Long windows in milliseconds allow for a large image reply. The exchange is not logged,
		// so image bytes stay out of the transcript.
		long messageStartTimeout = 60000;
		long messageEndTimeout = 200000;
		long interval = 1000;
		return sendReceive(fullCmd, messageStartTimeout, messageEndTimeout, interval, false);
	}

	/**
	 * Requests configuration groups until a reply of three bytes or fewer arrives. The first two
	 * bytes of each longer group are skipped, and the rest is collected into one buffer for
	 * getNextTagFromBuffer.
	 */
	public ByteBuffer readAllConfigFromDevice() throws Exception {
		byte[] response = sendReceive(CONFIGURATION_READ);
		ByteArrayOutputStream fullResponse = new ByteArrayOutputStream(300);

		while (response.length > 3) {
			fullResponse.write(response, 2, response.length - 2);
			response = sendReceive(READ_SUCCESSIVE_CONFIGURATION_GROUPS);
		}
		// Drains leftover replies until nothing arrives, or until a reply equals the
		// successive-groups command bytes.
		while (response.length > 0
				&& !Arrays.equals(response, READ_SUCCESSIVE_CONFIGURATION_GROUPS)) {
			response = receive();
		}

		return ByteBuffer.wrap(fullResponse.toByteArray());
	}

	/**
	 * Reads one tag in big-endian order. A two-byte item number with the top bit set is extended
	 * and is followed by a one-byte value length. Without that bit the value is exactly one byte.
	 * Example: 80 60 03 41 42 43 gives "0060" with three value bytes. A truncated buffer throws
	 * BufferUnderflowException.
	 */
	public AbstractMap.SimpleEntry<String, String> getNextTagFromBuffer(ByteBuffer buffer) {
		int confItemNumber = buffer.getChar(); //Get 2 bytes
		int tagSize = 1;

		if ((confItemNumber & 0x8000) > 0) { //If extended
			confItemNumber &= 0x7FFF;
			tagSize = Byte.toUnsignedInt(buffer.get());
		}

		byte[] tagValue = new byte[tagSize];
		buffer.get(tagValue, 0, tagSize);
		String tagName = StringUtils.leftPad(Integer.toHexString(confItemNumber), 4, '0').toUpperCase();
		String value = HexUtil.toHexString(tagValue);
		return new AbstractMap.SimpleEntry<String, String>(tagName, value);
	}

	/**
	 * Reads the tags first and the ULE script second. When the tab was opened remotely, the tag
	 * JSON is handed to the page once and the flag is cleared, so later reads skip that step.
	 */
	@Override
	public void readAllConfigFromDevice(Frame frame, JmProgressMonitor monitor) throws Exception {
		long startTime = System.currentTimeMillis();
		String response = readAllConfigFromDeviceExceptULEWithRemote(frame, monitor);
		if (HomePage.openTabFromRemote) {
			String exeScript = "window.productComponent.zone.run(() => { " +
				"window.productComponent.getCurrentConfigAfterOpenTab('" + response + "'); " +
			"});";
			frame.executeJavaScript(exeScript);
			HomePage.openTabFromRemote = false;
		}
		// Reads the ULE.
		readULEFromDevice(frame, monitor);
		// Prints the wall-clock time of the whole read to standard output.
		long endTime = System.currentTimeMillis();
		System.out.println("Read config took " + (endTime - startTime) + " milliseconds");
	}

	/**
	 * Needs more than two bytes of tag data, and throws otherwise. Each tag is pushed to the page
	 * and also added to a JSON array such as [{"command":"0060","value":"..."}].
	 */
	@Override
	public String readAllConfigFromDeviceExceptULEWithRemote(Frame frame, JmProgressMonitor monitor) throws Exception {
		String tagName;
		String value;
		String exeScript;
		String response = "[";
		ByteBuffer responseBuffer = readAllConfigFromDevice();
		if (responseBuffer.remaining() > 2) {
			//Convert all tags to hex-strings.
			while (responseBuffer.remaining() > 0) {
				AbstractMap.SimpleEntry<String, String> tagPair = getNextTagFromBuffer(responseBuffer);
				tagName = tagPair.getKey();
				value = tagPair.getValue();
				System.out.println(String.format("tag: %s, value %s", tagName, value));

				//Update Aladdin
				try {
					// The JSON entry is built inside the same try block. If the monitor or the
					// page call throws first, that tag is left out of the JSON and only a message
					// is printed.
					monitor.setCurrent(tagName + " tag is being read ...");
					exeScript = "window.productComponent.zone.run(() => { " +
						"window.productComponent.setCurrentProductParameter('";
					exeScript += tagName;
					response += "{";
					response += "\"command\":\"" + tagName + "\",";
					exeScript += "','";
					exeScript += value;
					response += "\"value\":\"" + value + "\"";
					response += "}";
					response += ",";
					exeScript += "'); });";
                    Boolean b = (Boolean) frame.executeJavaScript(exeScript);
				} catch (Exception ex) {
					System.out.println("Failed to update Aladdin with read tag: "
						+ tagName + " value: " + value);
				}
			}
		} else {
			throw new Exception ("readAllConfigFromDevice failed");
		}
		// Removes the comma left after the last entry before closing the array.
		if (response.substring(response.length() - 1).equals(",")) {
			response = response.substring(0, response.length() - 1);
		}
		response += "]";
		return response;
	}

	/**
	 * Sends the escaped ULE script to the page with the flag true. It then turns each line of the
	 * command text derived from the script into a tag update, sent with the flag false.
	 */
	@Override
	public void readULEFromDevice(Frame frame, JmProgressMonitor monitor) throws Exception {
		String ule = readULEScript();
		String afCmds = ULEParameter.makeAFFromULE(ule);

		//Update Aladdin
		ule = TextUtils.escapeULEControlChars(ule);
		String exeScript = "window.productComponent.zone.run(() => { " +
			"window.productComponent.setUleScript(";
		exeScript += "\"" + ule + "\"";
		exeScript += ",true)});";
		frame.executeJavaScript(exeScript);

		//Update Command Tree.
		if (!afCmds.isEmpty()) {
			// Each line must start with a four-character tag name, or substring throws
			// StringIndexOutOfBoundsException.
			String[] arrAFCmds = afCmds.split(ULEParameter.newLine);
			for (String cmd : arrAFCmds ) {
				//Remove $C if present
				cmd = cmd.replace("$C", "");
				String tagName = cmd.substring(0, 4);
				String value = cmd.substring(4);

				exeScript = "window.productComponent.zone.run(() => { " +
					"window.productComponent.setCurrentProductParameter('";
				exeScript += tagName;
				exeScript += "','";
				exeScript += value;
				exeScript += "',false); });";

				frame.executeJavaScript(exeScript);
			}
		}
	}

 	/**
 	 * A null reply means a timeout or a busy reply. Any reply other than a lone ACK is reported
 	 * with its hex text.
 	 */
 	public void resetScanner() throws Exception {
 		byte[] response = sendReceive(RESET_SCANNER);
 		if (response == null) {
 			throw new Exception("Did not receive response when resetting scanner.");
 		} else if (!Arrays.equals(response, ACK)) {
			throw new Exception("Received unexpected response when resetting scanner: "
					+ HexUtil.toHexString(response));
		}
 	}

	/**
	 * Writes each hex command in order, pausing 100 ms between them. It then sends the
	 * copy-to-user-configuration command once and ignores its reply. If any command was a ULE
	 * command, it re-reads the script so the page shows what the device now holds.
	 */
	@Override
 	public void writeChangedConfigToDevice(Frame frame, JmProgressMonitor monitor, String[] arrCmds) throws Exception
 	{
		boolean superUser = ChromiumEngine.getInstance().IsSuperUserMode();
		Boolean checkUle = false;
		for (String cmd : arrCmds) {
			Boolean isUle = false;
			// It's a ULE command.
			if (cmd.startsWith("$U") ) {
				// The "$U" or "7FF8" prefix is dropped, and the remainder is written under the ULE
				// item. For example, "$U414243" is sent as WRITE_CONFIGURATION_ITEM, then
				// CA_LABEL_EDIT_SCRIPT, then 41 42 43.
				checkUle = true;
				isUle = true;
				cmd = cmd.substring(2);
			} else if (cmd.startsWith("7FF8")) {
				checkUle = true;
				isUle = true;
				cmd = cmd.substring(4);
			} else {
				try {
					// A failed lookup, for example an unknown code, is only logged, and the
					// command is still sent.
					Parameter param = conf.getParameterByCode(cmd.substring(0, 4));
					String protection = param.getProtection();
					// Without super-user mode, a SECURE parameter is skipped after a two-second
					// pause with the message on the monitor.
					if (!superUser && protection.contentEquals("SECURE")) {
						monitor.setCurrent(cmd + " command failed to send. Insuffictient permissions.");
						Thread.sleep(2000);
						continue;
					}
				} catch (Exception e) {
					log.debug("Exception for command: " + cmd);
				}
			}
			byte[] byteCmd = SmartUtil.hexStringToByteArray(cmd);
			byte[] sentCmd;
			if (isUle) {
				byte[] dataCmd = ArrayUtils.addAll(CA_LABEL_EDIT_SCRIPT, byteCmd);
				sentCmd = ArrayUtils.addAll(WRITE_CONFIGURATION_ITEM, dataCmd);
				monitor.setCurrent("ULE command " + cmd + " is being sent ...");
			} else {
				sentCmd = ArrayUtils.addAll(WRITE_CONFIGURATION_ITEM, byteCmd);
				monitor.setCurrent(cmd + " command is being sent ...");
			}
			byte[] response = sendReceive(sentCmd);
			// Only a lone ACK updates the page. A non-ULE command such as "00600A" sets tag "0060"
			// to "0A". Other replies leave the page unchanged, and the loop goes on without an
			// error.
			if (Arrays.equals(response, ACK)) {
				// ULE commands are not needed since they will be replaced with
				// any that come from the device.
				if (!isUle) {
					String tagName = cmd.substring(0, 4);
					String value = cmd.substring(4);
					String exeScript = "window.productComponent.zone.run(() => { " +
						"window.productComponent.setCurrentProductParameter('";
					exeScript += tagName;
					exeScript += "','";
					exeScript += value;
					exeScript += "'); });";

					frame.executeJavaScript(exeScript);
				}
			}
			Thread.sleep(100);
		}
		sendReceive(COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION);
		// ULE commands are not mirrored one by one. Instead, the whole script is re-read from the
		// device here.
		if (checkUle) {
			// Check if ULE is updated and update Aladdin
			readULEFromDevice(frame, monitor);
		}
	}

}
