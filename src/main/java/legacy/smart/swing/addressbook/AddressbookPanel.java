/*
 * Keeps the addresses in a Swing list model and mirrors them to an XML properties file on every
 * change. The constructor builds the toolbar, list and name/e-mail form, then loads the file.
 * actionPerformed dispatches on the toolbar's action commands, and the editing field links an Edit
 * with the Save that follows. Each Save or Delete rewrites the whole file from the model through
 * store, so the model is the only source of the entries.
 */
package legacy.smart.swing.addressbook;

import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The address book: a list of addresses kept in addressbook.xml in the application data folder,
 * with the AddressToolbar to add (New, then Save), change (Edit, then Save) and delete entries.
 * Bound to a SendMailPanel, the toolbar also has Select, which adds the selected e-mail to its
 * recipients.
 */
public class AddressbookPanel extends JPanel implements ActionListener {

    static Logger log = LogManager.getLogger(AddressbookPanel.class.getName());

    private SendMailPanel sendMailPanel;
    /**
     * Holds only Address objects; getSelectedAddress and store cast its elements.
     */
    private DefaultListModel listModel = new DefaultListModel();
    private JList list = new JList(listModel);
    private JTextField name = new JTextField();
    private JTextField email = new JTextField();
    /**
     * The entry Save replaces; null while a new entry is being written.
     */
    private Address editing = null;
    /**
     * The path is fixed when the panel is created, from the application data folder at that
     * moment.
     */
    private File dbFile = new File(AppDataProps.get().getAppDataPath(), "addressbook.xml");

    public AddressbookPanel() {
        this(null);
    }

    public AddressbookPanel(SendMailPanel sendMailPanel) {
        super(new BorderLayout());
        // Null from the no-argument constructor; actionPerformed uses it only for SELECT_ADDRESS.
        this.sendMailPanel = sendMailPanel;

        AddressToolbar toolbar = new AddressToolbar(sendMailPanel != null);
        toolbar.addActionListener(this);
        add(toolbar, BorderLayout.NORTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(250, 120));
        add(scroll, BorderLayout.CENTER);

        JPanel form = new JPanel(new FormLayout("3dlu, pref, 3dlu, 150dlu:grow, 3dlu", "3dlu, pref, 3dlu, pref, 3dlu"));
        CellConstraints cc = new CellConstraints();
        form.add(new JLabel(LRes.getString("AB_NAME_LABEL") + ":"), cc.xy(2, 2));
        form.add(name, cc.xy(4, 2));
        form.add(new JLabel(LRes.getString("AB_EMAIL_LABEL") + ":"), cc.xy(2, 4));
        form.add(email, cc.xy(4, 4));
        add(form, BorderLayout.EAST);

        // Runs last, once the list exists, so the loaded entries land in its model.
        load();
    }

    public void addListMouseListener(MouseListener listener) {
        list.addMouseListener(listener);
    }

    public Address getSelectedAddress() {
        return (Address) list.getSelectedValue();
    }

    /**
     * Writes the address book to its file.
     */
    public void closeDb() {
        store();
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Read before the command runs. Select, Edit and Delete do nothing without a selection.
        Address selected = getSelectedAddress();
        if ("SELECT_ADDRESS".equals(cmd)) {
            if (selected != null) {
                sendMailPanel.addTo(selected.getEmail());
            }
        } else if ("NEW_ADDRESS".equals(cmd)) {
            list.clearSelection();
            // With editing cleared, the next Save appends a new entry instead of replacing one.
            editing = null;
            name.setText("");
            email.setText("");
        } else if ("EDIT_ADDRESS".equals(cmd)) {
            if (selected != null) {
                editing = selected;
                name.setText(selected.getName());
                email.setText(selected.getEmail());
            }
        } else if ("SAVE_ADDRESS".equals(cmd)) {
            // Nothing is saved without an e-mail; the name may be empty.
            if (email.getText().trim().length() == 0) {
                return;
            }
            Address address = new Address(name.getText().trim(), email.getText().trim());
            // Address does not override equals, so indexOf finds only that same object. If it was
            // deleted meanwhile, index is -1 and Save appends.
            int index = editing == null ? -1 : listModel.indexOf(editing);
            if (index < 0) {
                listModel.addElement(address);
                index = listModel.size() - 1;
            } else {
                listModel.set(index, address);
            }
            list.setSelectedIndex(index);
            // The new object replaced the old one in the model, so it becomes editing. A second
            // Save then replaces it again instead of adding a duplicate.
            editing = address;
            store();
        } else if ("DELETE_ADDRESS".equals(cmd)) {
            if (selected != null) {
                // removeElement uses equals, so it removes this same object.
                listModel.removeElement(selected);
                editing = null;
                name.setText("");
                email.setText("");
                store();
            }
        }
    }

    /**
     * Entries are stored as name.N and email.N, N counting from 0.
     */
    private void load() {
        if (!dbFile.exists()) {
            return;
        }
        Properties db = new Properties();
        try (InputStream in = new FileInputStream(dbFile)) {
            // A file that cannot be read is only logged, and the list starts empty.
            db.loadFromXML(in);
        } catch (Exception ex) {
            log.error("address book not read: " + dbFile, ex);
            return;
        }
        // Reads until the first index without an email key, so a gap ends the list: with email.0
        // and email.2 only the first is loaded. A missing name reads as empty.
        for (int i = 0; db.getProperty("email." + i) != null; i++) {
            listModel.addElement(new Address(db.getProperty("name." + i, ""), db.getProperty("email." + i)));
        }
    }

    private void store() {
        Properties db = new Properties();
        for (int i = 0; i < listModel.size(); i++) {
            Address address = (Address) listModel.get(i);
            // Keys are renumbered from 0 on every store, so after a deletion load finds no gap.
            db.setProperty("name." + i, address.getName());
            db.setProperty("email." + i, address.getEmail());
        }
        // Creates the folder when it is missing. A failed write is only logged, and the entries
        // stay in the list.
        dbFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dbFile)) {
            db.storeToXML(out, "address book");
        } catch (Exception ex) {
            log.error("address book not written: " + dbFile, ex);
        }
    }
}
