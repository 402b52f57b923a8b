/*
 * Static helpers for reconnecting to devices: two yes/no prompts, a background search for the
 * currently selected device, and an abstract action that saves text to a file. connectAction asks
 * for a connection line ("*" means every known line) and probes each line whose COM port no online
 * manager already uses. It matches the returned ids against the selected device, then falls back
 * to asking sibling-less cradles for their identification. On success it rebinds device ids in the
 * shared DeviceManagerList and reads all parameters of the device and its siblings.
 */
package legacy.smart.swing.component;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.welcome.JSelectConnectionDialog;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

public class JDeviceCommon {

	/**
	 * True only for Yes; No or closing the dialog returns false.
	 */
	public static boolean connectLostQuestion() {
		String title = LRes.getString("CONNCETION_CHANGED_LABEL");
		int n = JOptionPane.showConfirmDialog(JUtil.getParent(), title, "", JOptionPane.YES_NO_OPTION);
		return n == JOptionPane.YES_OPTION;
	}

	public static boolean reconnectQuestion() {
		String title = LRes.getString("RECONNECTION_LABEL");
		int n = JOptionPane.showConfirmDialog(JUtil.getParent(), title, "", JOptionPane.YES_NO_OPTION);
		return n == JOptionPane.YES_OPTION;
	}

