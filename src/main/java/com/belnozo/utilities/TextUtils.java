/*
 * Two stateless string rewrites, one for building file paths and one for putting script text
 * inside JavaScript source.
 */
package com.belnozo.utilities;

import java.io.File;

/**
 * Text helpers for paths and page scripts.
 */
public class TextUtils
{
	/**
	 * Turns each '/' into the platform separator, so a relative "/a/b" can be appended to a path.
	 */
	public static String addSeparator(String path)
	{
		// Where the separator is '\' "/a/b" becomes "\a\b"; where it is '/' the string is
		// unchanged.
		return path.replace("/", File.separator);
	}

	/**
	 * Escapes a ULE script for a double-quoted JavaScript string: backslash, quote, CR, LF, tab
	 * and other control characters.
	 */
	public static String escapeULEControlChars(String text)
	{
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || c == 0x7F || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04X", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
