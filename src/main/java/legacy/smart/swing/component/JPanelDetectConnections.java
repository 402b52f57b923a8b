/*
 * Panel with a start button, a text area, and a clear button, laid out with the JGoodies form
 * builder. Start runs a SwingWorker that checks HHRUsb.USBExist and appends one line to the text
 * area when the check returns true. Clear empties the text area. open and close have empty bodies.
 */
package legacy.smart.swing.component;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.swing.util.SwingWorker;

public class JPanelDetectConnections extends JPanel {
	private JButton jButtonClear;
	private JButton jButtonStart;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public JPanelDetectConnections() {
		// Creates the components the builder places below and sets the BorderLayout used for the
		// final add.
		initComponents();


		// Three columns: a right-aligned preferred-width column, a 3dlu gap, and a content column
		// of at least 250px that takes extra width.
		FormLayout layout = new FormLayout("right:pref, 3dlu, 250px:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.setDefaultDialogBorder();
		builder.setRowGroupingEnabled(true);
		CellConstraints cc = new CellConstraints();


		builder.append(jButtonStart);
		// Adds a 120dlu row. The scroll pane is placed at the builder's current cell, spanning one
		// column and two rows and filling both ways.
		builder.appendRow(new RowSpec("120dlu"));
		builder.add(jScrollPane1, cc.xywh(builder.getColumn(), builder.getRow(), 1, 2, "fill, fill"));


		// Skips the two rows covered by the scroll pane so the clear button lands below it.
		builder.nextRow(2);
		builder.append(jButtonClear);

		add(builder.getPanel(), BorderLayout.CENTER);
	}

	public void open() {
	}

	public void close() {
	}


	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();
		jButtonStart = new JButton();
		jButtonClear = new JButton();

		jTextArea1.setColumns(20);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);

		jButtonStart.setText("start Detection Connections");
		jButtonStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonStartActionPerformed(evt);
			}
		});

		jButtonClear.setText("clear text");
		jButtonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonClearActionPerformed(evt);
			}
		});

		setLayout(new BorderLayout());


	}

	private void jButtonClearActionPerformed(ActionEvent evt) {
		jTextArea1.setText("");
	}

	private void jButtonStartActionPerformed(ActionEvent evt) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				if (HHRUsb.USBExist()) {
					jTextArea1.append("USB BULK:DLBulkUsb\n");
				}
				return null;
			}
		};
		worker.start();
	}
}
