/*
 * Checks the Swing front end's start, device choice, preferences, help and language switch, flags
 * and firmware self-test, each in a separate child JVM. Each test calls run, which starts this
 * class's main with a job name and JMain's arguments. The child JVM's user preferences root is a
 * fresh temporary folder, and that folder is also put first on the class path. The child starts
 * the program, prints marker lines read from JFrameMain.jf's components, then asks File, Exit to
 * end it. The parent merges the child's stdout and stderr, appends "EXIT n" and asserts on the
 * markers; exit code 2 means a job threw, 3 means the exit action did not end the JVM.
 */
package legacy.smart.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import com.belnozo.model.resource.AppDataProps;

import legacy.smart.swing.editdevice.JEditorDevice;
import legacy.smart.swing.welcome.JChooseDevice;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Swing front end's jobs, each through JMain's own start in a JVM of its own, run from the
 * checkout with its own preferences folder. The window jobs need a display (xvfb-run).
 */
public class JMainTest {

	/**
	 * Each test takes new folders from here as preference roots, so no test sees another's saved
	 * settings.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Main window with menus, toolbar and home tab; Exit ends the program with 0. Also through the splash launcher. */
	@Test
	public void startShowsMainWindowAndExits() throws Exception {
		// Both launchers must produce the same markers; each run gets a fresh preferences folder.
		for (String job : new String[] { "start", "splasher" }) {
			String out = run(tmp.newFolder(), job, "-nologconsol");
			// TOOLBAR counts every child component of the tool bar, separators included, not only
			// buttons.
			assertTrue(out, out.contains("MENUS [File, Device, Tools, Help] TOOLBAR 5 TAB Home"));
			// Ending in "EXIT 0" shows the exit action ended the child, rather than a thrown error
			// (2) or the fallback exit (3).
			assertTrue(out, out.endsWith("EXIT 0"));
		}
	}

	/** A device chosen offline from the shipped definitions opens in an editor tab. */
	@Test
	public void chooseDeviceOfflineOpensEditor() throws Exception {
		String out = run(tmp.newFolder(), "choose", "-nologconsol");
		// (?s) lets . cross line breaks: a non-blank editor title must be followed by "
		// [OFFLINE]", and the output must end with a clean exit.
		assertTrue(out, out.matches("(?s).*EDITOR \\S.* \\[OFFLINE\\].*EXIT 0"));
	}

	/** A changed preference is saved and found again by the next start. */
	@Test
	public void preferencesPersist() throws Exception {
		// Both runs share this folder, so their order matters: the first sees the default auto,
		// switches to disabled and saves; the second must read disabled.
		File prefs = tmp.newFolder();
		assertTrue(run(prefs, "prefs", "-nologconsol").contains("SEARCH auto"));
		assertTrue(run(prefs, "prefs", "-nologconsol").contains("SEARCH disabled"));
	}

	/** Help and About open; choosing another language saves it and restarts the program, which then shows that language. */
	@Test
	public void helpAboutAndLanguage() throws Exception {
		File prefs = tmp.newFolder();
		// the language is kept in the settings of the checkout's app-data folder: put back at the end
		Path config = Paths.get(AppDataProps.get().getAppDataPath(), "config.properties");
		// null records that no settings file existed, so the finally block deletes the one the run
		// creates.
		byte[] saved = Files.exists(config) ? Files.readAllBytes(config) : null;
		try {
			String out = run(prefs, "help", "-nologconsol");
			assertTrue(out, out.contains("HELP  Scanner Setup help"));
			assertTrue(out, out.contains("ABOUT true"));
			assertTrue(out, out.contains("LANGUAGES [English, Italiano [Italian]]"));
			assertTrue(out, out.endsWith("EXIT 0"));
			// The JDK's file-based preferences keep the node legacy/smart/swing/util in this
			// prefs.xml below the userRoot folder; choosing the second language must store "it"
			// there.
			assertTrue(new String(Files.readAllBytes(new File(prefs, ".java/.userPrefs/legacy/smart/swing/util/prefs.xml").toPath())).contains("\"LANG\" value=\"it\""));
			// the restarted program runs on the same class path, which holds the preferences folder
			Optional<ProcessHandle> restarted = ProcessHandle.allProcesses().filter(p -> cmdline(p).contains(prefs.getPath())
					&& cmdline(p).contains("legacy.smart.swing.JMainSplasher")).findAny();
			assertTrue(restarted.isPresent());
			// The restarted program is killed here; otherwise it would outlive the test.
			restarted.get().destroyForcibly();
			// a start as the restart makes it (same class path, working folder and settings)
			out = run(prefs, "start", "-nologconsol");
			assertTrue(out, out.contains("MENUS [File, Dispositivo, Strumenti, Aiuto]"));
		} finally {
			// Runs even when an assertion fails, so the shared settings file always goes back to
			// its earlier content or absence.
			if (saved == null)
				Files.deleteIfExists(config);
			else
				Files.write(config, saved);
		}
	}

