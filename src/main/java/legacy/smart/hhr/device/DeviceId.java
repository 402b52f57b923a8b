/*
 * Identifies a device by model and software release and carries the state tied to that identity:
 * connection line, sibling list, configuration paths, image, help and type flags. The values are
 * either parsed from an identifier string in the constructor or given directly. equals and
 * hashCode both go through getKey, which mixes model, release, port name and, only while offline,
 * the xml path. The xml, image and help getters fall back to a deviceLike instance, and
 * setDeviceLike clears the own values to force that. getDevice rereads the configuration file once
 * to refresh the type flags, then builds and caches the matching Device subclass.
 */
package legacy.smart.hhr.device;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceOemScanEngine;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.SmartUtil;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.StringUtils;

/**
 * DeviceId identifica il device tramite model e swRelease.
 * Questa classe definisce tutto cio che riguarda il device
 * identificato (immagine, configurazione).
 *
 */
public class DeviceId 
{
	private String model = "";
	private String swRelease = "";
	private String uniqueDeviceId = "";
	private String serialNo = "";
	private boolean linear = true;
	private boolean museo = false;
	private boolean mpx = false;
	private boolean frs = false;
	private boolean oemScanEngine = false;	
	private List deviceSiblings = new ArrayList();
	private String xml;
	
	private String image = "";
	
	private DeviceId deviceLike = null;
	private String help;

	private String xmlRW;
	
	private Device device = null;
	private boolean onCraddle = false;
	private String connectionLine = "OFFLINE";
	private boolean bIsSearchOnWeb = false;

	/**
	 * Only an instance built without an xml path is passed to ConfigRepository.setDeviceIdInfo;
	 * the string constructor always passes it.
	 */
	public DeviceId(String model, String swRelease, String xml)
	{
		setModel(model);
		setSwRelease(swRelease);
		setXml(xml);
		
		if(xml==null)
			ConfigRepository.get().setDeviceIdInfo(this);
	}

	/**
	 * Parses three identifier formats: a <device> xml fragment, a plain string containing one of
	 * the configured release tokens (see getSwRelName), or a string starting with "frs>". Anything
	 * else becomes the model as is. A null id throws on the first startsWith.
	 */
	public DeviceId(String id) 
	{
		//Esempio di stringa xml
		/* 
		<device name="Memor 10" model="B-930-080-x00" version="1.0" sw_release="4.00" sw_name="Memor 10 4.00" >
		<memory kind="ROM" maxFileSize="0" />
		<memory kind="RAM" maxFileSize="64000" />
		</device>
		*/
		if (id.startsWith("<device"))
		{
			// For the sample above, the first "name" match is the name attribute, so the model
			// becomes "Memor 10 B-930-080-x00" (family joined to the model attribute) and the
			// release "4.00". Each substring call cuts the text at the attribute just found, so
			// the next indexOf searches only what follows.
			this.setLinear(false);
			int index = id.indexOf("name");
			id = id.substring(index);
			String family = StringUtils.substringBetween(id, "\"", "\"");
			
			index = id.indexOf("model");
			id = id.substring(index);
			this.setModel(family + " " + StringUtils.substringBetween(id, "\"", "\""));
			this.setModel(this.getModel().trim());
			
			index = id.indexOf("sw_release");
			id = id.substring(index);
			this.setSwRelease( StringUtils.substringBetween(id, "\"", "\""));
		}
		else
		{
			String swrelname = getSwRelName(id);
			if (swrelname!=null)
			{
				// Everything before the release token is the model. After skipping the token and
				// one separator character, the release is the next word. For a hypothetical token
				// TOKEN, "ABC TOKEN 1.20 x" yields model "ABC" and release "1.20"; with no
				// trailing space the whole remainder is the release.
				this.setLinear(true);
				int index = id.indexOf( swrelname );
				this.setModel(id.substring(0, index) );
				id = id.substring(index+swrelname.length()+1	, id.length() );
				
				id = id.trim();
				index = id.indexOf(" ");
				if (index > 0)
					this.setSwRelease( id.substring(0, index) );
				else
					this.setSwRelease(id);
			}
			else
			{
				//Esempio: <frs name="CQ32 Series" model="CQ32AI204" sw_release="1.10" sw_name="CQ32AI204-CQ3x-1.10" />
				if (id.startsWith("frs>"))//é il tag frs
				{
					// Unlike the <device> branch, the model here is only the name attribute and
					// the linear flag keeps its default of true.
					this.setFRS(true);
					int index = id.indexOf("name");
					id = id.substring(index);
					this.setModel(StringUtils.substringBetween(id, "\"", "\""));
					index = id.indexOf("sw_release");
					id = id.substring(index);
					this.setSwRelease(StringUtils.substringBetween(id, "\"", "\""));
				}
				else
					this.setModel( id );
			}
		}
		
		ConfigRepository.get().setDeviceIdInfo(this);
	}
	
