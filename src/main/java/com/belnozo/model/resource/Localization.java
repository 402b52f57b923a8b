package com.belnozo.model.resource;

import com.teamdev.jxbrowser.frame.Frame;

import java.util.HashMap;

/**
 * Objects to store the information about all the languages used by the
 * application. 
 *
 */
public class Localization {
	/** Languages used by the front-end for localization, keyed by name */
	public HashMap<String, FrontEndLanguage> languages = null;
	/** Current loaded language used by the front-end */
	public FrontEndLanguage currentLanguage = null;

	/**
	 * Creates a new {@link Localization} instance.
	 * 
	 * @param defaultLanguage
	 *            the language initially registered and selected
	 */
	public Localization(FrontEndLanguage defaultLanguage) {
		languages = new HashMap<String, FrontEndLanguage>();
		// The default is registered under its name, so a page entry with the same name is skipped
		// and this object is kept.
		languages.put(defaultLanguage.name, defaultLanguage);
		currentLanguage = defaultLanguage;
	}

	/**
	 * Extracts the information of all the available languages from the frame
	 * and adds them to the list as {@link FrontEndLanguage} objects
	 * 
	 * @param frame
	 *            the frame whose page exposes the language list
	 */
	public void addLanguagesFromFrame(Frame frame) {
		String langCmd = "window.languageSelectionComponent.languages";
		// JavaScript numbers come back as Double, so length is a double compared against the int
		// index.
		double length = (Double) frame.executeJavaScript(langCmd + ".length");
		for (int i = 0; i < length; i++) {
			String name = (String) frame.executeJavaScript(String.format("%s[%s].name", langCmd, i));
			// The first entry for a name wins. currentLanguage is never changed here, even for an
			// entry flagged as default.
			if (!languages.containsKey(name)) {
				String iso639_a2 = (String) frame.executeJavaScript(String.format("%s[%s].iso639_a2", langCmd, i));
				String iso3166_a2 = (String) frame.executeJavaScript(String.format("%s[%s].iso3166_a2", langCmd, i));
				boolean defaultValue = (Boolean) frame.executeJavaScript(
						String.format("%s[%s].default", langCmd, i));
				FrontEndLanguage lang = new FrontEndLanguage(name, iso639_a2, iso3166_a2, defaultValue);
				languages.put(name, lang);
			}
		}
	}
}
