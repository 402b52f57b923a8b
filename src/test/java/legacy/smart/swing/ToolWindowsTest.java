package legacy.smart.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.belnozo.model.resource.AppDataProps;
import com.sun.media.jai.widget.DisplayJAI;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.editdevice.JEditorDevice;
import legacy.smart.swing.editdevice.JEditorDeviceAction;
import legacy.smart.swing.imagevisualizer.ImageVisualizerPane;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.welcome.JChooseDevice;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.junit.After;
import org.junit.Test;

import standin.StandInDevice;
import standin.UpdateServer;

/**
 * The tool windows of the Swing front end (firmware upgrade, newer firmware, reset, image capture,
 * terminals, macros), each job through the main window of JMain in a JVM of its own (developer
 * mode), against the stand-in scanner on socat ptys and TCP 127.0.0.1. Needs a display (xvfb-run).
 */
public class ToolWindowsTest {

	private final List<Process> ptys = new ArrayList<>();
	private final List<StandInDevice> devices = new ArrayList<>();

	@After
	public void stop() throws Exception {
		for (StandInDevice d : devices) d.close();
		for (Process p : ptys) p.destroy();
	}

	private static final String FW = "src/test/resources/firmware/";

	private StandInDevice device(String model, String... args) throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList("-def", ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00").getXml()));
		a.addAll(Arrays.asList(args));
		StandInDevice d = StandInDevice.start(a.toArray(new String[0]));
		devices.add(d);
		return d;
	}

