/*
 * Turns bytes and characters into printable text for display. Printable ASCII passes through,
 * control codes 0x00 to 0x1F become bracketed names such as [CR], and 0x7F to 0x9B become key
 * names such as [F1]. Codes that fall through both tables are handed to the
 * replaceHexTextString(int) hook, which renders them through a HexTextField view. get(false)
 * returns a plain instance and get(true) the CharsUtilMuseo subclass, which picks the other view;
 * both are created lazily as synchronized singletons.
 */
package legacy.smart.util;

import legacy.smart.hhr.configuration.HexTextField;

public class CharsUtil
{
	private static CharsUtil singleton = null;

	private static synchronized CharsUtil get()
	{
		if (singleton == null)
			singleton = new CharsUtil();

		return singleton;
	}
	private static synchronized CharsUtil getMuseo()
	{
		return CharsUtilMuseo.get();
	}
	public static synchronized CharsUtil get(boolean museo)
	{
		if(museo) return getMuseo(); 
		else return get();
	}

	/**
	 * Indexed by the code itself: 33 names for 0x00 through 0x20.
	 */
	private String[] controlCharNames =
		{ "NUL", "SOH", "STX", "ETX", "EOT", "ENQ" , "ACK"   // 0 -- 06
    		, "BEL", "BS", "HT", "LF", "VT", "FF", "CR"     // 07 -- 0D
    		, "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4" // 0E -- 14
    		, "NACK", "SYN", "ETB", "CAN", "EM", "SUB"      // 15 -- 1A
    		, "ESC", "FS", "GS", "RS", "US", "SPACE" };     // 1B -- 20

	/**
	 * 29 names for 0x7F through 0x9B, indexed by code % 0x7F, e.g. 0x85 % 0x7F = 6 gives F1.
	 */
	final private String highCharNames[] =

		{               "DEL", "80", "81", "82", "ENTER", "TAB",// 7F -- 84
    		"F1", "F2", "F3", "F4", "F5","F6",			// 85 -- 8A
    		"F7" , "F8", "F9", "F10", "F11", "F12",		// 8B -- 90
    		"HOME" , "END", "PG_UP", "PG_DOWN", "UP", "DOWN",	// 91 -- 96
    		"LEFT" , "RIGHT" , "ESC", "CTRL", "EURO" };	// 97 -- 9B

	 protected CharsUtil() {
	}
    protected String replaceHexTextString(int codeInt)
    {
    	return HexTextField.get(false).getView(codeInt);
    }
	/**
	 * len is the exclusive end index, not a count; each byte is masked to 0..255 before the hook
	 * is called.
	 */
	public String replaceHexTextString(byte[] streamBuffer, int offest, int len)
	{
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = offest; i < len; ++i) {
			int ch = (int)streamBuffer[i] & 0xFF;
			stringBuffer.append(replaceHexTextString(ch));
		}
		return stringBuffer.toString();
	}
	public String replaceHexTextString(String sb)
	{
		// The end index is the encoded byte count, so every byte of the text is covered.
		byte[] bytes = sb.getBytes();
		return replaceHexTextString(bytes, 0, bytes.length);
	}

	public String getPrintableString(char ch)
	{

		StringBuffer stringBuffer = new StringBuffer(1);

		// Codes 0x20 to 0x7E and above 0x9B are copied as they are; SPACE in the control table is
		// therefore never used here.
		if(ch == -1)
		{
			stringBuffer.append("-1");
		}
		else if( (ch > (char)0x1F && ch < (char)0x7F ) || (ch > 0x9B ) )
		{
			stringBuffer.append(ch);

		}
		else if( ch >= (char)0 && ch <= (char)0x1F && ch < controlCharNames.length)
		{
			stringBuffer.append( '[' );
			stringBuffer.append( controlCharNames[ ch ] );
			stringBuffer.append( ']' );
		}
		else // high chars
		{
			// Here ch is in 0x7F to 0x9B, so the remainder equals ch minus 0x7F.
			int index = ch % 0x7F;
			if(index >=(char)0 && index < highCharNames.length )
			{
				stringBuffer.append('[');
				stringBuffer.append( highCharNames[ ch % 0x7F ] );
				stringBuffer.append(']');
			}
			else
			{	
				int chi = (int)ch & 0xFF;
				stringBuffer.append(replaceHexTextString(chi));
			}
		}

		return stringBuffer.toString();
	}
	public String getPrintableString(byte[] streamBuffer, int offest, int len)
	{
		StringBuffer stringBuffer = new StringBuffer();

		// As above, len is the exclusive end index.
		for (int i = offest; i < len; ++i) {
			// Bytes are signed, so 0x80 to 0xFF arrive as negative numbers and none of them passes
			// the test for above 0x9B.
			int ch = streamBuffer[i];
			try
			{

				// The byte 0xFF is shown as -1.
				if(ch == (byte)-1)
				{
					stringBuffer.append("-1");
				}
				else if( (ch > (byte)0x1F && ch < (byte)0x7F ) || (ch > 0x9B ) )
				{
					stringBuffer.append( (char)ch );

				}
				else if( ch >= (byte)0 && ch <= (byte)0x1F && ch < controlCharNames.length)
				{
					stringBuffer.append( '[' );
					stringBuffer.append( controlCharNames[ ch ] );
					stringBuffer.append( ']' );
				}
				else // high chars
				{
					// Only 0x7F gives a valid index here; e.g. byte 0x85 is -123, whose remainder
					// -123 fails the check, so it goes to the hook as 133.
					int index = ch % 0x7F;
					if(index >=(byte)0 && index < highCharNames.length )
					{
						stringBuffer.append('[');
						stringBuffer.append( highCharNames[ ch % 0x7F ] );
						stringBuffer.append(']');
					}
					else
					{
						int chi = ch & 0xFF;
						stringBuffer.append(replaceHexTextString(chi));
					}
				}
			}
			catch (Exception ex)
			{
				// A failure is logged together with the byte, and the loop carries on with the
				// next byte.
				ex.printStackTrace();
				System.err.println("char " + ch);
			}
		}
		return stringBuffer.toString();
	}
	public String getPrintableString(String sb)
	{
		// Uses the platform default charset, so the bytes and the output depend on it.
		byte[] bytes = sb.getBytes();
		return getPrintableString(bytes, 0, bytes.length);
	}
	/**
	 * Parses a two-byte string as hex, keeps bits 1 and 2 with mask 0x6, shifts right by one and
	 * prints each step.
	 */
	public static void main(String[] args)
	{
		byte[] ba = new byte[] {0x33,0x45};
		String hex = new String(ba);
		System.out.println("hex: "+hex);
		int intValue = Integer.parseInt(hex, 16);
		System.out.println("intValue: "+intValue);
		int mask = 0x6;
		int maskValue = intValue & mask;
		System.out.println("value mask: "+ maskValue);
		maskValue = maskValue>>1;
		System.out.println("value mask: "+ maskValue);
		
	}

}
