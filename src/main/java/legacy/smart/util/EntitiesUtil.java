/*
 * Escapes a string for XHTML output by turning markup characters and every character above 0x7E
 * into entities.
 */
package legacy.smart.util;

/**
 * Escapes text for the XHTML reports.
 */
public class EntitiesUtil
{
	/**
	 * &amp; &lt; &gt; &quot; become entities, and characters outside ASCII become numeric
	 * references (the reports are parsed without a DTD).
	 */
	public static String insertEntities(String text)
	{
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				// Everything above 0x7E, DEL included, becomes a decimal reference; for example é
				// becomes &#233;.
				if (c > 0x7E) {
					int cp = text.codePointAt(i);
					sb.append("&#").append(cp).append(';');
					// For a surrogate pair codePointAt returns one code point and charCount is 2,
					// so the extra increment skips the low surrogate, which would otherwise be
					// emitted a second time.
					i += Character.charCount(cp) - 1;
				} else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
