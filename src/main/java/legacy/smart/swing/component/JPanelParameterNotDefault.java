/*
 * Parameter table limited to parameters that are sent to the device, are enabled, and have an
 * actual value differing from the default. Every tested parameter that fails any of these three
 * checks is removed from the table.
 */
package legacy.smart.swing.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceManager;

/**
 * parameters not default.
 */

public class JPanelParameterNotDefault extends JPanelParameter {

	private DefaultTableModel tableModel = new NotEditableDefaultTableModel();
	private Configuration conf;
	private List paramToWriteList = new ArrayList();
	private DeviceManager deviceManager;
	private JTable table;


	public JPanelParameterNotDefault(DeviceManager _deviceManager) {
		super(_deviceManager);
	}

	protected void testParam(Parameter param) {

		if (param.isSendToDevice() && param.isActualValueNotDefault() && param.isEnableState()) {
			addParam(param);
		} else {
			removeParam(param);
		}
	}
}
