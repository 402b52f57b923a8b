/*
 * Shows the address book panel in a modal dialog titled from the resource bundle, after switching
 * the whole application to the JGoodies Plastic 3D look and feel.
 */
package legacy.smart.swing.addressbook;

import com.jgoodies.looks.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.UIManager;

import legacy.smart.util.LRes;

public class JAddressDialog extends javax.swing.JDialog {

    private AddressbookPanel addressBookPane;

    /** Creates new form */
    public JAddressDialog(java.awt.Frame parent) {
        super(parent, true);
        configureUI();
        initComponents();
    }

    /**
     * Runs before initComponents because a look and feel only affects components created after it
     * is set; if setting it fails, the stack trace is printed and the current look and feel stays
     * in use.
     */
    private void configureUI() {
        UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
        Options.setDefaultIconSize(new Dimension(18, 18));
        try {
            UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // The title gets a leading space ahead of the localized label.
        setTitle(" " + LRes.getString("ACT_ADDRESSBOOK.LABEL"));
        this.addressBookPane = new AddressbookPanel();
        getContentPane().add(addressBookPane, BorderLayout.CENTER);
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
}
