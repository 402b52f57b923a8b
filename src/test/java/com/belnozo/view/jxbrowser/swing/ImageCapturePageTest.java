package com.belnozo.view.jxbrowser.swing;

import static com.belnozo.view.jxbrowser.swing.PageTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.FrontEndLanguage;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.ARes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInDevice;

/**
 * The image capture page as the home view opens it for the selected device, driven through its
 * DOM against the stand-in device: museo over TCP (image socket) and RS232, FRS, OEM scan engine.
 * Needs a display (Xvfb) and socat.
 */
public class ImageCapturePageTest {

	static File appData;
	static JFrame frame;
	static ImageCapturePage page;

	@BeforeClass
	public static void startEngine() throws Exception {
		appData = copyAppData();
		ChromiumEngine.getInstance().start(true, new FrontEndLanguage("English", "en", "us"), false);
		frame = new JFrame("Aladdin");
	}

	@AfterClass
	public static void stopEngine() throws Exception {
		ChromiumEngine.getInstance().shutdown();
		ChromiumEngine.removeInstance();
		frame.dispose();
		restoreAppData(appData);
	}

	@After
	public void tearDown() throws Exception {
		closeDialogs();
	}

	static String definition(String model, String release) {
		return ConfigRepository.get().getDeviceByNameAndSwRelease(model, release).getXml();
	}

	/** The device of a product tab, as the home page connects it. */
	static DeviceManager connect(String line) throws Exception {
		DeviceId id = (DeviceId) Connection.searchDevice(line).get(0);
		DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
		dm.readConfiguration();
		return dm;
	}

	/** Opens the page as the home page does; returns its browser once the placeholder tab is in. */
	static Browser open(DeviceManager dm) throws Exception {
		page = new ImageCapturePage(frame, true, dm, dm.getConf().disableOnDecodeLabel, false, false, false);
		page.openPage();
		waitFor(() -> find(BrowserView.class));
		Browser b = ChromiumEngine.getInstance().getSecondaryBrowser(ImageCapturePage.class.getName());
		waitFor(() -> tabs(b).equals("imageCaptureEmpty"));
		return b;
	}

	/** The ids of the image tabs, in order. */
	static String tabs(Browser b) {
		return (String) js(b, "Array.from(document.querySelectorAll('#ImagesTab a')).map(function (a) { return a.id.replace(/-tab$/, ''); }).join(',')");
	}

	/**
	 * Clicks the capture button and waits for a tab whose id starts with the prefix. The page takes
	 * no capture click for 800 ms after the last one.
	 */
	static void capture(Browser b, String button, String prefix) throws Exception {
		Thread.sleep(1000);
		click(b, button);
		waitFor(() -> ("," + tabs(b)).contains("," + prefix));
	}

	/** A second click stops the capture; its label turns white when it has stopped. */
	static void stop(Browser b, String button, String label) throws Exception {
		click(b, button);
		waitFor(() -> js(b, "document.getElementById('" + label + "').getAttribute('style')").equals("color:white"));
	}

	static void close(Browser b) throws Exception {
		click(b, "btnImgCapClose");
		waitFor(() -> find(BrowserView.class) == null);
		assertFalse(new File(appData, "temp/images").exists());
	}

