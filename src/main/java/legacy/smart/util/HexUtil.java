/*
 * Thin wrappers over SmartUtil's hex and printable renderings that turn a null array into the text
 * "null".
 */
package legacy.smart.util;

/**
 * Hex rendering of byte arrays (see SmartUtil).
 */
public class HexUtil
{
	/**
	 * Upper-case contiguous hex; "null" for null.
	 */
	public static String toHexString(byte[] bytes)
	{
		// The null check runs here, so SmartUtil only ever receives a real array from this class.
		return bytes == null ? "null" : SmartUtil.byteArrayToHexString(bytes);
	}

	public static String byteArrayToHexString(byte[] bytes)
	{
		return toHexString(bytes);
	}

	/**
	 * Bytes for a log line: printable ASCII as is, other bytes as {0xNN}.
	 */
	public static String toPrint(byte[] bytes)
	{
		return bytes == null ? "null" : SmartUtil.makePrintableString(bytes);
	}
}
