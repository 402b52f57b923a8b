/*
 * Drives a museo device over a Connection as one-line command and reply exchanges. Each
 * configuration operation first calls enterConfig, which puts the device into service mode and,
 * for parameterized connections, switches the line; it remembers the previous line and the active
 * interface. exitConfig reverses both, while exitConfigLight only leaves the mode. Code lists
 * become "$c", "$C" and "$a" commands, and any reply without the "$>" prefix becomes a
 * SmartException naming the command and the reply.
 */
package legacy.smart.hhr.device;

import com.teamdev.jxbrowser.frame.Frame;

import java.util.Arrays;
import java.util.List;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Museo family device. Every command is answered on one line: "$>" plus a payload when accepted,
 * a reply holding "?" or "%" when rejected. Configuration commands need service mode ("$S"); on
 * RS232 the line then runs at 115200 N81 until the mode is left with "$s".
 * Read "$c"+code, write "$C"+code+value, dump "$a" (comma list of code+value), commit "$As".
 */
public class DeviceMuseo extends Device {
	static Logger log = LogManager.getLogger(DeviceMuseo.class.getName());

	/** Command that leaves service mode. */
	public static String serviceModeExtit = "$s";

	private static final String SERVICE_MODE_ENTER = "$S";
	private static final String ACCEPTED = "$>";
	/** Separates the commands that addParamCmd collects; a CR never occurs inside a command. */
	private static final String CMD_SEPARATOR = "\r";
	/** Active interface codes of RS232 standard and USB-COM. */
	private static final List<String> USB_OR_RS232 = Arrays.asList("05", "47");

	/** Configuration used by the CCF export to describe the parameters it writes. */
	public Configuration currentconf;

	/**
	 * Lets enterConfig send "$S" only once; setServiceMode updates it and fires
	 * DEVICE_MUSEO_SERVICE_M0DE.
	 */
	private boolean serviceMode = false;
	/**
	 * Line to restore on exitConfig; null means none recorded, so the next enterConfig records the
	 * current one.
	 */
	private String preServiceConnectionLine = null;
	/**
	 * Payload of "$hA" read on entering service mode, later compared by testInterfaceValues.
	 */
	private String interfaceOnEnter = null;
	private String ule = "";
	private String codeIdentifier = "AE";

	/**
	 * Museo devices take the command followed by CR only.
	 */
	public void setConnection(Connection connection) {
		super.setConnection(connection);
		// A null connection is accepted; setMuseo is applied only to a real one.
		if (connection != null) {
			connection.setMuseo(true);
		}
	}

	private static boolean isAccepted(String rx) {
		// A null reply, or any reply not starting with "$>", counts as rejected.
		return rx != null && rx.startsWith(ACCEPTED);
	}

	private static SmartException rejected(String cmd, String rx) {
		return new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION") + ": " + cmd + " -> " + rx);
	}

	/**
	 * Sends the command and returns the payload after "$>". A rejected reply is returned as it
	 * came ("?" or "%" in it), and no reply as "".
	 */
	public String sendComamnd(String cmd) throws Exception {
		String rx = sendReceive(cmd);
		if (rx == null) {
			return "";
		}
		// "$>05" gives "05", but "?" comes back as "?", so callers must tell a payload from a
		// rejection themselves.
		return isAccepted(rx) ? rx.substring(ACCEPTED.length()) : rx;
	}

	/**
	 * Enters service mode unless already in it. The line in use before is kept for exitConfig,
	 * unless setPreServiceConnectionLine has named another one.
	 */
	public void enterConfig() throws Exception {
		if (serviceMode) {
			return;
		}
		String rx = sendReceive(SERVICE_MODE_ENTER);
		// A rejected "$S" throws before any state changes, so serviceMode stays false and the next
		// call sends "$S" again.
		if (!isAccepted(rx)) {
			throw rejected(SERVICE_MODE_ENTER, rx);
		}
		Connection connection = getConnection();
		// Recorded before the line is switched, so exitConfig returns to the pre-service settings
		// rather than to the service line.
		if (preServiceConnectionLine == null) {
			preServiceConnectionLine = connection.getConnectionLine();
		}
		if (connection.hasParameter()) {
			connection.setConnectionLine(ConnectionLine.setMuseoService(connection.getConnectionLine()));
		}
		// Asked after the switch, so the query travels on the service line.
		interfaceOnEnter = sendComamnd("$hA");
		setServiceMode(true);
	}

