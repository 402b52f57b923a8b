/*
 * Runs two end-to-end scenarios, each in a separate JVM started through MainClassTest.start with
 * Harness as the entry point. The test methods prepare the inputs (a firmware file path, or a
 * served update repository with its md5 lists), start that JVM with settings and flags, and then
 * assert on the Properties the harness wrote. Inside that JVM, Harness.main answers every option
 * pane from a background thread and starts MainClass. It waits for the home page, then drives the
 * pages by running JavaScript in their browser frames and by picking files in Swing choosers. It
 * records outcomes into the static results and messages, stores them, and closes the main window.
 * The messages list is shared by the answering thread and the scenario, and both only touch it
 * under its own lock.
 */
package com.belnozo.view.jxbrowser.swing;

import static com.belnozo.run.MainClassTest.get;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.choose;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.field;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.find;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.run.MainClass;
import com.belnozo.run.MainClassTest;
import com.teamdev.jxbrowser.frame.Frame;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.LRes;
import legacy.smart.util.MD5Util;
import legacy.smart.util.SmartUtil;

import org.junit.Test;

import standin.StandInDevice;
import standin.UpdateServer;

/**
 * The macro page and the package updater page as the home view opens them, in MainClass started in
 * a JVM of its own on a copy of the app-data folder, against the stand-in scanner on a pty linked
 * where serial ports are looked for and the update-server stand-in on 127.0.0.1.
 * Needs a display (Xvfb), socat, and a writable /dev for the pty link.
 */
public class MacroAndPackageUpdaterPagesTest {

	/** Starts MainClass (+nolog: its output goes to out.txt) and the harness scenario; returns what the harness saw. */
	static Properties start(String scenario, String settings, String... jvmFlags) throws Exception {
		// Automatic updates are on only for the "updater" scenario, which gives
		// "AutomaticUpdates=true\n". For "opened" and "macro" the value is false, so in "opened"
		// the package updater page is reached through the home view button.
		Properties r = MainClassTest.start(Harness.class, "AutomaticUpdates=" + scenario.equals("updater") + "\n", settings, Arrays.asList(jvmFlags), scenario);
		// The started JVM must end with exit "0". The assertion message carries the error the
		// harness recorded. A harness whose main window never got the JVM to end exits with 99
		// after its 60 s wait, which also fails here.
		assertEquals(r.getProperty("error"), "0", r.getProperty("exit"));
		return r;
	}

	/**
	 * The macro page refuses a file of another kind and is cancelled; opened again and closed by its
	 * window with a macro file loaded, nothing runs; opened again, a macro file is loaded and executed: the stand-in in its boot loader forced into the application, then the
	 * application block of a firmware file upgraded; the macro ends completed.
	 */
	@Test
	public void macroCancelledThenLoadedAndExecutedAgainstTheStandIn() throws Exception {
		// The firmware file is resolved from the test classpath to a plain path and handed to the
		// other JVM as the dfw system property, which macro() reads back twice.
		String dfw = new File(getClass().getResource("/firmware/demo_linear_1.00.dfw").toURI()).getPath();
		Properties r = start("macro", "force_device_connectiom_rs232_timeout=100\n", "-Ddfw=" + dfw);
		assertEquals("cleared", get(r, "refused"));
		assertEquals("closed", get(r, "cancel"));
		assertEquals("not run", get(r, "closedByWindow"));
		assertEquals("ForceConnectionAndFirmwareUpgrade.xml", get(r, "macroFile"));
		assertEquals("START_APP", get(r, "forced"));
		assertEquals("true", get(r, "upgraded"));
		// Exactly two panes are expected, in this order: the refusal of other.xml, shown as HTML,
		// and the macro's completion. Any other pane answered on the way would make this fail.
		assertEquals("<html>" + LRes.getString("MACRO_ERROR") + "</html>|" + LRes.getString("MACRO_CONTROLLER_OK_MSG"), get(r, "messages"));
		assertEquals("none", get(r, "monitorsLeft"));
	}

