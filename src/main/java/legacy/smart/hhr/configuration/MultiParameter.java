/*
 * A parameter (type 12) made of an ordered list of SimpleParameter children whose values are
 * joined into one. Reading or setting a value hands the text after the command code to each child
 * in turn, cutting off what each child kept. The aggregate getters concatenate the values of
 * enabled children only, and the "any" checks stop at the first child that answers true. Enabling
 * or disabling the parameter cascades to every child.
 */
package legacy.smart.hhr.configuration;

import java.util.Iterator;
import java.util.List;

public class MultiParameter extends Parameter {
	public MultiParameter() {
		setParamType(12);
	}

	public void addChildParameter(Parameter param) {
		// The cast makes any child that is not a SimpleParameter fail with ClassCastException
		// before it is added.
		SimpleParameter sp = (SimpleParameter) param;
		param.setParentParameter(this);
		childParameters.add(param);
	}

	/**
	 * Each child is handed all the remaining text and keeps its own portion; that portion's length
	 * is then cut from the front. For example, with remainder "0305" and a first child that keeps
	 * "03", the next child gets "05". Once the text runs out, the remaining children fall back to
	 * their device values. writeOnDevice also copies each child's new actual value into its device
	 * value.
	 */
	public void _setValue(String readValue, boolean writeOnDevice) {
		readValue = readValue.trim();
		String name = getCmdCode();
		String readValue2 = readValue.substring(name.length());
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			SimpleParameter param = (SimpleParameter) it.next();
			if (readValue2.length() > 0) {
				param.setActualValue(readValue2);
				if (writeOnDevice)
					param.setDeviceValue(param.getActualValue());
				int lenght = param.getActualValue().length();
				// When the remainder is shorter than what the child kept, it is not cut at all.
				if (readValue2.length() >= lenght) {
					readValue2 = readValue2.substring(lenght, readValue2
							.length());
				}
				readValue2 = readValue2.trim();
			} else {
				param.setActualValue(param.getDeviceValue());
			}

		}

	}

	public void setReadValue(String readValue) {
		_setValue(readValue, true);
	}

	public void setActualValue(String value) {
		// Prefixing the command code lets _setValue strip it again; super then also stores the
		// joined value.
		_setValue(getCmdCode()+value, false);
		super.setActualValue(value);
	}

	public void restoreDefault() {
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			SimpleParameter param = (SimpleParameter) it.next();
			// Both the device and the actual values are reset to the default for each child.
			param.setDeviceValue(param.getDefaultValue());
			param.setActualValue(param.getDefaultValue());
		}
	}

	/**
	 * Return the ValueForCmd
	 * 
	 * @return
	 */
	public String getActualValueForCmd() {
		// Disabled children add nothing: with children "03" and "05" and the second one disabled,
		// the result is "03".
		String aValue = "";
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			SimpleParameter param = (SimpleParameter) it.next();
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
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			SimpleParameter param = (SimpleParameter) it.next();
			if (param.isEnableState())
				aValue += param.getActualValue();
		}
		return aValue;
	}

	public boolean isValueToWrite() {
		boolean ret = false;
		Iterator it = childParameters.iterator();
		while (it.hasNext() && !ret) {
			SimpleParameter param = (SimpleParameter) it.next();
			ret = param.isValueToWrite();
		}
		return ret;
	}

	public boolean isDeviceValueNotDefault() {
		boolean ret = false;
		Iterator it = childParameters.iterator();
		while (it.hasNext() && !ret) {
			SimpleParameter param = (SimpleParameter) it.next();
			ret = param.isDeviceValueNotDefault();
		}
		return ret;
	}

	public boolean isActualValueNotDefault() {
		boolean ret = false;
		Iterator it = childParameters.iterator();
		while (it.hasNext() && !ret) {
			SimpleParameter param = (SimpleParameter) it.next();
			ret = param.isActualValueNotDefault();
		}
		return ret;
	}

	/**
	 * if at least one is enable
	 * 
	 * @return
	 */
	public boolean isEnableState() {
		// True when at least one child is enabled; a parameter with no children reports false.
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			SimpleParameter param = (SimpleParameter) it.next();
			if (param.isEnableState())
				return true;
		}
		return false;
	}

	public void setEnableState(boolean b) {
		Iterator it = childParameters.iterator();
		while (it.hasNext()) {
			SimpleParameter param = (SimpleParameter) it.next();
			param.setEnableState(b);
		}
		super.setEnableState(b);
	}

	public String getDefaultValue() {
		String dValue = "";
		for (SimpleParameter param : (List<SimpleParameter>) childParameters) {
			if (param.isEnableState())
				dValue += param.getDefaultValue();
		}
		return dValue;
	}

	public String getDeviceValue() {
		String dValue = "";
		for (SimpleParameter param : (List<SimpleParameter>) childParameters) {
			if (param.isEnableState())
				dValue += param.getDeviceValue();
		}
		return dValue;
	}

	public void setDeviceValue(String deviceValue) {
		// Same as setActualValue, but with writeOnDevice true, so each child's device value is set
		// as well.
		_setValue(getCmdCode()+deviceValue, true);
	}
}
