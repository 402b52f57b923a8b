/*
 * Runs a Chromium engine end to end on a real display. It temporarily sets both zoom levels and
 * starts the engine, then loads the same green local page in the primary, secondary and third
 * browsers, each shown in a Swing frame, and checks both the page's DOM and an on-screen pixel.
 * After the zoom getters are checked, shutdown must close all browsers and write the zoom values
 * to config.properties. The original zoom values are restored and the singleton is removed
 * afterward, even if an assertion fails.
 */
package com.belnozo.controller.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display (CI runs the tests under Xvfb). */
public class ChromiumEngineTest {

	/**
	 * The three engines give browsers whose views show a local page on screen at the configured
	 * zoom; shutdown closes them and writes the zoom levels to config.properties.
	 */
	@Test
	public void browsersShowLocalPageAndShutdownSavesZoom() throws Exception {
		File page = File.createTempFile("page", ".html");
		Files.write(page.toPath(), "<html><body style='background:#00ff00'><p id='t'>shown</p></body></html>".getBytes());
		// The current values are kept so the finally block can restore them, because the test
		// changes shared configuration that is saved to disk.
		int primary = ConfigProps.get().getPrimaryZoomLevel();
		int secondary = ConfigProps.get().getSecondaryZoomLevel();
		ConfigProps.get().setPrimaryZoomLevel("125");
		ConfigProps.get().setSecondaryZoomLevel("80");
		try {
			ChromiumEngine engine = ChromiumEngine.getInstance();
			// start must return true; the test relies on the engine reading the zoom values
			// already set above.
			assertTrue(engine.start(true, new FrontEndLanguage("English", "en", "us"), false));
			Browser[] browsers = { engine.getPrimaryBrowser("A"), engine.getSecondaryBrowser("B"), engine.getThirdBrowser("C") };
			JFrame frame = new JFrame();
			Robot robot = new Robot();
			for (Browser browser : browsers) {
				CountDownLatch loaded = new CountDownLatch(1);
				// The latch listener is registered before loadUrl, so a page that loads quickly
				// cannot finish unnoticed.
				browser.navigation().on(LoadFinished.class, e -> loaded.countDown());
				// Swing components are created and shown on the event dispatch thread, and
				// invokeAndWait makes sure the view is in place before navigation starts.
				SwingUtilities.invokeAndWait(() -> {
					frame.setContentPane(BrowserView.newInstance(browser));
					frame.setBounds(0, 0, 300, 200);
					frame.setVisible(true);
					frame.validate();
				});
				browser.navigation().loadUrl(page.getPath());
				// Waiting up to 30 seconds for LoadFinished means the DOM query below runs only
				// after the page has loaded.
				assertTrue(loaded.await(30, TimeUnit.SECONDS));
				assertEquals("shown", browser.mainFrame().get().document().get().findElementById("t").get().textContent());
				Point p = frame.getContentPane().getLocationOnScreen();
				Color c = null;
				// Painting lags behind loading, so the middle of the 300x200 frame is polled every
				// 100 ms, up to 100 times, until it shows the page's #00ff00, which equals
				// Color.GREEN.
				for (int i = 0; i < 100 && !Color.GREEN.equals(c); i++, Thread.sleep(100)) {
					c = robot.getPixelColor(p.x + 150, p.y + 100);
				}
				assertEquals(Color.GREEN, c);
			}
			// The two zoom values are read back in different forms: the primary as the number 125
			// and the secondary as the text "80%".
			assertEquals(125, engine.getPrimaryZoomLevel());
			assertEquals("80%", engine.getSecondaryZoomPercent());
			assertTrue(engine.IsDeveloperMode());
			assertFalse(engine.IsSecureMode());

			engine.shutdown();
			// The frame is disposed on the event dispatch thread after shutdown, so the views no
			// longer reference live browsers.
			SwingUtilities.invokeAndWait(frame::dispose);
			// After shutdown the engine reports that it is not running, and each browser has lost
			// its main frame.
			assertFalse(engine.isRunning());
			for (Browser browser : browsers) {
				assertFalse(browser.mainFrame().isPresent());
			}
			Properties saved = new Properties();
			// The file is read from disk rather than through ConfigProps, which proves shutdown
			// actually wrote the values.
			try (FileInputStream in = new FileInputStream(new File(AppDataProps.get().getAppDataPath(), "config.properties"))) {
				saved.load(in);
			}
			assertEquals("125", saved.getProperty("PrimaryZoomLevel"));
			assertEquals("80", saved.getProperty("SecondaryZoomLevel"));
		} finally {
			// removeInstance discards the singleton so later tests get a fresh engine; restoring
			// and saving the zoom values puts config.properties back as it was.
			ChromiumEngine.removeInstance();
			ConfigProps.get().setPrimaryZoomLevel(String.valueOf(primary));
			ConfigProps.get().setSecondaryZoomLevel(String.valueOf(secondary));
			ConfigProps.get().Save();
		}
	}
}
