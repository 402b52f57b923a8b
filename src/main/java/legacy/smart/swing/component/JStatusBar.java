/*
 * Holds one shared status label, created eagerly, that starts at "Ready" and shows each message
 * with a leading space.
 */
package legacy.smart.swing.component;

import javax.swing.JLabel;

public class JStatusBar extends JLabel {

	private static JStatusBar jStatusBar = new JStatusBar();

	public static JStatusBar getJStatusBar() {
		return jStatusBar;
	}

	/** Creates the single instance of JStatusBar */
	private JStatusBar() {
		setMessage("Ready");
	}

	public void setMessage(String message) {
		setText(" " + message);
	}

}
