/*
 * Plain bean holding a code, its display text and a free type string. hashCode uses the same
 * single field as equals, so ViewValues also work in hash-based collections, but changing value
 * after insertion would make them unfindable there.
 */
package legacy.smart.hhr.configuration;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * A parameter value (the code sent to the device) paired with the text shown for it. Two
 * ViewValues are equal when their values are equal, so lists can be searched with
 * indexOf(new ViewValue(code, "")). toString gives the display text (masked when hideValue is
 * set), or the value when there is no text.
 */
public class ViewValue implements Serializable {

	private String value;

	private String view;

	private String type;

	private boolean hideValue = false;

	public ViewValue() {
	}

	public ViewValue(String value, String view) {
		this.value = value;
		this.view = view;
	}

	public ViewValue(String value, String view, boolean hideValue) {
		this(value, view);
		this.hideValue = hideValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toString() {
		String text = (view != null) ? view : value;
		// Masking applies only to non-empty text, so an empty or null text is returned as it is
		// rather than as stars.
		if (hideValue && StringUtils.isNotEmpty(text)) {
			return "******";
		}
		return text;
	}

	public boolean equals(Object object) {
		if (!(object instanceof ViewValue)) {
			return false;
		}
		return StringUtils.equals(value, ((ViewValue) object).value);
	}

	public int hashCode() {
		return (value == null) ? 0 : value.hashCode();
	}
}
