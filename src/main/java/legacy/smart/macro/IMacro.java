package legacy.smart.macro;

import java.awt.Frame;

import legacy.smart.swing.component.monitor.JmProgressMonitor;

/**
 * A step of a macro run: it gets a parent window and a progress monitor, then runMacro starts it.
 */
public interface IMacro {

	// parentGUI
	public void setParentGUI (Frame parent, boolean modal);
	
	// Progress Bar Monitor
	public void setMonitor( JmProgressMonitor monitor);
	
	// Progress Bar Monitor
	public JmProgressMonitor getMonitor();
	
	// Macro
	public void runMacro();
	
	// public int getSteps() : returns the number of step include or not in the macro 
	public int getSteps();
	
	// public boolean getForceClosing() : returns if needed to stop the macro
	public boolean getForceClosing();
	
}
