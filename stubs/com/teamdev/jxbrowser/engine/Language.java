// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine;

import java.util.Optional;

/** A UI language: an ISO 639 language code and an optional ISO 3166 country code. */
public final class Language
{
	public static final Language ENGLISH_US = new Language("en", "US");

	private final String mLanguageCode;
	private final String mCountryCode;

	private Language(String languageCode, String countryCode)
	{
		mLanguageCode = languageCode;
		mCountryCode = countryCode;
	}

	/** Empty unless the language code is two or three letters and the country code empty or two letters. */
	public static Optional<Language> of(String languageCode, String countryCode)
	{
		if (languageCode == null || !languageCode.matches("[A-Za-z]{2,3}"))
		{
			return Optional.empty();
		}
		String country = countryCode == null ? "" : countryCode;
		if (!country.isEmpty() && !country.matches("[A-Za-z]{2}"))
		{
			return Optional.empty();
		}
		return Optional.of(new Language(languageCode.toLowerCase(), country.toUpperCase()));
	}
}