	/**
	 * The update check at start finds a newer installer and newer packages: the page lists the
	 * packages that differ, downloads the one selected (its zip extracted into the configuration
	 * repository) with the progress shown, downloads the installer and then tries to run it, which
	 * needs Windows ("cmd /c"): here the start fails and the program goes on. With automatic updates
	 * off, opening the page from the home view starts the check, and the page lists the packages.
	 */
	@Test
	public void packagesAndInstallerDownloadedFromTheUpdateServer() throws Exception {
		// The served tree holds what the updater fetches: version.properties names installer 2.0.0
		// and resources 1.1.0 with their paths, and each folder gets an md5 list built by list()
		// from the files actually written, so the digests and sizes always match.
		Path served = Files.createTempDirectory("served");
		Path repo = served.resolve("repository");
		write(repo.resolve("version.properties"), ("InstallVersion=2.0.0\nInstallFilePath=RefreshEdition/repository/installer\nInstallFileName=setup.exe\n"
				+ "ResourceVersion=1.1.0\nResourceFilePath=RefreshEdition/repository/data\nResourceFileName=*.*\n").getBytes());
		// files of some size: the page shows the download started before the download ends
		byte[] setup = new byte[1 << 20];
		// Seed 1 makes the 1 MiB installer the same bytes on every run, and the downloaded copy is
		// compared byte for byte at the end.
		new java.util.Random(1).nextBytes(setup);
		write(repo.resolve("installer/setup.exe"), setup);
		write(repo.resolve("md5CheckInstaller.xml"), list("installer", repo, "setup.exe"));
		// the configuration repository of the server: one definition as here, two new ones, each new one also as a zip
		String museo = "ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml";
		// The museo definition is copied from the checkout's app data, so its digest equals the
		// local file and it is not offered as an update; only the two new packages should be
		// listed.
		write(repo.resolve("data/" + museo), Files.readAllBytes(Paths.get("appdata/datalogic-aladdin/assets/data", museo)));
		List<String> data = new ArrayList<>(Arrays.asList(museo));
		for (String name : new String[] { "DEMO NEW_1.00", "DEMO OTHER_1.00" }) {
			String xml = name + "/config_" + name + ".xml";
			data.add("ConfigRepository/" + xml);
			write(repo.resolve("data/ConfigRepository/" + xml), ("<definition of " + name + "/>").getBytes());
			// write() creates the folders and an empty file and returns its path, and the zip
			// stream then replaces that content. Each zip holds the definition under its package
			// folder plus the 1 MiB image.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(write(repo.resolve("ZipFile/" + name + ".zip"), new byte[0]).toFile()))) {
				zip.putNextEntry(new ZipEntry(xml));
				zip.write(("<definition of " + name + "/>").getBytes());
				zip.putNextEntry(new ZipEntry(name + "/image.bin"));
				zip.write(setup);
			}
		}
		// md5CheckPackage.xml lists all three definitions, the museo one included, with names
		// relative to data, e.g. /ConfigRepository/DEMO NEW_1.00/config_DEMO NEW_1.00.xml.
		write(repo.resolve("md5CheckPackage.xml"), list("data", repo, data.toArray(new String[0])));
		write(repo.resolve("md5ZipFile.xml"), list("ZipFile", repo, "DEMO NEW_1.00.zip", "DEMO OTHER_1.00.zip"));
		// With no names, list() yields an empty fileSet, e.g. <fileSet
		// reqDir="RefreshEdition/repository/assets"></fileSet>, so these folders offer nothing to
		// download.
		write(repo.resolve("md5CheckAssets.xml"), list("assets", repo));
		write(repo.resolve("md5CheckFirmware.xml"), list("FirmwareFile", repo));
		write(repo.resolve("md5ZipFirmware.xml"), list("FirmwareZipFile", repo));
		// One server serves both runs. It is closed only after the second JVM has ended, or as
		// soon as the first start fails its exit check.
		UpdateServer server = new UpdateServer(served.toFile(), 0);
		Properties r, opened;
		try {
			// Both runs trust the server's certificate through the trust store system properties,
			// and the server's port goes into the updateServer setting.
			r = start("updater", "updateServer=127.0.0.1:" + server.getPort() + "\n", "-Djavax.net.ssl.trustStore=" + server.getTrustStore(),
					"-Djavax.net.ssl.trustStorePassword=" + UpdateServer.STORE_PASSWORD);
			// A second JVM with automatic updates off; the "listed" value from this run comes from
			// opening the page from the home view.
			opened = start("opened", "updateServer=127.0.0.1:" + server.getPort() + "\n", "-Djavax.net.ssl.trustStore=" + server.getTrustStore(),
					"-Djavax.net.ssl.trustStorePassword=" + UpdateServer.STORE_PASSWORD);
		} finally {
			server.close();
		}
		// The two answered panes come from the installer steps, in order: the offer to download,
		// then the offer to install.
		assertEquals(LRes.getString("DOWNLOAD_NEW_APPLICATION") + "|" + LRes.getString("INSTALL_NEW_APPLICATION"), get(r, "messages"));
		assertEquals("2.0.0", get(r, "serverVersion"));
		assertEquals("DEMO NEW_1.00,DEMO OTHER_1.00", get(r, "listed"));
		assertEquals("DEMO NEW_1.00,DEMO OTHER_1.00", get(opened, "listed"));
		// Built as progress bar value / percent text / status cell text, e.g. "100/100%/" followed
		// by the downloaded label.
		assertEquals("100/100%/" + LRes.getString("PU_DOWNLOADED"), get(r, "packagesDone"));
		assertEquals("Packages download (100%)", get(r, "packagesTooltip"));
		// Only the checked package is extracted into the run's repository: its definition is in
		// place, its zip is not left beside it, and the unchecked package never arrives.
		Path repository = Paths.get(r.getProperty("dir"), "appdata/datalogic-aladdin/assets/data/ConfigRepository");
		assertEquals("<definition of DEMO NEW_1.00/>", new String(Files.readAllBytes(repository.resolve("DEMO NEW_1.00/config_DEMO NEW_1.00.xml"))));
		assertFalse(Files.exists(repository.resolve("DEMO NEW_1.00.zip")));
		assertFalse(Files.exists(repository.resolve("DEMO OTHER_1.00")));
		assertEquals(LRes.getString("PU_INSTALL"), get(r, "installer"));
		assertEquals(LRes.getString("PU_THE_NEW_APPLICATION_IS_READY_TO_INSTALL"), get(r, "installerTooltip"));
		// The installer lands in appdata/temp of the run's folder. Byte equality with the seeded
		// data shows the full 1 MiB arrived.
		assertArrayEquals(setup, Files.readAllBytes(Paths.get(r.getProperty("dir"), "appdata/temp/setup.exe")));
		// out.txt holds the program's output under +nolog. The failed start of cmd there shows the
		// install was attempted and the program went on to exit normally.
		assertTrue(new String(Files.readAllBytes(Paths.get(r.getProperty("dir"), "out.txt"))).contains("Cannot run program \"cmd\""));
	}

	/**
	 * Creates any missing parent folders, then writes the bytes, replacing any file already there.
	 * It returns the path so a caller can open it again.
	 */
	static Path write(Path p, byte[] data) throws Exception {
		Files.createDirectories(p.getParent());
		return Files.write(p, data);
	}

	/** The md5 list the update server publishes for a folder of its repository. */
	static byte[] list(String folder, Path repo, String... names) throws Exception {
		// Each entry is the name with a leading slash, plus the md5 and byte size of
		// repo/folder/name; names may hold subfolders. For example, list("installer", repo,
		// "setup.exe") gives one file element with size 1048576.
		StringBuilder sb = new StringBuilder("<fileSet reqDir=\"RefreshEdition/repository/" + folder + "\">");
		for (String name : names) {
			Path p = repo.resolve(folder).resolve(name);
			sb.append("<file name=\"/").append(name).append("\" md5=\"").append(MD5Util.MD5File(p.toFile())).append("\" size=\"").append(Files.size(p)).append("\"/>");
		}
		return sb.append("</fileSet>").toString().getBytes();
	}

	/** Runs MainClass and the scenario in the started JVM, then closes the main window. */
	public static class Harness {
		/**
		 * Filled by the scenario and stored to the file "results" in the working directory when
		 * main ends.
		 */
		static Properties results = new Properties();
		/**
		 * Texts of the answered panes in the order seen. It is written by the answering thread and
		 * read by the scenario, always under its own monitor.
		 */
		static List<String> messages = new ArrayList<>();
		/**
		 * Set once the home page reports started; the scenarios use its window title, its frame
		 * and its browser frame.
		 */
		static HomePage home;

		public static void main(String[] args) throws Exception {
			// Started before MainClass, so panes shown during start-up, such as the update offers
			// in "updater", are answered too.
			answerMessages();
			MainClass.main(new String[] { "+nolog" });
			// The home page is only reachable through this private static field. waitFor polls
			// until the field is set and the page is started, for up to about 120 s.
			Field f = MainClass.class.getDeclaredField("sHomePage");
			f.setAccessible(true);
			waitFor(() -> f.get(null) != null && ((HomePage) f.get(null)).mIsStarted);
			home = (HomePage) f.get(null);
			try {
				if (args[0].equals("macro")) {
					macro();
				} else {
					updater(args[0]);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				results.setProperty("error", t.toString());
			}
			// Taken after the scenario, so panes answered during its final waits are included.
			synchronized (messages) {
				results.setProperty("messages", String.join("|", messages));
			}
			// Stored before the window is asked to close, so the file exists whenever the JVM goes
			// down after the close.
			results.store(new FileOutputStream("results"), null);
			SwingUtilities.invokeLater(() -> home.mJFrameMain.dispatchEvent(new WindowEvent(home.mJFrameMain, WindowEvent.WINDOW_CLOSING)));
			// If the JVM is still running 60 s after the close request, exit 99 ends it and fails
			// the exit check.
			Thread.sleep(60000);
			System.exit(99);
		}

		/** Notes the text of each message or question shown and answers it with yes / OK. */
		static void answerMessages() {
			// Polls every 200 ms for as long as the JVM lives. As a daemon thread it never keeps
			// the JVM running, and any exception only skips that round.
			Thread t = new Thread(() -> {
				while (true) {
					try {
						JOptionPane pane = find(JOptionPane.class);
						// Only a pane still waiting for an answer is noted, so a pane that stays
						// visible for another poll after being answered is not recorded twice.
						if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
							synchronized (messages) {
								messages.add(String.valueOf(pane.getMessage()));
							}
							// Set on the event thread. YES_OPTION and OK_OPTION are both 0, so
							// panes offering only OK accept it too.
							SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
						}
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/**
		 * The port is the first /dev/ttyACM name from 930 upward that does not exist yet, so an
		 * existing device is never taken over.
		 */
		static void macro() throws Exception {
			// the stand-in on a pty where serial ports are looked for, in its boot loader as after a reset with the trigger pulled
			int n = 930;
			while (new File("/dev/ttyACM" + n).exists()) n++;
			String port = "/dev/ttyACM" + n;
			// socat joins two raw ptys with echo off. One is linked at the port name the
			// application opens, the other as "dev" in the working directory for StandInDevice.
			Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=dev").start();
			StandInDevice device = null;
			try {
				// StandInDevice can only open its end once socat has made the link.
				waitFor(() -> new File("dev").exists());
				String repo = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/";
				device = StandInDevice.start("-def", repo + "DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml", "-serial", "dev");
				// Written on the application's side of the link, so the bytes reach StandInDevice
				// before the application opens the port.
				try (FileOutputStream out = new FileOutputStream(port)) {
					out.write("#+PROG\r".getBytes());
				}
				// The page dialogs carry the main frame's title, so dialog(title) tells when a
				// page is showing.
				String title = home.mJFrameMain.getTitle();
				js(home.mJxFrame, "document.getElementById('btnMacroExecution').click()");
				// The cancel button being enabled is taken as the sign that the page is ready.
				Frame cancelled = page(title, MacroExecutionPage.class, "!document.getElementById('btnCancel').disabled");
				// a file that holds no macro parameters is refused
				File other = new File("other.xml");
				// An XMLEncoder file holding an empty list: readable XML, but with no macro
				// parameters.
				try (java.beans.XMLEncoder encoder = new java.beans.XMLEncoder(new FileOutputStream(other))) {
					encoder.writeObject(new ArrayList<String>());
				}
				js(cancelled, "document.getElementById('btnLoadMacroFile').click()");
				choose(other);
				// The refusal pane is the first message. Once it is answered, the input is
				// expected to be cleared.
				waitFor(() -> { synchronized (messages) { return !messages.isEmpty(); } });
				waitFor(() -> js(cancelled, "document.getElementById('inputMacroFile').value").equals(""));
				results.setProperty("refused", "cleared");
				// Marks this document so the next page() call can tell a newly loaded page from
				// this one, since the browser is looked up by page class and may be the same
				// browser.
				js(cancelled, "document.body.setAttribute('data-cancelled', 'true')");
				js(cancelled, "document.getElementById('btnCancel').click()");
				waitFor(() -> dialog(title) == null);
				results.setProperty("cancel", "closed");

				// closed by its window once a macro file is loaded: the macro does not run
				String step1 = java.text.MessageFormat.format(LRes.getString("MACRO_CONTROLLER_EXECUTION_MSG"), 1, 2);
				js(home.mJxFrame, "document.getElementById('btnMacroExecution').click()");
				// Both must hold: the marker gone, which means a new document, and the load button
				// enabled.
				Frame closed = page(title, MacroExecutionPage.class, "!document.body.hasAttribute('data-cancelled') && !document.getElementById('btnLoadMacroFile').disabled");
				js(closed, "document.getElementById('btnLoadMacroFile').click()");
				choose(new File(AppDataProps.get().getAppDataPath(), "macro/ForceConnectionAndFirmwareUpgrade.xml"));
				waitFor(() -> js(closed, "document.getElementById('btnExecute').disabled").equals(false));
				// Marked again before closing, for the same reason as after the cancel.
				js(closed, "document.body.setAttribute('data-cancelled', 'true')");
				JDialog window = dialog(title);
				// Closed through a window event, as a user closing the window would, rather than
				// through a page button.
				SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
				waitFor(() -> dialog(title) == null);
				// The 2 s pause gives a wrongly started macro time to show its step 1 dialog,
				// titled step1, before its absence is taken as "not run".
				Thread.sleep(2000);
				results.setProperty("closedByWindow", dialog(step1) == null ? "not run" : "run");

				js(home.mJxFrame, "document.getElementById('btnMacroExecution').click()");
				Frame page = page(title, MacroExecutionPage.class, "!document.body.hasAttribute('data-cancelled') && !document.getElementById('btnLoadMacroFile').disabled");
				js(page, "document.getElementById('btnLoadMacroFile').click()");
				choose(new File(AppDataProps.get().getAppDataPath(), "macro/ForceConnectionAndFirmwareUpgrade.xml"));
				waitFor(() -> js(page, "document.getElementById('btnExecute').disabled").equals(false));
				// Only the file name shows in the input, not its folder, as the test's expected
				// value shows.
				results.setProperty("macroFile", (String) js(page, "document.getElementById('inputMacroFile').value"));
				js(page, "document.getElementById('btnExecute').click()");

				// step 1: the force connection page
				Frame force = page(step1, ForceDeviceConnectionPage.class, "document.querySelector(\"#selectCOMPort option[value='" + port + "']\") != null");
				// page() already waited until the list offers the linked port, so this selection
				// holds.
				js(force, "document.getElementById('selectCOMPort').value = '" + port + "'");
				js(force, "document.getElementById('btnConnectToDevice').click()");

				// step 2: the firmware upgrade page; a 1D-1.0 file loaded and sent over RS232
				String step2 = java.text.MessageFormat.format(LRes.getString("MACRO_CONTROLLER_EXECUTION_MSG"), 2, 2);
				Frame fwu = page(step2, FirmwareUpgradePage.class, "document.querySelector(\"#selectFWUPort option[value='" + port + "']\") != null");
				// The last command StandInDevice received in its boot loader shows how step 1 left
				// it; the test expects START_APP.
				results.setProperty("forced", device.boot.commands.get(device.boot.commands.size() - 1));
				js(fwu, "document.getElementById('btnFWULoadDFWFile').click()");
				choose(new File(System.getProperty("dfw")));
				waitFor(() -> js(fwu, "document.getElementById('btnFWUUpgradeViaRS232STD').disabled").equals(false));
				// The change event is dispatched so the page takes the port as a user's choice.
				js(fwu, "var s = document.getElementById('selectFWUPort'); s.value = '" + port + "'; s.dispatchEvent(new Event('change'));");
				js(fwu, "document.getElementById('btnFWUUpgradeViaRS232STD').click()");
				// The second pane, after the refusal, is the macro's end message; the upgrade has
				// finished by then.
				waitFor(() -> { synchronized (messages) { return messages.size() == 2; } });
				// The expected frames are rebuilt from the same file with the application only and
				// no boot block, keyed by frame[0] with frame[1] as the value.
				FirmwareData fw = new FirmwareData(new File(System.getProperty("dfw")));
				fw.sendApplication = true;
				fw.sendBoot = false;
				Map<String, String> frames = new LinkedHashMap<>();
				for (FirmwarePage fp : fw.getPagesToSend(false)) {
					for (String[] frame : fp.getFrames()) frames.put(frame[0], frame[1]);
				}
				Map<String, String> received = new LinkedHashMap<>();
				// Received bytes are turned into hex text so they can be compared with the frames'
				// values.
				for (Map.Entry<String, byte[]> e : device.boot.data.entrySet()) received.put(e.getKey(), SmartUtil.byteArrayToHexString(e.getValue()));
				// Map equality ignores order. The non-empty check stops two empty maps from
				// passing.
				results.setProperty("upgraded", String.valueOf(!frames.isEmpty() && frames.equals(received)));
				// Every progress monitor must be gone before "none" is recorded.
				waitFor(() -> find(JmProgressMonitor.MonitorDialog.class) == null);
				results.setProperty("monitorsLeft", "none");
			} finally {
				// StandInDevice and socat are stopped even when a step failed.
				if (device != null) device.close();
				socat.destroy();
			}
		}

		/** "updater": the page as the check at start opens it; "opened": opened from the home view, the packages listed. */
		static void updater(String scenario) throws Exception {
			// In "updater" the page is opened by the check at start; only "opened" has to press
			// the button.
			if (scenario.equals("opened")) {
				js(home.mJxFrame, "document.getElementById('btnPackageUpdater').click()");
			}
			// The page comes from the start-up check or from the button; waitFor returns it once
			// its browser frame is set.
			PackageUpdaterPage updaterPage = waitFor(() -> HomePage.pageUpdater != null && HomePage.pageUpdater.mJxFrame != null ? HomePage.pageUpdater : null);
			Frame page = updaterPage.mJxFrame;
			// JavaScript numbers come back as Double, hence 2.0. Two rows are the two new
			// packages, since the museo one matches.
			waitFor(() -> js(page, "document.querySelectorAll('.tr-package-to-be-updated').length").equals(2.0));
			results.setProperty("listed", (String) js(page, "Array.from(document.querySelectorAll('.tr-package-to-be-updated td:first-child')).map(function (c) { return c.textContent; }).join(',')"));
			if (scenario.equals("opened")) return;
			js(page, "document.querySelector(\"input[value='DEMO NEW_1.00']\").checked = true");
			js(page, "document.getElementById('btnUpdatePackage').click()");
			// The button switching to the refresh label marks the package download as finished.
			waitFor(() -> text(page, "btnUpdatePackage").equals(LRes.getString("PU_REFRESH")));
			results.setProperty("packagesDone", js(page, "document.getElementById('progress-bar-packages').getAttribute('aria-valuenow')") + "/"
					+ text(page, "packages-percent") + "/" + js(page, "document.querySelector('.td-checkbox-update-package').textContent"));
			// Read by reflection from the tray icon object.
			results.setProperty("packagesTooltip", tooltip("tooltipPackages"));

			// The installer button shows the download label once the newer version is known.
			waitFor(() -> text(page, "btnDownloadInstaller").equals(LRes.getString("PU_DOWNLOAD")));
			results.setProperty("serverVersion", text(page, "span-server-version"));
			js(page, "document.getElementById('btnDownloadInstaller').click()");
			waitFor(() -> text(page, "btnDownloadInstaller").equals(LRes.getString("PU_INSTALL")));
			results.setProperty("installer", text(page, "btnDownloadInstaller"));
			results.setProperty("installerTooltip", tooltip("tooltipInstaller"));
			// The second click, now on the install label, tries to run the installer. The wait is
			// for the install pane, the second message.
			js(page, "document.getElementById('btnDownloadInstaller').click()");
			waitFor(() -> { synchronized (messages) { return messages.size() == 2; } });
			// A pause so the failed start is written to out.txt before the results are stored and
			// the window closed.
			Thread.sleep(2000);
		}

		static String tooltip(String name) throws Exception {
			// Reads the named field declared on the tray icon's own class; for example,
			// tooltipPackages is expected to hold "Packages download (100%)".
			return (String) field(ResourceUpdater.getInstance().systemTrayIcon, name);
		}

		/** The frame of the secondary-browser page whose dialog shows the title, once the condition holds in it. */
		static Frame page(String title, Class<?> pageClass, String condition) throws Exception {
			// First a dialog with the title must show. Then the browser kept for the page class is
			// taken, and the condition is polled until it returns a value other than null or
			// false.
			waitFor(() -> dialog(title));
			Frame frame = ChromiumEngine.getInstance().getSecondaryBrowser(pageClass.getName()).mainFrame().get();
			waitFor(() -> js(frame, condition));
			return frame;
		}

		static Object js(Frame frame, String script) {
			// Gives back the script's value as the frame returns it; strings are cast to String,
			// and numbers are compared as Double.
			return frame.executeJavaScript(script);
		}

		static String text(Frame frame, String id) {
			return (String) js(frame, "document.getElementById('" + id + "').textContent");
		}

		static JDialog dialog(String title) {
			// Only showing dialogs with exactly this title count, and the first one in
			// Window.getWindows order wins.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			}
			return null;
		}
	}
}
