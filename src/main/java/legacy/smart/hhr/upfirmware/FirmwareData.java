/*
 * Loads and checks one firmware file and turns it into what the upgrade code reads: header
 * strings, flags and FirmwarePage lists with their address and data frames. The constructor does
 * all the work. A .dfx is first unpacked by DFXReader, then the .dfw is parsed and its digest
 * checked before any value is taken. Required elements are then enforced and pages read with
 * defaults from pid and release. The public send flags can be changed afterwards; getPagesToSend
 * and the counters read them at call time.
 */
package legacy.smart.hhr.upfirmware;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Firmware file read for an upgrade: a .dfw, or a .dfx (zip read by DFXReader whose manifest
 * names the .dfw and optional image.bin / backup.bin / .s37 / jingles).
 *
 * <p>.dfw layout (XML, UTF-8). The root element name is free and carries no attributes, since
 * XMLMD5 does not cover the root's attributes. Child elements, in any order:
 * <pre>
 * &lt;firmware&gt;
 *   &lt;deviceName&gt;DEMO LINEAR&lt;/deviceName&gt;    required
 *   &lt;pid&gt;0x4A10&lt;/pid&gt;                      required, PID of the device the firmware is for
 *   &lt;release&gt;1.00&lt;/release&gt;                application release
 *   &lt;releaseBoot&gt;1.00&lt;/releaseBoot&gt;        boot release
 *   &lt;protocol&gt;1D-1.0&lt;/protocol&gt;            1D-1.0 (default), 1D-1.0.1, 1D-1.1, 1D-1.2
 *   &lt;isMuseo&gt;true&lt;/isMuseo&gt;                optional flags, "true" or absent (false):
 *   &lt;usb_kbd&gt; &lt;byCradle&gt; &lt;USBOEM&gt; &lt;fmwr_uptd_label&gt;
 *   &lt;model&gt;&lt;/model&gt;                         optional, the only model the file fits
 *   &lt;reset_label&gt;&lt;/reset_label&gt;             optional, text of the reset label to read
 *   &lt;application&gt;                            linear image: application part(s)
 *     &lt;page id="01" label="app" pid="0x4A10" version="100" developer_only="false"&gt;
 *       &lt;data address="00400000"&gt;0102A0FF...&lt;/data&gt;   one block = one DATA frame: 8 hex
 *       ...                                 digits of address as sent, hex data up to 2048 bytes
 *     &lt;/page&gt;
 *   &lt;/application&gt;
 *   &lt;boot&gt; pages as above &lt;/boot&gt;           linear image: boot part(s)
 *   &lt;hex&gt;0102...&lt;/hex&gt;                       2D image as hex text (sent by XModem-1K); its
 *                                              presence makes the file non-linear
 *   &lt;md5&gt;...&lt;/md5&gt;                           required, XMLMD5 digest of everything else
 * &lt;/firmware&gt;
 * </pre>
 * A page is one part of the image (FirmwarePage). Its attributes are optional: id "00" (block id
 * sent by JOIN_BLOCK and VERSION in 1D-1.1 / 1D-1.2), label "app"/"boot", pid and version (decimal
 * digits) from the file's pid and release, developer_only "false" (a developer-only page starts
 * unselected). The md5 is the MD5 of the concatenated trimmed attribute values and element texts
 * below the root, in document order, the md5 element's text left out, LF turned into CR LF. A
 * file whose md5 does not match, or that lacks a required element, is refused with an exception.
 */
public class FirmwareData {

	static Logger log = LogManager.getLogger(FirmwareData.class.getName());

	/**
	 * Kept when the protocol element is missing or blank.
	 */
	public String protocol = "1D-1.0";
	public String pid;
	public String hex;
	public String deviceName;
	public String release;
	public String releaseBoot;
	public String reset_label;

	/**
	 * True when the file has no hex element, i.e. a page-based image.
	 */
	public boolean linear;
	public boolean isMuseo;
	public boolean isDFX;
	public boolean checkPid = true;
	public boolean sendApplication;
	/**
	 * Never set in this class, so boot pages go out in a non-extended download only after a caller
	 * sets it.
	 */
	public boolean sendBoot;
	public boolean sendImageBin;
	public boolean sendBackupImageBin;
	public boolean sendJingle;
	public boolean upgradeFwViaRadio;
	public boolean versionControl = true;
	public boolean usb_kbd;
	public boolean byCradle;

