/*
 * Follows window events of the whole application to pick a parent for new dialogs, skipping splash
 * and progress windows by walking up their owners in usable.
 */
package legacy.smart.swing.util;

import java.awt.AWTEvent;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

import legacy.smart.swing.SplashWindow;
import legacy.smart.swing.component.monitor.JmProgressMonitor;

/**
 * Knows the window to use as parent of new dialogs: the active window, or else the last one
 * activated (activeWindow, which the program may also set). The splash window and progress
 * monitors are never returned; their owner is returned instead.
 */
public class ActiveWindowTracker {

	public static volatile Window activeWindow;

	static {
		// The listener is registered when the class is first used, so windows activated before
		// that are not seen until they are activated again.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				Window window = (Window) event.getSource();
				if (event.getID() == WindowEvent.WINDOW_ACTIVATED) {
					if (!isIgnored(window)) {
						activeWindow = window;
					}
				} else if (event.getID() == WindowEvent.WINDOW_CLOSED && window == activeWindow) {
					// When the remembered window closes, its nearest usable owner takes its place,
					// or null if there is none.
					activeWindow = usable(window.getOwner());
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	public static Window findActiveWindow() {
		// The focus manager's active window is preferred; activeWindow is used only when the focus
		// manager reports none.
		Window window = usable(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
		if (window == null) {
			window = usable(activeWindow);
		}
		return window;
	}

	private static Window usable(Window window) {
		while (window != null && isIgnored(window)) {
			window = window.getOwner();
		}
		return window;
	}

	private static boolean isIgnored(Window window) {
		return window instanceof SplashWindow || window instanceof JmProgressMonitor.MonitorDialog;
	}
}
