/*
 * Holds one preset as plain bean properties (a name, the value it applies, an optional device
 * code, an icon name and a context), read and written only through the getters and setters.
 */
package legacy.smart.hhr.configuration.parametertype;

/**
 * A preset of a parameter, offered as a button beside its editor: pressing it sets value on the
 * parameter. image is the button icon name ("" for none), code a device code used by some presets.
 */
public class SpecialValue {

	private String name;

	private String value;

	private String code;

	/**
	 * Starts as "" and setImage turns null into "", so getImage never returns null and "" means no
	 * icon.
	 */
	private String image = "";

	private String context;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = (image == null) ? "" : image;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
}