	/** Mean grey level of an image the stand-in sent. */
	static double mean(byte[] image) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
		long sum = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) sum += img.getRGB(x, y) & 0xFF;
		}
		return (double) sum / (img.getWidth() * img.getHeight());
	}

	@Test
	public void captureModesOverTcp() throws Exception {
		StandInDevice device = StandInDevice.start("-def", definition("DEMO MUSEO", "1.00"), "-tcp", "0", "-image", "0");
		ARes.setString("socketImageCaptureData", String.valueOf(device.image.getImagePort()));
		try {
			Browser b = open(connect("ETHERNET:127.0.0.1:" + device.getTcpPort()));
			capture(b, "btnImgCaptureAuto", "A_");
			// the placeholder tab goes just after the new one comes
			waitFor(() -> !tabs(b).contains("imageCaptureEmpty"));
			capture(b, "btnImgCaptureOnTrigger", "T_");
			stop(b, "btnImgCaptureOnTrigger", "captureOnTriggerLabel");
			capture(b, "btnImgCaptureOnDecode", "D_");
			stop(b, "btnImgCaptureOnDecode", "captureOnDecodeLabel");
			assertTrue((Boolean) js(b, "document.querySelector('#myTabContent .active').textContent.indexOf('STANDIN') > 0"));
			capture(b, "btnImgCaptureSequence", "S00001_");
			waitFor(() -> tabs(b).split("S00001_").length == 4);
			assertTrue(((String) js(b, "document.querySelector('#myTabContent .active #tmpImage').getAttribute('src')")).endsWith(".bmp"));
			capture(b, "btnImgCaptureWithPreview", "V_");
			assertTrue(page.labelImageToShow.getIcon() != null);
			close(b);
		} finally {
			device.close();
		}
	}

	@Test
	public void brightnessContrastSensorSaveAndCloseATab() throws Exception {
		StandInDevice device = StandInDevice.start("-def", definition("DEMO MUSEO", "1.00"), "-tcp", "0", "-image", "0");
		ARes.setString("socketImageCaptureData", String.valueOf(device.image.getImagePort()));
		try {
			Browser b = open(connect("ETHERNET:127.0.0.1:" + device.getTcpPort()));
			change(b, "sensorTypeSelection", "x0");
			capture(b, "btnImgCaptureAuto", "A_");
			for (String id : new String[] { "inputImgBrightness", "inputImgContrast" }) {
				js(b, "var e = document.getElementById('" + id + "'); e.value = 60; e.dispatchEvent(new Event('input')); e.dispatchEvent(new MouseEvent('mouseup'))");
			}
			assertEquals("60", text(b, "brightnessView"));
			Thread.sleep(1000);
			click(b, "btnImgCaptureAuto");
			waitFor(() -> device.image.sent.size() == 2 && (Double) js(b, "document.querySelectorAll('#ImagesTab a').length") == 2.0);
			assertTrue(mean(device.image.sent.get(1)) > mean(device.image.sent.get(0)));
			click(b, "btnImgBrightnessReset");
			waitFor(() -> text(b, "brightnessView").equals("0"));

			// the imager the picture comes from is named over it, shown by the check box
			assertEquals("Main imager", js(b, "document.querySelector('#myTabContent .active .sensor-container').textContent"));
			click(b, "checkboxImager");
			waitFor(() -> js(b, "document.querySelector('#myTabContent .active .sensor-container').getAttribute('style')").equals("display:block;"));

			js(b, "document.querySelector('#myTabContent .active .actions button').click()");
			choose(new File(appData, "saved"));
			File jpeg = new File(appData, "saved.jpeg");
			waitFor(() -> jpeg.exists());
			String shown = (String) js(b, "document.querySelector('#myTabContent .active #tmpImage').getAttribute('src')");
			assertArrayEquals(Files.readAllBytes(Paths.get(shown)), Files.readAllBytes(jpeg.toPath()));

			js(b, "document.querySelector('#ImagesTab .active .close').click()");
			waitFor(() -> (Double) js(b, "document.querySelectorAll('#ImagesTab a').length") == 1.0);
			close(b);
		} finally {
			device.close();
		}
	}

	/** A stand-in on one end of a socat pty pair; returns the other end's connection line. */
	static String onPty(Process[] socat, StandInDevice[] device, String... args) throws Exception {
		File dir = Files.createTempDirectory(appData.toPath(), "pty").toFile();
		socat[0] = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/host", "pty,raw,echo=0,link=" + dir + "/dev").start();
		waitFor(() -> new File(dir, "dev").exists());
		List<String> a = new ArrayList<>(Arrays.asList(args));
		a.addAll(Arrays.asList("-serial", dir + "/dev"));
		device[0] = StandInDevice.start(a.toArray(new String[0]));
		return "RS232:" + dir + "/host:9600:N:8:1";
	}

	@Test
	public void museoCaptureOverRs232() throws Exception {
		Process[] socat = new Process[1];
		StandInDevice[] device = new StandInDevice[1];
		try {
			Browser b = open(DeviceManager.getDeviceManager(onPty(socat, device, "-def", definition("DEMO MUSEO", "1.00"))));
			capture(b, "btnImgCaptureAuto", "A_");
			close(b);
		} finally {
			if (device[0] != null) device[0].close();
			socat[0].destroy();
		}
	}

	/** FRS: no brightness or contrast; the imager and the image format are chosen. */
	@Test
	public void frsCaptureInTheChosenFormat() throws Exception {
		Process[] socat = new Process[1];
		StandInDevice[] device = new StandInDevice[1];
		try {
			Browser b = open(connect(onPty(socat, device, "-frs", "-def", definition("FRS SCANNER", "APPL-01.00"))));
			assertEquals(null, js(b, "document.getElementById('brightnessRow')"));
			change(b, "imageFormatSelection", "04");
			capture(b, "btnImgCaptureAuto", "A_");
			assertTrue(((String) js(b, "document.querySelector('#myTabContent .active #tmpImage').getAttribute('src')")).endsWith(".png"));
			close(b);
		} finally {
			if (device[0] != null) device[0].close();
			socat[0].destroy();
		}
	}

	/** OEM scan engine, through the scan-engine library. */
	@Test
	public void oemCaptureAutoAndOnDecode() throws Exception {
		Process[] socat = new Process[1];
		StandInDevice[] device = new StandInDevice[1];
		try {
			Browser b = open(DeviceManager.getDeviceManager(onPty(socat, device, "-def", definition("DEMO OEM", "1.00"))));
			capture(b, "btnImgCaptureAuto", "A_");
			capture(b, "btnImgCaptureOnDecode", "D_");
			stop(b, "btnImgCaptureOnDecode", "captureOnDecodeLabel");
			assertTrue((Boolean) js(b, "document.querySelector('#myTabContent .active').textContent.indexOf('STANDIN') > 0"));
			close(b);
		} finally {
			if (device[0] != null) device[0].close();
			socat[0].destroy();
		}
	}
}
