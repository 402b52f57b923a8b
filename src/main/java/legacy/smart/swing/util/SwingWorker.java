/*
 * Each start() spawns one new thread that calls construct(); the returned value is ignored, and
 * any Throwable is logged instead of escaping the thread.
 */
package legacy.smart.swing.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs construct() on a new thread, off the event thread. Subclasses hand work back to the event
 * thread themselves where they touch components.
 */
public abstract class SwingWorker {

	static Logger log = LogManager.getLogger(SwingWorker.class.getName());

	/**
	 * The work, run on the worker thread.
	 */
	public abstract Object construct();

	/**
	 * Starts the worker thread.
	 */
	public void start() {
		// The thread name carries the subclass name, which tells workers apart in thread dumps.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					construct();
				} catch (Throwable t) {
					log.error("worker failed", t);
				}
			}
		}, "SwingWorker-" + getClass().getName());
		thread.start();
	}
}
