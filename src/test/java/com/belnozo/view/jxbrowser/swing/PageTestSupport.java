/*
 * Helpers shared by the page tests. copyAppData switches the app-data path to a temporary copy,
 * and restoreAppData switches back and deletes that copy; they share the remembered path, so they
 * must be called in that order. The other helpers drive the Swing side and the browser side. find
 * walks the showing dialogs for a component, waitFor polls a condition, choose answers a file
 * chooser, and js and its wrappers run scripts in a browser's main frame. All polling waits up to
 * 600 × 200 ms, about 120 s.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.util.ARes;

/** What the page tests share: a copy of the app-data folder, the page's DOM, the dialogs the pages show. */
public class PageTestSupport {

	/**
	 * Set by copyAppData and read by restoreAppData; it stays null until a copy has been made.
	 */
	private static String oldAppData;

	/** The pages work on a copy of the app-data folder (the settings objects already made stay on the checkout). */
	static File copyAppData() throws Exception {
		// Called only for their effect, so these settings are loaded while the path still points
		// at the checkout.
		ConfigProps.get();
		ARes.getString("staticIpAddress", "");
		oldAppData = AppDataProps.get().getAppDataPath();
		File appData = Files.createTempDirectory("appdata").toFile();
		try (Stream<Path> files = Files.walk(Paths.get(oldAppData))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = appData.toPath().resolve(Paths.get(oldAppData).relativize(p).toString());
				// Folders are not copied as such, only created for the files in them, so empty
				// folders are left out. Anything under a jxBrowserData path is skipped.
				if (!p.toString().contains("jxBrowserData") && !Files.isDirectory(p)) {
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
			}
		}
		AppDataProps.get().setAppDataPath(appData.getPath());
		return appData;
	}

	/** Back to the checkout's folder; the device catalogue is read from there again. */
	static void restoreAppData(File copy) throws Exception {
		AppDataProps.get().setAppDataPath(oldAppData);
		// Reloaded after switching back, so the catalogue no longer reflects the copy.
		ConfigRepository.get().reload();
		try (Stream<Path> files = Files.walk(copy.toPath())) {
			// Reverse order puts every path before its parent ("a/b" sorts above "a"), so folders
			// are already empty when deleted. Failed deletes are ignored.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Whatever a failed test left open goes. */
	static void closeDialogs() throws Exception {
		// Runs on the event thread. Only dialogs are disposed; frames stay open.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose));
	}

	static Object js(Browser b, String script) {
		return b.mainFrame().get().executeJavaScript(script);
	}

	static String value(Browser b, String id) {
		return (String) js(b, "document.getElementById('" + id + "').value");
	}

	static String text(Browser b, String id) {
		return (String) js(b, "document.getElementById('" + id + "').textContent");
	}

	static void click(Browser b, String id) {
		js(b, "document.getElementById('" + id + "').click()");
	}

	/** Sets a select or input as the user does, with its change event. */
	static void change(Browser b, String id, String value) {
		// The value is placed inside single quotes in the script.
		js(b, "var e = document.getElementById('" + id + "'); e.value = '" + value + "'; e.dispatchEvent(new Event('change'))");
	}

	/** Picks the file in the file chooser the page opened. */
	public static void choose(File file) throws Exception {
		// Waits for a chooser in any showing dialog, then selects the file and approves on the
		// event thread, as an approve click would.
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** The option pane shown now whose message holds the text, or null. */
	static JOptionPane pane(String text) {
		JOptionPane p = find(JOptionPane.class);
		// For a message array, only its first element is matched. With no pane showing, the result
		// is null whatever the text.
		Object m = p == null ? null : p.getMessage() instanceof Object[] ? ((Object[]) p.getMessage())[0] : p.getMessage();
		return String.valueOf(m).contains(text) ? p : null;
	}

	static void answer(JOptionPane p, int option) throws Exception {
		SwingUtilities.invokeAndWait(() -> p.setValue(option));
	}

	/** A label with the text in a shown dialog (a progress monitor), or null. */
	static JLabel label(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JLabel l = find(JLabel.class, (Container) w, text);
				if (l != null) return l;
			}
		}
		return null;
	}

	/** A component of the kind in a shown dialog (a message, a file chooser). */
	@SuppressWarnings("unchecked")
	public static <T> T find(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				// The dialog itself is returned when it is of the requested kind, e.g. a monitor
				// dialog.
				if (type.isInstance(w)) return (T) w;
				T found = find(type, (Container) w, null);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The first component of the kind below c (with the text, if given). */
	@SuppressWarnings("unchecked")
	static <T> T find(Class<T> type, Container c, String text) {
		for (Component child : c.getComponents()) {
			// Only labels and buttons have text to match. Other components count as empty text, so
			// they match only when text is null or empty.
			String t = child instanceof JLabel ? ((JLabel) child).getText() : child instanceof AbstractButton ? ((AbstractButton) child).getText() : "";
			// Depth first: each child is checked before its descendants, and the first match in
			// component order is returned.
			if (type.isInstance(child) && (text == null || String.valueOf(t).contains(text))) return (T) child;
			if (child instanceof Container) {
				T found = find(type, (Container) child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T waitFor(Callable<?> condition) throws Exception {
		Exception last = null;
		// Polls 600 times, 200 ms apart. Any value other than null or false ends the wait and is
		// returned, e.g. a found dialog. Exceptions count as "not yet", and the last one becomes
		// the cause of the timeout error.
		for (int i = 0; i < 600; i++) {
			try {
				Object value = condition.call();
				if (value != null && !Boolean.FALSE.equals(value)) return (T) value;
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("timed out", last);
	}

	public static Object field(Object o, String name) throws Exception {
		// Only fields declared by the object's own runtime class are found, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
