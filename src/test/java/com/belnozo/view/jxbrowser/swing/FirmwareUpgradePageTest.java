package com.belnozo.view.jxbrowser.swing;

import static com.belnozo.view.jxbrowser.swing.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.FrsServicePort;
import standin.StandInDevice;
import standin.UpdateServer;

/**
 * The firmware upgrade page as the home view opens it (HomePage in this JVM on a copy of the
 * app-data folder), driven through its DOM against the stand-in device. Needs a display (Xvfb),
 * socat and a writable /dev for the pty links.
 */
public class FirmwareUpgradePageTest {

	/**
	 * The application-side pty path, chosen once in openHome and selected as the port for the
	 * serial upgrades.
	 */
	static String port;
	static Process socat;
	static File appData;
	static HomePage home;

	@BeforeClass
	public static void openHome() throws Exception {
		appData = copyAppData();
		// Counts up from 980 until a name is free; with ttyACM980 present the port is
		// /dev/ttyACM981, and the loop ends once port is set.
		for (int n = 980; port == null; n++) {
			if (!new File("/dev/ttyACM" + n).exists()) port = "/dev/ttyACM" + n;
		}
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + appData + "/dev").start();
		waitFor(() -> new File(appData, "dev").exists());
		// Automatic detection and updates are off, so device searches and update checks run only
		// when a test starts them; the update test turns updates on for itself.
		ConfigProps.get().setAutomaticDetectDevice("false");
		ConfigProps.get().setAutomaticUpdates("false");
		FrontEndLanguage english = new FrontEndLanguage("English", "en", "us");
		ChromiumEngine.getInstance().start(false, english, false);
		home = new HomePage(new Localization(english), appData + "/datalogic-aladdin/index.html");
		home.openPage();
		// Polls until the home view reports started, so no test clicks into a view that is still
		// loading.
		waitFor(() -> home.mIsStarted);
	}

	@AfterClass
	public static void closeHome() throws Exception {
		// The page closes before the engine shuts down, and the instance is removed so a later
		// start creates a new one. socat is waited for, so it has exited before the app data copy
		// is restored.
		home.closePage();
		ChromiumEngine.getInstance().shutdown();
		ChromiumEngine.removeInstance();
		socat.destroy();
		socat.waitFor();
		restoreAppData(appData);
	}

	/** The stand-in scanner, linear family, on a pty linked where serial ports are looked for. */
	static StandInDevice onPty() throws Exception {
		return StandInDevice.start("-def", ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO LINEAR", "1.00").getXml(),
				"-serial", appData + "/dev");
	}

	@After
	public void tearDown() throws Exception {
		// Closes whatever dialogs a failed test left open, so the next test starts without them.
		closeDialogs();
	}

	static File sample(String name) throws Exception {
		return new File(FirmwareUpgradePageTest.class.getResource("/firmware/" + name).toURI());
	}

	/** Opens the page from the home view; returns its browser once the page has bound its elements. */
	static Browser open() throws Exception {
		// The page is opened by the home view's own button, in the home frame's script.
		home.mJxFrame.executeJavaScript("document.getElementById('btnFirmwareUpgrade').click()");
		// A BrowserView exists only while a page window is open; the port list then having options
		// shows the page has bound its elements, and JavaScript numbers come back as Double.
		waitFor(() -> find(BrowserView.class));
		Browser b = ChromiumEngine.getInstance().getSecondaryBrowser(FirmwareUpgradePage.class.getName());
		waitFor(() -> (Double) js(b, "document.getElementById('selectFWUPort').options.length") > 0);
		return b;
	}

	/** Loads the file through the page's Load button and the file chooser it opens. */
	static void load(Browser b, File file) throws Exception {
		// The Load button opens a file chooser, which choose fills in; waiting for the input to
		// show the file name keeps assertions after the page has taken the file.
		click(b, "btnFWULoadDFWFile");
		choose(file);
		waitFor(() -> value(b, "inputFWULoadDFWFile").equals(file.getName()));
	}

	/** An S37 file: the S0 header carrying the fields, a data record and the end record. */
	static File s37(String header) throws Exception {
		// The S0 count byte covers two address bytes, the data bytes and the checksum, hence
		// length + 3. The checksum is the ones' complement of the low byte of the sum of count,
		// address and data. For header "A": count 04, sum 4 + 0x41 = 0x45, checksum 0xBA, giving
		// "S004000041BA".
		int sum = header.length() + 3;
		StringBuilder h = new StringBuilder(String.format("%02X0000", sum));
		for (byte c : header.getBytes(StandardCharsets.US_ASCII)) {
			h.append(String.format("%02X", c));
			sum += c;
		}
		File f = File.createTempFile("firmware", ".s37");
		// Only the S0 record varies; the data and end records are fixed.
		Files.write(f.toPath(), Arrays.asList(String.format("S0%s%02X", h, ~sum & 0xFF), "S30900001000A1A2A3A45C", "S70500001000EA"));
		return f;
	}

	/** A ZIP firmware package: its Metadata.xml names the device. */
	static File zip(String device) throws Exception {
		File f = File.createTempFile("firmware", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("Metadata.xml"));
			// A single SEModelName condition with the device name as its value;
			// loadsEachFirmwareFormat shows that name as the device.
			zip.write(("<Metadata><MetadataRule><Rule><Conditions><Condition><Statement>SEModelName</Statement><Value>"
					+ device + "</Value></Condition></Conditions></Rule></MetadataRule></Metadata>").getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	@Test
	public void loadsEachFirmwareFormat() throws Exception {
		Browser b = open();
		load(b, sample("demo_linear_1.00.dfw"));
		assertEquals("DEMO LINEAR", text(b, "lblFWUDevice"));
		assertEquals("0x4A10", text(b, "lblFWUPID"));
		// With the DFW sample, the non-standard RS232 upgrade is enabled and the remote Ethernet
		// upgrade is not; the DFX sample then enables the remote one.
		assertTrue(enabled(b, "btnFWUUpgradeViaRS232NonSTD") && !enabled(b, "btnFWURemoteUpgradeViaEthernet"));
		load(b, sample("demo_linear_1.00.dfx"));
		assertTrue(enabled(b, "btnFWURemoteUpgradeViaEthernet"));
		load(b, s37("pid=0x7001;release=APPL-01.01"));
		assertEquals("APPL-01.01", text(b, "lblFWUSwRelease"));
		assertEquals(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_S37"), text(b, "btnFWUUpgradeViaRS232STD"));
		// An empty .swu file is enough to change the standard RS232 button's label, so only the
		// extension is taken into account here.
		File swu = File.createTempFile("firmware", ".swu");
		load(b, swu);
		assertEquals(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_SWU"), text(b, "btnFWUUpgradeViaRS232STD"));
		load(b, zip("FRS SCANNER"));
		assertEquals("FRS SCANNER", text(b, "lblFWUDevice"));
		// A ZIP package adds "Usb" as the last port option.
		assertEquals("Usb", js(b, "document.getElementById('selectFWUPort').lastChild.value"));
		close(b);
	}

	/** Chooses the port and upgrades with the button; "No" to another upgrade closes the page. */
	static void upgrade(Browser b, String button) throws Exception {
		// Blocks until the success question appears; "No" closes the page, and that is waited for
		// so the next test opens a new one.
		change(b, "selectFWUPort", port);
		click(b, button);
		answer(waitFor(() -> pane(LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"))), JOptionPane.NO_OPTION);
		waitFor(() -> find(BrowserView.class) == null);
	}

	/** "Yes" to another upgrade keeps the page open, with no progress dialog left over it. */
	@Test
	public void upgradeOverRs232Standard() throws Exception {
		StandInDevice device = onPty();
		try {
			Browser b = open();
			load(b, sample("demo_linear_1.00.dfw"));
			change(b, "selectFWUPort", port);
			click(b, "btnFWUUpgradeViaRS232STD");
			// "Yes" keeps the page, so the test closes it itself after the progress dialog is
			// gone.
			answer(waitFor(() -> pane(LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"))), JOptionPane.YES_OPTION);
			waitFor(() -> find(JmProgressMonitor.MonitorDialog.class) == null);
			close(b);
			assertEquals("PROG", device.boot.commands.get(0));
			assertTrue(device.boot.commands.contains("END"));
		} finally {
			device.close();
		}
	}

	/** An S37 file to an FRS device: the port, not detected before, is searched first. */
	@Test
	public void s37UpgradeOverRs232() throws Exception {
		FrsServicePort device = (FrsServicePort) StandInDevice.start("-frs", "-def",
				ConfigRepository.get().getDeviceByNameAndSwRelease("FRS SCANNER", "APPL-01.00").getXml(), "-serial", appData + "/dev");
		try {
			Browser b = open();
			File file = s37("pid=0x7001;release=APPL-01.01");
			load(b, file);
			upgrade(b, "btnFWUUpgradeViaRS232STD");
			// Compared line by line, so every record of the file, S0 and end record included, must
			// reach the device unchanged and in order.
			assertEquals(Files.readAllLines(file.toPath()), device.records);
		} finally {
			device.close();
		}
	}

	/** No reset is sent: the device is reset by hand into its boot loader while the page waits. */
	@Test
	public void upgradeOverRs232NonStandard() throws Exception {
		StandInDevice device = onPty();
		try {
			Browser b = open();
			load(b, sample("demo_linear_1.00.dfw"));
			new Thread(() -> {
				try {
					waitFor(() -> label(LRes.getString("UPGRADE_RESETDEVICE_LABEL")));
					try (FileOutputStream out = new FileOutputStream(port)) {
						out.write("#+PROG\r".getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			upgrade(b, "btnFWUUpgradeViaRS232NonSTD");
			assertTrue(device.boot.commands.contains("END"));
		} finally {
			device.close();
		}
	}

	@Test
	public void upgradeOverEthernet() throws Exception {
		StandInDevice device = StandInDevice.start("-def",
				ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO LINEAR", "1.00").getXml(), "-tcp", "0");
		try {
			Browser b = open();
			load(b, sample("demo_linear_1.00.dfw"));
			js(b, "document.getElementById('inputFWUHost').value = '127.0.0.1:" + device.getTcpPort() + "'");
			click(b, "btnFWUUpgradeViaEthernet");
			answer(waitFor(() -> pane(LRes.getString("UPGRADE_OK_FIRMWARE_LABEL"))), JOptionPane.NO_OPTION);
			waitFor(() -> find(BrowserView.class) == null);
			assertTrue(device.boot.commands.contains("END"));
		} finally {
			device.close();
		}
	}

	/** The sample DFX with an S37 file added, which the remote upgrade sends too. */
	static File dfxWithS37() throws Exception {
		File f = File.createTempFile("firmware", ".dfx");
		try (ZipFile in = new ZipFile(sample("demo_linear_1.00.dfx")); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			// Each entry is copied with "</MANIFEST>" extended by an ID naming app.s37; entries
			// without that tag stay as they are, and ISO-8859-1 maps each byte to one char and
			// back, so binary entries survive the string round trip.
			for (ZipEntry e : Collections.list(in.entries())) {
				String b = new String(in.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(b.replace("</MANIFEST>", "<ID><SAP_ID>app.s37</SAP_ID><FILE_NAME>app.s37</FILE_NAME></ID></MANIFEST>")
						.getBytes(StandardCharsets.ISO_8859_1));
			}
			out.putNextEntry(new ZipEntry("app.s37"));
			// The added S37 carries pid=0x4A10, the PID shown for the DFW sample.
			out.write(Files.readAllBytes(s37("pid=0x4A10").toPath()));
		}
		return f;
	}

	/** The device takes the DFX images by FTP and reports when it has installed them. */
	@Test
	public void remoteUpgradeOverEthernet() throws Exception {
		StandInDevice device = StandInDevice.start("-def", ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO MUSEO", "1.00").getXml(),
				"-tcp", "0", "-ftp", "21:" + ARes.getString("usernameFTP", "") + ":" + ARes.getString("passwordFTP", ""));
		String devicePort = ARes.getString("socketDevicePort");
		ARes.setString("socketDevicePort", String.valueOf(device.getTcpPort()));
		try {
			Browser b = open();
			load(b, dfxWithS37());
			js(b, "document.getElementById('inputFWUHost').value = '127.0.0.1'");
			click(b, "btnFWURemoteUpgradeViaEthernet");
			// The remote upgrade reports success as an information message, answered with OK.
			JOptionPane done = waitFor(() -> pane(LRes.getString("UPGRADE_OK_FIRMWARE_LABEL")));
			assertEquals(JOptionPane.INFORMATION_MESSAGE, done.getMessageType());
			answer(done, JOptionPane.OK_OPTION);
			// Compared as sets, so the order of the FTP transfers does not matter; backup.bin and
			// image.bin come from the sample DFX, app.s37 from dfxWithS37.
			assertEquals(new TreeSet<>(Arrays.asList("backup.bin", "image.bin", "app.s37")), new TreeSet<>(device.boot.ftpFiles.keySet()));
			close(b);
		} finally {
			ARes.setString("socketDevicePort", devicePort);
			device.close();
		}
	}

	/**
	 * A device found by a search as the device detection page starts it: the update server has a
	 * newer release, which is downloaded and, once confirmed, opened in the page.
	 */
	@Test
	public void newerFirmwareFromTheUpdateServerOpensThePage() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		// Served under ConfigRepository/<model>_<release>/. The 1.01 file is a copy of the 1.00
		// sample, so the page still shows DEMO LINEAR.
		File newer = new File(served, "ConfigRepository/DEMO LINEAR_1.01/1.01.DFW");
		newer.getParentFile().mkdirs();
		Files.copy(sample("demo_linear_1.00.dfw").toPath(), newer.toPath());
		UpdateServer server = new UpdateServer(served, 0);
		// The server's trust store is loaded as PKCS12 with STORE_PASSWORD and becomes the only
		// trust source of the new TLS context.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(server.getTrustStore())) {
			trusted.load(in, UpdateServer.STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// The old default factory is kept for finally; the replacement applies to every
		// HttpsURLConnection in this JVM.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		String updateServer = ARes.getString("updateServer");
		ARes.setString("updateServer", "127.0.0.1:" + server.getPort());
		ConfigProps.get().setAutomaticUpdates("true");
		StandInDevice device = StandInDevice.start("-def",
				ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO LINEAR", "1.00").getXml(), "-tcp", "0");
		try {
			Field monitor = HomePage.class.getDeclaredField("mDeviceMonitor");
			monitor.setAccessible(true);
			((DeviceConnectionDetectAndMonitor) monitor.get(home)).startDeviceSearchWorker(Collections.singletonMap("ETHERNET:127.0.0.1",
					Collections.singletonList("ETHERNET:127.0.0.1:" + device.getTcpPort())), true);
			// A dialog whose text contains 1.01 offers the newer release; "Yes" leads to the
			// download and the opened page.
			answer(waitFor(() -> pane("1.01")), JOptionPane.YES_OPTION);
			waitFor(() -> find(BrowserView.class));
			Browser b = ChromiumEngine.getInstance().getSecondaryBrowser(FirmwareUpgradePage.class.getName());
			// The page's file input shows the downloaded file under its served name.
			waitFor(() -> value(b, "inputFWULoadDFWFile").equals("1.01.DFW"));
			assertEquals("DEMO LINEAR", text(b, "lblFWUDevice"));
			close(b);
		} finally {
			// Every global change made above is put back, whether or not the test passed.
			ConfigProps.get().setAutomaticUpdates("false");
			ARes.setString("updateServer", updateServer);
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			server.close();
			device.close();
		}
	}

	/** No HID device here: the page asks for one until the wait is stopped. */
	@Test
	public void usbHidWaitsForADevice() throws Exception {
		Browser b = open();
		load(b, sample("demo_linear_1.00.dfw"));
		click(b, "btnFWUUpgradeViaUSB");
		JLabel help = waitFor(() -> label(LRes.getString("FIRMWARE_USB_HELP")));
		// The Stop button is looked up in the same window as the help label and clicked on the
		// event thread; invokeAndWait returns only after the click has run.
		JButton stop = find(JButton.class, SwingUtilities.getWindowAncestor(help), "Stop");
		SwingUtilities.invokeAndWait(stop::doClick);
		waitFor(() -> !help.isShowing());
		close(b);
	}

	/** ZIP packages go to the updater program, a Windows executable that cannot start here. */
	@Test
	public void zipRunsTheUpdaterProgram() throws Exception {
		Browser b = open();
		load(b, zip("FRS SCANNER"));
		change(b, "selectFWUPort", "Usb");
		click(b, "btnFWUUpgradeViaRS232STD");
		// The updater cannot start, so an error dialog appears, checked by its message type.
		JOptionPane error = waitFor(() -> pane(""));
		assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
		answer(error, JOptionPane.OK_OPTION);
		close(b);
	}

	static boolean enabled(Browser b, String id) {
		// A button counts as enabled when it lacks the disabled attribute.
		return !(Boolean) js(b, "document.getElementById('" + id + "').hasAttribute('disabled')");
	}

	static void close(Browser b) throws Exception {
		click(b, "btnFWUClose");
		// Closing is complete once no BrowserView is left.
		waitFor(() -> find(BrowserView.class) == null);
	}
}
