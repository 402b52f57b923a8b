package com.belnozo.run;

import static com.belnozo.run.MainClassTest.Harness.js;
import static com.belnozo.run.MainClassTest.Harness.openProductTab;
import static com.belnozo.run.MainClassTest.Harness.results;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.choose;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.find;
import static com.belnozo.view.jxbrowser.swing.PageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.belnozo.model.resource.AppDataProps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.util.LRes;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInDevice;

/**
 * The product lists of the home view of MainClass (in a JVM of its own, see MainClassTest): a product
 * added from a definition file, its device opened in a product tab, the recently viewed list, the
 * product removed; and a file refused.
 */
public class HomePageProductsTest {

	/**
	 * What the child JVM recorded, plus exit and dir; the tests only read it.
	 */
	static Properties run;

	@BeforeClass
	public static void runProducts() throws Exception {
		run = MainClassTest.start(HomePageProductsTest.class.getName(), "");
	}

	@Test
	public void productAddedOpenedRecentlyViewedAndRemoved() {
		// The release is raised to 2.00 in run, so the product is listed as DEMO MUSEO_2.00.
		assertEquals("DEMO MUSEO_2.00", MainClassTest.get(run, "listed"));
		assertEquals("DEMO MUSEO_2.00", MainClassTest.get(run, "firstViewed"));
		assertEquals("", MainClassTest.get(run, "viewedAfterDelete"));
		// After removal, productsUser.json holds an empty JSON array ("[\n]\n") and the product's
		// repository folder no longer exists.
		assertEquals("[\n]\n|false", MainClassTest.get(run, "removed"));
	}

	@Test
	public void fileThatIsNoDefinitionRefused() {
		assertEquals(LRes.getString("ILLEGAL_XML_FILE"), MainClassTest.get(run, "refused"));
		assertEquals("", MainClassTest.get(run, "listedAfterRefused"));
	}

	/** In the MainClass JVM: the lists of the home view as a user works them. */
	public static void run(List<Process> processes) throws Exception {
		Path data = Paths.get(AppDataProps.get().getAppDataPath(), "datalogic-aladdin/assets/data");
		// Each script joins the option values of a select element with commas, and an empty list
		// yields "".
		String userProducts = "Array.from(document.getElementById('userProducts').options).map(o => o.value).join(',')";
		String viewed = "Array.from(document.getElementById('recentlyViewedProducts').options).map(o => o.value).join(',')";

		// a file that is no device definition: the code's message, nothing listed
		File bad = new File("notADefinition.xml").getAbsoluteFile();
		// A well-formed XML file that is not a device definition.
		Files.write(bad.toPath(), "<configuration/>".getBytes());
		js("document.getElementById('btnAddProduct').click()");
		choose(bad);
		JOptionPane message = waitFor(() -> find(JOptionPane.class));
		results.setProperty("refused", String.valueOf(message.getMessage()));
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
		// A pause before reading, because a refused file produces no list change to wait for.
		Thread.sleep(500);
		results.setProperty("listedAfterRefused", (String) js(userProducts));

		// a definition of a new release, in a folder of its own: added and listed
		Path folder = Files.createTempDirectory("definition");
		Path xml = folder.resolve("museo.xml");
		String museo = new String(Files.readAllBytes(data.resolve("ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml")), "UTF-8");
		// Only the releaseSW attribute is changed, so the copy is a product that is not yet in the
		// repository.
		Files.write(xml, museo.replace("releaseSW=\"1.00\"", "releaseSW=\"2.00\"").getBytes("UTF-8"));
		js("document.getElementById('btnAddProduct').click()");
		choose(xml.toFile());
		// The ternary turns an empty list into null, so waitFor keeps polling until the product
		// appears.
		results.setProperty("listed", (String) waitFor(() -> ((String) js(userProducts)).isEmpty() ? null : js(userProducts)));

		// a device of that release found on TCP and its product tab opened: first in the recently viewed list
		StandInDevice device = StandInDevice.start("-def", xml.toString(), "-tcp", "0");
		openProductTab(device.getTcpPort());
		results.setProperty("firstViewed", (String) waitFor(() -> ((String) js(viewed)).isEmpty() ? null : ((String) js(viewed)).split(",")[0]));

		// the entry deleted from the recently viewed list, the product removed from the user's products
		js("location.hash = '#/configuration/home'");
		js("document.getElementById('recentlyViewedProducts').options[0].selected = true; document.getElementById('btnDeleteRecentlyViewed').click()");
		waitFor(() -> ((String) js(viewed)).isEmpty());
		results.setProperty("viewedAfterDelete", (String) js(viewed));
		js("document.getElementById('userProducts').options[0].selected = true; document.getElementById('btnRemoveProduct').click()");
		waitFor(() -> ((String) js(userProducts)).isEmpty());
		// Records the file contents and whether the folder still exists, joined by "|".
		results.setProperty("removed", new String(Files.readAllBytes(data.resolve("productsUser.json")))
				+ "|" + Files.exists(data.resolve("ConfigRepository/DEMO MUSEO_2.00")));
	}
}
