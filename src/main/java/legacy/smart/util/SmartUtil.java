/*
 * Provides text helpers for device data. It converts between bytes and hex, makes byte arrays
 * readable in logs, swaps byte order in hex strings, splits lists and strips XML comments from
 * replies. Every hex output uses the same upper-case digit table.
 */
package legacy.smart.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Hex and text helpers for device frames and replies.
 */
public class SmartUtil
{
	/**
	 * The index into this table is a 4-bit value, so 0 to 15 maps to an upper-case digit.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

	/**
	 * Upper-case hex, two digits per byte, no separators: {0x0A,0xFF} gives "0AFF".
	 */
	public static String byteArrayToHexString(byte[] bytes)
	{
		// The mask after the shift is needed because bytes are signed: 0xAF is -81, -81>>4 is -6,
		// and -6&0x0F is 10, which gives "A".
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		return sb.toString();
	}

	/**
	 * Upper-case hex with a space between bytes: "0A FF".
	 */
	public static String byteArrayToHexStringWithSpaces(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] bytes)
	{
		return byteArrayToHexString(bytes);
	}

	/**
	 * Rendering for logs; "null" for no bytes.
	 */
	public static String printBytesToHex(byte[] bytes)
	{
		return bytes == null ? "null" : byteArrayToHexStringWithSpaces(bytes);
	}

	/**
	 * Two hex digits per byte: "0AFF" gives {0x0A,0xFF}.
	 */
	public static byte[] hexStringToByteArray(String hex)
	{
		// Two characters make one byte, so an odd final digit is ignored: "ABC" gives only {0xAB}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Printable ASCII is kept; every other byte becomes {0xNN}.
	 */
	public static String makePrintableString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Bytes from 0x80 up are negative as signed values, so they fail the 0x20 test and are
			// shown as hex like control bytes.
			if (b >= 0x20 && b < 0x7F)
				sb.append((char) b);
			else
				sb.append("{0x").append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]).append('}');
		}
		return sb.toString();
	}

	/**
	 * Pads the hex number to whole bytes and reverses the byte order: "3" gives "03",
	 * "00000102" gives "02010000".
	 */
	public static String bigEndian(String hex)
	{
		// "102" is padded to "0102" and then comes out as "0201".
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		StringBuilder sb = new StringBuilder(hex.length());
		// Pairs are copied from the end to the front, so byte order is reversed while the two
		// digits inside each pair keep their order.
		for (int i = hex.length(); i > 0; i -= 2)
			sb.append(hex, i - 2, i);
		return sb.toString();
	}

	/**
	 * Splits on sep, trims each token and drops the empty ones.
	 */
	public static String[] splitAndTrim(String text, String sep)
	{
		List<String> list = new ArrayList<String>();
		if (text != null) {
			// Commons-lang split treats each character of sep as a separator and merges adjacent
			// separators, so "a,,b" gives a and b.
			for (String s : StringUtils.split(text, sep)) {
				s = s.trim();
				if (s.length() > 0)
					list.add(s);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Reply without its &lt;!-- --&gt; comments; null stays null.
	 */
	public static String removeComment(String rx)
	{
		// The plain indexOf check skips the regex work when there is no comment.
		if (rx == null || rx.indexOf("<!--") < 0)
			return rx;
		// The reluctant DOTALL pattern removes each comment separately, even one spanning lines,
		// and stops at its first "-->".
		return COMMENT.matcher(rx).replaceAll("");
	}
}
