/*
 * Runs each Swing device job in a JVM of its own and checks the lines it prints. On the test side,
 * expect makes a pty pair with socat and starts this same class's main in a new java process,
 * passing the job name and a temp dir; it then asserts on the exit code and the output. In the
 * child, main starts two StandInDevice scanners, launches JMain and calls, by reflection, the
 * static job method named by the first argument. Jobs drive the GUI through helpers that post
 * clicks to the event thread, poll until a state is reached, and find components by walking the
 * container tree, then print marker lines to the saved stdout.
 */
package legacy.smart.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.component.JPanelParameterNotDefault;
import legacy.smart.swing.component.JPanelParameterToWrite;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.JEditorDevice;
import legacy.smart.swing.editdevice.JEditorDeviceAction;
import legacy.smart.swing.editdevice.JPageSelection;
import legacy.smart.swing.editdevice.editorvs.JPanelEditorSpecialValue;
import legacy.smart.swing.report.JTextReportConfig;
import legacy.smart.swing.rgb.RGBColorChooser;
import legacy.smart.swing.rgb.RGBSettingDialog;
import legacy.smart.swing.rgb.RoundedCornerButton;
import legacy.smart.swing.welcome.JAutodetection;
import legacy.smart.swing.welcome.JSelectConnectionDialog;
import legacy.smart.swing.xmlcompare.JXMLCompare;
import legacy.smart.swing.xmlcompare.ParameterCompare;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInDevice;

/**
 * The Swing front end's device jobs, each in a JVM of its own started through JMain and driven
 * through the main window's and the device editor's actions, against stand-in scanners: DEMO MUSEO
 * on TCP 127.0.0.1 (also answering the Ethernet discovery) and DEMO 2D on a socat pty linked where
 * serial ports are looked for. Needs a display (xvfb-run), socat and a writable /dev.
 */
public class DeviceJobsTest {

	/**
	 * A fresh folder per test serves as the socat link dir, as the child's preferences root and as
	 * the place where the jobs save files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Search first / all find the pty device (all also the TCP one by discovery); search on a connection finds the TCP one. */
	@Test
	public void autodetect() throws Exception {
		// Inside expect, PTY in the ALL line is replaced by the real pty path. The ETHERNET and
		// EDITOR lines stop at the colon because the TCP port changes on each run.
		expect("autodetect", "FIRST [DEMO 2D 1.00]", "ALL >> RS232:PTY:9600:N:8:1", "ALL >> ETHERNET:127.0.0.1:", "CONNECTION [DEMO MUSEO 1.00]",
				"EDITOR DEMO MUSEO 1.00 [127.0.0.1:");
	}

	/** Page tree, an edit through every editor type, write / read page and all, both tables, connection, service mode, close. */
	@Test
	public void deviceEditor() throws Exception {
		expect("editor", "PAGES [DEMO MUSEO, General, Interface, Data format, Symbologies, Good read colour, Advanced formatting, User label edit, Custom configuration file]",
				"EDITORS [JEditorADV, JEditorADVMuseo, JEditorBoolean, JEditorCharHex, JEditorCommand, JEditorDriverLicenseMuseo, JEditorHexIntRange, JEditorIntEnum, "
						+ "JEditorIntRange, JEditorNihil, JEditorScanCode, JEditorStringETX, JEditorStringFilledHexRange, JEditorStringHexRange, "
						+ "JEditorStringHexRangeADVSort, JEditorStringHexRangeADVSortMuseo, JPanelEditorSpecialValue]",
				// nine edits, and the colour pattern that its editor ends with ETX
				"TO WRITE 10 -> 0", "READ PAGE 077",
				"READ ALL BeepTone=2 ReadTimeout=077 BeepFrequency=64 LabelSuffix=020D0A LabelPrefix=30FFFFFFFFFFFFFF FieldSeparator=1B "
						+ "DriverLicenseFormat=02010210012002020000 AdvFormatEnable=1 AdvFormat1=000500",
				"NOT DEFAULT 9", "WRITE ALL 0", "DISCONNECTED [OFFLINE] CONNECTED [127.0.0.1:", "SERVICE MODE false true",
				"2D WRITTEN EnterScanCode=16_1 AdvFormat=000500 TO WRITE 0", "CLOSED 1");
	}

