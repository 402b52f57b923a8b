/*
 * Builds a modal preferences dialog whose text fields, password fields and check box are bound
 * through a BeanAdapter to one PrefsBean, so typing goes straight into that bean's properties. The
 * constructors first install the look and feel. initComponents then creates the bean and stacks up
 * to four titled sections in a GridBagLayout, two of them only when their ARes flags are true. The
 * proxy check box enables or disables the manual proxy fields whenever it changes. The
 * resource-search radio buttons are not bound; Save copies their choice into the bean, persists it
 * and disposes the dialog, while Cancel disposes without persisting.
 */
package legacy.smart.swing.preferences;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

public class JPrefsPanel extends JDialog {

	/**
	 * Backing bean, read from AppPreference when the dialog is built; every bound field edits it
	 * directly and only Save persists it.
	 */
	private PrefsBean pb;

	/**
	 * Supplies one ValueModel per bean property; the names it is given must be the underscore
	 * forms returned by PrefsBean.getBeanName.
	 */
	private BeanAdapter ba;

	/**
	 * Set by getProxySettingPanel together with the proxy fields and labels below, so all of them
	 * stay null when the configUpdater flag keeps that section from being built.
	 */
	JCheckBox jcbHttpProxyAutoDetect;

	JTextField jtHttpProxyHost;

	JTextField jtHttpProxyPort;

	JTextField jtHttpProxyUser;

	JTextField jtHttpProxyPass;

	JLabel jlHost;

	JLabel jlPort;

	JLabel jlUser;

	JLabel jlPass;

	/**
	 * These three buttons share one ButtonGroup and stand for resource search options 0, 1 and 2;
	 * the Save listener reads them.
	 */
	JRadioButton jrbDisableDetect;

	JRadioButton jrbManualDetect;

	JRadioButton jrbAutoDetect;

	/**
	 * Creates the dialog without calling configureUI or initComponents, so it has no content and
	 * pb and ba stay null.
	 */
	public JPrefsPanel() {

	}

	/**
	 * Modal dialog owned by parent; the look and feel is set before initComponents so the new
	 * components are created under it.
	 */
	public JPrefsPanel(Dialog parent) {
		super(parent, true);
		this.configureUI();
		this.initComponents();
	}

	public JPrefsPanel(Frame parent) {
		super(parent, true);
		this.configureUI();
		this.initComponents();
	}

	/**
	 * Opens the dialog over the window ActiveWindowTracker reports as active, using the Frame
	 * constructor for a Frame and the Dialog constructor for anything else.
	 */
	public static JPrefsPanel get() {
		Window window = ActiveWindowTracker.findActiveWindow();
		if (window instanceof Frame) {
			return new JPrefsPanel((Frame) window);
		}
		return new JPrefsPanel((Dialog) window);
	}

