/*
 * Wraps one Device together with the Configuration parsed from its XML and carries every read,
 * write and message exchange between the configuration's parameters and that device. Online,
 * parameter lists pass through conf.filterParameterList before reaching the device; offline,
 * values are only copied locally between actual and device values. Device status events are
 * re-fired as PROPERTY_DEVICE_STATUS_CHANGE so that DeviceManagerList and other listeners can
 * follow the device. The constructor opens the device and parses the configuration, and
 * readConfiguration must run before a test slot exists, as getDeviceManager shows. A write or
 * message that changes an interface parameter takes the device offline and hands its connection to
 * DeviceManagerList to close. A text report of enabled, non-default parameters can also be built.
 */
package legacy.smart.hhr.device;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceOemScanEngine;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.MultiParameter;
import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.TestSlot;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterADV;
import legacy.smart.hhr.configuration.parametertype.ParameterADVMuseo;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ARes;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.MTime;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceManager extends Model {

	static Logger log = LogManager.getLogger(DeviceManager.class.getName());

	public static final String PROPERTY_DEVICE_STATUS_CHANGE = "PROPERTY_DEVICE_STATUS_CHANGE";
	
	public static final String PROPERTY_DEVICE_CLOSE = "PROPERTY_DEVICE_CLOSE";
	
	/**
	 * Registered only for DeviceMuseo devices; DeviceManagerList re-fires it under its own
	 * constant with the same text.
	 */
	public static final String PROPERTY_DEVICE_MUSEO_SERVICE_MODE = "DEVICE_MUSEO_SERVICE_MODE";

	private Device device;

	private String xml;

	/**
	 * Parsed from xml in the constructor and replaceable through setConfVS; stays null if opening
	 * the device or parsing throws, because the constructor only prints the exception.
	 */
	private Configuration conf;

	/**
	 * Created by readConfiguration; null until that has run.
	 */
	private TestSlot testSlot;
	
	/**
	 * Kept so that setDevice can detach it from the previous device before attaching it to the new
	 * one; it is created once and reused across devices.
	 */
	PropertyChangeListener deviceStatusListener;
	
	/**
	 * Steps run in order: setDevice attaches the status listener, the device is opened, the
	 * service-mode relay is added for Museo devices, and the XML is parsed last, so an exception
	 * in an earlier step also leaves conf unset.
	 */
	public DeviceManager( Device _device, String _xml){
		super();
		this.setDevice(_device);
		xml=_xml;
		try {
			_device.open();
			device.addPropertyChangeListener("DEVICE_STATUS_CHANGED", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
				}});
			
			if(isMuseo()){
				device.addPropertyChangeListener("DEVICE_MUSEO_SERVICE_M0DE", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						firePropertyChange(PROPERTY_DEVICE_MUSEO_SERVICE_MODE, null,this);
					}});
			}
			
			
			conf=ConfigurationFactory.elabConfig(xml);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null device throws NullPointerException when the listener is added.
	 */
	public void setDevice(Device _device){
		if(device!=null && deviceStatusListener!=null){
			device.removePropertyChangeListener(deviceStatusListener);
		}
		if(deviceStatusListener==null){
			deviceStatusListener= new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					firePropertyChange(DeviceManager.PROPERTY_DEVICE_STATUS_CHANGE, null,this);
				}};
		}
		device=_device;
		device.addPropertyChangeListener("DEVICE_STATUS_CHANGED", deviceStatusListener);
		
	}

	/**
	 * Call after construction and before getTestSlot; it hands conf to the device and builds the
	 * TestSlot from it.
	 */
	public void readConfiguration() throws Exception {

		device.setConfiguration(conf);

		testSlot = new TestSlot(conf);
	}

	public TestSlot getTestSlot() {

		return testSlot;
	}

	/**
	 * When online, it writes the filtered list and goes offline afterwards if an interface
	 * parameter was pending. It then either sleeps and reads the same filtered list back
	 * (writeReadBack set and still online), or copies each SimpleParameter's actual value into its
	 * device value and runs a full readBack if any of them asks for it. Offline, pList2 stays
	 * empty and only the local copy happens.
	 */
	public void writeParameterList(List pList) throws Exception {

		List pList2 = new ArrayList();
		
		if (!device.isOffline()) {
			// Evaluated before the write, and setOffline is deferred until after it, so the new
			// settings are sent over the connection that is about to be closed.
			boolean connChange = isConnectionChange(pList);

			pList2 = conf.filterParameterList(pList);
			device.writeParameterList(pList2);
			
			if(connChange)
				setOffline();
		}
		
		boolean writeReadBack=ARes.getBoolean("writeReadBack");
		
		boolean readBack=false;
		if(!device.isOffline() && writeReadBack){
			// Pause in milliseconds before reading back; 1250 is the fallback passed to ARes.
			int readSleep=ARes.getInt("readSleep",1250);
			log.debug("readSleep: "+readSleep);
			Thread.sleep(readSleep);
			readParameterList(pList2);
		}else{
			
			Iterator it=pList.iterator();
			while(it.hasNext()){
				Object o=it.next();
				if(o instanceof SimpleParameter){
					SimpleParameter param=(SimpleParameter)o;
						param.setDeviceValue(param.getActualValue());	
					if(param.isReadBack()){
						readBack=true;
					}
				}
			}
		}
		if(readBack){
			readBack();
		}
		
		
	}
	
	/**
	 * Returns false as soon as any configured parameter still has a value waiting to be written;
	 * an empty parameter list yields true.
	 */
	public boolean isOkToClose(){
		List pList = conf.getParameterList();
		List pList2 = conf.filterParameterList(pList);
		Iterator it=pList.iterator();
		while(it.hasNext()){
			Object o=it.next();
			Parameter param=(Parameter)o;
			if(param.isValueToWrite()){
				return false;
			}
		}
		return true;
	}

	/**
	 * A message counts as a connection change, while online, when a parameter it resets to default
	 * is an interface parameter whose device value is not default, or when one of its explicit set
	 * values targets an interface parameter with a different device value.
	 */
	public boolean isConnectionChangeOnMessage(Message message) {

		List pList = getParameterMessage(message);
		
		if(isOffline())
			return false;
		
		boolean ret = false;
		Iterator it = pList.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			
			
			if(!(o instanceof Parameter))
					continue;
			
			Parameter p = (Parameter) o;
			
			if (p.isInterfaceParam() && p.isDeviceValueNotDefault()) {
				ret = true;
				break;
			}
		}
		
		//controllo se vado a settare un valore di communication su un parametro
		if(!ret){
			Map setValueMap=message.getParameterSetValueMap();
			Iterator it1=setValueMap.keySet().iterator();
			while(it1.hasNext()){
				String name=(String)it1.next();
				String value=(String)setValueMap.get(name);
				Parameter param=conf.getParameterByName(name);
				// A set value equal to the current device value leaves the connection as it is.
				if(!param.isInterfaceParam() || param. getDeviceValue().equals(value))
					continue;
				
				ret=true;
				break;
			}
			
		}
		
		return ret;
	}

	public boolean isConnectionChange() {
		return isConnectionChange(conf.getParameterList());
	}

	public boolean isConnectionChange(Page page) {
		return isConnectionChange(page.getContents());
	}

	/**
	 * Offline and Museo devices never report a change, so a Museo write never takes the device
	 * offline through writeParameterList.
	 */
	public boolean isConnectionChange(List pList) {

		if(isOffline())
			return false;
		
		if(isMuseo())
			return false;
		
		
		boolean ret = false;
		Iterator it = pList.iterator();
		while (it.hasNext()) {
			Object o = it.next();

			if(!(o instanceof Parameter))
					continue;
			
			Parameter p = (Parameter) o;
			
			if (p.isValueToWrite()
					&& p.isInterfaceParam()) {

				ret = true;
				break;
			}
		}
		return ret;
	}

	public void writeAllParam() throws Exception {
		List pList = conf.getParameterList();
		writeParameterList(pList);
	}

	public void writePage(Page page) throws Exception {
		List pList = page.getContents();

		writeParameterList(pList);
	}

	public void writeVSParameter(SimpleParameter parameter) throws Exception {
		List pList = new ArrayList();
		pList.add(parameter);
		writeParameterList(pList);
	}

	public void readParameterList(List pList) throws Exception {
		readParameterList(pList,true);
	}

	/**
	 * supendTest is raised for the whole read and cleared in finally even if the device read
	 * throws. Offline, nothing is read: each SimpleParameter's actual value is reset to its last
	 * known device value.
	 */
	public void readParameterList(List pList,boolean actualValueSet) throws Exception {
		try{
			conf.supendTest = true;
			if (!device.isOffline()) {
				List pList2 = conf.filterParameterList(pList);
				device.readParameterList(pList2,actualValueSet);
	
			} else {
	
				Iterator it = pList.iterator();
				while (it.hasNext()) {
					Object o=it.next();
					if(o instanceof SimpleParameter){
						SimpleParameter param=(SimpleParameter)o;
						param.setActualValue(param.getDeviceValue());
					}
				}
			}
		}finally {
			conf.supendTest = false;
		}

	}

	public void readPage(Page page) throws Exception {
		List pList = page.getContents();
		readParameterList(pList);

	}

	public void readAllParam() throws Exception {
		readAllParam(true);
	}
	
	public void readAllParam(boolean actualValueSet) throws Exception {
		device.clearMemoryMap();
		List pList = conf.getParameterList();
		readParameterList(pList,actualValueSet);
	}

	public void readParamValue(Parameter param) throws Exception {
		List pList = new ArrayList();
		pList.add(param);
		readParameterList(pList);

	}

	public void readParamValueByName(String name) throws Exception {
		Parameter param = conf.getParameterByName(name);
		readParamValue(param);
	}

	public void readCommandParameter() throws Exception {
		// Reads a copy of the parameters of type 5; readBack calls this right after
		// device.readAllParams.
		List list = new ArrayList(conf.getParameterListByParamType(5));
		readParameterList(list);
	}

	// il parametro messagges name puo' essere * o I che contiene una parte dei
	// comandi
	private List getParameterMessage(Message message) {

		// '*' adds every parameter and stops scanning further names, 'I' adds all interface
		// parameters and keeps scanning, and any other name adds that single parameter; excluded
		// names are then removed. Example: names ["*"] with exclude ["X"] give every parameter
		// except X.
		List paramsName = message.getParameterSetDeafultNames();

		List pList = new ArrayList();

		Iterator it = paramsName.iterator();
		while (it.hasNext()) {
			String paramName = (String) it.next();

			if (paramName.equals("*")) {
				pList.addAll(conf.getParameterList());
				break;
			}

			if (paramName.equals("I")) {

				// getInterfaseCommand
				List list = conf.getParameterList();
				Iterator it2 = list.iterator();
				while (it2.hasNext()) {
					Parameter elem = (Parameter) it2.next();
					if (elem.isInterfaceParam())
						pList.add(elem);
				}
				continue;
			}

			Parameter param = conf.getParameterByName(paramName);
			pList.add(param);
		}

		List paramsNameExclude = message.getExludeParameterSetDefaultNamesList();
		it= paramsNameExclude.iterator();
		while (it.hasNext()) {
			String paramName = (String) it.next();
			Parameter param = conf.getParameterByName(paramName);
			pList.remove(param);
		}
		
		
		
		
		return pList;
	}

	/**
	 * An unknown message name is ignored without error.
	 */
	public void execMessage(String messageName) throws Exception {
		Message message = conf.getMessage(messageName);
		if (message != null) {
			execMessage(message);
		}

	}

	/**
	 * The connection-change check runs before sending. The affected parameters are restored to
	 * defaults on the device model even when offline, and explicit set values overwrite both
	 * actual and device values. An optional readBack follows, and only then is the device taken
	 * offline. If anything throws, supendTest is still cleared but the final timing mark is
	 * skipped.
	 */
	public void execMessage(Message message) throws Exception {
		
		MTime.resetmTime();
		
		conf.supendTest = true;

		try {

			boolean connChange = isConnectionChangeOnMessage(message);

			if (!device.isOffline()) {

				MTime.mTime("start rx tx");
				device.execMessage(message);
				MTime.mTime("end rx tx");

			}

			// riallinea ai valori di default i parametri interessati dal
			// messaggio, compreso * e I.
			List pList = getParameterMessage(message);

			List pList2 = conf.filterParameterList(pList);
			device.restoreDefaultParameterList(pList2);

			Map setValueMap=message.getParameterSetValueMap();
			
			Iterator it=setValueMap.keySet().iterator();
			while(it.hasNext()){
				String name=(String) it.next();
				String value=(String) setValueMap.get(name);
				Parameter param=conf.getParameterByName(name);
				param.setActualValue(value);
				param.setDeviceValue(value);
			}
				
			
			
			if (message.isReadBack()) {
				readBack();
			}
			
			if(connChange)
				setOffline();

		} finally {
			conf.supendTest = false;
		}

		MTime.mTime("end execMessage");
	}

	public Device getDevice() {
		return device;
	}

	public void readBack() throws Exception {
		device.readAllParams();
		readCommandParameter();
	}

	/**
	 * The connection is fetched before the device is marked offline and is then handed to
	 * DeviceManagerList, which closes it only if no registered manager uses the same port.
	 */
	public void setOffline(){
		
		Connection connection=getConnection();
		getDevice().setOffline();
		DeviceManagerList.get().closeConnection(connection);
	}
	
	public DeviceId getDeviceId() {
		return device.getDeviceId();
	}

	/**
	 * Copies the current id's XML onto the new id before installing it, then reopens the device.
	 */
	public void setDeviceId(DeviceId deviceId) {
		deviceId.setXml(getDeviceId().getXml());
		device.setId(deviceId);
		open();
	}

	/**
	 * Errors are printed rather than thrown and skip the remaining steps, including the close
	 * events.
	 */
	public void close() {
		try {
			device.close();
			//rimuovo sia i device siblings del device manager che i device siblings del device
			List l=new ArrayList(getDeviceId().getDeviceIdSiblings());
			
			// Iterates a copy, so the original sibling list may change while the siblings are
			// cleared.
			Iterator it=l.iterator();
			while(it.hasNext()){
				DeviceId elem=(DeviceId)it.next();
				elem.clearDeviceSiblings();
			}
			getDeviceId().clearDeviceSiblings();
			firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
			firePropertyChange(PROPERTY_DEVICE_CLOSE, null,this);
			
			conf.resetListUleParameter();
	
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void open() {
		try {
			device.open();
			firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void propertyDeviceStatusChange(){
		firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null,this);
	}
	
	public boolean isOffline() {
		return device.isOffline();
	}

	/**
	 * Decided only by whether the configuration defines a parameter with this code.
	 */
	public boolean isJingleCapable(){
		return conf.getParameterByCode("AUEN")!=null;
	}
	
	public boolean isRGBCapable(){
		if (conf.getParameterByCode("RBGE") != null
				|| conf.getParameterByCode("RBSE") != null)
			return true;
		else
			return false;

	}

	public Connection getConnection() {
		return device.getConnection();
	}
	
	/**
	 * For Museo devices, conf.ule is refreshed from the device on every call.
	 */
	public Configuration getConf(){
		if(isMuseo()){
			conf.ule=getUle();
		}
		return conf;
	}


	public boolean isMuseo2D(){
		return isMuseo() && conf.museo2D;
	}
	
	public String getXml() {
		return getDeviceId().getXml();
	}

	public String getXmlRW() {
		return getDeviceId().getXmlRW();
	}
	
	public void setXmlRW(String xml) {
		getDeviceId().setXmlRW(xml);
		propertyDeviceStatusChange();
	}
	
	public void setConfVS(Configuration confVS) {
		this.conf=confVS;
	}

	/**
	 * Every PageManager handed out by getPageManager stays here so that setParameterSelected can
	 * reach all of them; entries are never removed.
	 */
	private List pageManagerList=new ArrayList();
	
	public PageManager getPageManager(Page rootPage){
		PageManager pg=new PageManager(rootPage,this);
		pageManagerList.add(pg);
		return pg;
	}
	
	public void setParameterSelected(Parameter param){
		Iterator it=pageManagerList.iterator();
		while(it.hasNext()){
			PageManager pg=(PageManager)it.next();
			pg.setParameterSelected(param);
		}
	}

	/**
	 * Full setup: open the line, read the identification, bind a DeviceId to the line, take its
	 * XML and Device, build the manager, then readConfiguration and readAllParam. The result is
	 * not added to DeviceManagerList here.
	 */
	public static DeviceManager getDeviceManager(String connectionLine) throws Exception{
		
		Connection connection=Connection.get(connectionLine);
		
		String id=Connection.readIdentification(connection);
		
		DeviceId deviceId=new DeviceId(id);
		deviceId.setConnectionLine(connectionLine);
		
		String xml=deviceId.getXml();
		
		Device device=deviceId.getDevice();
		
		DeviceManager vsdm=new legacy.smart.hhr.device.DeviceManager(device,xml);
		
		vsdm.readConfiguration();
		vsdm.readAllParam();
		
		return vsdm;
	}

	/**
	 * True only for a USB connection to a non-linear device; viewImage2D drops the USB condition.
	 */
	public boolean terminal2D(){
		boolean ok=getConnection().isUSB()&&
				!getDeviceId().isLinear();
		return ok;
	}

	public boolean viewImage2D(){
		boolean ok=
				!getDeviceId().isLinear();
		return ok;
	}
	
	public String toString(){
		return getDeviceId().getNameAndConnection();
	}
	
	/**
	 * Short date style of the default locale, shared by all instances.
	 */
	protected static SimpleDateFormat sdf =
		(SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT);
	
	/**
	 * The header is the device id and today's date. A page-title line is written whenever the
	 * title differs from the previous parameter's, and all lines end with CRLF.
	 */
	public String getCfgReport() {
		
		StringBuffer sb=new StringBuffer(150);
		
		//intestazione
		sb.append(getDeviceId().toString());
		sb.append(" ");
		sb.append(sdf.format(new Date()));
		sb.append("\r\n");
	
		List list=getParameterPages();
		String pageTitle="";
		Iterator it=list.iterator();
		while(it.hasNext()){
			SimpleParameter p=(SimpleParameter) it.next();
			if(!pageTitle.equals(p.pageTitle)){
				sb.append(p.pageTitle);
				sb.append(":");
				sb.append("\r\n");
				pageTitle=p.pageTitle;				
			}
			sb.append(getParamReport(p));
		}
		
		return sb.toString();
	}

	/**
	 * Walks the root page's sub-pages depth-first; the root page's own contents are not included.
	 */
	private List getParameterPages() {
		List list=new ArrayList();	
		
		Iterator it=conf.rootPage.pages.iterator();
		while(it.hasNext()){
			Page page=(Page)it.next();
			addParamPage(list,page);
		}
		return list;
	}


	/**
	 * Collects enabled parameters whose actual value differs from default and stamps each with the
	 * page title. ADV containers are tested per internal parameter. For a MultiParameter child,
	 * the parent is tested and then all its children are added regardless of their own state.
	 * Sub-pages are visited after the page's own contents.
	 */
	private void addParamPage(List list,Page page) {
		
		Iterator it=page.getContents().iterator();
		while(it.hasNext()){
			Object elem=it.next();
			
			if(elem instanceof ParameterADVMuseo){
				ParameterADVMuseo adv=(ParameterADVMuseo)elem;
				Iterator ita=adv.getInternalParam().iterator();
				while(ita.hasNext()){
					SimpleParameter pi=(SimpleParameter)ita.next();
					if(pi.isEnableState() && pi.isActualValueNotDefault()){
						pi.pageTitle=page.getTitle();
						list.add(pi);
					}
				}
			}else if(elem instanceof ParameterADV){
				ParameterADV adv=(ParameterADV)elem;
				Iterator ita=adv.getInternalParam().iterator();
				while(ita.hasNext()){
					SimpleParameter pi=(SimpleParameter)ita.next();
					if(pi.isEnableState() && pi.isActualValueNotDefault()){
						pi.pageTitle=page.getTitle();
						list.add(pi);
					}
				}
			}else if(elem instanceof SimpleParameter){
				SimpleParameter param=(SimpleParameter)elem;
				if(param.hasParent() && param.getParent() instanceof MultiParameter){
					MultiParameter mp=(MultiParameter)param.getParent();
					if(mp.isEnableState() && mp.isActualValueNotDefault()){
						Iterator itm=mp.getChildParameters().iterator();
						while(itm.hasNext()){
							Parameter p=(Parameter)itm.next();
							p.pageTitle=page.getTitle();
							list.add(p);
						}
					}
				}else{
					if(param.isEnableState() && param.isActualValueNotDefault()){
						param.pageTitle=page.getTitle();
						list.add(param);
					}
					
				}
			}
		}
		
		Iterator it1=page.pages.iterator();
		while(it1.hasNext()){
			Page page2=(Page)it1.next();
			addParamPage(list,page2);
		}
		
	}

	/**
	 * Example: view "On" with command "1" gives a tab, the localized name, ": On [1]" and CRLF;
	 * the bracket is omitted when the command is absent or equals the printed view, and the text
	 * "null" is stripped from the command first.
	 */
	private StringBuffer getParamReport(SimpleParameter param) {
		StringBuffer sb=new StringBuffer(150);
		sb.append("\t");
		sb.append(param.getNameLang());
		sb.append(": ");
		ViewValue vv= param.getActualViewValue();
		String view=vv.getView();
		String viewValue=CharsUtil.get(param.museo).getPrintableString(view);
		sb.append(viewValue);
		
		String cmd= param.getCmdValue();
		if(cmd!=null){
			cmd=CharsUtil.get(param.museo).getPrintableString(cmd);
			cmd=StringUtils.replace(cmd,"null","");
			if(!cmd.equals(viewValue)){
				sb.append(" [");
				sb.append(cmd);
				sb.append("]"); 
			}
		}
	
		sb.append("\r\n");
		return sb;
	}

	public boolean isMuseo(){
		return device instanceof DeviceMuseo;
	}
	
	public boolean isFRS() {
		return device instanceof DeviceFRS;
	}
	
	public boolean isOemScanEngine() {
		return device instanceof DeviceOemScanEngine;
	}
	
	/**
	 * Only Museo devices can be in service mode; every other device reports false.
	 */
	public boolean isServiceMode(){
		if(isMuseo()){
			DeviceMuseo deviceMuseo=(DeviceMuseo)device;
			return deviceMuseo.isServiceMode();
		}
		return false;
	}

	/**
	 * Empty string for non-Museo devices; setUle likewise does nothing for them.
	 */
	public String getUle(){
		if(isMuseo()){
			return ((DeviceMuseo) device).getUle();
		}
		return "";
	}

	public void setUle(String _ule){
		if(isMuseo()){
			((DeviceMuseo) device).setUle(_ule);
		}
	}

}
