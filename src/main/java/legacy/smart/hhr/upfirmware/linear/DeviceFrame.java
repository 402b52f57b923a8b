/*
 * Wraps the connection on which a device in boot mode answers, and holds the fixed reply patterns
 * the upgrade code compares against. UpgradeFirmwareLinear matches nakBytes and ackBytes against
 * hex strings of replies, and getPID picks the PID out of an echo reply.
 */
package legacy.smart.hhr.upfirmware.linear;

import legacy.smart.hhr.connection.Connection;

/**
 * Replies of a device in boot mode. Device frames start with 0x4C: ETX 4C 03 00, ACK 4C 06 00,
 * NAK 4C 15 00; the reply to ECHO (45 69 0D) is 4C 69 pidHi pidLo 0D. Host-side sibling:
 * HostFrame.
 */
public class DeviceFrame {

	private static final byte START = (byte) 0x4C;

	public static byte[] etxBytes = { START, 0x03, 0x00 };
	public static byte[] ackBytes = { START, 0x06, 0x00 };
	public static byte[] nakBytes = { START, 0x15, 0x00 };

	Connection connection;

	public DeviceFrame(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Whatever is waiting on the connection, an empty array when nothing is.
	 */
	public byte[] receive() throws Exception {
		return connection.receive();
	}

	/**
	 * The two PID bytes of the first echo reply (4C 69 pidHi pidLo) in the bytes, or null.
	 */
	public static byte[] getPID(byte[] reply) {
		// reply must not be null. The i + 3 bound keeps both PID bytes inside the array, so a
		// reply shorter than four bytes gives null.
		for (int i = 0; i + 3 < reply.length; i++) {
			if (reply[i] == START && reply[i + 1] == HostFrame.ECHO) {
				return new byte[] { reply[i + 2], reply[i + 3] };
			}
		}
		return null;
	}
}
