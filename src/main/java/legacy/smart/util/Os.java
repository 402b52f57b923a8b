/*
 * Tests the running system against optional family, name, architecture and version conditions read
 * from the os.* system properties.
 */
package legacy.smart.util;

import java.util.Locale;

/**
 * Tells the operating system the program runs on.
 */
public class Os
{
	/**
	 * True when every given condition holds; a null argument is not checked. family is
	 * "windows", "mac" or "unix"; name, arch and version are compared with the os.* properties.
	 */
	public static boolean isOs(String family, String name, String arch, String version)
	{
		// Locale.ENGLISH keeps the lower-casing independent of the default locale, so the contains
		// tests below match as intended.
		String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		if (family != null) {
			boolean isWindows = osName.contains("windows");
			boolean isMac = osName.contains("mac");
			String f = family.toLowerCase(Locale.ENGLISH);
			boolean ok;
			// "unix" means anything that is not Windows, so macOS passes both "mac" and "unix"; an
			// unknown family always fails.
			if (f.equals("windows"))
				ok = isWindows;
			else if (f.equals("mac"))
				ok = isMac;
			else if (f.equals("unix"))
				ok = !isWindows;
			else
				ok = false;
			if (!ok)
				return false;
		}
		// Name, arch and version must equal the property exactly, ignoring case; a partial string
		// such as "Windows" does not match "Windows 10".
		if (name != null && !name.equalsIgnoreCase(System.getProperty("os.name")))
			return false;
		if (arch != null && !arch.equalsIgnoreCase(System.getProperty("os.arch")))
			return false;
		if (version != null && !version.equalsIgnoreCase(System.getProperty("os.version")))
			return false;
		return true;
	}
}
