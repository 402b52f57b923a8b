/*
 * Drives FORCECONNECTION from start to end. PseudoTerminal pairs two pty links in a temp dir, a
 * StandInDevice built from the DEMO LINEAR definition answers on one link, and the command talks
 * through the other. Each round first sends a reset frame with HostFrame. run then builds the
 * command document, starts its task and polls the reply, and the last command in the device's boot
 * log must match the DELETECONFIG flag.
 */
package legacy.smart.remote.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.util.ARes;

import org.junit.Test;

import standin.PseudoTerminal;
import standin.StandInDevice;

/**
 * FORCECONNECTION: a device in boot mode (on a socat pty) answers the echo with its PID and is
 * sent into the application, keeping or erasing its configuration.
 */
public class ForceDeviceConnectionCommandTest {

	private static String run(String port, boolean delete) throws Exception {
		// The boolean is joined into the XML by string concatenation, so DELETECONFIG holds the
		// text true or false.
		RemoteCommand rc = RemoteUtil.getCommand("<ALADDIN><FORCECONNECTION><CONNECTION>" + port
				+ "</CONNECTION><DELETECONFIG>" + delete + "</DELETECONFIG></FORCECONNECTION></ALADDIN>");
		StringWriter reply = new StringWriter();
		rc.setIO(null, new PrintWriter(reply));
		rc.startTask(null);
		// the reply is written when the task ends
		for (int i = 0; i < 600 && !reply.toString().contains("</FORCECONNECTION>"); i++) Thread.sleep(100);
		return reply.toString();
	}

	@Test
	public void startApplicationWithAndWithoutErase() throws Exception {
		// Both device timeouts under these ARes keys are lowered to 100 before any command runs.
		ARes.setString("force_device_connectiom_rs232_timeout", "100");
		ARes.setString("force_device_connectiom_delete_conf_timeout", "100");
		File dir = Files.createTempDirectory("pty").toFile();
		Process socat = PseudoTerminal.pair(dir);
		StandInDevice device = StandInDevice.start("-def", ConfigRepository.get().getDeviceByNameAndSwRelease("DEMO LINEAR", "1.00").getXml(),
				"-serial", dir + "/dev");
		try {
			String port = dir + "/host";
			for (boolean delete : new boolean[] { false, true }) {
				// the device is reset into boot mode
				new HostFrame(Connection.get("RS232:" + port + ":9600:N:8:1")).send(HostFrame.RESET_B);
				assertTrue(run(port, delete).contains("<ACK/>"));
				// Only the last logged boot command is checked, so the false round expects
				// START_APP and the true round START_APP_AND_DELETE, even though the log still
				// holds the earlier entry.
				assertEquals(delete ? "START_APP_AND_DELETE" : "START_APP", device.boot.commands.get(device.boot.commands.size() - 1));
			}
		} finally {
			device.close();
			socat.destroy();
			socat.waitFor();
		}
	}
}
