/*
 * Holds one block of a firmware image and decides, from the device's reply to a version query,
 * whether that block can be skipped. The download loops in UpgradeFirmwareLinear and
 * UpgradeFirmwareHid read the block's id, PID, version and frames through the getters. They call
 * isInstalled only after joining the block. Only checkPID and isSelected are public; the other
 * fields are set from within the package.
 */
package legacy.smart.hhr.upfirmware;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

/**
 * One labelled part of a linear firmware image (a &lt;page&gt; of the .dfw, see FirmwareData):
 * block id, label, PID and version of the part, and its data frames. Each frame is
 * {address, data}: 8 hex digits of address and the hex data, sent as one DATA frame.
 * isSelected and checkPID are set by the caller before a 1D-1.1 / 1D-1.2 download.
 */
public class FirmwarePage {

	/**
	 * Public and mutable. When false, isInstalled does not compare the device's block PID with
	 * pid.
	 */
	public boolean checkPID = true;
	public boolean isSelected = true;

	String id;
	String labelBlock;
	String pid;
	String version;
	String developer_only;
	/**
	 * Each element is {address, data}. The download loops send frame[0] as the address and
	 * frame[1] as the data, and count one progress step per element.
	 */
	List<String[]> frames = new ArrayList<String[]>();

	public String getId() {
		return id;
	}

	public String getLabelBlock() {
		return labelBlock;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * Block version as decimal digits, e.g. "101".
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * "true" or "false".
	 */
	public String getDeveloper_only() {
		return developer_only;
	}

	public List<String[]> getFrames() {
		return frames;
	}

	/**
	 * Reads the device's reply to VERSION for this block: 4C 26 id pidHi pidLo, then the block
	 * version as ASCII digits. With checkPID a block PID other than this page's is refused.
	 * Returns true when versionControl is on and the device already holds this version.
	 */
	public boolean isInstalled(byte[] versionReply, boolean versionControl) throws SmartException {
		// i stays -1 until the first 4C 26 pair is found. The k + 4 bound keeps the two PID bytes
		// read below inside the array. A null reply leaves i at -1, which is reported as a PID
		// read failure.
		int i = -1;
		for (int k = 0; versionReply != null && k + 4 < versionReply.length && i < 0; k++) {
			if (versionReply[k] == 0x4C && versionReply[k + 1] == 0x26) {
				i = k;
			}
		}
		if (i < 0) {
			throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL") + " - " + labelBlock);
		}
		// Formatting a byte with %02X prints its unsigned value, so the bytes 66 0C give "0x660C".
		// That is the same form as pid, which is compared ignoring case.
		String blockPid = String.format("0x%02X%02X", versionReply[i + 3], versionReply[i + 4]);
		StringBuilder deviceVersion = new StringBuilder();
		// Collects the digits right after the PID and stops at the first non-digit, so 31 30 31 0D
		// gives "101". When no digit follows, the version stays empty.
		for (int j = i + 5; j < versionReply.length && versionReply[j] >= '0' && versionReply[j] <= '9'; j++) {
			deviceVersion.append((char) versionReply[j]);
		}
		// Runs whether or not versionControl is set, so a wrong PID fails the block even when
		// versions are not compared.
		if (checkPID && !blockPid.equalsIgnoreCase(pid)) {
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + labelBlock + " "
					+ LRes.getString("PID_LABEL") + " " + blockPid);
		}
		return versionControl && deviceVersion.toString().equals(version);
	}

	@Override
	public String toString() {
		return labelBlock + " id " + id + " pid " + pid + " version " + version + ", " + frames.size() + " blocks";
	}
}
