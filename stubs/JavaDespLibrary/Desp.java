/*
 * Stand-in for the OEM scan-engine library (JavaDespLibrary.Desp). It talks to the scan engine
 * over the jssc.SerialPort it is handed, already open and set up by the caller, with the wire
 * format below (this stand-in's own; the stand-in device answers it).
 *
 * Frame, both directions:
 *   0x02 | cmd (1) | len (4, big-endian, payload length) | payload (len) | chk (1)
 *   chk = two's complement of the byte sum of cmd, len and payload (so cmd..chk sum to 0 mod 256).
 * The reply to cmd has cmd | 0x80; its payload starts with a status byte, 0x00 = done, other = not
 * done. Bytes before 0x02 are skipped; input waiting before a request is discarded. Integers are
 * big-endian, text ISO-8859-1. One request at a time per port.
 *
 *   0x01 set property    req: id (2), value (4, signed)        reply: status
 *   0x02 get property    req: id (2)                           reply: status, value (4, signed)
 *   0x03 image download  req: mode (1: 1 = capture now, 0 = capture at the next trigger),
 *                             txMode (1, image channel mode: 5 = any image, 4 = only decoded ...)
 *                        reply: status (0 = image follows, 1 = no image in this call),
 *                               and when 0: format (1: 1 = jpg, 2 = bmp, as property 0x68B1),
 *                               label length (2), decoded label, image bytes (rest of payload)
 *   0x04 file download   req: file name                        reply: status, file bytes
 *        (device to host)
 *   0x05 file upload     req: name length (2), name, file bytes  reply: status
 *        (host to device)
 * Reply wait: PROPERTY_TIMEOUT for properties and files, IMAGE_TIMEOUT for an image (a device in
 * trigger mode answers status 1 before that when nothing was triggered); then at most
 * BYTE_TIMEOUT between successive parts of the reply.
 */
package JavaDespLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jssc.SerialPort;

public class Desp {

	/** Decoded label of the last image downloaded ("" when the image came without one). */
	public static String result = "";

	private static final int SET_PROPERTY = 0x01;
	private static final int GET_PROPERTY = 0x02;
	private static final int IMAGE_DOWNLOAD = 0x03;
	private static final int FILE_DOWNLOAD = 0x04;
	private static final int FILE_UPLOAD = 0x05;

	private static final int PROPERTY_TIMEOUT = 2000;
	private static final int IMAGE_TIMEOUT = 5000;
	private static final int BYTE_TIMEOUT = 2000;

	public Desp() {
	}

	/** @return 0 when the engine took the value, -1 otherwise */
	public int DespSetProperty(int id, int value, SerialPort port) {
		try {
			byte[] reply = request(port, SET_PROPERTY,
					new byte[] { (byte) (id >> 8), (byte) id, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value },
					PROPERTY_TIMEOUT);
			return reply[0] == 0 ? 0 : -1;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return -1;
		}
	}

	/** @return the property value, -1 when it could not be read */
	public int DespGetProperty(int id, SerialPort port) {
		try {
			byte[] reply = request(port, GET_PROPERTY, new byte[] { (byte) (id >> 8), (byte) id }, PROPERTY_TIMEOUT);
			if (reply[0] != 0 || reply.length < 5) return -1;
			return ((reply[1] & 0xFF) << 24) | ((reply[2] & 0xFF) << 16) | ((reply[3] & 0xFF) << 8) | (reply[4] & 0xFF);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return -1;
		}
	}

	/**
	 * @return 1 when an image came and was written to filePath (its label kept in result), 0 when
	 *         the engine sent none, -1 on a failure
	 */
	public int DespImageDownloadxAladdin(int mode, int txMode, String filePath, SerialPort port) {
		try {
			byte[] reply = request(port, IMAGE_DOWNLOAD, new byte[] { (byte) mode, (byte) txMode }, IMAGE_TIMEOUT);
			if (reply[0] != 0) return 0;
			int labelLen = ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF);
			String label = new String(reply, 4, labelLen, StandardCharsets.ISO_8859_1);
			int imageStart = 4 + labelLen;
			byte[] image = new byte[reply.length - imageStart];
			System.arraycopy(reply, imageStart, image, 0, image.length);
			Files.write(new File(filePath).toPath(), image);
			result = label;
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return -1;
		}
	}

	/**
	 * Reads file fileName from the engine into the folder filePath.
	 * @return 1 when written, -1 otherwise
	 */
	public int DespJSDownloadxAladdin(String filePath, String fileName, SerialPort port) {
		try {
			byte[] reply = request(port, FILE_DOWNLOAD, fileName.getBytes(StandardCharsets.ISO_8859_1), PROPERTY_TIMEOUT);
			if (reply[0] != 0) return -1;
			byte[] data = new byte[reply.length - 1];
			System.arraycopy(reply, 1, data, 0, data.length);
			Files.write(new File(filePath, fileName).toPath(), data);
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return -1;
		}
	}

	/**
	 * Sends file fileName of the folder filePath to the engine under the same name.
	 * @return 1 when the engine took it, -1 otherwise
	 */
	public int DespJSUploadxAladdin(String filePath, String fileName, SerialPort port) {
		try {
			byte[] name = fileName.getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = Files.readAllBytes(new File(filePath, fileName).toPath());
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			payload.write(name.length >> 8);
			payload.write(name.length);
			payload.write(name);
			payload.write(data);
			byte[] reply = request(port, FILE_UPLOAD, payload.toByteArray(), PROPERTY_TIMEOUT);
			return reply[0] == 0 ? 1 : -1;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return -1;
		}
	}

	/**
	 * Sends one request frame and returns the payload of its reply (status byte first).
	 */
	private static byte[] request(SerialPort port, int cmd, byte[] payload, int replyTimeout) throws Exception {
		synchronized (port) {
			while (port.readBytes() != null) {
				// discards what came before the request
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0x02);
			frame.write(cmd);
			writeInt(frame, payload.length);
			frame.write(payload);
			int sum = cmd + sumBytes(frame.toByteArray(), 2, 4) + sumBytes(payload, 0, payload.length);
			frame.write(-sum);
			port.writeBytes(frame.toByteArray());

			long end = System.currentTimeMillis() + replyTimeout;
			while (port.readBytes(1, (int) Math.max(1, end - System.currentTimeMillis()))[0] != 0x02) {
				// skips bytes before the start of the reply
			}
			byte[] head = port.readBytes(5, BYTE_TIMEOUT);
			int len = ((head[1] & 0xFF) << 24) | ((head[2] & 0xFF) << 16) | ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
			if ((head[0] & 0xFF) != (cmd | 0x80) || len < 1) {
				throw new Exception("unexpected reply " + (head[0] & 0xFF) + " length " + len);
			}
			byte[] body = new byte[len];
			for (int off = 0; off < len;) {
				int n = Math.min(1024, len - off);
				System.arraycopy(port.readBytes(n, BYTE_TIMEOUT), 0, body, off, n);
				off += n;
			}
			int chk = port.readBytes(1, BYTE_TIMEOUT)[0];
			if (((sumBytes(head, 0, 5) + sumBytes(body, 0, len) + chk) & 0xFF) != 0) {
				throw new Exception("reply checksum");
			}
			return body;
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	private static int sumBytes(byte[] b, int off, int len) {
		int sum = 0;
		for (int i = off; i < off + len; i++) sum += b[i] & 0xFF;
		return sum;
	}
}
