/*
 * Contract for running a named macro from a parent window and reporting its execution status.
 */
package com.belnozo.model.macro;

import java.awt.Frame;

public interface IMacroExecutor {
    public enum EXECUTION_STATUS {
        STATUS_ABORTED, STATUS_INPROGRESS, STATUS_COMPLETED
    };
	  public EXECUTION_STATUS runMacro(Frame parent, String macroName);
	  public EXECUTION_STATUS getStatus();
}
