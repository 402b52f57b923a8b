/*
 * Keeps application settings in a Properties map backed by config.properties under the app-data
 * directory, shared through a lazily created instance returned by get(). Construction reads the
 * file when present; otherwise it creates the file, seeds defaults and saves them. Getters read
 * through getString, which prefers a non-empty entry in the static localValue map, then the loaded
 * value, then a per-key default, and trims the result; numeric and boolean getters then parse that
 * text with fallbacks. Setters change only the in-memory map, so nothing reaches disk until Save
 * rewrites the whole file. Static helpers map save-dialog file extensions to the matching
 * LastSaved keys.
 */
package com.belnozo.model.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * Manages the config.properties resource file, where configuration is
 * stored while the product is installed in the filesystem.
 */
public class ConfigProps {
	/**
	 * Holds every setting in memory; each setter writes here and Save serializes the whole map.
	 */
	private Properties mProp = null;

	/**
	 * Resolved once per instance, at construction, from the app-data path that AppDataProps
	 * reports.
	 */
	private String mConfigFileName = AppDataProps.get().getAppDataPath() + File.separator + "config.properties";
	/**
	 * Shared by all instances; getString consults it before mProp, so a non-empty entry here
	 * overrides the file value for the same key.
	 */
	private static final Map<String, String> localValue = new HashMap<>();

	/**
	 * Created lazily by get(); the constructor is public, so other instances can still be built,
	 * each loading the file on its own.
	 */
	private static ConfigProps singleton;