	public static void connectAction(final ActionEvent e) {

		SwingWorker worker = new SwingWorker() {
			public Object construct() {

				JSelectConnectionDialog cd = JSelectConnectionDialog.get(true);
				JUtil.locateOnScreenCenter(cd);
				cd.setConnectionLine("*");
				cd.setVisible(true);
				// Any return status other than 1 ends the worker without probing or changing any
				// device.
				if (cd.getReturnStatus() != 1)
					return null;

				String connectionLineSingolSelected = cd.getConnectionLine();
				// "*" is the wildcard choice, turned into null so the code below tries the full
				// list of candidate lines.
				if (connectionLineSingolSelected.equals("*"))
					connectionLineSingolSelected = null;

				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor((java.awt.Component) e.getSource(), true, false);
				try {

					DeviceManager deviceManagerSelected = DeviceManagerList.get().getDeviceManagerSelected();
					DeviceId deviceIdSelcted = deviceManagerSelected.getDeviceId();

					// Numbers only the lines actually probed, so the third probed line shows as
					// "3: <line>" even if earlier lines were skipped for a used port.
					int i = 1;
					List comUsed = new ArrayList();
					List<DeviceManager> craddleDeviceManager = new ArrayList<DeviceManager>();
					boolean siblingYetConnected = false;

					List lines = new ArrayList();
					List deviceFoundNotOk = new ArrayList();
					if (connectionLineSingolSelected != null) {
						lines.add(connectionLineSingolSelected);
					} else {
						// With no single line chosen, the candidates come from ConnectionLine,
						// seeded with the line saved in the preferences (null if none was saved).
						String oldConnectionLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
						lines.addAll(ConnectionLine.getConnectionLines(oldConnectionLine));
					}
					List deviceManagersList = DeviceManagerList.get().getDeviceManagerList();
					// Ports of online managers (port not "OFFLINE", any case) are marked used so
					// they are not probed again. Cradle managers without siblings are kept for the
					// fallback search.
					for (Iterator it = deviceManagersList.iterator(); it.hasNext();) {
						DeviceManager _deviceManager = (DeviceManager) it.next();
						String port = _deviceManager.getDevice().getDeviceId().getPortName();
						if (!port.equalsIgnoreCase("OFFLINE")) {
							comUsed.add(port);
							if (_deviceManager.getDeviceId().isCradle() && !_deviceManager.getDeviceId().hasSiblings()) {
								craddleDeviceManager.add(_deviceManager);
							}
						}
					}

					boolean deviceFound = false;
					// The search stops at the first match, when the user stops the monitor, or
					// when the lines run out.
					for (Iterator it = lines.iterator(); it.hasNext() && !deviceFound && !monitor.isStopped();) {
						String connectionLine = (String) it.next();
						String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
						if (comUsed.contains(com)) {
							continue;
						}
						monitor.setCurrent(i++  + ": " + connectionLine);
						List listDeviceId = Connection.searchDevice(connectionLine);
						if (listDeviceId.size() > 0) {
							// A port that answered is marked used whether or not it matched, so
							// later lines on the same COM port are skipped.
							comUsed.add(com);
							for (Iterator id = listDeviceId.iterator(); id.hasNext() && !deviceFound;) {
								DeviceId deviceId = (DeviceId) id.next();
								if (deviceIdSelcted.isSameDevice(deviceId)) {
									// On a match, the found id takes over the selected manager's
									// device and becomes its id. Each of its siblings is rebound
									// to its own manager when one exists, and otherwise dropped
									// from the selected id. Iterating a copy lets
									// removeDeviceSibling change the real list during the loop.
									deviceId.setDevice(deviceManagerSelected.getDevice());
									deviceManagerSelected.setDeviceId(deviceId);
									deviceFound = true;
									List ds = new ArrayList(deviceId.getDeviceIdSiblings());
									for (Iterator its = ds.iterator(); its.hasNext();) {
										DeviceId sibl = (DeviceId) its.next();
										DeviceManager dm = DeviceManagerList.get().getDeviceManager(sibl);
										if (dm != null) {
											sibl.setDevice(dm.getDevice());
											dm.setDeviceId(sibl);
										} else {
											deviceManagerSelected.getDeviceId().removeDeviceSibling(sibl);
										}
									}
								} else {
									// Non-matching ids are gathered once each so the warning can
									// name them.
									if (!deviceFoundNotOk.contains(deviceId)) {
										deviceFoundNotOk.add(deviceId);
									}
								}
							}
						}
					}

					if (!deviceFound) {
						// Fallback: each remembered cradle is asked for an identifier over its
						// existing connection. A matching id gets the cradle's line, is linked as
						// a sibling with the cradle's id in both directions, and becomes the
						// selected id. siblingYetConnected then skips the sibling parameter reads
						// below.
						for (Iterator it = craddleDeviceManager.iterator(); it.hasNext();) {
							DeviceManager dm = (DeviceManager) it.next();
							Connection conn = dm.getConnection();
							String identifier = Connection.readIdentificationOnCradle(conn);
							if (identifier != null) {
								DeviceId deviceId = new DeviceId(identifier);
								if (deviceIdSelcted.isSameDevice(deviceId)) {
									deviceId.setConnectionLine(conn.getConnectionLine());
									deviceId.addDeviceIdSibling(dm.getDeviceId());
									dm.getDeviceId().addDeviceIdSibling(deviceId);
									deviceManagerSelected.setDeviceId(deviceId);
									deviceFound = true;
									siblingYetConnected = true;
								}
							}
						}

					}

					// The search monitor is closed before any message dialog appears.
					ProgressUtil.stopMonitor(monitor);

					if (!deviceFound) {
						// For example, two other devices named A and B give
						// "<html>warning<br><br>other label:<br>A<br>B</html>".
						String text = "<html>";
						text += LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL");
						if (deviceFoundNotOk.size() > 0) {
							text += "<br><br>";
							text += LRes.getString("OTHER_DEVICE_FOUND_WARNING_LABEL");
							text += ":";
							for (Iterator it = deviceFoundNotOk.iterator(); it.hasNext();) {
								DeviceId elem = (DeviceId) it.next();
								text += "<br>" + elem.getName();
							}
						}
						text += "</html>";
						JOptionPane.showMessageDialog(JUtil.getParent(), text, ARes.getApplicationNameAndVersion(), JOptionPane.WARNING_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(JUtil.getParent(), LRes.getString("DEVICE_FOUND_LABEL") + ": " + deviceManagerSelected.getDeviceId().getName(), ARes.getApplicationNameAndVersion(), JOptionPane.INFORMATION_MESSAGE);
						// A second monitor covers the parameter reads; it replaces the first in
						// the variable, so the finally block stops this one.
						monitor = ProgressUtil.createModalProgressMonitor((java.awt.Component) e.getSource(), false, false);
						monitor.setCurrent(deviceManagerSelected.getDeviceId().getName() + ": " + LRes.getString("READ_ALL_DEVICE_PARAMETER"));
						deviceManagerSelected.readAllParam(false);
						DeviceId di = deviceManagerSelected.getDeviceId();
						if (!siblingYetConnected) {
							for (Iterator its = di.getDeviceIdSiblings().iterator(); its.hasNext();) {
								DeviceId sibl = (DeviceId) its.next();
								DeviceManager dm = DeviceManagerList.get().getDeviceManager(sibl);
								if (dm != null) {
									monitor.setCurrent(dm.getDeviceId().getName() + ": " + LRes.getString("READ_ALL_DEVICE_PARAMETER"));
									dm.readAllParam(false);
								}
							}
						}
						// Siblings without a manager are dropped after reading, again through a
						// copy so the removal does not disturb the iteration.
						List l = new ArrayList(di.getDeviceIdSiblings());
						for (Iterator its = l.iterator(); its.hasNext();) {
							DeviceId sibl = (DeviceId) its.next();
							DeviceManager dm = DeviceManagerList.get().getDeviceManager(sibl);
							if (dm == null) {
								di.removeDeviceSibling(sibl);
							}
						}
					}
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(x);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}


	/**
	 * Subclasses supply the text. The action asks for a save file filtered to "txt" and writes the
	 * whole text to it. A null file (no choice made) writes nothing, and any failure is shown
	 * through JException.
	 */
	public static abstract class ACT_TERMINAL_SAVE extends LResAction {
		public ACT_TERMINAL_SAVE() {
			super("ACT_TERMINAL_SAVE");
		}

		abstract public String getText();

		public void actionPerformed(ActionEvent e) {
			try {

				String[] exts = {"txt"};
				File f = JUtil.getFileSave(exts, LRes.getString("ACT_TERMINAL_SAVE.LABEL"), null);
				if (f != null) {
					String text = getText();
					FileUtil.writeEntireFile(f, text);
				}
			} catch (Exception x) {
				JException.showException(x);
			}
		}
	}


}
