package legacy.smart.swing.component.closetab;

import java.util.EventListener;

/**
 * Lets a listener veto closing a tab, given its index in the pane.
 */
public interface CloseableTabbedPaneListener extends EventListener
{
	/**
	 * 
	 * @param tabIndexToClose
	 * @return true if the tab can be closed
	 */
	public boolean closeTab(int tabIndexToClose);
}
