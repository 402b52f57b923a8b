/*
 * Runs a configured list of service-port command strings against a device connection and can back
 * up and restore its whole configuration. runMacro opens a dialog, passing this macro, when the
 * chosen dialog is ForceDeviceConnection. runServicePortCommandsMacro sends "$S", then each list
 * entry, advancing the progress monitor once per entry, then "$Ar". Four entry names get special
 * handling. ReadEntireConfiguration queries the device and saves a semicolon-separated replay
 * script to DeviceConfiguration.txt. WriteEntireConfiguration replays that file and deletes it, so
 * it needs an earlier ReadEntireConfiguration to have anything to send.
 */
package legacy.smart.macro;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.upfirmw.JDialogMuseoReset;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class ServicePortCommands implements IMacro {

	/**
	 * Commands run in list order; each is either one of the special names matched in
	 * runServicePortCommandsMacro or a raw string sent as is.
	 */
	private List<String> ServicePortCommandsList;
	
	public enum Dialogs { ConnectionDialog, ForceDeviceConnection };
	/**
	 * Picks what runMacro shows; only ForceDeviceConnection opens anything.
	 */
	private Dialogs Dialog;
	
	private Frame parent;
	private boolean modal;
	
	private int GuiSteps = 0;
	//In the Steps calculation to display the monitor only macro steps are considered.
	private JmProgressMonitor monitor = null;
	private JDialogMuseoReset jDialogMuseoReset = null;
	/**
	 * Cleared at the start of every runMacro and read back through getForceClosing.
	 */
	public boolean ForceClosing = false;

	public List<String> getServicePortCommandsList() {
		return ServicePortCommandsList;
	}
	
	public void setServicePortCommandsList(List<String> servicePortCommandsList) {
		ServicePortCommandsList = servicePortCommandsList;
	}

	public Dialogs getDialog() {
		return Dialog;
	}

	public void setDialog(Dialogs dialog) {
		Dialog = dialog;
	}

	@Override
	public void runMacro()
	{
		// Reset first so a value left over from an earlier run cannot leak into this one.
		ForceClosing = false;
	
		switch (Dialog) {
		case ForceDeviceConnection:
			showForceDeviceConnection();
			break;
		}
	}
	
	@Override
	public void setParentGUI (Frame parent , boolean modal)
	{
		// Kept for showForceDeviceConnection, so this must be called before runMacro for the
		// dialog to get its owner and modality.
		this.parent = parent;
		this.modal = modal;
	}

	@Override
	public void setMonitor(JmProgressMonitor monitor) {
		this.monitor = monitor;
	
	}

	@Override
	public JmProgressMonitor getMonitor() {
		return monitor;	
	}

	/**
	 * Needs a monitor set through setMonitor. It advances CurrentStep and fills the
	 * MACRO_EXECUTION text. For example, with CurrentStep 2 and TotalSteps 5 it becomes 3, giving
	 * ${0}=3, ${1}=5, ${2}=2.
	 */
	public void updateMonitor() {
		
		monitor.CurrentStep++;
		String macroText = LRes.getString("MACRO_EXECUTION");
		// Clamps at the total so overshooting never shows more steps than exist. Reaching 5 of 5
		// gives ${0}, ${1} and ${2} all equal to 5.
		if (monitor.CurrentStep >= monitor.TotalSteps) {
			monitor.CurrentStep = monitor.TotalSteps;
			macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
			macroText = StringUtils.replace(macroText, "${2}", "" + (monitor.CurrentStep));
		}
		else {
			macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
			int step_1 = monitor.CurrentStep - 1;
			macroText = StringUtils.replace(macroText, "${2}", "" + (step_1));
		}
		
		monitor.setCurrent(macroText);
		
	
	}

	@Override
	public int getSteps() {
		// One step per command, matching the single updateMonitor call made for each list entry.
		return ServicePortCommandsList.size();
	}

	@Override
	public boolean getForceClosing() {
		return ForceClosing;
	}

	/**
	 * Returns false on any exception that escapes, for example a failing send. The four special
	 * handlers catch their own exceptions and only log them, so the loop continues past their
	 * failures.
	 */
	public boolean runServicePortCommandsMacro( Connection connection)
	{
		try
		{
			String response = connection.sendReceive("$S");
            System.out.println("Service Port Commands Macro. " +  response + "\n");
			
			for(String cmd : ServicePortCommandsList)
			{
				// Matching uses contentEquals, so only exact, case-sensitive entries get special
				// handling; anything else falls through to the raw send.
				if (cmd.contentEquals("$EU10"))
				{
					run_EU10_cmd(cmd, connection);
				}
				else
				{
					if (cmd.contentEquals("$Fh03"))
					{
						run_Fh03_cmd(cmd, connection);
					}
					else
					{
						
						if (cmd.contentEquals("ReadEntireConfiguration"))
						{
							run_ReadEntireConfiguration(connection);
						}
						else
						{
						
							if (cmd.contentEquals("WriteEntireConfiguration"))
							{
								run_WriteEntireConfiguration(connection);
							}
							else
							{
								// These listed strings are parsed as hexadecimal into a Long. They
								// are sent after "$NH" in decimal form, not as the hex text.
								if ((cmd.contentEquals("468E037936"))) //Standard model
								{
									Long standardModel = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + standardModel);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("468E12E286"))) //Digimarc model
								{
									Long digimarcModel = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + digimarcModel);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("48E8053E36"))) // DPM Healthcare model
								{
									Long dpmHealthcareModel = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + dpmHealthcareModel);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("48E8053E9B"))) // DPM Manufacturing model
								{
									Long dpmManufacturingModel = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + dpmManufacturingModel);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("4693F98146"))) // HP model
								{
									Long hpModel = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + hpModel);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("48E814A786"))) //HP Digimarc model
								{
									Long hp_dgmModel = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + hp_dgmModel);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("468E03799B"))) //Standard model plus Digimarc
								{
									Long standardModelPlusDigimarc = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + standardModelPlusDigimarc);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else if ((cmd.contentEquals("4693F981AB"))) //HP model plus Digimarc
								{
									Long hpModelPlusDigimarc = Long.parseLong(cmd , 16); 
									response = connection.sendReceive("$NH" + hpModelPlusDigimarc);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
								else
								{
									// Any entry not matched above goes to the device unchanged.
									response = connection.sendReceive(cmd);
							        System.out.println("Service Port Commands Macro. " +  response + "\n");
								}
							}
						}
					}
				}
				// Called after every entry, including special ones, so the monitor reaches
				// TotalSteps when the list is done.
				updateMonitor();
			}
			response = connection.sendReceive("$Ar");
	        System.out.println("Service Port Commands Macro. " +  response + "\n");
	        
	        // The four-second pause after "$Ar" holds the caller before true is returned.
	        Thread.sleep(4000);
	        
	    	return true;
		}
		catch(Exception exc)
		{
			return false;
		}  
	}

	/**
	 * Waits 500 ms, sends the command, then waits 2 s before the next list entry runs.
	 */
	private void run_EU10_cmd(String cmd, Connection connection) {
				
		try{
			
			Thread.sleep(500);
			
			String response = connection.sendReceive(cmd);
            System.out.println("Service Port Commands Macro. " +  response + "\n");

			Thread.sleep(2000);
			
		}
		catch(Exception e)
		{
			System.out.println("Exception in macro EU10 " + e.toString() + "\n");
		}
	}
	
	private void run_Fh03_cmd(String cmd, Connection connection) {
		
		try{
			
			Thread.sleep(500);
			
			// These three responses are discarded; the commands only prepare the device before the
			// real command is sent.
			String response = connection.sendReceive("$CSNRM00");
			response = connection.sendReceive("$CMOMD00");
			response = connection.sendReceive("$r02");

			Thread.sleep(1000);
			
			response = connection.sendReceive(cmd);
            System.out.println("Service Port Commands Macro. " +  response + "\n");

			// Blocks the calling thread for a full minute after the command.
			Thread.sleep(60000);
			
		}
		catch(Exception e)
		{
			System.out.println("Exception in macro Fh03 " + e.toString() + "\n");
		}
	}
	
	/**
	 * Builds one string of commands, each ending in ";". Every query that answers with the "$>"
	 * prefix has that prefix cut off, and the rest is stored behind the matching set command. For
	 * example, "$>ABC" from "$nS" becomes "$NSABC;".
	 */
	private void run_ReadEntireConfiguration(Connection connection) {
		String currentIFTYPE = null;
		String currentConf = null;
				
		try{
			
			// Removed first because the writer below appends. Without the delete, a second backup
			// would be added to the old one and both would be replayed.
			File deviceConfiguration = new File("DeviceConfiguration.txt");
			if ( deviceConfiguration.exists())
			{
				deviceConfiguration.delete();
			}
			
			String backUp = ""; 
			
			// These three commands open every saved script, so replay sends them before any stored
			// value.
			backUp += "$Ae;";
			backUp += "$Er;";
			backUp += "$AR;";
			
			String serialNumber = connection.sendReceive("$nS");
			if (serialNumber.startsWith("$>"))
			{
					backUp += "$NS" + serialNumber.substring(2) + ";";
			}
			
			String model = connection.sendReceive("$nM");
			if (model.startsWith("$>"))
			{
				backUp += "$NM" + model.substring(2) + ";";
			}
			
			String h = connection.sendReceive("$nH");
			if (h.startsWith("$>"))
			{
				backUp += "$NH" + h.substring(2) + ";";
			}
						
			String b = connection.sendReceive("$nB");
			if (b.startsWith("$>"))
			{
				backUp += "$NB" + b.substring(2) + ";";
			}
			
			String systemConfiguration = connection.sendReceive("$yF");
			if (systemConfiguration.startsWith("$>"))
			{
				backUp += "$YF" + systemConfiguration.substring(2) + ";";
			}
			
			String aimingCalibration = connection.sendReceive("$Fa");
			if (aimingCalibration.startsWith("$>"))
			{
				// The "$Fa" answer is stored behind "$Fd", not behind an uppercased form of the
				// query.
				backUp += "$Fd" + aimingCalibration.substring(2) + ";";
			}
			
				String btcuCalibration = connection.sendReceive("$cBTCU");
				if (btcuCalibration.startsWith("$>"))
				{
					backUp += "$CBTCU" + btcuCalibration.substring(2) + ";";
				}
				
				String btfuCalibration = connection.sendReceive("$cBTFU");
				if (btfuCalibration.startsWith("$>"))
				{
					backUp += "$CBTFU" + btfuCalibration.substring(2) + ";";
				}
				
				String facdCalibration = connection.sendReceive("$cFACD");
				if (facdCalibration.startsWith("$>"))
				{
					backUp += "$CFACD" + facdCalibration.substring(2) + ";";
				}
				
				String fasmCalibration = connection.sendReceive("$cFASM");
				if (fasmCalibration .startsWith("$>"))
				{
					backUp += "$CFASM" + fasmCalibration .substring(2) + ";";
				}
				
				String fahfCalibration = connection.sendReceive("$cFAHF");
				if (fahfCalibration.startsWith("$>"))
				{
					backUp += "$CFAHF" + fahfCalibration.substring(2) + ";";
				}
				
				String fassCalibration = connection.sendReceive("$cFASS");
				if (fassCalibration.startsWith("$>"))
				{
					backUp += "$CFASS" + fassCalibration.substring(2) + ";";
				}
				
				String famnCalibration = connection.sendReceive("$cFAMN");
				if (famnCalibration.startsWith("$>"))
				{
					backUp += "$CFAMN" + famnCalibration.substring(2) + ";";
				}
				
				String famcCalibration = connection.sendReceive("$cFAMC");
				if (famcCalibration.startsWith("$>"))
				{
					backUp += "$CFAMC" + famcCalibration.substring(2) + ";";
				}
				
				String facfCalibration = connection.sendReceive("$cFACF");
				if (facfCalibration.startsWith("$>"))
				{
					backUp += "$CFACF" + facfCalibration.substring(2) + ";";
				}
				
				String srraCalibration = connection.sendReceive("$cSRRA");
				if (srraCalibration.startsWith("$>"))
				{
					backUp += "$CSRRA" + srraCalibration.substring(2) + ";";
				}	
				
				String stcpCalibration = connection.sendReceive("$cSTCP");
				if (stcpCalibration.startsWith("$>"))
				{
					backUp += "$CSTCP" + stcpCalibration.substring(2) + ";";
				}	
				
				String stfaCalibration = connection.sendReceive("$cSTFA");
				if (stfaCalibration.startsWith("$>"))
				{
					backUp += "$CSTFA" + stfaCalibration.substring(2) + ";";
				}	
				
			// Added without a query, so on replay it is sent after the STFA value and before the
			// BTRA value.
			backUp += "$CBMDE00;";
			
			String btraCalibration = connection.sendReceive("$cBTRA");
			if (btraCalibration.startsWith("$>"))
			{
				backUp += "$CBTRA" + btraCalibration.substring(2) + ";";
			}
			
			String btpfCalibration = connection.sendReceive("$cBTPF");
			if (btpfCalibration.startsWith("$>"))
			{
				backUp += "$CBTPF" + btpfCalibration.substring(2) + ";";
			}
			
			String rfnkCalibration = connection.sendReceive("$cRFNK");
			if (rfnkCalibration.startsWith("$>"))
			{
				backUp += "$CRFNK" + rfnkCalibration.substring(2) + ";";
			}	
			
			String faccCalibration = connection.sendReceive("$cFACC");
			if (faccCalibration.startsWith("$>"))
			{
				backUp += "$CFACC" + faccCalibration.substring(2) + ";";
			}	
			
			String faacCalibration = connection.sendReceive("$cFAAC");
			if (faacCalibration.startsWith("$>"))
			{
				backUp += "$CFAAC" + faacCalibration.substring(2) + ";";
			}	
			
			String favsCalibration = connection.sendReceive("$cFAVS");
			if (favsCalibration.startsWith("$>"))
			{
				backUp += "$CFAVS" + favsCalibration.substring(2) + ";";
			}	
			
			// Raw responses are kept, prefix included, so the catch block can put the device back
			// if anything below throws.
			currentIFTYPE = connection.sendReceive("$hA");
			currentConf = connection.sendReceive("$a");
			String uleResponse = connection.sendReceive("$u");
			
			for(int i = 0; i < CustomConfigurationFile.listIfType.length; i++)
			{
				String ift = CustomConfigurationFile.listIfType[i];
				// The compared value is the raw "$hA" response; any entry equal to it is skipped.
				if (!(ift.contentEquals(currentIFTYPE)))
				{
					// This switches the device's interface type. That is why the original type and
					// configuration are sent back after the loop.
					String response = connection.sendReceive("$HA" + ift);
					if ((response !=null) && (response.startsWith("$>")))
					{
						String confInterfaceType = connection.sendReceive("$a");
						connection.sendReceive("$M" + ift);
						String confMasterDefault = connection.sendReceive("$a");
				
						// Compares the configuration read under this interface type with the one
						// read after "$M" for the same type. Only the differences are saved, each
						// as a "$C" command between "$HA" and "$AS".
						List params = CustomConfigurationFile.compareConf( confInterfaceType, confMasterDefault);
						if (params.size() > 0)
						{
							backUp += "$HA" + ift  + ";";
							for(Iterator it = params.iterator(); it.hasNext();) {
								String parameter = (String)it.next();							
								backUp += "$C"+ parameter + ";" ;
							}
							backUp += "$AS;";
						}
					}
				}				
			}
			
			// Restoring here does two things. It returns the live device to its starting type and
			// configuration, and it puts those commands at the end of the script, so a replay
			// finishes in that same state.
			if (currentIFTYPE.startsWith("$>"))
			{
				backUp += "$HA"+ currentIFTYPE.substring(2) + ";" ;
				connection.sendReceive("$HA"+ currentIFTYPE.substring(2));
			}	
			if (currentConf.startsWith("$>"))
			{
				// The configuration read by "$a" is comma-separated. Each item becomes its own
				// "$C" command.
				String[] restoreCmds = StringUtils.split(currentConf.substring(2), ",");
				for(int i = 0; i < restoreCmds.length; i++)
				{
					backUp +=  "$C"+  restoreCmds[i] + ";";
					connection.sendReceive("$C"+  restoreCmds[i]);
				}
			}
			if (uleResponse.startsWith("$>"))
			{
				String uleCmd = uleResponse.substring(2);				
				// The ULE answer is converted through UleParameter into separate commands, each
				// stored with its own ";" terminator.
				String ule = UleParameter.cmdToString(uleCmd);
				List cmdUleList = UleParameter.getUleCmdList(ule);
				for(Iterator it = cmdUleList.iterator(); it.hasNext();) {
					String uleIteration = (String)it.next();							
					backUp += uleIteration + ";" ;
				}
				
			}
			
			FileWriter writer = new FileWriter("DeviceConfiguration.txt", true);
			BufferedWriter bw = new BufferedWriter(writer);
			PrintWriter logOut = new PrintWriter(bw);
			// The whole script goes on one println line, so the file is complete only after close.
			logOut.println(backUp);
			logOut.close();
			
		}
		catch(Exception e)
		{
			System.out.println("Exception in macro run_ReadEntireConfiguration " + e.toString() + "\n");
			// Best effort: put the device back on its original interface type and configuration.
			try {
				if ((currentIFTYPE != null) && currentIFTYPE.startsWith("$>"))
				{
					connection.sendReceive("$HA"+ currentIFTYPE.substring(2));
					if ((currentConf != null) && currentConf.startsWith("$>"))
					{
						String[] restoreCmds = StringUtils.split(currentConf.substring(2), ",");
						for(int i = 0; i < restoreCmds.length; i++)
						{
							connection.sendReceive("$C"+  restoreCmds[i]);
						}
					}
				}
			}
			catch(Exception restoreExc)
			{
				System.out.println("Exception in macro run_ReadEntireConfiguration " + restoreExc.toString() + "\n");
			}
		}
	}
	
	/**
	 * Does nothing unless DeviceConfiguration.txt exists. A failed command is logged and the rest
	 * are still sent.
	 */
	private void run_WriteEntireConfiguration(Connection connection) {
		try{
			
			File deviceConfiguration = new File("DeviceConfiguration.txt");
			if ( deviceConfiguration.exists())
			{
				// StringUtils.split treats neighbouring separators as one and yields no empty
				// tokens, so each token is one command to send.
				String[] restoreCmds = StringUtils.split(FileUtil.readFileToString("DeviceConfiguration.txt", false), ";");
				for(int i = 0; i < restoreCmds.length; i++)
				{
					String response = connection.sendReceive(restoreCmds[i]);
					if (!(response.startsWith("$>")))
					{
						System.out.println("Error during the restore of the entire configuration. Cmd sent = "+ restoreCmds[i] + "; response = "+ response + "; \n");
					}
				}
				// Deleted after replay so the same backup is not applied again by a later
				// WriteEntireConfiguration.
				deviceConfiguration.delete();
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception in macro run_WriteEntireConfiguration " + e.toString() + "\n");
		}
	}
	
	private void showForceDeviceConnection()
	{	
		// The dialog gets this macro along with the stored parent and modal flag, and the returned
		// dialog is kept in a field.
		jDialogMuseoReset = JDialogMuseoReset.openJDialogMuseoReset(parent, modal, this);
	}
}
