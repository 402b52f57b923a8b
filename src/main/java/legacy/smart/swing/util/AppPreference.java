/*
 * A lazily created single instance that keeps application settings in the java.util.prefs user
 * node for its package, alongside static colours and fonts read from ARes. Creating it reads the
 * stored language ("en" if none is stored) and applies it through setLang. setLang stores the
 * language, sets the JVM default Locale and fires a LANG_CHANGE property change to bound
 * listeners. setPreferenceFrame restores a frame's maximized state or its bounds from stored keys.
 * It also registers a closing listener that writes those values back.
 */
package legacy.smart.swing.util;

import com.jgoodies.binding.beans.Model;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import legacy.smart.util.ARes;

public class AppPreference extends Model {

    static String appName = "";
    public static Color colorBackground = ARes.getColor("colorBackground");
    public static Color colorText = ARes.getColor("colorText");
    /**
     * Starts as colorText. The static block below replaces it only when ARes returns colorTextUp
     * without throwing.
     */
    public static Color colorTextUp = colorText;

    static {
        try {
            colorTextUp = ARes.getColor("colorTextUp");
        } catch (Exception e) {
        }
    }
    public static Color colorTitle = ARes.getColor("colorTitle");
    public static Font fontText = ARes.getFont("fontText");
    public static Font fontTitle = ARes.getFont("fontTitle");
    // *** Window position
    private static final int DEFAULT_WINDOW_X = 50;
    private static final int DEFAULT_WINDOW_Y = 50;
    private static final int DEFAULT_WINDOW_WIDTH = 800;
    private static final int DEFAULT_WINDOW_HEIGHT = 600;
    /**
     * These key strings are built once, when the class is initialized, so assigning appName later
     * does not change the keys already computed.
     */
    private static final String WINDOW_X_KEY = appName + "WINDOW_X";
    private static final String WINDOW_Y_KEY = appName + "WINDOW_Y";
    private static final String WINDOW_WIDTH_KEY = appName + "WINDOW_WIDTH";
    private static final String WINDOW_HEIGHT_KEY = appName + "WINDOW_HEIGHT";
    private static final String WINDOW_EXT_KEY = appName + "WINDOW_EXT";
    // *** Language
    private static final String LANG_KEY = appName + "LANG";
    // connection string
    public static final String CONNECTION_LINE = appName + "CONNECTION_LINE";
    public static final String LANG_CHANGE = appName + "LANG_CHANGE";
    // *** Developert
    public static final String DEVELOPER = appName + "DEVELOPER";
    // *** Activate the expert mode in editing xml files
    public static final String EXPERT_MODE = appName + "EXPERT_MODE";
    private Preferences myPreferences;
    /**
     * Created by the first call to get(); every later call returns the same instance.
     */
    private static AppPreference appPreference = null;

    private AppPreference() {
        myPreferences = Preferences.userNodeForPackage(this.getClass());
        // setLang stores this value again and fires LANG_CHANGE, but no listener can be registered
        // on an object still being built, so that first event reaches nobody.
        String lang = myPreferences.get(LANG_KEY, "en");
        setLang(lang);
    }

    public static AppPreference get() {
        if (appPreference == null) {
            appPreference = new AppPreference();
        }
        return appPreference;
    }

    public static Preferences getPreferences() {
        return get().myPreferences;
    }

    public void clear() {
        try {
            myPreferences.clear();
        } catch (BackingStoreException e) {
        }
    }

    public String[] getKeys() {
        // If the backing store fails, an empty array is returned instead of an exception.
        String[] k = new String[0];
        try {
            k = myPreferences.keys();
        } catch (BackingStoreException e) {
        }
        return k;
    }

    public void setLang(String lang) {
        // Only a language code is set, with no country, e.g. "it" gives Italian.
        Locale locale = new Locale(lang);
        setLang(locale);
    }

    public void removeProperty(String key) {
        myPreferences.remove(key);
    }

    public void setProperty(String key, String value) {

        // A null value means removal only for DEVELOPER. For any other key, null reaches
        // Preferences.put, which rejects it with a NullPointerException.
        if (key.equals(DEVELOPER) && value == null) {
            myPreferences.remove(key);
        } else {
            myPreferences.put(key, value);
        }
    }

    public String getProperty(String key, String _default) {

        return myPreferences.get(key, _default);

    }

    public int getProperty(String key, int _default) {

        return myPreferences.getInt(key, _default);

    }

    public void setLang(Locale lang) {

        // The old value is read before Locale.setDefault replaces it, so a switch from English to
        // Italian fires "en" -> "it".
        String oldLang = Locale.getDefault().getLanguage();

        myPreferences.put(LANG_KEY, lang.getLanguage());
        Locale.setDefault(lang);
        firePropertyChange(LANG_CHANGE, oldLang, lang.getLanguage());

    }

    public void setPreferenceFrame(final JFrame frame) {
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {

                // This only saves geometry. Whether the window then closes depends on the frame's
                // own default close operation.
                exitApp(frame, myPreferences);
            }
        });


        // When nothing is stored, the frame's current state is the default. If the state is
        // MAXIMIZED_BOTH, the frame first gets 800x600 so it has a normal size to return to. Any
        // other state, including half-maximized, uses the saved bounds or 50,50,800,600.
        int ext = myPreferences.getInt(WINDOW_EXT_KEY, frame.getExtendedState());
        if (ext == JFrame.MAXIMIZED_BOTH) {
            frame.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {

            int windowX = myPreferences.getInt(WINDOW_X_KEY, DEFAULT_WINDOW_X);
            int windowY = myPreferences.getInt(WINDOW_Y_KEY, DEFAULT_WINDOW_Y);
            int windowWidth = myPreferences.getInt(WINDOW_WIDTH_KEY, DEFAULT_WINDOW_WIDTH);
            int windowHeight = myPreferences.getInt(WINDOW_HEIGHT_KEY, DEFAULT_WINDOW_HEIGHT);
            frame.setBounds(windowX, windowY, windowWidth, windowHeight);
        }
    }

    private void exitApp(JFrame frame, Preferences myPreferences) {

        // The current size is recorded even when the frame is maximized. On restore, the maximized
        // branch ignores these bounds.
        myPreferences.putInt(WINDOW_WIDTH_KEY, frame.getWidth());
        myPreferences.putInt(WINDOW_HEIGHT_KEY, frame.getHeight());
        myPreferences.putInt(WINDOW_X_KEY, frame.getX());
        myPreferences.putInt(WINDOW_Y_KEY, frame.getY());
        myPreferences.putInt(WINDOW_EXT_KEY, frame.getExtendedState());
    }

    public static void main(String[] args) throws Exception {

        // Prints every stored key, then deletes them all from the node.
        String[] arr = AppPreference.get().getKeys();
        System.out.println(Arrays.asList(arr));
        AppPreference.get().clear();
    }
}