	public DFXReader dfxReader;
	public List<String> blockUpgradeFinalStatus = new ArrayList<String>();

	private String model;
	private boolean usbOem;
	private boolean fmwr_uptd_label;
	private List<FirmwarePage> applicationPages = new ArrayList<FirmwarePage>();
	private List<FirmwarePage> bootPages = new ArrayList<FirmwarePage>();

	public FirmwareData(File file) throws Exception {
		dfxReader = new DFXReader();
		File fileDFW = file;
		// Case-insensitive, so "FW.DFX" counts as a .dfx.
		isDFX = file.getName().toLowerCase().endsWith(".dfx");
		if (isDFX) {
			dfxReader.read(file);
			// An unreadable package stops the load before any XML is parsed.
			if (dfxReader.isError()) {
				throw new SmartException(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
			}
			fileDFW = new File(dfxReader.getFileDFW());
		}

		SAXReader reader = new SAXReader();
		// Entities and DTDs outside the file are not loaded while parsing.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(fileDFW);
		Element root = document.getRootElement();

		// Checked before any field is set, so a failed check leaves no partial data; a missing or
		// blank md5 fails like a wrong one.
		String md5 = root.elementTextTrim("md5");
		if (StringUtils.isBlank(md5) || !XMLMD5.testMD5(document, md5)) {
			log.error("md5 of " + fileDFW + " does not match");
			throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
		}

		deviceName = root.elementTextTrim("deviceName");
		pid = root.elementTextTrim("pid");
		// Both are required; pid also becomes the default pid of every page.
		if (StringUtils.isBlank(deviceName) || StringUtils.isBlank(pid)) {
			throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
		}
		// trimToEmpty keeps release non-null because readPages derives page versions from it.
		release = StringUtils.trimToEmpty(root.elementTextTrim("release"));
		releaseBoot = StringUtils.trimToEmpty(root.elementTextTrim("releaseBoot"));
		if (StringUtils.isNotBlank(root.elementTextTrim("protocol"))) {
			protocol = root.elementTextTrim("protocol");
		}
		reset_label = root.elementTextTrim("reset_label");
		// An empty model element counts as absent (null).
		model = StringUtils.trimToNull(root.elementTextTrim("model"));
		// Only the text "true", in any case, sets a flag; "yes" or "1" leave it false.
		isMuseo = "true".equalsIgnoreCase(root.elementTextTrim("isMuseo"));
		usb_kbd = "true".equalsIgnoreCase(root.elementTextTrim("usb_kbd"));
		byCradle = "true".equalsIgnoreCase(root.elementTextTrim("byCradle"));
		usbOem = "true".equalsIgnoreCase(root.elementTextTrim("USBOEM"));
		fmwr_uptd_label = "true".equalsIgnoreCase(root.elementTextTrim("fmwr_uptd_label"));

		// Not trimmed; an empty hex element gives "" and still makes the file non-linear.
		hex = root.elementText("hex");
		linear = hex == null;
		// Runs after pid and release are set, since pages take their defaults from them.
		readPages(root.element("application"), "app", applicationPages);
		readPages(root.element("boot"), "boot", bootPages);

		// A 2D image always sends its application; a linear file sends it only when it has
		// application pages.
		sendApplication = !linear || !applicationPages.isEmpty();
		sendImageBin = dfxReader.getFileImageBin() != null;
		upgradeFwViaRadio = byCradle;
		log.debug("firmware file read: " + this);
	}

	private void readPages(Element part, String defaultLabel, List<FirmwarePage> pages) {
		// A missing part element adds no pages.
		if (part == null) {
			return;
		}
		for (Object o : part.elements("page")) {
			Element e = (Element) o;
			FirmwarePage fp = new FirmwarePage();
			fp.id = e.attributeValue("id", "00");
			fp.labelBlock = e.attributeValue("label", defaultLabel);
			fp.pid = e.attributeValue("pid", pid);
			// Defaults to the digits of release, e.g. "1.00" gives "100".
			fp.version = e.attributeValue("version", release.replaceAll("[^0-9]", ""));
			fp.developer_only = e.attributeValue("developer_only", "false");
			// Only "true", in any case, leaves a page unselected; any other value selects it.
			fp.isSelected = !fp.developer_only.equalsIgnoreCase("true");
			for (Object d : e.elements("data")) {
				Element data = (Element) d;
				String address = data.attributeValue("address");
				// "01 02\n a0ff" becomes "0102A0FF"; address is kept as written, or null if
				// missing.
				String bytes = data.getText().replaceAll("\\s", "").toUpperCase();
				fp.frames.add(new String[] { address, bytes });
			}
			pages.add(fp);
		}
	}

	/**
	 * Counts frames, not pages: two pages with 3 and 2 frames give 5.
	 */
	private static int countBlocks(List<FirmwarePage> pages) {
		int n = 0;
		for (FirmwarePage fp : pages) {
			n += fp.frames.size();
		}
		return n;
	}

	public List getFirmwareApplicationPageList() {
		return applicationPages;
	}

	public List getFirmwareBootPageList() {
		return bootPages;
	}

	/**
	 * Number of DATA frames of the application part.
	 */
	public int getApplicationNumBlock() {
		return countBlocks(applicationPages);
	}

	public int getBootNumBlock() {
		return countBlocks(bootPages);
	}

	/**
	 * Pages a download sends: in the block-by-block download of 1D-1.1 / 1D-1.2 (extended) the
	 * selected pages, application then boot; otherwise the application pages if sendApplication
	 * and the boot pages if sendBoot.
	 */
	public List<FirmwarePage> getPagesToSend(boolean extended) {
		// Extended, with application pages A (selected) and B (unselected) plus one selected boot
		// page, gives A then the boot page. Not extended, it gives A and B when sendApplication is
		// set, and boot pages only when sendBoot is.
		List<FirmwarePage> pages = new ArrayList<FirmwarePage>();
		if (extended) {
			for (FirmwarePage fp : applicationPages) {
				if (fp.isSelected) {
					pages.add(fp);
				}
			}
			for (FirmwarePage fp : bootPages) {
				if (fp.isSelected) {
					pages.add(fp);
				}
			}
		} else {
			if (sendApplication) {
				pages.addAll(applicationPages);
			}
			if (sendBoot) {
				pages.addAll(bootPages);
			}
		}
		return pages;
	}

	/**
	 * Number of DATA frames a download sends.
	 */
	public int getNumBlockToSend(boolean extended) {
		return countBlocks(getPagesToSend(extended));
	}

	/**
	 * "COMx" (or any port name) gives "RS232:COMx:9600:N:8:1"; a full RS232 or ETHERNET line is
	 * kept as it is.
	 */
	public String getDefaultConnectionLine(String port) {
		// "COM3" gives "RS232:COM3:9600:N:8:1", while a line starting "ETHERNET:" is returned as
		// given.
		if (port.startsWith("RS232:") || port.startsWith("ETHERNET:")) {
			return port;
		}
		return "RS232:" + port + ":9600:N:8:1";
	}

	public String getModel() {
		return model;
	}

	public boolean isUSBOEM() {
		return usbOem;
	}

	public boolean isFmwr_uptd_label() {
		return fmwr_uptd_label;
	}

	@Override
	public String toString() {
		return "deviceName: " + deviceName + ", release: " + release + ", releaseBoot: " + releaseBoot + ", pid: " + pid
				+ ", protocol: " + protocol + ", linear: " + linear + ", isDFX: " + isDFX + ", isMuseo: " + isMuseo
				+ ", application blocks: " + getApplicationNumBlock() + ", boot blocks: " + getBootNumBlock()
				+ ", sendApplication: " + sendApplication + ", sendBoot: " + sendBoot + ", checkPid: " + checkPid
				+ ", sendImageBin: " + sendImageBin + ", sendBackupImageBin: " + sendBackupImageBin;
	}

	/**
	 * Reads every .dfw / .dfx in the folder "testDfw" of the working directory and prints whether
	 * it is accepted (JMain -testdfw).
	 */
	public static void testDFW() {
		// listFiles returns null when the folder is missing or is not a directory.
		File[] files = new File(System.getProperty("user.dir"), "testDfw").listFiles();
		if (files == null) {
			System.out.println("no folder testDfw in " + System.getProperty("user.dir"));
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (!name.endsWith(".dfw") && !name.endsWith(".dfx")) {
				continue;
			}
			// Each file is tried on its own; an error is printed and the loop goes on.
			try {
				System.out.println(f.getName() + ": OK - " + new FirmwareData(f));
			} catch (Exception x) {
				System.out.println(f.getName() + ": ERROR - " + x.getMessage());
			}
		}
	}
}
