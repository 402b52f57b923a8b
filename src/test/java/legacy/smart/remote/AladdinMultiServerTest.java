package legacy.smart.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.remote.client.AladdinClient;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.WrongCommand;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.JMain;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PseudoTerminal;
import standin.StandInDevice;

/**
 * The remote command server as its standalone start runs it (on the remotePort setting), driven
 * by AladdinClient, against the stand-in devices on 127.0.0.1 and on ptys. Commands the client
 * has no method for are sent as documents through its sendMessage. SHOWPROGRESSBAR needs a
 * display (xvfb-run).
 */
public class AladdinMultiServerTest {

	/**
	 * The name a search on the museo line lists and the name CONNECT takes.
	 */
	static final String MUSEO = "DEMO MUSEO 1.00";
	private static StandInDevice device;
	private static String line;
	private static int serverPort;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String definition(String model) {
		return ConfigRepository.get().getDeviceByNameAndSwRelease(model, "1.00").getXml();
	}

	/**
	 * Binding port 0 makes the system choose a free port; the socket is closed before the port is
	 * returned, so a server can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitForPort(int port) throws Exception {
		// Tries to connect every 100 ms, 300 times, about 30 s in all; after the last try it also
		// returns, without failing.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		device = StandInDevice.start("-def", definition("DEMO MUSEO"), "-tcp", "0");
		line = "ETHERNET:127.0.0.1:" + device.getTcpPort();
		serverPort = freePort();
		// Both the server and each AladdinClient take their port from remotePort, so it must be
		// set before the server thread starts.
		ARes.setString("remotePort", "" + serverPort);
		// the standalone start stops at the first line of its input: it gets none
		System.setIn(new PipedInputStream(new PipedOutputStream()));
		// A daemon thread, so the server never keeps the JVM alive; stop() ends it after the
		// tests.
		Thread server = new Thread(() -> {
			try {
				AladdinMultiServer.main(new String[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		// No test starts before the server accepts connections.
		waitForPort(serverPort);
	}

	@AfterClass
	public static void stop() throws Exception {
		AladdinMultiServer.stop();
		device.close();
	}

	/** The ITEM texts of a reply. */
	static List<String> items(RemoteCommand rc) throws Exception {
		List<String> items = new ArrayList<String>();
		// Parses the reply message as XML and collects every ITEM element at any depth, trimmed; a
		// reply with no ITEM gives an empty list.
		for (Node n : DocumentHelper.parseText(rc.getMessage()).selectNodes("//ITEM")) items.add(n.getText().trim());
		return items;
	}

	/** A request the client has no method for: the document is sent as it is, its first reply read. */
	static RemoteCommand send(AladdinClient ac, String body) throws Exception {
		// Wraps the body in the XML header and the document start and end markers that RemoteUtil
		// defines.
		return ac.sendMessage(RemoteUtil.XML_START + "\n" + RemoteUtil.DOC_START + "\n" + body + RemoteUtil.DOC_END);
	}

	/** The next reply of a running command (the empty line sent is blank space before the next request). */
	static RemoteCommand next(AladdinClient ac) throws Exception {
		return ac.sendMessage("");
	}

	static boolean ack(RemoteCommand rc) {
		// Only checks that an ACK value is present, whatever it holds.
		return rc.getValue("ACK") != null;
	}

	static AladdinClient connected() throws Exception {
		AladdinClient ac = new AladdinClient();
		ac.init();
		// The search must find only the museo before CONNECT takes it by name.
		assertEquals(Arrays.asList(MUSEO), items(ac.searchonConnection(line)));
		assertTrue(ack(ac.connect(MUSEO)));
		return ac;
	}

	static String readTimeout(AladdinClient ac) throws Exception {
		// The reply carries the current value after "$>", e.g. "$>066" once 066 was written; the
		// $CRDTO form used elsewhere sets the value.
		return ac.scannerCommand("$cRDTO").getValue("RESPONSE");
	}

