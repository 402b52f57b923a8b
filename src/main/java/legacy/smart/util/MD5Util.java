/*
 * Computes a file's MD5 digest by streaming it in 8 KB blocks and rendering the 16-byte result as
 * lower-case hex.
 */
package legacy.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of files.
 */
public class MD5Util
{
	/**
	 * MD5 of the file content as 32 lower-case hex digits.
	 */
	public static String MD5File(File file) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file and otherwise at least one byte for a non-empty
			// buffer, so the loop stops only at end of file.
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
		} finally {
			in.close();
		}
		// SmartUtil produces upper-case hex; lower-casing gives the usual 32-digit lower-case
		// form.
		return SmartUtil.byteArrayToHexString(md.digest()).toLowerCase();
	}
}