	@Test
	public void uleAndCcfPages() throws Exception {
		expect("ule", "ULE READ SENDCODE LOADED SENDCODE ; send the label", "CCF WRITTEN 033 READ true LOADED true", "OEM CCF $HA00 $S $CBPTN2 $CRDTO077 $As");
	}

	/** Saved as xml and zip (new and replaced), loaded from both, opened as an editor. */
	@Test
	public void configurationFiles() throws Exception {
		expect("files", "LOADED xml 044 zip 044 REPLACED true", "OPENED DEMO MUSEO 1.00 [OFFLINE] 044");
	}

	@Test
	public void compareDeviceWithFile() throws Exception {
		expect("compare", "DIFFERENT [ReadTimeout 044 050]");
	}

	@Test
	public void textReport() throws Exception {
		expect("report", "REPORT true SAVED true");
	}

	/** From its special-value button: a node added and written, then read back by the dialog opened again. */
	@Test
	public void rgbPatternSettings() throws Exception {
		expect("rgb", "RGB 89F1 READ BACK true");
	}

	/** Runs the job in a JVM of its own, socat's pty from here; its output holds each line (PTY: the pty). */
	private void expect(String job, String... lines) throws Exception {
		// Counts up from ttyACM800 to the first name that does not exist yet, so no device or link
		// already present is replaced.
		String pty = "/dev/ttyACM800";
		for (int n = 801; new File(pty).exists(); n++) pty = "/dev/ttyACM" + n;
		File dir = tmp.newFolder();
		// One end is linked under /dev, where the app looks for serial ports; the other end sits
		// in the temp dir for the DEMO 2D device the child starts.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "pty,raw,echo=0,link=" + dir + "/dev").start();
		try {
			// Waits up to about five seconds for socat to create the temp-dir link, so the child's
			// serial device opens a path that exists.
			for (int i = 0; i < 50 && !new File(dir, "dev").exists(); i++) Thread.sleep(100);
			// Pointing java.util.prefs at the temp dir keeps the preferences the child saves apart
			// from the user's own and from other tests.
			Process p = new ProcessBuilder(JMainTest.java(), "-Djava.util.prefs.userRoot=" + dir, "-cp", JMainTest.classPath(),
					DeviceJobsTest.class.getName(), job, dir.getPath()).redirectErrorStream(true).start();
			// All output is read before waitFor, so the child cannot block on a full pipe. stderr
			// is merged in, so a stack trace from the child shows up in the failure messages
			// below.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(p.waitFor(5, TimeUnit.MINUTES));
			assertEquals(out, 0, p.exitValue());
			for (String line : lines)
				assertTrue(line + "\n" + out, out.contains(line.replace("PTY", pty)));
		} finally {
			socat.destroy();
		}
	}

	// ------------------------------------------------------------------ the started JVM

	static PrintStream out = System.out;
	/**
	 * Holds the main frame once JMain has started; every job and helper reaches the GUI through
	 * it.
	 */
	static JFrameMain jf;

