/*
 * Checks, on a real display, what ShowMessage does when a worker thread calls it while a modal
 * progress monitor is up over a frame. The test makes the frame the tracked active window, opens
 * the monitor, and starts the worker. It then finds the new windows with its own polling helper,
 * which only the test's 30 s timeout bounds.
 */
package legacy.smart.hhr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.ActiveWindowTracker;

import org.junit.Test;

/** Needs a display (xvfb-run). */
public class ShowMessageTest {

	/**
	 * A worker shows a stoppable progress monitor over the main frame, then reports a warning:
	 * the monitor is closed first and the message belongs to the frame, so it stays up when the
	 * monitor goes away and the worker continues once it is dismissed.
	 */
	@Test(timeout = 30000)
	public void warningFromWorkerClosesMonitorAndStaysOverFrame() throws Exception {
		final JFrame frame = new JFrame("main");
		SwingUtilities.invokeAndWait(() -> {
			frame.setSize(300, 200);
			frame.setVisible(true);
		});
		// Set directly, so the owner check below has a known window to compare against.
		ActiveWindowTracker.activeWindow = frame;
		try {
			JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(frame, true, false);
			monitor.setCurrent("reading");
			Window monitorWindow = waitFor(w -> w instanceof JmProgressMonitor.MonitorDialog);

			// Called off the event thread. The join after the message is disposed shows that the
			// call returns once the message is gone.
			Thread worker = new Thread(() -> ShowMessage.show("Speed", "out of range", JOptionPane.WARNING_MESSAGE));
			worker.start();
			Window message = waitFor(w -> w instanceof JDialog && !(w instanceof JmProgressMonitor.MonitorDialog));

			assertSame(frame, message.getOwner());
			assertNull(ProgressUtil.getLastMonitor());
			// The monitor closes asynchronously; the message is checked only after the monitor is
			// gone and 200 ms more have passed.
			while (monitorWindow.isDisplayable()) {
				Thread.sleep(20);
			}
			Thread.sleep(200);
			assertTrue(message.isShowing());

			SwingUtilities.invokeAndWait(message::dispose);
			worker.join(5000);
			assertFalse(worker.isAlive());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Returns the first showing window that passes the test, polling every 20 ms with no limit of
	 * its own.
	 */
	private static Window waitFor(Predicate<Window> p) throws InterruptedException {
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && p.test(w)) {
					return w;
				}
			}
			Thread.sleep(20);
		}
	}
}
