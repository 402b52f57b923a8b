/*
 * Abstract base for a configurable device, built on a bindable Model so listeners get
 * DEVICE_STATUS_CHANGED events. It holds a Connection, which starts offline, a DeviceId and a
 * Configuration, and setId replaces the connection according to the id's connection line. The
 * sendReceive overloads forward to the connection and append each command and reply to mSynString
 * as a "<br>"-separated transcript. Writes build one command string through the subclass's
 * addParamCmd and hand it to writeParams. Reads batch parameter codes into chunks for the
 * subclass's readParams and map the space-separated reply back by position.
 */
package legacy.smart.hhr.device;

import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.frame.Frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionOffline;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Device extends Model {
    static Logger log = LogManager.getLogger(Device.class.getName());

    public static final String DEVICE_STATUS_CHANGED = "DEVICE_STATUS_CHANGED";
    public static final String DEVICE_MUSEO_SERVICE_M0DE = "DEVICE_MUSEO_SERVICE_M0DE";

    /**
     * isOffline tests the type of this field, so a device counts as offline until setId or
     * setConnection installs another connection.
     */
    private Connection connection = new ConnectionOffline();
    protected DeviceId deviceId;
    public Configuration conf;

    protected int maxNumParRead;
    /**
     * Any reply token containing this marker is skipped, which leaves that parameter's values
     * unchanged.
     */
    public static String PARAM_NOT_DEFINED = "____PARAM_NOT_DEFINED_____";

    // mSynString: contiene gli ultimi coamndi sincronizzati con il dispositivo
    protected String mSynString ="";
    private static int checkForConnectionTimeout = 500;

    /**
     * Both values are read once from ARes with defaults 10 and 5. Their product, 50 with the
     * defaults, is the timeout used by sendReceive(byte[], boolean).
     */
    protected static final long responseTryNumber =  ARes.getInt("device_response_try_number", 10);
    protected static final long responseTryTimeout =  ARes.getInt("device_response_try_timeout", 5);

    public Device() {
        maxNumParRead = ARes.getInt("maxNumParRead", 250);
        log.debug("maxNumParRead: " + maxNumParRead);
    }

	public void execMessage(Message message) throws Exception {
        getConnection().send(message.getCmd());
	}

    /**
     * Prints the command and the reply to standard output and appends both to the transcript.
     */
    public String sendReceive(String cmd) throws Exception {
        System.out.println(cmd);
        mSynString += cmd+"<br>";
        String out = getConnection().sendReceive(cmd);
        System.out.println(out);
        mSynString += out+"<br>";
        return out;
    }

    public byte[] sendReceive(byte[] cmd) throws Exception {
        return sendReceive(cmd, true);
    }

	public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
        return sendReceive(cmd, msecTimeout, true);
	}

	public byte[] sendReceive(byte[] cmd, boolean logging) throws Exception {
        if (logging) {
            String strCmd = HexUtil.toHexString(cmd);
	        log.debug("Sending: " + strCmd);
	 	    mSynString += strCmd+"<br>";
        }
       	// With the defaults this passes 10 × 5 = 50 as the timeout, whatever timeout the caller
       	// might have wanted.
       	long timeout = responseTryNumber*responseTryTimeout;
        byte[] out = getConnection().sendReceive(cmd, timeout);
        if (logging) {
            String strOut = HexUtil.toHexString(out);
		    log.debug("Received: " + strOut);
		    mSynString += strOut+"<br>";
        }
        return out;
    }

    public byte[] sendReceive(byte[] cmd, long msecTimeout, boolean logging) throws Exception {
        if (logging) {
            String strCmd = HexUtil.toHexString(cmd);
	        log.debug("Sending: " + strCmd);
	 	    mSynString += strCmd+"<br>";
        }
        byte[] out = getConnection().sendReceive(cmd, msecTimeout);
        // Only this overload guards against a null reply before hex-formatting it.
        if (logging && out!=null) {
            String strOut = HexUtil.toHexString(out);
		    log.debug("Received: " + strOut);
		    mSynString += strOut+"<br>";
        }
        return out;
    }

    public void send(String cmd) throws Exception {
        getConnection().send(cmd);
    }

    /**
     * Equality is by model name only, so two devices of the same model on different lines are
     * equal. hashCode matches this.
     */
    public boolean equals(Object object) {
        if (!(object instanceof Device)) return false;
        Device other = (Device) object;
        return other.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * deviceId must be set before this, equals, hashCode or getNameAndConn is called.
     */
    public String toString() {
        return this.deviceId.getModel();
    }

    /**
     * For model M this gives "M [OFFLINE]" when offline, or else "M [" plus the DETECTED_ON_LABEL
     * text and the line plus "]".
     */
    public String getNameAndConn() {
        String text = this.deviceId.getModel() + " ";
        String connectionLine = this.deviceId.getConnectionLine();
        if (connectionLine.equals("OFFLINE")) {
            text += "[" + connectionLine + "]";
        }
        else {
            text += "[" + LRes.getString("DETECTED_ON_LABEL") + " " + connectionLine + "]";
        }
        return text;
    }

    /**
     * Marks the line "OFFLINE" and re-resolves the connection through setId. It then does the same
     * for every sibling id whose device is not yet offline, and that check skips siblings already
     * offline.
     */
    public void setOffline() {
        getDeviceId().setConnectionLine("OFFLINE");
        setId(getDeviceId());
        Iterator it = getDeviceId().getDeviceIdSiblings().iterator();
        while (it.hasNext()) {
            DeviceId _deviceId = (DeviceId) it.next();
            if (! _deviceId.getDevice().isOffline()) _deviceId.getDevice().setOffline();
        }
    }

    public DeviceId getDeviceId() {
        return this.deviceId;
    }

    /**
     * The mpx and museo flags of the previous id carry over onto the new id before it replaces the
     * old one. If Connection.get throws, the old connection stays, but the status event still
     * fires.
     */
    public void setId(DeviceId id) {
        if (this.deviceId != null) {
            id.setMpx(deviceId.isMpx());
            id.setMuseo(deviceId.isMuseo());
        }
        this.deviceId = id;
        try {
            if (deviceId.isFRS()) {
                setConnection(Connection.get(id.getConnectionLine(), true));
            }
            else {
                setConnection(Connection.get(id.getConnectionLine(), false));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        firePropertyChange(DEVICE_STATUS_CHANGED, null, this);
    }

    public Connection getConnection() {
        return this.connection;
    }

    public boolean isOffline() {
        return this.getConnection() instanceof ConnectionOffline;
    }

    public boolean isJingleCapable() {
        return false;
    }

    /**
     * Closing is delegated to DeviceManagerList, and listeners are notified afterwards.
     */
    public void close() throws Exception {
        DeviceManagerList.get().closeConnection(this.getConnection());
        firePropertyChange(DEVICE_STATUS_CHANGED, null, this);
    }

    public void open() throws Exception {
        if (this.getConnection() != null) {
            this.getConnection().open();
            firePropertyChange(DEVICE_STATUS_CHANGED, null, this);
        }
    }

    public void clearMemoryMap() {}

    public void restoreDefaultParameterList(List pList) throws Exception {
        Iterator it = pList.iterator();
        while (it.hasNext()) {
            Parameter param = (Parameter) it.next();
                param.restoreDefault();
        }
    }

    /**
     * A null command string is turned into "" so writeParams always gets a non-null argument.
     */
    public void writeParameterList(List pList) throws Exception {
        String writeP = formatCmd(pList);
        if (writeP == null) writeP = "";
        writeParams(writeP);
    }
    
    /**
     * Only parameters that are both to write and sent to the device contribute. A pack adds its
     * pre-command, each enabled child's command, then its post-command, all joined by addParamCmd
     * in list order.
     */
    protected String formatCmd(List pList) throws Exception {
        String writeP = "";
        Iterator it = pList.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            Parameter param = (Parameter) o;
            if (param.isValueToWrite()) {
                if (param.isSendToDevice()) {
                    if (param instanceof PackParameter) {
                        PackParameter packParam = (PackParameter)o;
                        writeP = addParamCmd(packParam.getPreCmd(), writeP);
                        List list = packParam.getChildParameters();
                        Iterator itp = list.iterator();
                        while (itp.hasNext()) {
                            Parameter sp = (Parameter) itp.next();
                            if (sp.isEnableState()) {
                                writeP = addParamCmd(sp.getCmdValue(), writeP);
                            }
                        }
                        writeP = addParamCmd(packParam.getPostCmd(), writeP);
                    }
                    else {
                        writeP = addParamCmd(param.getCmdValue(), writeP);
                    }
                }
            }
        }
        return writeP;  
    }
    
    protected abstract String addParamCmd(String cmd, String writeP) throws Exception;

    protected abstract void writeParams(String paramsCodeList) throws Exception;

    public void readParameterList(List  pList) throws Exception {
        readParameterList(pList, true);
    }
    
    /**
     * A chunk is read once it holds more than maxNumParRead entries, so with the default 250 each
     * full chunk holds 251. A DriverLicense parameter gets its own separate read and is still
     * added to the chunk.
     */
    public void readParameterList(List  pList, boolean actualValueSet) throws Exception {
		// A failed chunk decrements countError and a good one resets it to 1000. The check sees
		// the value before the decrement, so the 1002nd failure in a row throws.
		int maxError = 1000; int countError = maxError;

        List trunkList = new ArrayList();

        Iterator it = pList.iterator();
        while (it.hasNext()) {
            Parameter p = (Parameter)it.next();
            if (p.getName().equalsIgnoreCase("DriverLicense")) {
                readParameterDriverLicense((ParameterDriverLicense)p, actualValueSet);
            }
            trunkList.add(p);
            if (trunkList.size() > maxNumParRead) {
                boolean ok = readParameterListTrunk(trunkList, actualValueSet);
                if (! ok) {
					if (countError-- < 0)
                        throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
				}
				else countError = maxError;
                trunkList = new ArrayList();    
            }
        }
        if (trunkList.size() > 0) {
            // The result of the last partial chunk is not checked.
            readParameterListTrunk(trunkList, actualValueSet);
        }
    }

    /**
     * Reads one code, followed by a space, and stores the whole reply as the read value. A blank
     * reply returns false and changes nothing.
     */
    protected boolean readParameterDriverLicense(ParameterDriverLicense paramDL, boolean actualValueSet) throws Exception {
        String readP = "";
        readP += paramDL.getCmdCode() + " ";
        if (readP.length() > 0) {
            String pV = readParams(readP);
            if (StringUtils.isBlank(pV)) return false;
            // Kept so the actual value can be put back after setReadValue.
            String actualValueOld = paramDL.getActualValue();
            paramDL.setReadValue(pV);
            if (! actualValueSet) { // allora l'actual dovrà essere quello vecchio!!!
                paramDL.setActualValue(actualValueOld);
            }
        }
        return true;
    }
    
    /**
     * Each child code of a pack is queued. A plain parameter is queued only if its code does not
     * start with "GC". Each queued code maps to its Parameter for the reply lookup.
     */
    protected boolean readParameterListTrunk(List pList, boolean actualValueSet) throws Exception {
        String readP = "";
        Map paramMapByCode = new HashMap();
        Iterator it = pList.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            Parameter param = (Parameter) o;
            if (param instanceof PackParameter) {
                PackParameter packParam = (PackParameter)o;
                List list = packParam.getChildParameters();
                Iterator itp = list.iterator();
                while (itp.hasNext()) {
                    Parameter sp = (Parameter) itp.next();
                    readP += sp.getCmdCode() + " ";
                    paramMapByCode.put(sp.getCmdCode(), sp);
                }
            }
            else {
                String cmCode = param.getCmdCode();
                if (! cmCode.startsWith("GC")) {
                    readP += param.getCmdCode() + " ";
                    paramMapByCode.put(param.getCmdCode(), param);
                }
            }
        }
        if (readP.length() > 0) {
            String pV = readParams(readP);
            if (StringUtils.isBlank(pV)) return false;
            // StringUtils.split ignores repeated spaces. Tokens pair with codes by position, so
            // "A1 B2 " with reply "5 7" sets A1 to 5 and B2 to 7. A value therefore cannot contain
            // a space, and the reply must not have more tokens than codes.
            String[] readParam = StringUtils.split(pV, " ");
            String[] readCmd = StringUtils.split(readP, " ");
            for (int i=0; i< readParam.length; i++) {
                String readValue = readParam[i];
                String readCode = readCmd[i];
                if (StringUtils.indexOf(readValue, PARAM_NOT_DEFINED) < 0) {
                    Parameter param = (Parameter)paramMapByCode.get(readCode);
                    String actualValueOld = param.getActualValue();
                    param.setReadValue(readValue);
                    if (! actualValueSet) { // allora l'actual dovrà essere quello vecchio!!!
                        param.setActualValue(actualValueOld);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gets the codes, each followed by a space, and must return their values separated by spaces
     * in the same order.
     */
    protected abstract String readParams(String paramsCodeList) throws Exception;
    
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setConfiguration(Configuration config) {
        this.conf = config;
    }

	public void readAllParams() throws Exception {

	}

    /**
     * Replaces the whole transcript, for example to clear it.
     */
    public void setTerminalStrings(String data) {
        mSynString = data;
    }
    
    public String getTerminalStrings() {
        return mSynString;
    }

    /**
     * These hooks do nothing here and are for subclasses to override.
     */
    public void readAllConfigFromDevice(Frame frame, JmProgressMonitor monitor) throws Exception{}
    
    public void readULEFromDevice(Frame frame, JmProgressMonitor monitor) throws Exception{}
    
    public void writeChangedConfigToDevice(Frame frame, JmProgressMonitor monitor, String arrCmds[]) throws Exception {}
    
    public void readCertificateFromDevice(String currentCommand, Frame frame, JmProgressMonitor monitor) throws Exception {}

}
