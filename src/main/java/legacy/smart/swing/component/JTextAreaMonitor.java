/*
 * Lets a text area serve as a progress monitor by appending each status on its own line, ignoring
 * the numeric progress and never reporting a stop.
 */
package legacy.smart.swing.component;

import javax.swing.JTextArea;

import legacy.smart.util.ProgressMonitorInterface;

public class JTextAreaMonitor extends JTextArea implements ProgressMonitorInterface {

	@Override
	public void setCurrent(String status, int current) {
		append(status + "\n");
	}

	@Override
	public void setCurrent(String status) {
		append(status + "\n");
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public boolean isConsole() {
		return true;
	}

}
