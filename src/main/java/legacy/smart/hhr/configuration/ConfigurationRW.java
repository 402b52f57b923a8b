/*
 * Reads and writes a device's parameter values as XML files, optionally zipped, and mails them as
 * attachments. Construction snapshots each parameter's default, device and actual values into
 * valuesByCmd. The save methods copy one of those columns into toSave, and createXml writes toSave
 * into a copy of the base XML template, recording the written path in realName, which the email
 * methods then attach. load parses the same format back, checks the file's device against deviceId
 * when one is set, and pushes the values into the shared Configuration. Saving needs baseXml and
 * deviceId to be set, as the DeviceManager constructor does.
 */
package legacy.smart.hhr.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.addressbook.SendInfos;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ConfigurationRW {
	private Configuration conf = null;
	private String baseXml = null;
	/**
	 * Keyed by command code, in parameter-list order because it is a LinkedHashMap. Each Vector
	 * holds strings copied when loadConfValues runs, so later edits to the parameters are not seen
	 * until it runs again.
	 */
	private HashMap<String, Vector> valuesByCmd = new LinkedHashMap<String, Vector>();
	// 0: default, 1: device, 2:actual
	private HashMap<String, String> toSave = new HashMap<String, String>();
	/**
	 * When true, createXml writes into fileName plus ".zip" instead of fileName itself.
	 */
	private boolean zip = false;
	private boolean isOnline = false;
	private DeviceId deviceId = null;
	/**
	 * Path actually written by the last save: the ".zip" name when zipping, else the given name;
	 * the email methods attach this file.
	 */
	private String realName = "";
	/**
	 * Set only for museo devices; its ule value is written on save and updated on load.
	 */
	private DeviceMuseo deviceMuseo = null;

	public ConfigurationRW() {
		super();
	}

	public ConfigurationRW(Configuration config) {
		this.setConfiguration(config);
		this.loadConfValues();
	}

	/**
	 * Order matters: loadConfValues reads conf, so setConfiguration must run first.
	 */
	public ConfigurationRW(DeviceManager dm) {
		if (dm.isMuseo()) {
			deviceMuseo = (DeviceMuseo) dm.getDevice();
		}
		this.setConfiguration(dm.getConf());
		this.loadConfValues();
		this.setConfigXml(dm.getDeviceId().getXml());
		this.setOnline(!dm.isOffline());
		this.setDeviceId(dm.getDeviceId());
	}

	public void setConfiguration(Configuration config) {
		conf = config;
	}

	public void setConfigXml(String xml) {
		baseXml = xml;
	}

	public void setZip(boolean zipped) {
		zip = zipped;
	}

	public void setOnline(boolean online) {
		isOnline = online;
	}

	public void setDeviceId(DeviceId id) {
		deviceId = id;
	}

	/**
	 * Needs conf to be set. Parameters with an empty code and PackParameters, whose default and
	 * device values are always "", are skipped. A repeated command code overwrites the earlier
	 * entry.
	 */
	public void loadConfValues() {
		for (Parameter p : (List<Parameter>) conf.getParameterList()) {
			if (p.getCode().length() > 0 && !(p instanceof PackParameter)) {
				Vector<String> vals = new Vector<String>();
				vals.add(p.getDefaultValue());
				vals.add(p.getDeviceValue());
				vals.add(p.getActualValue());
				valuesByCmd.put(p.getCmdCode(), vals);
			}
		}
	}

	/**
	 * type selects the column: 0 default, 1 device, 2 actual. toSave is rebuilt from scratch, so
	 * nothing from an earlier save leaks in.
	 */
	private void saveAll(String fileName, int type) throws Exception {
		toSave = new LinkedHashMap<String, String>();
		for (String cmd : valuesByCmd.keySet()) {
			toSave.put(cmd, (String) valuesByCmd.get(cmd).get(type));
		}

		createXml(fileName);
	}

	public void saveAllActual(String fileName) throws Exception {
		saveAll(fileName, 2);
	}

	public void saveAllDevice(String fileName) throws Exception {
		saveAll(fileName, 1);
	}

	public void saveAllDefault(String fileName) throws Exception {
		saveAll(fileName, 0);
	}

	/**
	 * Keeps only commands whose chosen value differs from the default. For example, default "0"
	 * with actual "1" is written; actual "0" is left out.
	 */
	private void saveNotDefault(String fileName, int type) throws Exception {
		toSave = new LinkedHashMap<String, String>();
		for (String cmd : valuesByCmd.keySet()) {
			if (!valuesByCmd.get(cmd).get(type)
					.equals(valuesByCmd.get(cmd).get(0))) {
				toSave.put(cmd, (String) valuesByCmd.get(cmd).get(type));
			}
		}
		createXml(fileName);
	}

	public void saveNotDefaultActual(String fileName) throws Exception {
		saveNotDefault(fileName, 2);
	}

	public void saveNotDefaultDevice(String fileName) throws Exception {
		saveNotDefault(fileName, 1);
	}

	public static DeviceId getDeviceId(String fileName) throws Exception {
		Document doc = getDocument(fileName);
		DeviceId devId = getDeviceId(fileName, doc);
		return devId;
	}

	/**
	 * Reads only the capital-F "Family" attribute. It returns "" when fileName is null or when
	 * reading fails; the exception is printed, not thrown.
	 */
	public static String getDeviceFamily(String fileName) throws Exception {
		String familyName = "";
		try {
			if (fileName != null) {
				Document doc = getDocument(fileName);
				Node deviceNode = doc.selectSingleNode("//device");
				familyName = deviceNode.valueOf("@Family");
			} else
				familyName = "";
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return familyName;
	}

	// Reader that does not resolve external entities
	private static SAXReader createReader() throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader;
	}

	/**
	 * Only the first zip entry is parsed. A plain XML file yields no entry, so it is parsed again
	 * directly from disk.
	 */
	private static Document getDocument(String fileName) throws Exception {

		ZipInputStream in = new ZipInputStream(new FileInputStream(fileName));
		ZipEntry cfile = in.getNextEntry();
		Document doc;

		try {
			if (cfile != null) {
				doc = createReader().read(in);
			} else {
				File file = new File(fileName);
				doc = createReader().read(file);
			}
		} finally {
			in.close();
		}
		return doc;
	}

	/**
	 * Returns null when the device name or releaseSW is blank. The FRS test reads attribute
	 * "family" or "Family", and the OEM test reads "Family".
	 */
	private static DeviceId getDeviceId(String fileName, Document doc)
			throws Exception {
		// Only the first device node is used.
		Node deviceNode = doc.selectSingleNode("//device");
		String model = deviceNode.valueOf("@name");
		String rId = deviceNode.valueOf("@releaseSW");
		boolean linear = (deviceNode.valueOf("@type").equalsIgnoreCase("LINEAR")) ? true
				: false;
		String mpx = deviceNode.valueOf("@readimage");
		boolean museo = (deviceNode.valueOf("@type").equalsIgnoreCase("museo")) ? true
				: false;
		boolean frs = (deviceNode.valueOf("@family").equalsIgnoreCase("FRS")
				|| deviceNode.valueOf("@Family").equalsIgnoreCase("FRS")) ? true : false;
		boolean oemScanEngine = (deviceNode.valueOf("@Family")
				.equalsIgnoreCase("OEMSCANENGINE")) ? true : false;

		if (StringUtils.isBlank(model) || StringUtils.isBlank(rId)) {
			return null;
		}

		DeviceId devId = new DeviceId(model, rId, fileName);
		devId.setLinear(linear);
		devId.setMuseo(museo);
		devId.setFRS(frs);
		devId.setOemScanEngine(oemScanEngine);
		// Unlike the type and family tests, the MPX check is exact and case-sensitive.
		if (StringUtils.equals(mpx, "MPX")) {
			devId.setMpx(true);
		}
		return devId;
	}

	/**
	 * Returns true once the file parses and its device node has been read; any failure propagates
	 * as an exception instead.
	 */
	public static boolean testFile(String fileName, DeviceId deviceId)
			throws Exception {
		Document doc = getDocument(fileName);
		getDeviceId(fileName, doc);
		return true;
	}

	public boolean load(String fileName) throws Exception {
		Document doc = getDocument(fileName);

		// With no deviceId set, any file is accepted.
		if (deviceId != null) {
			DeviceId devId = getDeviceId(fileName, doc);

			boolean ok = devId.isSameDevice(deviceId);
			if (!ok) {
				// A file made for the device's look-alike model is also accepted.
				DeviceId deviceLike = deviceId.getDeviceLike();
				if (deviceLike != null) {
					ok = devId.isSameDevice(deviceLike);
				}
			}

			if (!ok) {
				Object arguments[] = new Object[3];
				arguments[0] = deviceId.getName();
				arguments[1] = fileName;
				arguments[2] = devId.getName();
				// The message arguments are the expected device name, the file path and the device
				// name found in the file.
				String text = MessageFormat.format(LRes
						.getString("XML_LOAD_ERROR"), arguments);
				throw new SmartException(text);
			}
		}

		List<Element> nodesValue = (List) doc.selectNodes("//device//values//value");
		// false means the file held no values, so nothing was applied.
		if (nodesValue.size() == 0) {
			return false;
		}
		for (Element val : nodesValue) {
			String code = val.valueOf("@code");
			// The ule entry is not a parameter: it is stored on conf and on the museo device, then
			// skipped.
			if (StringUtils.equalsIgnoreCase(code, "ule")) {
				String decValue = val.getText();

				try {
					// Reverses createXml's URL encoding, so "a+b" becomes "a b".
					decValue = URLDecoder.decode(decValue, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				if (deviceMuseo != null)
					deviceMuseo.setUle(decValue);
				conf.ule = decValue;
				continue;
			}

			// debug
			if (conf.getParameterByCode(code) == null) {
				// An unknown code is printed to stderr and then skipped, because p is null below.
				System.err.println(code);
			}

			Parameter p = conf.getParameterByCode(code);
			try {
				// The flag stays set only while one value is applied; finally clears it even when
				// a setter throws.
				conf.supendTest = true;
				if (p != null) {
					String decValue = val.getText();

					try {
						decValue = URLDecoder.decode(decValue, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace();
					}

					if (isOnline) {
						p.setActualValue(decValue);
					} else {
						// Offline, the value is passed with its code in front, in the form
						// setReadValue parses; MultiParameter._setValue strips a prefix the length
						// of the command code.
						p.setReadValue(code + decValue);
					}
				}
			} finally {
				conf.supendTest = false;
			}
		}
		return true;
	}

	private void createXml(String fileName) throws Exception {
		// Starts from a fresh parse of the template each time and stamps it with deviceId's model
		// and release, then appends a new values element.
		Document doc = createReader().read(new File(baseXml));
		Element dev = (Element) doc.selectSingleNode("//device");
		dev.attribute("name").setValue(deviceId.getModel());
		dev.attribute("releaseSW").setValue(deviceId.getSwRelease());
		Element root = dev.addElement("values");

		for (String cmd : toSave.keySet()) {
			String encValue = toSave.get(cmd);
			try {
				encValue = URLEncoder.encode(encValue, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}

			root.addElement("value").addAttribute("code", cmd).addText(encValue);
		}

		if (deviceMuseo != null) {
			try {
				String encValue = URLEncoder.encode(deviceMuseo.getUle(),
						"UTF-8");
				// ule goes in as CDATA. conf.ule then holds the URL-encoded form, not the raw
				// text.
				root.addElement("value").addAttribute("code", "ule").addCDATA(
						encValue);
				conf.ule = encValue;
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}

		if (zip) {
			XMLWriter writer = new XMLWriter(zip(fileName),
					OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.close();
		} else {
			XMLWriter writer = new XMLWriter(new FileWriter(fileName),
					OutputFormat.createPrettyPrint());
			writer.write(doc);
			writer.close();
			realName = fileName;
		}
	}

	/**
	 * For example, "/tmp/a.xml" writes "/tmp/a.xml.zip" holding one entry named "a.xml".
	 */
	private ZipOutputStream zip(String fileName) throws Exception {
		String outFilename = fileName + ".zip";

		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				outFilename));
		out.putNextEntry(new ZipEntry((new File(fileName)).getName()));
		realName = outFilename;
		return out;
	}

	/**
	 * Saves all actual values zipped into a temp file marked for deletion at exit and mails it as
	 * an attachment. zip stays true for later saves on this instance.
	 */
	public void sendEmail(String from, String fromName, String subject,
			String to, String toName, String smtp, String msg) throws Exception {
		String fileName = "toSend.xml";
		if (deviceId != null) {
			// Naming the temp file after the device's config name also names the zip entry inside
			// the attachment.
			fileName = ConfigRepository.getConfigNameFor(deviceId);
		}
		String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();

		// Forces zipping, so realName below points at the ".zip" file that saveAllActual just
		// wrote.
		setZip(true);
		saveAllActual(tmpName);

		File realFile = new File(realName);
		realFile.deleteOnExit();

		if (StringUtils.isBlank(msg)) {
			msg = "Device configuration";
		}
		// The to string may hold several comma-separated addresses; toName is applied only when it
		// holds exactly one.
		InternetAddress[] tos = InternetAddress.parse(to);
		if (tos.length == 1 && StringUtils.isNotBlank(toName)) {
			tos[0].setPersonal(toName, "UTF-8");
		}
		mail(smtp, new InternetAddress(from, fromName, "UTF-8"), tos, subject, msg, realFile);
	}

	public void sendEmail(SendInfos sendInfo) throws Exception {
		String fileName = "toSend.xml";
		if (deviceId != null) {
			fileName = ConfigRepository.getConfigNameFor(deviceId);
		}
		String tmpName = FileUtil.tmpFile(fileName).getAbsolutePath();

		setZip(true);
		saveAllActual(tmpName);

		File realFile = new File(realName);
		realFile.deleteOnExit();

		// Recipients are the keys of getHashTos, joined with commas for parsing. No default
		// message or recipient names are added here.
		InternetAddress[] tos = InternetAddress.parse(StringUtils.join(sendInfo.getHashTos().keySet().iterator(), ","));
		mail(sendInfo.getSmtp(), new InternetAddress(sendInfo.getFromEmail(), sendInfo.getFromName(), "UTF-8"), tos,
				sendInfo.getSubj(), sendInfo.getMessage(), realFile);
	}

	/**
	 * Sends the message with the file attached through the SMTP server given as "host" or
	 * "host:port", logging in when a user name is set in the preferences.
	 */
	private void mail(String smtp, InternetAddress from, InternetAddress[] tos, String subject, String msg, File attachment)
			throws Exception {
		Properties props = new Properties();
		// For example, "smtp.host:587" gives host "smtp.host" and port "587"; with no colon, the
		// port is left to the mail library's default.
		String[] hostPort = smtp.trim().split(":");
		props.put("mail.smtp.host", hostPort[0]);
		if (hostPort.length > 1) {
			props.put("mail.smtp.port", hostPort[1]);
		}
		// Both timeouts are in milliseconds, so connecting and each read wait up to 30 seconds.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		AppPreference pref = AppPreference.get();
		String user = pref.getProperty("sendMail.username", "");
		if (StringUtils.isNotBlank(user)) {
			props.put("mail.smtp.auth", "true");
		}
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(from);
		message.setRecipients(MimeMessage.RecipientType.TO, tos);
		message.setSubject(subject, "UTF-8");
		MimeBodyPart text = new MimeBodyPart();
		text.setText(msg, "UTF-8");
		MimeBodyPart zipPart = new MimeBodyPart();
		zipPart.attachFile(attachment);
		MimeMultipart content = new MimeMultipart();
		// Text first, then the attachment, in one multipart body.
		content.addBodyPart(text);
		content.addBodyPart(zipPart);
		message.setContent(content);

		if (StringUtils.isNotBlank(user)) {
			// The password comes from the same preferences and is read only when a user name is
			// set.
			Transport.send(message, user, pref.getProperty("sendMail.password", ""));
		} else {
			Transport.send(message);
		}
	}
}