	/** A socat pty pair: the stand-in's end is path + "d", the program's end (returned) is the real pty name. */
	private String pty(String path) throws Exception {
		ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + path + "d").start());
		for (int i = 0; i < 50 && !new File(path + "d").exists(); i++) Thread.sleep(100);
		return Paths.get(path).toRealPath().toString();
	}

	/** .dfw over RS232, .dfx over Ethernet with its FTP part, 2D by XModem; USB-HID waits for a device that is not there. */
	@Test
	public void firmwareUpgradeDialog() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		String p1 = pty(dir + "/a"), p2 = pty(dir + "/b");
		StandInDevice linear = device("DEMO LINEAR", "-serial", dir + "/ad", "-tcp", "0", "-ftp",
				"21:" + ARes.getString("usernameFTP", "") + ":" + ARes.getString("passwordFTP", ""));
		StandInDevice twoD = device("DEMO 2D", "-serial", dir + "/bd");
		twoD.boot.pid = 0x2D10;
		String out = run(null, "upgrade", "socketDevicePort=" + linear.getTcpPort(), p1, p2);
		String ok = LRes.getString("UPGRADE_OK_FIRMWARE_LABEL");
		assertTrue(out, out.contains("demo_linear_1.00.dfw: " + ok) && out.contains("demo_linear_1.00.dfx: " + ok) && out.contains("demo_2d_1.00.dfw: " + ok));
		assertEquals(2, Collections.frequency(linear.boot.commands, "END"));
		FirmwareData dfx = new FirmwareData(new File(FW + "demo_linear_1.00.dfx"));
		assertArrayEquals(Files.readAllBytes(Paths.get(dfx.dfxReader.getFileImageBin())), linear.boot.ftpFiles.get("image.bin"));
		assertEquals(2048, twoD.boot.xmodem.size());
		assertTrue(out, out.contains("USB " + LRes.getString("FIRMWARE_USB_HELP") + " stopped"));
	}

	/** A newer firmware on the update server is downloaded, offered and opened in the upgrade dialog. */
	@Test
	public void newerFirmwareFromUpdateServer() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		File fw = new File(served, "resource/ConfigRepository/DEMO LINEAR_1.01/1.01.DFW");
		fw.getParentFile().mkdirs();
		Files.copy(Paths.get(FW + "demo_linear_1.00.dfw"), fw.toPath());
		UpdateServer server = new UpdateServer(served, 0);
		File repository = new File(AppDataProps.get().getAppDataPath(), "resource/ConfigRepository");
		boolean hadRepository = repository.exists();
		try {
			StandInDevice linear = device("DEMO LINEAR", "-tcp", "0");
			String url = "https://127.0.0.1:" + server.getPort() + "/update/";
			String out = run(server, "newfw", "updaterBaseUrl=" + url + "list", "updaterGetUrl=" + url + "get",
					"ETHERNET:127.0.0.1:" + linear.getTcpPort());
			assertTrue(out, out.contains("OFFER Firmware release 1.01 is available for DEMO LINEAR. Upgrade now?"));
			assertTrue(out, out.contains("OPENED 1.01.DFW DEMO LINEAR"));
		} finally {
			server.close();
			for (File f : new File[] { new File(repository, "DEMO LINEAR_1.01/1.01.DFW"), new File(repository, "DEMO LINEAR_1.01"), hadRepository ? null : repository })
				if (f != null) f.delete();
		}
	}

	/** A device in its boot loader is started into the application, keeping and erasing its configuration, and opens in an editor. */
	@Test
	public void resetIntoApplication() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		String p = pty(dir + "/a");
		StandInDevice museo = device("DEMO MUSEO", "-serial", dir + "/ad");
		String out = run(null, "reset", "force_device_connectiom_rs232_timeout=100", "force_device_connectiom_delete_conf_timeout=100", p);
		assertTrue(out, out.contains("EDITOR DEMO MUSEO 1.00 [" + p + "] EDITOR DEMO MUSEO 1.00 [" + p + "]"));
		assertTrue(museo.boot.commands.toString(), museo.boot.commands.indexOf("START_APP") < museo.boot.commands.indexOf("START_APP_AND_DELETE"));
	}

	/** Capture and view: museo panel (RS232, opened after a reset) and the 2D panel (TCP); zoom, save, print. */
	@Test
	public void imageCaptureAndView() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		String p = pty(dir + "/a");
		StandInDevice museo = device("DEMO MUSEO", "-serial", dir + "/ad");
		StandInDevice twoD = device("DEMO 2D", "-tcp", "0");
		String out = run(null, "image", "force_device_connectiom_rs232_timeout=100", "ETHERNET:127.0.0.1:" + twoD.getTcpPort(), p, dir + "/snap");
		assertTrue(out, out.contains("2D TAB bmp ZOOM true PRINT No print service found."));
		assertEquals(320, ImageIO.read(new File(dir, "snap.bmp")).getWidth());
		assertTrue(out, out.contains("MUSEO TAB JPEG") && museo.image.sent.size() == 1);
		assertTrue(out, out.contains("TAB ADDED ON EVENT THREAD true") && !out.contains("TAB ADDED ON EVENT THREAD false"));
	}

	/** Serial, TCP (on the address typed over the one the discovery shows) and serial again through the connection dialog, the log saved; no 2D USB terminal without a USB device. */
	@Test
	public void terminals() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		String p = pty(dir + "/a");
		int addp;
		try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
			addp = free.getLocalPort();
		}
		StandInDevice museo = device("DEMO MUSEO", "-serial", dir + "/ad", "-tcp", "0", "-addp", "" + addp);
		String out = run(null, "terminal", "-Daddp.port=" + addp, p, dir + "/log", "127.0.0.1:" + museo.getTcpPort());
		String id = "<device name=\"DEMO MUSEO\" model=\"\" version=\"1.0\" sw_release=\"1.00\" sw_name=\"DEMO MUSEO 1.00\">";
		assertTrue(out, out.contains("RS232:" + p + ":9600:N:8:1 " + id));
		assertTrue(out, out.contains("ETHERNET:127.0.0.1:" + museo.getTcpPort() + " " + id));
		// three replies: after the Ethernet connection the dialog opens again and the serial line is chosen
		assertEquals(4, new String(Files.readAllBytes(Paths.get(dir + "/log.txt"))).split("sw_name=").length);
		assertTrue(out, out.contains("2D USB TERMINAL false USB BULK false"));
	}

	/** The shipped macros, step by step, each to its completion message: firmware boot then application, and the service-port command list after a reset. */
	@Test
	public void macros() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		String p1 = pty(dir + "/a"), p2 = pty(dir + "/b");
		StandInDevice linear = device("DEMO LINEAR", "-serial", dir + "/ad");
		StandInDevice museo = device("DEMO MUSEO", "-serial", dir + "/bd", "-tcp", "0");
		assertEquals("$>", tcp(museo.getTcpPort(), "$S", "$CRDTO077"));
		String out = run(null, "macro", "force_device_connectiom_rs232_timeout=100", p1, p2);
		assertEquals(2, Collections.frequency(linear.boot.commands, "END"));
		// the pages each boot session received: the boot page, then the application pages
		List<List<String>> pages = new ArrayList<>();
		for (String c : linear.boot.commands) {
			if (c.equals("PROG")) pages.add(new ArrayList<>());
			if (c.startsWith("DATA ")) pages.get(pages.size() - 1).add(c.substring(5));
		}
		assertEquals(linear.boot.commands.toString(), Arrays.asList(Arrays.asList("00000000"), Arrays.asList("00400000", "00400040", "00400080", "00500000")), pages);
		assertTrue(out, museo.boot.commands.contains("START_APP"));
		assertEquals("$>050", tcp(museo.getTcpPort(), "$S", "$cRDTO"));
		String done = LRes.getString("MACRO_COMPLETED");
		assertTrue(out, out.contains("FIRMWARE MACRO " + done + " closed") && out.contains("SERVICE MACRO " + done + " closed"));
		assertTrue(out, out.contains("FOREIGN MACRO <html>Not a macro file element"));
	}

	/** Sends the commands to the stand-in over TCP; the last reply. */
	private static String tcp(int port, String... cmds) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			String r = null;
			for (String c : cmds) {
				s.getOutputStream().write((c + "\r").getBytes());
				r = "";
				for (int b; (b = s.getInputStream().read()) != '\r';) r += (char) b;
			}
			return r;
		}
	}

	/** Runs the job in a JVM of its own (prefs in a new folder, trusting the update server if given); its output and "EXIT n". */
	private static String run(UpdateServer server, String job, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(JMainTest.java(), "-Djava.util.prefs.userRoot=" + Files.createTempDirectory("prefs")));
		if (server != null)
			cmd.addAll(Arrays.asList("-Djavax.net.ssl.trustStore=" + server.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=" + UpdateServer.STORE_PASSWORD));
		for (String a : args)
			if (a.startsWith("-D"))
				cmd.add(a);
		cmd.addAll(Arrays.asList("-cp", JMainTest.classPath(), ToolWindowsTest.class.getName(), job));
		for (String a : args)
			if (!a.startsWith("-D"))
				cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(5, TimeUnit.MINUTES));
		return out + "EXIT " + p.exitValue();
	}

	// ---------------------------------------------------------------- child JVM

	private static PrintStream out;
	private static JFrameMain jf;

	/** Child JVM: job, settings key=value, then the job's arguments; starts JMain (+d, its console to the log), prints what the job shows. */
	public static void main(String[] a) throws Exception {
		out = System.out;
		try {
			List<String> args = new ArrayList<>();
			for (String s : Arrays.copyOfRange(a, 1, a.length)) {
				if (s.contains("=")) ARes.setString(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
				else args.add(s);
			}
			if (a[0].equals("newfw") || a[0].equals("image"))
				AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, args.get(0));
			JMain.main(new String[] { "+d" });
			jf = JFrameMain.jf;
			job(a[0], args);
			System.exit(0);
		} catch (Throwable x) {
			x.printStackTrace(out);
			System.exit(2);
		}
	}

	private static void job(String job, List<String> a) throws Exception {
		switch (job) {
		case "upgrade": {
			later(() -> jf.ACT_UPGRADE_FIRMWARE.actionPerformed(null));
			Window d = window("upfirmw.JDialogUpgradeFirmware");
			String[][] steps = { { "demo_linear_1.00.dfw", a.get(0) }, { "demo_linear_1.00.dfx", null }, { "demo_2d_1.00.dfw", a.get(1) } };
			for (String[] s : steps) {
				load(d, s[0]);
				if (s[1] != null) {
					port(d, s[1]);
					click(d, LRes.getString("FIRMWARE_RS232"));
				} else {
					SwingUtilities.invokeAndWait(() -> find(d, JTextField.class, "").setText("127.0.0.1"));
					click(d, LRes.getString("FIRMWARE_ETHERNET_ON_ETH"));
				}
				out.println(s[0] + ": " + answer(JOptionPane.YES_OPTION));
			}
			click(d, "USB");
			Window m = window(JmProgressMonitor.MonitorDialog.class, LRes.getString("FIRMWARE_USB_HELP"));
			String text = find(m, JLabel.class, LRes.getString("FIRMWARE_USB_HELP")).getText();
			click(m, "Stop");
			AbstractButton cancel = find(d, AbstractButton.class, "Cancel");
			for (int i = 0; i < 100 && (m.isShowing() || !cancel.isEnabled()); i++) Thread.sleep(100);
			out.println("USB " + text + (m.isShowing() ? "" : " stopped"));
			break;
		}
		case "newfw": {
			out.println("OFFER " + answer(JOptionPane.YES_OPTION));
			Window d = window("upfirmw.JDialogUpgradeFirmware");
			for (int i = 0; i < 100 && find(d, JLabel.class, "DEMO") == null; i++) Thread.sleep(100);
			out.println("OPENED " + find(d, JTextField.class, "1.01").getText() + " " + find(d, JLabel.class, "DEMO").getText());
			break;
		}
		case "reset": {
			String editors = "";
			for (boolean erase : new boolean[] { false, true }) {
				// the device is reset with the trigger pulled: it starts in its boot loader
				try (FileOutputStream o = new FileOutputStream(a.get(0))) {
					o.write("#+PROG\r".getBytes());
				}
				later(() -> jf.MUSEO_PROG_RESET.actionPerformed(null));
				Window d = window("upfirmw.JDialogMuseoReset");
				port(d, a.get(0));
				if (erase) SwingUtilities.invokeAndWait(() -> find(d, JCheckBox.class, null).setSelected(true));
				click(d, LRes.getString("ACT_CONNECT_DEVICE_LABEL"));
				JTabbedPane tabs = find(jf.getContentPane(), JTabbedPane.class, null);
				for (int i = 0; i < 200 && (d.isShowing() || tabs.getSelectedIndex() == 0); i++) Thread.sleep(100);
				editors += "EDITOR " + tabs.getTitleAt(tabs.getSelectedIndex()) + " ";
			}
			out.println(editors);
			break;
		}
		case "image": {
			// the 2D device found at the start over TCP: other 2D panel
			later(() -> jf.ACT_CONFIGURE_DEVICE.actionPerformed(null));
			editor();
			later(() -> JEditorDeviceAction.ACT_VIEW_IMAGE.actionPerformed(null));
			Window v = window("component.JViewImagePanel");
			tabAdded(v);
			click(v, LRes.getString("IMAGEVISUALIZER_PRESET1"));
			ImageVisualizerPane pane = view(v);
			DisplayJAI display = find(pane, DisplayJAI.class, null);
			int width = display.getPreferredSize().width;
			click(pane, LRes.getString("ACT_ZOOM_IN.LABEL"));
			Thread.sleep(500);
			String zoom = " ZOOM " + (display.getPreferredSize().width > width);
			click(pane, LRes.getString("ACT_SAVE_IMAGE.LABEL"));
			choose(a.get(2));
			click(pane, LRes.getString("ACT_PRINT_IMAGE.LABEL"));
			out.println("2D TAB " + pane.getFormat() + zoom + " PRINT " + answer(JOptionPane.OK_OPTION));
			later(() -> v.setVisible(false));
			// the museo device in its boot loader, started and opened by the reset dialog
			try (FileOutputStream o = new FileOutputStream(a.get(1))) {
				o.write("#+PROG\r".getBytes());
			}
			later(() -> jf.MUSEO_PROG_RESET.actionPerformed(null));
			Window r = window("upfirmw.JDialogMuseoReset");
			port(r, a.get(1));
			click(r, LRes.getString("ACT_CONNECT_DEVICE_LABEL"));
			for (int i = 0; i < 100 && r.isShowing(); i++) Thread.sleep(100);
			editor();
			later(() -> JEditorDeviceAction.ACT_VIEW_IMAGE.actionPerformed(null));
			Window m = window("component.JViewImageMuseoPanel");
			tabAdded(m);
			click(m, LRes.getString("IMAGE_CAPTURE_AUTO"));
			out.println("MUSEO TAB " + view(m).getFormat());
			later(() -> m.setVisible(false));
			break;
		}
		case "terminal": {
			later(() -> jf.ACT_TERMINAL.actionPerformed(null));
			Window t = window("component.terminal.JDialogTerminal");
			for (String port : new String[] { a.get(0), null, a.get(0) }) {
				click(t, LRes.getString("ACT_SELECT_CONNECTION.LABEL"));
				Window c = window("welcome.JSelectConnectionTerminalDialog");
				List<AbstractButton> connect = new ArrayList<>();
				collect(c, AbstractButton.class, LRes.getString("ACT_CONNECT_DEVICE_LABEL"), connect);
				if (port != null) {
					port(c, port);
				} else {
					// the discovery shows the Ethernet device's address; the one typed over it makes the line
					for (int i = 0; i < 100 && find(c, JTextField.class, "127.0.0.1") == null; i++) Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> find(c, JTextField.class, "127.0.0.1").setText(a.get(2)));
				}
				later(() -> connect.get(port != null ? 0 : 1).doClick());
				for (int i = 0; i < 100 && c.isShowing(); i++) Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					find(t, JTextField.class, "").setText("$+$!");
					find(t, AbstractButton.class, LRes.getString("SEND_LABEL")).doClick();
				});
				String line = find(t, AbstractButton.class, LRes.getString("ACT_SELECT_CONNECTION.LABEL")).getText();
				String[] log = find(t, JTextPane.class, null).getText().split("\n");
				out.println(line.substring(line.indexOf(": ") + 2) + " " + log[log.length - 1]);
			}
			click(t, LRes.getString("ACT_TERMINAL_SAVE.LABEL"));
			choose(a.get(1));
			click(t, LRes.getString("CLOSE_LABEL"));
			// the 2D USB terminal of a 2D device, here without a USB device
			later(() -> jf.ACT_CHOOSE_DEVICE.actionPerformed(null));
			for (int i = 0; i < 100 && find(jf.getContentPane(), JChooseDevice.class, null) == null; i++) Thread.sleep(100);
			JChooseDevice choose = find(jf.getContentPane(), JChooseDevice.class, null);
			SwingUtilities.invokeAndWait(() -> find(choose, JComboBox.class, null).setSelectedItem("DEMO 2D"));
			choose.ACT_CONFIGURE_DEVICE_CHOOSE.actionPerformed(null);
			editor();
			out.println("2D USB TERMINAL " + JEditorDeviceAction.ACT_2DTERMINAL.isEnabled() + " USB BULK " + legacy.smart.hhr.connection.usb.HHRUsb.USBExist());
			break;
		}
		case "macro": {
			// a macro file that holds an object of another kind is refused before it is read
			File foreign = File.createTempFile("foreign", ".xml");
			legacy.smart.macro.MacroConfiguration configuration = new legacy.smart.macro.MacroConfiguration();
			configuration.setMacroList(new ArrayList(Arrays.asList(new java.util.Date(0))));
			try (java.beans.XMLEncoder encoder = new java.beans.XMLEncoder(new FileOutputStream(foreign))) {
				encoder.writeObject(configuration);
			}
			later(() -> jf.ACT_MACRO.actionPerformed(null));
			Window m0 = window("JDialogMacro");
			click(m0, LRes.getString("LOAD_MACRO_LABEL"));
			choose(foreign.getAbsolutePath());
			out.println("FOREIGN MACRO " + answer(JOptionPane.OK_OPTION));
			later(() -> m0.dispose());
			for (int i = 0; i < 100 && m0.isShowing(); i++) Thread.sleep(100);
			later(() -> jf.ACT_MACRO.actionPerformed(null));
			Window m = window("JDialogMacro");
			later(() -> find(m, JComboBox.class, null).setSelectedItem("Firmware upgrade: boot, then application"));
			Window d = window("upfirmw.JDialogUpgradeFirmware");
			load(d, "demo_linear_1.00.dfw");
			port(d, a.get(0));
			click(d, LRes.getString("FIRMWARE_RS232"));
			String fw = answer(JOptionPane.OK_OPTION);
			for (int i = 0; i < 1200 && m.isShowing(); i++) Thread.sleep(100);
			out.println("FIRMWARE MACRO " + fw + (m.isShowing() || d.isShowing() ? " open" : " closed"));
			try (FileOutputStream o = new FileOutputStream(a.get(1))) {
				o.write("#+PROG\r".getBytes());
			}
			later(() -> jf.ACT_MACRO.actionPerformed(null));
			Window m2 = window("JDialogMacro");
			later(() -> find(m2, JComboBox.class, null).setSelectedItem("Service port: default configuration"));
			Window r = window("upfirmw.JDialogMuseoReset");
			port(r, a.get(1));
			click(r, LRes.getString("ACT_CONNECT_DEVICE_LABEL"));
			String done = answer(JOptionPane.OK_OPTION);
			for (int i = 0; i < 100 && (m2.isShowing() || r.isShowing()); i++) Thread.sleep(100);
			out.println("SERVICE MACRO " + done + (m2.isShowing() || r.isShowing() ? " open" : " closed"));
			break;
		}
		}
	}

	/** Waits for the selected tab to be a device editor (after its parameters are read). */
	private static void editor() throws Exception {
		JTabbedPane tabs = find(jf.getContentPane(), JTabbedPane.class, null);
		for (int i = 0; i < 200 && !(tabs.getSelectedComponent() instanceof JEditorDevice); i++) Thread.sleep(100);
		Thread.sleep(1000);
	}

	/** Prints, for each tab the viewer adds, whether it was added on the event thread. */
	private static void tabAdded(Window v) {
		find(v, JTabbedPane.class, null).addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				out.println("TAB ADDED ON EVENT THREAD " + SwingUtilities.isEventDispatchThread());
			}
		});
	}

	/** Waits for the image viewer to show a captured image. */
	private static ImageVisualizerPane view(Window v) throws Exception {
		for (int i = 0; i < 200 && find(v, ImageVisualizerPane.class, null) == null; i++) Thread.sleep(100);
		Thread.sleep(1000);
		return find(v, ImageVisualizerPane.class, null);
	}

	private static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Loads a sample firmware through the dialog's file chooser. */
	private static void load(Window d, String name) throws Exception {
		for (int i = 0; i < 300 && find(d, AbstractButton.class, "Cancel").isEnabled() == false; i++) Thread.sleep(100);
		Thread.sleep(500);
		click(d, LRes.getString("UPGRADE_LOAD_FIRMWARE_LABEL"));
		choose(new File(FW + name).getAbsolutePath());
		for (int i = 0; i < 100 && find(d, JLabel.class, "DEMO") == null; i++) Thread.sleep(100);
		Thread.sleep(500);
	}

	/** The pty as the port of the dialog's first port list (the serial library lists /dev/tty* only). */
	private static void port(Window d, String port) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<Object> c = find(d, JComboBox.class, null);
			c.addItem(port);
			c.setSelectedItem(port);
		});
	}

	private static void click(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, text);
		later(() -> b.doClick());
	}

	private static void choose(String path) throws Exception {
		JFileChooser fc = find(window("JDialog"), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(new File(path));
			fc.approveSelection();
		});
	}

	/** Answers the next message box; its text. */
	private static String answer(int value) throws Exception {
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows()) {
				JOptionPane o = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class, null) : null;
				if (o != null) {
					later(() -> o.setValue(value));
					for (int k = 0; k < 100 && w.isShowing(); k++) Thread.sleep(100);
					return String.valueOf(o.getMessage() instanceof Object[] ? ((Object[]) o.getMessage())[0] : o.getMessage());
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message");
	}

	private static Window window(String name) throws Exception {
		return window(Class.forName(name.equals("JDialog") ? "javax.swing.JDialog" : "legacy.smart.swing." + name), null);
	}

	/** Waits for a shown window of class k holding a label with this text (a file chooser for a JDialog). */
	private static Window window(Class<?> k, String label) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w.getClass() == k && (label == null ? k != JDialog.class || find(w, JFileChooser.class, null) != null : find(w, JLabel.class, label) != null))
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + k);
	}

	/** First component of this class below c whose text starts with text ("": empty text, null: any). */
	private static <T> T find(Container c, Class<T> k, String text) {
		List<T> l = new ArrayList<>();
		collect(c, k, text, l);
		return l.isEmpty() ? null : l.get(0);
	}

	/** A button's text; for a tool-bar button (no text), its action's name. */
	private static String text(AbstractButton b) {
		boolean none = b.getText() == null || b.getText().isEmpty();
		return none && b.getAction() != null ? (String) b.getAction().getValue(Action.NAME) : b.getText();
	}

	private static <T> void collect(Container c, Class<T> k, String text, List<T> l) {
		for (Component x : c.getComponents()) {
			String t = x instanceof AbstractButton ? text((AbstractButton) x) : x instanceof JLabel ? ((JLabel) x).getText()
					: x instanceof JTextComponent ? ((JTextComponent) x).getText() : null;
			if (k.isInstance(x) && (text == null || (t != null && t.startsWith(text) && (t.isEmpty() || !text.isEmpty())))) l.add(k.cast(x));
			if (x instanceof Container) collect((Container) x, k, text, l);
		}
	}
}
