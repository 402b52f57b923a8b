package legacy.smart.util;

import com.belnozo.model.resource.ConfigProps;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class LRes
{

  public static final String resName = "resource/lang";

  /**
   * reset the functional resourceBundle
   */
  public static void reload()
  {
  }

  public static String getString(String key)
  {
    // A missing key comes back as "." followed by the key, not as an empty string, so it stays
    // visible on screen.
    return getString(key,"."+key);
  }

  /**
   * chiave la stringa nel properties, _default stringa di default nel caso non
   * la trovi nel properties
   *
   * se nel file non esite la stringa controlla nel properties di default
   * per quel linguaggio
   *
   * @param key String
   * @param _default String
   * @return String
   */
  public static String getString(String key, String _default)
  {
    String text = _default;
    String codeLanguage = "";
    String codeCountry = "us";
    // Until ConfigProps is initialised the country stays "us", so only the base bundle is read.
    if (ConfigProps.checkConfigInited() ) {
      ConfigProps cp = ConfigProps.get();
      codeLanguage = cp.getISO639_a2();
      codeCountry = cp.getISO3166_a2();
    }
    try {
      // This sets the JVM-wide default locale on every lookup, so getBundle falls back to the
      // US/base files rather than the host locale.
      if (Locale.getDefault() != Locale.US)
      {
        Locale.setDefault(Locale.US);
      }
      if (! codeCountry.equals("us"))
      {
        Locale loc = new Locale(codeLanguage, codeCountry);
        // A key missing from the localized bundle throws, so text stays _default and the base
        // bundle is not tried.
        text = ResourceBundle.getBundle(resName,loc).getString(key);
      }

      // se text nullo o stringa vuota oppure la lingua è quella standard
      if (text == null ||
          (text != null && text.trim().length() == 0) ||
          codeCountry.equals("us"))
      {
        // The base bundle is used for the "us" country and when the localized text is blank.
        text = ResourceBundle.getBundle(resName).getString(key);
      }
    }
    catch (Exception eee)
    {
    }
    // Any failure to find the bundle or key returns _default.
    return text;
  }

  /**
   * Map in cui sono mappate le str de label dei font e il loro valore
   */
  private static Map fontMap = new HashMap();
  /**
   * restituisce il font individuato da una specifica label
   * localizzabile.
   * @param name un oggetto contenente la label del font.
   * @return l'oggetto font corrispondente alla label
   */
  public static Font getFont(String name)
  {
    // Fonts are cached per key. The value is "name,style,size", e.g. "Arial,1,12" gives a bold
    // 12-point Arial. A missing key gives ".key", which fails at v[1].
    Font font = (Font) fontMap.get(name);
    if (font == null)
    {
      String nm = LRes.getString(name);
      String [] v=StringUtils.split(nm,",");
      String fontName = v[0];
      int style = Integer.parseInt(v[1].trim());
      int size = Integer.parseInt(v[2].trim());
      font=new Font(fontName,style,size);
      fontMap.put(name,font);
    }
    return font;
  }

  /**
   * Map in cui sono mappate le label dei colori e il loro valore
   */
  private static Map colorMap = new HashMap();
  /**
   * restituisce il colore individuato da una specifica label
   * localizzabile.
   * @param name un oggetto contenente la label del colore.
   * @return l'oggetto Color corrispondente alla label
   */
  public static Color getColor(String name)
  {
    Color color = (Color) colorMap.get(name);
    if (color == null)
    {
      String nm = LRes.getString(name);
      // "#FF8800" becomes "ff8800", which gives 0xFF8800. More than 6 hex digits is rejected, so
      // no alpha can be set.
      if (nm.startsWith("#"))
        nm=nm.substring(1);
      nm=nm.toLowerCase();
      if (nm.length() > 6)
        throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
      color = new Color(Integer.parseInt(nm,16));
      colorMap.put(name,color);
    }
    return color;
  }


  /***********************************************************************
   * gestione lingue
   */
  static Vector localeList;

  /**
   * costruisce un elenco di lingue disponibili
   * @return Vector
   */
  public static Vector getLocaleList() {
    // Built once and shared with _getLocaleList, so whichever runs first decides the content.
    if (localeList == null) {
      localeList = new Vector();

      localeList.add(Locale.ENGLISH);
      // "." comes first, so the working directory is searched before the classpath. The first
      // entry holding resource/lang.properties wins.
      String path = "."+File.pathSeparator+System.getProperty("java.class.path");
      String [] pathList = StringUtils.split(path, File.pathSeparator);
      String pathLang = null;
      for (int i=0;i<pathList.length; i++) {
        File file=new File(pathList[i]+"/resource/lang.properties");
        if (file.exists()) {
          pathLang = pathList[i]+"/resource";
          break;
        }
      }
      if (pathLang != null) {
        File dir=new File(pathLang);
        String [] langA=dir.list(new FilenameFilter(){
          public boolean accept(File dir, String name) {
            if (name.startsWith("lang_") && name.endsWith(".properties"))
              return true;
            return false;
          }
        });
        for (int i=0;i<langA.length; i++) {
          String l=langA[i];
          // "lang_it.properties" gives "it". "lang_it_IT.properties" gives "it_IT", which is
          // passed whole as the language.
          l=l.substring(l.indexOf("_")+1,l.indexOf("."));
          Locale locale = new Locale(l);
          localeList.add(locale);
        }
      }
    }
    return localeList;
  }

  /**
   * costruisce un elenco di lingue disponibili
   * @return Vector
   */
  public static Vector _getLocaleList() {
    if (localeList == null) {
      Locale oldLocale = Locale.getDefault();
      localeList = new Vector();
      String key = "Lang";

      Locale.setDefault(Locale.ENGLISH);
      localeList.add(Locale.ENGLISH);

      String langDefault = getString(key);
      Locale [] locAvail = Locale.getAvailableLocales();
      List listYet = new ArrayList();
      // Locales whose "Lang" text equals the English one are skipped, and only one locale is kept
      // per ISO3 language.
      for (int i=0; i<locAvail.length;i++) {
        Locale locale = locAvail[i];
        Locale.setDefault(locale);
        String lang;
        try {
          lang = ResourceBundle.getBundle(resName, locale).getString(key);
        }
        catch (Exception eee) {
          continue;
        }
        if (lang.equals(langDefault)) continue;
        String iso = locale.getISO3Language();
        if (listYet.contains(iso)) continue;
        listYet.add(iso);
        localeList.add(locale);
      }
      // Restores the default locale changed while probing each locale.
      Locale.setDefault(oldLocale);
    }
    return localeList;
  }


    public static void  main(String [] args) throws Exception {
      try {
        ClassPathHacker.addClasspath();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      Locale.setDefault(Locale.ENGLISH);
      Vector v = getLocaleList();
      System.out.println(v);

      System.out.println(getString("ACT_SEARCH_CONNECTION.LABEL"));
      System.out.println(getString("EDIT_ETHERNET_DEVICE"));
    }
}
