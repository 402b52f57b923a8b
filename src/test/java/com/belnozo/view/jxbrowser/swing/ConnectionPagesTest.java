package com.belnozo.view.jxbrowser.swing;

import static com.belnozo.view.jxbrowser.swing.PageTestSupport.choose;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.field;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.run.MainClass;
import com.belnozo.run.MainClassTest;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Image;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInDevice;

/**
 * The device detection and force device connection pages opened from the home view of MainClass
 * (a JVM of its own on a copy of the app-data folder) against a museo stand-in on a pty and on TCP
 * 127.0.0.1:51000 that answers the discovery messages. Needs Xvfb, socat, a writable /dev and root
 * (the discovery binds UDP port 505).
 */
public class ConnectionPagesTest {

	/**
	 * Holds the keys Harness records: in this JVM it is replaced by what start returns, while in
	 * the Harness JVM it is filled step by step and stored to the "results" file.
	 */
	static Properties run = new Properties();

	@BeforeClass
	public static void runPages() throws Exception {
		int addp;
		try (DatagramSocket free = new DatagramSocket(0)) {
			addp = free.getLocalPort();
		}
		run = MainClassTest.start(Harness.class, "AutomaticUpdates=false\n", "\nsocketDevicePort=51000\n"
				+ "force_device_connectiom_rs232_timeout=500\nforce_device_connectiom_delete_conf_timeout=500\n", Arrays.asList("-Daddp.port=" + addp));
	}

	static String get(String key) {
		// A missing key means the Harness stopped before that step; the message carries the
		// recorded "error", so the cause shows in whichever test reads the key first.
		assertTrue(key + " not reached: " + run.getProperty("error"), run.containsKey(key));
		return run.getProperty(key);
	}

	@Test
	public void deviceDetectionListsPortsAndHostsAndSearchesOnThem() {
		String pty = get("pty");
		// Option lists are recorded as their values joined with '|', so contains checks one entry
		// among all of them.
		assertTrue(get("ports").contains(pty));
		assertTrue(get("bauds").contains("115200"));
		// found by ADDP ("ip - mac - name") and by the UDP Search message (ip_port_port)
		assertTrue(get("hosts").startsWith("127.0.0.1 - "));
		assertTrue(get("hosts").contains("|127.0.0.1_port_51000"));
		// Each card value is the data-port attribute of the cards a search made: a serial search
		// yields the pty path, a TCP search yields host:port.
		assertEquals(pty, get("portCard"));
		assertEquals("127.0.0.1:51000", get("listedHostCard"));
		assertEquals("127.0.0.1:51000", get("typedHostCard"));
		assertEquals("true", get("invalidHostDisabled"));
		// Both lists were emptied before the refresh buttons were clicked, so an equal host list
		// shows that the refresh rebuilt it with the same entries.
		assertEquals(get("hosts"), get("refreshedHosts"));
		assertTrue(get("refreshedPorts").contains(pty));
	}

	@Test
	public void forceConnectionResetsIntoApplicationWithAndWithoutErase() {
		assertFalse(get("forcePorts").contains("USB-HID"));
		// the device joins the devices found before
		assertTrue(get("resetCard").endsWith("|" + get("pty")));
		assertTrue(get("eraseCard").endsWith("|" + get("pty")));
		// "ECHO, " entries are dropped before comparing, leaving the two force passes in order:
		// PROG and START_APP without erase, then PROG and START_APP_AND_DELETE with erase.
		assertEquals("[PROG, START_APP, PROG, START_APP_AND_DELETE]", get("bootCommands").replace("ECHO, ", ""));
		// The saved barcode image is recorded as width x height, read back from the written file.
		assertEquals("250x150", get("barcode"));
	}

	/** Runs MainClass and the pages in the started JVM, then closes the main window. */
	public static class Harness {
		static HomePage home;

