/*
 * Terminal panel whose connection comes from a DeviceManager rather than from setConnection. The
 * constructor reads the manager's connection and attaches logListener. It also registers listeners
 * that re-attach logListener on status changes and detach it on close. removeLog and setLog always
 * ask the manager for its current connection, so the listener follows whichever connection the
 * manager holds.
 */
package legacy.smart.swing.component.terminal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;

/**
 * La connection e` presa da deviceManager.
 * Quando cambia il deviceManager azzera e reinizializza
 */
@SuppressWarnings("java:S3011")
public class JPanelTerminalDevice extends JPanelTerminalAbstract {

	private DeviceManager deviceManager;

	/**
	 * Costruttore
	 */
	public JPanelTerminalDevice(DeviceManager deviceManager) throws IOException {
		super(deviceManager.isMuseo());
		this.deviceManager = deviceManager;

		connection = deviceManager.getConnection();
		deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_STATUS_CHANGE", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				removeLog();
				setLog();
			}
		});
		deviceManager.addPropertyChangeListener("PROPERTY_DEVICE_CLOSE", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				removeLog();
			}
		});
		setLog();

	}


	/**
	 * Detaches from the manager's current connection, not from the connection field, which is
	 * assigned only once in the constructor.
	 */
	@Override
	public void removeLog() {
		Connection connection = deviceManager.getConnection();
		connection.removeLogListener(logListener);
	}//end removeLog

	/**
	 * Unlike the base class, this does not call suspendLog(false).
	 */
	@Override
	public void setLog() {
		Connection connection = deviceManager.getConnection();
		connection.addLogListener(logListener);
	}


}//end JPanelTerminalDevice
