/*
 * Stand-in for the binary command channel of an OEM scan engine, part of the stand-in device:
 * StandInDevice hands it each frame that starts with 0x02 on an OEM device. Wire format: see the
 * header of stubs/JavaDespLibrary/Desp.java. Properties start at the values below (others are
 * unknown: status 1). The picture is ImageSender's test pattern in the format of property 0x68B1
 * (1 JPEG, 2 BMP), with contrast 0x68B4 and brightness 0x68B5. Image download: mode 1 takes it at
 * once, mode 0 at the simulated trigger one second later; txMode 0 gives no image (status 1);
 * txMode 4 (only decoded) sends the decoded label with it. Files uploaded are kept for download.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DespEngine {

	private static final int SET_PROPERTY = 0x01, GET_PROPERTY = 0x02, IMAGE_DOWNLOAD = 0x03, FILE_DOWNLOAD = 0x04, FILE_UPLOAD = 0x05;

	/** Property values by id. */
	public final Map<Integer, Integer> properties = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	private final ImageSender images;
	private int decodes = 0;

	DespEngine(ImageSender images) {
		this.images = images;
		properties.put(0x2F0C, 0); // image channel tx mode
		properties.put(0x2F0D, 0); // number of auto capture images
		properties.put(0x6914, 2); // scan mode
		properties.put(0x59D8, 0); // images skipped
		properties.put(0x68B1, 1); // image format
		properties.put(0x68B4, 0); // contrast
		properties.put(0x68B5, 0); // brightness
	}

	/** Reads the rest of a frame whose 0x02 was read, and answers it. */
	synchronized void frame(InputStream in, OutputStream out) throws IOException {
		byte[] head = readFully(in, 5);
		int len = ((head[1] & 0xFF) << 24) | ((head[2] & 0xFF) << 16) | ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
		byte[] payload = readFully(in, len);
		int chk = readFully(in, 1)[0];
		if (((sum(head) + sum(payload) + chk) & 0xFF) != 0) return;
		int cmd = head[0] & 0xFF;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		switch (cmd) {
		case SET_PROPERTY: {
			int id = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
			boolean known = properties.containsKey(id);
			if (known) properties.put(id, ((payload[2] & 0xFF) << 24) | ((payload[3] & 0xFF) << 16) | ((payload[4] & 0xFF) << 8) | (payload[5] & 0xFF));
			reply.write(known ? 0 : 1);
			break;
		}
		case GET_PROPERTY: {
			Integer v = properties.get(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
			reply.write(v == null ? 1 : 0);
			if (v != null) reply.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) (int) v });
			break;
		}
		case IMAGE_DOWNLOAD:
			image(payload[0], payload[1], reply);
			break;
		case FILE_DOWNLOAD: {
			byte[] file = files.get(new String(payload, StandardCharsets.ISO_8859_1));
			reply.write(file == null ? 1 : 0);
			if (file != null) reply.write(file);
			break;
		}
		case FILE_UPLOAD: {
			int n = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
			files.put(new String(payload, 2, n, StandardCharsets.ISO_8859_1), Arrays.copyOfRange(payload, 2 + n, payload.length));
			reply.write(0);
			break;
		}
		default:
			reply.write(1);
		}
		byte[] body = reply.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		byte[] rhead = { (byte) (cmd | 0x80), (byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length };
		frame.write(rhead);
		frame.write(body);
		frame.write(-(sum(rhead) + sum(body)));
		synchronized (out) {
			out.write(frame.toByteArray());
			out.flush();
		}
	}

	private void image(int mode, int txMode, ByteArrayOutputStream reply) throws IOException {
		if (txMode == 0) {
			reply.write(1);
			return;
		}
		if (mode == 0) {
			try {
				Thread.sleep(1000); // the trigger
			} catch (InterruptedException ex) {
				reply.write(1);
				return;
			}
		}
		int format = properties.get(0x68B1) == 2 ? 2 : 1;
		byte[] picture = images.picture(format == 2 ? "bmp" : "jpg", properties.get(0x68B5), properties.get(0x68B4));
		byte[] label = txMode == 4 ? String.format("STANDIN%04d", ++decodes).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
		reply.write(0);
		reply.write(format);
		reply.write(label.length >> 8);
		reply.write(label.length);
		reply.write(label);
		reply.write(picture);
		images.sent.add(picture);
	}

	private static int sum(byte[] b) {
		int s = 0;
		for (byte x : b) s += x & 0xFF;
		return s;
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int r = in.read(b, off, n - off);
			if (r < 0) throw new IOException("link closed");
			off += r;
		}
		return b;
	}
}
