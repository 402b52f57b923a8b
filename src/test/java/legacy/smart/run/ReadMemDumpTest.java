/*
 * Reads a memory dump from a StandInDevice over TCP and saves it to a temp file. It then runs
 * ReadMemDump.main on the shipped DEMO LINEAR definition and that file, with System.out captured.
 * The printout must show the device info, the checksum verdict, and the ReadTimeout value 077 both
 * by parameter name and by code.
 */
package legacy.smart.run;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInDevice;

/**
 * ReadMemDump on the shipped linear definition and a dump read from the stand-in's memory map.
 */
public class ReadMemDumpTest {

	static final String DEF = "appdata/datalogic-aladdin/assets/data/ConfigRepository/DEMO LINEAR_1.00/config_DEMO LINEAR_1.00.xml";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsDeviceInfoChecksumAndValues() throws Exception {
		// With TCP port 0 the device takes a free port, which is read back through getTcpPort.
		StandInDevice device = StandInDevice.start("-def", DEF, "-tcp", "0");
		StringBuilder reply = new StringBuilder();
		try (Socket s = new Socket("127.0.0.1", device.getTcpPort())) {
			s.getOutputStream().write("$+RT077$-\r$+ZZ0$-\r".getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = s.getInputStream();
			// Reads one byte at a time up to the first carriage return, which is not stored, so
			// the reply holds only the answer to the first command.
			for (int b; (b = in.read()) != '\r';) reply.append((char) b);
		} finally {
			device.close();
		}
		File dump = tmp.newFile("dump.txt");
		// Drops the first five and the last two characters of the reply and saves the rest.
		// ISO-8859-1 turns each char back into one byte.
		Files.write(dump.toPath(), reply.substring(5, reply.length() - 2).getBytes(StandardCharsets.ISO_8859_1));

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// ReadMemDump prints its results to System.out, so a buffer is swapped in; the finally
		// block puts the real stream back even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			ReadMemDump.main(new String[] { DEF, dump.getPath() });
		} finally {
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("name:DEMO LINEAR releaseSW:1.00"));
		assertTrue(text, text.contains("Checksum corretto"));
		assertTrue(text, text.contains("ReadTimeout:077\n"));
		assertTrue(text, text.contains("RT:077\n"));
	}
}
