package legacy.smart.swing.component;

import legacy.smart.swing.util.AppPreference;

public class JPanelPreferences extends javax.swing.JPanel {

	/** Creates new form JPanelPreferences */
	public JPanelPreferences() {
		// initComponents must run first, because it creates jTextArea1, which the loop below
		// appends to.
		initComponents();
		String[] keys = AppPreference.get().getKeys();
		for (int i = 0; i < keys.length; i++) {
			// A key with no stored value is listed as "??", so each key still gets one line.
			String value = AppPreference.get().getProperty(keys[i], "??");
			jTextArea1.append(keys[i] + "=" + value + "\n");
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextArea1 = new javax.swing.JTextArea();

		setLayout(new java.awt.BorderLayout());

		jTextArea1.setColumns(20);
		jTextArea1.setRows(5);
		jScrollPane1.setViewportView(jTextArea1);

		add(jScrollPane1, java.awt.BorderLayout.CENTER);

	}

	// Variables declaration
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextArea1;

}
