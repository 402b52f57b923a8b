/*
 * Opens a macro execution page on the parent frame and, when the page reports that it closed with
 * a macro parameter, runs that parameter's executors one after another on a SwingWorker. The
 * listener for the executed event stores the parameter and passes it to executeMacro. Each
 * executor is started and then polled once a second until it leaves the in-progress state. An
 * abort ends the sequence with an error dialog, and finishing every step shows the success
 * message.
 */
package com.belnozo.controller.macro;

import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.macro.MacroParameter;
import com.belnozo.view.jxbrowser.swing.MacroExecutionPage;
import com.jgoodies.binding.beans.Model;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacroController extends Model {

    public static final String MACRO_EXECUTION_COMPLETED = "MACRO_EXECUTION_COMPLETED";
    private static Logger log = LogManager.getLogger(MacroController.class.getName());

    private Frame mJFrameParent = null;
    /**
     * Last parameter received from the page's executed event; each event overwrites it, and a null
     * value is stored but not executed.
     */
    private MacroParameter mMacroParameter = null;

    public MacroController(Frame parent) {
        mJFrameParent = parent;
    }

    /**
     * Returns true once openPage has been called without throwing; any exception while building,
     * wiring or opening the page is printed and yields false.
     */
    public boolean openMacroPage() {
        try {
            try {
                MacroExecutionPage page = new MacroExecutionPage(mJFrameParent);
                // Each listener is added only when none is registered for that property, so one
                // event runs the handler once rather than once per registration.
                if(page.getPropertyChangeListeners("MACRO_PAGE_CLOSED_AND_EXECUTED").length <= 0){
                    page.addPropertyChangeListener("MACRO_PAGE_CLOSED_AND_EXECUTED", new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            System.out.println("MacroExecutionPage.MACRO_PAGE_CLOSED_AND_EXECUTED is handled !!!");
                            // The event's new value must be a MacroParameter; any other type
                            // throws ClassCastException inside the listener.
                            mMacroParameter = (MacroParameter)evt.getNewValue();
                            if(mMacroParameter != null){
                                executeMacro(mMacroParameter);
                            }
                        }
                    });
                }
                if(page.getPropertyChangeListeners("MACRO_PAGE_CLOSED_AND_ABORTED").length <= 0){
                    page.addPropertyChangeListener("MACRO_PAGE_CLOSED_AND_ABORTED", new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            System.out.println("MacroExecutionPage closed");
                        }
                    });
                }
                page.openPage(true);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } finally {

        }
    }

    /**
     * The steps run inside the worker's construct method so the one-second polling happens off the
     * caller's thread; a null parameter returns without any dialog.
     */
    private void executeMacro(final MacroParameter parameter) {
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                try {
                    try {
                        if (parameter != null) {
                            // Steps are numbered from 1, so with three executors the title format
                            // receives {1, 3}, {2, 3} and {3, 3}.
                            int totalSteps = parameter.getMacroExecutorList().size();
                            int currentSteps = 1;
                            IMacroExecutor.EXECUTION_STATUS status;

                            MessageFormat mfTitleMsg = new MessageFormat(LRes.getString("MACRO_CONTROLLER_EXECUTION_MSG"));

                            for (IMacroExecutor exe : parameter.getMacroExecutorList()) {
                                Object[] objMsg = {currentSteps, totalSteps};
                                String sTitle = mfTitleMsg.format(objMsg);
                                System.out.println("MACRO CONTROLLER :: " + sTitle);

                                status = exe.runMacro(mJFrameParent, sTitle);
                                // runMacro gives the first status; while it is STATUS_INPROGRESS
                                // the loop sleeps one second and reads getStatus again, so each
                                // executor ends before the next starts.
                                while (status == IMacroExecutor.EXECUTION_STATUS.STATUS_INPROGRESS) {
                                    Thread.sleep(1 * 1000);
                                    status = exe.getStatus();
                                }

                                if (status == IMacroExecutor.EXECUTION_STATUS.STATUS_ABORTED) { // check if macro has failed/aborted.
                                    String errMsg = LRes.getString("MACRO_CONTROLLER_ABORT_MSG");
                                    JOptionPane.showMessageDialog(mJFrameParent, errMsg, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
                                    return null; // exit out of macro sequence
                                }
                                // Reached for any final status other than STATUS_ABORTED, so such
                                // statuses count as success and advance to the next step.
                                ++currentSteps;
                            }

                            // given the macro sequence was completed, show success.
                            String errMsg = LRes.getString("MACRO_CONTROLLER_OK_MSG");
                            JOptionPane.showMessageDialog(mJFrameParent, errMsg, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (Exception ex) {
                        // Exceptions are printed and other Throwables dropped; either way the
                        // worker returns null.
                        ex.printStackTrace();
                    }
                } catch (Throwable e) {
                    return null;
                }
                return null;
            }

        };
        worker.start();
    }
}
