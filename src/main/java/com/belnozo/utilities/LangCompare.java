/*
 * Loads an English reference properties file and six other language properties files from fixed
 * local paths, then checks every English key against each of the six key sets. For each key that
 * one or more files lack, it prints one line per file that lacks it, then the English text as a
 * quoted JSON-style pair with an empty value, then a blank line. Keys that exist only in a
 * non-English file are never reported, because the loop runs over the English keys alone. main
 * simply runs the comparison.
 */
package com.belnozo.utilities;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Set;

/**
 * This class compares the English property file with other language
 * files to make sure there are no missing keys.
 * This is an interactive class that should be run locally.
 */
public class LangCompare {
    // Reads each lang.properties file and compares to the English keys.
    // Whenever a key is missing, the English string is printed as a JSON element with an empty value.
    public static void compareLanguages() throws Exception {
        // The English file is the reference: its key set drives the loop below, and its values
        // supply the text printed for missing keys.
        Properties englishProp = new Properties();
        FileInputStream englishStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang.properties");
        englishProp.load(englishStream);
        // stringPropertyNames gives the keys as a set, so each contains check below is a key
        // lookup; the translated values are never compared.
        Set<String> englishStrings = englishProp.stringPropertyNames();

        Properties chineseProp = new Properties();
        FileInputStream chineseStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang_cs.properties");
        chineseProp.load(chineseStream);
        Set<String> chineseStrings = chineseProp.stringPropertyNames();

        Properties germanProp = new Properties();
        FileInputStream germanStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang_de.properties");
        germanProp.load(germanStream);
        Set<String> germanStrings = germanProp.stringPropertyNames();

        Properties spanishProp = new Properties();
        FileInputStream spanishStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang_es.properties");
        spanishProp.load(spanishStream);
        Set<String> spanishStrings = spanishProp.stringPropertyNames();

        Properties frenchProp = new Properties();
        FileInputStream frenchStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang_fr.properties");
        frenchProp.load(frenchStream);
        Set<String> frenchStrings = frenchProp.stringPropertyNames();

        Properties italianProp = new Properties();
        FileInputStream italianStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang_it.properties");
        italianProp.load(italianStream);
        Set<String> italianStrings = italianProp.stringPropertyNames();

        Properties japaneseProp = new Properties();
        FileInputStream japaneseStream = new FileInputStream("C:\\Projects\\aladdin-standalone-application" +
                "\\Aladdin2020\\src\\resource\\lang_ja.properties");
        japaneseProp.load(japaneseStream);
        Set<String> japaneseStrings = japaneseProp.stringPropertyNames();

        // Keys come out in the set's iteration order, which need not match the order of lines in
        // the file.
        for (String s : englishStrings) {
            // The flag collects the result of all six checks, so the English text is printed once
            // per key however many files lack it; for example, a key missing from the cs and ja
            // files gives two "does not contain" lines and then one pair.
            boolean stringMissing = false;
            if (!chineseStrings.contains(s)) {
                System.out.println("lang_cs.properties does not contain: " + s);
                stringMissing = true;
            }

            if (!germanStrings.contains(s)) {
                System.out.println("lang_de.properties does not contain: " + s);
                stringMissing = true;
            }
            if (!spanishStrings.contains(s)) {
                System.out.println("lang_es.properties does not contain: " + s);
                stringMissing = true;
            }
            if (!frenchStrings.contains(s)) {
                System.out.println("lang_fr.properties does not contain: " + s);
                stringMissing = true;
            }
            if (!italianStrings.contains(s)) {
                System.out.println("lang_it.properties does not contain: " + s);
                stringMissing = true;
            }
            if (!japaneseStrings.contains(s)) {
                System.out.println("lang_ja.properties does not contain: " + s);
                stringMissing = true;
            }
            if (stringMissing) {
                // The English value, not the key, becomes the quoted name; a key whose English
                // text is Save prints "Save": "".
                System.out.println("\"" + englishProp.getProperty(s) + "\": " + "\"\"");
                System.out.println();
            }
        }
    }
    public static void main(String []args) throws Exception {
        compareLanguages();
    }
}
