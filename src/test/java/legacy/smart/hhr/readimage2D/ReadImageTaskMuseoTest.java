/*
 * Checks ReadImageTaskMuseo, which takes images announced by a museo device and hands them to an
 * ImageReadyAction. Two tests run capture against a StandInDevice, over TCP with a separate image
 * socket and over RS232 through socat. Both compare what arrived with what the device recorded as
 * sent. The third test uses two bare server sockets instead, writes announcements by hand, and
 * checks which ones the task takes by whether it asks for the image.
 */
package legacy.smart.hhr.readimage2D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManager;

import org.junit.Test;

import standin.ImageSender;
import standin.PseudoTerminal;
import standin.StandInDevice;

/** Museo image capture against the stand-in device over TCP (image socket) and RS232 (socat pty, XModem-1K). */
public class ReadImageTaskMuseoTest {

	/** What the task hands on, as the capture page takes it. */
	static class Received implements ImageReadyAction {
		/**
		 * Copy-on-write lists, since callbacks add while the test thread polls their sizes.
		 */
		final List<byte[]> images = new CopyOnWriteArrayList<>();
		final List<ReadImageTaskMuseo.ImageTypes> types = new CopyOnWriteArrayList<>();
		final List<String> labels = new CopyOnWriteArrayList<>();
		final List<Image> previews = new CopyOnWriteArrayList<>();

		public void imageReady() {}
		public void addImage(byte[] data, ReadImageTaskMuseo.ImageInfo info) {
			types.add(info.type);
			labels.add(info.decodedLabel);
			images.add(data);
		}
		public void updateVideoImage(Image image) { previews.add(image); }
		public void errorHandling(String errMsg) {}

		/**
		 * Waits up to 300 rounds of 100 ms, 30 seconds in all, for at least n images, then fails
		 * if they have not come.
		 */
		void await(int n) throws InterruptedException {
			for (int i = 0; i < 300 && images.size() < n; i++) Thread.sleep(100);
			assertTrue(images.size() >= n);
		}
	}

	private static String museo() {
		return ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO MUSEO", "1.00").getXml();
	}

	private static void assertSentImage(StandInDevice device, byte[] received) throws Exception {
		// Each received array must begin with one sent image. Comparing only s.length bytes lets a
		// received image padded past the sent length, as with XModem-1K blocks, still match.
		assertTrue(device.image.sent.stream().anyMatch(s -> Arrays.equals(s, Arrays.copyOf(received, s.length))));
		// 640 × 480 byte arrays are raw sequence frames and are not decoded; all others must
		// decode to the width ImageSender uses.
		if (received.length != 640 * 480) assertEquals(ImageSender.WIDTH, ImageIO.read(new ByteArrayInputStream(received)).getWidth()); // a sequence image is raw
	}

	/** Auto, with preview, on trigger, on decode (with the label) and sequence, as the capture page starts them. */
	@Test
	public void captureModesOverTcp() throws Exception {
		StandInDevice device = StandInDevice.start("-def", museo(), "-tcp", "0", "-image", "0");
		try {
			// The command connection comes from identifying the device; the image socket is a
			// second connection to the port the device's image sender reports.
			Connection c = DeviceManager.getDeviceManager("ETHERNET:127.0.0.1:" + device.getTcpPort()).getConnection();
			((HHRSocket) c).openImageSocket("ETHERNET:127.0.0.1:" + device.image.getImagePort());
			Received r = new Received();
			ReadImageTaskMuseo task = new ReadImageTaskMuseo(c, r);
			task.startRead();
			String[] modes = { ReadImageTaskMuseo.HOST_CMD_CAPTURE, ReadImageTaskMuseo.HOST_CMD_CAPTURE_WITH_PREVIEW,
					ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER, ReadImageTaskMuseo.HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE,
					ReadImageTaskMuseo.HOST_CMD_CAPTURE_SEQUENCE };
			// Images expected per mode, in the order of modes.
			int[] counts = { 1, 1, 2, 2, 3 };
			int n = 0;
			for (int m = 0; m < modes.length; m++) {
				// Video is on only for the preview mode, and abortCapture ends the previous mode
				// before the next one starts. n is the image count at that start.
				task.enableVideo(modes[m].equals(ReadImageTaskMuseo.HOST_CMD_CAPTURE_WITH_PREVIEW));
				task.abortCapture();
				n = r.images.size();
				assertTrue(task.startCapture(modes[m]));
				r.await(n + counts[m]);
				// The preview mode must also pass three non-null frames to updateVideoImage.
				if (m == 1) assertEquals(3, r.previews.stream().filter(p -> p != null).count());
			}
			task.abortCapture();
			task.stopRead();
			for (byte[] image : r.images) assertSentImage(device, image);
			// After the loop, n is the count when the sequence started. With exact counts n is
			// 1+1+2+2 = 6, so label 5 belongs to the last on-decode image and type 6 to the first
			// sequence image.
			assertTrue(r.labels.get(n - 1), r.labels.get(n - 1).startsWith("STANDIN"));
			assertEquals(ReadImageTaskMuseo.ImageTypes.Sequence, r.types.get(n));
			((HHRSocket) c).closeImageSocket();
			c.close();
		} finally {
			device.close();
		}
	}

