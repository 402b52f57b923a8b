/*
 * Resets a device over a connection and returns the PID it reports, showing a modal progress
 * monitor meanwhile. resetMuseo switches an RS232 line to 115200 baud. It then sends echo frames
 * through a HostFrame and reads replies through a DeviceFrame until a reply carries a PID, 50
 * seconds pass, or the user stops the monitor. Once a PID arrives, it sends the start-application
 * frame. main runs this on COM1 and, if a PID came back, sends the service-mode exit command.
 */
package legacy.smart.swing.component;

import java.awt.Component;

import javax.swing.JFrame;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JResetMuseo {
	static Logger log = LogManager.getLogger(JResetMuseo.class.getName());
	public static String resetMuseo(Connection connection, Component parent) {
		JmProgressMonitor monitor = null;
		try {
			String pid = null;
			monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
			monitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));
			String serviceConnectionLine = connection.getConnectionLine();
			if (connection.isRS232()) {
				String newConLine = ConnectionLine.setSpeed(serviceConnectionLine, "115200");
				// The connection keeps the 115200 line after this method returns; this method does
				// not set the old line back.
				connection.setConnectionLine(newConLine);
			}
			HostFrame hf = new HostFrame(connection);
			DeviceFrame df = new DeviceFrame(connection);
			long timeS = System.currentTimeMillis();
			// poll the device with echo frames until it answers with its PID, the time runs out or the user stops
			while (System.currentTimeMillis() - timeS < 50000 && pid == null && !monitor.isStopped()) {
				log.debug("send " + new String(HostFrame.ECHO_B));
				hf.send(HostFrame.ECHO_B);
				Thread.sleep(2);
				byte[] b = df.receive();
				if (b.length > 0) {
					byte[] pidB = DeviceFrame.getPID(b);
					if (pidB != null) {
						// Only a reply from which DeviceFrame.getPID extracts bytes ends the loop;
						// empty replies and replies without a PID are ignored.
						pid = SmartUtil.bytesToHex(pidB);
					}
				}
				Thread.sleep(50);
			}
			if (pid != null) {
				byte[] b = HostFrame.START_APP_B;
				log.debug("send " + new String(HostFrame.START_APP_B));
				hf.send(HostFrame.START_APP_B);
				Thread.sleep(500);
			}
			ProgressUtil.stopMonitor(monitor);
			if (!monitor.isStopped()) {
				return pid;
			}
			return pid;
		} catch (Exception x) {
			// Errors are shown in a dialog and give null, the same result as a timeout or a user
			// stop.
			JException.showException(parent, x);
			ProgressUtil.stopMonitor(monitor);
			return null;
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
	}

	public static void main(String[] args) throws Exception {
		String defConnectionLine = "RS232:COM1:9600:N:8:1";
		Connection connection = Connection.get(defConnectionLine);
		String pid = resetMuseo(connection, new JFrame());
		if (pid != null) {
			connection.sendReceive(DeviceMuseo.serviceModeExtit);
		}
		System.out.println("pid: " + pid);
		System.exit(1);
	}
}
