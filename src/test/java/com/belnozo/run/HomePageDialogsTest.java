package com.belnozo.run;

import static com.belnozo.run.MainClassTest.Harness.home;
import static com.belnozo.run.MainClassTest.Harness.js;
import static com.belnozo.run.MainClassTest.Harness.openProductTab;
import static com.belnozo.run.MainClassTest.Harness.results;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.choose;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.find;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.device.CustomConfigurationFileFRS.CopyToLevel;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.view.jxbrowser.swing.EditButtonsPage;
import com.belnozo.view.jxbrowser.swing.ExpandableTerminalPage;
import com.belnozo.view.jxbrowser.swing.SecureUserLevelsPage;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.LRes;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.FrsServicePort;
import standin.StandInDevice;

/**
 * The custom buttons, secure user and expandable terminal pages opened from the home view of MainClass
 * (in a JVM of its own, see MainClassTest) on the product tab of an FRS stand-in over TCP 127.0.0.1,
 * and the tab's configuration file saved.
 */
public class HomePageDialogsTest {

	static Properties run;

	@BeforeClass
	public static void runPages() throws Exception {
		run = MainClassTest.start(HomePageDialogsTest.class.getName(), "");
	}

	@Test
	public void customButtonsEditedRefusedAndKeptInTheSettings() throws Exception {
		List<String> refused = new ArrayList<>();
		for (String key : new String[] { "EMPTY_FIELD", "NAME_ILLEGAL_CH", "COMMAND_ILLEGAL_CH", "ODD_COMMAND" }) {
			refused.add(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_" + key).split("\\{")[0]);
		}
		String[] shown = MainClassTest.get(run, "refused").split("\\|");
		for (int i = 0; i < 4; i++) {
			assertTrue(shown[i], shown[i].startsWith("<html>" + refused.get(i)));
		}
		String erase = LRes.getString("ACT_TERMINAL_COMMAND_ERASE_EVENTS_AND_STATISTICS");
		String read = LRes.getString("ACT_TERMINAL_COMMAND_READ_INTERFACE");
		String tag = LRes.getString("ACT_TERMINAL_COMMAND_READ_TAG");
		assertEquals(read + "," + erase + ",Version," + tag, MainClassTest.get(run, "moved"));
		String kept = read + ";00110001;0;0\nVersion;011b;0;1\n" + tag + ";0011;2;2";
		assertEquals(kept, MainClassTest.get(run, "kept"));
		assertEquals(read + ",Version," + tag, MainClassTest.get(run, "card"));
		// reopened after the secure user page: the kept rows once each
		assertEquals("3", MainClassTest.get(run, "reopened"));
		Properties saved = new Properties();
		saved.load(new FileInputStream(Paths.get(run.getProperty("dir"), "appdata", "config.properties").toFile()));
		assertEquals(kept + "\n", saved.getProperty("FRSCustomButtons"));
	}

	@Test
	public void secureUserKeyRefusedWithoutAComputerToken() {
		assertEquals("", MainClassTest.get(run, "token"));
		assertEquals("false", MainClassTest.get(run, "secureChecked"));
		assertEquals("false/false", MainClassTest.get(run, "secureMode"));
	}

	@Test
	public void configurationFileSavedFromTheProductTab() {
		String ccf = MainClassTest.get(run, "ccf");
		assertTrue(ccf, ccf.contains("ID CONFIG,MYCONFIG,Customer,Product,\r\n"));
		assertTrue(ccf, ccf.contains("00604D59434F4E4649472020"));
		// the changed beep volume in the block of each interface of the definition, the active one last
		assertTrue(ccf, ccf.matches("(?s).*<RS-232 Standard>.*\r\n010003[0-9A-F]{2} +# Beep volume .*<USB-COM>.*\r\n010003[0-9A-F]{2} +# Beep volume .*"));
		// the secure service level is left out for a user without secure mode
		assertFalse(ccf, ccf.contains("\n0300"));
		// the device's interface and values as before
		assertEquals("0047/03", MainClassTest.get(run, "afterCcf"));
		// a Cancel at the first prompt, and the tab of a museo device: nothing more asked, no error
		assertEquals("null", MainClassTest.get(run, "askedAfterCancel"));
		assertEquals("null", MainClassTest.get(run, "askedOnMuseo"));
	}

	@Test
	public void terminalCardInItsOwnWindowAndGivenBack() {
		assertEquals("true", MainClassTest.get(run, "cardHidden"));
		String terminal = MainClassTest.get(run, "expandedTerminal");
		assertTrue(terminal, terminal.contains("011C") && terminal.contains("ASCII Response"));
		assertEquals("false", MainClassTest.get(run, "cardBack"));
	}

	/** In the MainClass JVM: the FRS product tab, then each page as the home view opens it. */
	public static void run(List<Process> processes) throws Exception {
		String repo = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/";
		FrsServicePort frs = FrsServicePort.start("-def", repo + "FRS SCANNER_APPL-01.00/config_FRS SCANNER_APPL-01.00.xml", "-tcp", "0");
		openProductTab(frs.getTcpPort());
		waitFor(() -> js("document.getElementById('customButtons').children.length").equals(3.0));

		// custom buttons: a new row refused until valid, rows moved, one deleted, OK
		JDialog dialog = open("btnEditButtons");
		String loader = EditButtonsPage.class.getName();
		String rows = "document.querySelectorAll('#buttonRow')";
		waitFor(() -> Double.valueOf(3).equals(page(loader, rows + ".length")));
		page(loader, "document.getElementById('btnAddButton').click()");
		waitFor(() -> Double.valueOf(4).equals(page(loader, rows + ".length")));
		List<String> refused = new ArrayList<>();
		for (String[] row : new String[][] { { "", "011b" }, { "A;B", "011b" }, { "Version", "0x1b" }, { "Version", "011" } }) {
			fill(row[0], row[1]);
			press(dialog, LRes.getString("OK_LABEL"));
			JOptionPane message = waitFor(() -> find(JOptionPane.class));
			refused.add(String.valueOf(message.getMessage()));
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
		}
		results.setProperty("refused", String.join("|", refused));
		fill("Version", "011b");
		String names = "Array.from(" + rows + ").map(r => r.querySelector('#nameInput').value).join(',')";
		String erase = LRes.getString("ACT_TERMINAL_COMMAND_ERASE_EVENTS_AND_STATISTICS");
		String read = LRes.getString("ACT_TERMINAL_COMMAND_READ_INTERFACE");
		page(loader, rows + "[3].querySelector('#moveUpButton').click()");
		waitFor(() -> page(loader, names).equals(erase + "," + read + ",Version," + LRes.getString("ACT_TERMINAL_COMMAND_READ_TAG")));
		page(loader, rows + "[0].querySelector('#moveDownButton').click()");
		waitFor(() -> ((String) page(loader, names)).startsWith(read + "," + erase));
		results.setProperty("moved", (String) page(loader, names));
		page(loader, rows + "[1].querySelector('#deleteButton').click()");
		JOptionPane confirm = waitFor(() -> find(JOptionPane.class));
		SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
		waitFor(() -> Double.valueOf(3).equals(page(loader, rows + ".length")));
		press(dialog, LRes.getString("OK_LABEL"));
		waitFor(() -> !dialog.isDisplayable());
		results.setProperty("kept", ConfigProps.get().getFRSCustomButtons());
		results.setProperty("card", (String) waitFor(() -> js("Array.from(document.getElementById('customButtons').children).map(b => b.textContent).join(',') || null")));

		// secure user: no computer token here, so the key typed is refused
		JDialog secure = open("btnSecureUserLevels");
		String secureLoader = SecureUserLevelsPage.class.getName();
		waitFor(() -> LRes.getString("SECURE_USER_PAGE_LBL_COMPUTER_TOKEN").equals(page(secureLoader, "document.getElementById('labelComputerToken').textContent")));
		Thread.sleep(1000);
		results.setProperty("token", (String) page(secureLoader, "document.getElementById('inputComputerToken').value"));
		page(secureLoader, "document.getElementById('inputSecurityKey').value = '0123456789ABCDEF'; document.getElementById('inputSecureUser').click()");
		Thread.sleep(2000);
		results.setProperty("secureChecked", String.valueOf(page(secureLoader, "document.getElementById('inputSecureUser').checked")));
		results.setProperty("secureMode", ConfigProps.get().getSecureUser() + "/" + ChromiumEngine.getInstance().IsSecureMode());
		press(secure, LRes.getString("OK_LABEL"));
		waitFor(() -> !secure.isDisplayable());
		// made with no parent frame, the page opens as well
		SwingUtilities.invokeLater(() -> new SecureUserLevelsPage().openPage(false));
		JDialog orphan = (JDialog) SwingUtilities.getWindowAncestor(waitFor(() -> find(BrowserView.class)));
		press(orphan, LRes.getString("OK_LABEL"));
		waitFor(() -> !orphan.isDisplayable());

		// the custom buttons page again: the kept rows
		JDialog again = open("btnEditButtons");
		waitFor(() -> page(loader, "document.getElementById('btnAddButton').textContent").equals(LRes.getString("ACT_CUSTOM_BUTTONS_ADD_BUTTON")));
		Thread.sleep(2000);
		results.setProperty("reopened", String.valueOf(((Double) page(loader, rows + ".length")).intValue()));
		press(again, LRes.getString("HOME_PAGE_CLOSE"));
		waitFor(() -> !again.isDisplayable());

		// the terminal card in its own window: a command sent, its reply shown; closing gives the card back
		js("document.getElementById('btnExpandTerminal').click()");
		JFrame window = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && w != home.mJFrameMain && w.isShowing()).findFirst().orElse(null));
		String expanded = ExpandableTerminalPage.class.getName();
		waitFor(() -> page(expanded, "document.getElementById('terminalSend') !== null"));
		results.setProperty("cardHidden", String.valueOf(js("document.getElementById('headTerminal').hidden")));
		Thread.sleep(1000);
		page(expanded, "document.getElementById('terminalCommand').value = '011C'; document.getElementById('terminalSend').click()");
		results.setProperty("expandedTerminal", (String) waitFor(() -> {
			String text = (String) page(expanded, "document.getElementById('terminalText').textContent");
			return text.contains("ASCII Response") ? text : null;
		}));
		press(window, LRes.getString("CLOSE_LABEL"));
		waitFor(() -> !window.isDisplayable());
		results.setProperty("cardBack", String.valueOf(js("document.getElementById('headTerminal').hidden")));

		// the device's configuration file, after a value changed on the device: names and copy level asked, a file chosen
		js("document.querySelector(\"input[data-tag='0100']\").value = '03'; document.getElementById('btnWriteConfig').click()");
		waitFor(() -> "03".equals(frs.getValue("0100")));
		js("document.getElementById('btnSaveCCF').click()");
		JOptionPane first = waitFor(() -> find(JOptionPane.class));
		SwingUtilities.invokeAndWait(() -> first.setValue(JOptionPane.CANCEL_OPTION));
		Thread.sleep(1500);
		results.setProperty("askedAfterCancel", String.valueOf(find(JDialog.class)));
		js("document.getElementById('btnSaveCCF').click()");
		for (Object answer : new Object[] { "MYCONFIG", "Customer", "Product", CopyToLevel.COPY_TO_USER }) {
			JOptionPane input = waitFor(() -> find(JOptionPane.class));
			SwingUtilities.invokeAndWait(() -> {
				input.setInputValue(answer);
				input.setValue(JOptionPane.OK_OPTION);
			});
		}
		File ccf = new File("device.txt").getAbsoluteFile();
		choose(ccf);
		waitFor(() -> ccf.length() > 0);
		results.setProperty("ccf", new String(Files.readAllBytes(ccf.toPath())));
		results.setProperty("afterCcf", frs.getValue("0001") + "/" + frs.getValue("0100"));

		// on the tab of a device that is not FRS the button asks nothing
		StandInDevice museo = StandInDevice.start("-def", repo + "DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml", "-tcp", "0");
		openProductTab(museo.getTcpPort());
		waitFor(() -> !DeviceManagerList.get().getDeviceManagerSelected().isFRS());
		js("document.getElementById('btnSaveCCF').click()");
		Thread.sleep(1500);
		results.setProperty("askedOnMuseo", String.valueOf(find(JDialog.class)));
	}

	/** Types the name and command into the new row of the custom buttons page. */
	static void fill(String name, String command) {
		page(EditButtonsPage.class.getName(), "var r = document.querySelectorAll('#buttonRow')[3]; r.querySelector('#nameInput').value = '" + name
				+ "'; r.querySelector('#commandInput').value = '" + command + "'; r.querySelector('#promptForNBytesInput').value = '0';");
	}

	/** Clicks the button of the home view and waits for the page's dialog. */
	static JDialog open(String button) throws Exception {
		js("document.getElementById('" + button + "').click()");
		return (JDialog) SwingUtilities.getWindowAncestor(waitFor(() -> find(BrowserView.class)));
	}

	/** Runs the script in the page of the secondary browser that the loader opened. */
	static Object page(String loader, String script) {
		return ChromiumEngine.getInstance().getSecondaryBrowser(loader).mainFrame().get().executeJavaScript(script);
	}

	/** Presses the Swing button of the window with the text (later, on the Swing thread). */
	static void press(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				SwingUtilities.invokeLater(((AbstractButton) child)::doClick);
			} else if (child instanceof Container) {
				press((Container) child, text);
			}
		}
	}
}
