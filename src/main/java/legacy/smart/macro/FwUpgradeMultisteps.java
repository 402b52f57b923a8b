/*
 * Opens the firmware upgrade dialog for a boot stage, an application stage or both, as chosen
 * through setBoot and setApplication. runMacro sets the starting step, clears ForceClosing and
 * passes this object to JDialogUpgradeFirmware. The dialog thereby gets the public step, interface
 * action and closing fields. setParentGUI must come before runMacro, and setMonitor before
 * updateMonitor, because updateMonitor dereferences the monitor without a check.
 */
package legacy.smart.macro;

import java.awt.Frame;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.upfirmw.JDialogUpgradeFirmware;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class FwUpgradeMultisteps  implements IMacro {

	private Frame parent;
	private boolean modal;
	public enum  FwUpgradeSteps {Step1, Step2, End};
	public enum  InterfaceActions {waitUsb, starRs232, starUSBCom, starNoRs232, startETH, startETHRemote};
	
	private JmProgressMonitor Monitor = null;
	private boolean Boot = false;
	private boolean Application = false;
	private boolean CheckPidBoot = false;
	private boolean CheckPidApplication = true;
	public boolean ForceClosing = false;
	
	/**
	 * Starts at Step1; runMacro overwrites it only when Boot or Application is set.
	 */
	public FwUpgradeSteps FwUpgradeStep = FwUpgradeSteps.Step1;
	public InterfaceActions InterfaceAction = InterfaceActions.waitUsb;
	
	public boolean getBoot() {
		return Boot;
	}
	public void setBoot(boolean boot) {
		this.Boot = boot;
	}
	public boolean getApplication() {
		return Application;
	}
	public void setApplication(boolean application) {
		this.Application = application;
	}
	public boolean getCheckPidApplication() {
		return CheckPidApplication;
	}
	public void setCheckPidApplication(boolean checkPidApplication) {
		CheckPidApplication = checkPidApplication;
	}
	public boolean getCheckPidBoot() {
		return CheckPidBoot;
	}
	public void setCheckPidBoot(boolean checkPidBoot) {
		CheckPidBoot = checkPidBoot;
	}
	
	@Override
	public void runMacro(){
		// Cleared on every run so that a close request left over from an earlier run does not
		// carry into this one.
		this.ForceClosing = false;
		
		// Boot wins over Application, giving Step1 when both are set. With neither set, the dialog
		// is not opened and the step stays as it was.
		if (Boot || Application){
			if (Boot){
				FwUpgradeStep = FwUpgradeSteps.Step1;
			}else if (Application){
				FwUpgradeStep = FwUpgradeSteps.Step2;
			}
			
			JDialogUpgradeFirmware.openJDialogUpgradeFirmware(parent, modal, this);
		}
	}
	
	@Override
	public void setParentGUI(Frame parent, boolean modal) {
		this.parent = parent;
		this.modal = modal;
	}
	
	@Override
	public void setMonitor(JmProgressMonitor monitor) {
		Monitor = monitor;
	}
	
	@Override
	public JmProgressMonitor getMonitor() {
		return Monitor;
	}

	/**
	 * Advances the monitor one step and fills the placeholders: ${0} is the current step, ${1} the
	 * total and ${2} the completed count. With a total of 2, the first call shows 1, 2, 0. The
	 * second reaches the total and shows 2, 2, 2. Later calls stay clamped at 2.
	 */
	public void updateMonitor() {
		// **************************************
		// MONITOR
		// **************************************
		Monitor.CurrentStep++;
		String macroText = LRes.getString("MACRO_EXECUTION");
		if (Monitor.CurrentStep >= Monitor.TotalSteps){
			Monitor.CurrentStep = Monitor.TotalSteps;
			macroText = StringUtils.replace(macroText, "${0}", "" + Monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", "" + Monitor.TotalSteps);
			macroText = StringUtils.replace(macroText, "${2}", "" + Monitor.CurrentStep);
		}else{
			macroText = StringUtils.replace(macroText, "${0}", "" + Monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", "" + Monitor.TotalSteps);
			int step = Monitor.CurrentStep - 1;
			macroText = StringUtils.replace(macroText, "${2}", "" + step);
		}

		Monitor.setCurrent(macroText);
		// **************************************
	}
	
	@Override
	public int getSteps() {
		
		// One step for each enabled stage, as the upgrade dialog advances the monitor once per
		// stage, so Boot plus Application gives 2 and neither gives 0.
		int guiSteps = 0;		
		
		// Step 1
		if (Boot){
			guiSteps += 1;
		}
		
		// Step 2
		if (Application){
			guiSteps += 1;
		}
		
		
		return guiSteps;
	}
	
	@Override
	public boolean getForceClosing() {
		return ForceClosing;
	}
}