	/**
	 * Leaves service mode and puts the line back to the one used before it.
	 */
	public void exitConfig() throws Exception {
		exitConfigLight();
		Connection connection = getConnection();
		if (preServiceConnectionLine != null && connection.hasParameter()) {
			connection.setConnectionLine(preServiceConnectionLine);
		}
		// Cleared so the next enterConfig records whatever line is in use then.
		preServiceConnectionLine = null;
	}

	/**
	 * Leaves service mode but keeps the line as it is, for the image or firmware transfer that
	 * follows.
	 */
	public void exitConfigLight() throws Exception {
		// The reply is not checked; serviceMode is cleared even if the device rejects "$s".
		sendReceive(serviceModeExtit);
		setServiceMode(false);
	}

	public boolean isServiceMode() {
		return serviceMode;
	}

	private void setServiceMode(boolean mode) {
		boolean old = serviceMode;
		serviceMode = mode;
		firePropertyChange(DEVICE_MUSEO_SERVICE_M0DE, old, mode);
	}

	public void setPreServiceConnectionLine(String connectionLine) {
		this.preServiceConnectionLine = connectionLine;
	}

	/**
	 * True when the active interface differs from the one found on entering service mode, so
	 * leaving service mode moves the device to another link.
	 */
	public boolean testInterfaceValues() throws Exception {
		String active = sendComamnd("$hA");
		// Before any enterConfig, interfaceOnEnter is null, so any reply counts as different.
		return !StringUtils.equalsIgnoreCase(active, interfaceOnEnter);
	}

	public boolean isIntefaceUSBOrRs232() {
		try {
			// A reply "$>47" gives "47", which is listed, so the result is true; a rejected reply
			// or any exception gives false.
			return USB_OR_RS232.contains(sendComamnd("$hA").toUpperCase());
		} catch (Exception ex) {
			log.debug("isIntefaceUSBOrRs232: " + ex.getMessage());
			return false;
		}
	}

	public String readULE() throws Exception {
		enterConfig();
		String rx = sendReceive("$u");
		if (!isAccepted(rx)) {
			throw rejected("$u", rx);
		}
		// The decoded text is stored through setUle, which fires ULE_CHANGED.
		String text = UleParameter.cmdToString(rx.substring(ACCEPTED.length()));
		setUle(text);
		return text;
	}

	public void writeULE(String _ule) throws Exception {
		enterConfig();
		// Commands go out in list order; the first rejected one throws and the rest are not sent.
		for (String cmd : UleParameter.getUleCmdList(_ule)) {
			String rx = sendReceive(cmd);
			if (!isAccepted(rx)) {
				throw rejected(cmd, rx);
			}
		}
	}

	public String getUle() {
		return ule;
	}

	public void setUle(String _ule) {
		String old = ule;
		ule = _ule;
		firePropertyChange("ULE_CHANGED", old, _ule);
	}

	/**
	 * Text loaded from a file; it reaches the device only through writeULE.
	 */
	public void setNewUle(String _ule) {
		// Unlike setUle, fires no ULE_CHANGED.
		ule = _ule;
	}