		/**
		 * Polls by reflection because MainClass sets the private static sHomePage later; the page
		 * must be started and have a non-empty newURL before any button is clicked.
		 */
		public static void main(String[] args) throws Exception {
			MainClass.main(args);
			Field f = MainClass.class.getDeclaredField("sHomePage");
			f.setAccessible(true);
			waitFor(() -> f.get(null) != null && ((HomePage) f.get(null)).mIsStarted && !((HomePage) f.get(null)).newURL.isEmpty());
			home = (HomePage) f.get(null);
			Process socat = null;
			try {
				int n = 970;
				while (new File("/dev/ttyACM" + n).exists()) n++;
				String pty = "/dev/ttyACM" + n;
				socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "pty,raw,echo=0,link=dev").start();
				waitFor(() -> new File("dev").exists());
				String museo = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml";
				StandInDevice device = StandInDevice.start("-def", museo, "-serial", "dev", "-tcp", "51000", "-addp", System.getProperty("addp.port"), "-search", "50555");
				run.setProperty("pty", pty);
				detection(pty);
				force(pty);
				// Read after both force passes, so the list covers the commands of both.
				run.setProperty("bootCommands", device.boot.commands.toString());
			} catch (Throwable t) {
				t.printStackTrace();
				run.setProperty("error", t.toString());
			} finally {
				if (socat != null) socat.destroy();
			}
			// Results are stored before the window closes, so nothing recorded is lost if closing
			// ends the JVM.
			run.store(new FileOutputStream("results"), null);
			// The close goes through a WINDOW_CLOSING event on the event thread, as a user closing
			// the main window would; if the JVM is still alive a minute later it exits with 99.
			SwingUtilities.invokeLater(() -> home.mJFrameMain.dispatchEvent(new WindowEvent(home.mJFrameMain, WindowEvent.WINDOW_CLOSING)));
			Thread.sleep(60000);
			System.exit(99);
		}

		static void detection(String pty) throws Exception {
			// set up when the Ethernet discovery is over
			Browser page = open("btnDeviceDetection", DeviceDetectionPage.class, "document.getElementById('btnSearchOnCustomHost').hasAttribute('disabled')");
			run.setProperty("ports", options(page, "selectCOMPort"));
			run.setProperty("bauds", options(page, "selectBaudrate"));
			run.setProperty("hosts", options(page, "selectIPHost"));
			// The serial search first selects the pty and 115200 in script, so the card must carry
			// the pty path.
			run.setProperty("portCard", search(page, "document.getElementById('selectCOMPort').value = '" + pty
					+ "'; document.getElementById('selectBaudrate').value = '115200'; document.getElementById('btnSearchOnSelectedPort').click()"));
			run.setProperty("listedHostCard", search(page, "document.getElementById('btnSearchOnSelectedHost').click()"));
			// Setting value from script fires no change handler, so the change event is dispatched
			// by hand; the custom host button is then polled until the page enables it.
			js(page, "var i = document.getElementById('inputIPHost'); i.value = '127.0.0.1'; i.dispatchEvent(new Event('change'))");
			waitFor(() -> !(Boolean) js(page, "document.getElementById('btnSearchOnCustomHost').hasAttribute('disabled')"));
			run.setProperty("typedHostCard", search(page, "document.getElementById('btnSearchOnCustomHost').click()"));
			js(page, "var i = document.getElementById('inputIPHost'); i.value = '127.0.0.256'; i.dispatchEvent(new Event('change'))");
			run.setProperty("invalidHostDisabled", waitFor(() -> js(page, "document.getElementById('btnSearchOnCustomHost').hasAttribute('disabled')")).toString());
			// Both lists are emptied first, so the waits that follow succeed only on options the
			// refresh buttons put back.
			js(page, "['selectCOMPort', 'selectIPHost'].forEach(function (id) { document.getElementById(id).innerHTML = ''; });"
					+ "document.getElementById('btnRefreshComPort').click(); document.getElementById('btnRefreshHost').click()");
			run.setProperty("refreshedPorts", waitFor(() -> options(page, "selectCOMPort").isEmpty() ? null : options(page, "selectCOMPort")));
			// The host list is awaited until it again holds an entry in the ip_port_port form of
			// the Search message, not just any entry.
			run.setProperty("refreshedHosts", waitFor(() -> options(page, "selectIPHost").contains("_port_") ? options(page, "selectIPHost") : null));
			((DeviceDetectionPage) field(home, "mDeviceDetectionPage")).closePage();
		}