	public static void main(String[] a) throws Exception {
		try {
			File dir = new File(a[1]);
			// Binding UDP port 0 and closing the socket gives a port number that is free at that
			// moment; it is handed to the MUSEO device for discovery and to the app as addp.port.
			DatagramSocket free = new DatagramSocket(0);
			String addp = "" + free.getLocalPort();
			free.close();
			// The DEMO MUSEO device listens on a free TCP port, and that port becomes the
			// socketDevicePort setting, so a discovered or searched device is reached there.
			int port = StandInDevice.start("-def", definition("DEMO MUSEO"), "-tcp", "0", "-addp", addp).getTcpPort();
			StandInDevice.start("-def", definition("DEMO 2D"), "-serial", dir + "/dev");
			// discovery asks this machine; the port of a discovered device is a setting
			System.setProperty("addp.port", addp);
			ARes.setString("socketDevicePort", "" + port);
			JMain.main(new String[] { "-nologconsol" });
			jf = JFrameMain.jf;
			edt(() -> jf.setBounds(0, 0, 1400, 1000));
			// The job is looked up by name among the static methods that take a File. Anything it
			// throws, wrapped in an InvocationTargetException, is caught below.
			DeviceJobsTest.class.getDeclaredMethod(a[0], File.class).invoke(null, dir);
		} catch (Throwable x) {
			// Prints to the stdout saved when the class loaded, so the trace reaches the parent
			// even if System.out has been replaced since. Exit code 2 then fails the exitValue
			// check in expect.
			x.printStackTrace(out);
			System.exit(2);
		}
		// An explicit exit ends the JVM, which the shown GUI's threads would otherwise keep
		// running.
		System.exit(0);
	}

	static String definition(String model) {
		return ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00").getXml();
	}

	static void autodetect(File dir) throws Exception {
		JAutodetection ad = autodetection();
		JList<?> found = find(ad, JList.class);
		search("ACT_SEARCH_FIRST");
		out.println("FIRST " + items(found));
		search("ACT_SEARCH_ALL");
		// The second JList of the autodetection panel holds the search log, and only its lines
		// starting with ">> " are printed.
		for (String line : items(all(ad, JList.class).get(1)))
			if (line.startsWith(">> ")) out.println("ALL " + line);
		searchOnConnection();
		out.println("CONNECTION " + items(found));
		configure();
		out.println("EDITOR " + title());
	}

	static void editor(File dir) throws Exception {
		searchOnConnection();
		configure();
		List<String> pages = new ArrayList<>();
		TreeSet<String> editors = new TreeSet<>();
		JTree tree = find(expert(), JTree.class);
		// A preorder walk of the page tree. Each page is shown through page(name) before its
		// editors are collected, so the EDITORS set covers every page.
		for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
			Page p = (Page) ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
			pages.add(p.toString());
			editors(page(p.getName()), editors);
		}
		out.println("PAGES " + pages);
		// an edit through each kind of editor
		Container general = page("General");
		// All three edits run in one invokeAndWait, on the event thread, and are finished before
		// the next step.
		edt(() -> {
			((JComboBox<?>) field(general, "BeepTone")).setSelectedIndex(2);
			number(field(general, "ReadTimeout"), 77);
			number(field(general, "BeepFrequency"), 100);
		});
		Container format = page("DataFormat");
		// Each listDialog call takes the index of the source list and of the item to move. The
		// READ ALL line expects the values these picks leave.
		listDialog(field(format, "LabelSuffix"), 0, 10);
		listDialog(field(format, "LabelPrefix"), 0, 0x30);
		edt(() -> ((JComboBox<?>) field(format, "FieldSeparator")).setSelectedIndex(0x1B));
		listDialog(field(format, "DriverLicenseFormat"), 1, 0);
		Container adv = page("AdvancedFormatting");
		edt(() -> {
			((JComboBox<?>) field(adv, "AdvFormatEnable")).setSelectedIndex(1);
			number(field(adv, "AdvFormat1.codeLength"), 5);
		});
		JTable toWrite = find(find(editor(), JPanelParameterToWrite.class), JTable.class);
		int rows = toWrite.getRowCount();
		click(button(general, LRes.getString("ACT_SAVE_PAGE.LABEL")));
		until(() -> toWrite.getRowCount() == 0);
		out.println("TO WRITE " + rows + " -> " + toWrite.getRowCount());
		set("ReadTimeout", "001");
		click(button(general, LRes.getString("ACT_READ_PAGE.LABEL")));
		until(() -> value("ReadTimeout").equals("077"));
		out.println("READ PAGE " + value("ReadTimeout"));
		String[] edited = { "BeepTone", "ReadTimeout", "BeepFrequency", "LabelSuffix", "LabelPrefix", "FieldSeparator", "DriverLicenseFormat", "AdvFormatEnable", "AdvFormat1" };
		// The edited parameters are reset to their defaults first, so the values printed after
		// READ ALL must come from the device and not from local state.
		for (String n : edited)
			set(n, dm().getConf().getParameterByName(n).getDefaultValue());
		click(tool("ACT_READ_ALL_PARAMETER"));
		worked();
		out.println("READ ALL " + values(edited));
		out.println("NOT DEFAULT " + find(find(editor(), JPanelParameterNotDefault.class), JTable.class).getRowCount());
		set("SymCode128", "0");
		click(tool("ACT_SAVE_ALL_PARAMETER"));
		until(() -> toWrite.getRowCount() == 0);
		out.println("WRITE ALL " + toWrite.getRowCount());

