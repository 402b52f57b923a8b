/*
 * Drives the address book panel inside the e-mail dialog against a temporary app-data folder that
 * holds a copy of the settings. Buttons are clicked by action command and text is typed into the
 * fields, both found by walking the component tree. The test adds two entries and edits the
 * second. It then opens a fresh dialog to check that the book was stored, picks one entry as
 * recipient and deletes it.
 */
package legacy.smart.swing.addressbook;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import com.belnozo.model.resource.AppDataProps;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The address book in the e-mail dialog: add, edit, pick and delete addresses (needs a display).
 */
public class AddressbookPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The real app-data path, put back in tearDown so later tests see the usual folder.
	 */
	private String appData;

	@Before
	public void setUp() throws Exception {
		// the book is kept in the application data folder: a temporary one, with the settings
		appData = AppDataProps.get().getAppDataPath();
		// The folder is created first because Files.copy does not create missing parent folders.
		tmp.newFolder("resource");
		Files.copy(new File(appData, "resource/application.properties").toPath(),
				new File(tmp.getRoot(), "resource/application.properties").toPath());
		AppDataProps.get().setAppDataPath(tmp.getRoot().getPath());
	}

	@After
	public void tearDown() {
		AppDataProps.get().setAppDataPath(appData);
	}

	/**
	 * Depth-first; every match is appended to found, which is also returned.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	private static void click(AddressbookPanel book, String command) {
		// Clicks every button with that action command. An unknown command clicks nothing and
		// gives no error.
		for (AbstractButton b : find(book, AbstractButton.class, new ArrayList<AbstractButton>()))
			if (command.equals(b.getActionCommand()))
				b.doClick();
	}

	private static AddressbookPanel book(JAddressSendmailPanel dialog) {
		return find(dialog.getContentPane(), AddressbookPanel.class, new ArrayList<AddressbookPanel>()).get(0);
	}

	private static void enter(AddressbookPanel book, String name, String email) {
		// Relies on component order: the first text field takes the name and the second the
		// e-mail.
		List<JTextField> fields = find(book, JTextField.class, new ArrayList<JTextField>());
		fields.get(0).setText(name);
		fields.get(1).setText(email);
	}

	@Test
	public void addEditPickAndDelete() {
		JFrame owner = new JFrame();
		JAddressSendmailPanel dialog = new JAddressSendmailPanel(owner);
		AddressbookPanel book = book(dialog);
		click(book, "NEW_ADDRESS");
		enter(book, "Ann", "ann@test.local");
		click(book, "SAVE_ADDRESS");
		click(book, "NEW_ADDRESS");
		enter(book, "Bob", "bob@test.local");
		click(book, "SAVE_ADDRESS");
		click(book, "EDIT_ADDRESS");
		enter(book, "Bob", "robert@test.local");
		click(book, "SAVE_ADDRESS");
		dialog.dispose();

		// a new dialog reads the stored book back
		dialog = new JAddressSendmailPanel(owner);
		book = book(dialog);
		JList list = find(book, JList.class, new ArrayList<JList>()).get(0);
		assertEquals(2, list.getModel().getSize());
		// After reloading, index 1 holds Bob's entry; selecting it must give the edited address.
		list.setSelectedIndex(1);
		click(book, "SELECT_ADDRESS");
		assertEquals("robert@test.local", dialog.getSendInfos().getTos());
		click(book, "DELETE_ADDRESS");
		// Only Ann remains, and the list shows entries as "Name <email>".
		assertEquals("Ann <ann@test.local>", list.getModel().getElementAt(0).toString());
		assertEquals(1, list.getModel().getSize());
		dialog.dispose();
		owner.dispose();
	}
}
