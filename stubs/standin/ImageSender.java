/*
 * Stand-in for the image side of a scanner, part of the stand-in device (StandInDevice hands it the
 * command lines it takes). The pictures are a grey test pattern it draws itself (bars over a ramp,
 * moved by a frame counter, brightness and contrast applied), as JPEG or BMP. Every image sent is
 * kept in "sent" so a test can compare it with what the program received.
 *
 * Museo capture, command line: sensor(2) mode(2) q(1) brightness(2 hex) contrast(2 hex)
 * brightness direction(2) contrast direction(2) ("01" = negative; q "0" = no change):
 *   00 one full image          07 three previews (type 1), then a full image
 *   11 a full image at each simulated trigger (every second), until 40
 *   21 at each simulated decode (every second) the label + CR, then a full image, until 40
 *   25 a sequence of three images (type 2)
 *   30 sends the announced image  40 stops, no answer
 * Each image is announced by 17 bytes: "$i" type format size(8 hex) checksum(4 hex) CR, checksum =
 * 312 + the byte sum of type, format and size; format 1 (JPEG) for full and preview images, 4 (raw:
 * 640x480 grey pixels, one byte each, top row first) for a sequence. The next image is announced
 * once the last one was sent. After "30" the image goes raw over the image socket (TCP:
 * listen(port), the last connection taken) or by XModem-1K over a serial line.
 * 2D: "$?#A0".."$?#A3" take an image (BMP) and answer "$i". "$?@CONN" answers "$>", then the device
 * receives one XModem transfer (CRC, 'C' every second until a block starts) holding "$?#F0" and
 * sends the last image by XModem-1K; "$?@DISC" answers "$>". A plain "$?#F0" line (MPX on USB-COM)
 * gets the last image raw.
 * XModem-1K send: waits for 'C', STX blocks of 1024 bytes (CRC-16 0x1021, high byte first), the last
 * one padded with zeros (a whole zero block when the image fills the last one), a block again on
 * NAK, EOT until ACK.
 */
