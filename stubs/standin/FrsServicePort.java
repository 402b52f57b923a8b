/*
 * Stand-in for the service port of an FRS scanner (binary protocol) attached to this machine, and
 * for the text-mode S37 download of an HHS scanner. It extends the stand-in scanner
 * (StandInDevice) and is started the same way with "-frs" first:
 *
 *   java -cp <classpath> standin.StandInDevice -frs -def <config xml> [-tcp <port>] [-serial <path>] [-swid <pid>]
 *
 * With a definition of family="FRS" it speaks the service-port protocol: host frames
 * 0x81 len(4, big-endian, = command + 1) command checksum (the two's complement of the byte sum),
 * or the short form 0x01 len(1) command checksum;
 * replies are a single control byte (ACK 06, BEL 07, NAK 15, CAN 18, SYN 16 when the checksum of
 * the frame was wrong) or a data frame 0x02 len(1) data checksum, 0x82 len(4) data checksum for
 * more than 254 data bytes (len counts data + checksum). A lone "i" is answered NAK, other bytes
 * outside a frame are ignored. Its configuration items are the definition's parameters (code =
 * item number in hex, value = the item's bytes in hex); item 7FF8 is the ULE memory.
 * With any other definition it is the text stand-in, plus the HHS S37 download: "D" starts it,
 * each S-record line is answered ACK (NAK on a bad record checksum), "R" ends it with a reset;
 * "$yD" is answered "$>" + the "-swid" value.
 * What it received (S37 records, the SWU file) is kept for the caller to compare.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class FrsServicePort extends StandInDevice {

	public static final byte ACK = 0x06, BEL = 0x07, NAK = 0x15, SYN = 0x16, CAN = 0x18;
	/** Scanner type reported in the version reply (byte 1). */
	public static final byte SCANNER_TYPE = 0x01;
	/** Bytes of tag buffer per configuration group reply. */
	public static final int GROUP_SIZE = 32;
	public static final int IMAGE_WIDTH = 64, IMAGE_HEIGHT = 48;
	/** Address of the compile-time string in the memory image (given in the version reply). */
	public static final int COMPILE_TIME_ADDRESS = 0x0100;

	protected boolean frs;
	protected String swid;
	protected String serialNumber = "FRS0000001";
	protected String boardSerial = "BRD0000001";
	protected char configurationMarker = 'f';
	protected final long startMillis = System.currentTimeMillis();
	protected final byte[] memory = new byte[0x1000];

	/** Raw replies sent, in order, in place of the answers to the next frames. */
	public final Deque<byte[]> scripted = new ConcurrentLinkedDeque<>();
	/** S37 records received (service port or text download), in order. */
	public final List<String> records = Collections.synchronizedList(new ArrayList<>());
	/** Resets asked by the host. */
	public volatile int resets;

	private final ByteArrayOutputStream swu = new ByteArrayOutputStream();
	private int swuSize = -1;
	private List<byte[]> groups = new ArrayList<>();
	private final List<byte[]> events = new ArrayList<>();
	private final List<String> enhancedEvents = new ArrayList<>();
	private final int[] statistics = new int[4];
	private static final String[] STATISTIC_NAMES = { "Frames received", "Configuration writes", "Resets",
			"Images captured" };
	private boolean downloading = false;

	/** Options as StandInDevice, plus "-swid" (PID an HHS device reports). */
	public static FrsServicePort start(String... args) throws Exception {
		String def = null, serialPath = null, swid = null;
		int port = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "-def": def = args[i + 1]; break;
			case "-tcp": port = Integer.parseInt(args[i + 1]); break;
			case "-serial": serialPath = args[i + 1]; break;
			case "-swid": swid = args[i + 1]; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (def == null || (port < 0 && serialPath == null)) {
			throw new IllegalArgumentException("usage: StandInDevice -frs -def <config xml> [-tcp <port>] [-serial <path>] [-swid <pid>]");
		}
		FrsServicePort device = new FrsServicePort(new File(def));
		device.swid = swid;
		if (port >= 0) device.listen(port);
		if (serialPath != null) device.openSerial(serialPath);
		return device;
	}

	public FrsServicePort(File definition) throws Exception {
		super(definition);
		frs = "FRS".equalsIgnoreCase(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definition)
				.getDocumentElement().getAttribute("family"));
		byte[] compileTime = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.US).format(new Date(startMillis))
				.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(compileTime, 0, memory, COMPILE_TIME_ADDRESS, compileTime.length);
		event(0x01, 0x01, 0x01, "Power up");
	}

	/** The SWU file received so far. */
	public synchronized byte[] getSoftwareUpdate() {
		return swu.toByteArray();
	}

	public synchronized String getValue(String item) {
		return values.get(item);
	}

	// ------------------------------------------------------------------ links

	@Override
	protected void session(InputStream in, OutputStream out, boolean tcp) throws IOException {
		if (!frs) {
			super.session(in, out, tcp);
			return;
		}
		DataInputStream din = new DataInputStream(new BufferedInputStream(in));
		boolean first = true, ignore = false;
		int b;
		while ((b = din.read()) >= 0) {
			// a TCP peer opening a TLS handshake gets no answer, as a plain device would
			if (first && tcp && b == 0x16) ignore = true;
			first = false;
			if (ignore) continue;
			if (b == 'i') {
				out.write(NAK);
				out.flush();
				continue;
			}
			if (b != 0x81 && b != 0x01) continue;
			byte[] len = new byte[b == 0x81 ? 4 : 1];
			din.readFully(len);
			int n = len.length == 1 ? len[0] & 0xFF : ByteBuffer.wrap(len).getInt();
			if (n < 1 || n > 0x100000) continue;
			byte[] body = new byte[n];
			din.readFully(body);
			int sum = b + sum(len) + sum(body);
			byte[] reply;
			synchronized (this) {
				statistics[0]++;
				if (!scripted.isEmpty()) {
					reply = scripted.poll();
				} else if ((sum & 0xFF) != 0) {
					reply = new byte[] { SYN };
				} else {
					reply = answer(Arrays.copyOf(body, n - 1));
				}
			}
			out.write(reply);
			out.flush();
		}
	}

	/** The text protocol of StandInDevice, with the HHS S37 download added. */
	@Override
	protected synchronized String reply(String cmd, InputStream in, OutputStream out, boolean tcp) throws IOException {
		if (downloading && cmd.startsWith("S")) {
			records.add(cmd);
			out.write(validRecord(cmd) ? ACK : NAK);
			out.flush();
			return null;
		}
		if (cmd.equals("D") || (downloading && cmd.equals("R"))) {
			downloading = cmd.equals("D");
			if (!downloading) resets++;
			return null;
		}
		return cmd.equals("$yD") && swid != null ? OK + swid : answer(cmd);
	}

	private static int sum(byte[] bytes) {
		int s = 0;
		for (byte x : bytes) s += x & 0xFF;
		return s;
	}

	/** A data reply: 0x02 frame up to 254 data bytes, 0x82 frame beyond. */
	static byte[] data(byte[] d) {
		ByteBuffer bb;
		if (d.length + 1 <= 0xFF) {
			bb = ByteBuffer.allocate(d.length + 3).put((byte) 0x02).put((byte) (d.length + 1));
		} else {
			bb = ByteBuffer.allocate(d.length + 6).put((byte) 0x82).putInt(d.length + 1);
		}
		bb.put(d);
		byte[] frame = bb.array();
		frame[frame.length - 1] = (byte) -sum(Arrays.copyOf(frame, frame.length - 1));
		return frame;
	}

	private static byte[] ctl(byte c) {
		return new byte[] { c };
	}

	private static boolean starts(byte[] cmd, int... prefix) {
		if (cmd.length < prefix.length) return false;
		for (int i = 0; i < prefix.length; i++) {
			if ((cmd[i] & 0xFF) != prefix[i]) return false;
		}
		return true;
	}

	private static String hex(byte[] b, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	// ------------------------------------------------------------------ commands

	/** The reply bytes to one service-port command. */
	protected byte[] answer(byte[] cmd) {
		if (starts(cmd, 0, 8) && cmd.length == 2) return data(new byte[] { (byte) configurationMarker });
		if (starts(cmd, 0, 9, 2)) return ctl(ACK);
		if (starts(cmd, 0, 16) && cmd.length >= 4) return writeItem(hex(cmd, 2, 4), Arrays.copyOfRange(cmd, 4, cmd.length));
		if (starts(cmd, 0, 17) && cmd.length == 4) return readItem(hex(cmd, 2, 4));
		if (starts(cmd, 0, 18)) return ctl(ACK);
		if (starts(cmd, 0, 20)) return ctl(ACK);
		if (starts(cmd, 0, 26)) {
			resets++;
			statistics[2]++;
			event(0x01, 0x02, 0x01, "Reset by host");
			return ctl(ACK);
		}
		if (starts(cmd, 0, 0x24)) {
			events.clear();
			enhancedEvents.clear();
			Arrays.fill(statistics, 0);
			return ctl(ACK);
		}
		if (starts(cmd, 0, 44) && cmd.length == 3) return eventEntry(cmd[2] & 0xFF);
		if (starts(cmd, 2, 44) && cmd.length == 3) {
			int n = cmd[2] & 0xFF;
			return n < enhancedEvents.size() ? data(enhancedEvents.get(n).getBytes(StandardCharsets.US_ASCII)) : ctl(BEL);
		}
		if (starts(cmd, 1, 0x1B)) return data(version());
		if (starts(cmd, 1, 0x1C)) return data(identification());
		if (starts(cmd, 1, 49, 0)) return data(new byte[] { 0, (byte) statistics.length });
		if (starts(cmd, 1, 49, 1) && cmd.length == 5) return statistic(((cmd[3] & 0xFF) << 8) | (cmd[4] & 0xFF));
		if (starts(cmd, 1, 50) && cmd.length == 8) {
			int addr = ByteBuffer.wrap(cmd, 2, 4).getInt();
			int len = ((cmd[6] & 0xFF) << 8) | (cmd[7] & 0xFF);
			if (addr < 0 || addr + len > memory.length) return ctl(NAK);
			return data(Arrays.copyOfRange(memory, addr, addr + len));
		}
		if (starts(cmd, 1, 70)) {
			groups = configurationGroups();
			return nextGroup(1);
		}
		if (starts(cmd, 2, 70)) return nextGroup(2);
		if (starts(cmd, 2, 64) && cmd.length == 3) {
			switch (cmd[2]) {
			case 2: return data(padded(serialNumber));
			case 4: return data(padded(name));
			case 6: return data(padded(boardSerial));
			case 8: return data(padded("FRS-" + String.format("%02X", SCANNER_TYPE)));
			default: return ctl(NAK);
			}
		}
		if (starts(cmd, 2, 0x91) && cmd.length >= 4) return image(cmd[3] & 0xFF);
		if (starts(cmd, 6, 0, 0)) {
			String line = new String(cmd, 3, cmd.length - 3, StandardCharsets.US_ASCII);
			records.add(line);
			return ctl(validRecord(line) ? ACK : NAK);
		}
		if (starts(cmd, 6, 16, 0) && cmd.length == 7) {
			swu.reset();
			swuSize = ByteBuffer.wrap(cmd, 3, 4).getInt();
			return ctl(ACK);
		}
		if (starts(cmd, 6, 16, 1)) {
			if (swuSize < 0 || swu.size() + cmd.length - 3 > swuSize) return ctl(NAK);
			swu.write(cmd, 3, cmd.length - 3);
			return ctl(ACK);
		}
		if (starts(cmd, 6, 16, 2)) {
			boolean complete = swuSize >= 0 && swu.size() == swuSize;
			if (complete) event(0x06, 0x10, 0x00, "Software update installed");
			return data(new byte[] { (byte) (complete ? 0 : 2) });
		}
		if (starts(cmd, 0x15, 1, 0)) return ctl(ACK);
		return ctl(NAK);
	}

	private byte[] writeItem(String item, byte[] value) {
		if (item.equals("7FF8")) {
			// ULE write: address (2 bytes), length (2 bytes), that many bytes
			if (value.length < 4) return ctl(NAK);
			int addr = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
			int len = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
			if (len != value.length - 4 || addr + len > ule.length) return ctl(NAK);
			System.arraycopy(value, 4, ule, addr, len);
		} else if (values.containsKey(item)) {
			values.put(item, hex(value, 0, value.length));
		} else {
			return ctl(NAK);
		}
		configurationMarker = 'S';
		statistics[1]++;
		event(0x02, 0x01, 0x01, "Item " + item + " written");
		return ctl(ACK);
	}

	private byte[] readItem(String item) {
		if (item.equals("7FF8")) {
			// ULE memory: 8-byte header "ULE2" + length (script + 2) + 0A0A, then the script
			if (ule[0] != 'U') return data("ULE2\0\002\n\n".getBytes(StandardCharsets.ISO_8859_1));
			int len = ((ule[4] & 0xFF) << 8) | (ule[5] & 0xFF);
			return data(Arrays.copyOf(ule, Math.min(ule.length, 6 + len)));
		}
		String v = values.get(item);
		return v == null ? ctl(NAK) : data(bytes(v));
	}

	/** Tag buffer of all items: item number (bit 15 set + size byte unless the value has 1 byte), value. */
	private List<byte[]> configurationGroups() {
		List<byte[]> list = new ArrayList<>();
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (!e.getKey().matches("[0-9A-Fa-f]{4}")) continue;
			byte[] value = bytes(e.getValue());
			int item = Integer.parseInt(e.getKey(), 16);
			ByteArrayOutputStream tag = new ByteArrayOutputStream();
			if (value.length == 1) {
				tag.write(item >> 8);
				tag.write(item);
			} else {
				tag.write((item >> 8) | 0x80);
				tag.write(item);
				tag.write(value.length);
			}
			tag.write(value, 0, value.length);
			if (group.size() > 0 && group.size() + tag.size() > GROUP_SIZE) {
				list.add(group.toByteArray());
				group.reset();
			}
			group.write(tag.toByteArray(), 0, tag.size());
		}
		if (group.size() > 0) list.add(group.toByteArray());
		return list;
	}

	/** The next group after the echoed command code; the code alone when no group is left. */
	private byte[] nextGroup(int first) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(first);
		reply.write(70);
		if (!groups.isEmpty()) {
			byte[] g = groups.remove(0);
			reply.write(g, 0, g.length);
		}
		return data(reply.toByteArray());
	}

	private static byte[] padded(String s) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 20);
	}

	private static byte[] ascii(String s, int len) {
		byte[] b = new byte[len];
		Arrays.fill(b, (byte) ' ');
		byte[] a = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(a, 0, b, 0, Math.min(len, a.length));
		return b;
	}

	private String interfaceValue() {
		String v = values.get("0001");
		return v == null ? "0000" : v;
	}

	/** 56 bytes: type, host/scale interface hardware, application code (the release), ... */
	private byte[] version() {
		ByteBuffer bb = ByteBuffer.allocate(56);
		bb.put((byte) 0).put(SCANNER_TYPE);
		bb.put(new byte[] { 0, 1 });
		bb.put(new byte[] { 0, 0 });
		bb.put(ascii(release, 10));
		bb.put(ascii("COMET-0100", 10));
		bb.put(new byte[] { 0, 3 });
		bb.put(bytes(interfaceValue()), 0, 2);
		bb.put(new byte[] { 0, (byte) 0xFF });
		bb.put(ascii("0100", 4));
		bb.putInt(0x00000000);
		bb.putInt(COMPILE_TIME_ADDRESS);
		bb.put(new byte[] { 0x12, 0x34 });
		bb.put(ascii("R9901", 5));
		return bb.array();
	}

	/** 01 02 record 03 02 record ... 03 04; each record an identifier letter and its text. */
	private byte[] identification() {
		String configId = new String(bytes(values.getOrDefault("0060", "")), StandardCharsets.US_ASCII);
		String[] ids = { "A" + release, "C" + configId, "H" + String.format("%02X", SCANNER_TYPE),
				"I" + interfaceValue(), "M" + name, "S" + serialNumber, "m" + boardSerial };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		for (int i = 0; i < ids.length; i++) {
			out.write(2);
			out.write(ids[i].getBytes(StandardCharsets.US_ASCII), 0, ids[i].length());
			out.write(3);
		}
		out.write(4);
		return out.toByteArray();
	}

	/** Adds one entry to the event log and the enhanced event log. */
	private void event(int type, int module, int code, String text) {
		int hours = (int) ((System.currentTimeMillis() - startMillis) / 3600000L);
		int count = 1;
		for (byte[] e : events) {
			if (e[0] == type && e[1] == module && e[2] == code) count++;
		}
		// type, module, code, event data (4), additional data (4), hours (2), count
		ByteBuffer bb = ByteBuffer.allocate(14);
		bb.put((byte) type).put((byte) module).put((byte) code).putInt(events.size()).putInt(0)
				.putShort((short) hours).put((byte) count);
		events.add(bb.array());
		enhancedEvents.add(String.format("%06d %02X-%02X-%02X %s\n", hours, type, module, code, text));
	}

	private byte[] eventEntry(int n) {
		return n < events.size() ? data(events.get(n)) : ctl(BEL);
	}

	/** index (2), id (2), value (4), description, NUL. */
	private byte[] statistic(int index) {
		if (index >= statistics.length) return ctl(BEL);
		byte[] text = STATISTIC_NAMES[index].getBytes(StandardCharsets.US_ASCII);
		ByteBuffer bb = ByteBuffer.allocate(9 + text.length);
		bb.putShort((short) index).putShort((short) (0x100 + index)).putInt(statistics[index]).put(text).put((byte) 0);
		return data(bb.array());
	}

	/** A test picture (stripes over a gradient) in the asked format: 00 raw 8-bit pixels, 01 BMP, 02 JPEG, 03 TIFF, 04 PNG. */
	private byte[] image(int format) {
		String[] types = { null, "bmp", "jpeg", "tiff", "png" };
		if (format >= types.length) return ctl(CAN);
		statistics[3]++;
		BufferedImage img = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		byte[] pixels = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
		for (int y = 0; y < IMAGE_HEIGHT; y++) {
			for (int x = 0; x < IMAGE_WIDTH; x++) {
				boolean bar = y > 8 && y < 40 && ((x / 3 + statistics[3]) % 3 == 0);
				pixels[y * IMAGE_WIDTH + x] = (byte) (bar ? 0 : 128 + 2 * x);
			}
		}
		if (format == 0) return data(pixels);
		img.getRaster().setDataElements(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, pixels);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, types[format], out);
			return data(out.toByteArray());
		} catch (IOException ex) {
			return ctl(CAN);
		}
	}

	/** An S-record line: "S", type, count, then count bytes whose last is the ones' complement of the sum. */
	static boolean validRecord(String line) {
		try {
			if (line.length() < 4 || line.charAt(0) != 'S') return false;
			byte[] b = bytes(line.substring(2));
			if (b.length != (b[0] & 0xFF) + 1) return false;
			return (sum(b) & 0xFF) == 0xFF;
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
