/*
 * Reads build information, such as the version and build number, from the resource/build bundle.
 * Lookups follow the same steps as ApplicationProps.getString but have no in-memory overrides.
 * Fonts and colours parsed from values are cached per key in maps that last for the whole run.
 */
package com.belnozo.model.resource;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class BuildProps {

    public static final String resName = "resource/build";

    public static String getString(String key) {
        return getString(key, "." + key);
    }

    /**
     * A blank value is reread from the English bundle, with the default locale temporarily set to
     * English. A missing key or any other exception returns _default, which the one-argument form
     * sets to the dotted key.
     */
    public static String getString(String key, String _default) {
        try {
            String text = getResourceBundle().getString(key);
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

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(resName);
    }

    private static final Map fontMap = new HashMap();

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
     * Values are hex RGB with an optional # and at most six digits: for example, 00ff00 gives
     * opaque green. The result is cached under its key.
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
}
