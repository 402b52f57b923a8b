/*
 * Runs ReadImageTask implementations against a StandInDevice started with the DEMO 2D definition:
 * ReadImageTaskXModem1k over TCP, and ReadImageTaskMPX over a socat pty pair in USB-COM mode. Both
 * tests go through presetImage. The task starts reading and sends a preset command, and the Fetch
 * callback collects the image when the device announces it. The test then compares those bytes
 * with the first image the device recorded as sent. A test must assign the task to Fetch.task
 * before startRead, because imageReady calls back into it.
 */
package legacy.smart.hhr.readimage2D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;

import org.junit.Test;

import standin.ImageSender;
import standin.PseudoTerminal;
import standin.StandInDevice;

/** 2D image reading (image panel presets) against the stand-in: XModem-1K over TCP, MPX raw over USB-COM (socat pty). */
public class ReadImageTaskXModem1kTest {

	private static String definition() {
		return ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO 2D", "1.00").getXml();
	}

	/** As the image panel: the image is fetched when the device announces it. */
	static class Fetch implements ImageReadyAction {
		/**
		 * Set by each test after construction, because the task constructor takes this Fetch as
		 * its callback; a callback that arrives before this is set fails inside imageReady.
		 */
		ReadImageTask task;
		/**
		 * A copy-on-write list, because the test thread polls and reads it while imageReady adds
		 * to it.
		 */
		final List<byte[]> images = new CopyOnWriteArrayList<>();

		public void imageReady() {
			try {
				images.add(task.getImage(null));
			} catch (Exception ex) {
				// Rethrown unchecked because imageReady declares no checked exception; the test
				// then sees an empty list and fails its size check.
				throw new IllegalStateException(ex);
			}
		}
		public void addImage(byte[] data, ReadImageTaskMuseo.ImageInfo info) {}
		public void updateVideoImage(Image image) {}
		public void errorHandling(String errMsg) {}
	}

	/** A preset command, then the image read. */
	private static byte[] presetImage(Fetch f) throws Exception {
		f.task.startRead();
		f.task.sendCommand("$?#A0");
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, and stops early once an
		// image has arrived; on timeout the size assertion below fails.
		for (int i = 0; i < 300 && f.images.isEmpty(); i++) Thread.sleep(100);
		f.task.stopRead();
		assertEquals(1, f.images.size());
		// Decoding with ImageIO shows the bytes form a whole image, and its width must equal the
		// one ImageSender produces.
		assertEquals(ImageSender.WIDTH, ImageIO.read(new ByteArrayInputStream(f.images.get(0))).getWidth());
		return f.images.get(0);
	}

	@Test
	public void xmodemImageOverTcp() throws Exception {
		StandInDevice device = StandInDevice.start("-def", definition(), "-tcp", "0");
		try {
			Connection c = DeviceManager.getDeviceManager("ETHERNET:127.0.0.1:" + device.getTcpPort()).getConnection();
			Fetch f = new Fetch();
			f.task = new ReadImageTaskXModem1k(c, f);
			byte[] image = presetImage(f);
			// The first image the device recorded as sent; it is compared by prefix below.
			byte[] sent = device.image.sent.get(0);
			// XModem pads the last block; the task returns the padding less one byte
			assertArrayEquals(sent, Arrays.copyOf(image, sent.length));
			c.close();
		} finally {
			device.close();
		}
	}

	@Test
	public void mpxImageOverUsbCom() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice device = null;
		try {
			device = StandInDevice.start("-def", definition(), "-serial", dir + "/dev");
			Connection c = DeviceManager.getDeviceManager("RS232:" + dir + "/host:9600:N:8:1").getConnection();
			// Switches the connection to USB-COM handling before the MPX task uses it; the pty
			// line itself is opened at 9600 8N1.
			c.setUSBCOM();
			Fetch f = new Fetch();
			f.task = new ReadImageTaskMPX(c, f);
			byte[] image = presetImage(f);
			// Over MPX the bytes must match exactly, with no padding allowance as in the TCP test.
			assertArrayEquals(device.image.sent.get(0), image);
			c.close();
		} finally {
			if (device != null) device.close();
			socat.destroy();
			socat.waitFor();
			// waitFor lets socat finish exiting before the folder is removed; File.delete fails
			// without an exception on a folder that still has entries.
			dir.delete();
		}
	}
}