	/**
	 * Splits the SW_REL_IDENTIFIER resource on the trimmed SW_REL_IDENTIFIER_SEPARATOR and returns
	 * the first token that occurs anywhere in the identifier, so token order decides between
	 * overlapping tokens. Returns null when the resource is blank or nothing matches.
	 */
	public static String getSwRelName(String identifier)
	{
		String swrel = ARes.getString("SW_REL_IDENTIFIER");
		if (StringUtils.isNotBlank(swrel))
		{
			String sep = ARes.getString("SW_REL_IDENTIFIER_SEPARATOR");
			sep = sep.trim();
			String swA[] = SmartUtil.splitAndTrim(swrel, sep);
			for (int i = 0; i <swA.length; i++)
			{
				if (identifier.indexOf(swA[i])>=0)
				   return swA[i];
			}
		}
		return null;
	}
	
	private void init()
	{
	}

	public void addDeviceIdSibling(DeviceId deviceId){
		deviceSiblings.clear();       //per ora si puo avere solo un fratello
		deviceSiblings.add(deviceId);
	}
	public List getDeviceIdSiblings(){
		return deviceSiblings;
	}
	public void clearDeviceSiblings(){
		deviceSiblings.clear();
	}
	public boolean hasSiblings(){
		return (deviceSiblings.size()>0);
	}
	public void removeDeviceSibling(DeviceId deviceId){
		deviceSiblings.remove(deviceId);
	}
    /**
     * True as soon as any sibling's connection line is other than OFFLINE.
     */
    public boolean hasSiblingsConnected(){
    	DeviceId elem;
    	if(deviceSiblings.size()>0){
    		Iterator it = deviceSiblings.iterator();
    		while(it.hasNext()){
    			elem = (DeviceId)it.next();
    			if(!elem.isOffline()){
    				return true;
    			}
    		}
    	}
    	return false;
    }
	
	/**
	 * Compares model and release case-insensitively and ignores connection and xml path, unlike
	 * equals.
	 */
	public boolean isSameDevice(DeviceId deviceId)
	{
		return (getModel().equalsIgnoreCase( deviceId.getModel() ) && 
				getSwRelease().equalsIgnoreCase( deviceId.getSwRelease() ));
	}
	
	public boolean iSameDeviceAndConnection(DeviceId deviceId)
	{
		return (isSameDevice(deviceId) && getConnectionLine().equalsIgnoreCase(deviceId.getConnectionLine()));
	}
	
	/**
	 * Due DeviceId sono uguali se hanno la stessa chiave (vedi getKey)
	 */
	public boolean equals(Object object)
	{
		// The cast comes before the null check, so callers are expected to pass only DeviceId
		// instances or null.
		DeviceId other = (DeviceId) object;
		if(other == null)
			return false;
		
		return other.getKey().equals( getKey() );
	}
	
	/**
	 * Funzione di hash basata sulla chiave (vedi getKey)
	 */
	public int hashCode()
	{
		return getKey().hashCode();
	}
	
	public String getName()
	{
		String string = getModel() + " " + getSwRelease();
		return string;
	} 
	
	public String getNameAndConnection()
	{
		String string = getModel() + " " + getSwRelease() + " [" + getPortName()+"]";
		return string;
	} 

	/**
	 * The xml path is part of the key only when the port name is OFFLINE. Offline entries with the
	 * same model and release but different configuration files therefore stay distinct, while a
	 * connected device matches whatever file it came from. Example: model "M", release "1.0" on
	 * port "COM1" gives "M 1.0  COM1", with an empty slot between two spaces.
	 */
	public String getKey()
	{
		String xml = getXml();
		if(!getPortName().equals("OFFLINE"))
			xml = "";
		
		String string = getModel() + " " + 
			getSwRelease() + " " + 
			xml + " " + 
			getPortName();
		return string;
	}
	