		click(tool("ACT_CONNECT_CLOSE_DEVICE"));
		until(() -> dm().isOffline());
		String offline = title();
		// Reconnects through the connection dialog with this machine's IP, then confirms the
		// message shown next with OK.
		click(tool("ACT_CONNECT_DEVICE_CONNECT"));
		ipSearch(window(JSelectConnectionDialog.class::isInstance));
		answer(JOptionPane.OK_OPTION);
		worked(); // the parameters read once connected
		until(() -> !dm().isOffline());
		out.println("DISCONNECTED " + offline.substring(offline.indexOf('[')) + " CONNECTED " + title().substring(title().indexOf('[')));
		AbstractButton service = tool("MUSEO_PROG");
		click(service);
		// Each click waits for the mode to change and for the button to be enabled again, so the
		// second click lands only after the first has finished.
		until(() -> !dm().isServiceMode() && service.isEnabled());
		click(service);
		until(() -> dm().isServiceMode() && service.isEnabled());
		out.println("SERVICE MODE false " + dm().isServiceMode());

		// the 2D device on the pty: scan code and ADV editors
		search("ACT_SEARCH_FIRST");
		configure();
		Container keyboard = page("Keyboard");
		Container adv2 = page("AdvancedFormatting");
		editors(keyboard, editors);
		editors(adv2, editors);
		out.println("EDITORS " + editors);
		edt(() -> {
			((JComboBox<?>) field(keyboard, "EnterScanCode")).setSelectedIndex(3);
			number(field(adv2, "AdvFormat.codeLength"), 5);
		});
		click(button(adv2, LRes.getString("ACT_SAVE_PAGE.LABEL")));
		JTable toWrite2 = find(find(editor(), JPanelParameterToWrite.class), JTable.class);
		until(() -> toWrite2.getRowCount() == 0);
		// substring(0, 35) keeps exactly "EnterScanCode=16_1 AdvFormat=000500": 18 characters, a
		// space, then 16, so the rest of the AdvFormat value is left out.
		out.println("2D WRITTEN " + values("EnterScanCode", "AdvFormat").substring(0, 35) + " TO WRITE " + toWrite2.getRowCount());
		// The close action is queued on the event thread without waiting. The tab count then shows
		// when it has finished.
		SwingUtilities.invokeLater(() -> JEditorDeviceAction.ACT_CLOSE_EDITOR.actionPerformed(null));
		until(() -> tabs().getTabCount() == 3);
		out.println("CLOSED " + DeviceManagerList.get().getDeviceManagerList().size());
	}

	static void ule(File dir) throws Exception {
		searchOnConnection();
		configure();
		Container ule = page("UserLabelEdit");
		RSyntaxTextArea area = find(ule, RSyntaxTextArea.class);
		// A label is written, the area cleared and the label read back. The same text is then set
		// again for the save and load round.
		edt(() -> area.setText("SENDCODE ; send the label\n"));
		click(button(ule, LRes.getString("ACT_WRITE_ULE.LABEL")));
		worked();
		edt(() -> area.setText(""));
		click(button(ule, LRes.getString("ACT_READ_ULE.LABEL")));
		until(() -> !area.getText().isEmpty());
		String read = area.getText().trim();
		edt(() -> area.setText("SENDCODE ; send the label\n"));
		out.println("ULE READ " + read + " LOADED " + saveAndLoad(ule, "ULE", area, new File(dir, "label.ule.txt")).trim());

		Container ccf = page("CustomConfigurationFile");
		RSyntaxTextArea text = find(ccf, RSyntaxTextArea.class);
		// The CCF write is confirmed with OK, and ReadTimeout is then read from the configuration
		// to show the written 033 reached it.
		edt(() -> text.setText("$CRDTO033 ; read timeout\n$As\n"));
		click(button(ccf, LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL")));
		answer(JOptionPane.OK_OPTION);
		String written = value("ReadTimeout");
		edt(() -> text.setText(""));
		click(button(ccf, LRes.getString("ACT_READ_CUSTOMCONFIG.LABEL")));
		worked();
		String made = text.getText();
		out.println("CCF WRITTEN " + written + " READ " + made.contains("$CRDTO033") + " LOADED "
				+ saveAndLoad(ccf, "CUSTOMCONFIG", text, new File(dir, "custom.txt")).equals(made));

		// an OEM scan engine on TCP, two values written: its page makes the engine's file
		ARes.setString("socketDevicePort", "" + StandInDevice.start("-def", definition("DEMO OEM"), "-tcp", "0").getTcpPort());
		searchOnConnection();
		configure();
		set("ReadTimeout", "077");
		set("BeepTone", "2");
		click(tool("ACT_SAVE_ALL_PARAMETER"));
		JTable toWrite = find(find(editor(), JPanelParameterToWrite.class), JTable.class);
		until(() -> toWrite.getRowCount() == 0);
		RSyntaxTextArea oem = find(page("CustomConfigurationFile"), RSyntaxTextArea.class);
		click(button(page("CustomConfigurationFile"), LRes.getString("ACT_READ_CUSTOMCONFIG.LABEL")));
		until(() -> !oem.getText().isEmpty());
		// Removes each ";" comment together with the spaces before it, then folds all whitespace
		// to single spaces, so the file compares as one line of commands.
		out.println("OEM CCF " + oem.getText().replaceAll(" *;[^\n]*", "").trim().replaceAll("\\s+", " "));
	}

	/** The save then the load button of a text page; returns the text loaded. */
	static String saveAndLoad(Container page, String key, RSyntaxTextArea area, File f) throws Exception {
		// Saves, waits for the file to exist, clears the area and loads it again. A non-empty area
		// means the load finished.
		click(button(page, LRes.getString("ACT_SAVE_" + key + ".LABEL")));
		choose(f);
		until(f::exists);
		edt(() -> area.setText(""));
		click(button(page, LRes.getString("ACT_LOAD_" + key + ".LABEL")));
		choose(f);
		until(() -> !area.getText().isEmpty());
		return area.getText();
	}

	static void files(File dir) throws Exception {
		searchOnConnection();
		configure();
		File xml = new File(dir, "cfg.xml"), zip = new File(dir, "cfg.zip");
		set("ReadTimeout", "044");
		save(xml);
		save(zip);
		String loaded = "";
		for (File f : new File[] { xml, zip }) {
			set("ReadTimeout", "001");
			click(tool("ACT_LOAD_CONFIG_FILE"));
			choose(f);
			worked();
			// substring(4) drops the cfg. prefix, leaving xml or zip before the value read after
			// each load.
			loaded += " " + f.getName().substring(4) + " " + value("ReadTimeout");
		}
		set("ReadTimeout", "055");
		// The old timestamp is kept and the test waits over a second, so the replaced file gets a
		// different lastModified even where file times have one-second resolution.
		long time = zip.lastModified();
		Thread.sleep(1100);
		click(tool("ACT_SAVE_CONFIG_FILE"));
		choose(zip);
		// YES answers the question about replacing the existing zip.
		answer(JOptionPane.YES_OPTION);
		until(() -> zip.lastModified() != time && ProgressUtil.getLastMonitor() == null);
		try (ZipFile z = new ZipFile(zip)) {
			// Only the first zip entry is read, and it must hold the new value 055.
			String entry = new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
			out.println("LOADED" + loaded + " REPLACED " + entry.contains("<value code=\"RDTO\">055</value>"));
		}
		SwingUtilities.invokeLater(() -> jf.ACT_OPEN_XML_CONF.actionPerformed(null));
		choose(xml);
		// The opened xml becomes a fourth tab and is selected at index 3.
		until(() -> tabs().getTabCount() == 4 && tabs().getSelectedIndex() == 3);
		out.println("OPENED " + title() + " " + value("ReadTimeout"));
	}

	static void save(File f) throws Exception {
		click(tool("ACT_SAVE_CONFIG_FILE"));
		choose(f);
		until(f::exists);
	}

	static void compare(File dir) throws Exception {
		searchOnConnection();
		configure();
		File xml = new File(dir, "cfg.xml");
		set("ReadTimeout", "044");
		save(xml);
		click(tool("ACT_READ_ALL_PARAMETER"));
		worked();
		click(tool("COMPARE_CONF_WITH"));
		choose(xml);
		JTable table = find(window(JXMLCompare.class::isInstance), JTable.class);
		List<String> different = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++) {
			ParameterCompare pc = (ParameterCompare) table.getValueAt(r, 0);
			if (pc.getStatus() != ParameterCompare.SAME)
				different.add(pc.getParameter().getName() + " " + table.getValueAt(r, 2) + " " + table.getValueAt(r, 1));
		}
		out.println("DIFFERENT " + different);
	}

	static void report(File dir) throws Exception {
		searchOnConnection();
		configure();
		set("ReadTimeout", "044");
		click(tool("ACT_VIEW_REPORT"));
		// The report dialog is the shown window that contains a JTextReportConfig, and its first
		// button is the one clicked to save.
		Window dialog = window(w -> find(w, JTextReportConfig.class) != null);
		String text = find(dialog, JEditorPane.class).getText();
		File f = new File(dir, "report.txt");
		click(find(dialog, AbstractButton.class));
		// The file is chosen without an extension, and the wait is on report.txt, so the saved
		// name must gain .txt.
		choose(new File(dir, "report"));
		until(f::exists);
		out.println("REPORT " + (text.contains(dm().getConf().getParameterByName("ReadTimeout").getNameLang()) && text.contains("044"))
				+ " SAVED " + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals(text));
	}

	static void rgb(File dir) throws Exception {
		searchOnConnection();
		configure();
		AbstractButton settings = button(page("GoodReadColour"), "Pattern settings");
		click(settings);
		Window dialog = window(RGBSettingDialog.class::isInstance);
		click(button(dialog, "Add"));
		Window chooser = window(RGBColorChooser.class::isInstance);
		edt(() -> {
			find(chooser, JColorChooser.class).setColor(Color.RED);
			button(chooser, "OK").doClick();
		});
		click(button(dialog, "Write Configuration"));
		worked();
		edt(() -> button(dialog, "Close").doClick());
		click(settings);
		Window again = window(RGBSettingDialog.class::isInstance);
		// The reopened dialog proves the read back once a rounded button with a red background
		// appears in it.
		until(() -> all(again, RoundedCornerButton.class).stream().anyMatch(b -> Color.RED.equals(b.getBackground())));
		out.println("RGB " + value("RgbPattern").substring(0, 4) + " READ BACK true");
	}

	// ------------------------------------------------------------------ driving the windows

	static JAutodetection autodetection() throws Exception {
		// The action runs on the event thread, and the JAutodetection panel it shows is then found
		// in the frame.
		edt(() -> jf.ACT_AUTODETECTION.actionPerformed(null));
		return find(jf.getContentPane(), JAutodetection.class);
	}

	/** A search button of the autodetection tab. */
	static void search(String key) throws Exception {
		click(button(autodetection(), LRes.getString(key + ".LABEL")));
		worked();
	}

	static void searchOnConnection() throws Exception {
		click(button(autodetection(), LRes.getString("ACT_SEARCH_CONNECTION.LABEL")));
		Window d = window(JSelectConnectionDialog.class::isInstance);
		ipSearch(d);
		// Waits for the connection dialog to close, then for the search's progress monitor.
		until(() -> !d.isShowing());
		worked();
	}

	/** In the connection dialog: the IP address of this machine, then its search button. */
	static void ipSearch(Window d) throws Exception {
		List<JTextField> fields = all(d, JTextField.class);
		List<AbstractButton> buttons = new ArrayList<>();
		for (AbstractButton b : all(d, AbstractButton.class))
			if (LRes.getString("ACT_SEARCH_CONNECTION.LABEL").equals(b.getText())) buttons.add(b);
		// The last text field and the last button labelled as the search action, in tree order,
		// are the ones used.
		edt(() -> fields.get(fields.size() - 1).setText("127.0.0.1"));
		click(buttons.get(buttons.size() - 1));
	}

	/** Configure device: the last device found opens in an editor. */
	static void configure() throws Exception {
		int tabs = tabs().getTabCount();
		autodetection().ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
		// Waits until a tab has been added and the selected one is a JEditorDevice.
		until(() -> tabs().getTabCount() > tabs && tabs().getSelectedComponent() instanceof JEditorDevice);
	}

	/** Waits for the progress monitor of the action just started to come and go. */
	static void worked() throws Exception {
		// First waits up to five seconds for a monitor to appear; an action that ends sooner only
		// costs that delay. Then waits for the monitor to go.
		for (int i = 0; i < 50 && ProgressUtil.getLastMonitor() == null; i++) Thread.sleep(100);
		until(() -> ProgressUtil.getLastMonitor() == null);
	}

	static JTabbedPane tabs() {
		return find(jf.getContentPane(), JTabbedPane.class);
	}

	static String title() {
		return tabs().getTitleAt(tabs().getSelectedIndex());
	}

	static JEditorDevice editor() {
		return (JEditorDevice) tabs().getSelectedComponent();
	}

	static DeviceManager dm() {
		return editor().getDeviceManager();
	}

	static String value(String name) {
		return dm().getConf().getParameterByName(name).getActualValue();
	}

	static String values(String... names) {
		String s = "";
		for (String n : names) s += n + "=" + value(n) + " ";
		return s.trim();
	}

	static void set(String name, String value) throws Exception {
		// The parameter is changed on the event thread, since editors may react to the change.
		edt(() -> dm().getConf().getParameterByName(name).setActualValue(value));
	}

	/** The Expert page tree of the selected editor, shown. */
	static JPageSelection expert() throws Exception {
		JTabbedPane sides = find(editor(), JTabbedPane.class);
		// The Expert tab is found by its localized label and brought to the front before it is
		// used.
		JPageSelection expert = (JPageSelection) sides.getComponentAt(sides.indexOfTab(LRes.getString("EXPERT_SELECTION_LABEL")));
		edt(() -> sides.setSelectedComponent(expert));
		return expert;
	}

	/** Shows a page of the Expert tree; returns its panel. */
	static Container page(String name) throws Exception {
		JPageSelection expert = expert();
		edt(() -> expert.getPageManager().setPageSelected(page(expert.getPageManager().getPageRoot(), name)));
		return (Container) expert.getJTabbedPaneEditor().getSelectedComponent();
	}

	static Page page(Page p, String name) {
		// Depth-first search through p.pages. The first page with that name wins, and null comes
		// back if there is none.
		Page found = p.getName().equals(name) ? p : null;
		for (Object c : p.pages)
			if (found == null) found = page((Page) c, name);
		return found;
	}

	static void editors(Container page, TreeSet<String> names) {
		for (Component c : all(page, Component.class))
			if (c instanceof EditorInterface) names.add(c.getClass().getSimpleName());
	}

	/** The editor of a parameter on a page. */
	static Component field(Container page, String name) {
		for (Component c : all(page, Component.class))
			if (c instanceof EditorInterface && !(c instanceof JPanelEditorSpecialValue) && ((EditorInterface) c).getParam().getName().equals(name)) return c;
		throw new AssertionError("no editor of " + name);
	}

	static void number(Component field, int n) {
		((JFormattedTextField) field).setValue(n);
	}

	/** The list dialog of an editor: an item of a source list clicked, moved over with ">", then OK. */
	static void listDialog(Component editor, int list, int item) throws Exception {
		click(find((Container) editor, AbstractButton.class));
		Window d = window(w -> w instanceof JDialog && find(w, JList.class) != null);
		JList<?> from = all(d, JList.class).get(list);
		edt(() -> {
			from.setSelectedIndex(item);
			// Sets the selection and also dispatches a single synthetic click before pressing >
			// and OK, all in one run on the event thread.
			from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			button(d, ">").doClick();
			button(d, LRes.getString("OK_LABEL")).doClick();
		});
	}

	/** A toolbar button of the selected editor, by its action's key. */
	static AbstractButton tool(String key) {
		for (AbstractButton b : all(editor(), AbstractButton.class))
			if (b.getAction() != null && LRes.getString(key + ".LABEL").equals(b.getAction().getValue(Action.NAME))) return b;
		throw new AssertionError("no tool " + key);
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	static List<String> items(JList<?> list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i).toString());
		return items;
	}

	/** Clicks later: the action may open a modal window. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void until(BooleanSupplier done) throws Exception {
		// Polls every 100 ms for at most 600 tries, about a minute. A last check after the loop
		// lets a state reached at the very end still pass.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Thread.sleep(100);
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Waits for a shown window like this (the newest one). */
	static Window window(Predicate<Window> like) throws Exception {
		Window[] found = new Window[1];
		until(() -> {
			// The last match in getWindows order is kept, which is the newest window.
			for (Window w : Window.getWindows())
				if (w.isShowing() && like.test(w)) found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the message or question shown next. */
	static void answer(Object value) throws Exception {
		JOptionPane pane = find(window(w -> find(w, JOptionPane.class) != null), JOptionPane.class);
		// Setting the pane's value closes the dialog that JOptionPane built around it and returns
		// that answer to the waiting code.
		edt(() -> pane.setValue(value));
	}

	/** Picks the file in the file chooser shown next. */
	static void choose(File f) throws Exception {
		JFileChooser fc = find(window(w -> find(w, JFileChooser.class) != null), JFileChooser.class);
		edt(() -> {
			fc.setSelectedFile(f);
			// approveSelection acts like pressing the chooser's approve button, so the code that
			// opened the chooser goes on with the file set above.
			fc.approveSelection();
		});
	}

	static <T> T find(Container c, Class<T> k) {
		List<T> l = all(c, k);
		// Returns the first match in depth-first order, or null when there is none.
		return l.isEmpty() ? null : l.get(0);
	}

	static <T> List<T> all(Container c, Class<T> k) {
		List<T> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) l.add(k.cast(x));
			// Recurses into every container, matched ones too, so nested matches follow their
			// parent in the list.
			if (x instanceof Container) l.addAll(all((Container) x, k));
		}
		return l;
	}
}
