package com.belnozo.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.belnozo.view.jxbrowser.swing.PageTestSupport.field;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.find;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.waitFor;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.Localization;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.SplashWindow;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.FrsServicePort;
import standin.StandInDevice;

/**
 * The embedded-browser front end started as a user starts it (MainClass in a JVM of its own, from a
 * copy of the app-data folder with the automatic search and updates off) and driven through its
 * home view against the stand-in scanners on pseudo-terminals and TCP 127.0.0.1.
 * Needs a display (Xvfb), socat, and a writable /dev for the pty links.
 */
public class MainClassTest {

	/** What the device run saw. */
	static Properties run;

	@BeforeClass
	public static void runDevices() throws Exception {
		run = start("devices", "");
	}

	/** Starts MainClass with the flags in a new JVM; the harness records what it saw, then closes the window. */
	static Properties start(String scenario, String config, String... flags) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(scenario));
		args.addAll(Arrays.asList(flags));
		return start(Harness.class, "AutomaticUpdates=false\n" + config, "", Collections.emptyList(), args.toArray(new String[0]));
	}

	/**
	 * Runs the harness with the arguments in a new JVM, in a folder with a copy of the app-data folder (the
	 * automatic search off, the settings added to its application settings); what the harness recorded, the
	 * exit code and the folder.
	 */
	public static Properties start(Class<?> harness, String config, String settings, List<String> jvmFlags, String... args) throws Exception {
		Path dir = Files.createTempDirectory("mainclass");
		Path appdata = dir.resolve("appdata");
		try (Stream<Path> files = Files.walk(Paths.get("appdata"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.toString().contains("jxBrowserData") && !p.getFileName().toString().startsWith("aladdin")) {
					Path to = appdata.resolve(Paths.get("appdata").relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
				}
			}
		}
		Files.write(appdata.resolve("config.properties"), ("AutomaticDetectDevice=false\n" + config).getBytes());
		Files.write(appdata.resolve("resource/application.properties"), settings.getBytes(), StandardOpenOption.APPEND);
		Files.createDirectories(dir.resolve("resource"));
		Files.write(dir.resolve("resource/appdata.properties"), ("AppDataPath=" + appdata + "\nisApplication=false\n").getBytes());
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djdk.gtk.version=3", "-XX:+UseShenandoahGC"));
		cmd.addAll(jvmFlags);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), harness.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue("still running", p.waitFor(300, TimeUnit.SECONDS));
		Properties r = new Properties();
		if (Files.exists(dir.resolve("results"))) {
			r.load(new FileInputStream(dir.resolve("results").toFile()));
		}
		r.setProperty("exit", String.valueOf(p.exitValue()));
		r.setProperty("dir", dir.toString());
		return r;
	}

	public static String get(Properties r, String key) {
		assertTrue(key + " not reached: " + r.getProperty("error"), r.containsKey(key));
		return r.getProperty(key);
	}

	@Test
	public void startShowsTheHomeViewAndClosingExitsWithZero() throws Exception {
		Properties plain = start("start", "");
		assertEquals("0", plain.getProperty("exit"));
		assertTrue(get(plain, "view").endsWith("#/configuration/home"));
		assertEquals("false", get(plain, "splash"));
		assertEquals("display:none", get(plain, "devMode"));
		Path appdata = Paths.get(plain.getProperty("dir"), "appdata");
		assertTrue(Files.exists(appdata.resolve("aladdin.log")));

		// developer mode, no log, and the language of the settings applied at start
		Properties dev = start("start", "LanguageName=Italiano\nISO639_a2=it\nISO3166_a2=it\n", "+d", "+nolog");
		assertEquals("0", dev.getProperty("exit"));
		assertEquals("", get(dev, "devMode"));
		assertFalse(Files.exists(Paths.get(dev.getProperty("dir"), "appdata", "aladdin.log")));
		assertEquals("Italiano", get(dev, "language"));
		assertEquals(ITALIAN, get(dev, "lblLanguage"));
	}

	static final String ITALIAN = ResourceBundle.getBundle("resource/lang", new Locale("it", "it")).getString("ACT_LANG_MENU.LABEL");

	@Test
	public void languagesListedAndTheChosenOneKept() {
		assertEquals("English,Italiano", get(run, "languages"));
		assertEquals("Italiano/it/it", get(run, "languageSaved"));
		assertEquals(ITALIAN, get(run, "lblLanguage"));
	}

	@Test
	public void devicesFoundListedOpenedClosedAndMarkedOffline() {
		assertTrue(get(run, "portList").contains(get(run, "pty")));
		assertEquals("2", get(run, "cards"));
		assertEquals("true", get(run, "tabClosed"));
		assertTrue(get(run, "offline").endsWith("[OFFLINE]"));
		assertEquals("127.0.0.1:" + get(run, "tcpPort"), get(run, "tcpCard"));
	}

	@Test
	public void configurationShownWrittenAndReadBack() {
		assertEquals("02", get(run, "beepVolume"));
		assertEquals("BeepVolume", get(run, "beepVolumeName"));
		assertEquals("03", get(run, "written"));
		assertEquals("03", get(run, "readBack"));
	}

	@Test
	public void terminalSendsShowsSavesClearsAndRunsTheButtons() {
		assertTrue(get(run, "museoReply").contains("sw_release=\"1.00\""));
		assertTrue(get(run, "saved").contains("$+$!"));
		assertEquals("0", get(run, "rowsAfterClear"));
		assertTrue(get(run, "version").contains("FRS0000001"));
		assertEquals("3", get(run, "customButtons"));
	}

	/** Runs MainClass and the scenario in the started JVM, then closes the main window. */
	public static class Harness {
		static Properties results = new Properties();
		static HomePage home;

		public static void main(String[] args) throws Exception {
			MainClass.main(Arrays.copyOfRange(args, 1, args.length));
			Field f = MainClass.class.getDeclaredField("sHomePage");
			f.setAccessible(true);
			waitFor(() -> f.get(null) != null && ((HomePage) f.get(null)).mIsStarted);
			home = (HomePage) f.get(null);
			List<Process> processes = new ArrayList<>();
			try {
				waitFor(() -> !home.newURL.isEmpty());
				if (args[0].equals("devices")) {
					devices(processes);
				} else if (args[0].contains(".")) { // a scenario of another test class: its static run(List<Process>)
					Class.forName(args[0]).getMethod("run", List.class).invoke(null, processes);
				} else {
					results.setProperty("view", home.newURL);
					results.setProperty("devMode", (String) js("document.getElementById('devMode').getAttribute('style') || ''"));
					results.setProperty("language", (String) js("document.getElementById('languageSelection').value"));
					results.setProperty("lblLanguage", text("lblLanguage"));
					waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof SplashWindow && w.isDisplayable()));
					results.setProperty("splash", "false");
				}
			} catch (Throwable t) {
				t.printStackTrace();
				results.setProperty("error", t.toString());
			} finally {
				processes.forEach(Process::destroy);
			}
			results.store(new FileOutputStream("results"), null);
			SwingUtilities.invokeLater(() -> home.mJFrameMain.dispatchEvent(new WindowEvent(home.mJFrameMain, WindowEvent.WINDOW_CLOSING)));
			Thread.sleep(60000);
			System.exit(99);
		}

		static void devices(List<Process> processes) throws Exception {
			// languages of the view; a language chosen is kept and the view's texts follow it
			Localization localization = (Localization) field(home, "mLocalization");
			results.setProperty("languages", String.join(",", new TreeSet<>(localization.languages.keySet())));
			js("var s = document.getElementById('languageSelection'); s.value = 'Italiano'; s.dispatchEvent(new Event('change'));");
			waitFor(() -> ConfigProps.get().getLanguageName().equals("Italiano"));
			ConfigProps cp = ConfigProps.get();
			results.setProperty("languageSaved", cp.getLanguageName() + "/" + cp.getISO639_a2() + "/" + cp.getISO3166_a2());
			results.setProperty("lblLanguage", text("lblLanguage"));

			// a museo stand-in and an FRS stand-in on pseudo-terminals where serial ports are looked for
			String repo = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/";
			String[] pty = new String[2];
			for (int i = 0, n = 960; i < 2; i++, n++) {
				while (new File("/dev/ttyACM" + n).exists()) n++;
				pty[i] = "/dev/ttyACM" + n;
				processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty[i], "pty,raw,echo=0,link=dev" + i).start());
				final File link = new File("dev" + i);
				waitFor(() -> link.exists());
			}
			StandInDevice.start("-def", repo + "DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml", "-serial", "dev0");
			StandInDevice frs = FrsServicePort.start("-def", repo + "FRS SCANNER_APPL-01.00/config_FRS SCANNER_APPL-01.00.xml", "-serial", "dev1", "-tcp", "0");
			results.setProperty("pty", pty[0]);
			results.setProperty("tcpPort", String.valueOf(frs.getTcpPort()));

			// the port list reaches the view; a search on the two ports finds both devices
			waitFor(() -> text("portList").contains(pty[0]) && text("portList").contains(pty[1]));
			results.setProperty("portList", text("portList"));
			js("document.querySelectorAll('#portList input').forEach(function (b) { b.checked = b.value == '" + pty[0] + "' || b.value == '" + pty[1] + "'; });");
			js("document.getElementById('btnSearchSelectedPorts').click()");
			waitFor(() -> js("document.querySelectorAll('.device-card').length").equals(2.0) && text("searchStatus").equals("Closed"));
			results.setProperty("cards", "2");

			// the FRS product tab: configuration read into the view, a change written and read back
			js("document.querySelector(\".device-card[data-port='" + pty[1] + "']\").click()");
			waitFor(() -> "02".equals(js(param(".value"))));
			results.setProperty("beepVolume", "02");
			results.setProperty("beepVolumeName", waitFor(() -> js(param(".parentNode.parentNode.querySelector('.paramName').textContent || null"))));
			js(param(".value = '03'"));
			js("document.getElementById('btnWriteConfig').click()");
			waitFor(() -> "03".equals(js(param(".getAttribute('data-read')"))));
			results.setProperty("written", "03");
			js(param(".value = ''"));
			js("document.getElementById('btnReadConfig').click()");
			waitFor(() -> "03".equals(js(param(".value"))));
			results.setProperty("readBack", "03");

			// terminal buttons of the FRS tab: custom buttons from the settings, the version report
			results.setProperty("customButtons", String.valueOf(((Double) js("document.getElementById('customButtons').children.length")).intValue()));
			js("document.querySelector(\"[data-command='getVersionButton']\").click()");
			waitFor(() -> text("terminalText").contains("Board"));
			results.setProperty("version", text("terminalText"));
			js("document.getElementById('terminalClearText').click()");
			waitFor(() -> js("document.getElementById('terminalText').children.length").equals(0.0));
			results.setProperty("rowsAfterClear", "0");

			// closing the FRS tab lets its device go
			js("document.querySelector(\"#prod-tabs a[href$='" + pty[1] + "']\").parentNode.querySelector('.close').click()");
			waitFor(() -> home.mProductTabMap.isEmpty() && DeviceManagerList.get().getDeviceManagerList().isEmpty());
			results.setProperty("tabClosed", "true");

			// the museo tab: a command sent and its reply shown, the terminal saved to a file
			js("location.hash = '#/configuration/home'");
			js("document.querySelector(\".device-card[data-port='" + pty[0] + "']\").click()");
			waitFor(() -> home.mProductTabMap.size() == 1);
			Thread.sleep(500);
			js("document.getElementById('terminalCommand').value = '$+$!'");
			js("document.getElementById('terminalSend').click()");
			waitFor(() -> text("terminalText").contains("sw_release"));
			results.setProperty("museoReply", text("terminalText"));
			js("document.getElementById('terminalSaveText').click()");
			File saved = new File("terminal.txt").getAbsoluteFile();
			JFileChooser chooser = waitFor(() -> find(JFileChooser.class));
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(saved);
				chooser.approveSelection();
			});
			waitFor(() -> saved.length() > 0);
			results.setProperty("saved", new String(Files.readAllBytes(saved.toPath())));

			// the museo device vanishes while the home view is shown: its tab is marked offline
			js("location.hash = '#/configuration/home'");
			processes.get(0).destroy();
			JDialog message = waitFor(() -> find(JDialog.class));
			SwingUtilities.invokeAndWait(message::dispose);
			waitFor(() -> ((String) js("document.querySelector(\"#prod-tabs .nav-item:nth-child(2) a\").textContent")).contains("OFFLINE"));
			results.setProperty("offline", (String) js("document.querySelector(\"#prod-tabs .nav-item:nth-child(2) a\").textContent"));

			// a search on a host, as the device detection page hands it to the home page
			Map<String, List<String>> hosts = new LinkedHashMap<>();
			hosts.put("ETHERNET:127.0.0.1", Collections.singletonList("ETHERNET:127.0.0.1:" + frs.getTcpPort()));
			((DeviceConnectionDetectAndMonitor) field(home, "mDeviceMonitor")).startDeviceSearchWorker(hosts, true);
			waitFor(() -> js("document.querySelector('.device-card').getAttribute('data-port')").equals("127.0.0.1:" + frs.getTcpPort()));
			results.setProperty("tcpCard", (String) js("document.querySelector('.device-card').getAttribute('data-port')"));
		}

		/** Opens the product tab of the device on TCP 127.0.0.1:port, found by a search on the host as the device detection page hands it over. */
		static void openProductTab(int port) throws Exception {
			Map<String, List<String>> hosts = new LinkedHashMap<>();
			hosts.put("ETHERNET:127.0.0.1", Collections.singletonList("ETHERNET:127.0.0.1:" + port));
			((DeviceConnectionDetectAndMonitor) field(home, "mDeviceMonitor")).startDeviceSearchWorker(hosts, true);
			String card = "document.querySelector(\".device-card[data-port='127.0.0.1:" + port + "']\")";
			waitFor(() -> js(card + " !== null"));
			js(card + ".click()");
		}

		static String param(String member) {
			return "document.querySelector(\"input[data-tag='0100']\")" + member;
		}

		static Object js(String script) {
			return home.mJxFrame.executeJavaScript(script);
		}

		static String text(String id) {
			return (String) js("document.getElementById('" + id + "').textContent");
		}
	}
}