	public String getCodeIdentifier() {
		return codeIdentifier;
	}

	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}

	/**
	 * Museo devices answer every command, so the message is sent in service mode and its reply
	 * checked.
	 */
	public void execMessage(Message message) throws Exception {
		enterConfig();
		String cmd = message.getCmd();
		String rx = sendReceive(cmd);
		if (!isAccepted(rx)) {
			throw rejected(cmd, rx);
		}
	}

	protected String addParamCmd(String cmd, String writeP) throws Exception {
		// Joins commands with CR: writeP "AE01" and cmd "AF02" give "AE01" CR "AF02". An empty cmd
		// leaves writeP unchanged, and an empty writeP yields cmd alone.
		if (StringUtils.isEmpty(cmd)) {
			return writeP;
		}
		return writeP.length() == 0 ? cmd : writeP + CMD_SEPARATOR + cmd;
	}

	/**
	 * Each code+value goes out as "$C"+code+value (commands already starting with "$" as they
	 * are); a rejected one stops the write. The values are then committed with "$As".
	 */
	protected void writeParams(String paramsCodeList) throws Exception {
		// split drops empty pieces, so adjacent CRs add no command; an empty list returns without
		// entering service mode.
		String[] cmds = StringUtils.split(paramsCodeList, CMD_SEPARATOR);
		if (cmds.length == 0) {
			return;
		}
		enterConfig();
		for (String cmd : cmds) {
			// "AE01" goes out as "$CAE01".
			String tx = cmd.startsWith("$") ? cmd : "$C" + cmd;
			String rx = sendReceive(tx);
			if (!isAccepted(rx)) {
				// Throwing here means "$As" is never sent; service mode stays on either way.
				throw rejected(tx, rx);
			}
		}
		String rx = sendReceive("$As");
		if (!isAccepted(rx)) {
			throw rejected("$As", rx);
		}
	}

	/**
	 * Reads each code with "$c"+code and answers, as Device2D does, one token code+value per code;
	 * a rejected code gives PARAM_NOT_DEFINED so its parameter is left alone.
	 */
	protected String readParams(String paramsCodeList) throws Exception {
		// "AE AF" sends "$cAE" and "$cAF". Replies "$>01" and "?" give "AE01 " followed by
		// "AF"+PARAM_NOT_DEFINED+" ", so each token ends with a space.
		String[] codes = StringUtils.split(paramsCodeList, " ");
		if (codes.length == 0) {
			return "";
		}
		enterConfig();
		StringBuilder sb = new StringBuilder();
		for (String code : codes) {
			String rx = sendReceive("$c" + code);
			sb.append(code).append(isAccepted(rx) ? rx.substring(ACCEPTED.length()) : PARAM_NOT_DEFINED).append(' ');
		}
		return sb.toString();
	}

	/**
	 * Reads the whole configuration with one dump ("$a") and gives each item to the parameter
	 * with the longest code that starts it.
	 */
	public void readAllParams() throws Exception {
		// Without a configuration nothing is sent and service mode is not entered.
		if (conf == null) {
			return;
		}
		enterConfig();
		String rx = sendReceive("$a");
		if (!isAccepted(rx)) {
			throw rejected("$a", rx);
		}
		try {
			// supendTest stays set while values are stored and is reset in finally, even when a
			// parameter throws.
			conf.supendTest = true;
			for (String item : StringUtils.split(rx.substring(ACCEPTED.length()), ",")) {
				// Tries the longest prefix first: item "AE01" tries "AE01", "AE0", "AE", "A" and
				// stops at the first known code. An item matching no code is dropped, and the
				// whole item, code included, goes to setReadValue.
				for (int len = item.length(); len > 0; len--) {
					Parameter p = conf.getParameterByCode(item.substring(0, len));
					if (p != null) {
						p.setReadValue(item);
						break;
					}
				}
			}
		} finally {
			conf.supendTest = false;
		}
	}

	/**
	 * Only the FRS family fills a product tab from a remote read; a museo device has nothing to
	 * add.
	 */
	public String readAllConfigFromDeviceExceptULEWithRemote(Frame frame, JmProgressMonitor monitor) throws Exception {
		// Returns the text "[]" without talking to the device.
		return "[]";
	}
}