	/** -nogui keeps the window hidden, +d marks developer mode, the console goes to the log unless -nologconsol. */
	@Test
	public void flags() throws Exception {
		// Without -nologconsol the program redirects System.out, which the child detects by
		// comparing against the stream it captured at start.
		String out = run(tmp.newFolder(), "flags", "-nogui", "+d");
		assertTrue(out, out.contains("VISIBLE false DEVELOPER true REDIRECTED true"));
		out = run(tmp.newFolder(), "flags", "-nologconsol");
		assertTrue(out, out.contains("VISIBLE true DEVELOPER false REDIRECTED false"));
	}

	/** -testdfw checks the firmware files of ./testDfw and exits. */
	@Test
	public void testDfw() throws Exception {
		File dir = tmp.newFolder();
		// JMain -testdfw looks in ./testDfw, so the sample is copied under the folder that becomes
		// the child's working directory.
		File dfw = new File(dir, "testDfw/demo_linear_1.00.dfw");
		dfw.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/firmware/demo_linear_1.00.dfw")) {
			Files.copy(in, dfw.toPath());
		}
		// JMain itself is the main class here: -testdfw ends on its own, so no job or preferences
		// folder is needed.
		Process p = new ProcessBuilder(java(), "-cp", classPath(), JMain.class.getName(), "-testdfw")
				.directory(dir).redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("demo_linear_1.00.dfw: OK"));
		assertEquals(0, p.waitFor());
	}

	/**
	 * Reads /proc/<pid>/cmdline, whose arguments are NUL-separated; a substring inside one
	 * argument still matches, and any read failure gives "" so that process is skipped.
	 */
	private static String cmdline(ProcessHandle p) {
		try {
			return new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline")));
		} catch (Exception x) {
			return "";
		}
	}

	/**
	 * The child uses the same Java runtime as the running tests.
	 */
	static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	/** The class path as folders and jars (LRes lists the languages from the folders on it), also behind a manifest-only jar. */
	static String classPath() throws Exception {
		// A single jar on the class path is treated as a manifest-only jar. Its space-separated
		// Class-Path URLs are resolved against the jar's folder: jar /x/target/s.jar with entry
		// ../classes/ gives /x/classes.
		String cp = System.getProperty("java.class.path");
		// Several entries, or a single folder, are already usable as they stand.
		if (cp.contains(File.pathSeparator) || !cp.endsWith(".jar"))
			return cp;
		try (JarFile jar = new JarFile(cp)) {
			List<String> paths = new ArrayList<>();
			for (String url : jar.getManifest().getMainAttributes().getValue("Class-Path").split(" "))
				paths.add(Paths.get(new File(cp).getParentFile().toURI().resolve(url)).toString());
			return String.join(File.pathSeparator, paths);
		}
	}

	/** Runs main below in a JVM of its own (working directory: the checkout); returns its output and "EXIT n". */
	private static String run(File prefs, String... args) throws Exception {
		// The preferences folder goes first on the class path; the restart check in
		// helpAboutAndLanguage finds the restarted JVM by that path.
		List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-Djava.util.prefs.userRoot=" + prefs, "-cp",
				prefs + File.pathSeparator + classPath(), JMainTest.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The child has already closed its output, so the three-minute bound only guards against a
		// process that lingers after that.
		assertTrue(p.waitFor(3, TimeUnit.MINUTES));
		return out + "EXIT " + p.exitValue();
	}

	/** Child JVM: job, then JMain's arguments. Prints what the job shows, then leaves by File, Exit. */
	public static void main(String[] a) throws Exception {
		// Captured before JMain runs, so markers reach the parent even after the program redirects
		// System.out; the flags job compares against this stream.
		PrintStream out = System.out;
		try {
			job(a, out);
		} catch (Throwable x) {
			x.printStackTrace(out);
			System.exit(2);
		}
	}

	private static void job(String[] a, PrintStream out) throws Exception {
		String job = a[0];
		String[] args = Arrays.copyOfRange(a, 1, a.length);
		// JFrameMain.jf is read right after main returns, so the launcher is expected to have
		// built the main window by then.
		if (job.equals("splasher"))
			JMainSplasher.main(args);
		else
			JMain.main(args);
		JFrameMain jf = JFrameMain.jf;
		// The first tab pane found depth-first in the content pane is taken as the main tab area.
		JTabbedPane tabs = find(jf.getContentPane(), JTabbedPane.class, null);
		switch (job) {
		case "start":
		case "splasher":
			List<String> menus = new ArrayList<>();
			JMenuBar bar = jf.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				menus.add(bar.getMenu(i).getText());
			out.println("MENUS " + menus + " TOOLBAR " + find(jf.getContentPane(), JToolBar.class, null).getComponentCount()
					+ " TAB " + tabs.getTitleAt(tabs.getSelectedIndex()));
			break;
		case "choose":
			// invokeAndWait runs the action on the event thread and waits until it returns.
			SwingUtilities.invokeAndWait(() -> jf.ACT_CHOOSE_DEVICE.actionPerformed(null));
			JChooseDevice choose = find(jf.getContentPane(), JChooseDevice.class, null);
			SwingUtilities.invokeAndWait(() -> find(choose, JComboBox.class, null).setSelectedIndex(1));
			// Called directly on this thread; the loop then polls up to 300 × 100 ms = 30 s for an
			// editor tab to be selected.
			choose.ACT_CONFIGURE_DEVICE_CHOOSE.actionPerformed(null);
			for (int i = 0; i < 300 && !(tabs.getSelectedComponent() instanceof JEditorDevice); i++)
				Thread.sleep(100);
			// After a timeout nothing is printed, so the parent's EDITOR match fails.
			if (tabs.getSelectedComponent() instanceof JEditorDevice)
				out.println("EDITOR " + tabs.getTitleAt(tabs.getSelectedIndex()));
			break;
		case "prefs":
			// invokeLater keeps this thread free while the action runs; window then polls for the
			// dialog it opens.
			SwingUtilities.invokeLater(() -> jf.ACT_PREFERENCE.actionPerformed(null));
			// The title compared is exact and includes a leading space before the localized label.
			Window prefs = window(" " + LRes.getString("PREFS_EDITOR_LABEL"));
			JRadioButton auto = find(prefs, JRadioButton.class, LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO"));
			// The option is read before it is changed, so the first run reports the stored or
			// default value.
			out.println("SEARCH " + (auto.isSelected() ? "auto" : "disabled"));
			SwingUtilities.invokeAndWait(() -> {
				find(prefs, JRadioButton.class, LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_DISABLE")).setSelected(true);
				find(prefs, AbstractButton.class, LRes.getString("SAVE_LABEL")).doClick();
			});
			break;
		case "help":
			SwingUtilities.invokeAndWait(() -> jf.ACT_HELP.actionPerformed(null));
			// The help window is a Frame; its title is printed after the "HELP " prefix.
			out.println("HELP " + ((Frame) window(" " + MessageFormat.format(LRes.getString("HELP_LABEL"), ARes.getApplicationName()))).getTitle());
			SwingUtilities.invokeLater(() -> jf.ACT_ABOUT.actionPerformed(null));
			JDialog about = (JDialog) window(" About Aladdin");
			String text = find(about, JEditorPane.class, null).getText();
			// Prints true only if the About text holds both strings.
			out.println("ABOUT " + (text.contains("Scanner Setup") && text.contains("junit")));
			SwingUtilities.invokeAndWait(() -> about.dispose());
			// The first item of the third menu is taken as the language submenu.
			JMenu lang = (JMenu) jf.getJMenuBar().getMenu(2).getMenuComponent(0);
			List<String> langs = new ArrayList<>();
			for (Component c : lang.getMenuComponents())
				langs.add(((AbstractButton) c).getText());
			out.println("LANGUAGES " + langs);
			// Item 1 is the second language; invokeLater because the click raises a confirmation
			// box that would hold this thread.
			SwingUtilities.invokeLater(() -> ((AbstractButton) lang.getMenuComponent(1)).doClick());
			// window(null) waits for any shown dialog holding an option pane; setting its value
			// answers Yes.
			JOptionPane confirm = find(window(null), JOptionPane.class, null);
			SwingUtilities.invokeLater(() -> confirm.setValue(JOptionPane.YES_OPTION));
			// Gives the confirmed switch time to start the restarted JVM before this one is told
			// to exit.
			Thread.sleep(20000);
			break;
		case "flags":
			// DEVELOPER is judged by the frame title's suffix, REDIRECTED by whether System.out is
			// still the stream captured in main.
			out.println("VISIBLE " + jf.isVisible() + " DEVELOPER " + jf.getTitle().endsWith(" developer") + " REDIRECTED " + (System.out != out));
			break;
		}
		// A normal exit ends the JVM here; if it has not within 20 s, exit code 3 marks the
		// failure.
		SwingUtilities.invokeLater(() -> jf.ACT_FILE_EXIT.actionPerformed(null));
		Thread.sleep(20000);
		System.exit(3);
	}

	/** Waits for a shown window with this title (null: any dialog). */
	private static Window window(String title) throws Exception {
		// Polls for up to 200 × 100 ms = 20 s.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only frames and dialogs have titles; any other window gets null and never
				// matches a given title.
				String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
				// A null title matches any shown JDialog containing an option pane; otherwise the
				// title must be equal and the window showing.
				if (w.isShowing() && (title == null ? w instanceof JDialog && find(w, JOptionPane.class, null) != null : title.equals(t)))
					return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/** First component of this class (and text, if given) below c. */
	private static <T> T find(Container c, Class<T> k, String text) {
		// Pre-order depth-first search, so the first match in component order wins.
		for (Component x : c.getComponents()) {
			// Given text requires the match to be an AbstractButton; callers pass text only with
			// button classes, and any other class would fail the cast.
			if (k.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText())))
				return k.cast(x);
			if (x instanceof Container) {
				T t = find((Container) x, k, text);
				if (t != null)
					return t;
			}
		}
		// Returns null when nothing matches; callers here dereference the result directly.
		return null;
	}
}
