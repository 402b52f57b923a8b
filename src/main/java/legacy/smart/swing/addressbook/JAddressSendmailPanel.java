/*
 * Combines an address book list (top) with an email form (center) in one modal dialog, and
 * collects the data for one outgoing mail. The address book panel is given the form, and
 * double-clicking an address appends that address's email to the form's To field. Send validates
 * the form; on success it stores the sender and SMTP values in the application preferences and
 * closes the dialog. Because the dialog is modal, setVisible(true) returns only after it closes,
 * and the caller then reads getSelectedSendInfos, which is null unless Send succeeded.
 */
package legacy.smart.swing.addressbook;

import com.jgoodies.looks.Options;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import legacy.smart.swing.preferences.JPrefsPanel;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class JAddressSendmailPanel extends JDialog implements MouseListener {

    private AddressbookPanel addressBookPane;
    private SendMailPanel sendmailPane;
    /**
     * Set only by the Send button; stays null if the dialog is closed another way or if validation
     * fails.
     */
    private SendInfos selectedSendInfos;

    /**
     * Uses the Frame constructor when the active window is a Frame; any other value is cast to
     * Dialog and given to the Dialog constructor.
     */
    public static JAddressSendmailPanel get() {
        Window window = ActiveWindowTracker.findActiveWindow();
        if (window instanceof Frame) {
            return new JAddressSendmailPanel((Frame) window);
        } else {
            return new JAddressSendmailPanel((Dialog) window);
        }
    }

    /** Creates new form */
    public JAddressSendmailPanel(java.awt.Dialog parent) {
        super(parent, true);
        configureUI();
        initComponents();
    }

    /** Creates new form */
    public JAddressSendmailPanel(java.awt.Frame parent) {
        super(parent, true);

        configureUI();
        initComponents();
    }

    /**
     * Unlike the address dialog, this sets only the system font flag and icon size, and leaves the
     * current look and feel as it is.
     */
    private void configureUI() {
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
        Options.setDefaultIconSize(new Dimension(18, 18));

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        setTitle(" " + LRes.getString("EMAIL_CONFIGURATION_LABEL"));
        this.sendmailPane = new SendMailPanel();
        TitledBorder sendmailBorder = BorderFactory.createTitledBorder( "Email");
        sendmailPane.setBorder(sendmailBorder);

        // The address book panel is built with the form passed in, so the form must exist before
        // this line.
        this.addressBookPane = new AddressbookPanel(sendmailPane);
        TitledBorder border = BorderFactory.createTitledBorder(LRes.getString("AB_TITLE"));
        addressBookPane.setBorder(border);

        // Registers this dialog as the list's mouse listener; mouseClicked below handles
        // double-clicks.
        addressBookPane.addListMouseListener(this);

        JButton sendMail = new JButton(LRes.getString("AB_SEND_BUTTON"));
        sendMail.setIcon(JUtil.getIcon(LRes.getString("ACT_EMAIL_CONFIG_FILE.IMAGE")));

        sendMail.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // A fresh snapshot is taken on each click, so edits made since an earlier failed
                // attempt are included.
                selectedSendInfos = getSendInfos();
                // Checks run in a fixed order (recipients, sender email, SMTP host), and only the
                // first failure is reported; for example, a To field of " , " yields no non-blank
                // entries and shows the no-recipient warning.
                if (selectedSendInfos.getHashTos().size()==0) {
                    JOptionPane.showMessageDialog(JUtil.getParent(),
                            LRes.getString("AB_WARN_NOTO"), "Warning", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else if (selectedSendInfos.getFromEmail().trim().length()==0) {
                    JOptionPane.showMessageDialog(JUtil.getParent(),
                            LRes.getString("AB_WARN_NOFROM"), "Warning", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else if (selectedSendInfos.getSmtp().trim().length()==0) {
                    JOptionPane.showMessageDialog(JUtil.getParent(),
                            LRes.getString("AB_WARN_NOSMTP"), "Warning", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                    selectedSendInfos = null;
                } else {
                    // Reached only when all three checks pass; the values are stored before
                    // dispose, so the next form built reads them back as defaults.
                    AppPreference pref = AppPreference.get();
                    pref.setProperty("sendMail.fromName", selectedSendInfos.getFromName());
                    pref.setProperty("sendMail.fromEmail", selectedSendInfos.getFromEmail());
                    pref.setProperty("sendMail.smtp", selectedSendInfos.getSmtp());
                    dispose();
                }

            }
        });

        getContentPane().add(addressBookPane, BorderLayout.NORTH);
        getContentPane().add(sendmailPane, BorderLayout.CENTER);

        JButton jbPreferences = new JButton(JUtil.getIcon(LRes.getString("ACT_PREFERENCE.IMAGE")));
        jbPreferences.setText(LRes.getString("ACT_PREFERENCE.LABEL"));
        jbPreferences.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                JPrefsPanel prefPanel = JPrefsPanel.get();
                JUtil.locateOnScreenCenter(prefPanel);
                prefPanel.setVisible(true);
                // Refreshes the sender label after the preferences panel has been shown, so the
                // label reflects the stored sender values.
                sendmailPane.setSendText();
            }
        });

        getContentPane().add(com.jgoodies.forms.factories.ButtonBarFactory.buildRightAlignedBar(jbPreferences, sendMail), BorderLayout.SOUTH);
        pack();
    }

    /**
     * On window closing, asks the address book panel to close its database.
     */
    class WindowCloser extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            addressBookPane.closeDb();
        }
    }

    /**
     * Delegates to the form, which builds a new object on each call from its fields and the stored
     * preferences.
     */
    public SendInfos getSendInfos() {
        return this.sendmailPane.getSendInfos();
    }

    public SendInfos getSelectedSendInfos() {
        return selectedSendInfos;
    }

   

    public Address getSelectedAddress() {
        return addressBookPane.getSelectedAddress();
    }

    /** Invoked when the mouse button has been clicked (pressed
     * and released) on a component.
     */
    public void mouseClicked(MouseEvent me) {
        // Only a double-click adds an address; the event is consumed so it is not handled further.
        if (me.getClickCount() == 2) {
            me.consume();
            Address address = addressBookPane.getSelectedAddress();
            sendmailPane.addTo(address.getEmail());
        }

    }

    /** Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent mouseEvent) {
    }

    /** Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased(MouseEvent mouseEvent) {
    }

    /** Invoked when the mouse enters a component.
     */
    public void mouseEntered(MouseEvent mouseEvent) {
    }

    /** Invoked when the mouse exits a component.
     */
    public void mouseExited(MouseEvent mouseEvent) {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Starts the dialog standalone with a hidden frame as parent; EXIT_ON_CLOSE ends the
        // program when that frame is closed.
        JFrame x = new JFrame();
        x.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JAddressSendmailPanel app = new JAddressSendmailPanel(x);
        app.setVisible(true);
    }
}
