/*
 * Abstract table of one device manager's configuration parameters. Subclasses decide in testParam
 * whether a parameter belongs, and then call addParam or removeParam. Those two methods keep table
 * model rows and paramToWriteList in step, so model row i always describes list element i. The
 * constructor fills the table from the configuration's current parameters, then follows
 * "PARAM_CHANGE" events. Double-clicking a row selects that parameter, or its first child, on the
 * device manager.
 */
package legacy.smart.swing.component;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.sorttable.TableSorter;
import legacy.smart.util.LRes;

/**
 * Table of the configuration parameters chosen by the subclass.
 */
abstract class JPanelParameter extends JPanel {
	/**
	 * Cells can never be edited; the table is view-only.
	 */
	protected DefaultTableModel tableModel = new NotEditableDefaultTableModel();
	protected Configuration conf;
	/**
	 * Kept index-aligned with tableModel rows; addParam and removeParam change both together.
	 */
	protected List paramToWriteList = new ArrayList();
	private DeviceManager deviceManager;
	protected JTable table;

	public JPanelParameter(DeviceManager _deviceManager) {
		super(new GridLayout(1, 0));
		deviceManager = _deviceManager;
		conf = deviceManager.getConf();

		// The JTable shows the sorter, not the model directly, so view rows can differ from model
		// rows.
		TableSorter sorter = new TableSorter(tableModel);
		table = new JTable(sorter);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(true);
		table.setCellSelectionEnabled(true);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int row = table.getSelectedRow();
					if (row < 0)
						return;
					// The view row is mapped back to a model index first. For example, if sorting
					// puts model row 3 at view row 0, a double-click on the top row uses list
					// element 3.
					Parameter param = (Parameter) paramToWriteList.get(sorter.modelIndex(row));
					if (param != null) {
						// A parameter with children is replaced by its first child, when that list
						// is not empty.
						if (param.hasChilds()) {
							if (param.getChildParameters().size() > 0) {
								param = (Parameter) param.getChildParameters().get(0);
							}
						}
						deviceManager.setParameterSelected(param);
					}
				}
			}
		});
		sorter.setTableHeader(table.getTableHeader());
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		table.getTableHeader().setToolTipText("Click to specify sorting; Control-Click to specify secondary sorting");
		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane);
		tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
		tableModel.addColumn(LRes.getString("NEW_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("DEVICE_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("DEFAULT_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("CMD_VALUE_LABEL"));
		// The listener is registered before the initial scan, and like the scan it tests only
		// SimpleParameter instances.
		conf.addPropertyChangeListener("PARAM_CHANGE", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Parameter param = (Parameter) evt.getNewValue();
				if (param instanceof SimpleParameter)
					_testParam(param);
			}
		});

		for (Iterator it = conf.getParameterList().iterator(); it.hasNext();) {
			Parameter param = (Parameter) it.next();
			if (param instanceof SimpleParameter)
				_testParam(param);
		}
	}

	/**
	 * Null is ignored, and a parameter with a parent is replaced by that parent, so table rows are
	 * keyed by the parent one level up.
	 */
	private void _testParam(Parameter param) {
		if (param == null)
			return;

		if (param.getParent() != null) {
			param = param.getParent();
		}
		testParam(param);
	}

	protected abstract void testParam(Parameter param);

	protected void addParam(Parameter param) {
		if (param == null)
			return;
		// The list index doubles as the model row index because both structures are kept aligned.
		int index = paramToWriteList.indexOf(param);
		Vector row = new Vector();
		// Row cells are "localized name [name]", then the new, device, and default values (default
		// is "" when absent), then the command value.
		row.add(param.getNameLang() + " [" + param.getName() + "]");
		ViewValue actual = param.getActualViewValue();
		ViewValue dev = param.getDeviceViewValue();
		ViewValue def = param.getDefaultViewValue();
		// If reading the values throws, the exception is swallowed and the row keeps only the
		// cells added before the failure.
		try {
			row.add(getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue()));
			row.add(getViewValue(param.getDeviceViewValue().getView(), param.getDeviceViewValue().getValue()));
			if (param.getDefaultViewValue() != null)
				row.add(getViewValue(param.getDefaultViewValue().getView(), param.getDefaultViewValue().getValue()));
			else
				row.add("");
			row.add(param.getCmdValue());
		} catch (Exception x) {
			dev = param.getDeviceViewValue();
		}

		// A new parameter is appended to both model and list. A known one has its row replaced in
		// place, which keeps its position.
		if (index < 0) {
			tableModel.addRow(row);
			paramToWriteList.add(param);
		} else {
			tableModel.removeRow(index);
			tableModel.insertRow(index, row);
		}
	}

	/**
	 * Returns the value alone when view and value are equal, otherwise both. For example, view
	 * "On" and value "1" give "On [1]", while "5" and "5" give "5".
	 */
	private String getViewValue(String viewValue, String value) {
		if (viewValue.equals(value))
			return value;
		return viewValue + " [" + value + "]";
	}

	/**
	 * Removes the same index from the model and the list; a parameter not present changes nothing.
	 */
	protected void removeParam(Parameter param) {
		int index = paramToWriteList.indexOf(param);
		if (index >= 0) {
			tableModel.removeRow(index);
			paramToWriteList.remove(index);
		}
	}

	class NotEditableDefaultTableModel extends DefaultTableModel {
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}


}