	/** The class path as folders and jars, also behind a manifest-only jar. */
	static String classPath() throws Exception {
		String cp = System.getProperty("java.class.path");
		// A path list with separators, or a single entry not ending in .jar, is used as it is; a
		// lone jar is read as a manifest-only jar.
		if (cp.contains(File.pathSeparator) || !cp.endsWith(".jar")) return cp;
		try (java.util.jar.JarFile jar = new java.util.jar.JarFile(cp)) {
			List<String> paths = new ArrayList<>();
			for (String url : jar.getManifest().getMainAttributes().getValue("Class-Path").split(" "))
				paths.add(new File(new File(cp).getParentFile().toURI().resolve(url)).getPath());
			return String.join(File.pathSeparator, paths);
		}
	}

	static ProcessBuilder java(String... args) throws Exception {
		// The child runs this JVM's java binary with the same class path; stderr is merged into
		// stdout, so a single stream holds all output.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classPath()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	@Test(timeout = 120000)
	public void session() throws Exception {
		AladdinClient idle = new AladdinClient();
		idle.init();
		// a second session is served while the first waits
		AladdinClient ac = new AladdinClient();
		assertTrue(ack(ac.init()));
		assertNotNull(ac.getSessionId());
		// With no device connected, the scan version is UNKNOWN.
		assertEquals("UNKNOWN", ac.scanVersion().getValue("SCANVERSION"));
		// No running command has id 999: STATUS answers with an error status name, while
		// STOPCOMMAND echoes the id back.
		assertEquals("COMMANDID_ERRROR", send(ac, "<STATUS><COMMANDID>999</COMMANDID></STATUS>").getValue("NAMEDSTATUS"));
		assertEquals("999", send(ac, "<STOPCOMMAND><COMMANDID>999</COMMANDID></STOPCOMMAND>").getValue("COMMANDID"));
		// A raw document holding a command the server does not know comes back as a WrongCommand.
		assertTrue(ac.sendMessage("<DOCUMENT><PDFBARCODE/></DOCUMENT>") instanceof WrongCommand);
		assertTrue(ack(ac.bye()));
		assertTrue(ack(idle.bye()));

		// a client that goes away without BYE: its session ends and frees the device it held
		try (Socket s = new Socket("127.0.0.1", serverPort)) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Speaks the protocol through RemoteUtil on a plain socket, so the session can end
			// without BYE while CONNECT holds the device.
			RemoteUtil.sendReceiveMessage(in, out, "<INIT/>");
			RemoteUtil.sendReceiveMessage(in, out, "<SEARCHONCONNECTION><CONNECTION>" + line + "</CONNECTION></SEARCHONCONNECTION>");
			// Reads one more message after the search reply, so the next message read is the reply
			// to CONNECT.
			RemoteUtil.getCommand(in);
			assertTrue(ack(RemoteUtil.sendReceiveMessage(in, out, "<CONNECT><DEVICENAME>" + MUSEO + "</DEVICENAME></CONNECT>")));
		}
		// connected() asserts that CONNECT is acknowledged, which checks that the abandoned
		// session released the museo.
		connected().bye();

		// TERM ends the standalone server, started as users do with remotePort in the settings
		int port = freePort();
		File appData = tmp.newFolder("appdata");
		new File(appData, "resource").mkdir();
		Files.write(new File(appData, "resource/application.properties").toPath(), ("remotePort=" + port + "\n").getBytes());
		new File(tmp.getRoot(), "resource").mkdir();
		// The child starts in the temp root: resource/appdata.properties there points AppDataPath
		// at the appdata folder, whose application.properties sets remotePort. Backslashes become
		// slashes because properties files treat a backslash as an escape.
		Files.write(new File(tmp.getRoot(), "resource/appdata.properties").toPath(), ("AppDataPath=" + appData.getPath().replace('\\', '/') + "\n").getBytes());
		// The child's combined output goes to server.log.
		Process server = java(AladdinMultiServer.class.getName()).directory(tmp.getRoot())
				.redirectOutput(new File(tmp.getRoot(), "server.log")).start();
		try {
			waitForPort(port);
			// Points new clients at the child's port; the finally block switches back to the
			// in-process server for later tests.
			ARes.setString("remotePort", "" + port);
			AladdinClient term = new AladdinClient();
			term.init();
			assertTrue(ack(term.termCommand()));
			// After TERM the child must exit within 30 s with status 0.
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
		} finally {
			ARes.setString("remotePort", "" + serverPort);
			server.destroy();
		}
	}

