/*
 * Runs the updater window and the program download against a local HTTPS update server whose
 * content is a temporary folder. Class setup makes the default HTTPS socket factory trust the
 * server's store and points the app-data path at a temporary copy that holds only the settings
 * file. It also sets the server preference to the server's address. Class teardown restores all
 * three and deletes both temporary folders. Each test writes files into the served folder and the
 * local copy, drives the Swing dialogs from the test thread by polling their components, and then
 * checks what ended up on disk.
 */
package legacy.smart.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.swing.preferences.PrefsBean;
import legacy.smart.swing.updater.JUpdaterFrame;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.LRes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.UpdateServer;

/**
 * The updater and the program download against the update-server stand-in (HTTPS on 127.0.0.1,
 * trusted through its trust store). Needs a display (xvfb-run).
 */
public class UpdaterJobsTest {

	/**
	 * Static so that the class-level setup, both tests and teardown share one server and one
	 * app-data copy.
	 */
	private static UpdateServer server;
	private static File served;
	private static File appData;
	private static String oldAppData;
	/**
	 * Old values are kept only so teardown can put them back; a null oldServer means the
	 * preference was not set before.
	 */
	private static SSLSocketFactory oldFactory;
	private static String oldServer;

	@BeforeClass
	public static void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		// The port actually in use is read back through getPort when the preference is set below.
		server = new UpdateServer(served, 0);
		// javax.net.ssl.trustStore is read once per JVM (an earlier test may have used TLS): trust the
		// stand-in's store through the connections' default factory instead.
		KeyStore ts = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(server.getTrustStore())) {
			ts.load(in, UpdateServer.STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers means no client certificate is sent; the trust managers hold only the
		// certificates in the loaded store.
		ssl.init(null, tmf.getTrustManagers(), null);
		oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// The updaters write into the app-data folder: use a copy of it.
		oldAppData = AppDataProps.get().getAppDataPath();
		// Read from the real folder before the path is switched, so the copy starts from the real
		// settings.
		byte[] settings = Files.readAllBytes(new File(oldAppData, "resource/application.properties").toPath());
		appData = Files.createTempDirectory("appdata").toFile();
		write(new File(appData, "resource/application.properties"), settings);
		AppDataProps.get().setAppDataPath(appData.getPath());
		// The update server is the one set as Server in Preferences.
		oldServer = AppPreference.get().getProperty(PrefsBean.HTTP_ALADDIN_SERVER_PROPERTY, null);
		AppPreference.get().setProperty(PrefsBean.HTTP_ALADDIN_SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
		// The server offers the same settings bytes that the local copy holds.
		write(new File(served, "resource/application.properties"), settings);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
		HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
		AppDataProps.get().setAppDataPath(oldAppData);
		// A preference that was absent before is removed rather than set, so that the state
		// matches what it was.
		if (oldServer == null)
			AppPreference.get().removeProperty(PrefsBean.HTTP_ALADDIN_SERVER_PROPERTY);
		else
			AppPreference.get().setProperty(PrefsBean.HTTP_ALADDIN_SERVER_PROPERTY, oldServer);
		// The server is closed first, so nothing is still serving from the folder while it is
		// deleted.
		delete(served);
		delete(appData);
	}

	/**
	 * JUpdaterFrame: the list names the files that are missing or differ by md5; OK downloads them
	 * (the replaced one backed up first), the second check finds nothing left and OK closes.
	 */
	@Test(timeout = 60000)
	public void updaterDownloadsFilesThatDifferByMd5() throws Exception {
		// same.xml matches the local copy and is expected to be skipped. changed.xml differs and
		// added.xml exists only on the server, so the list should name 2 files.
		write(new File(served, "resource/ConfigRepository/same.xml"), "same".getBytes());
		write(new File(served, "resource/ConfigRepository/changed.xml"), "new".getBytes());
		write(new File(served, "resource/ConfigRepository/DEV_1/added.xml"), "added".getBytes());
		String dir = appData + File.separator + "resource" + File.separator + "ConfigRepository";
		write(new File(dir, "same.xml"), "same".getBytes());
		write(new File(dir, "changed.xml"), "old".getBytes());
		// Backups go to "updater" under the working directory. It is deleted afterwards only if
		// this test created it.
		File backups = new File("updater");
		boolean hadBackups = backups.exists();
		try {
			JUpdaterFrame frame = new JUpdaterFrame(null, dir, "");
			// The frame is shown asynchronously on the event thread, so the steps below poll for
			// the state they need instead of assuming it.
			SwingUtilities.invokeLater(() -> frame.setVisible(true));
			// The first button in depth-first order is taken as OK; it serves to start the
			// download and later to close the frame.
			JButton ok = find(frame.getContentPane(), JButton.class);
			// Blocks until the label shows the count, up to 30 s, which means the first check has
			// finished.
			label(frame, MessageFormat.format(LRes.getString("UPD_N_FILES"), 2));
			SwingUtilities.invokeAndWait(() -> ok.doClick());
			label(frame, MessageFormat.format(LRes.getString("UPD_FILE_UPDATE"), 2));
			// The button is disabled while the download runs. If it never comes back, the 60 s
			// test timeout ends the test.
			while (!ok.isEnabled()) // the download's worker ends
				Thread.sleep(100);
			// After the second check finds nothing left, the button shows the end text instead of
			// starting another download.
			assertEquals(LRes.getString("UPD_END"), ok.getText());
			SwingUtilities.invokeAndWait(() -> ok.doClick());
			assertFalse(frame.isShowing());
			assertEquals("new", read(new File(dir, "changed.xml").toPath()));
			assertEquals("added", read(new File(dir, "DEV_1/added.xml").toPath()));
			// The backup may sit at any depth under the folder, so the whole tree is walked for a
			// changed.xml that still holds "old".
			try (Stream<Path> s = Files.walk(backups.toPath())) {
				assertTrue(s.anyMatch(p -> p.endsWith("changed.xml") && "old".equals(read(p))));
			}
		} finally {
			if (!hadBackups)
				delete(backups);
		}
	}

	/**
	 * Program download: settings and macros are fetched, the newest installer is offered, downloaded
	 * whole and handed to the installer step, which cannot start it here (not executable).
	 */
	@Test(timeout = 60000)
	public void programDownloadReachesInstallerStep() throws Exception {
		write(new File(served, "resource/macro/m.xml"), "macro".getBytes());
		write(new File(served, "installer/app_0.9.0.0_9.00_f.exe"), "MZ old".getBytes());
		write(new File(served, "installer/app_1.0.0.1_1.00_s.exe"), "MZ build 1".getBytes());
		write(new File(served, "installer/app_1.0.0.1_2.00_f.exe"), "MZ build 2".getBytes());
		// The chosen installer is expected under installer/ in the working directory, which is
		// where the assertions and the cleanup look for it.
		File installer = new File("installer/app_1.0.0.1_2.00_f.exe");
		boolean hadInstallerDir = installer.getParentFile().exists();
		// Filled by the clicker thread with every entry of the dialog's combo box.
		final List<Object> offered = new ArrayList<Object>();
		// downloadProgram blocks the test thread, so this thread answers the question. Every 50 ms
		// it looks for a showing JDialog that contains a JOptionPane, records the combo items, and
		// answers Yes on the event thread. Its exceptions are swallowed, so a failure here shows
		// only as a wrong offer list or a timeout.
		Thread clicker = new Thread(() -> {
			try {
				JOptionPane pane = null;
				while (pane == null) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w.isShowing() && w instanceof JDialog)
							pane = find(((JDialog) w).getContentPane(), JOptionPane.class);
				}
				JComboBox<?> files = find(pane, JComboBox.class);
				for (int i = 0; i < files.getItemCount(); i++)
					offered.add(files.getItemAt(i));
				final JOptionPane yes = pane;
				SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
			} catch (Exception e) {
			}
		});
		clicker.start();
		try {
			JDownloadProgram.downloadProgram(null, null, false);
			// A normal return means the installer was never handed over for launch.
			fail("the installer step was not reached");
		} catch (IOException e) {
			// The message has to name the installer's absolute path, which shows that the launch
			// step was reached with the downloaded file.
			assertTrue(e.getMessage(), e.getMessage().contains(installer.getAbsolutePath()));
			assertEquals(Arrays.asList("installer/app_1.0.0.1_2.00_f.exe"), offered);
			assertArrayEquals("MZ build 2".getBytes(), Files.readAllBytes(installer.toPath()));
			assertEquals("macro", read(new File(appData, "resource/macro/m.xml").toPath()));
		} finally {
			installer.delete();
			if (!hadInstallerDir)
				installer.getParentFile().delete();
		}
	}

	/** Waits until the dialog shows this text. */
	private static void label(Container c, String text) throws InterruptedException {
		// 300 tries 100 ms apart give up after about 30 s.
		for (int i = 0; i < 300; i++) {
			for (JLabel l : all(c, JLabel.class))
				if (text.equals(l.getText()))
					return;
			Thread.sleep(100);
		}
		fail("no text " + text);
	}

	/**
	 * Depth-first and recursive, so components in nested panels are found too. A match that is
	 * also a container is searched as well.
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				l.add(type.cast(child));
			if (child instanceof Container)
				l.addAll(all((Container) child, type));
		}
		return l;
	}

	/**
	 * Returns the first match in depth-first order, or null when there is none.
	 */
	private static <T> T find(Container c, Class<T> type) {
		List<T> l = all(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * IOException becomes null, so this can be used inside stream lambdas, which cannot throw
	 * checked exceptions.
	 */
	private static String read(Path p) {
		try {
			return new String(Files.readAllBytes(p));
		} catch (IOException e) {
			return null;
		}
	}

	private static void write(File f, byte[] data) throws IOException {
		// Creates any missing folders on the way. f must have a parent.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private static void delete(File dir) throws IOException {
		if (!dir.exists())
			return;
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// Reverse path order puts children before their parents (for example "a/b" before
			// "a"), so folders are empty when deleted. Failed deletions are ignored.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
