/*
 * Builds a lowercase extension list and the description once in the constructor; accept compares
 * each file's last extension against that list.
 */
package legacy.smart.swing.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter: folders and files with one of the given extensions (any case).
 */
public class ExampleFileFilter extends FileFilter {

	private final String[] extensions;

	private final String description;

	/**
	 * @param exts extensions without the dot, e.g. {"xml", "zip"}
	 * @param descr text shown in the chooser, followed by the extensions
	 */
	public ExampleFileFilter(String[] exts, String descr) {
		extensions = new String[exts == null ? 0 : exts.length];
		// Example: {"XML", "zip"} with "Data" gives "Data (*.xml, *.zip)"; a null array gives
		// "Data ()" and a filter that only lets folders through.
		StringBuilder sb = new StringBuilder(descr == null ? "" : descr).append(" (");
		for (int i = 0; i < extensions.length; i++) {
			extensions[i] = exts[i].toLowerCase();
			sb.append(i > 0 ? ", " : "").append("*.").append(extensions[i]);
		}
		description = sb.append(")").toString();
	}

	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		// Folders always pass, so the user can still open them in the chooser.
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		// Only the text after the last dot counts, so "a.tar.gz" is matched as gz.
		String ext = name.substring(dot + 1).toLowerCase();
		for (String e : extensions) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
