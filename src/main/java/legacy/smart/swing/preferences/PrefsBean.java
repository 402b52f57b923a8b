/*
 * Holds mail, HTTP proxy, resource server, resource search and browser zoom settings as bean
 * properties loaded from the shared AppPreference store. The constructor reads every key with a
 * default. The editing dialog changes the values through getters and setters found by property
 * name, and save writes every value back as a string under the same key. The public key constants
 * double as bean property names once getBeanName swaps their dots for underscores.
 */
package legacy.smart.swing.preferences;

import com.jgoodies.binding.beans.Model;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;

public class PrefsBean extends Model {
	/**
	 * Each key constant is both the AppPreference key and, after getBeanName, the name of the
	 * matching getter and setter pair.
	 */
	public static final String SENDMAIL_FROMNAME_PROPERTY = "sendMail.fromName";

	public static final String SENDMAIL_FROMEMAIL_PROPERTY = "sendMail.fromEmail";

	public static final String SENDMAIL_SMTP_PROPERTY = "sendMail.smtp";

	public static final String SENDMAIL_USERNAME_PROPERTY = "sendMail.username";

	public static final String SENDMAIL_PASSWORD_PROPERTY = "sendMail.password";

	private String sendMail_fromName;

	private String sendMail_fromEmail;

	private String sendMail_smtp;

	private String sendMail_username;

	private String sendMail_password;

	/**
	 * The proxy keys contain no dots, so they already equal their bean property names.
	 */
	public static final String HTTP_PROXYAUTO_PROPERTY = "http_proxyAuto";

	public static final String HTTP_PROXYHOST_PROPERTY = "http_proxyHost";

	public static final String HTTP_PROXYPORT_PROPERTY = "http_proxyPort";

	public static final String HTTP_PROXYUSER_PROPERTY = "http_proxyUser";

	public static final String HTTP_PROXYPASS_PROPERTY = "http_proxyPass";

	private boolean http_proxyAuto;

	private String http_proxyHost;

	private String http_proxyPort;

	private String http_proxyUser;

	private String http_proxyPass;

	public static final String HTTP_ALADDIN_SERVER_PROPERTY="http_AladdinServer";

	/**
	 * The constructor replaces this initializer with the stored value or, when the key is missing,
	 * the ARes updateServer string.
	 */
	private String http_AladdinServer = "resource-server.example";
	
	public static final String RESOURCE_SEARCH_OPTION_PROPERTY="ResourceSearchOption";

	/**
	 * 0, 1 or 2, matching the dialog's disable, manual and auto radio buttons; it defaults to 2
	 * here and in the constructor.
	 */
	private int ResourceSearchOption=2;

	public static final String JXBROWSER_ZOOM_LEVEL="jxbrowser_zoomLevel";
	/**
	 * Loaded and saved by this bean, but not shown in the preferences dialog.
	 */
	private int jxbrowser_zoomLevel = 100;
	
	/**
	 * The one store used for every read in the constructor and every write in save.
	 */
	private AppPreference pref;

	/**
	 * Text properties default to empty strings when their keys are missing.
	 */
	public PrefsBean() {
		this.pref = AppPreference.get();
		this.sendMail_fromName = this.pref.getProperty(SENDMAIL_FROMNAME_PROPERTY, "");
		this.sendMail_fromEmail = this.pref.getProperty(SENDMAIL_FROMEMAIL_PROPERTY, "");
		this.sendMail_smtp = this.pref.getProperty(SENDMAIL_SMTP_PROPERTY, "");
		this.sendMail_smtp = this.pref.getProperty(SENDMAIL_SMTP_PROPERTY, "");
		this.setSendMail_username(this.pref.getProperty(SENDMAIL_USERNAME_PROPERTY, ""));
		this.setSendMail_password(this.pref.getProperty(SENDMAIL_PASSWORD_PROPERTY, ""));

		// A missing key yields true; any stored value other than true, compared without case,
		// yields false.
		this.http_proxyAuto = this.pref.getProperty(HTTP_PROXYAUTO_PROPERTY, "true").equalsIgnoreCase("true");
		this.http_proxyHost = this.pref.getProperty(HTTP_PROXYHOST_PROPERTY, "");
		this.http_proxyPort = this.pref.getProperty(HTTP_PROXYPORT_PROPERTY, "");
		this.http_proxyUser = this.pref.getProperty(HTTP_PROXYUSER_PROPERTY, "");
		this.http_proxyPass = this.pref.getProperty(HTTP_PROXYPASS_PROPERTY, "");
		this.http_AladdinServer = this.pref.getProperty(HTTP_ALADDIN_SERVER_PROPERTY, ARes.getString("updateServer"));
		// The int overload of getProperty supplies 2 when the key is missing, and likewise 100 for
		// the zoom level below.
		this.ResourceSearchOption = this.pref.getProperty(RESOURCE_SEARCH_OPTION_PROPERTY, 2);
		
		this.jxbrowser_zoomLevel = this.pref.getProperty(JXBROWSER_ZOOM_LEVEL, 100);
	}