	/**
	 * UIManager settings are global, so this changes the look and feel for the whole application,
	 * not just this dialog; a failure only prints the stack trace and leaves the current look and
	 * feel in place.
	 */
	private void configureUI() {
		UIManager
				.put("Application.useSystemFontSettings", Boolean.TRUE);
		Options.setDefaultIconSize(new Dimension(18, 18));
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initComponents() {
		//Condition to show/hide the modules
		boolean configUpdater = ARes.getBoolean("configUpdater");
		boolean addressBook = ARes.getBoolean("addressBook");

		// The bean and adapter must exist before any section is built, since every section asks ba
		// for value models.
		pb = new PrefsBean();
		ba = new BeanAdapter(pb);
		setTitle(" " + LRes.getString("PREFS_EDITOR_LABEL"));
		setLayout(new GridBagLayout());

		// HORIZONTAL fill stretches each section to the width of the widest one.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;

		// Each section keeps a fixed gridy, so leaving out the mail or proxy section leaves its
		// row empty while the later sections keep their order.
		c.gridy = 0;
		if (addressBook) {
			add(getSendMailPanel(), c);
		}
		c.gridy = 1;
		if (configUpdater) {
			add(getProxySettingPanel(), c);
		}
		c.gridy = 2;
		add(getResourceDetectionPanel(), c);
		c.gridy = 3;
		add(getButtonPanel(), c);

		// Sizes the dialog to the preferred sizes of whichever sections were added.
		pack();
	}

	private JPanel getSendMailPanel() {
		JPanel sendMail = new JPanel();
		CellConstraints cc = new CellConstraints();

		TitledBorder title1 = BorderFactory.createTitledBorder("Email");
		sendMail.setBorder(title1);

		// Columns are gap, a label column of at least 50dlu, gap, a 150dlu field column that fills
		// and takes extra width, gap; rows alternate line gaps with preferred-height rows, so
		// content goes in rows 2, 4, 6, 8 and 10, labels in column 2 and fields in column 4.
		sendMail
				.setLayout(new FormLayout(
						new ColumnSpec[] {
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec("max(50dlu;pref)"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec(ColumnSpec.FILL,
										Sizes.dluX(150), 1),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC }));

		// getBeanName turns SENDMAIL_FROMNAME_PROPERTY, sendMail.fromName, into sendMail_fromName,
		// the property served by getSendMail_fromName and setSendMail_fromName.
		@SuppressWarnings("deprecation")
		JTextField sendMail_FromName = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.SENDMAIL_FROMNAME_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_FROMNAME_LABEL") + ":"), cc
				.xy(2, 2, CellConstraints.RIGHT, CellConstraints.CENTER));
		sendMail.add(sendMail_FromName, cc.xy(4, 2));

		@SuppressWarnings("deprecation")
		JTextField sendMail_FromEmail = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.SENDMAIL_FROMEMAIL_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_FROMEMAIL_LABEL") + ":"),
				cc.xy(2, 4, CellConstraints.RIGHT, CellConstraints.CENTER));
		sendMail.add(sendMail_FromEmail, cc.xy(4, 4));

		@SuppressWarnings("deprecation")
		JTextField sendMail_smtp = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.SENDMAIL_SMTP_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_SMTP_LABEL") + ":"), cc.xy(
				2, 6, CellConstraints.RIGHT, CellConstraints.CENTER));
		sendMail.add(sendMail_smtp, cc.xy(4, 6));

		@SuppressWarnings("deprecation")
		JTextField sendMail_username = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.SENDMAIL_USERNAME_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_USERNAME_LABEL") + ":"), cc
				.xy(2, 8, CellConstraints.RIGHT, CellConstraints.CENTER));
		sendMail.add(sendMail_username, cc.xy(4, 8));

		// createPasswordField returns a JPasswordField, which is a JTextField, so the masked field
		// binds the same way as the plain ones.
		@SuppressWarnings("deprecation")
		JTextField sendMail_password = BasicComponentFactory
				.createPasswordField(ba.getValueModel(pb
						.getBeanName(PrefsBean.SENDMAIL_PASSWORD_PROPERTY)));
		sendMail.add(new JLabel(LRes.getString("AB_PASSWORD_LABEL") + ":"), cc
				.xy(2, 10, CellConstraints.RIGHT, CellConstraints.CENTER));
		sendMail.add(sendMail_password, cc.xy(4, 10));

		return sendMail;
	}

	private JPanel getProxySettingPanel() {
		JPanel jpProxy = new JPanel();
		CellConstraints cc = new CellConstraints();

		TitledBorder title1 = BorderFactory
				.createTitledBorder("HTTP Proxy Settings");
		jpProxy.setBorder(title1);

		// Same grid as the mail section except that the label column is at least 30dlu wide.
		jpProxy
				.setLayout(new FormLayout(
						new ColumnSpec[] {
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec("max(30dlu;pref)"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec(ColumnSpec.FILL,
										Sizes.dluX(150), 1),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC })

				);

		// Bound to the http_proxyAuto property; names without dots pass through getBeanName
		// unchanged.
		@SuppressWarnings("deprecation")
		JCheckBox cbHttpProxyAutoDetect = BasicComponentFactory.createCheckBox(ba
				.getValueModel(pb.getBeanName(PrefsBean.HTTP_PROXYAUTO_PROPERTY)),
				"Automatic proxy detection");

		jpProxy.add(cbHttpProxyAutoDetect, cc.xy(4, 2));
		jcbHttpProxyAutoDetect = cbHttpProxyAutoDetect;

		JTextField tfHttpProxyHost = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.HTTP_PROXYHOST_PROPERTY)));
		// The starting enabled state mirrors the bound check box, which already shows the bean's
		// stored value, so with auto-detection on, the manual fields start disabled.
		tfHttpProxyHost.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jtHttpProxyHost = tfHttpProxyHost;
		JLabel jlHost = new JLabel(LRes.getString("UPD_PROXYHOST") + ":");
		jlHost.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jlHost = jlHost;
		jpProxy.add(jlHost, cc.xy(2, 4,CellConstraints.LEFT,CellConstraints.CENTER));
		jpProxy.add(jtHttpProxyHost, cc.xy(4, 4));

		JTextField jtHttpProxyPort = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.HTTP_PROXYPORT_PROPERTY)));
		jtHttpProxyPort.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jtHttpProxyPort = jtHttpProxyPort;
		JLabel jlPort = new JLabel(LRes.getString("UPD_PROXYPORT") + ":");
		jlPort.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jlPort = jlPort;
		jpProxy.add(jlPort, cc.xy(2, 6,CellConstraints.LEFT,CellConstraints.CENTER));
		jpProxy.add(jtHttpProxyPort, cc.xy(4, 6));

		JTextField jtHttpProxyUser = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.HTTP_PROXYUSER_PROPERTY)));
		jtHttpProxyUser.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jtHttpProxyUser = jtHttpProxyUser;
		JLabel jlUser = new JLabel(LRes.getString("UPD_PROXYUSER") + ":");
		jlUser.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jlUser = jlUser;
		jpProxy.add(jlUser, cc.xy(2, 8,CellConstraints.LEFT,CellConstraints.CENTER));
		jpProxy.add(jtHttpProxyUser, cc.xy(4, 8));

		JTextField jtHttpProxyPass = BasicComponentFactory
				.createPasswordField(ba.getValueModel(pb
						.getBeanName(PrefsBean.HTTP_PROXYPASS_PROPERTY)));
		jtHttpProxyPass.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jtHttpProxyPass = jtHttpProxyPass;
		JLabel jlPass = new JLabel(LRes.getString("UPD_PROXYPASS") + ":");
		jlPass.setEnabled(!cbHttpProxyAutoDetect.isSelected());
		this.jlPass = jlPass;
		jpProxy.add(jlPass, cc.xy(2, 10,CellConstraints.LEFT,CellConstraints.CENTER));
		jpProxy.add(jtHttpProxyPass, cc.xy(4, 10));

		// Keeps the eight manual proxy components in step with the box on every toggle: selected
		// disables them, cleared enables them, and their bound values are kept either way.
		cbHttpProxyAutoDetect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JCheckBox cbLog = (JCheckBox) evt.getSource();
				jtHttpProxyHost.setEnabled(!cbLog.isSelected());
				jlHost.setEnabled(!cbLog.isSelected());
				jtHttpProxyPort.setEnabled(!cbLog.isSelected());
				jlPort.setEnabled(!cbLog.isSelected());
				jtHttpProxyUser.setEnabled(!cbLog.isSelected());
				jlUser.setEnabled(!cbLog.isSelected());
				jtHttpProxyPass.setEnabled(!cbLog.isSelected());
				jlPass.setEnabled(!cbLog.isSelected());
			}
		});

		return jpProxy;
	}

	private JPanel getResourceDetectionPanel() {
		JPanel jpResourceDetection = new JPanel();

		TitledBorder title1 = BorderFactory.createTitledBorder(LRes
				.getString("HTTP_SEARCH_TITLE_OF_DETECTION_FRAME"));
		jpResourceDetection.setBorder(title1);

		jpResourceDetection
				.setLayout(new FormLayout(
						new ColumnSpec[] {
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec("max(30dlu;pref)"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec(ColumnSpec.FILL,
										Sizes.dluX(150), 1),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC })

				);

		CellConstraints cc = new CellConstraints();

		// Unlike the proxy fields, no control in this dialog ever disables this server field.
		@SuppressWarnings("deprecation")
		JTextField jtHttpServer = BasicComponentFactory
				.createTextField(ba.getValueModel(pb
						.getBeanName(PrefsBean.HTTP_ALADDIN_SERVER_PROPERTY)));
		jtHttpServer.setEnabled(true);
		JLabel jlServer = new JLabel(LRes
				.getString("HTTP_RESOURCE_SERVER_TITLE")
				+ ":");
		jlServer.setEnabled(true);

		ButtonGroup btnGrp = new ButtonGroup();
		// Preselection compares the stored option with 0, 1 and 2, so a stored value outside that
		// range selects none of the buttons.
		jrbDisableDetect = new JRadioButton(LRes
				.getString("HTTP_RESOURCE_SEARCH_OPTION_DISABLE"), pb
				.getResourceSearchOption() == 0);
		btnGrp.add(jrbDisableDetect);
		jrbManualDetect = new JRadioButton(LRes
				.getString("HTTP_RESOURCE_SEARCH_OPTION_MANUAL"), pb
				.getResourceSearchOption() == 1);
		btnGrp.add(jrbManualDetect);
		jrbAutoDetect = new JRadioButton(LRes
				.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO"), pb
				.getResourceSearchOption() == 2);
		btnGrp.add(jrbAutoDetect);

		// Only rows 2 to 8 are filled; the radio buttons sit in the label column, column 2.
		jpResourceDetection.add(jlServer, cc.xy(2, 2));

		jpResourceDetection.add(jtHttpServer, cc.xy(4, 2));

		jpResourceDetection.add(jrbDisableDetect, cc.xy(2, 4));

		jpResourceDetection.add(jrbManualDetect, cc.xy(2, 6));
		jpResourceDetection.add(jrbAutoDetect, cc.xy(2, 8));

		return jpResourceDetection;
	}

	private JPanel getButtonPanel() {
		JPanel buttons = new JPanel();
		CellConstraints cc = new CellConstraints();

		// The first column fills and takes all extra width, pushing Save in column 2 and Cancel in
		// column 4 to the right.
		buttons
				.setLayout(new FormLayout(
						new ColumnSpec[] {
								new ColumnSpec(ColumnSpec.FILL,
										Sizes.dluX(100), 1),
								new ColumnSpec("max(50dlu;pref)"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								new ColumnSpec("max(50dlu;pref)"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC }));

		JButton jbSave = new JButton(LRes.getString("SAVE_LABEL"));
		jbSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The radio buttons are not bound, so their choice must be copied into the bean
				// before save; when none is selected, the else branch stores 0.
				if (jrbAutoDetect.isSelected()) {
					pb.setResourceSearchOption(2);
				} else if (jrbManualDetect.isSelected()) {
					pb.setResourceSearchOption(1);
				} else {
					pb.setResourceSearchOption(0);
				}
				// Persisting happens only here; dispose then releases the dialog.
				pb.save();
				dispose();
			}
		});
		buttons.add(jbSave, cc.xy(2, 2));

		JButton jbCancel = new JButton(LRes.getString("CANCEL_LABEL"));
		jbCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Edits already made through the bound fields stay in pb, but save is never
				// called, so nothing reaches AppPreference.
				setVisible(false);
				dispose();
			}
		});
		buttons.add(jbCancel, cc.xy(4, 2));


		return buttons;
	}

	/**
	 * Test launcher: the owner frame is never shown, and because the dialog is modal, setVisible
	 * blocks until it is closed, after which the process exits.
	 */
	public static void main(String args[]) {
		JFrame x = new JFrame();
		x.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPrefsPanel app = new JPrefsPanel(x);
		app.setVisible(true);
		System.exit(0);
	}
}