	public String getPortName()
	{
		return ConnectionLine.getPortName(connectionLine);
	}
	

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model.trim();
	}

	public String getSwRelease()
	{
		return swRelease.trim();
	}

	public void setSwRelease(String swRelease)
	{
		this.swRelease = swRelease.trim();
	}

	public String getUniqueDeviceId() {
		return uniqueDeviceId;
	}
	public void setUniqueDeviceId(String uniqueDeviceId) {
		this.uniqueDeviceId = uniqueDeviceId;
	}
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	public boolean isLinear() {
		
		return linear;
	}
	public void setLinear(boolean linear) {
		
		this.linear = linear;
	}
	
	public boolean isOffline()
	{
		return connectionLine.equals("OFFLINE");
	}

	public String toString()
	{
		return getName();
	}
	
	public String getConnectionLine()
	{
		return connectionLine;
	}

	public void setConnectionLine(String lastConnectionLine)
	{
		this.connectionLine = 
			lastConnectionLine;
	}
	
	/**
	 * Cradles are recognised only by the OM-, C- or BC- model prefix; DeviceLinear uses this to
	 * choose its memory-map command.
	 */
	public boolean isCradle()
	{
		if(model!=null && ( model.startsWith("OM-") || model.startsWith("C-") || model.startsWith("BC-")))
			return true;
		else
			return false;
	}

	public void setImage(String image)
	{
		this.image = image;
	}
	
	/**
	 * Falls back to deviceLike only when the own image is blank, whereas getXml falls back only on
	 * null.
	 */
	public String getImage()
	{
		if(StringUtils.isBlank(image) && deviceLike!=null)
			return deviceLike.getImage();
		else
			return image;
	}
	
	public void setDevice(Device _device)
	{
		this.device = _device;
	}
	
	/**
	 * On the first call the configuration is reloaded from getXml, and its frs, OEM scan engine,
	 * museo, linear and mpx flags overwrite the current ones. If that fails, null is returned and
	 * nothing is cached. The subclass is picked in priority order FRS, OEM scan engine, museo,
	 * linear, otherwise 2D. Every call re-binds the device to this id.
	 */
	public Device getDevice()
	{
		if (device == null)
		{
			try
			{
				DeviceId did = getDeviceIdByFile(new File(getXml()));
				this.frs = did.isFRS();
				this.setOemScanEngine(did.isOemScanEngine());
				this.museo = did.isMuseo();
				this.linear = did.isLinear();
				this.mpx = did.isMpx();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
				
			if (frs)
				device = new DeviceFRS();
			else if (oemScanEngine)
				device = new DeviceOemScanEngine();
			else if (museo)
				device = new DeviceMuseo();
			else if (this.linear)
				device = new DeviceLinear();
			else
				device = new Device2D();
		}
		device.setId(this);
		return device;
	}
	
	public String getXml()
	{
		if(xml == null && deviceLike!=null)
			return deviceLike.getXml();
		else
			return xml;
	}
	public void setXml(String xml)
	{
		this.xml = xml;
	}
	
	public DeviceId getDeviceLike()
	{
		return deviceLike;
	}

	public void setDeviceLike(DeviceId deviceLike)
	{
		// Resetting own values makes xml, image and help all defer to deviceLike; clearing it
		// (null) keeps the device's own values.
		if (deviceLike != null) {
			xml = null;
			image = "";
			help = "";
		}
		
		this.deviceLike = deviceLike;
	}

	/**
	 * A blank own help defers to deviceLike. Otherwise a null help triggers a lookup based on the
	 * xml field, not getXml: HelpUrl.txt beside the xml file names a folder. If that folder, under
	 * the directory three levels above the xml file, holds help.hs, help becomes
	 * "resource/<folder>/help.hs". Failures are swallowed and help stays null, so the lookup
	 * repeats on the next call.
	 */
	public String getHelp()
	{
		if(StringUtils.isBlank(help) && deviceLike!=null)
		{
			return deviceLike.getHelp();
		}
		else
		{
			if(help==null)
			{
				try
				{
					String helpUrlTxt=new File(xml).getParentFile().getAbsolutePath()+"/HelpUrl.txt";
					if(new File(helpUrlTxt).exists()){
						String helpUrl=FileUtil.readFully(helpUrlTxt);
						String helpF=new File(xml).getParentFile().getParentFile().getParentFile().getAbsolutePath()+"/"+helpUrl+"/help.hs";
						if(new File(helpF).exists()){
							help="resource/"+helpUrl+"/help.hs";
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			return help;
		}
	}
	
	
	/**
	 * First removes every "./" and ".\" from the absolute path of the xml file's directory. It
	 * then looks there for a name starting with DR93 and ending with .pdf, both checked
	 * case-insensitively, and returns the first match listFiles yields, which has no guaranteed
	 * order. Returns null when nothing matches or on any error.
	 */
	public String getReleaseNote() 
	{
		try
		{
			String sRepositoryPath = new File(getXml()).getParentFile().getAbsolutePath();
			if(sRepositoryPath != null)
			{
				sRepositoryPath = sRepositoryPath.replace("./", "");
				sRepositoryPath = sRepositoryPath.replace(".\\", "");
			}
			File dir = new File( sRepositoryPath );
			 
			File [] fileRelNoteList = dir.listFiles(new FilenameFilter()
			{
			        public boolean accept(File dir, String name)
			        {
			        	if(name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf"))
			        		return true;
			        	else
			        		return false;
			        }
			 } );
			
			if (fileRelNoteList != null && fileRelNoteList.length>0)
				return fileRelNoteList[0].getAbsolutePath();			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    	
		return null;
	}
	
	public void setHelp(String help)
	{
		this.help = help;
	}

	public String getXmlRW() {
		return xmlRW;
	}


	public void setXmlRW(String xmlRW) {
		this.xmlRW = xmlRW;
	}

	public void setSearchOnWeb(boolean value) {
		bIsSearchOnWeb = value;
	}

	public boolean isSearchOnWeb() {
		return bIsSearchOnWeb;
	}

	/**
	 * ritorna il DeviceID
	 * @param file file xml o zip di configurazione
	 * 
	 * @return deviceId
	 * @throws Exception
	 */
	public  static DeviceId getDeviceIdByFile(File file) throws Exception
	{
		//controllo il tipo di file
		String ext =FileUtil.getExtension(file);
		// An .xml file serves as both the xml and the xmlRW path. A .zip is unpacked, the xml is
		// searched for in the unpacked folder, and xmlRW keeps the zip path. Help and image are
		// then taken from the unpacked folder, and a zip without an xml raises a SmartException
		// with the CONFIGURATION_FILE_NOT_FOUND message. Only these two extensions, compared
		// case-insensitively, are handled.
		String xml = null;
		String xmlRW = null;
		DeviceId deviceId=null;
		//caso 1:se è xml
		if("xml".equalsIgnoreCase(ext))
		{	//esegue azioni necessarie per xml
			
			xml= file.getAbsolutePath();
			xmlRW= xml;
			deviceId = ConfigurationRW.getDeviceId(xml);
			
		} //caso2 : se è zip
		else if( "zip".equalsIgnoreCase(ext) )
		{	// decomprime il file
			String destinationname = ZipUtil.doUnzipFiles(file);
			
			// cerca e restituisce il path del file xml		
			xml = ConfigRepository.get().searchXML( new File(destinationname) );
			
			// se non lo trovo sollevo l'opportuna eccezione
			if(xml==null)
			{
				Object[] arguments={file.getName()};
				String text=MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
		        throw new SmartException(text);
			}
			xmlRW=file.getAbsolutePath();
			deviceId = ConfigurationRW.getDeviceId(xml);
			ConfigRepository.get().setHelpAndImage(new File(destinationname),deviceId);
		}
		
		deviceId.setXmlRW(xmlRW);
		deviceId.setXml(xml);
		
		return deviceId;
	}
	/**
	 * Uses getXml, so an instance with a deviceLike reads the family from that device's
	 * configuration.
	 */
	public String getDeviceFamilyByFile()throws Exception{
		String familyName;
		String xmlPath;
		xmlPath = getXml();
		familyName = ConfigurationRW.getDeviceFamily(xmlPath);
		return familyName;
	}
	public boolean isOnCraddle()
	{
		return onCraddle;
	}
	public void setOnCraddle(boolean onCraddle)
	{
		this.onCraddle = onCraddle;
	}
	

	
	public boolean isFRS() {
		return frs;
	}

	public void setFRS(boolean frs) {

		this.frs = frs;
	}

	public boolean isOemScanEngine() {
		return oemScanEngine;
	}

	
	public void setOemScanEngine(boolean oemScanEngine) {
		this.oemScanEngine = oemScanEngine;
	}

	public boolean isMuseo() {
		return museo;
	}

	
	public void setMuseo(boolean museo) {
		this.museo = museo;
	}

	
	public boolean isMpx() {
		return mpx;
	}

	
	public void setMpx(boolean mpx) {
		this.mpx = mpx;
	}
}
