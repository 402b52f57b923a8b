package legacy.smart.swing.component.sorttable;

import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import legacy.smart.util.LRes;

/**
 * Tabella ordinabile dei parametri da scrivere, con un TableSorter
 * sopra un DefaultTableModel.
 */
@SuppressWarnings("java:S3011")
public class TableSorterParameterToWrite extends JPanel {

	private DefaultTableModel tableModel = new DefaultTableModel();

	public TableSorterParameterToWrite() {
		super(new GridLayout(1, 0));

		// The table reads rows through the sorter, while rows are added to tableModel underneath
		// it.
		TableSorter sorter = new TableSorter(tableModel);

		JTable table = new JTable(sorter);
		// The header is handed to the sorter so that header clicks, as the tooltip describes,
		// reach it.
		sorter.setTableHeader(table.getTableHeader());

		table.getTableHeader().setToolTipText("Click to specify sorting; Control-Click to specify secondary sorting");


		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane);

		tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
		tableModel.addColumn(LRes.getString("NEW_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("OLD_VALUE_LABEL"));
		tableModel.addColumn(LRes.getString("DEFAULT_VALUE_LABEL"));

		// Ten sample rows. Since % binds before +, the first column cycles name0, name1, name2
		// (i=4 gives name1), so equal names exist for secondary sorting.
		for (int i = 0; i < 10; i++) {
			Vector row = new Vector<>();
			row.add("name" + i % 3);
			row.add(i + "new ");
			row.add("old " + i);
			row.add(i + "def ");
			tableModel.addRow(row);
		}

	}

	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event-dispatching thread.
	 */
	private static void createAndShowGUI() {
		//Create and set up the window.
		JFrame frame = new JFrame("TableSorterDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		//Create and set up the content pane.
		TableSorterParameterToWrite newContentPane = new TableSorterParameterToWrite();
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);

		//Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		//Schedule a job for the event-dispatching thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						createAndShowGUI();
					}
				});
	}
}
