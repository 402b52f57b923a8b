package com.belnozo.model.resource;

/**
 * Wraps a language the front end can use to represent the application on the
 * screen.<br>
 * A language is represented by a full name, an ISO 639-a2 and an ISO 3166-a2
 * code and optionally it is flagged as being the default one.<br>
 * This class is a simple POJO.
 * 
 */
public class FrontEndLanguage {
	/**
	 * Localization keys its map on name, so changing name after insertion leaves the entry under
	 * the old key.
	 */
	public String name;
	public String iso639_a2;
	public String iso3166_a2;
	public boolean defaultValue;

	public FrontEndLanguage(String name, String iso639_a2, String iso3166_a2, boolean defaultValue) {
		this.name = name;
		this.iso639_a2 = iso639_a2;
		this.iso3166_a2 = iso3166_a2;
		this.defaultValue = defaultValue;
	}

	/**
	 * The language is marked as not the default.
	 */
	public FrontEndLanguage(String name, String iso639_a2, String iso3166_a2) {
		this(name, iso639_a2, iso3166_a2, false);
	}

}
