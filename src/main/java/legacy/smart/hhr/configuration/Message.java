/*
 * Defines one device command message: getCmd builds the command text as header + postCode +
 * terminator. It also tracks which default parameter-set names the message includes or excludes,
 * and fixed values for named parameters. Most string setters ignore null, so those fields keep
 * their "" defaults. The display text comes from localized resources under "Message." + name,
 * falling back to the stored context.
 */
package legacy.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.smart.util.LRes;

public class Message {
	private String name = "";

	private String protection = "";

	private String header = "";

	private String postCode = "";

	private String terminator = "";

	private String context = "";

	private boolean readBack = false;

	/**
	 * Parameter name to value; adding a name again replaces its value.
	 */
	private Map parameterSetValueMap = new HashMap();

	/**
	 * List of Name of a parameter default to assing to message
	 */
	private List parameterSetDefaultNamesList = new ArrayList();

	/**
	 * List of Name of a parameter default to exclude from message
	 */
	private List exludeParameterSetDefaultNamesList = new ArrayList();

	public void addParameterSetValueName(String nameParam, String value) {
		parameterSetValueMap.put(nameParam, value);
	}

	/**
	 * Keeps insertion order and ignores names already present.
	 */
	public void addParameterSetDefaultName(String nameParam) {
		if (!parameterSetDefaultNamesList.contains(nameParam))
			parameterSetDefaultNamesList.add(nameParam);
	}

	public void addParameterSetDefaultNames(List nameParamList) {
		Iterator it = nameParamList.iterator();
		while (it.hasNext()) {
			String nameParam = (String) it.next();
			this.addParameterSetDefaultName(nameParam);
		}
	}

	/**
	 * Returns the live list, so changes made by callers alter this message.
	 */
	public List getParameterSetDeafultNames() {
		return parameterSetDefaultNamesList;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProtection() {
		return protection;
	}

	public void setProtection(String protection) {
		if (protection != null)
			this.protection = protection;
	}

	public boolean isDeveloper() {
		// Exact, case-sensitive match; any other protection, including "", is not developer.
		return protection.equals("DEVELOPER");
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		if (header != null)
			this.header = header;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		if (postCode != null)
			this.postCode = postCode;
	}

	public String getTerminator() {
		return terminator;
	}

	public void setTerminator(String terinator) {
		if (terinator != null)
			terminator = terinator;
	}

	public String getContext() {
		// For example, name "Reset" looks up "Message.Reset" and falls back to context when that
		// key is absent.
		return LRes.getString("Message." + getName(), context);
	}

	public void setContext(String context) {
		if (context != null)
			this.context = context;
	}

	public String getCmd() {
		// For example, header "AB", postCode "1" and terminator "." give "AB1.".
		return this.header + this.postCode + this.terminator;
	}

	public List getExludeParameterSetDefaultNamesList() {
		return exludeParameterSetDefaultNamesList;
	}

	/**
	 * Duplicate names are ignored, as in addParameterSetDefaultName.
	 */
	public void excludeParameterSetDefaultName(String nameParam) {
		if (!exludeParameterSetDefaultNamesList.contains(nameParam))
			exludeParameterSetDefaultNamesList.add(nameParam);
	}

	public Map getParameterSetValueMap() {
		return parameterSetValueMap;
	}

	public boolean isReadBack() {
		return readBack;
	}

	public void setReadBack(boolean readBack) {
		this.readBack = readBack;
	}

}
