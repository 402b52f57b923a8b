/*
 * Holds a name, empty by default, and a list of macros that stays null until setMacroList is
 * called.
 */
package legacy.smart.macro;

import java.util.List;

public class MacroConfiguration {
	
	private List<IMacro> MacroList;
	private String Name = "";
	
	public List<IMacro> getMacroList() {
		return MacroList;
	}

	public void setMacroList(List<IMacro> macroList) {
		this.MacroList = macroList;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}
}
