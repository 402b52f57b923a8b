/*
 * Keeps one shared list of detected DeviceIds, created lazily by get(), plus the index of the
 * selected one. Each add, remove, clear and selection fires a named property change through the
 * JGoodies Model base class. clear sets the index to -1; getDeviceIdSelected returns null only
 * when the list is empty.
 */
package legacy.smart.swing.welcome;

import com.jgoodies.binding.beans.Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.swing.util.AppPreference;

public class WelcomeDeviceList extends Model{

	private static WelcomeDeviceList deviceListManager;
	private List deviceIdList = new ArrayList();
	
	//to point to Device Id Selected
	int indexSelected = 0;
	
	public static final String DEVICEID_SELECTED = "DEVICESELECTEDCHANGE";
	public static final String DEVICEID_ADDED = "DEVICE_ADDED";
	public static final String DEVICEID_REMOVED = "DEVICE_REMOVED";
	public static final String LIST_CLEAR="LIST_CLEAR";
	
	private WelcomeDeviceList(){
		
	}
	
	public static WelcomeDeviceList get(){
		if(deviceListManager==null){
			deviceListManager=new WelcomeDeviceList();
		}
		return deviceListManager;
	}
	
	/**
	 * Equal devices are not added twice, but the device is selected either way.
	 */
	public void addDeviceId(DeviceId deviceId){
		if(!deviceIdList.contains(deviceId)){
			deviceIdList.add(deviceId);
			this.firePropertyChange(DEVICEID_ADDED, null, deviceId);
		}
		setDeviceIdSelected(deviceId);
	}
	

	public void addAllDevice(List _deviceIdList){
		Iterator it = _deviceIdList.iterator();
		while (it.hasNext()) {
			DeviceId deviceId = (DeviceId) it.next();
			addDeviceId(deviceId);
		}
	}

	
	public void removeDevice(DeviceId deviceId){
		if(deviceIdList.contains(deviceId)){
			deviceIdList.remove(deviceId);
			this.firePropertyChange(DEVICEID_REMOVED, null, deviceId);
			// Only clamps an index that now points past the end. For example, with three devices
			// and index 2, removing one gives index 1. An emptied list keeps its old index.
			if(indexSelected >= deviceIdList.size() && deviceIdList.size() > 0){
				indexSelected = deviceIdList.size() - 1;
				// An old value of -2 differs from any real index, so the property-change support
				// always delivers the event.
				this.firePropertyChange(DEVICEID_SELECTED, -2, indexSelected);
			}
		}
	}

	public void clear(){
		Iterator it = deviceIdList.iterator();
		while (it.hasNext()) {
			DeviceId deviceId = (DeviceId) it.next();
			this.firePropertyChange(DEVICEID_REMOVED, null, deviceId);
		}
		deviceIdList.clear();
		HHRSerialUtility.clearPortList();
		// -1 marks "nothing selected"; this is harmless because getDeviceIdSelected checks for an
		// empty list first.
		indexSelected = -1;
		this.firePropertyChange(DEVICEID_SELECTED, -2, indexSelected);
		this.firePropertyChange(LIST_CLEAR, -1, -2);
	}
	
	public DeviceId getDeviceIdSelected(){
		if(deviceIdList.size()>0)
			return (DeviceId) deviceIdList.get(indexSelected);
		else
			return null;
	}
	
	/**
	 * Replaces the whole list with this single device and selects it.
	 */
	public void setDeviceId(DeviceId deviceId){
		clear();
		addDeviceId(deviceId);
	}
	
	public void setDeviceIdSelected(DeviceId deviceId){
		// Devices not in the list are ignored. For online devices, the connection line is saved to
		// preferences before the index changes.
		if(deviceIdList.contains(deviceId)){
			//cause DeviceId offline can't have any connection line prop..
			if(!deviceId.isOffline()){
				AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, deviceId.getConnectionLine());
			}		
			indexSelected = deviceIdList.indexOf(deviceId);
			this.firePropertyChange(DEVICEID_SELECTED, -2, indexSelected);
		}
	}
	
	public static void main(String[] args) {
	}


	/**
	 * Returns the live internal list, so changes made through it fire no events.
	 */
	public List getDeviceIdList() {
		return deviceIdList;
	}

}
