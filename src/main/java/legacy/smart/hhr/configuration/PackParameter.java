/*
 * A grouping parameter (type 11) with no value of its own. Its actual value and command value are
 * the concatenation of its enabled children's values, and its "not default" and "to write" checks
 * ask the children, stopping at the first true. Reading and device-value setters do nothing, and
 * default and device values are always "". Display names are looked up in localized resources by
 * name, falling back to the name itself.
 */
package legacy.smart.hhr.configuration;

import java.util.Iterator;

import legacy.smart.util.LRes;

public class PackParameter extends Parameter {
	private String preCmd;

	private String postCmd;

	public PackParameter() {
		setParamType(11);
	}

	/**
	 * Has no effect; a pack holds no value of its own to parse into.
	 */
	public void setReadValue(String readValue) {
	}

	/**
	 * Return the ValueForCmd
	 * 
	 * @return
	 */
	public String getActualValueForCmd() {
		String aValue = "";
		Iterator it = getChildParameters().iterator();
		while (it.hasNext()) {
			Parameter param = (Parameter) it.next();
			if (param.isEnableState())
				aValue += param.getActualValueForCmd();
		}
		return aValue;
	}

	/**
	 * Return the Actual Value
	 * 
	 * @return
	 */
	public String getActualValue() {
		String aValue = "";
		Iterator it = getChildParameters().iterator();
		while (it.hasNext()) {
			Parameter param = (Parameter) it.next();
			if (param.isEnableState())
				aValue += param.getActualValue();
		}
		return aValue;
	}

	/**
	 * Restore default
	 * 
	 */
	public void restoreDefault() {
		// Delegates to each child's own restoreDefault, so nested packs and multi-parameters reset
		// recursively.
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			Parameter param = (Parameter) it.next();
			param.restoreDefault();
		}
	}

	public boolean isValueToWrite() {
		boolean ret = false;
		Iterator it = getChildParameters().iterator();
		while (it.hasNext() && !ret) {
			Parameter param = (Parameter) it.next();
			ret = param.isValueToWrite();
		}
		return ret;
	}

	/**
	 * test if any child Parameter is not with the DefaultValue
	 * and is enable
	 * 
	 * @return
	 */
	public boolean isActualValueNotDefaultAndEnable() {
		boolean ret = false;
		Iterator it = getChildParameters().iterator();
		while (it.hasNext() && !ret) {
			Parameter param = (Parameter) it.next();
			// A child counts only when it is both changed from its default and enabled.
			ret = param.isActualValueNotDefault() && param.isEnableState();
		}
		return ret;
	}

	/**
	 * test if any child Parameter is not with the DefaultValue
	 * and is enable
	 * 
	 * @return
	 */
	public boolean isDeviceValueNotDefaultAndEnable() {
		boolean ret = false;
		Iterator it = getChildParameters().iterator();
		while (it.hasNext() && !ret) {
			Parameter param = (Parameter) it.next();
			ret = param.isDeviceValueNotDefault() && param.isEnableState();
		}
		return ret;
	}

	/**
	 * test if any child Parameter is not with the DefaultValue
	 * 
	 * @return
	 */
	public boolean isDeviceValueNotDefault() {
		boolean ret = false;
		Iterator it = getChildParameters().iterator();
		while (it.hasNext() && !ret) {
			Parameter param = (Parameter) it.next();
			ret = param.isDeviceValueNotDefault();
		}
		return ret;
	}

	/**
	 * test if any child Parameter sent to the device is not with the
	 * DefaultValue
	 * 
	 * @return
	 */
	public boolean isActualValueNotDefault() {
		boolean ret = false;
		// A pack that is not sent to the device reports false without checking its children.
		// Children that are not sent are skipped and cannot set the result.
		if (!this.isSendToDevice())
			return false;

		Iterator it = getChildParameters().iterator();
		while (it.hasNext() && !ret) {
			Parameter param = (Parameter) it.next();

			if (param.isSendToDevice())
				ret = param.isActualValueNotDefault();
		}
		return ret;
	}

	public String getPreCmd() {
		return preCmd;
	}

	public void setPreCmd(String preCmd) {
		this.preCmd = preCmd;
	}

	public String getPostCmd() {
		return postCmd;
	}

	public void setPostCmd(String postCmd) {
		this.postCmd = postCmd;
	}

	/**
	 * ConfigurationRW.loadConfValues excludes packs, so these empty values never reach a saved
	 * file.
	 */
	public String getDefaultValue() {
		return "";
	}

	public String getDeviceValue() {
		return "";
	}

	public void setDeviceValue(String deviceValue) {
	}

	public String getNameLang() {
		return LRes.getString(getName(), getName());
	}

	public String getNameLangEditor() {
		return getNameLang();
	}

	public String getContext() {
		return LRes.getString(getName(), getName());
	}
}
