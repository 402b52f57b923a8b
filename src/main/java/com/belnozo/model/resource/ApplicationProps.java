/*
 * Serves application settings from the resource/application bundle, with an in-memory map whose
 * entries take precedence over it. getString is the core lookup: typed getters parse its result,
 * and fonts and colours are parsed once and cached per key. Version and build text come partly
 * from BuildProps. saveData stores an override and rewrites application.properties in the
 * AppDataProps data folder.
 */
package com.belnozo.model.resource;

import com.belnozo.utilities.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class ApplicationProps {

    public static final String resName = "resource/application";
    /**
     * Holds overrides set by setString or saveData; an empty or missing entry lets the bundle
     * value through.
     */
    private static final Map localValue = new HashMap();

    public static String getApplicationName() {
        return ApplicationProps.getString("applicationName");
    }

    public static String getVersion() {
        return ApplicationProps.getString("applicationVersion");
    }

    /**
     * Splits appVersion from BuildProps into at most shortVersionDigits pieces, with the last
     * piece holding the rest, then cuts that piece at its first dot. For 3.2.1 with 2 digits, [3,
     * 2.1] becomes [3, 2] and gives 3.2. With the default of 1, [3.2.1] gives 3.
     */
    public static String getShortVersion() {
        int shortVersionDigits = getInt("shortVersionDigits", 1);
        String[] vArray = StringUtils.split(BuildProps.getString("appVersion"), ".", shortVersionDigits);
        if (vArray.length == shortVersionDigits && vArray[shortVersionDigits - 1].indexOf(".") >= 0) {
            vArray[shortVersionDigits - 1] = vArray[shortVersionDigits - 1].substring(0, vArray[shortVersionDigits - 1].indexOf("."));
        }
        return StringUtils.join(vArray, ".");
    }

    public static String getCompanyName() {
        return ApplicationProps.getString("companyName");
    }

    public static String getCompanyNameShort() {
        return ApplicationProps.getString("companyNameShort");
    }

    public static String getBuildN() {
        return com.belnozo.model.resource.BuildProps.getString("buildNumber");
    }

    public static String getApplicationNameAndVersion() {
        return ApplicationProps.getString("applicationName") + " " + ApplicationProps.getShortVersion();
    }

    public static String getApplicationNameAndVersionAndBuilNamber() {
        String text = getApplicationNameAndVersion() + " [build:" + com.belnozo.model.resource.BuildProps.getString("buildNumber") + "]";
        return text;
    }

    public static boolean isHP() {
        return ApplicationProps.getBoolean("isHP");
    }

    public static void setString(String key, String value) {
        localValue.put(key, value);
    }

    public static String getString(String key) {
        // A missing key comes back as a dot followed by the key, for example .applicationName,
        // rather than null.
        return getString(key, "." + key);
    }

    /**
     * A missing key yields the dotted fallback, which fails to parse, so def is returned, as it is
     * for any non-numeric value.
     */
    public static int getInt(String key, int def) {
        int valueInt = def;
        try {
            String s = getString(key);
            s = StringUtils.trim(s);
            valueInt = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return valueInt;
    }

    /**
     * Only true, 1 or vero, in any case, give true; a missing key or any other text gives false.
     */
    public static boolean getBoolean(String key) {
        boolean r = false;
        String s = getString(key);
        if (StringUtils.isNotBlank(s) && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("vero"))) {
            r = true;
        }
        return r;
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(resName);
    }

    /**
     * A whitespace-only value is reread from the English bundle, with the default locale switched
     * to English for that lookup and then restored. Any exception, including a missing key,
     * returns _default.
     */
    public static String getString(String key, String _default) {
        try {
            String text = (String) localValue.get(key);
            if (StringUtils.isEmpty(text)) {
                text = getResourceBundle().getString(key);
            }
            if (text != null && text.trim().length() == 0) {
                Locale loc = Locale.getDefault();
                Locale.setDefault(Locale.ENGLISH);
                text = ResourceBundle.getBundle(resName, Locale.ENGLISH).getString(key);
                Locale.setDefault(loc);
            }
            return text;
        } catch (Exception e) {
            return _default;
        }
    }

    private static final Map fontMap = new HashMap();

    /**
     * The value has the form name, style, size: for example, Arial,1,12 gives Arial bold 12. Fewer
     * parts or non-numeric numbers throw, and nothing is cached.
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

    private static final Map colorMap = new HashMap();

    /**
     * Accepts up to six hex digits with an optional #: #FF8800 gives red 255, green 136 and blue
     * 0. Longer strings throw NumberFormatException.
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

    /**
     * The override is set first, so getString returns the new value even if the write fails,
     * because IOException is ignored. For any other key, the file is written back unchanged.
     */
    public static void saveData(String key, String value) {
        setString(key, value);
        String resourcePath;
        String appFile;

        try {
            File f1 = new File("");
            resourcePath = AppDataProps.get().getAppDataPath() + File.separator + "resource";
            appFile = FileUtils.readFileToString(resourcePath + "//application.properties", true);

            if (key.contentEquals("socketDevicePort")) {
                // The key is 16 characters long, so +17 skips the key and "=", and the old port
                // runs from there to the end of its line.
                int portStart = appFile.indexOf(key) + 17;
                int portEnd = portStart;
                while (portEnd < appFile.length() && appFile.charAt(portEnd) != '\n' && appFile.charAt(portEnd) != '\r') {
                    portEnd++;
                }
                String oldPort = appFile.substring(portStart, portEnd);
                // For socketDevicePort=5000 and a value of 6000, the text socketDevicePort=5000
                // becomes socketDevicePort=6000.
                appFile = appFile.replace(key + "=" + oldPort, key + "=" + value);
            }

            // Truncates the file and writes the edited text, followed by a line separator.
            try ( PrintWriter logOut = new PrintWriter(new BufferedWriter(new FileWriter(resourcePath + "//application.properties", false)));) {
                logOut.println(appFile);
            }
        } catch (IOException ex) {
        }
    }

}
