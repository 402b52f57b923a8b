/*
 * Runs the product-tab configuration of DeviceFRS against an FrsServicePort device over TCP. A
 * local HTML page, loaded in a JxBrowser engine, provides the page objects that DeviceFRS calls.
 * The page stores each parameter DeviceFRS sets in window.params and the ULE script in window.ule.
 * The test therefore checks both what reached the device, through port.getValue, and what reached
 * the page, through executeJavaScript. The write pass runs first, and the page state is cleared
 * before the read pass.
 */
package com.belnozo.model.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;

import org.junit.Test;

import standin.FrsServicePort;

/**
 * Product-tab configuration of an FRS device (read all, write changed, ULE) into a page that
 * defines the objects DeviceFRS calls. Needs a display (CI runs the tests under Xvfb).
 */
public class DeviceFRSConfigurationTest {

	/**
	 * zone.run calls its function at once, setCurrentProductParameter stores each value under its
	 * tag, and getCurrentConfigAfterOpenTab does nothing, so the page has no logic of its own
	 * beyond recording calls.
	 */
	static final String PAGE = "<html><body><script>"
			+ "window.params = {}; window.ule = null;"
			+ "window.productComponent = { zone: { run: function(f) { return f(); } },"
			+ " setCurrentProductParameter: function(t, v) { window.params[t] = v; return true; },"
			+ " setUleScript: function(s) { window.ule = s; },"
			+ " getCurrentConfigAfterOpenTab: function(r) {} };"
			+ "</script></body></html>";

	static Frame page() throws Exception {
		File file = File.createTempFile("product", ".html");
		Files.write(file.toPath(), PAGE.getBytes());
		Browser browser = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).build())
				.newBrowser();
		// The latch makes the test wait until the page script has defined its objects before
		// DeviceFRS calls them, for at most 30 s.
		CountDownLatch loaded = new CountDownLatch(1);
		browser.navigation().on(LoadFinished.class, e -> loaded.countDown());
		browser.navigation().loadUrl(file.getPath());
		assertTrue(loaded.await(30, TimeUnit.SECONDS));
		return browser.mainFrame().get();
	}

	static DeviceManager open(FrsServicePort port) throws Exception {
		DeviceId id = (DeviceId) legacy.smart.hhr.connection.Connection
				.searchDevice("ETHERNET:127.0.0.1:" + port.getTcpPort()).get(0);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		return dm;
	}

	@Test
	public void readWriteAndUleThroughThePage() throws Exception {
		FrsServicePort port = FrsServicePort.start("-def", DeviceFRSTest.definition(), "-tcp", "0");
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor();
		try {
			DeviceFRS device = (DeviceFRS) open(port).getDevice();
			Frame frame = page();
			// One plain parameter command for tag 0100, followed by the commands UleParameter
			// derives from a one-line ULE script.
			List<String> cmds = new java.util.ArrayList<>(Arrays.asList("010003"));
			cmds.addAll(UleParameter.getUleCmdList("$C020000\n"));
			device.writeChangedConfigToDevice(frame, monitor, cmds.toArray(new String[0]));
			// The same value is checked twice: once on the device and once in the page.
			assertEquals("03", port.getValue("0100"));
			assertEquals("03", frame.executeJavaScript("window.params['0100']"));

			// Cleared so the read pass alone has to fill the page again.
			frame.executeJavaScript("window.params = {}; window.ule = null;");
			device.readAllConfigFromDevice(frame, monitor);
			assertEquals("03", frame.executeJavaScript("window.params['0100']"));
			// Tags 0102 and 0001 were never written above, so these values come from the device's
			// stored configuration.
			assertEquals("01F4", frame.executeJavaScript("window.params['0102']"));
			assertEquals("0047", frame.executeJavaScript("window.params['0001']"));
			assertTrue(((String) frame.executeJavaScript("window.ule")).startsWith("$C020000"));
			// the ULE's own parameter line is applied after the device values
			assertEquals("00", frame.executeJavaScript("window.params['0200']"));
		} finally {
			// Run even when an assertion fails, so the monitor is stopped and the port process is
			// closed.
			monitor.stop();
			port.close();
		}
	}
}
