/*
 * Static access to application settings. A key is looked up first in an in-memory override map,
 * then in an application.properties file read from disk on every miss, and finally in the English
 * resource bundle when the value is blank. Typed helpers parse that string into ints, booleans,
 * fonts and colors, and fonts and colors are cached per key. Version texts combine these values
 * with BRes build values, and saveData updates the override map and writes the properties file
 * back.
 */
package legacy.smart.util;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class ARes {
	/**
	 * Bundle base name used when the properties value is blank.
	 */
	public static final String resName = "resource/application";
	/**
	 * Overrides from setString and saveData; a non-empty entry here wins over the properties file
	 * and the bundle.
	 */
	private static Map<String, String> localValue = new HashMap<String, String>();
	/**
	 * When true, getString first looks for the properties file in a resource folder next to the
	 * running jar or exe.
	 */
	static boolean isPRD = false;
	/**
	 * A non-blank value set through setVersion takes priority over the applicationVersion setting
	 * in getVersion.
	 */
	private static String aladdinAppVersion = ""; 

	public static String getApplicationName() {
		return getString("applicationName");
	}


	public static void setVersion(String appVersion) {
		// Null or blank input is ignored, keeping the previous version.
		if (appVersion != null && !appVersion.trim().isEmpty())
		aladdinAppVersion = appVersion;
	}

	public static String getVersion() {

		if (aladdinAppVersion != null && !aladdinAppVersion.trim().isEmpty())
			return "Aladdin " + aladdinAppVersion;
		return "Aladdin " + getString("applicationVersion");
	}

	/**
	 * ritorna la versione ridotta alle prime shortVersionDigits cifre
	 * es versione = 5.1.3432 con shortVersionDigits = 2
	 * ritorna 5.1
	 */
	public static String getShortVersion() {
		// Example: split with limit 2 on 5.1.3432 gives [5, 1.3432]; the last piece still has a
		// dot, so it is cut to 1, and the join gives 5.1. With the default of 1 the single piece
		// 5.1.3432 is cut to 5.
		int shortVersionDigits = getInt("shortVersionDigits",1);
		String vArray[] = StringUtils.split(BRes.getString("appVersion"),".",shortVersionDigits);
		if (vArray.length == shortVersionDigits && vArray[shortVersionDigits-1].indexOf(".") >= 0)
			vArray[shortVersionDigits-1] = vArray[shortVersionDigits-1].substring(0, vArray[shortVersionDigits-1].indexOf("."));
		return StringUtils.join(vArray,".");
	}

	public static String getCompanyName() {
		return getString("companyName");
	}

	public static String getCompanyNameShort() {
		return getString("companyNameShort");
	}

	public static String getBuildN() {
		return BRes.getString("buildNumber");
	}

	public static String getApplicationNameAndVersion() {
		return getString("applicationName") + " " + getShortVersion();

	}

	public static String getApplicationNameAndVersionAndBuilNamber() {
		String text = getApplicationNameAndVersion() + " [build:" + BRes.getString("buildNumber") + "]";
		return text;
	}

	public static boolean isHP() {
		return getBoolean("isHP");
	}

	public static void setString(String key,String value) {
		localValue.put(key, value);
	}

	public static String getString(String key) {
		// The fallback is the key with a leading dot, e.g. .companyName, so a missing setting
		// shows up in the UI instead of failing.
		return getString(key,"." + key);
	}

	/**
	 * Ritorna un valore int
	 * @param key
	 * @param def valore di default
	 */
	public static int getInt(String key,int def) {
		// Any failure, such as a blank value or the dotted fallback text, leaves def as the
		// result.
		int valueInt = def;
		try {
			String s = ARes.getString(key);
			s = StringUtils.trim(s);
			valueInt = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return valueInt;
	}


	public static boolean getBoolean(String key) {
		boolean r = false;
		String s = getString(key);

		if (StringUtils.isNotBlank(s)) {
			// Only true, 1 or vero (any case) count as true; a missing key yields the dotted
			// fallback and so false.
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("vero"))
				r = true;
		}
		return r;
	}

	public static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle( resName );
	}
	public static void setPRD(boolean value)
	{
		isPRD = value;
	}
	/**
	 * Tries the override map, then a properties file, then the English bundle; any exception along
	 * the way returns _default.
	 */
	public static String getString(String key, String _default) {

		try {
			String text = localValue.get(key);
			if (StringUtils.isEmpty(text))
			{
				FileInputStream fis=null;
				String tempPath = "";
				if(isPRD)
				{
					// Path of the code source; if it ends with one of the two 14-character names,
					// cutting them leaves the folder with its trailing separator, e.g.
					// C:\app\AladdinPrd.jar becomes C:\app\resource. Otherwise tempPath becomes
					// the relative path resource.
					File temp = new File(ARes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
					tempPath = temp.getAbsolutePath();
					if(tempPath.endsWith("AladdinPrd.jar"))
						tempPath = tempPath.substring(0,tempPath.length() - 14);
					else if(tempPath.endsWith("AladdinPrd.exe"))
						tempPath = tempPath.substring(0,tempPath.length() - 14);
					else
						tempPath = "";
					tempPath += "resource";
				}

				// The file beside the program is used only if it exists; otherwise the one under
				// the app data folder is read.
				if(isPRD && new File(tempPath+File.separator+"application.properties").isFile())
					fis = new FileInputStream(tempPath+File.separator+"application.properties");
				else
					fis = new FileInputStream(AppDataProps.get().getAppDataPath()+File.separator+"resource"+File.separator+"application.properties");

				Properties mProp = new Properties();
				// The file is loaded again on every lookup that misses the override map; no parsed
				// copy is kept.
				mProp.load(fis);
				fis.close();
				// A key missing from the file becomes an empty string, which sends the lookup on
				// to the bundle.
				text = mProp.getProperty(key,"");
			}
			if (text != null && text.trim().length() == 0) {
				Locale loc = Locale.getDefault();
				// The default locale is switched to English during the lookup so the bundle's
				// fallback does not pick the system-locale file, and finally restores it even when
				// the key is missing.
				Locale.setDefault(Locale.ENGLISH);
				try {
					text = ResourceBundle.getBundle(resName, Locale.ENGLISH).getString(key);
				} finally {
					Locale.setDefault(loc);
				}
			}
			return text;
		} catch (Exception e) {
			System.out.println(e);
			return _default;
		}
	}

	/**
	 * Fonts are cached per key and never removed, so later changes to a setting do not affect
	 * fonts already built.
	 */
	private static Map fontMap = new HashMap();

	/**
	 * The value has the form name,style,size, e.g. Arial,1,12 gives bold 12-point Arial; a value
	 * with fewer than three parts throws when reading v[1] or v[2].
	 */
	public static Font getFont(String name) {
		Font font = (Font) fontMap.get(name);
		if (font == null) {
			String nm = getString(name);
			String[] v = StringUtils.split(nm, ",");
			String fontName = v[0];
			int style = Integer.parseInt(v[1].trim());
			int size = Integer.parseInt(v[2].trim());

			font = new Font(fontName, style, size);
			fontMap.put(name, font);
		}
		return font;
	}

	private static Map colorMap = new HashMap();

	/**
	 * The value is a hex RGB, e.g. #FF8000 becomes ff8000 and then 0xFF8000; more than six digits
	 * is rejected, and results are cached per key.
	 */
	public static Color getColor(String name) {
		Color color = (Color) colorMap.get(name);
		if (color == null) {
			String nm = getString(name);
			if (nm.startsWith("#")) {
				nm = nm.substring(1);
			}
			nm = nm.toLowerCase();
			if (nm.length() > 6) {
				throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
			}
			color = new Color(Integer.parseInt(nm, 16));
			colorMap.put(name, color);
		}
		return color;
	}
	 public static void saveData(String key, String value)
	    {
	        // The override is stored first, so later getString calls see the new value even if
	        // writing the file fails.
	        ARes.setString(key, value);
	        try
	        {
	            File file = new File("");
	            String resourcePath = AppDataProps.get().getAppDataPath()+File.separator+"resource";
	            
	            // For any key other than socketDevicePort the text is written back unchanged, so
	            // the new value only lives in memory.
	            String appFile = FileUtil.readFileToString(resourcePath+"//application.properties",true);            
	            if(key.contentEquals("socketDevicePort"))
	            {
	                // 17 is the length of "socketDevicePort="; the old value is taken as the rest
	                // of that line.
	                String oldPort = appFile.substring(appFile.indexOf(key)+17).split("[\\r\\n]", 2)[0];
	                // Replaces every occurrence of the old key=value text with the new value.
	                appFile = appFile.replace(key+"="+oldPort, key+"="+value);

	            }
	            // The file is overwritten rather than appended to, and println adds a line
	            // separator after the text.
	            FileWriter writer = new FileWriter(resourcePath+"//application.properties",false);
	            BufferedWriter bw = new BufferedWriter(writer);
	            PrintWriter logOut = new PrintWriter(bw);
	            logOut.println(appFile);
	            logOut.close();
	            
	        }
	        catch(IOException e)
	        {
	            e.printStackTrace();
	        }
	    }


}