	/**
	 * Creates a new instance and loads the config.properties file
	 */
	public ConfigProps() {
		// Declared outside the try so the finally block can read it.
		boolean isExisted = false;
		try {
			File configFile = new File(mConfigFileName);
			File parent = configFile.getParentFile();
			// Missing parent directories are created first; if mkdirs fails, the
			// IllegalStateException leaves the constructor, since only FileNotFoundException and
			// IOException are caught.
			if (parent != null && !parent.exists()) {
				if (!parent.mkdirs()) {
					throw new IllegalStateException("Couldn't create dir: " + parent);
				}
			}

			isExisted = configFile.exists();

			mProp = new Properties();
			// A new file is left empty here; the finally block seeds the defaults and saves them.
			if (!isExisted) {
				configFile.createNewFile();
			} else {
				// An existing file is loaded as is; keys it lacks are not added, so their getters
				// fall back to the default each getter passes.
				FileInputStream fis = new FileInputStream(configFile);
				mProp.load(fis);
				fis.close();
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			// Returning here still runs the finally block, so defaults are applied whenever the
			// file did not exist beforehand.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		} finally {
			if (!isExisted) {
				// populate with default values if file didn't exist on disk

				setPrimaryZoomLevel("100");
				setSecondaryZoomLevel("100");

				setLanguageName("English");
				setISO639_a2("en");
				setISO3166_a2("us");

				setFRSCustomButtons(defaultFRSCustomButtonsText);

				setJxBrowserExtractPath("default");
				setAutomaticUpdates("true");
				setStandaloneEnableCloud("false");
				setLoggingFWU("false");
				// Writes the seeded defaults at once, so the next start finds the file and takes
				// the load path instead.
				Save();
			}
		}
	}

	/**
	 * Gets the unique instance of the {@link ConfigProps}<br>
	 * If it doesn't exist, it's created
	 * 
	 * @return the unique instance of the {@link ConfigProps}
	 */
	public static ConfigProps get() {
		// The first call constructs the instance and reads or creates the file; later calls return
		// that same instance.
		if (singleton == null) {
			singleton = new ConfigProps();
		}

		return singleton;
	}

	/**
	 * Checks if the {@link ConfigProps} file configuration has been initialized
	 * or not.
	 * 
	 * @return true if the resource configuration has been initialized, false
	 *         otherwise.
	 */
	public static boolean checkConfigInited() {
		// Lets callers learn whether get() has run without causing the file creation that calling
		// get() would trigger.
		return singleton != null;
	}

	/**
	 * Text in the layout CustomButton.convertStringToCustomButtons parses: one button per line as
	 * name;command;promptForNBytes;position, here positions 0, 1 and 2, the third asking for 2
	 * bytes. The names are resolved through LRes once, when the class is initialized.
	 */
	private static String defaultFRSCustomButtonsText = LRes.getString("ACT_TERMINAL_COMMAND_ERASE_EVENTS_AND_STATISTICS")
			+ ";0024;0;0\n" + LRes.getString("ACT_TERMINAL_COMMAND_READ_INTERFACE") + ";00110001;0;1\n"
			+ LRes.getString("ACT_TERMINAL_COMMAND_READ_TAG") + ";0011;2;2";

	/**
	 * Extracted from User File Save Dialogs the Previous Directory Path and
	 * File Extension
	 * 
	 * @param inputFile
	 *            the file name chosen by the user
	 * @return the previous directory path and the file extension, or null if
	 *         inputFile is null
	 */
	public static String[] get_PreDirectoryPath_ExtensionFile(String inputFile) {

		String[] out_PreDirPath_ExtFile = new String[2];
		String previousDirectoryPath = "";
		String fileExtension = "";

		// A null name yields null; any other name yields a two-element array of last directory and
		// extension.
		if (inputFile != null) {
			// Checks use contains, not endsWith, and run in this order, so the first match wins
			// anywhere in the name: "a.pdf.txt" gives pdf. A name matching none gives {"", ""}.
			if (inputFile.contains(".pdf")) {
				fileExtension = "pdf";
				// getLastSavedPDF returns null when the key was never stored, so element 0 can be
				// null even for a known extension.
				previousDirectoryPath = ConfigProps.get().getLastSavedPDF();
			} else if (inputFile.contains(".txt")) {
				fileExtension = "txt";
				previousDirectoryPath = ConfigProps.get().getLastSavedTXT();
			} else if (inputFile.contains(".tex")) {
				fileExtension = "tex";
				previousDirectoryPath = ConfigProps.get().getLastSavedTEX();
			} else if (inputFile.contains(".xml")) {
				fileExtension = "xml";
				previousDirectoryPath = ConfigProps.get().getLastSavedXML();
			} else if (inputFile.contains(".rtf")) {
				fileExtension = "rtf";
				previousDirectoryPath = ConfigProps.get().getLastSavedRTF();
			} else if (inputFile.contains(".ule")) {
				fileExtension = "ule";
				previousDirectoryPath = ConfigProps.get().getLastSavedULE();
			} else if (inputFile.contains(".csv")) {
				fileExtension = "csv";
				previousDirectoryPath = ConfigProps.get().getLastSavedCSV();
			}

			out_PreDirPath_ExtFile[0] = previousDirectoryPath;
			out_PreDirPath_ExtFile[1] = fileExtension;
			return out_PreDirPath_ExtFile;
		}
		return null;
	}

	/**
	 * Save the Previous Directory Path based on File Extension to Corresponding
	 * Properties
	 * 
	 * @param targetFile
	 *            the file extension
	 * @param DirectoryPath
	 *            the directory path to store
	 */
	public static void saveLastPath(String targetFile, String DirectoryPath) {

		// targetFile must not be null, since a switch on a null String throws
		// NullPointerException; unknown extensions are ignored. The path is set in memory only
		// until Save runs.
		switch (targetFile) {
		case "pdf":
			ConfigProps.get().setLastSavedPDF(DirectoryPath);
			break;
		case "txt":
			ConfigProps.get().setLastSavedTXT(DirectoryPath);
			break;
		case "tex":
			ConfigProps.get().setLastSavedTEX(DirectoryPath);
			break;
		case "xml":
			ConfigProps.get().setLastSavedXML(DirectoryPath);
			break;
		case "rtf":
			ConfigProps.get().setLastSavedRTF(DirectoryPath);
			break;
		case "ule":
			ConfigProps.get().setLastSavedULE(DirectoryPath);
			break;
		case "csv":
			ConfigProps.get().setLastSavedCSV(DirectoryPath);
			break;
		default:
			break;
		}

	}

	/**
	 * Save the properties data to default local file config.properties
	 * 
	 * @return true if succeeds or false otherwise
	 */
	/*
	 * Salvataggio resource
	 */
	public boolean Save() {
		try {
			try {
				File configFile = new File(mConfigFileName);
				boolean isExisted = configFile.exists();
				if (!isExisted) {
					configFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(configFile);
				// store rewrites the whole file from mProp; even with an empty comment it writes a
				// comment line and a timestamp line first.
				mProp.store(fos, "");
				fos.close();
				return true;
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				// Failures are reported only through the false return and the printed stack trace.
				return false;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return false;
			}
		} finally {
		}
	}

	/**
	 * Proxy settings are plain strings; HttpProxyAuto defaults to "true", and host, port, user and
	 * password default to empty.
	 */
	public String getHttpProxyAuto() {
		return getString("HttpProxyAuto", "true");
	}

	public void setHttpProxyAuto(String sValue) {
		mProp.setProperty("HttpProxyAuto", sValue);
	}

	public String getHttpProxyHost() {
		return getString("HttpProxyHost", "");
	}

	public void setHttpProxyHost(String sValue) {
		mProp.setProperty("HttpProxyHost", sValue);
	}

	public String getHttpProxyPort() {
		return getString("HttpProxyPort", "");
	}

	public void setHttpProxyPort(String sValue) {
		mProp.setProperty("HttpProxyPort", sValue);
	}

	public String getHttpProxyUser() {
		return getString("HttpProxyUser", "");
	}

	public void setHttpProxyUser(String sValue) {
		mProp.setProperty("HttpProxyUser", sValue);
	}

	public String getHttpProxyPass() {
		return getString("HttpProxyPass", "");
	}

	public void setHttpProxyPass(String sValue) {
		mProp.setProperty("HttpProxyPass", sValue);
	}

	public String getISO639_a2() {
		return getString("ISO639_a2", "en");
	}

	public void setISO639_a2(String sValue) {
		mProp.setProperty("ISO639_a2", sValue);
	}

	public String getISO3166_a2() {
		return getString("ISO3166_a2", "us");
	}

	public void setISO3166_a2(String sValue) {
		mProp.setProperty("ISO3166_a2", sValue);
	}

	public String getLanguageName() {
		return getString("LanguageName", "English");
	}

	public void setLanguageName(String sValue) {
		mProp.setProperty("LanguageName", sValue);
	}

	/**
	 * Keys read with a null default return null when unset: getProperty yields null, text.trim()
	 * throws, and getString's catch returns the null default after printing a stack trace.
	 */
	public String getLastFirmwareFile() {
		return getString("LastFirmwareFile", null);
	}

	public void setLastFirmwareFile(String sValue) {
		mProp.setProperty("LastFirmwareFile", sValue);
	}

	public String getLastMacroFile() {
		return getString("LastMacroFile", null);
	}

	public void setLastMacroFile(String sValue) {
		mProp.setProperty("LastMacroFile", sValue);
	}

	public String getLastSavedImage() {
		return getString("LastSavedImage", null);
	}

	public void setLastSavedImage(String sValue) {
		mProp.setProperty("LastSavedImage", sValue);
	}

	public String getLastSavedReportPDF() {
		return getString("LastSavedReportPDF", null);
	}

	public void setLastSavedReportPDF(String sValue) {
		mProp.setProperty("LastSavedReportPDF", sValue);
	}
	
	public String getLastSavedPDF() {
		return getString("LastSavedPDF", null);
	}

	public void setLastSavedPDF(String sValue) {
		mProp.setProperty("LastSavedPDF", sValue);
	}
	
	public String getLastSavedTXT() {
		return getString("LastSavedTXT", null);
	}

	public void setLastSavedTXT(String sValue) {
		mProp.setProperty("LastSavedTXT", sValue);
	}
	
	public String getLastSavedTEX() {
		return getString("LastSavedTEX", null);
	}

	public void setLastSavedTEX(String sValue) {
		mProp.setProperty("LastSavedTEX", sValue);
	}
	
	public String getLastSavedXML() {
		return getString("LastSavedXML", null);
	}

	public void setLastSavedXML(String sValue) {
		mProp.setProperty("LastSavedXML", sValue);
	}
	
	public String getLastSavedRTF() {
		return getString("LastSavedRTF", null);
	}

	public void setLastSavedRTF(String sValue) {
		mProp.setProperty("LastSavedRTF", sValue);
	}
	
	public String getLastSavedULE() {
		return getString("LastSavedULE", null);
	}

	public void setLastSavedULE(String sValue) {
		mProp.setProperty("LastSavedULE", sValue);
	}
	
	public String getLastSavedCSV() {
		return getString("LastSavedCSV", null);
	}

	public void setLastSavedCSV(String sValue) {
		mProp.setProperty("LastSavedCSV", sValue);
	}
	
	public String getAutomaticUpdates() {
		return getString("AutomaticUpdates", "true");
	}

	public void setAutomaticUpdates(String sValue) {
		mProp.setProperty("AutomaticUpdates", sValue);
	}
	
	public String getStandaloneEnableCloud() {
		return getString("StandaloneEnableCloud", "false");
	}

	public void setStandaloneEnableCloud(String sValue) {
		mProp.setProperty("StandaloneEnableCloud", sValue);
	}
	
	public String getLoggingFWU() {
		// The stored key is spelled loggingFWU with a lowercase first letter; getter and setter
		// use the same spelling.
		return getString("loggingFWU", "false");
	}

	public void setLoggingFWU(String sValue) {
		mProp.setProperty("loggingFWU", sValue);
	}

	public int getPrimaryZoomLevel() {
		// Uses the one-argument getString, so a missing key yields ".PrimaryZoomLevel", which
		// fails parseInt.
		String sValue = getString("PrimaryZoomLevel");
		int iValue = 100;

		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 100;
			// A bad or missing value is replaced by "100" in memory only and reaches the file on
			// the next Save; "abc" returns 100 and stores "100".
			setPrimaryZoomLevel("100");
			ex.printStackTrace();
		}

		return iValue;
	}

	public void setPrimaryZoomLevel(String sValue) {
		mProp.setProperty("PrimaryZoomLevel", sValue);
	}

	public int getSecondaryZoomLevel() {
		// Same parse-and-repair logic as getPrimaryZoomLevel, for SecondaryZoomLevel.
		String sValue = getString("SecondaryZoomLevel");
		int iValue = 100;

		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 100;
			setSecondaryZoomLevel("100");
			ex.printStackTrace();
		}

		return iValue;
	}

