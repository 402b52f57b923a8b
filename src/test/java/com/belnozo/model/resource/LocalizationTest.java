/*
 * Loads a local page that defines window.languageSelectionComponent into the primary browser of a
 * started Chromium engine, and lets Localization read the language list from the loaded frame. The
 * engine is shut down and its instance removed once the list is read, before the assertions run.
 */
package com.belnozo.model.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Needs a display (CI runs the tests under Xvfb). */
public class LocalizationTest {

	/**
	 * The languages listed by the page loaded in the primary browser are added; for a repeated
	 * name the first entry wins, so the registered default keeps its object and stays current.
	 */
	@Test
	public void addLanguagesFromFrameReadsThePageList() throws Exception {
		File page = File.createTempFile("languages", ".html");
		Files.write(page.toPath(), ("<html><body><script>window.languageSelectionComponent = {languages: ["
				+ "{name: 'English', iso639_a2: 'en', iso3166_a2: 'GB', 'default': false},"
				+ "{name: 'Deutsch', iso639_a2: 'de', iso3166_a2: 'DE', 'default': true},"
				+ "{name: 'Deutsch', iso639_a2: 'xx', iso3166_a2: 'XX', 'default': false}]};</script></body></html>").getBytes());
		// Registered as the default before the page is read; its region "us" differs from the "GB"
		// of the page's English entry, which is not taken.
		FrontEndLanguage english = new FrontEndLanguage("English", "en", "us", true);
		ChromiumEngine.getInstance().start(false, english, false);
		Browser browser = ChromiumEngine.getInstance().getPrimaryBrowser(LocalizationTest.class.getName());
		CompletableFuture<Frame> loaded = new CompletableFuture<>();
		// Completes with the frame whose document finished loading; the get call below bounds the
		// wait at 30 s.
		browser.navigation().on(FrameDocumentLoadFinished.class, e -> loaded.complete(e.frame()));
		browser.navigation().loadUrl(page.getPath());

		Localization localization = new Localization(english);
		localization.addLanguagesFromFrame(loaded.get(30, TimeUnit.SECONDS));
		ChromiumEngine.getInstance().shutdown();
		ChromiumEngine.removeInstance();

		assertEquals(2, localization.languages.size());
		assertSame(english, localization.languages.get("English"));
		assertSame(english, localization.currentLanguage);
		FrontEndLanguage german = localization.languages.get("Deutsch");
		assertEquals("de", german.iso639_a2);
		assertEquals("DE", german.iso3166_a2);
		// defaultValue comes from the page's "default" flag.
		assertTrue(german.defaultValue);
	}
}
