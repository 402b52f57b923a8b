/*
 * Keeps the application-wide list of registered DeviceManagers and the index of the selected one,
 * and relays their events as its own property changes. Adding a manager opens its device and
 * subscribes to its status (and, for Museo, service-mode) events; removing one closes its device
 * and shifts the selection index. closeConnection is where shared connections are released, once
 * no registered manager uses the same port.
 */
package legacy.smart.hhr.device;

import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;

public class DeviceManagerList extends Model{
	
	
	/**
	 * Created on the first get() and reused afterwards.
	 */
	private static DeviceManagerList deviceManagerList;
	
	private List deviceList=new ArrayList();
	
	/**
	 * Position of the selected manager in deviceList, -1 when none; getDeviceManagerSelected
	 * range-checks it.
	 */
	int indexSelected=0;
	
	public final static String DEVICEMANAGER_SELECTED="DEVICESELECTEDCHANGE";
	
	public final static String DEVICEMANAGER_ADDED="DEVICE_ADDED";
	
	public final static String DEVICEMANAGER_REMOVED="DEVICE_REMOVED";
	
	public static final String DEVICE_STATUS_CHANGED="DEVICE_STATUS_CHANGED";
	
	public static final String DEVICE_EDITOR_REQCLOSE="DEVICE_EDITOR_REQCLOSE";
	
	public static final String DEVICE_MUSEO_SERVICE_MODE="DEVICE_MUSEO_SERVICE_MODE";	
	
	private  DeviceManagerList(){}
	
	public static DeviceManagerList get(){
		if(deviceManagerList==null)
			deviceManagerList=new DeviceManagerList();
		
		return deviceManagerList;
	}
	
	/**
	 * A manager already in the list (by equals) is neither re-added nor reopened but is still
	 * selected; only a new insertion returns true. Status changes fired by open() happen before
	 * the relay listener is attached.
	 */
	public boolean addDeviceManager(final DeviceManager deviceManager){
		boolean newInsert=false;
		if(!getDeviceManagerList().contains(deviceManager)){	
			newInsert=true;
			getDeviceManagerList().add(deviceManager);
			deviceManager.open();
			firePropertyChange(DEVICEMANAGER_ADDED, null,deviceManager);
			deviceManager.addPropertyChangeListener(DeviceManager.PROPERTY_DEVICE_STATUS_CHANGE, new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					firePropertyChange(DEVICE_STATUS_CHANGED, null,deviceManager);
				}});
			
			
			if(deviceManager.isMuseo()){
				deviceManager.addPropertyChangeListener(DeviceManager.PROPERTY_DEVICE_MUSEO_SERVICE_MODE, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
						firePropertyChange(DEVICE_MUSEO_SERVICE_MODE, null,deviceManager);
					}});
			}
			
			
			
		}
		setDeviceManagerSelected(deviceManager);
		return newInsert;
	}

	public void requestClose(final DeviceManager deviceManager){
		firePropertyChange(DEVICE_EDITOR_REQCLOSE, null,deviceManager);		
	}
	
	
	/**
	 * Null is ignored. Port names are compared case-insensitively, so "COM3" and "com3" count as
	 * the same port and keep the connection open.
	 */
	public void closeConnection(Connection connectionToClose){
		
		if(connectionToClose==null)
			return;
		
		List deviceManagersList=getDeviceManagerList();
		String portToClose=ConnectionLine.getPortName(connectionToClose.getConnectionLine());
		boolean ok=true;
		Iterator it=deviceManagersList.iterator();
		while(it.hasNext()){
			DeviceManager deviceManagerActive=(DeviceManager)it.next();
			Connection connection=deviceManagerActive.getConnection();
			String port=ConnectionLine.getPortName(connection.getConnectionLine());
			if(port.equalsIgnoreCase(portToClose)){
				ok=false;
				break;
			}
		}
		if(ok){
			try {
				connectionToClose.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void removeDeviceManger(final DeviceManager deviceManager){
		// indexSelected follows the selected manager; removing that one clears the selection.
		int index=getDeviceManagerList().indexOf(deviceManager);
		// Example: with the selection at 2, removing index 0 moves it to 1, so it still points at
		// the same manager.
		if(index>=0){
			getDeviceManagerList().remove(deviceManager);
			deviceManager.close();
			firePropertyChange(DEVICEMANAGER_REMOVED, null,deviceManager);
			if(index<indexSelected)
				indexSelected--;
			else if(index==indexSelected)
				setDeviceManagerSelected(null);
		}
	}
	
	public DeviceManager getDeviceManagerSelected() {
		if(indexSelected>=0 && indexSelected<getDeviceManagerList().size()){
			return (DeviceManager)getDeviceManagerList().get(indexSelected);
		}
		return null;
	}
	
	/**
	 * The old value -2 never equals a real index or -1, so the event always fires; a manager not
	 * in the list leaves the selection unchanged and fires nothing.
	 */
	public void setDeviceManagerSelected(DeviceManager deviceManager) {
		
		if(deviceManager==null){
			indexSelected=-1;
			firePropertyChange(DEVICEMANAGER_SELECTED, -2, indexSelected);
		}
		else if(getDeviceManagerList().contains(deviceManager)){
			indexSelected=getDeviceManagerList().indexOf(deviceManager);
			firePropertyChange(DEVICEMANAGER_SELECTED, -2, indexSelected);
		}
	}
	
	public void refreshSelection() {
		firePropertyChange(DEVICEMANAGER_SELECTED, -2, indexSelected);
	}
	/**
	 * Returns the internal list itself, so changes made by callers affect this registry.
	 */
	public List getDeviceManagerList() {
		return deviceList;
	}

	/**
	 * Returns the first manager whose id matches on both device and connection, or null.
	 */
	public DeviceManager getDeviceManager(DeviceId deviceId){
		Iterator it=deviceList.iterator();
		while(it.hasNext()){
			DeviceManager dm=(DeviceManager)it.next();
			if(dm.getDeviceId().iSameDeviceAndConnection(deviceId)){
				return dm;
			}
		}
		return null;
	}
}