package standin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class ImageSender {

	public static final int WIDTH = 320, HEIGHT = 240;
	private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15;

	/** Every image sent, in order. */
	public final List<byte[]> sent = new CopyOnWriteArrayList<>();

	private final StandInDevice device;
	private final Map<OutputStream, Link> links = new HashMap<>();
	private ServerSocket imageServer;
	private volatile OutputStream imageOut;
	private int frame = 0;
	private int decodes = 0;

	/** What one link (a TCP session or the serial line) is doing. */
	private class Link {
		final OutputStream out;
		byte[] pending;
		Thread capture;
		int brightness, contrast;

		Link(OutputStream out) {
			this.out = out;
		}
	}

	ImageSender(StandInDevice device) {
		this.device = device;
	}

	/** Accepts the program's image connections on 127.0.0.1 (0 = any free port). */
	public void listen(int port) throws IOException {
		imageServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		StandInDevice.daemon(() -> {
			while (!imageServer.isClosed()) {
				Socket s = imageServer.accept();
				imageOut = s.getOutputStream();
			}
		});
	}

	public int getImagePort() {
		return imageServer.getLocalPort();
	}

	void close() throws IOException {
		if (imageServer != null) imageServer.close();
		synchronized (links) {
			for (Link link : links.values()) stop(link);
		}
	}

	/** Handles the line when it is an image command; false leaves it to the device. */
	boolean take(String line, InputStream in, OutputStream out, boolean tcp) throws IOException {
		Link link;
		synchronized (links) {
			link = links.computeIfAbsent(out, Link::new);
		}
		if (device.museo && line.matches("[^$#].(00|07|11|21|25|30|40)[01][0-9A-F]{8}")) {
			museo(link, line, in, tcp);
			return true;
		}
		if (device.museo) return false;
		switch (line) {
		case "$?#A0":
		case "$?#A1":
		case "$?#A2":
		case "$?#A3":
			link.pending = picture("bmp", 0, 0);
			write(link, "$i\r".getBytes(StandardCharsets.ISO_8859_1));
			return true;
		case "$?@CONN":
			write(link, (StandInDevice.OK + "\r").getBytes(StandardCharsets.ISO_8859_1));
			if (new String(xmodemReceive(in, out), StandardCharsets.ISO_8859_1).startsWith("$?#F0\r") && link.pending != null) {
				send(link, link.pending, in, false);
			}
			return true;
		case "$?@DISC":
			write(link, (StandInDevice.OK + "\r").getBytes(StandardCharsets.ISO_8859_1));
			return true;
		case "$?#F0":
			if (link.pending != null) {
				write(link, link.pending);
				sent.add(link.pending);
			}
			return true;
		}
		return false;
	}

	private void museo(Link link, String line, InputStream in, boolean tcp) throws IOException {
		String mode = line.substring(2, 4);
		if (mode.equals("30")) {
			byte[] image;
			synchronized (link) {
				image = link.pending;
			}
			if (image != null) send(link, image, in, tcp);
			synchronized (link) {
				link.pending = null;
				link.notifyAll();
			}
			return;
		}
		stop(link);
		if (mode.equals("40")) return;
		boolean q = line.charAt(4) == '1';
		link.brightness = q ? signed(line.substring(5, 7), line.substring(9, 11)) : 0;
		link.contrast = q ? signed(line.substring(7, 9), line.substring(11, 13)) : 0;
		Thread t = new Thread(() -> {
			try {
				switch (mode) {
				case "00": announce(link, '0', null); break;
				case "07":
					for (int i = 0; i < 3; i++) announce(link, '1', null);
					announce(link, '0', null);
					break;
				case "25": for (int i = 0; i < 3; i++) announce(link, '2', null); break;
				default: // 11, 21: until 40
					while (true) {
						Thread.sleep(1000);
						announce(link, '0', mode.equals("21") ? String.format("STANDIN%04d", ++decodes) : null);
					}
				}
			} catch (InterruptedException | IOException ex) {
				// stopped, or the link closed
			}
		});
		t.setDaemon(true);
		link.capture = t;
		t.start();
	}

	private static int signed(String hex, String direction) {
		int v = Integer.parseInt(hex, 16);
		return direction.equals("01") ? -v : v;
	}

	private void stop(Link link) {
		Thread t = link.capture;
		link.capture = null;
		if (t != null) t.interrupt();
		synchronized (link) {
			link.pending = null;
			link.notifyAll();
		}
	}

	/** Takes a picture, announces it (after the label, if any) and waits until it was sent. */
	private void announce(Link link, char type, String label) throws IOException, InterruptedException {
		byte[] image = picture(type == '2' ? "raw" : "jpg", link.brightness, link.contrast);
		synchronized (link) {
			link.pending = image;
			if (label != null) write(link, (label + "\r").getBytes(StandardCharsets.ISO_8859_1));
			write(link, announcement(type, type == '2' ? '4' : '1', image.length));
			while (link.pending == image) link.wait();
		}
	}

	/** "$i" type format size(8 hex) checksum(4 hex) CR; checksum = 312 + byte sum of type..size. */
	static byte[] announcement(char type, char format, int size) {
		String head = "$i" + type + format + String.format("%08X", size);
		int sum = 312;
		for (int i = 2; i < head.length(); i++) sum += head.charAt(i);
		return (head + String.format("%04X", sum) + "\r").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Over TCP on the image socket, else by XModem-1K on the link. */
	private void send(Link link, byte[] image, InputStream in, boolean tcp) throws IOException {
		if (!tcp) {
			xmodemSend(image, in, link.out);
		} else if (imageOut != null) {
			imageOut.write(image);
			imageOut.flush();
		}
		sent.add(image);
	}

	private static void write(Link link, byte[] b) throws IOException {
		synchronized (link.out) {
			link.out.write(b);
			link.out.flush();
		}
	}

	/** The grey test pattern as "jpg" or "bmp" (WIDTH x HEIGHT), or "raw" (640 x 480 pixels). */
	synchronized byte[] picture(String format, int brightness, int contrast) {
		int shift = 8 * frame++, w = format.equals("raw") ? 640 : WIDTH, h = format.equals("raw") ? 480 : HEIGHT;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = ((x + shift) / 20) % 2 == 0 ? 40 : 64 + (y * 160) / h;
				v = (v - 128) * (100 + contrast) / 100 + 128 + brightness;
				img.getRaster().setSample(x, y, 0, Math.max(0, Math.min(255, v)));
			}
		}
		if (format.equals("raw")) return ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ XModem

	private static int crc16(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	/** Waits for one of the bytes wanted, skipping others. */
	private static int await(InputStream in, int... wanted) throws IOException {
		while (true) {
			int c = in.read();
			if (c < 0) throw new IOException("link closed");
			for (int w : wanted) {
				if (c == w) return c;
			}
		}
	}

	private static void xmodemSend(byte[] data, InputStream in, OutputStream out) throws IOException {
		int blocks = data.length / 1024 + 1;
		await(in, 'C');
		for (int n = 1; n <= blocks; n++) {
			byte[] block = new byte[1024 + 5];
			block[0] = STX;
			block[1] = (byte) n;
			block[2] = (byte) (255 - (n & 0xFF));
			int from = (n - 1) * 1024;
			System.arraycopy(data, from, block, 3, Math.max(0, Math.min(1024, data.length - from)));
			int crc = crc16(block, 3, 1024);
			block[1027] = (byte) (crc >> 8);
			block[1028] = (byte) crc;
			do {
				synchronized (out) {
					out.write(block);
					out.flush();
				}
			} while (await(in, ACK, NAK) == NAK);
		}
		do {
			synchronized (out) {
				out.write(EOT);
				out.flush();
			}
		} while (await(in, ACK, NAK) != ACK);
	}

	/** Receives one XModem transfer (CRC; blocks of 128 or 1024) and returns its data. */
	private static byte[] xmodemReceive(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int c;
		do {
			out.write('C');
			out.flush();
			c = BootLoader.read(in, 1000);
		} while (c != SOH && c != STX);
		int expected = 1;
		while (c == SOH || c == STX) {
			int size = c == SOH ? 128 : 1024;
			byte[] block = new byte[size + 4];
			for (int i = 0; i < block.length; i++) {
				int b = BootLoader.read(in, 1000);
				if (b < 0) break;
				block[i] = (byte) b;
			}
			int crc = (block[size + 2] & 0xFF) << 8 | (block[size + 3] & 0xFF);
			boolean good = ((block[0] ^ block[1]) & 0xFF) == 0xFF && crc == crc16(block, 2, size);
			if (good && (block[0] & 0xFF) == expected) {
				data.write(block, 2, size);
				expected = (expected + 1) & 0xFF;
			}
			out.write(good ? ACK : NAK);
			out.flush();
			c = await(in, SOH, STX, EOT);
		}
		out.write(ACK);
		out.flush();
		return data.toByteArray();
	}
}
