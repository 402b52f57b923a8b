/*
 * Checks the $JW packet text that JingleProtocol builds. It then runs DownloadAudio over a socat
 * pty to a StandInDevice loaded from a MUSEO definition, sending a WAV whose header the device
 * rejects. Each call to go advances the download by one step, and the test calls it until it
 * returns error or end. The fields faseMessage, errorMessage and errorNum then tell which phase
 * failed and why.
 */
package legacy.smart.jingle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import legacy.smart.hhr.connection.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.PseudoTerminal;
import standin.StandInDevice;

/**
 * Audio download rules: the $JW packet layout and checksum, and a NAK reply ending the download
 * with its reason.
 */
public class DownloadAudioTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packetIsHexOfLengthIdTypePayloadAndChecksum() {
		// Arguments are type, id, buffer, offset and count, as the two expected strings show.
		JingleProtocol jp = new JingleProtocol();
		// 04 01 03: sum 8, checksum 0x10000 - 8
		assertEquals("$JW040103FFF8\r", new String(jp.formatMessageByte((byte) 3, (byte) 1, new byte[0], 0, 0), StandardCharsets.ISO_8859_1));
		// payload taken from the offset: 06 00 02 41 42, sum 0x8B
		assertEquals("$JW0600024142FF75\r", new String(jp.formatMessageByte((byte) 2, (byte) 0, "xAB".getBytes(), 1, 2), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void nakEndsTheDownloadWithItsReason() throws Exception {
		File dir = tmp.getRoot();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice device = null;
		Connection connection = null;
		try {
			device = StandInDevice.start("-def", "appdata/datalogic-aladdin/assets/data/ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml",
					"-serial", dir + "/dev");
			// a WAV whose RIFF tag is wrong: the device refuses it at the end packet
			byte[] wav = new byte[44 + 200];
			// Bytes 0 to 15 carry the wrong tag, an unset size field and "WAVEfmt "; the rest of
			// the header stays zero.
			System.arraycopy("RIFX....WAVEfmt ".getBytes(), 0, wav, 0, 16);
			// The data chunk tag at offset 36, the place a 44-byte header gives it.
			System.arraycopy("data".getBytes(), 0, wav, 36, 4);
			File file = tmp.newFile("bad.wav");
			Files.write(file.toPath(), wav);

			connection = Connection.get("RS232:" + dir + "/host:115200:N:8:1");
			// Museo mode is switched on to match the MUSEO device at the other end.
			connection.setMuseo(true);
			DownloadAudio da = new DownloadAudio(new JingleProtocol(), connection, "bad.wav", file);
			int ret;
			// Only error and end stop the loop; every other return value means go must be called
			// again.
			do {
				ret = da.go();
			} while (ret != DownloadAudio.error && ret != DownloadAudio.end);
			assertEquals(DownloadAudio.error, ret);
			// The failure is reported in the end-of-data phase, with the device's reason text and
			// number 2, and the device stores no audio file.
			assertEquals("End Send Wave Data", da.faseMessage);
			assertEquals("Invalid Wav File Header", da.errorMessage);
			assertEquals(2, da.errorNum);
			assertEquals(0, device.audio.files.size());
		} finally {
			if (connection != null) connection.close();
			if (device != null) device.close();
			socat.destroy();
			socat.waitFor();
		}
	}
}