		static void force(String pty) throws Exception {
			String ready = "document.getElementById('selectCOMPort').options.length > 0";
			// Two passes, first without and then with the erase box checked, each recorded under
			// its own key.
			for (boolean erase : new boolean[] { false, true }) {
				// The ready script waits for listed serial ports, and open's window.seen flag
				// makes each pass wait for a newly loaded page.
				Browser page = open("btnForceDeviceConnection", ForceDeviceConnectionPage.class, ready);
				run.setProperty("forcePorts", options(page, "selectCOMPort"));
				Files.write(Paths.get(pty), "#+PROG\r".getBytes()); // the device restarted with the trigger pulled
				run.setProperty(erase ? "eraseCard" : "resetCard", search(page, "document.getElementById('selectCOMPort').value = '" + pty
						+ "'; document.getElementById('checkEraseConfig').checked = " + erase + "; document.getElementById('btnConnectToDevice').click()"));
			}
			// A third opening of the page, used only for saving the barcode.
			Browser page = open("btnForceDeviceConnection", ForceDeviceConnectionPage.class, ready);
			js(page, "document.getElementById('btnSaveBarcode').click()");
			// The chooser is given "barcode" and the page's file is awaited as barcode.png, as an
			// absolute path.
			File saved = new File("barcode.png").getAbsoluteFile();
			choose(new File("barcode"));
			// Waits for a non-empty file before ImageIO reads it, so an empty just-created file is
			// never read.
			Image image = waitFor(() -> saved.length() > 0 ? ImageIO.read(saved) : null);
			run.setProperty("barcode", image.getWidth(null) + "x" + image.getHeight(null));
		}

		/** Opens the page with the button of the home view; its browser once a new page is ready. */
		static Browser open(String button, Class<?> pageClass, String ready) throws Exception {
			// A null page targets the home view's frame, where the button lives.
			js(null, "document.getElementById('" + button + "').click()");
			Object engine = ChromiumEngine.getInstance();
			// The engine's private mSecondaryLoaderName is read on each poll; it equals the page
			// class name once that page's browser has been loaded.
			waitFor(() -> pageClass.getName().equals(field(engine, "mSecondaryLoaderName")));
			Browser page = ChromiumEngine.getInstance().getSecondaryBrowser(pageClass.getName());
			// A page is marked with window.seen as soon as it is ready. Opening the same page
			// class again must therefore wait for a new document without the flag, or the wait
			// would pass at once on the previous one; the force page is opened three times.
			waitFor(() -> js(page, "!window.seen && (" + ready + ")"));
			js(page, "window.seen = true");
			return page;
		}

		/** Runs the script on the page, then waits for the device cards it makes on the home view. */
		static String search(Browser page, String script) throws Exception {
			// The home view's card list is cleared, so only cards from this search are read.
			js(null, "document.getElementById('deviceList').innerHTML = ''");
			js(page, script);
			// "|| null" turns an empty join into null, so waitFor keeps polling until at least one
			// card exists.
			return waitFor(() -> js(null, "Array.from(document.querySelectorAll('.device-card')).map(function (c) { return c.getAttribute('data-port'); }).join('|') || null"));
		}

		static String options(Browser page, String select) {
			return js(page, "Array.from(document.getElementById('" + select + "').options).map(function (o) { return o.value; }).join('|')");
		}

		@SuppressWarnings("unchecked")
		static <T> T js(Browser page, String script) {
			// A null page means the home view's frame; otherwise the page's main frame, and
			// Optional.get throws if it has none.
			return (T) (page == null ? home.mJxFrame : page.mainFrame().get()).executeJavaScript(script);
		}
	}
}
