/*
 * Checks a file of the shape written by XMLEncoder against a fixed set of rules before it is given
 * to XMLDecoder. The public check parses the file and tests the root, then the private check walks
 * every element depth first. Each element is tested by its tag and the names of its attributes,
 * and allowed resolves class names against ArrayList and the given types. The first element that
 * breaks a rule ends the walk with an IOException naming its path and attributes.
 */
package legacy.smart.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads a macro file, as XMLEncoder writes it, before XMLDecoder runs it. Only what such a file
 * holds passes: objects of the given types or their implementations, ArrayList, enum constants
 * declared in those classes, property setters, list adds and plain values.
 */
public class BeanXmlCheck {

	/**
	 * Tags that may carry a plain value; only char among them may have attributes.
	 */
	private static final List<String> VALUES = Arrays.asList("string", "char", "int", "boolean", "null");

	public static void check(File file, Class<?>... types) throws Exception {
		SAXReader reader = new SAXReader();
		// With this feature on, any DOCTYPE makes the read throw, so no external entities or DTDs
		// are loaded.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = reader.read(file).getRootElement();
		// A root with no class attribute passes, because XMLDecoder is the default value given
		// here.
		if (!root.getName().equals("java") || !"java.beans.XMLDecoder".equals(root.attributeValue("class", "java.beans.XMLDecoder")))
			throw new IOException("Not a macro file: " + file);
		for (Object child : root.elements())
			check((Element) child, types);
	}

	private static void check(Element e, Class<?>[] types) throws Exception {
		String name = e.getName();
		String cls = e.attributeValue("class");
		String method = e.attributeValue("method");
		List<String> attributes = new ArrayList<String>();
		for (Object a : e.attributes())
			attributes.add(((Attribute) a).getName());
		boolean ok;
		// An object with neither class nor method (an idref back-reference) passes. java.lang.Enum
		// needs method valueOf, and any other class needs no method and an allowed type.
		if (name.equals("object")) {
			ok = Arrays.asList("class", "method", "id", "idref").containsAll(attributes)
					&& (cls == null ? method == null
							: cls.equals("java.lang.Enum") ? "valueOf".equals(method) : method == null && allowed(cls, types));
		} else if (name.equals("void")) {
			// A void may set a property, take an index, or call add; no other method name passes.
			ok = Arrays.asList("property", "method", "id", "index").containsAll(attributes)
					&& (method == null || method.equals("add"));
		} else if (name.equals("class")) {
			// The class is loaded without being initialized, so no static code of a rejected name
			// runs; an unknown name throws ClassNotFoundException.
			Class<?> c = Class.forName(e.getTextTrim(), false, BeanXmlCheck.class.getClassLoader());
			// Only an enum nested in an allowed type passes, so a top-level enum is refused.
			ok = attributes.isEmpty() && c.isEnum() && c.getEnclosingClass() != null
					&& allowed(c.getEnclosingClass().getName(), types);
		} else {
			ok = VALUES.contains(name) && (attributes.isEmpty() || name.equals("char"));
		}
		if (!ok)
			throw new IOException("Not a macro file element: " + e.getPath() + " " + attributes);
		// Children are checked only after their parent has passed.
		for (Object child : e.elements())
			check((Element) child, types);
	}

	private static boolean allowed(String cls, Class<?>[] types) throws Exception {
		// Loading with initialize false keeps the check from running static initializers.
		Class<?> c = Class.forName(cls, false, BeanXmlCheck.class.getClassLoader());
		if (c == ArrayList.class)
			return true;
		// isAssignableFrom also lets subclasses and implementations of each given type pass.
		for (Class<?> type : types)
			if (type.isAssignableFrom(c))
				return true;
		return false;
	}
}
