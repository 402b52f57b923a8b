/*
 * Reads build information such as the application version and build number from the resource/build
 * bundle. A blank value is looked up again in the English bundle, and any failure returns the key
 * with a leading dot. Font and color values use the same formats as ARes (name,style,size and hex
 * RGB) and are cached per key.
 */
package legacy.smart.util;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class BRes {
    public static final String resName = "resource/build";

    public static String getString(String key) {
        return getString(key,"." + key);
    }

    public static String getString(String key, String _default) {

        try {
            // Uses the bundle for the current default locale.
            String text = ResourceBundle.getBundle( resName ).getString(key);

            if (text != null && text.trim().length() == 0) {
                Locale loc = Locale.getDefault(); 
                // The default locale is set to English so the bundle's fallback resolves to the
                // English file rather than the system locale.
                Locale.setDefault(Locale.ENGLISH);
                text = ResourceBundle.getBundle( resName, Locale.ENGLISH ).getString(key);
                Locale.setDefault(loc);
            }
            return text;
        } catch (Exception e) {
            return _default;
        }
    }


    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle( resName );
    }

    private static Map fontMap = new HashMap();
    /**
     * Expects name,style,size, e.g. Arial,0,10; the parsed Font is cached per key.
     */
    public static Font getFont(String name) {
        Font font = (Font) fontMap.get(name);
        if (font == null) {
            String nm = getString(name);
            String[] v = StringUtils.split(nm, ",");
            String fontName = v[0];
            int style = Integer.parseInt(v[1].trim());
            int size = Integer.parseInt(v[2].trim());

            font = new Font(fontName,style,size);
            fontMap.put(name, font);
        }
        return font;
    }

    private static Map colorMap = new HashMap();
    /**
     * Expects six hex digits with an optional leading #, e.g. #00FF00 gives 0x00FF00; the result
     * is cached per key.
     */
    public static Color getColor(String name) {
        Color color = (Color) colorMap.get(name);
        if (color == null) {
            String nm = getString(name);
            if (nm.startsWith("#")) nm = nm.substring(1);
            nm = nm.toLowerCase();
            if (nm.length() > 6)
                throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
            color = new Color(Integer.parseInt(nm, 16));
            colorMap.put(name, color);
        }
        return color;
    }


}