	@Test
	public void autoCaptureOverRs232ByXModem() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice device = null;
		try {
			device = StandInDevice.start("-def", museo(), "-serial", dir + "/dev");
			// No image socket is opened here, since the images come by XModem-1K over the serial
			// line.
			Connection c = DeviceManager.getDeviceManager("RS232:" + dir + "/host:9600:N:8:1").getConnection();
			Received r = new Received();
			ReadImageTaskMuseo task = new ReadImageTaskMuseo(c, r);
			task.startRead();
			task.startCapture(ReadImageTaskMuseo.HOST_CMD_CAPTURE);
			r.await(1);
			task.stopRead();
			assertSentImage(device, r.images.get(0));
			c.close();
		} finally {
			if (device != null) device.close();
			socat.destroy();
			socat.waitFor();
			dir.delete();
		}
	}

	/** The 17-byte announcement: "$i" type format size(8 hex) checksum(4 hex) CR. */
	private static String announcement(char type, char format, int size, int checksumOffset) {
		// Example: type 0, format 1 and size 300 give $i010000012C, twelve characters, followed by
		// four checksum digits and CR for 17.
		String head = "$i" + type + format + String.format("%08X", size);
		int sum = 0;
		// The sum covers all 12 head characters. Since $ (36) plus i (105) make 141, an offset of
		// 171 turns it into 312 plus the sum of bytes 2..11.
		for (char ch : head.toCharArray()) sum += ch;
		return head + String.format("%04X", sum + checksumOffset) + "\r";
	}

	/** Sends the announcement; when the task asks for the image ("30"), sends it on the image socket. */
	private static boolean offer(Socket dev, Socket devImage, String announcement, byte[] image) throws Exception {
		// ISO-8859-1 writes each char as one byte, so 17 characters are 17 bytes.
		dev.getOutputStream().write(announcement.getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder got = new StringBuilder();
		// Reads one byte at a time until the task's image request appears. The 2-second socket
		// timeout turns a missing request into false, meaning the announcement was refused.
		try {
			while (got.indexOf(ReadImageTaskMuseo.HOST_CMD_IMG_TX + "000000000") < 0) got.append((char) dev.getInputStream().read());
		} catch (SocketTimeoutException ex) {
			return false;
		}
		// The image goes out on the image socket, apart from the command line.
		devImage.getOutputStream().write(image);
		return true;
	}

	private static byte[] picture(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes an 8 × 8 grey image, giving real JPEG or BMP bytes with their usual start.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), format, out);
		return out.toByteArray();
	}

	@Test
	public void announcementChecksumAndImageHeader() throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		// Backlog 1 on each: one connection for commands, one for images.
		try (ServerSocket commands = new ServerSocket(0, 1, local); ServerSocket images = new ServerSocket(0, 1, local)) {
			HHRSocket c = HHRSocket.getHHRSocket("ETHERNET:127.0.0.1:" + commands.getLocalPort());
			c.setEthernet();
			Socket dev = commands.accept();
			dev.setSoTimeout(2000);
			c.openImageSocket("ETHERNET:127.0.0.1:" + images.getLocalPort());
			Socket devImage = images.accept();
			Received r = new Received();
			ReadImageTaskMuseo task = new ReadImageTaskMuseo(c, r);
			byte[] jpg = picture("jpg"), bmp = picture("bmp");

			// taken with 312 + the sum of bytes 2..11, or the plain sum of bytes 0..11; not with another
			assertTrue(offer(dev, devImage, announcement('0', '1', jpg.length, 171), jpg));
			assertTrue(offer(dev, devImage, announcement('0', '1', jpg.length, 0), jpg));
			assertFalse(offer(dev, devImage, announcement('0', '1', jpg.length, 1), jpg));
			// a full image must start as its format says; a sequence image is not checked
			assertTrue(offer(dev, devImage, announcement('0', '1', bmp.length, 0), bmp));
			assertTrue(offer(dev, devImage, announcement('2', '1', bmp.length, 0), bmp));
			// Polls for up to 5 seconds for the three images.
			for (int i = 0; i < 50 && r.images.size() < 3; i++) Thread.sleep(100);
			task.stopRead();
			assertEquals(3, r.images.size());
			assertArrayEquals(jpg, r.images.get(1));
			assertArrayEquals(bmp, r.images.get(2));
			c.closeImageSocket();
			c.close();
		}
	}
}
