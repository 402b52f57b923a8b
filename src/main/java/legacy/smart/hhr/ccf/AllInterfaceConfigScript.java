/*
 * Builds ordered command lists for reconfiguring a device across several interfaces. There are
 * three variants, which differ in the save command, in how ULE commands are recognized, and in the
 * prefixes and suffixes they add. Each variant splits the comma-separated interface list and the
 * modified-parameter list, then replays the normal commands after each interface followed by a
 * save. Each list ends with the current interface and the ULE commands. The strings are set
 * through the constructor or the setters and must be non-null before a build method runs, because
 * each build method splits them.
 */
package legacy.smart.hhr.ccf;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

public class AllInterfaceConfigScript {
    
	private String currentInterface;
	private String interfaceParamsString;
	private String modifiedParamsString;
	private String codeIdentifier;
	private final String saveInterfaceCmdMuseo = "$AS";
	private final String saveInterfaceCmdFRS = "7FFD0183";
	private final String saveInterfaceCmdOEM = "$As";
	public AllInterfaceConfigScript(String currentInterface, String interfaceParamsString, String modifiedParamsString, String codeIdentifier) {
		super();
		this.currentInterface = currentInterface;
		this.interfaceParamsString = interfaceParamsString;
		this.modifiedParamsString = modifiedParamsString;
		this.codeIdentifier = codeIdentifier;
	}
    public String getCodeIdentifier() {
        return codeIdentifier;
    }
    public void setCodeIdentifier(String codeIdentifier) {
        this.codeIdentifier = codeIdentifier;
    }
	public String getCurrentInterface() {
		return currentInterface;
	}
	public void setCurrentInterface(String currentInterface) {
		this.currentInterface = currentInterface;
	}
	public String getInterfaceParamsString() {
		return interfaceParamsString;
	}
	public void setInterfaceParamsString(String interfaceParamsString) {
		this.interfaceParamsString = interfaceParamsString;
	}
	public String getModifiedParamsString() {
		return modifiedParamsString;
	}
	public void setModifiedParamsString(String modifiedParamsString) {
		this.modifiedParamsString = modifiedParamsString;
	}
	
	/**
	 * For example, interfaces "A,B" with modified "X,$Y,$Z" give A, $CX, $AS, B, $CX, $AS, then
	 * the current interface, $Y, $Z. The monitor only receives a status label.
	 */
	public List getConfigArr(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception{
		List<String> configArr = new ArrayList<String>();		
		// An empty string still splits into one empty entry, and that entry is added below as an
		// interface without filtering.
		String[] interfaceParamArr = this.getInterfaceParamsString().split(",");
		String[] modifiedParamArr = this.getModifiedParamsString().split(",");
		List<String> uleCmds = new ArrayList<String>(); //ULE commands, starting with $
		List<String> normalCmds = new ArrayList<String>();
		//Split modifiedParamArr into ULE and normal commands
		for (int i=0;i<modifiedParamArr.length;i++){
			// Empty tokens, such as the one in "X,,Y", are skipped. Entries containing $ are ULE
			// commands and are kept verbatim; all other entries get the $C prefix.
			if (!modifiedParamArr[i].isEmpty() && !modifiedParamArr.equals("")){
				if (modifiedParamArr[i].contains("$")){
					uleCmds.add(modifiedParamArr[i]);
				} else {
					normalCmds.add("$C"+modifiedParamArr[i]);
				}
			}
		}	
		//Rebuild configArr
		for (int i=0;i<interfaceParamArr.length;i++){
			configArr.add(interfaceParamArr[i]);               
		    for (String nor: normalCmds){
		    	configArr.add(nor);
		    }
		    configArr.add(saveInterfaceCmdMuseo);
		}
		// The current interface follows every interface block, so it is the last interface entry
		// before the ULE commands.
		configArr.add(this.currentInterface);
		monitor.setCurrent(LRes.getString("ULE"));
		// ULE commands are appended only when there are at least two of them.
		if (uleCmds.size()>1){
			for (String elem: uleCmds){
				configArr.add(elem);
			}			
		}		
		return configArr;		
	}

	/**
	 * Works like getConfigArr, except that every interface name, including the current one, gets
	 * the -r02 suffix. The save command follows each interface and, when there are normal
	 * commands, follows them as well. For example, interface "A" with modified "X" gives A-r02,
	 * $As, $CX, $As, current-r02.
	 */
	public List getConfigArrOEM(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception{
		List<String> configArr = new ArrayList<String>();
		String[] interfaceParamArr = this.getInterfaceParamsString().split(",");
		String[] modifiedParamArr = this.getModifiedParamsString().split(",");
		List<String> uleCmds = new ArrayList<String>();
		List<String> normalCmds = new ArrayList<String>();
		for (int i=0;i<interfaceParamArr.length;i++) {
			interfaceParamArr[i]=interfaceParamArr[i]+"-r02";
		}
		//Split modifiedParamArr into ULE and normal commands
		for (int i=0;i<modifiedParamArr.length;i++){
			if (!modifiedParamArr[i].isEmpty() && !modifiedParamArr.equals("")){
				if (modifiedParamArr[i].contains("$")){
					uleCmds.add(modifiedParamArr[i]);
				} else {
					normalCmds.add("$C"+modifiedParamArr[i]);
				}
			}
		}	
		//Rebuild configArr
		for (int i=0;i<interfaceParamArr.length;i++){
			configArr.add(interfaceParamArr[i]);
			configArr.add(saveInterfaceCmdOEM);
		    for (String nor: normalCmds){
		    	configArr.add(nor);
		    }
		    if (!normalCmds.isEmpty())configArr.add(saveInterfaceCmdOEM);
		}
		configArr.add(this.currentInterface +"-r02");
		monitor.setCurrent(LRes.getString("ULE"));
		if (uleCmds.size()>1){
			for (String elem: uleCmds){
				configArr.add(elem);
			}			
		}		
		return configArr;
	}
	/**
	 * Unlike the $-based variants, this one recognizes ULE commands by their containing 7FF80 and
	 * uses normal commands without a prefix. Each interface block ends with the FRS save command.
	 */
	public List getConfigArrFRS(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception{
		List<String> configArr = new ArrayList<String>();		
		String[] interfaceParamArr = this.getInterfaceParamsString().split(",");
		String[] modifiedParamArr = this.getModifiedParamsString().split(",");
		List<String> uleCmds = new ArrayList<String>(); //ULE commands, containing 7FF80
		List<String> normalCmds = new ArrayList<String>();
		//Split modifiedParamArr into ULE and normal commands
		for (int i=0;i<modifiedParamArr.length;i++){
			if (!modifiedParamArr[i].isEmpty() && !modifiedParamArr.equals("")){
				if (modifiedParamArr[i].contains("7FF80")){
					uleCmds.add(modifiedParamArr[i]);
				} else {
					normalCmds.add(modifiedParamArr[i]);
				}
			}
		}	
		//Rebuild configArr
		for (int i=0;i<interfaceParamArr.length;i++){
			configArr.add(interfaceParamArr[i]);               
		    for (String nor: normalCmds){
		    	configArr.add(nor);
		    }
		    configArr.add(saveInterfaceCmdFRS);
		}
		configArr.add(this.currentInterface);
		monitor.setCurrent(LRes.getString("ULE"));
		if (uleCmds.size()>1){
			for (String elem: uleCmds){
				configArr.add(elem);
			}			
		}		
		return configArr;		
	}	
}
