/*
 * Concrete parameter that keeps its actual, default and device values as plain strings in the
 * inherited fields and compares them directly. Replies read from the device start with the command
 * code. setReadValue strips that prefix, stores the rest as the actual value and then copies it
 * into the device value. After that the two values agree, so isValueToWrite reports nothing to
 * write for that parameter.
 */
package legacy.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.List;

public class SimpleParameter extends Parameter {
	private List simpleParameters;

	public String toString() {
		StringBuffer sb = new StringBuffer(20);
		sb.append(getNameLang());
		sb.append(" [");
		sb.append(getType());
		sb.append(",");
		sb.append(getCode());
		sb.append(":");
		sb.append(getPostCode());
		sb.append(",");
		sb.append(getTableRefName());
		sb.append("]");
		return sb.toString();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sends the new default through setActualValue so rules, tests and events run on it. It keeps
	 * whatever value that call leaves in actualValue as the default, then puts the previous field
	 * value back directly, firing no events.
	 */
	public void setDefaultValue(String _defaultValue) {
		// setto anche il defaultValue
		String oldActual = actualValue;
		setActualValue(_defaultValue);
		this.defaultValue = actualValue;
		actualValue = oldActual;
	}

	public String getDeviceValue() {
		return deviceValue;
	}

	public void setDeviceValue(String _deviceValue) {
		Object oldValue = getDeviceValue();
		this.deviceValue = _deviceValue;
		firePropertyChange("deviceValue", oldValue, deviceValue);
		firePropertyChange("value", oldValue, actualValue);
	}

	public boolean isValueToWrite() {
		// Disabled parameters are never written; otherwise a write is needed whenever the actual
		// and device values differ, including while the device value is still null.
		if (!enableState) {
			return false;
		}
		String actual = getActualValue();
		String device = getDeviceValue();
		boolean ok = !actual.equals(device);
		return ok;
	}

	public boolean isDeviceValueNotDefault() {
		String defaultVal = getDefaultValue();
		String deviceVal = getDeviceValue();
		if (deviceVal == null && defaultVal == null) {
			return false;
		}
		if (deviceVal == null || defaultVal == null) {
			return true;
		}
		return !deviceVal.equals(defaultVal);
	}

	public boolean isActualValueNotDefault() {
		String defaultVal = getDefaultValue();
		String actual = getActualValue();
		if (defaultVal == null && actual == null) {
			return false;
		}
		if (defaultVal == null || actual == null) {
			return true;
		}
		return !defaultVal.equals(actual);
	}

	public String getActualValue() {
		// Falls back to the default and caches it, so a later change of the default does not reach
		// an actual value already filled in.
		if (actualValue == null) {
			actualValue = getDefaultValue();
		}
		return actualValue;
	}

	public String getActualValueForCmd() {
		if (actualValue == null) {
			actualValue = super.getActualValueForCmd();
		}
		return actualValue;
	}

	public void setActualValueByCode(String value) {
		String name = getCmdCode();
		// For example, with command code "AB1" the reply "AB15" sets "5". The prefix is cut by
		// length only, not compared. Null replies, replies shorter than the code and replies
		// starting with "KO_CMD" leave the value unchanged.
		if (value == null || value.length() < name.length()
				|| value.startsWith("KO_CMD"))
			return;
		value = value.substring(name.length());
		setActualValue(value);
	}

	public void setReadValue(String readValue) {
		setActualValueByCode(readValue);
		setDeviceValue(getActualValue());
	}

	public void restoreDefault() {
		// The device value is set first, so by the time setActualValue fires its events both
		// values already match the default.
		setDeviceValue(getDefaultValue());
		setActualValue(getDefaultValue());
	}

	public List getSingleParameters() {
		// Built once and holds only this instance, so callers can treat a simple parameter like a
		// group of one.
		if (simpleParameters == null) {
			simpleParameters = new ArrayList();
			simpleParameters.add(this);
		}
		return simpleParameters;
	}

}
