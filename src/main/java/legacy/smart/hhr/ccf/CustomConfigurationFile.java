/*
 * Builds a scanner configuration script by querying a connected device through its command
 * protocol, and then puts the device back into the configuration it had before. Each getCCF
 * variant enters configuration mode and takes a snapshot of the active interface's configuration.
 * It then switches the device to each interface, loads master defaults, and writes only the
 * parameters where the interface's stored configuration differs from those defaults, as found by
 * compareConf. Writing the sections changes device state, so both variants finish by re-selecting
 * the interfaces, resending lost parameters with $C and saving with $As. The listIfTypeError field
 * collects interface codes the device refused, and codeIdentifier fills the header's erase line.
 */
package legacy.smart.hhr.ccf;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.util.ARes;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MuseoTexUtil;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomConfigurationFile {
	
	static Logger log = LogManager.getLogger(CustomConfigurationFile.class.getName());
	/**
	 * Visiting order for the other-interfaces section. Each code is looked up in IFType.ifTypeMap
	 * and the result is dereferenced directly, so every code needs an entry there.
	 */
	public static String[] listIfType = { "05", "47", "12", "40", "23", "29","26", "11", "10", "44", "41", "13", "45", "35", "2B", "4D", "43", "4E","24" };
	/**
	 * Gains the code each time otherInterface gets a reply to $HA that does not start with "$>".
	 * It is never cleared, so entries build up across calls on the same instance; toString is the
	 * only reader.
	 */
	private List listIfTypeError = new ArrayList();
	/**
	 * Printed after "$" on the header's Erase Config Flash line, so the default gives "$AE".
	 */
	private String codeIdentifier = "AE";
	
    public String[] getConfigurationItem(String conf) {
        // StringUtils.split drops empty tokens, so "A,,B" yields two items.
        String[] confList  = StringUtils.split(conf, ",");
        return confList;
    }

    // restituisce gli elementi di conf1 che non compaiono in conf2
    public static List compareConf(String conf1, String conf2) {
    	List diffList = new ArrayList();
    	// The leading and trailing commas let the first and last items of conf2 pass the same
    	// ","+item+"," test as the others, so an item counts as present only when a conf2 item
    	// equals it.
    	conf2 = "," + conf2 + ",";
    	
        // Example: conf1 "A1,B2,C3" and conf2 "B2,D4" become a test against ",B2,D4,". A1 and C3
        // are not found, so the result is [A1, C3]. Items are compared as whole strings, so a
        // parameter whose value differs is reported, and duplicates in conf1 are each added.
        String[] confList1 = StringUtils.split(conf1, ",");
       
        for (int i = 0; i < confList1.length; i++) {
			String item1 = confList1[i];
			if (conf2.indexOf(","+item1+",") == -1 ){
				//Non trova la stringa
				diffList.add(item1);
			}
			
		}
        
		return diffList;
	}    

    // legge la ULE dal device
    public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception {
    	// Unlike the overload below, this one reads the user label script from the device and
    	// assumes both hardware default interfaces exist; a code with no map entry fails at the
    	// first lookup.
    	DeviceMuseo device = (DeviceMuseo) dm.getDevice();
    	// The returned configuration is not stored, so writeParam keeps whatever
    	// device.currentconf already held.
    	dm.getConf();
        monitor = SafeMonitor.getSafeMonitor(monitor);
        String l = LRes.getString("WRITE_CCF_IFTYPE") + ": ";

        StringBuffer sb = new StringBuffer();
        
        device.enterConfig();
        // Snapshot taken before any interface switch; the final restore compares against it.
        String currentConf = device.sendComamnd("$a");
        // Read before the sections are generated, because generating them loads master defaults on
        // the device.
        String ule = device.readULE(); 
        //-------------------------------------------------------------------------------
        // PART 1
        // recupero interfacce default hw (USB e UART), interfaccia attualmente attiva
        //-------------------------------------------------------------------------------
        String usbIFTYPE = device.sendComamnd("$hU").toUpperCase();
        String nonUsbIFTYPE = device.sendComamnd("$hN").toUpperCase();
        String currentIFTYPE = device.sendComamnd("$hA");
        currentIFTYPE = currentIFTYPE.toUpperCase();
        
        String defaultIfTypeNotActive = "";
        //--------------------------------------------------------------
        // PART 1.1
        // recupero interfaccia default NON attualmente attiva
        //--------------------------------------------------------------
        if (!currentIFTYPE.equals(nonUsbIFTYPE))
        {
        	// If the active code is not the non-USB default, the non-USB one is the other default;
        	// otherwise it is the USB one. An active code matching neither also selects the
        	// non-USB default.
        	defaultIfTypeNotActive = nonUsbIFTYPE;
        } else {
        	defaultIfTypeNotActive = usbIFTYPE ;
        }
        //--------------------------------------------------------------
        setHeader(sb,device);//scrive l'header
        //--------------------------------------------------------------
        // PART 2
        // scrive la sezione setIFTYPE (default setting) 
        //--------------------------------------------------------------
        monitor.setCurrent(l + IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
        // The returned configuration is ignored here because currentConf already covers the active
        // interface.
        defaultInterface(device, currentIFTYPE, sb);

        setCommitUserAs(sb);//con "$As"
        setCommitFactorAS(sb);//con "$AS"
        sb.append(";\n");
        
        //--------------------------------------------------------------
        // PART 3
        // scrive la sezione settaggi non active default interface
        //--------------------------------------------------------------
        monitor.setCurrent(l + IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
        // Kept so the not-active interface can be restored after the script is built.
        String confDefaultIfTypeNotActive = defaultInterface(device, defaultIfTypeNotActive, sb);
        setCommitUserAs(sb);
        String usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;
        String nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;
        // For the active interface both commits are always written; here the factory commit is
        // added only when the two defaults belong to different classes.
        if (!usbIFTYPEClass.equals(nonUsbIFTYPEClass))
            setCommitFactorAS(sb);
        sb.append(";\n");
        
        //--------------------------------------------------------------
        // PART 4
        // scrive la sezione settaggi per tutte le altre interfacce
        //--------------------------------------------------------------
        
        for (int i = 0; i < listIfType.length; i++) {
			String ift = listIfType[i];
			
			// escluse le interfacce default hw e quelle della stessa classe
			if (!ift.equals(nonUsbIFTYPE) && !ift.equals(usbIFTYPE)) {
				String iftClass = IFType.ifTypeMap.get(ift).iF_Class;
				// Interfaces sharing a class with either hardware default are skipped too, since
				// those sections already committed that class.
				if (!iftClass.equals(nonUsbIFTYPEClass) && !iftClass.equals(usbIFTYPEClass)) 
				{
					monitor.setCurrent(l + IFType.ifTypeMap.get(ift).iF_Type);
					// False means the device refused to select the interface, so no commit or
					// separator is written for it.
					if (otherInterface(device, ift, sb)) {
						setCommitFactorAS(sb);
						sb.append(";\n");
					}
				}
			}
		}
        
        //--------------------------------------------------------------
        // PART 4.1
        // scrive la sezione settaggio default host interface
        //--------------------------------------------------------------
        sb.append(";-------< Set Default Host Interface >----\n"); 
        // The not-active default is written first and the active one last, so a device running the
        // script ends with the active interface selected.
        sb.append("$HA" + defaultIfTypeNotActive + "               ; Set not active default interface to ");
        sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
        sb.append("\n");
        sb.append("$HA" + currentIFTYPE + "               ; Set active default interface to ");
        sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
        sb.append("\n");
        
        //--------------------------------------------------------------
        // PART 5
        // scrive la sezione finale del CCF
        //--------------------------------------------------------------
        monitor.setCurrent(LRes.getString("ULE"));
        sb.append(";-------< User Label Edit Script >----\n");
        List cmdUleList = UleParameter.getUleCmdList(ule);
        // A list of one element writes nothing between the section markers.
        if (cmdUleList.size() > 1) {
            Iterator it = cmdUleList.iterator();
            while (it.hasNext()) {
                String elem = (String) it.next();
                sb.append(elem);
                sb.append("\n");
            }
        }
        sb.append(";------< End >-----------------------");

        // ripristino la conf. della interfaccia non attiva
        device.sendReceive("$HA" + defaultIfTypeNotActive);
        log.debug("current NOT ACTIVE INTERFACE : " + defaultIfTypeNotActive);
        // Current configuration of the not-active interface after master defaults were loaded on
        // it; every item of its earlier snapshot that is missing now is resent with $C.
        String actualCurrentConfNotActive = device.sendComamnd("$a");
        monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG_NOT_ACTIVE_INTERFACE"));
        List actualRestoreCmdsListNotActive = compareConf(confDefaultIfTypeNotActive, actualCurrentConfNotActive);
        for (int i = 0; i < actualRestoreCmdsListNotActive.size(); i++) {
            device.sendReceive("$C" + actualRestoreCmdsListNotActive.get(i));
        }
        // Saves the restored not-active settings before switching back.
        device.sendReceive("$As");
        
        // recupero la conf. iniziale
        device.sendReceive("$HA" + currentIFTYPE);
        
        log.debug("currentConf : " + currentConf);
        
        // Compared with the initial snapshot so that only parameters lost during generation are
        // resent.
        String actualCurrentConf = device.sendComamnd("$a");
        monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));
        //qui confronto il current iniziale con l'attuale(in uscita)
        List actualRestoreCmdsList = compareConf(currentConf, actualCurrentConf);

        for (int i = 0; i < actualRestoreCmdsList.size(); i++) {
            device.sendReceive("$C" + actualRestoreCmdsList.get(i));
        }
        device.sendReceive("$As");//For the changes to be permanent, the new configuration must be saved. 
        // The $As ascii command saves all configuration parameters to memory
        dm.readBack();
        return sb.toString();
    }

    // la ULE viene passata dal chiamante
    public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor, String ule) throws Exception {
    	DeviceMuseo device = (DeviceMuseo) dm.getDevice();
    	// Stored on the device so writeParam can look up parameter names and render values for the
    	// trailing comments.
    	device.currentconf=dm.getConf();
    	String confDefaultIfTypeNotActive ="";
        monitor = SafeMonitor.getSafeMonitor(monitor);
        String l = LRes.getString("WRITE_CCF_IFTYPE") + ": ";
        StringBuffer sb = new StringBuffer();
        device.enterConfig();
        String currentConf = device.sendComamnd("$a");
        //-------------------------------------------------------------------------------
        // PART 1
        // recupero interfacce default hw (USB e UART), interfaccia attualmente attiva
        //-------------------------------------------------------------------------------
        String usbIFTYPE = device.sendComamnd("$hU").toUpperCase();
        String nonUsbIFTYPE = device.sendComamnd("$hN").toUpperCase();
	   //prende l'interfaccia attualmente attiva sul device
        String currentIFTYPE = device.sendComamnd("$hA").toUpperCase();

        String defaultIfTypeNotActive = "";
        //--------------------------------------------------------------
        // PART 1.1
        // recupero interfaccia default NON attualmente attiva
        //--------------------------------------------------------------
        /*
         * se non è attivo o l'USB o la UART allora non recupero
         * nessuna interfaccia default dall'HW
         */
        if ( ( !nonUsbIFTYPE.contains("%") && !usbIFTYPE.contains("%") ) )
        {
        	// Reached only when neither default code contains "%", meaning both hardware defaults
        	// are present.
        	if (!currentIFTYPE.equals(nonUsbIFTYPE))
            {
            	defaultIfTypeNotActive = nonUsbIFTYPE;
            } else {
            	defaultIfTypeNotActive = usbIFTYPE ;
            }	
        } else 
		{
			//se USB o UART sono disattivi
			if ( (nonUsbIFTYPE.contains("%") && !usbIFTYPE.contains("%")) || (!nonUsbIFTYPE.contains("%") && usbIFTYPE.contains("%")) ) {
				// When exactly one default contains "%", no not-active interface is used. When
				// both do, neither branch runs and the initial empty string stays, so any "%"
				// leaves it empty.
				defaultIfTypeNotActive = "";
			}
		}
        //--------------------------------------------------------------
        setHeader(sb,device);//scrive l'header
        //--------------------------------------------------------------
        // PART 2
        // scrive la sezione setIFTYPE (default setting) 
        //--------------------------------------------------------------
        monitor.setCurrent(l + IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
        defaultInterface(device, currentIFTYPE, sb);

        setCommitUserAs(sb);//con "$As"
        setCommitFactorAS(sb);//con "$AS"
        sb.append(";\n");
        
        //--------------------------------------------------------------
        // PART 3
        // scrive la sezione settaggi non active default interface
        //--------------------------------------------------------------
        /*
         * se non ho recuperato l'equivalente (USB <--> UART) dell'attuale interfaccia
         * non entro nell'if perche' quella e' una interfaccia che non esiste nell'hw
         */
        if ( !defaultIfTypeNotActive.isEmpty() )
        {
        	monitor.setCurrent(l + IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
        	// Snapshot of the not-active interface; it stays "" when that section is skipped.
        	confDefaultIfTypeNotActive = defaultInterface(device, defaultIfTypeNotActive, sb);
        	setCommitUserAs(sb);//con "$As"
        }
        String usbIFTYPEClass = "";
        // A default reported with "%" keeps an empty class, so it excludes nothing below except
        // interfaces whose class is also empty.
        if (!usbIFTYPE.contains("%"))
        	usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;
        
        String nonUsbIFTYPEClass = "";
        if (!nonUsbIFTYPE.contains("%"))
        {
        	nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;
        	// With the USB default missing, its class is "", so the factory commit is written
        	// whenever the non-USB class is not empty.
        	if (!usbIFTYPEClass.equals(nonUsbIFTYPEClass))
        	setCommitFactorAS(sb);//$AS
        }    
        
        sb.append(";\n");
        
        //--------------------------------------------------------------
        // PART 4
        // scrive la sezione settaggi per tutte le altre interfacce
        //--------------------------------------------------------------
        
        for (int i = 0; i < listIfType.length; i++) {
			String ift = listIfType[i];
			// escluse le interfacce default hw
			if (!ift.equals(nonUsbIFTYPE) && !ift.equals(usbIFTYPE)) {
				String iftClass = IFType.ifTypeMap.get(ift).iF_Class;
				// Only interfaces whose class differs from both default classes get their own
				// section.
				if ( !iftClass.equals(nonUsbIFTYPEClass) && !iftClass.equals(usbIFTYPEClass) ) //se non è uguale ne alla classe Uart ne a quella usb
				{
					monitor.setCurrent(l + IFType.ifTypeMap.get(ift).iF_Type);
					if (otherInterface(device, ift, sb)) {
						setCommitFactorAS(sb);//$AS
						sb.append(";\n");
					}
				}
			}
		}
	
        
        //--------------------------------------------------------------
        // PART 4.1
        // scrive la sezione settaggio default host interface
        //--------------------------------------------------------------
        if ( !defaultIfTypeNotActive.isEmpty() )
        {
        // Skipped along with the not-active section; the active interface line below is always
        // written.
        sb.append(";-------< Set Default Host Interface >----\n");
        sb.append("$HA" + defaultIfTypeNotActive + "               ; Set not active default interface to ");
        sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
        sb.append("\n");
        }
        sb.append("$HA" + currentIFTYPE + "               ; Set active default interface to ");
        sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
        sb.append("\n");
        
        //--------------------------------------------------------------
        // PART 5
        // scrive la sezione finale del CCF
        //--------------------------------------------------------------
        monitor.setCurrent(LRes.getString("ULE"));
        sb.append(";-------< User Label Edit Script >----\n");
        List cmdUleList = UleParameter.getUleCmdList(ule);
        if (cmdUleList.size() > 1) {
            Iterator it = cmdUleList.iterator();
            while (it.hasNext()) {
                String elem = (String) it.next();
                sb.append(elem);
                sb.append("\n");
            }
        }
        sb.append(";------< End >-----------------------");
        //--------------------------------------------------------------
        // SETTAGGIO INTERF. DI NOT ACTIVE A CONFIGURAZIONE DI "DEFAULT"
        // $C + PARAM + VALUE
        //--------------------------------------------------------------
        if ( !defaultIfTypeNotActive.isEmpty() )
        {
        	// Selects the not-active interface again so its lost settings can be compared and
        	// restored.
        	device.sendReceive("$HA" + defaultIfTypeNotActive);
            log.debug("current NOT ACTIVE INTERFACE : " + defaultIfTypeNotActive);
            
            String actualCurrentConfNotActive = device.sendComamnd("$a");
            monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG_NOT_ACTIVE_INTERFACE"));
            List actualRestoreCmdsListNotActive = compareConf(confDefaultIfTypeNotActive, actualCurrentConfNotActive);
            for (int i = 0; i < actualRestoreCmdsListNotActive.size(); i++) {
                device.sendReceive("$C" + actualRestoreCmdsListNotActive.get(i));
            }
            device.sendReceive("$As");
        }
        //--------------------------------------------------------------
        // SETTAGGIO INTERFACCIA CORRENTE A CONFIGURAZIONE INIZIALE
        //--------------------------------------------------------------
        device.sendReceive("$HA" + currentIFTYPE);
        
        log.debug("currentConf : " + currentConf);
        
        // Active interface configuration after generation, compared against the snapshot taken on
        // entry.
        String actualCurrentConf = device.sendComamnd("$a");
        monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));
        //qui confronto il current iniziale con l'attuale(in uscita)
        List actualRestoreCmdsList = compareConf(currentConf, actualCurrentConf);

        for (int i = 0; i < actualRestoreCmdsList.size(); i++) {
            device.sendReceive("$C" + actualRestoreCmdsList.get(i));
        }
        device.sendReceive("$As");//For the changes to be permanent, the new configuration must be saved. 
        // The $As ascii command saves all configuration parameters to memory
        
        return sb.toString(); // ritorna il contenuto del buffer come stringa
    }

	private void setHeader(StringBuffer sb, DeviceMuseo device) throws Exception {
		// Pattern without zero padding, so single-digit month, day, hour and minute stay one
		// digit.
		Date now = new Date(); SimpleDateFormat sdf = new SimpleDateFormat("M d yyyy H:m");
		String date = sdf.format(now);
		sdf = new SimpleDateFormat("yyyy");
		String year = sdf.format(now);        
		
		sb.append(";START OF HEADER\n");

		sb.append(";").append(ARes.getCompanyNameShort());
		sb.append(" Scanner Configuration File\n");
		sb.append(";Config File Format: 0001\n");
		sb.append(";Master Config File: \n");

		sb.append(";Copyright ").append(year).append(" by ").append(ARes.getCompanyNameShort()).append("\n");
		sb.append(";Creation Date: ").append(date).append("\n");
		sb.append(";File created by ").append(System.getProperty("user.name")).append("\n");
		sb.append(";").append(ARes.getVersion()).append("\n");
		
		// End of header
		sb.append(";\n");
		sb.append(";START OF COMMANDS\n");
		sb.append(";-------< Initialize >-----------------------------\n");
		// Erase command built from codeIdentifier; the script starts by clearing stored
		// configuration.
		sb.append("$" + codeIdentifier + "                 ; Erase Config Flash\n");
		sb.append(";\n");
		
	    sb.append(";-------< System Configuration >-------------------------------");
	    sb.append("\n");
	    // The configuration ID read with the lowercase query is written back as the uppercase $YF
	    // command, so running the script sets the same ID.
	    String response = device.sendComamnd("$yF");
	    sb.append("$YF").append(response).append("; CONFIGURATION ID");
	    sb.append("\n");
	    sb.append(";");
	    sb.append("\n");
	}
    
    private boolean otherInterface(DeviceMuseo device,String iFType,StringBuffer sb) throws Exception {
        String response = device.sendReceive("$HA" + iFType);
        // Only a reply starting with "$>" counts as acceptance; null or any other reply records
        // the code in listIfTypeError and returns false.
        if (response!=null && response.startsWith("$>")){
            IFType ifType = IFType.ifTypeMap.get(iFType);
            // Interface configuration as selected, read before master defaults overwrite it.
            String confInterfaceType = device.sendComamnd("$a");
            setIfType(sb,ifType);
            // Chooses between $M00 and $M plus the interface code, based on the device's number
            // range.
            if(returnDeviceWithM00(device))
            device.sendReceive("$M00");

            else
            	device.sendReceive("$M" +iFType);
            String confMasterDefault = device.sendComamnd("$a");
            List params = compareConf(confInterfaceType,confMasterDefault);
            Iterator it=params.iterator();
            while (it.hasNext()){
                String parameter=(String)it.next();
                // Each differing parameter is sent back to the device, and it is written to the
                // script only when the reply contains ">". defaultInterface, by contrast, writes
                // every difference without sending it.
                response=device.sendReceive("$C" + parameter);
                if (response.contains(">")){
                    writeParam(device,sb,parameter);
                }
            }
            return true;
        }else{
            listIfTypeError.add(iFType);
           return false;
        }
    }
	
	private void writeParam(DeviceMuseo device,StringBuffer sb,String parameter) {
		// The $C command line is always written, even when no annotation follows.
		sb.append("$C").append(parameter);
		
		try{
	        // The first four characters are the parameter code and the rest is its value, matching
	        // how the command is written back as $C plus the item.
	        String paramCode = parameter.substring(0, 4);
	        Parameter p = device.currentconf.getParameterByCode( paramCode );
	        if( p != null )
	        {
		        String value = parameter.substring(4);
		
		        String oldValue = p.getActualValue();
		        // Sets the value temporarily so getParamReport renders it, then restores the old
		        // value so the shared configuration model keeps its own value.
		        p.setActualValue( value );
		        
		        String report = getParamReport(p);
		        sb.append("  ;");
		        sb.append(report);
		        p.setActualValue(oldValue);
	        }
        } catch( Exception e ){}
		sb.append("\n");
	}
	
	private String getParamReport(Parameter param){
        // Tab, localized parameter name, and the value made printable by CharsUtil for the device
        // type.
        StringBuffer sb = new StringBuffer(150);
        sb.append("\t").append(param.getNameLang()).append(": ");
        ViewValue vv = param.getActualViewValue();
        String view = vv.getView();
        String viewValue = CharsUtil.get(param.museo).getPrintableString(view);
        sb.append(viewValue);
        String s = sb.toString();
        // Newlines become spaces so the description stays on the single script line after ";".
        s = StringUtils.replace(s, "\n", " ");
        return s;
	}

    // scrive i parametri dell'interfaccia diversi dai master default e restituisce la conf. dell'interfaccia
    private String defaultInterface(DeviceMuseo device, String iFType, StringBuffer sb)throws Exception {
        // The reply is not checked here; the hardware defaults are assumed selectable.
        device.sendReceive("$HA" + iFType);
        IFType ifType = IFType.ifTypeMap.get(iFType);
        String confInterfaceType = device.sendComamnd("$a");
        setIfType(sb, ifType);
        if(returnDeviceWithM00(device))
        	 device.sendReceive("$M00");
        else
            device.sendReceive("$M" + iFType);
        String confMasterDefault = device.sendComamnd("$a");
        // Items of the interface configuration absent from the master defaults are the settings
        // the script must set explicitly.
        List params = compareConf(confInterfaceType, confMasterDefault);

        Iterator it = params.iterator();
        while (it.hasNext()) {
            String parameter = (String) it.next();
            writeParam(device, sb, parameter);
        }
        // Returns the configuration from before master defaults were loaded, which callers use
        // later to restore that interface.
        return confInterfaceType;
       }

    // true se il sapnumber del device cade in uno dei range (base+01 .. base+90) elencati in newCmZero
    private boolean returnDeviceWithM00(DeviceMuseo device)
    {
    	try 
    	{
			// Version reply scanned for the device number.
			String version = device.sendReceive("$!");
			int startindex = version.indexOf("61");
        	// Takes nine characters from the first "61". If "61" is absent, indexOf gives -1 and
        	// the substring throws, which falls into the catch and returns false.
        	String deviceSapNumber = version.substring(startindex, startindex + 9);
            int devSapNumber = Integer.parseInt(deviceSapNumber);
            // Resource entries are separated by ";"; only the first seven characters of each are
            // used as a base.
            String deviceSAPnumber[] = StringUtils.split(ARes.getString("newCmZero"), ";");
            for (int i = 0; i < deviceSAPnumber.length; i++) 
            {
				String deviceSapNumberBase = deviceSAPnumber[i].substring(0, 7);
                String deviceSapNumberMin = deviceSapNumberBase + "01";
                String deviceSapNumberMax = deviceSapNumberBase + "90";
                int sapNumberMin = Integer.parseInt(deviceSapNumberMin);
                // Example: base "1234567" gives the inclusive range 123456701 to 123456790. A
                // nine-digit number fits in int, so parsing does not overflow.
                int sapNumberMax = Integer.parseInt(deviceSapNumberMax);
                if (devSapNumber >= sapNumberMin && devSapNumber <= sapNumberMax)
            	{
            		return true;
            	}
            }
            return false;
		} catch (Exception e)    {
			 // Any parse or protocol failure is reported to standard output and treated as not in
			 // range.
			 System.out.println("Exception in returnDeviceWithM00 "+e.toString()+"\n");
			return false;
		}
    	
    }

	private void setIfType(StringBuffer sb, IFType ifType) 	{
		// Section marker followed by the command that loads master defaults for that interface
		// value.
		sb.append(";------<").append(ifType.iF_Type).append(">------");
        sb.append("\n");
        sb.append("$M").append(ifType.iF_Value);
        sb.append("               ; Load Master defaults and set to ").append(ifType.iF_Type);
        sb.append("\n");
    }
	
	private void setCommitUserAs(StringBuffer sb) {
		sb.append("$As                 ; Commit Interface Class to user\n");
    }    
	
	private void setCommitFactorAS(StringBuffer sb) {
		sb.append("$AS                 ; Commit Interface Class to factory\n");
    } 
	
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("CustomConfigurationFile:\n");
        // Lists every declared field by reflection, static ones included; arrays print in Object's
        // default form.
        Field[] fs = getClass().getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
            Field f=fs[i];
            try {
                sb.append(";" + f.getName()).append(": ").append(f.get(this)).append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

	public String getCodeIdentifier() {
		return codeIdentifier;
	}

	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}
	
	public static void main(String[] args) throws Exception {
		// Standalone run: opens a serial connection, queries the device, raises the line speed,
		// then replays a script file command by command.
		Connection connection = Connection.get("RS232:COM1:9600:N:8:1");
		connection.setMuseo(true);
		String tx ="$+$!";
		String respone = connection.sendReceive(tx);
		System.out.println(tx + ": " + respone);
		
		connection.clearRx(-1L);
		tx ="$S";
		respone = connection.sendReceive(tx);
        System.out.println(tx + ": " + respone);
        
		// setSpeed returns a new connection line string, which only takes effect once set on the
		// connection.
		String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(), "115200");
		connection.setConnectionLine(newConLine);
		
		String ccf = FileUtil.readFully("C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\BUG\\COLUMBUS_SWCR_847\\SWCR-847-DR9610011_HH_Test_Config2.txt");
        // Commands extracted from the script text; an empty or null list sends nothing.
        List cmdList = MuseoTexUtil.getCmdList(ccf);
        if( cmdList != null && cmdList.size() > 0 )
        {
        	Iterator it = cmdList.iterator();
        	while( it.hasNext() )
        	{
        		String cmd = (String)it.next();
            	String response = connection.sendReceive(cmd);
            	// Stops at the first command whose reply does not start with "$>", printing it to
            	// standard error.
            	if( ! response.startsWith("$>") )
            	{
            		System.err.println(cmd + ": " + response);
                    return;
                }
            	// Waits half a second between commands before sending the next one.
            	Thread.sleep(500);
            }
        }
    }

}
