/*
 * Parameter table of values waiting to be written to the device. A parameter inside a
 * PackParameter is listed only when the pack itself also has a value to write; any other parameter
 * is listed when its own value is to be written.
 */
package legacy.smart.swing.component;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceManager;

/**
 * parameters to write .
 */
public class JPanelParameterToWrite extends JPanelParameter {

	/**
	 * JPanelParameterToWrite's Constructor
	 *
	 * @param _deviceManager
	 */
	public JPanelParameterToWrite(DeviceManager _deviceManager) {
		super(_deviceManager);
	}

	protected void testParam(Parameter param) {
		boolean add = false;
		// For example, a child that wants writing under a pack with nothing to write leaves add
		// false, so the child's row is removed.
		if (param.hasParent() && param.getParent() instanceof PackParameter) {
			PackParameter pack = (PackParameter) param.getParent();
			boolean packToAdd = pack.isValueToWrite();
			if (packToAdd)
				add = param.isValueToWrite();
		} else {
			add = param.isValueToWrite();
		}
		if (add)
			addParam(param);
		else
			removeParam(param);
	}

	/**
	 * Shows an empty frame titled "TableSorterDemo" that exits the application when closed.
	 */
	private static void createAndShowGUI() {
		//Create and set up the window.
		JFrame frame = new JFrame("TableSorterDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		// The frame is built on the event dispatch thread through invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

}