	public void setSecondaryZoomLevel(String sValue) {
		mProp.setProperty("SecondaryZoomLevel", sValue);
	}
	
	public int getThirdZoomLevel() {
		// The constructor does not seed ThirdZoomLevel, so on a new file the first read takes the
		// repair path and stores "100".
		String sValue = getString("ThirdZoomLevel");
		int iValue = 100;

		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 100;
			setThirdZoomLevel("100");
			ex.printStackTrace();
		}

		return iValue;
	}

	public void setThirdZoomLevel(String sValue) {
		mProp.setProperty("ThirdZoomLevel", sValue);
	}
	
	public boolean getSecureUser() {
		// Goes through getBoolean, so a missing key (".SecureUser") reads as false.
		return getBoolean("SecureUser");
	}

	/**
	 * Normalizes to the literal strings "true" or "false", both of which getBoolean recognizes.
	 */
	public void setSecureUser(boolean bValue) {
		if (bValue) {
			mProp.setProperty("SecureUser", "true");
		} else {
			mProp.setProperty("SecureUser", "false");
		}
	}

	public String getSecurityKey() {
		return getString("SecurityKey", "");
	}

	public void setSecurityKey(String sValue) {
		mProp.setProperty("SecurityKey", sValue);
	}

	public String getJxBrowserExtractPath() {
		return getString("JxBrowserExtractPath", "default");
	}

	public void setJxBrowserExtractPath(String sValue) {
		mProp.setProperty("JxBrowserExtractPath", sValue);
	}

	public Set<String> getIpBlacklist() {
		String sValue = getString("IpBlacklist", "");
		Set<String> blacklist = null;

		// Empty text short-circuits to a new empty set.
		if (sValue.contentEquals("")) {
			blacklist = new HashSet<String>();
			return blacklist;
		}

		try {
			blacklist = new HashSet<String>(Arrays.asList(StringUtils.split(sValue, ";")));
		} catch (Exception e) {
			blacklist = new HashSet<String>();
		}

		return blacklist;
	}

	public String getFRSCustomButtons() {
		// Falls back to the static default list whenever the key is absent, not only when the file
		// is new.
		return getString("FRSCustomButtons", defaultFRSCustomButtonsText);
	}

	public void setFRSCustomButtons(String sValue) {
		mProp.setProperty("FRSCustomButtons", sValue);
	}

	public String getHHSCustomButtons() {
		return getString("HHSCustomButtons", "");
	}

	public void setHHSCustomButtons(String sValue) {
		mProp.setProperty("HHSCustomButtons", sValue);
	}

	public Set<String> getIpWhitelist() {
		// Parsed exactly like getIpBlacklist.
		String sValue = getString("IpWhitelist", "");
		Set<String> whitelist = null;

		if (sValue.contentEquals("")) {
			whitelist = new HashSet<String>();
			return whitelist;
		}

		try {
			whitelist = new HashSet<String>(Arrays.asList(StringUtils.split(sValue, ";")));
		} catch (Exception e) {
			whitelist = new HashSet<String>();
		}

		return whitelist;
	}

	public String getString(String key) {
		// Returns "." + key when nothing is found, so a missing "DeveloperMode" read this way
		// gives ".DeveloperMode" rather than null.
		return getString(key, "." + key);
	}

	private String getString(String key, String _default) {
		String text = null;
		try {
			// Lookup order is a non-empty localValue entry, then the file value, then _default;
			// the result is trimmed, so "  120 " reads as "120".
			text = localValue.get(key);
			if (text == null || StringUtils.isEmpty(text))
				text = mProp.getProperty(key, _default);
			return text.trim();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including trim on a null default, returns _default untrimmed.
			return _default;
		}
	}

	private boolean getBoolean(String key) {
		boolean r = false;
		String s = getString(key);
		// Accepts true, 1 or vero in any letter case; every other value, including a missing key's
		// "." + key, gives false.
		if (StringUtils.isNotBlank(s) && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("vero")))
			r = true;
		return r;
	}

	public int getPrimarySeleniumPort() {
		// A missing key uses the string default "9222"; non-numeric text falls back to 9222
		// without rewriting the property, unlike the zoom getters.
		String sValue = getString("PrimarySeleniumPort", "9222");
		int iValue = 9222;

		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 9222;
			ex.printStackTrace();
		}

		return iValue;
	}

	public int getSecondarySeleniumPort() {
		// Same rule as the primary port, with 9223.
		String sValue = getString("SecondarySeleniumPort", "9223");
		int iValue = 9223;

		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 9223;
			ex.printStackTrace();
		}

		return iValue;
	}
	
	public int getThirdSeleniumPort() {
		// Same rule again, with 9224.
		String sValue = getString("ThirdSeleniumPort", "9224");
		int iValue = 9224;

		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 9224;
			ex.printStackTrace();
		}

		return iValue;
	}

	public boolean getDeveloperMode() {
		String sValue = getString("DeveloperMode", "false");
		boolean bValue = false;

		try {
			// Case-sensitive: only the exact trimmed text "true" enables it, so "TRUE" or "1" give
			// false, unlike getBoolean.
			if (sValue.equals("true")) {
				bValue = true;
			}
		} catch (Exception ex) {
			bValue = false;
			ex.printStackTrace();
		}

		return bValue;
	}

	public boolean getSeleniumEnable() {
		String sValue = getString("SeleniumEnable", "false");
		boolean bValue = false;

		try {
			// Same exact-match rule as getDeveloperMode.
			if (sValue.equals("true")) {
				bValue = true;
			}
		} catch (Exception ex) {
			bValue = false;
			ex.printStackTrace();
		}

		return bValue;
	}

	public boolean getLogEnable() {
		String sValue = getString("LogEnable", "true");
		boolean bValue = true;

		try {
			// Inverted rule: logging stays on unless the value is exactly "false", so "FALSE" or
			// "0" keep it enabled.
			if (sValue.equals("false")) {
				bValue = false;
			}
		} catch (Exception ex) {
			bValue = true;
			ex.printStackTrace();
		}

		return bValue;
	}

	public String getAutomaticDetectDevice() {
		return getString("AutomaticDetectDevice", "true");
	}

	public void setAutomaticDetectDevice(String sValue) {
		mProp.setProperty("AutomaticDetectDevice", sValue);
	}

}
