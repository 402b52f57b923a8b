/*
 * Static converters between text and hex, added to the inherited legacy.smart.util.CharsUtil.
 */
package com.belnozo.utilities;

/**
 * Character rendering of legacy.smart.util.CharsUtil, plus ASCII/hex conversions.
 */
public class CharsUtil extends legacy.smart.util.CharsUtil
{
	public CharsUtil()
	{
	}

	/**
	 * Two upper-case hex digits per character: "AB" gives "4142".
	 */
	public static String asciiStringToHexString(String text)
	{
		StringBuilder sb = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++)
			sb.append(String.format("%02X", (int) text.charAt(i)));
		return sb.toString();
	}

	/**
	 * One character per two hex digits: "4142" gives "AB".
	 */
	public static String hexStringToAscii(String hex)
	{
		StringBuilder sb = new StringBuilder(hex.length() / 2);
		// A trailing odd digit is ignored ("414" gives "A"); non-hex digits throw
		// NumberFormatException.
		for (int i = 0; i + 2 <= hex.length(); i += 2)
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return sb.toString();
	}
}
