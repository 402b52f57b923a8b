package com.belnozo.model.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jssc.SerialPort;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.device.DeviceManager;

import org.junit.Test;

import standin.ImageSender;
import standin.PseudoTerminal;
import standin.StandInDevice;

/**
 * OEM scan engine image capture through the scan-engine library stand-in, against the stand-in
 * device over a socat pty. The capture page runs in the browser stand-in; needs a display.
 */
public class ReadImageTaskOEMTest {

	private static byte[] file(String path) throws Exception {
		byte[] b = Files.readAllBytes(Paths.get(path));
		assertEquals(ImageSender.WIDTH, ImageIO.read(new File(path)).getWidth());
		return b;
	}

	@Test
	public void captureAutoAndOnDecodeThenRestore() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice device = null;
		ChromiumEngine engine = ChromiumEngine.getInstance();
		try {
			device = StandInDevice.start("-def", ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO OEM", "1.00").getXml(),
					"-serial", dir + "/dev");
			// The manager is opened on the host end of the pair at 9600 baud, no parity, 8 data
			// bits and 1 stop bit.
			DeviceManager dm = DeviceManager.getDeviceManager("RS232:" + dir + "/host:9600:N:8:1");
			// DespHandler works on the raw jssc port, which only the serial connection exposes.
			SerialPort port = ((HHRSerial) dm.getConnection()).getSerialPort();
			assertTrue(engine.start(true, new FrontEndLanguage("English", "en", "us"), false));
			ImageCapturePage page = new ImageCapturePage(new JFrame("Aladdin"), false, dm, false, false, false, false);
			// the page's task set the engine to single trigger, skip 3 images, one image per capture
			assertEquals(0, (int) device.desp.properties.get(0x6914));
			assertEquals(3, (int) device.desp.properties.get(0x59D8));
			assertEquals(1, (int) device.desp.properties.get(0x2F0D));

			ReadImageTaskOEM task = new ReadImageTaskOEM(page, dm.getConnection());
			String auto = DespHandler.despCaptureAutoImage(port, page, "jpg", task);
			assertArrayEquals(device.image.sent.get(0), file(auto));
			// Setting the last button pressed to the on-decode capture sends the page down that
			// path.
			page.latestCaptureButton = "btnImgCaptureOnDecode";
			String[] decoded = DespHandler.despCaptureOnDecodeImage(port, page, "jpg", task);
			// decoded[0] is the saved image path and decoded[1] is the decoded text, also shown as
			// the failure message.
			assertTrue(decoded[1], decoded[1].startsWith("STANDIN"));
			assertArrayEquals(device.image.sent.get(1), file(decoded[0]));

			// Closing the page must write the values 2, 0 and 0 back to the device's properties.
			page.closePage();
			assertEquals(2, (int) device.desp.properties.get(0x6914));
			assertEquals(0, (int) device.desp.properties.get(0x59D8));
			assertEquals(0, (int) device.desp.properties.get(0x2F0C));
			dm.getConnection().close();
		} finally {
			engine.shutdown();
			// removeInstance drops the engine, so the next getInstance builds a fresh one.
			ChromiumEngine.removeInstance();
			if (device != null) device.close();
			socat.destroy();
			// Waiting for socat to exit comes before the folder is deleted; File.delete fails
			// without an exception on a folder that is not empty.
			socat.waitFor();
			dir.delete();
		}
	}

	/** On TCP the engine gets no image task, which needs a serial port: the page still closes. */
	@Test
	public void pageWithoutTaskCloses() throws Exception {
		StandInDevice device = StandInDevice.start("-def", ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO OEM", "1.00").getXml(), "-tcp", "0");
		ChromiumEngine engine = ChromiumEngine.getInstance();
		try {
			DeviceManager dm = DeviceManager.getDeviceManager("ETHERNET:127.0.0.1:" + device.getTcpPort());
			assertTrue(engine.start(true, new FrontEndLanguage("English", "en", "us"), false));
			ImageCapturePage page = new ImageCapturePage(new JFrame("Aladdin"), false, dm, false, false, false, false);
			// The empty task runs only after the tasks queued before it, so the page's dialog
			// exists before closing starts.
			SwingUtilities.invokeAndWait(() -> { }); // the page's dialog is made on the event thread
			// Closing runs on a daemon thread with a 30-second join, so a hung closePage fails the
			// test without blocking the JVM's exit.
			Thread close = new Thread(page::closePage);
			close.setDaemon(true);
			close.start();
			close.join(30000);
			assertFalse(close.isAlive());
			dm.getConnection().close();
		} finally {
			engine.shutdown();
			ChromiumEngine.removeInstance();
			device.close();
		}
	}
}
