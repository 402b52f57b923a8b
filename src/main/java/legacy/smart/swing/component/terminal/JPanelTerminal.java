/*
 * Terminal panel with the museo flag off, whose connection is set through setConnection.
 */
package legacy.smart.swing.component.terminal;

public class JPanelTerminal extends JPanelTerminalAbstract {


	/**
	 * Costruttore
	 */
	public JPanelTerminal() {
		super(false);
	}

}//end JPanelTerminal
