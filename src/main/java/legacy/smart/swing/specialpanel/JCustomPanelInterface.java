/*
 * Lets a panel be given the editor page it works with.
 */
package legacy.smart.swing.specialpanel;

import legacy.smart.swing.editdevice.JPage;

public interface JCustomPanelInterface {

	public void setJPage(JPage jpage);

}
