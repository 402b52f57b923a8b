/*
 * Adds jar files from the relative folder lib to the system class loader at runtime, calling
 * URLClassLoader's protected addURL by reflection. Jars whose names already appear on
 * java.class.path are skipped. With any other loader type, each such jar is only logged as a
 * warning. addClasspath has to run before any class from those jars is loaded.
 */
package legacy.smart.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts the jars of the lib folder on the running class path.
 */
public class ClassPathHacker
{
	static Logger log = LogManager.getLogger(ClassPathHacker.class.getName());

	/**
	 * Adds each lib/*.jar not yet on java.class.path. Only a URLClassLoader system loader
	 * (Java 8) can take them; on later Java the jars must be given with -cp, and are listed.
	 */
	public static void addClasspath() throws Exception
	{
		// The folder is resolved against the working directory; the file-name filter matches .jar
		// in any letter case.
		File[] jars = new File("lib").listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
		// listFiles returns null when lib is missing or is not a folder, and then nothing is
		// added.
		if (jars == null)
			return;
		String cp = System.getProperty("java.class.path");
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		for (File jar : jars) {
			// This is a plain substring test on the whole class path string, so a jar counts as
			// present whenever its file name appears anywhere in it.
			if (cp.contains(jar.getName()))
				continue;
			if (loader instanceof URLClassLoader) {
				// addURL is protected, so it is looked up on URLClassLoader itself and opened with
				// setAccessible before it is invoked.
				Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				addURL.setAccessible(true);
				addURL.invoke(loader, jar.toURI().toURL());
			} else {
				log.warn("not on the class path (add it with -cp): " + jar);
			}
		}
	}
}
