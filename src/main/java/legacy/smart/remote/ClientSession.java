/*
 * Holds per-client state: a device id list, the DeviceManager currently bound to the client and a
 * session id, all set from outside through plain accessors. disconnect is the only logic: it
 * unregisters the bound manager from the global DeviceManagerList and clears it.
 */
package legacy.smart.remote;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

public class ClientSession {
    /**
     * Raw list; its element type is not fixed here.
     */
    private List listDeviceId = new ArrayList();
    private DeviceManager deviceManager;
    private String sessionId;
    /**
     * @return Returns the listDeviceId.
     */
    public List getListDeviceId() {
        return listDeviceId;
    }
    /**
     * @param listDeviceId the listDeviceId to set.
     */
    public void setListDeviceId(List listDeviceId) {
        this.listDeviceId = listDeviceId;
    }
    /**
     * @return Returns the deviceManager.
     */
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }
    /**
     * @param deviceManager The deviceManager to set.
     */
    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
    /**
     * @return Returns the sessionId.
     */
    public String getSessionId() {
        return sessionId;
    }
    /**
     * @param sessionId the sessionId to set.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    /**
     * Returns true only when a manager was bound and has now been removed.
     */
    public boolean disconnect(){
        if(getDeviceManager()!=null){
            DeviceManagerList.get().removeDeviceManger(getDeviceManager());
            // Clearing the field means a second call finds nothing and returns false.
            setDeviceManager(null);
            return true;
        }
        return false;
    }
    
}
