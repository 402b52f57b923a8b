/*
 * Stand-in for the audio (jingle) store of a scanner: the part of the stand-in device
 * (StandInDevice, museo family) that answers the audio commands and keeps the files it receives.
 *
 * "$JE..." (also "$JECR") erases the stored files; "$JM" + slot (hex) selects where the next file
 * goes; "$JL" opens a transfer that is stored, "$JH" one that is only heard; "$JC" lists the
 * stored files ("$>" + "slot name size" entries separated by ";").
 * A transfer is a series of "$JW" packets: "$JW" + hex of [length, id, type, payload..., checksum
 * high, low] + CR, where length = payload + 4, type 0 = file name, 1 = WAV header, 2 = WAV data,
 * 3 = end, id 0 for the name and then 1, 0, 1, ... and checksum = 0x10000 - byte sum of length, id,
 * type and payload. Each packet is answered "$>" 06 id (ACK) or "$>" 15 id code (NAK); codes: 02
 * not a RIFF/WAVE file, 07 checksum, 08 package id, 09 package type, 0A package length, 0B file
 * name length. The caller ends each reply with CR.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class AudioStore {

	/** Stored files by slot: the name sent and the bytes received (header and data). */
	public final Map<Integer, String> names = new TreeMap<>();
	public final Map<Integer, byte[]> files = new TreeMap<>();

	private int slot = 0;
	private boolean open, keep;
	private int expectedId;
	private String name;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public synchronized String answer(String cmd) {
		if (cmd.startsWith("$JW")) return open ? packet(cmd.substring(3)) : "?";
		if (cmd.startsWith("$JE")) {
			names.clear();
			files.clear();
			return StandInDevice.OK;
		}
		if (cmd.startsWith("$JM")) {
			try {
				slot = Integer.parseInt(cmd.substring(3), 16);
				return StandInDevice.OK;
			} catch (NumberFormatException ex) {
				return "?";
			}
		}
		if (cmd.equals("$JL") || cmd.equals("$JH")) {
			open = true;
			keep = cmd.equals("$JL");
			expectedId = 0;
			name = null;
			received.reset();
			return StandInDevice.OK;
		}
		if (cmd.equals("$JC")) {
			StringBuilder sb = new StringBuilder(StandInDevice.OK);
			for (Integer i : names.keySet()) {
				if (sb.length() > 2) sb.append(';');
				sb.append(String.format("%02X %s %d", i, names.get(i), files.get(i).length));
			}
			return sb.toString();
		}
		return "?";
	}

	private String packet(String hex) {
		byte[] b;
		try {
			if (hex.length() % 2 != 0) throw new NumberFormatException();
			b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		} catch (NumberFormatException ex) {
			return nak(0, 0x0A);
		}
		if (b.length < 5 || (b[0] & 0xFF) != b.length - 1) return nak(b.length > 1 ? b[1] : 0, 0x0A);
		int id = b[1], type = b[2], sum = 0;
		for (int i = 0; i < b.length - 2; i++) sum += b[i] & 0xFF;
		if (((sum + ((b[b.length - 2] & 0xFF) << 8) + (b[b.length - 1] & 0xFF)) & 0xFFFF) != 0) return nak(id, 0x07);
		if (id != expectedId) return nak(id, 0x08);
		if (type < 0 || type > 3 || (type == 0) != (name == null)) return nak(id, 0x09);
		if (type == 0) {
			if (b.length - 5 > 26) return nak(id, 0x0B);
			name = new String(b, 3, b.length - 5, StandardCharsets.ISO_8859_1);
		} else if (type < 3) {
			received.write(b, 3, b.length - 5);
		} else {
			byte[] wav = received.toByteArray();
			if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
					|| !new String(wav, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return nak(id, 0x02);
			open = false;
			if (keep) {
				names.put(slot, name);
				files.put(slot, wav);
				System.out.println("stand-in: audio file " + name + " (" + wav.length + " bytes) stored in slot " + slot);
			}
		}
		expectedId = id ^ 1;
		return StandInDevice.OK + (char) 0x06 + (char) id;
	}

	private static String nak(int id, int code) {
		return StandInDevice.OK + (char) 0x15 + (char) (id & 0xFF) + (char) code;
	}
}