	public String getSendMail_fromName() {
		return this.sendMail_fromName;
	}

	public void setSendMail_fromName(String value) {
		this.sendMail_fromName = value;
	}

	public String getSendMail_fromEmail() {
		return this.sendMail_fromEmail;
	}

	public void setSendMail_fromEmail(String value) {
		this.sendMail_fromEmail = value;
	}

	public String getSendMail_smtp() {
		return this.sendMail_smtp;
	}

	public void setSendMail_smtp(String value) {
		this.sendMail_smtp = value;
	}

	public boolean getHttp_proxyAuto() {
		return this.http_proxyAuto;
	}

	public void setHttp_proxyAuto(boolean value) {
		this.http_proxyAuto = value;
	}

	public String getHttp_proxyHost() {
		return this.http_proxyHost;
	}

	public void setHttp_proxyHost(String value) {
		this.http_proxyHost = value;
	}

	public String getHttp_proxyPort() {
		return this.http_proxyPort;
	}

	public void setHttp_proxyPort(String value) {
		this.http_proxyPort = value;
	}

	public String getHttp_proxyUser() {
		return this.http_proxyUser;
	}

	public void setHttp_proxyUser(String value) {
		this.http_proxyUser = value;
	}

	public String getHttp_proxyPass() {
		return this.http_proxyPass;
	}

	public void setHttp_proxyPass(String value) {
		this.http_proxyPass = value;
	}

	public int getResourceSearchOption() {
		return this.ResourceSearchOption;
	}

	public void setResourceSearchOption(int value) {
		this.ResourceSearchOption = value;
	}

	public String getHttp_AladdinServer() {
		return this.http_AladdinServer;
	}

	public void setHttp_AladdinServer(String value) {
		this.http_AladdinServer = value;
	}

	public int getJxBrowser_zoomLevel() {
		return this.jxbrowser_zoomLevel;
	}
	
	public void setJxBrowser_zoomLevel(int value) {
		this.jxbrowser_zoomLevel = value;
	}
	
	/**
	 * Writes every property as a string, zoom included; the boolean becomes true or false to match
	 * the constructor's parse, and ints go through Integer.toString, so option 1 is stored as 1
	 * and read back as 1.
	 */
	public void save() {
		this.pref.setProperty(SENDMAIL_FROMNAME_PROPERTY, this
				.getSendMail_fromName());
		this.pref.setProperty(SENDMAIL_FROMEMAIL_PROPERTY, this
				.getSendMail_fromEmail());
		this.pref.setProperty(SENDMAIL_SMTP_PROPERTY, this.getSendMail_smtp());
		this.pref.setProperty(SENDMAIL_USERNAME_PROPERTY, this.getSendMail_username());
		this.pref.setProperty(SENDMAIL_PASSWORD_PROPERTY, this.getSendMail_password());
		this.pref.setProperty(HTTP_PROXYAUTO_PROPERTY,
				this.getHttp_proxyAuto() ? "true" : "false");
		this.pref.setProperty(HTTP_PROXYHOST_PROPERTY, this.getHttp_proxyHost());
		this.pref.setProperty(HTTP_PROXYPORT_PROPERTY, this.getHttp_proxyPort());
		this.pref.setProperty(HTTP_PROXYUSER_PROPERTY, this.getHttp_proxyUser());
		this.pref.setProperty(HTTP_PROXYPASS_PROPERTY, this.getHttp_proxyPass());
		this.pref.setProperty(HTTP_ALADDIN_SERVER_PROPERTY,this.getHttp_AladdinServer());
		this.pref.setProperty(RESOURCE_SEARCH_OPTION_PROPERTY,Integer.toString(this.getResourceSearchOption()));
		this.pref.setProperty(JXBROWSER_ZOOM_LEVEL, Integer.toString(this.jxbrowser_zoomLevel));
	}

	/**
	 * replaceAll takes a regular expression, so the dot is escaped; sendMail.smtp becomes
	 * sendMail_smtp, while http_proxyHost comes back unchanged.
	 */
	public String getBeanName(String property) {
		return property.replaceAll("\\.", "_");
	}

	public String getSendMail_username() {
		return sendMail_username;
	}

	public void setSendMail_username(String sendMail_username) {
		this.sendMail_username = sendMail_username;
	}

	public String getSendMail_password() {
		return sendMail_password;
	}

	public void setSendMail_password(String sendMail_password) {
		this.sendMail_password = sendMail_password;
	}
}
