/*
 * Builds a non-floating toolbar of icon buttons (an optional Select, then New, Edit, Save and
 * Delete) and relays each button's click to the action listeners registered on the toolbar itself.
 * Each button carries its own action command string, so one listener can tell the buttons apart
 * with getActionCommand. The button's own event is passed on unchanged, so its source is the
 * button and not the toolbar. Icons are read from image files under the application data path.
 */
package legacy.smart.swing.addressbook;

import com.belnozo.model.resource.AppDataProps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.EventListenerList;

import legacy.smart.swing.util.JUtil;

public class AddressToolbar extends JToolBar {

    /**
     * Holds the listeners added through addActionListener; only ActionListener entries are stored
     * or read here.
     */
    EventListenerList listeners = new EventListenerList();

    /**
     * Shows every button enabled.
     */
    public AddressToolbar(boolean addUseThis) {
        this(addUseThis, true);
    }

    /**
     * The enabled flag is applied to every button once, here; the buttons live only in local
     * variables, so nothing in this class can change their state later.
     */
    public AddressToolbar(boolean addUseThis, boolean enabled) {
        this.setFloatable(false);
        this.putClientProperty("JisRollover", Boolean.TRUE);

        // When requested, Select is placed first and a separator sets it apart from the New
        // through Delete group.
        if (addUseThis) {
            JButton btnUseAddress = createToolBarButton("usethis.gif");
            btnUseAddress.setToolTipText("Select");
            btnUseAddress.setActionCommand("SELECT_ADDRESS");
            btnUseAddress.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    useAddressActionPerformed(evt);
                }
            });
            btnUseAddress.setEnabled(enabled);
            this.add(btnUseAddress);
            this.addSeparator();
        }
        JButton btnNewAddress = createToolBarButton("new.gif");
        btnNewAddress.setToolTipText("New");
        btnNewAddress.setActionCommand("NEW_ADDRESS");
        btnNewAddress.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                newAddressActionPerformed(evt);
            }
        });
        btnNewAddress.setEnabled(enabled);
        this.add(btnNewAddress);

        JButton btnEditAddress = createToolBarButton("edit.gif");
        btnEditAddress.setToolTipText("Edit");
        btnEditAddress.setActionCommand("EDIT_ADDRESS");
        btnEditAddress.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                editAddressActionPerformed(evt);
            }
        });
        btnEditAddress.setEnabled(enabled);
        this.add(btnEditAddress);

        JButton btnSaveAddress = createToolBarButton("save.gif");
        btnSaveAddress.setToolTipText("Save");
        btnSaveAddress.setActionCommand("SAVE_ADDRESS");
        btnSaveAddress.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                saveAddressActionPerformed(evt);
            }
        });
        btnSaveAddress.setEnabled(enabled);
        this.add(btnSaveAddress);

        JButton btnDeleteAddress = createToolBarButton("delete.gif");
        btnDeleteAddress.setToolTipText("Delete");
        btnDeleteAddress.setActionCommand("DELETE_ADDRESS");
        btnDeleteAddress.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deleteAddressActionPerformed(evt);
            }
        });
        btnDeleteAddress.setEnabled(enabled);
        this.add(btnDeleteAddress);
        this.addSeparator();
        // Glue after the last separator takes up any extra width, so the buttons stay packed at
        // the leading edge.
        this.add(Box.createGlue());

    }

    /**
     * Builds the toolbar without the Select button and with all buttons enabled.
     */
    public AddressToolbar() {
        this(false);
    }

    private void cancelAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void saveAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void editAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void deleteAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void newAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    private void useAddressActionPerformed(ActionEvent evt) {
        fireActionEvent(evt);
    }

    /**
     * Each per-button handler ends here, so every click reaches every registered listener with the
     * same event.
     */
    private void fireActionEvent(ActionEvent evt) {
        ActionListener[] listenerList =
                listeners.getListeners(ActionListener.class);
        // EventListenerList returns listeners in the order they were added, so walking the array
        // backwards notifies the most recently added listener first.
        for (int i = listenerList.length - 1; i >= 0; i--) {
            listenerList[i].actionPerformed(evt);
        }
    }

    /**
     * Adding the same listener twice stores it twice, and it is then called twice per click.
     */
    public void addActionListener(ActionListener listener) {
        listeners.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        if (listeners != null) {
            listeners.remove(ActionListener.class, listener);
        }
    }

    protected JButton createToolBarButton(String iconName) {
        JButton button = new JButton(readImageIcon(iconName));
        // A non-focusable button does not take keyboard focus from the component the user was
        // working in when it is clicked.
        button.setFocusable(false);
        return button;
    }

    /**
     * The path is the data path, the platform separator, then a fixed relative folder; for
     * "new.gif" it becomes <data path>/resource/images/addressbook/new.gif.
     */
    protected ImageIcon readImageIcon(String filename) {
        return new ImageIcon(AppDataProps.get().getAppDataPath()+File.separator+"resource/images/addressbook/" +filename);
    }
}
