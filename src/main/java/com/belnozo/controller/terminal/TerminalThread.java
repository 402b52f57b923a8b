/*
 * Runs a settable Runnable on at most one live thread at a time and ends that thread forcibly. The
 * runnable must be set before startTerminalThread, and a new value only affects the next start.
 */
package com.belnozo.controller.terminal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TerminalThread {

    private static Logger log = LogManager.getLogger(TerminalThread.class.getName());

    private Thread thread = null;
    private Runnable runnable = null;

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void startTerminalThread() {
        // A new thread is made only when none exists or the last one has died, so starting again
        // while it runs does nothing.
        if ((thread == null) || !thread.isAlive()) {
            // Make sure the runnable is not null.
            if (runnable != null) {
                thread = new Thread(runnable);
                thread.start();
                System.out.println(">>>>>> terminalThread START!!! ");
            } else
                log.debug("No runnable to start terminal thread with.");
        }
    }

    public void stopTerminalThread() {
        if (thread != null) {
            System.out.println("terminalThread != null ");
            // Force the thread to end with the deprecated stop method.
            thread.stop();

            try {
                // join waits until the stopped thread has died, so hasStarted then reports false
                // and a later start can create a fresh thread.
                thread.join();
            } catch (InterruptedException ex) {
                log.debug("Terminal thread interrupted.");
            }

            System.out.println("terminalThread STOP! ");
        }
    }

    public boolean hasStarted() {
        return ((thread != null) && thread.isAlive());
    }
}
