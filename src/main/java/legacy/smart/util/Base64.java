/*
 * Encodes a byte array as a single line of standard padded Base64 text using the JDK encoder.
 */
package legacy.smart.util;

/**
 * Base64 text of binary data.
 */
public class Base64
{
	/**
	 * Standard Base64, one line, with padding.
	 */
	public static String encodeBytes(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
