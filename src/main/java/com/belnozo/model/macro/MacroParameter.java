package com.belnozo.model.macro;

import java.util.List;

public class MacroParameter
{
 /**
  * Holds the executors and a macro file name; the list stays null until set, the name starts
  * empty.
  */
 private List<IMacroExecutor> MacroExecutorList;
 private String MacroFileName = "";
/**
 * @return the macroExecutorList
 */
public List<IMacroExecutor> getMacroExecutorList() {
	return MacroExecutorList;
}
/**
 * @param macroExecutorList the macroExecutorList to set
 */
public void setMacroExecutorList(List<IMacroExecutor> macroExecutorList) {
	MacroExecutorList = macroExecutorList;
}
/**
 * @return the macroFileName
 */
public String getMacroFileName() {
	return MacroFileName;
}
/**
 * @param macroFileName the macroFileName to set
 */
public void setMacroFileName(String macroFileName) {
	MacroFileName = macroFileName;
}
 
 
 
 
 
 
 
 
}
