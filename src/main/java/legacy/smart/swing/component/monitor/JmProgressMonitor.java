/*
 * Shows the progress of work running on another thread in a dialog that is built, updated and
 * disposed only on the event thread. Callers write the status, values and Stop flag through
 * volatile fields. refresh queues at most one update at a time, and update copies the latest
 * values into the labels and bar. show runs once, after the popup delay or at the next
 * event-thread turn, and does nothing once close has set closed, so stop may come before or after
 * the dialog appears.
 */
package legacy.smart.swing.component.monitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import legacy.smart.util.ProgressMonitorInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Progress dialog with a message, an optional picture, a progress bar and (when stoppable) a Stop
 * button. It is built and shown on the event thread, so creating, updating and stopping it never
 * block the calling thread, and a monitor stopped before it became visible is never shown.
 * Instances come from ProgressUtil.
 */
public class JmProgressMonitor implements ProgressMonitorInterface {

	static Logger log = LogManager.getLogger(JmProgressMonitor.class.getName());

	/** Macro step counter; macro code writes it into the message text. */
	public int CurrentStep = 0;

	public int TotalSteps = 0;

	/** Picture shown above the message, taken at the next setCurrent. */
	public ImageIcon img = null;

	private final Window owner;
	private final int total;
	private final boolean indeterminate;
	private final boolean stoppable;
	private final boolean modal;

	/**
	 * Written by the working thread and read by update on the event thread, hence volatile.
	 */
	private volatile String status = "";
	private volatile int current = 0;
	/** The user pressed Stop. */
	private volatile boolean stopped = false;
	/** The monitor was closed (stop) and must not show any more. */
	private volatile boolean closed = false;
	/**
	 * True while an update is queued but has not run yet; it keeps a burst of setCurrent calls
	 * from flooding the event queue.
	 */
	private final AtomicBoolean updatePending = new AtomicBoolean();

	// event thread only
	private MonitorDialog dialog;
	private JLabel imageLabel;
	private JLabel messageLabel;
	private JProgressBar progressBar;

	JmProgressMonitor(Window owner, int total, boolean indeterminate, int millisToPopup, boolean stoppable, boolean modal) {
		this.owner = owner;
		this.total = total;
		// A total of 0 or less makes the bar indeterminate, whatever indeterminate says.
		this.indeterminate = indeterminate || total <= 0;
		this.stoppable = stoppable;
		this.modal = modal;
		if (millisToPopup > 0) {
			// javax.swing.Timer fires its action on the event thread, where show must run; repeats
			// are switched off so the timer fires only once.
			Timer timer = new Timer(millisToPopup, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					show();
				}
			});
			timer.setRepeats(false);
			timer.start();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					show();
				}
			});
		}
	}

	public void setCurrent(String status) {
		this.status = status;
		refresh();
	}

	public void setCurrent(String status, int current) {
		this.status = status;
		this.current = current;
		refresh();
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isConsole() {
		return false;
	}

	/** Closes the monitor; safe to call more than once and before it is shown. */
	public void stop() {
		ProgressUtil.stopMonitor(this);
	}

	boolean isClosed() {
		return closed;
	}

	/** Called by ProgressUtil.stopMonitor only. */
	void close() {
		// closed is set at once on the caller's thread, so a show still waiting in the queue sees
		// it; the dispose is deferred to the event thread, the only thread that touches dialog.
		closed = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dispose();
				}
			}
		});
	}

	private void refresh() {
		// Only the caller that flips the flag from false to true posts a Runnable. The flag is
		// cleared before update reads the fields, so a value written during update queues a fresh
		// update instead of being lost.
		if (updatePending.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updatePending.set(false);
					update();
				}
			});
		}
	}

	/** Event thread: copies the current state into the dialog. */
	private void update() {
		if (dialog == null) {
			return;
		}
		// A single space keeps the label from being empty, so the dialog keeps a line of room for
		// text.
		messageLabel.setText(status == null || status.length() == 0 ? " " : status);
		imageLabel.setIcon(img);
		imageLabel.setVisible(img != null);
		if (!indeterminate) {
			progressBar.setValue(current);
		} else if (TotalSteps > 0) {
			// macro monitor: the bar follows the step counter
			progressBar.setIndeterminate(false);
			progressBar.setMaximum(TotalSteps);
			progressBar.setValue(CurrentStep);
		}
		Dimension size = dialog.getPreferredSize();
		// The dialog only grows: pack runs only when the content needs more room, so a shorter
		// message later does not make the dialog shrink and jump.
		if (size.width > dialog.getWidth() || size.height > dialog.getHeight()) {
			dialog.pack();
		}
	}

	/** Event thread: builds and shows the dialog unless the monitor was stopped first. */
	private void show() {
		// dialog != null stops a second call from building another dialog.
		if (closed || dialog != null) {
			return;
		}
		dialog = new MonitorDialog(owner);
		dialog.setModal(modal);
		// The close box does not close the dialog; windowClosing below only raises the Stop flag
		// for a stoppable monitor, and the caller decides when to stop.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (owner instanceof Frame) {
			dialog.setTitle(((Frame) owner).getTitle());
		} else if (owner instanceof Dialog) {
			dialog.setTitle(((Dialog) owner).getTitle());
		}

		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(imageLabel, BorderLayout.NORTH);
		messageLabel = new JLabel(" ");
		panel.add(messageLabel, BorderLayout.CENTER);
		// Math.max keeps the bar's maximum at 1 or more when total is 0.
		progressBar = new JProgressBar(0, Math.max(total, 1));
		progressBar.setIndeterminate(indeterminate);
		progressBar.setPreferredSize(new Dimension(350, progressBar.getPreferredSize().height));
		JPanel south = new JPanel(new BorderLayout(8, 8));
		south.add(progressBar, BorderLayout.CENTER);
		if (stoppable) {
			final JButton stopButton = new JButton("Stop");
			stopButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Pressing Stop only records the request; the dialog stays open until the
					// working thread sees isStopped and calls stop().
					stopped = true;
					stopButton.setEnabled(false);
				}
			});
			south.add(stopButton, BorderLayout.EAST);
		}
		panel.add(south, BorderLayout.SOUTH);
		dialog.getContentPane().add(panel);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (stoppable) {
					stopped = true;
				}
			}

			public void windowClosed(WindowEvent e) {
				// also reached when the owner is disposed together with its dialogs
				ProgressUtil.stopMonitor(JmProgressMonitor.this);
			}
		});
		// Fills in any status set before the dialog existed, since update returned early while
		// dialog was null.
		update();
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		log.debug("show monitor: " + status);
		// For a modal monitor this call does not return until the dialog is disposed, while other
		// queued events, including later updates and the close, still run.
		dialog.setVisible(true);
	}

	/** The monitor's window; ActiveWindowTracker never hands it out as a parent. */
	public static class MonitorDialog extends JDialog {
		private MonitorDialog(Window owner) {
			super(owner);
		}
	}
}
