/*
 * Stand-in for a barcode scanner attached to this machine. It is a plain program that lets the
 * project's code run without a device: it builds its parameter table from one of the shipped
 * device definitions (config*.xml) and answers the text protocol the code speaks, over TCP on
 * 127.0.0.1 and/or over a serial line given as a path (for example one end of a socat pty pair).
 *
 *   java -cp <classpath> standin.StandInDevice -def <config xml> [-tcp <port>] [-serial <path>] [-id <text>]
 *        [-ftp <port>[:<user>:<password>]] [-image <port>] [-addp <udp port>] [-search <udp port>]
 *
 * Families, taken from the definition: museo (type="museo"; service mode "$S"/"$s", "$a", "$c",
 * "$C", "$As"/"$AS", "$AE", "$M", "$hA"/"$hU"/"$hN", "$HA", "$u"/"$U", "$yF"/"$YF", "$!", "$R",
 * "$r02"), 2D ("$?@READ" + codes, "$+" code value ... "$-", "$+$*") and linear memory map
 * (type="LINEAR"; "$+ZZ0$-" answered with "$+ZZ1" + hex bytes + "$-"). All answer "$+$!" with the
 * identification. Written values are kept (in memory) and read back.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInDevice {

	public static final String OK = "$>";
	public static final String NOT_DEFINED = "____PARAM_NOT_DEFINED_____";

	protected String name;
	protected String release;
	protected boolean museo;
	protected boolean oem;
	/** Reply to "$+$!". */
	protected String identification;

	/** Values the device holds, by command code (code + post code), in definition order. */
	protected final Map<String, String> values = new LinkedHashMap<>();
	protected final Map<String, String> defaults = new LinkedHashMap<>();
	protected final Map<String, String> codeByName = new HashMap<>();
	protected final Map<String, String> typeByName = new HashMap<>();
	/** Codes longest first, so "$C" + code + value finds the longest matching code. */
	protected final List<String> codes = new ArrayList<>();
	protected final Set<String> interfaces = new HashSet<>();
	protected Element memoryMap;

	protected boolean serviceMode = false;
	protected String activeInterface = "05";
	protected String usbInterface = "47";
	protected String uartInterface = "05";
	protected String configId = "0001";
	protected final byte[] ule = new byte[4096];
	public final BootLoader boot = new BootLoader(this);
	public final AudioStore audio = new AudioStore();
	public final ImageSender image = new ImageSender(this);
	public final DespEngine desp = new DespEngine(image);

	private ServerSocket server;
	private RandomAccessFile serial;
	private final List<Socket> sockets = new ArrayList<>();
	private DiscoveryAnswer discovery;
	private SearchAnswer search;

	public static void main(String[] args) throws Exception {
		StandInDevice device = start(args);
		System.out.println("stand-in " + device.name + " " + device.release
				+ (device.server != null ? " on TCP 127.0.0.1:" + device.getTcpPort() : "")
				+ (device.serial != null ? " on serial" : ""));
		Thread.currentThread().join();
	}

	/**
	 * Builds the device from "-def", then listens on "-tcp" (0 = any free port) and opens
	 * "-serial"; "-id" replaces the identification text; "-addp" answers discovery on that UDP port,
	 * "-search" the "MSGID=Search" message on that UDP port (the program sends it to 50555).
	 * "-frs" first: FrsServicePort instead.
	 */
	public static StandInDevice start(String... args) throws Exception {
		if (args.length > 0 && args[0].equals("-frs")) return FrsServicePort.start(Arrays.copyOfRange(args, 1, args.length));
		String def = null, id = null, serialPath = null, ftp = null;
		int port = -1, image = -1, addp = -1, search = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "-def": def = args[i + 1]; break;
			case "-tcp": port = Integer.parseInt(args[i + 1]); break;
			case "-serial": serialPath = args[i + 1]; break;
			case "-id": id = args[i + 1]; break;
			case "-ftp": ftp = args[i + 1]; break;
			case "-image": image = Integer.parseInt(args[i + 1]); break;
			case "-addp": addp = Integer.parseInt(args[i + 1]); break;
			case "-search": search = Integer.parseInt(args[i + 1]); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (def == null || (port < 0 && serialPath == null)) {
			throw new IllegalArgumentException("usage: StandInDevice -def <config xml> [-tcp <port>] [-serial <path>] [-id <text>]");
		}
		StandInDevice device = new StandInDevice(new File(def));
		if (id != null) device.identification = id;
		if (port >= 0) device.listen(port);
		if (serialPath != null) device.openSerial(serialPath);
		if (ftp != null) device.boot.startFtp(ftp);
		if (image >= 0) device.image.listen(image);
		if (addp >= 0) device.discovery = new DiscoveryAnswer(device.name, addp);
		if (search >= 0) device.search = new SearchAnswer(device.name, search);
		return device;
	}

	public StandInDevice(File definition) throws Exception {
		Element dev = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definition).getDocumentElement();
		name = dev.getAttribute("name");
		release = dev.getAttribute("releaseSW");
		museo = "museo".equalsIgnoreCase(dev.getAttribute("type"));
		oem = "OEMSCANENGINE".equalsIgnoreCase(dev.getAttribute("Family"));
		identification = "<device name=\"" + name + "\" model=\"\" version=\"1.0\" sw_release=\"" + release
				+ "\" sw_name=\"" + name + " " + release + "\">";
		Map<String, String> codeTable = new HashMap<>();
		for (Element table : elements(dev, "codeTable")) {
			for (Element e : elements(table, "element")) codeTable.put(e.getAttribute("name"), e.getTextContent());
		}
		for (Element p : elements(dev, "parameter")) addParameter(p, codeTable, initialValue(p));
		for (Element m : elements(dev, "multiParameter")) {
			StringBuilder v = new StringBuilder();
			for (Element s : elements(m, "singleParameter")) v.append(initialValue(s));
			addParameter(m, codeTable, v.toString());
		}
		codes.sort(Comparator.comparingInt(String::length).reversed());
		for (Element i : elements(dev, "interface")) interfaces.add(i.getTextContent().trim().toUpperCase());
		List<Element> maps = elements(dev, "memoryMap");
		memoryMap = maps.isEmpty() ? null : maps.get(0);
		values.putAll(defaults);
		Arrays.fill(ule, (byte) 0xFF);
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	private static String initialValue(Element p) throws Exception {
		String encoded = p.getAttribute("valueEncoded");
		return encoded.isEmpty() ? p.getAttribute("value") : URLDecoder.decode(encoded, "UTF-8");
	}

	private void addParameter(Element p, Map<String, String> codeTable, String value) {
		String code = p.getAttribute("code");
		if (code.isEmpty()) return;
		if (p.hasAttribute("postCode")) {
			String post = codeTable.get(p.getAttribute("postCode"));
			code += post == null ? "" : post;
		}
		if (!defaults.containsKey(code)) codes.add(code);
		defaults.put(code, value);
		codeByName.put(p.getAttribute("name"), code);
		typeByName.put(p.getAttribute("name"), p.getAttribute("type"));
	}

	// ------------------------------------------------------------------ links

	public void listen(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				Socket s = server.accept();
				synchronized (sockets) { sockets.add(s); }
				boot.connected(s);
				daemon(() -> session(s.getInputStream(), s.getOutputStream(), true));
			}
		});
	}

	public int getTcpPort() {
		return server.getLocalPort();
	}

	/** The serial side is the path opened as a plain file (for a pty, the peer of the program's end). */
	public void openSerial(String path) throws IOException {
		// The path is opened as a plain file, so no baud rate, parity or other line settings are
		// applied here, and whatever the program sets on its end is never checked, while a real
		// serial scanner answers only at matching settings.
		serial = new RandomAccessFile(path, "rw");
		InputStream in = new FileInputStream(serial.getFD());
		OutputStream out = new FileOutputStream(serial.getFD());
		daemon(() -> session(in, out, false));
	}

	public void close() throws IOException {
		if (server != null) server.close();
		synchronized (sockets) {
			for (Socket s : sockets) s.close();
		}
		if (serial != null) serial.close();
		if (discovery != null) discovery.close();
		if (search != null) search.close();
		boot.close();
		image.close();
	}

	protected interface Task {
		void run() throws Exception;
	}

	protected static void daemon(Task task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (Exception ex) {
				// the link was closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Reads command lines (ended by CR or LF) and writes each reply followed by CR. A TCP peer
	 * whose first byte opens a TLS handshake gets no answer at all, as a plain device would.
	 */
	protected void session(InputStream in, OutputStream out, boolean tcp) throws IOException {
		StringBuilder line = new StringBuilder();
		boolean first = true, ignore = false;
		int b;
		while ((b = in.read()) >= 0) {
			if (first && tcp && b == 0x16) ignore = true;
			first = false;
			if (ignore) continue;
			if (oem && b == 0x02 && line.length() == 0) {
				desp.frame(in, out);
				continue;
			}
			if (b != '\r' && b != '\n') {
				line.append((char) b);
			} else if (line.length() > 0) {
				String reply = reply(line.toString(), in, out, tcp);
				line.setLength(0);
				if (reply != null) {
					out.write((reply + "\r").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
		}
	}

	/** The reply to a command line, or null when there is none or the command wrote its own. */
	protected String reply(String cmd, InputStream in, OutputStream out, boolean tcp) throws IOException {
		return boot.take(cmd, in, out) || image.take(cmd, in, out, tcp) ? null : answer(cmd);
	}

	// ------------------------------------------------------------------ commands

	/**
	 * The reply to one command line, or null when the device stays silent.
	 */
	protected synchronized String answer(String cmd) {
		if (cmd.chars().anyMatch(c -> c < 0x20 && c != 0x03)) return null; // binary bytes, not a command (ETX ends a string value)
		if (cmd.startsWith("$+") || cmd.equals("$-")) return frame(cmd);
		if (cmd.startsWith("$?@READ")) return read(cmd.substring(7));
		if (museo && cmd.startsWith("$J")) return audio.answer(cmd);
		return museo ? museo(cmd) : null;
	}

	/** "$+ ... $-": identification, memory map, restore defaults or writes (not answered). */
	protected String frame(String cmd) {
		String body = cmd.startsWith("$+") ? cmd.substring(2) : cmd;
		if (body.endsWith("$-")) body = body.substring(0, body.length() - 2);
		if (body.equals("$!")) return identification;
		if (memoryMap != null && (body.equals("ZZ0") || body.equals("ZZ3"))) {
			return "$+ZZ" + (body.equals("ZZ0") ? "1" : "4") + dump() + "$-";
		}
		if (body.equals("$*")) {
			values.putAll(defaults);
			return null;
		}
		List<String[]> writes = new ArrayList<>();
		if (parse(body, 0, writes)) {
			for (String[] w : writes) values.put(w[0], w[1]);
		}
		return null;
	}

	/** "$?@READ" + codes: one token code+value per code, in the order asked. */
	protected String read(String codeList) {
		StringBuilder sb = new StringBuilder();
		for (String code : codeList.trim().split(" +")) {
			if (code.isEmpty()) continue;
			String v = values.get(code);
			sb.append(code).append(v == null ? NOT_DEFINED : v).append(' ');
		}
		return sb.toString().trim();
	}

	private String codeAt(String s, int pos) {
		for (String code : codes) {
			if (s.startsWith(code, pos)) return code;
		}
		return null;
	}

	/**
	 * Splits code value code value ... into pairs. Values have no delimiter, so the split must end
	 * on a code or at the end; a value of its default length is tried first, then shorter ones.
	 */
	private boolean parse(String s, int pos, List<String[]> out) {
		if (pos == s.length()) return true;
		for (String code : codes) {
			if (!s.startsWith(code, pos)) continue;
			int start = pos + code.length();
			List<Integer> ends = new ArrayList<>();
			ends.add(start + defaults.get(code).length());
			for (int end = start; end <= s.length(); end++) ends.add(end);
			for (int end : ends) {
				if (end > s.length() || (end < s.length() && codeAt(s, end) == null)) continue;
				out.add(new String[] { code, s.substring(start, end) });
				if (parse(s, end, out)) return true;
				out.remove(out.size() - 1);
			}
		}
		return false;
	}

	/** Museo commands; all but identification, "$S", "$s", "$!" and "$R" need service mode. */
	protected String museo(String cmd) {
		switch (cmd) {
		case "$S": serviceMode = true; return OK;
		case "$s":
		case "$R": serviceMode = false; return OK;
		case "$!": return OK + "610000001 " + name + " " + release;
		}
		if (!serviceMode) return "%";
		switch (cmd) {
		case "$a": return OK + dumpList();
		case "$As":
		case "$AS":
		case "$r02": return OK;
		case "$AE":
		case "$Ae": values.putAll(defaults); return OK;
		case "$hA": return OK + activeInterface;
		case "$hU": return OK + usbInterface;
		case "$hN": return OK + uartInterface;
		case "$yF": return OK + configId;
		case "$u": return OK + uleHex();
		}
		if (cmd.startsWith("$YF")) {
			configId = cmd.substring(3);
			return OK;
		}
		if (cmd.startsWith("$c")) {
			String v = values.get(cmd.substring(2));
			return v == null ? "?" : OK + v;
		}
		if (cmd.startsWith("$C")) {
			String code = codeAt(cmd, 2);
			if (code == null) return "?";
			values.put(code, cmd.substring(2 + code.length()).replaceFirst("\\x03$", ""));
			return OK;
		}
		if (cmd.startsWith("$M")) {
			String iface = cmd.substring(2).toUpperCase();
			if (!iface.equals("00") && !isInterface(iface)) return "%";
			values.putAll(defaults);
			if (!iface.equals("00")) activeInterface = iface;
			return OK;
		}
		if (cmd.startsWith("$HA")) {
			String iface = cmd.substring(3).toUpperCase();
			if (oem && iface.equals("00")) {
				// erase: back to defaults, and service mode has to be entered again
				values.putAll(defaults);
				serviceMode = false;
				return OK;
			}
			if (!isInterface(iface)) return "%";
			activeInterface = iface;
			return OK;
		}
		if (cmd.startsWith("$U")) return writeUle(cmd.substring(2)) ? OK : "%";
		return "?";
	}

	private boolean isInterface(String code) {
		return interfaces.isEmpty() ? code.matches("[0-9A-F]{2}") && !code.equals("00") : interfaces.contains(code);
	}

	private String dumpList() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (sb.length() > 0) sb.append(',');
			sb.append(e.getKey()).append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * ULE memory: 8 header bytes "ULE2" + length (2 bytes, counting the two 0A after it and the
	 * text) + 0A 0A, then the text; "$u" gives header and text in hex followed by "FF".
	 */
	private String uleHex() {
		int n = 8;
		if (new String(ule, 0, 4, StandardCharsets.ISO_8859_1).equals("ULE2")) {
			n = Math.min(ule.length, 6 + (((ule[4] & 0xFF) << 8) | (ule[5] & 0xFF)));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(String.format("%02X", ule[i] & 0xFF));
		return sb.append("FF").toString();
	}

	/** "$U" + address (4 hex) + length (4 hex) + 2*length hex digits. */
	private boolean writeUle(String arg) {
		try {
			int addr = Integer.parseInt(arg.substring(0, 4), 16);
			int len = Integer.parseInt(arg.substring(4, 8), 16);
			String data = arg.substring(8);
			if (data.length() != 2 * len || addr + len > ule.length) return false;
			for (int i = 0; i < len; i++) ule[addr + i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	// ------------------------------------------------------------------ linear memory map

	/**
	 * The memory image built from the values, as the definition's memoryMap/pread elements lay it
	 * out: a masked pread holds its parameter's number in the mask bits; a pread with byteLenght
	 * and dim holds a length-prefixed hex string, one byte per dim, FF after its end. Top-level
	 * preads that name no parameter are the checksum bytes (high byte first): the byte sum of the
	 * rest plus checksum@diff.
	 */
	protected String dump() {
		int[] mem = new int[4096];
		int[] state = { 0, 0 }; // running offset, image size
		List<Integer> checksumBytes = new ArrayList<>();
		for (Node n = memoryMap.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("pread")) {
				encode((Element) n, mem, state, checksumBytes);
			}
		}
		List<Element> chk = elements(memoryMap, "checksum");
		if (!chk.isEmpty()) {
			long sum = chk.get(0).getAttribute("diff").isEmpty() ? 0 : Integer.parseInt(chk.get(0).getAttribute("diff"));
			for (int i = 0; i < state[1]; i++) {
				if (!checksumBytes.contains(i)) sum += mem[i];
			}
			for (int k = checksumBytes.size() - 1; k >= 0; k--, sum >>= 8) mem[checksumBytes.get(k)] = (int) (sum & 0xFF);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < state[1]; i++) sb.append(String.format("%02X", mem[i]));
		return sb.toString();
	}

	private void encode(Element p, int[] mem, int[] state, List<Integer> checksumBytes) {
		String offset = p.getAttribute("offset");
		String d = p.getAttribute("d");
		int at = offset.isEmpty() ? state[0] + (d.isEmpty() ? 0 : Integer.parseInt(d)) : Integer.parseInt(offset);
		state[0] = at;
		String pname = p.getAttribute("name");
		String code = codeByName.get(pname);
		String value = code == null ? null : values.get(code);
		if (!p.getAttribute("mask").isEmpty()) {
			state[1] = Math.max(state[1], at + 1);
			if (value == null) {
				checksumBytes.add(at);
				return;
			}
			int mask = Integer.parseInt(p.getAttribute("mask"), 16);
			int shift = p.getAttribute("shift").isEmpty() ? Integer.numberOfTrailingZeros(mask) : Integer.parseInt(p.getAttribute("shift"));
			int number = number(value, "char".equalsIgnoreCase(typeByName.get(pname)) ? 16 : 10);
			mem[at] |= (number << shift) & mask;
			return;
		}
		int dim = Integer.parseInt(p.getAttribute("dim"));
		int count = Integer.parseInt(p.getAttribute("byteLenght")) / dim;
		String hex = value == null ? "" : withoutLength(value);
		for (int i = 0; i < count; i++) {
			mem[at + i * dim] = 2 * i + 2 <= hex.length() ? Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) : 0xFF;
		}
		state[0] = at + (count - 1) * dim;
		state[1] = Math.max(state[1], state[0] + 1);
	}

	private static int number(String value, int radix) {
		try {
			return Integer.parseInt(value.trim(), radix);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** A string value is its byte count (some digits) followed by the bytes in hex. */
	private static String withoutLength(String value) {
		for (int digits = 1; digits <= 4 && digits <= value.length(); digits++) {
			if (number(value.substring(0, digits), 10) * 2 + digits == value.length()) return value.substring(digits);
		}
		return value;
	}
}
