/*
 * Static helpers that turn numbers and bytes into the upper-case hex text and grouped numbers of
 * jingle protocol messages.
 */
package legacy.smart.jingle;

import java.text.NumberFormat;

/**
 * Hex and number formatting for the jingle protocol.
 */
public class JpUtil
{
	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	/**
	 * Upper-case hex, at least two digits: 1 gives "01", 0xFFF8 gives "FFF8".
	 */
	public static String toHexString2(int value)
	{
		String s = Integer.toHexString(value).toUpperCase();
		// Only a single digit is padded. A negative value gives eight digits, e.g. -1 gives
		// "FFFFFFFF".
		return s.length() < 2 ? "0" + s : s;
	}

	/**
	 * ASCII hex of the bytes, two upper-case characters per byte.
	 */
	public static byte[] writeHexBytes(byte[] bytes)
	{
		byte[] out = new byte[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift drops the sign bits of a negative byte, so (byte) 0xAB
			// gives 'A' then 'B'.
			out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[bytes[i] & 0x0F];
		}
		return out;
	}

	/**
	 * Number with grouping for progress messages.
	 */
	public static String formatN(int n)
	{
		// Uses the default locale, so the grouping separator depends on it.
		return NumberFormat.getIntegerInstance().format(n);
	}
}
