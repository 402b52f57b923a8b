/*
 * Stand-in for the boot loader of a scanner, part of the stand-in device (StandInDevice hands it
 * the command lines that start it). It keeps what it receives so a test can compare it with the
 * file sent.
 *
 * Application: the probe "#+ABD" -> the identification; "#+PROG" starts the linear boot.
 * Linear boot: host frames 45 <cmd> ... 0D, device frames 4C ...
 *   ECHO 45 69 0D                       -> 4C 69 pidHi pidLo 0D
 *   SPEED 45 6A <speed> 0D              -> ACK 4C 06 00
 *   JOIN 45 6D pidHi pidLo 0D           -> ACK, NAK for another PID
 *   JOIN_BLOCK 45 6F id 0D              -> ACK
 *   VERSION 45 72 id 0D                 -> 4C 26 id pidHi pidLo <version digits> 0D
 *   DATA 45 6B len(2, LE) address(4) data chk(4, LE) 0D
 *                                       -> ETX ACK (4C 03 00 4C 06 00), ETX NAK when the checksum
 *                                          (sum of the len, address and data bytes) is wrong or
 *                                          no JOIN came first
 *   END 45 6C 0D                        -> 4C 06 00 0D and the application starts when data came
 *                                          and no frame is left refused, else 4C 15 00 0D
 *   START_APP 45 70 0D, START_APP_AND_DELETE 45 71 0D (configuration back to defaults): no reply,
 *                                          the application starts
 *   SUBSYS 45 80 0D, 45 81 0D (also from the application) -> "$P" when the last END passed, else "$F"
 * 2D: "$?$0" -> PID "0x...."; "$?#FF" starts the boot menu: ESC -> menu text, "@a" -> XModem-1K
 * receive (CRC, 'C' every 500 ms until a block starts), "@b" -> the application starts.
 * FTP (startFtp, FtpReceiver on 127.0.0.1): files uploaded are kept; when the FTP session ends the
 * TCP session of the last boot gets "$P" (last END passed and every file has content) or "$F".
 * Remote upgrade: "$e1" + PID (hex without "0x", "0" = any) -> "$>" and the device takes its files by
 * FTP, "%" for another PID; when the FTP session has ended it reports "$P" (every file has content)
 * or "$F" to the TCP session opened after that, once it has been open for a second.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BootLoader {

	static final byte[] ETX = { 0x4C, 0x03, 0x00 }, ACK = { 0x4C, 0x06, 0x00 }, NAK = { 0x4C, 0x15, 0x00 };

	/** PID the device echoes. */
	public volatile int pid = 0x4A10;
	/** Version digits VERSION answers for every block. */
	public volatile String version = "000";
	/** DATA frames of the last linear boot: address (8 hex digits as sent) to data. */
	public final Map<String, byte[]> data = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Image of the last 2D upgrade as received (with the sender's padding). */
	public final ByteArrayOutputStream xmodem = new ByteArrayOutputStream();
	/** Files uploaded by FTP, by name. */
	public final Map<String, byte[]> ftpFiles = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Boot commands in the order they came. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	private final StandInDevice device;
	private volatile boolean passed;
	private volatile OutputStream reportOut;
	private volatile boolean remote;
	private volatile Socket lastSession;
	private volatile long lastSessionTime;
	private FtpReceiver ftp;

	BootLoader(StandInDevice device) {
		this.device = device;
	}

	/**
	 * A command line from the application: true when it belongs to the boot loader (which then
	 * runs on the stream until the application starts again).
	 */
	boolean take(String line, InputStream in, OutputStream out) throws IOException {
		switch (line) {
		case "#+ABD": write(out, (device.identification + "\r").getBytes(StandardCharsets.ISO_8859_1)); return true;
		case "#+PROG": boot(in, out); return true;
		case "$?#FF": menu(in, out); return true;
		case "$?$0": write(out, ("PID \"" + String.format("0x%04X", pid) + "\"\r").getBytes(StandardCharsets.ISO_8859_1)); return true;
		case "E\u0080": commands.add("SUBSYS1_BEGIN"); return true;
		case "E\u0081": subsys(out); return true;
		}
		if (line.startsWith("$e1")) {
			remote(line.substring(3), out);
			return true;
		}
		return false;
	}

	private void remote(String p, OutputStream out) throws IOException {
		commands.add("REMOTE " + p);
		boolean ok = p.equals("0") || p.equalsIgnoreCase(String.format("%04X", pid));
		if (ok) {
			ftpFiles.clear();
			passed = true;
			reportOut = null;
			remote = true;
		}
		write(out, ((ok ? StandInDevice.OK : "%") + "\r").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A TCP session opened (the one a remote upgrade reports to). */
	void connected(Socket s) {
		lastSession = s;
		lastSessionTime = System.currentTimeMillis();
	}

	private void subsys(OutputStream out) throws IOException {
		commands.add("SUBSYS1_END");
		write(out, (passed ? "$P\r" : "$F\r").getBytes(StandardCharsets.ISO_8859_1));
	}

	private void boot(InputStream in, OutputStream out) throws IOException {
		commands.add("PROG");
		remote = false;
		data.clear();
		ftpFiles.clear();
		passed = false;
		reportOut = out;
		boolean joined = false;
		Set<String> bad = new HashSet<>(); // frames whose last copy was refused
		while (true) {
			int b = read(in);
			if (b != 0x45) continue;
			int cmd = read(in);
			switch (cmd) {
			case 0x69:
				if (read(in) != 0x0D) break;
				commands.add("ECHO");
				write(out, new byte[] { 0x4C, 0x69, (byte) (pid >> 8), (byte) pid, 0x0D });
				break;
			case 0x6A:
				commands.add(String.format("SPEED %02X", read(in)));
				if (read(in) == 0x0D) write(out, ACK);
				break;
			case 0x6D: {
				int p = read(in) << 8 | read(in);
				if (read(in) != 0x0D) break;
				commands.add(String.format("JOIN %04X", p));
				joined = p == pid;
				bad.clear();
				data.clear();
				write(out, joined ? ACK : NAK);
				break;
			}
			case 0x6F: {
				int id = read(in);
				if (read(in) != 0x0D) break;
				commands.add(String.format("JOIN_BLOCK %02X", id));
				write(out, ACK);
				break;
			}
			case 0x72: {
				int id = read(in);
				if (read(in) != 0x0D) break;
				commands.add(String.format("VERSION %02X", id));
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				r.write(new byte[] { 0x4C, 0x26, (byte) id, (byte) (pid >> 8), (byte) pid });
				r.write(version.getBytes(StandardCharsets.ISO_8859_1));
				r.write(0x0D);
				write(out, r.toByteArray());
				break;
			}
			case 0x6B: {
				byte[] head = readFully(in, 6);
				int len = (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
				byte[] bytes = readFully(in, len);
				byte[] chk = readFully(in, 4);
				read(in); // 0D
				long sum = 0;
				for (byte x : head) sum += x & 0xFF;
				for (byte x : bytes) sum += x & 0xFF;
				long sent = (chk[0] & 0xFFL) | (chk[1] & 0xFFL) << 8 | (chk[2] & 0xFFL) << 16 | (chk[3] & 0xFFL) << 24;
				String address = String.format("%02X%02X%02X%02X", head[2], head[3], head[4], head[5]);
				boolean ok = joined && sum == sent;
				commands.add("DATA " + address + (ok ? "" : " NAK"));
				if (ok) {
					data.put(address, bytes);
					bad.remove(address);
				} else {
					bad.add(address);
				}
				write(out, concat(ETX, ok ? ACK : NAK));
				break;
			}
			case 0x6C:
				if (read(in) != 0x0D) break;
				commands.add("END");
				passed = joined && bad.isEmpty() && !data.isEmpty();
				write(out, concat(passed ? ACK : NAK, new byte[] { 0x0D }));
				if (passed) return;
				break;
			case 0x70:
			case 0x71:
				if (read(in) != 0x0D) break;
				commands.add(cmd == 0x70 ? "START_APP" : "START_APP_AND_DELETE");
				if (cmd == 0x71) {
					synchronized (device) {
						device.values.putAll(device.defaults);
					}
				}
				return;
			case 0x80:
				if (read(in) == 0x0D) commands.add("SUBSYS1_BEGIN");
				break;
			case 0x81:
				if (read(in) == 0x0D) subsys(out);
				break;
			}
		}
	}

	// ------------------------------------------------------------------ 2D

	private void menu(InputStream in, OutputStream out) throws IOException {
		commands.add("2D_RESET");
		while (true) {
			int b = read(in);
			if (b == 0x1B && in.available() == 0) {
				write(out, "\r\nBOOT MENU  @a upgrade  @b start application\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else if (b == '@') {
				int c = read(in);
				if (c == 'a') receive(in, out);
				if (c == 'b') {
					commands.add("2D_START_APP");
					return;
				}
			}
		}
	}

	/** XModem receiver (CRC), blocks of 128 (SOH) or 1024 (STX) bytes, to EOT. */
	private void receive(InputStream in, OutputStream out) throws IOException {
		commands.add("2D_UPGRADE");
		xmodem.reset();
		int b = -1;
		for (int i = 0; i < 120 && b != 0x01 && b != 0x02; i++) {
			write(out, new byte[] { 'C' });
			b = read(in, 500);
		}
		int expected = 1;
		while (b >= 0 && b != 0x04) {
			if (b == 0x01 || b == 0x02) {
				byte[] block = readFully(in, (b == 0x02 ? 1024 : 128) + 4);
				int n = block[0] & 0xFF;
				int crc = (block[block.length - 2] & 0xFF) << 8 | (block[block.length - 1] & 0xFF);
				if ((n ^ (block[1] & 0xFF)) == 0xFF && crc == crc16(block, 2, block.length - 4)) {
					if (n == (expected & 0xFF)) {
						xmodem.write(block, 2, block.length - 4);
						expected++;
					}
					write(out, new byte[] { 0x06 });
				} else {
					write(out, new byte[] { 0x15 });
				}
			}
			b = read(in, 10000);
		}
		if (b == 0x04) write(out, new byte[] { 0x06 });
		commands.add("2D_RECEIVED " + xmodem.size());
	}

	private static int crc16(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	// ------------------------------------------------------------------ FTP

	/**
	 * Starts the FTP server (FtpReceiver) on 127.0.0.1 from "port[:user:password]", user anonymous
	 * by default.
	 */
	public synchronized void startFtp(String spec) throws Exception {
		String[] p = (spec + ":anonymous:anonymous").split(":");
		ftp = new FtpReceiver(this, Integer.parseInt(p[0]), p[1], p[2]);
	}

	/** Keeps a file uploaded by FTP. */
	void uploaded(String name, byte[] content) {
		ftpFiles.put(name, content);
		commands.add("FTP " + name);
	}

	/** The FTP session ended: "$P" to the TCP session of the last boot when all went well, else "$F". */
	void ftpEnded() throws IOException {
		boolean full = !ftpFiles.isEmpty();
		for (byte[] b : ftpFiles.values()) full &= b.length > 0;
		byte[] report = (passed && full ? "$P\r" : "$F\r").getBytes(StandardCharsets.ISO_8859_1);
		OutputStream out = reportOut;
		if (out != null) write(out, report);
		if (remote) {
			remote = false;
			long ended = System.currentTimeMillis();
			StandInDevice.daemon(() -> {
				while ((lastSessionTime < ended || System.currentTimeMillis() - lastSessionTime < 1000)
						&& System.currentTimeMillis() - ended < 60000) Thread.sleep(50);
				write(lastSession.getOutputStream(), report);
			});
		}
	}

	synchronized void close() {
		if (ftp != null) ftp.stop();
	}

	// ------------------------------------------------------------------ bytes

	private static void write(OutputStream out, byte[] b) throws IOException {
		synchronized (out) {
			out.write(b);
			out.flush();
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new IOException("link closed");
		return b;
	}

	/** The next byte within ms milliseconds, or -1. */
	static int read(InputStream in, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		while (in.available() == 0) {
			if (System.currentTimeMillis() > end) return -1;
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				return -1;
			}
		}
		return read(in);
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) read(in);
		return b;
	}
}
