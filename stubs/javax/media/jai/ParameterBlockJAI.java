/*
 * Stand-in for the JAI class of the same name (the library is not available from a registry).
 * A ParameterBlock whose parameters are set by name (names are not case sensitive).
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Map;

public class ParameterBlockJAI extends ParameterBlock {

	private final String operationName;
	private final Map<String, Object> namedParameters = new HashMap<>();

	public ParameterBlockJAI(String operationName) {
		this.operationName = operationName;
	}

	public ParameterBlockJAI setParameter(String name, float value) {
		return setParameter(name, Float.valueOf(value));
	}

	public ParameterBlockJAI setParameter(String name, Object value) {
		// This stub keeps any name; JAI throws IllegalArgumentException for a name the operation
		// does not have.
		namedParameters.put(name.toLowerCase(), value);
		return this;
	}

	public Object getObjectParameter(String name) {
		return namedParameters.get(name.toLowerCase());
	}

	String getOperationName() {
		return operationName;
	}
}
