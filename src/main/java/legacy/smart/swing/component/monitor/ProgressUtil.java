/*
 * Builds every JmProgressMonitor over a usable owner window and keeps a shared list of the modal
 * ones that are still open. A monitor enters the list when created and leaves it in stopMonitor,
 * which stop(), the monitor's own stop and its window-closed handler all go through. This keeps
 * the list and each monitor's closed flag in step. The list is accessed under synchronization
 * because monitors may be created and stopped from any thread.
 */
package legacy.smart.swing.component.monitor;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import legacy.smart.swing.util.ActiveWindowTracker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the progress monitors and keeps the modal ones that are still open, so that stop() can
 * close the last one before an error or question is shown.
 */
public class ProgressUtil {

	static Logger log = LogManager.getLogger(ProgressUtil.class.getName());

	/** Open modal monitors, oldest first. */
	private static final List<JmProgressMonitor> monitors = new ArrayList<JmProgressMonitor>();

	/** Not stoppable, over the active window. */
	public static JmProgressMonitor createModalProgressMonitor() {
		return createModalProgressMonitor(null, false, false);
	}

	/** Not stoppable, over the window of owner. */
	public static JmProgressMonitor createModalProgressMonitor(Component owner) {
		return createModalProgressMonitor(owner, false, false);
	}

	/**
	 * Indeterminate monitor over the window of owner (the active window when null).
	 * @param stoppable shows a Stop button; the caller polls isStopped()
	 * @param b2 false at every call; it has no effect
	 */
	public static JmProgressMonitor createModalProgressMonitor(Component owner, boolean stoppable, boolean b2) {
		// Total 0, indeterminate and no popup delay: the dialog appears at the next event-thread
		// turn.
		return createModalProgressMonitor(owner, 0, true, 0, stoppable, b2);
	}

	/**
	 * @param total maximum of the values passed to setCurrent(String, int)
	 * @param indeterminate the bar only shows activity
	 * @param millisToPopup delay before the dialog appears
	 * @param stoppable shows a Stop button; the caller polls isStopped()
	 * @param b2 false at every call; it has no effect
	 */
	public static JmProgressMonitor createModalProgressMonitor(Component owner, int total, boolean indeterminate,
			int millisToPopup, boolean stoppable, boolean b2) {
		// Always passes modal true; only monitors made here are recorded for stop() and
		// getLastMonitor().
		JmProgressMonitor monitor = new JmProgressMonitor(getOwnerWindow(owner), total, indeterminate, millisToPopup,
				stoppable, true);
		synchronized (monitors) {
			monitors.add(monitor);
		}
		return monitor;
	}

	/**
	 * Monitor of a whole macro run. It is not modal, because each macro step opens its own dialogs
	 * while it is shown, and stop()/getLastMonitor() leave it alone: the macro closes it after its
	 * last step (or it closes with its owner). The bar follows CurrentStep of TotalSteps.
	 */
	public static JmProgressMonitor createModalProgressMacroMonitor(Component owner, boolean stoppable, boolean b2) {
		// Total 0 keeps the bar indeterminate until update sees a TotalSteps above 0.
		return new JmProgressMonitor(getOwnerWindow(owner), 0, true, 0, stoppable, false);
	}

	/**
	 * @return the most recent modal monitor that is still open, or null
	 */
	public static JmProgressMonitor getLastMonitor() {
		synchronized (monitors) {
			// The last element is the newest, so nested monitors are stopped innermost first.
			return monitors.isEmpty() ? null : monitors.get(monitors.size() - 1);
		}
	}

	/** Closes the most recent modal monitor that is still open, if any. */
	public static void stop() {
		stopMonitor(getLastMonitor());
	}

	/** Closes monitor; null and already closed monitors are ignored. */
	public static void stopMonitor(JmProgressMonitor monitor) {
		if (monitor == null) {
			return;
		}
		synchronized (monitors) {
			// Removing a monitor that is not in the list does nothing, so a second stop, or
			// windowClosed after stop, only skips the close below.
			monitors.remove(monitor);
		}
		// isClosed lets repeated calls skip posting another dispose.
		if (!monitor.isClosed()) {
			monitor.close();
		}
	}

	/** The window of owner, or the active window; never another monitor, which may close first. */
	private static Window getOwnerWindow(Component owner) {
		Window window = null;
		if (owner instanceof Window) {
			window = (Window) owner;
		} else if (owner != null) {
			window = SwingUtilities.getWindowAncestor(owner);
		}
		// Walks past progress dialogs: an owner inside a monitor resolves to the window that
		// monitor is over, since the monitor may be disposed while the new dialog is still open.
		while (window instanceof JmProgressMonitor.MonitorDialog) {
			window = window.getOwner();
		}
		if (window == null) {
			// When no component or window was given, this falls back to the tracked active window,
			// which may itself be null.
			window = ActiveWindowTracker.findActiveWindow();
		}
		return window;
	}
}