	@Test
	public void searchAndDirectConnection() throws Exception {
		// a pty where the code looks for serial ports, the stand-in at its other end
		String port = "/dev/ttyACM900";
		// Takes the first /dev/ttyACM name from 900 upward that does not exist yet, so socat's
		// link never replaces a real device.
		for (int n = 901; new File(port).exists(); n++) port = "/dev/ttyACM" + n;
		File dir = tmp.newFolder();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + dir + "/dev").start();
		StandInDevice serial = null;
		try {
			for (int i = 0; i < 50 && !new File(dir, "dev").exists(); i++) Thread.sleep(100);
			serial = StandInDevice.start("-def", definition("DEMO MUSEO"), "-serial", dir + "/dev");
			AladdinClient ac = new AladdinClient();
			ac.init();
			// The port list must include the pty link made under a /dev/ttyACM name.
			assertTrue(items(ac.listPort()).contains(port));
			assertEquals(Arrays.asList(MUSEO), items(ac.searchonConnection(line)));
			// After the search, the session's scan version is the museo it found.
			assertEquals(MUSEO, ac.scanVersion().getValue("SCANVERSION"));
			// the lines the code builds are the serial ports (and USB): the stand-in on the pty is found
			assertEquals(Arrays.asList(MUSEO), items(ac.searchOne()));
			assertTrue(items(ac.searchAll()).contains(MUSEO));
			// STOPCOMMAND ends a running search before it reaches the serial ports
			String id = send(ac, "<SEARCHFORALL/>").getIdRequest();
			assertEquals(id, send(ac, "<STOPCOMMAND><COMMANDID>" + id + "</COMMANDID></STOPCOMMAND>").getValue("COMMANDID"));
			// The next reply of the stopped search lists no devices.
			assertEquals(Arrays.asList(), items(next(ac)));
			// DIRECTCONNECTION connects with a given line and definition, without a search or
			// CONNECT by name.
			assertTrue(ack(ac.directConnection(line, definition("DEMO MUSEO"))));
			assertEquals("$>610000001 DEMO MUSEO 1.00", ac.scannerCommand("$!").getValue("RESPONSE"));
			assertTrue(ack(ac.disconnect()));
			ac.bye();
		} finally {
			if (serial != null) serial.close();
			socat.destroy();
			// Waits for socat to exit before the test ends.
			socat.waitFor();
		}
	}

	@Test
	public void connectReadAndReport() throws Exception {
		AladdinClient ac = connected();
		try {
			// $CRDTO077 sets the value; the reply is a bare "$>" with no data.
			assertEquals("$>", ac.scannerCommand("$CRDTO077").getValue("RESPONSE"));
			assertTrue(ac.readConfig().getXMLValue("CONTENT").contains("<value code=\"RDTO\">077</value>"));
			// configReport runs as the assertion message, and getRC then gives that same reply,
			// whose report must hold the RDTO line with its command.
			assertTrue(ac.configReport().getValue("REPORT"), ac.getRC().getValue("REPORT").contains("): 077 [RDTO077]"));
			RemoteCommand notDefault = ac.notDefaultParams();
			assertEquals("Read timeout (x100 ms, 0 = none) [ReadTimeout]", notDefault.getValue("PARAMETER"));
			assertEquals("077", notDefault.getValue("CURRENTVALUE"));
			// Although RDTO now differs from its default, the modified list has no parameter after
			// a direct scanner command.
			assertNull(ac.modifiedParams().getValue("PARAMETER"));
			assertTrue(ack(ac.restoreDefault()));
			assertTrue(ac.readConfig().getXMLValue("CONTENT").contains("<value code=\"RDTO\">050</value>"));
			assertTrue(ack(ac.disconnect()));
		} finally {
			ac.restoreDefault();
			ac.bye();
		}
	}

	static String rdto(String device, String value) {
		// Replaces every RDTO value element, whatever digits it held, e.g. 050 becomes 066.
		return device.replaceAll("<value code=\"RDTO\">\\d*</value>", "<value code=\"RDTO\">" + value + "</value>");
	}

	@Test
	public void configurationFiles() throws Exception {
		AladdinClient ac = connected();
		try {
			// The device element read here, still at defaults, is the base of every file and
			// stream written below.
			String device = ac.readConfig().getXMLValue("device");
			File file = tmp.newFile("config.xml");
			Files.write(file.toPath(), (RemoteUtil.XML_START + "\n" + rdto(device, "066")).getBytes(StandardCharsets.UTF_8));
			assertTrue(ac.loadConfig(file.getPath()).getXMLValue("CONTENT").contains("<value code=\"RDTO\">066</value>"));
			// a file that can't be loaded ends the reply with a NACK too
			assertNotNull(ac.loadConfig(new File(tmp.getRoot(), "none.xml").getPath()).getValue("NACK"));
			// The failed load leaves the earlier 066 load as the modified value.
			assertEquals("066", ac.modifiedParams().getValue("CURRENTVALUE"));
			assertTrue(ack(ac.writeConfigFile(file.getPath())));
			assertEquals("$>066", readTimeout(ac));
			// writeConfigFile sends a file and writeConfig sends XML text; each write is checked
			// by reading RDTO back from the device.
			assertTrue(ack(ac.writeConfig(rdto(device, "055"))));
			assertEquals("$>055", readTimeout(ac));

			File saved = new File(tmp.getRoot(), "saved.xml");
			assertTrue(ack(send(ac, "<FILESAVECONFIG><FILENAME>" + saved + "</FILENAME><STREAM>" + device + "</STREAM></FILESAVECONFIG>")));
			// The stream sent was the device XML read before any change, so the saved file holds
			// the default 050.
			assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("<value code=\"RDTO\">050</value>"));

			// A local GreenMail SMTP server on a free port receives the mail; SENDCONFIG takes the
			// server and the sender from the sendMail preferences.
			GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
			smtp.start();
			AppPreference pref = AppPreference.get();
			String[] keys = { "sendMail.smtp", "sendMail.fromEmail" };
			// The old values are kept so the finally block can restore them, or remove the keys
			// that were unset.
			String[] old = { pref.getProperty(keys[0], null), pref.getProperty(keys[1], null) };
			try {
				pref.setProperty(keys[0], "127.0.0.1:" + smtp.getSmtp().getPort());
				pref.setProperty(keys[1], "remote@test.local");
				assertTrue(ack(send(ac, "<SENDCONFIG><EMAILADDRESS>to@test.local</EMAILADDRESS><SUBJECT>cfg</SUBJECT><MESSAGE>m</MESSAGE></SENDCONFIG>")));
				// SENDCONFIG is acknowledged first; a later reply reports COMPLETE, and the
				// mailbox is checked only after that.
				assertNotNull(next(ac).getValue("COMPLETE"));
				MimeMessage[] got = smtp.getReceivedMessages();
				assertEquals(1, got.length);
				assertEquals("cfg", got[0].getSubject());
			} finally {
				for (int i = 0; i < keys.length; i++) {
					if (old[i] == null) pref.removeProperty(keys[i]);
					else pref.setProperty(keys[i], old[i]);
				}
				smtp.stop();
			}
		} finally {
			ac.restoreDefault();
			ac.bye();
		}
	}

	@Test
	public void firmwareUpgradeAndForceConnection() throws Exception {
		StandInDevice linear = StandInDevice.start("-def", definition("DEMO LINEAR"), "-tcp", "0");
		File dir = tmp.newFolder();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice serial = null;
		try {
			AladdinClient ac = new AladdinClient();
			ac.init();
			String dfw = new File(getClass().getResource("/firmware/demo_linear_1.00.dfw").toURI()).getPath();
			RemoteCommand upgrade = ac.upgradeFirmwareFile(dfw, "APPLICATION", "ETHERNET:127.0.0.1:" + linear.getTcpPort(), "FALSE");
			assertEquals("FIRMWAREUPGRADE", upgrade.getCommandName());
			assertTrue(upgrade.getMessage(), ack(upgrade));
			assertFalse(linear.boot.data.isEmpty());

			// a device left in boot mode on a serial line is started into its application
			serial = StandInDevice.start("-def", definition("DEMO LINEAR"), "-serial", dir + "/dev");
			new HostFrame(Connection.get("RS232:" + dir + "/host:9600:N:8:1")).send(HostFrame.RESET_B);
			// A short value for this timeout keeps the forced connection from waiting long.
			ARes.setString("force_device_connectiom_delete_conf_timeout", "100");
			assertTrue(ack(send(ac, "<FORCECONNECTION><CONNECTION>" + dir + "/host</CONNECTION><DELETECONFIG>TRUE</DELETECONFIG></FORCECONNECTION>")));
			// FORCECONNECTION is acknowledged once at once and again when done; next reads the
			// second.
			assertTrue(ack(next(ac)));
			// The last boot command must be START_APP_AND_DELETE, as DELETECONFIG is TRUE.
			assertEquals("START_APP_AND_DELETE", serial.boot.commands.get(serial.boot.commands.size() - 1));
			ac.bye();
		} finally {
			linear.close();
			if (serial != null) serial.close();
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void terminalCcfHostFileAndProgressBar() throws Exception {
		AladdinClient ac = connected();
		try {
			// TERMINAL on: what the device sends, markup included, is streamed beside the replies
			String id = "<device name=\"DEMO MUSEO\" model=\"\" version=\"1.0\" sw_release=\"1.00\" sw_name=\"DEMO MUSEO 1.00\">";
			assertTrue(ack(send(ac, "<TERMINAL>ON<CONNECTION>" + line + "</CONNECTION></TERMINAL>")));
			assertTrue(ack(send(ac, "<SENDSCANNERCOMMAND>$+$!</SENDSCANNERCOMMAND>")));
			String streamed = "";
			RemoteCommand result = null;
			// TERMINAL messages and the command result can arrive in any order, so reading goes on
			// until the result has come and the stream holds the whole line.
			while (result == null || !streamed.contains(id)) {
				RemoteCommand rc = next(ac);
				if (rc.getCommandName().equals("TERMINAL")) streamed += rc.getValue("VALUE");
				else result = rc;
			}
			assertEquals(id, result.getValue("RESPONSE"));
			assertTrue(ack(send(ac, "<TERMINAL>OFF</TERMINAL>")));
			assertEquals("$>610000001 DEMO MUSEO 1.00", ac.scannerCommand("$!").getValue("RESPONSE"));

			File ccf = tmp.newFile("in.txt");
			// One command per line, with a comment after the semicolon.
			Files.write(ccf.toPath(), "$CRDTO044 ; read timeout\n".getBytes(StandardCharsets.UTF_8));
			assertTrue(ack(ac.writeCCF(ccf.getPath())));
			assertEquals("$>044", readTimeout(ac));
			File read = new File(tmp.getRoot(), "out.txt");
			assertTrue(ack(ac.readCCF(read.getPath())));
			byte[] bytes = Files.readAllBytes(read.toPath());
			assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("$CRDTO044"));
			RemoteCommand host = send(ac, "<HOSTFILEREAD><FILENAME>" + read + "</FILENAME></HOSTFILEREAD>");
			// HOSTFILEREAD returns the file's bytes Base64-encoded in BIN.
			assertArrayEquals(bytes, Base64.getDecoder().decode(host.getValue("BIN")));
			// a file outside the temp folder is not sent
			File outside = new File(System.getProperty("java.home"), "release");
			// The assertion makes sure the file exists, so the FILE ERROR below comes from where
			// the file is and not from its absence.
			assertTrue(outside.isFile());
			host = send(ac, "<HOSTFILEREAD><FILENAME>" + outside + "</FILENAME></HOSTFILEREAD>");
			assertEquals("FILE ERROR", host.getValue("MESSAGE"));

			// ON opens a monitor in this JVM, seen through ProgressUtil; a second ON is refused,
			// and OFF clears it.
			assertTrue(ack(ac.showprogessbar("ON")));
			assertNotNull(ProgressUtil.getLastMonitor());
			assertEquals("PROGRESS ALREADY SHOW", ac.showprogessbar("ON").getValue("MESSAGE"));
			assertTrue(ack(ac.showprogessbar("OFF")));
			assertNull(ProgressUtil.getLastMonitor());
		} finally {
			ac.restoreDefault();
			ac.bye();
		}
	}

	@Test
	public void readCcfOfAnOemScanEngine() throws Exception {
		StandInDevice oem = StandInDevice.start("-def", definition("DEMO OEM"), "-tcp", "0");
		AladdinClient ac = new AladdinClient();
		try {
			ac.init();
			assertEquals(Arrays.asList("DEMO OEM 1.00"), items(ac.searchonConnection("ETHERNET:127.0.0.1:" + oem.getTcpPort())));
			assertTrue(ack(ac.connect("DEMO OEM 1.00")));
			// A non-default beep tone gives the command file a line to list.
			assertEquals("$>", ac.scannerCommand("$CBPTN2").getValue("RESPONSE"));
			String before = ac.readConfig().getXMLValue("CONTENT");
			File read = new File(tmp.getRoot(), "oem.txt");
			assertTrue(ack(ac.readCCF(read.getPath())));
			// the items that differ from the defaults the engine's erase gives, and the engine as before
			String ccf = new String(Files.readAllBytes(read.toPath()), StandardCharsets.UTF_8);
			// A line is the command, padding, a semicolon and a tab before the described value;
			// beep enable, left at its default, is absent.
			assertTrue(ccf, ccf.contains("\n$CBPTN2  ;\tBeep tone: High\n"));
			assertFalse(ccf, ccf.contains("$CBPEN"));
			// Reading the command file must leave the engine's configuration as it was before.
			assertEquals(before, ac.readConfig().getXMLValue("CONTENT"));
			// with the engine gone, the read ends with a NACK
			oem.close();
			// With the engine closed, the configuration read replies with a NACK.
			assertNotNull(ac.readConfig().getValue("NACK"));
			ac.bye();
		} finally {
			oem.close();
		}
	}

	@Test
	public void setVisibleUnderJMainRemote() throws Exception {
		// A separate java.util.prefs user root keeps the child's preferences apart; this class's
		// main runs in the child on a free port.
		Process jmain = java("-Djava.util.prefs.userRoot=" + tmp.newFolder(), getClass().getName(), "" + freePort()).start();
		// Reads output until the child closes it, then allows up to three minutes for the exit.
		String out = new String(jmain.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(jmain.waitFor(3, TimeUnit.MINUTES));
		// Each value is followed by its ack and the window's visibility: after OFF the window is
		// hidden, after ON it is shown.
		assertTrue(out, out.contains("SETVISIBLE OFF true false ON true true"));
	}

	/** Child JVM: the Swing program started with "-remote:port"; a client hides and shows its main window. */
	public static void main(String[] a) throws Exception {
		// The -remote option with the port starts the remote server inside the Swing program.
		JMain.main(new String[] { "-remote:" + a[0], "-nologconsol" });
		waitForPort(Integer.parseInt(a[0]));
		AladdinClient ac = new AladdinClient();
		ac.init();
		String out = "SETVISIBLE";
		for (String v : new String[] { "OFF", "ON" }) {
			out += " " + v + " " + ack(send(ac, "<SETVISIBLE>" + v + "</SETVISIBLE>")) + " " + JFrameMain.jf.isVisible();
		}
		ac.bye();
		System.out.println(out);
		// Exits explicitly, since the Swing threads would otherwise keep the JVM running.
		System.exit(0);
	}
}
