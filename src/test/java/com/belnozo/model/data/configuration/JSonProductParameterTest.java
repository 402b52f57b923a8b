/*
 * Tests the product catalogue and the recently viewed list against a temporary copy of the
 * app-data folder. Class setup copies the resource and product data folders into a temp root and
 * points AppDataProps at it, so every test reads and writes only the copy. Teardown points the
 * path back and reloads ConfigRepository. The product test reads productsUser.json as text to
 * check exactly what JSonProductParameter saved.
 */
package com.belnozo.model.data.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnozo.model.resource.AppDataProps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.device.DeviceId;

import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product list and the recently viewed products, on a copy of the shipped data folder (the
 * app-data path points at the copy while these run).
 */
public class JSonProductParameterTest {

	/**
	 * Original app-data path, kept so restore() can point AppDataProps back to it.
	 */
	static String appData;
	/**
	 * Product data folder inside the copy; productsUser.json and the ConfigRepository folders live
	 * here.
	 */
	static Path data;

	@BeforeClass
	public static void copyData() throws Exception {
		appData = AppDataProps.get().getAppDataPath();
		Path root = Files.createTempDirectory("products");
		data = root.resolve("datalogic-aladdin/assets/data");
		for (String folder : new String[] { "resource", "datalogic-aladdin/assets/data" }) {
			try (Stream<Path> files = Files.walk(Paths.get(appData, folder))) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// Relativizing against the original root keeps each file's relative path, so
					// appData/resource/x lands at root/resource/x. Files.walk lists a directory
					// before its contents, so each directory exists before its files are copied
					// into it.
					Path to = root.resolve(Paths.get(appData).relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
				}
			}
		}
		// Switched only after the copy is complete, so the tests that follow work on the copy
		// rather than on the shipped data.
		AppDataProps.get().setAppDataPath(root.toString());
	}

	@AfterClass
	public static void restore() {
		AppDataProps.get().setAppDataPath(appData);
		// Reloaded from the restored path, dropping repository state built from the copy.
		ConfigRepository.get().reload();
	}

	String userProducts() throws Exception {
		// Read as raw text so the exact JSON layout, including newlines and two-space indentation,
		// can be compared.
		return new String(Files.readAllBytes(data.resolve("productsUser.json")));
	}

	@Test
	public void productAddedFromAnXmlFileLookedUpAndRemoved() throws Exception {
		JSonProductParameter products = JSonProductParameter.getInstance();
		// Location 2 for the shipped DEMO MUSEO 1.00 is the baseline, and it must be the same
		// again at the end of the test.
		assertEquals(2, products.getLocation("DEMO MUSEO", "1.00"));

		// a definition of a new release, in a folder of its own with its picture
		Path folder = Files.createTempDirectory("definition");
		Path xml = folder.resolve("museo.xml");
		String museo = new String(Files.readAllBytes(data.resolve("ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml")), "UTF-8");
		// Only the release attribute changes, so the definition becomes DEMO MUSEO 2.00 under the
		// same model name.
		Files.write(xml, museo.replace("releaseSW=\"1.00\"", "releaseSW=\"2.00\"").getBytes("UTF-8"));
		// A one-byte picture is enough to show that files beside the XML are copied along with it.
		Files.write(folder.resolve("device.png"), new byte[] { 1 });
		assertEquals("DEMO MUSEO_2.00", products.generateNewProductInJsonFile(xml.toString()));

		Path added = data.resolve("ConfigRepository/DEMO MUSEO_2.00");
		assertTrue(Files.exists(added.resolve("config_DEMO MUSEO_2.00.xml")) && Files.exists(added.resolve("device.png")));
		assertEquals("helpDevice_2.0", new String(Files.readAllBytes(added.resolve("HelpUrl.txt"))));
		// Only the added product is in the user list at this point; shipped products are not.
		assertEquals("[\n  \"DEMO MUSEO_2.00\"\n]\n", userProducts());
		// The new release gets location 5, and the reverse lookup maps 5 back to the same model
		// and release.
		assertEquals(5, products.getLocation("DEMO MUSEO", "2.00"));
		assertArrayEquals(new String[] { "DEMO MUSEO", "2.00" }, products.getModelAndSwRelease(5));
		assertEquals(Arrays.asList("1.00", "2.00"), products.getSwReleaseList("DEMO MUSEO"));
		// a shipped product looked up in its folder is listed among the user's products as well
		DeviceId found = new DeviceId("");
		assertTrue(products.checkConfigRepositoryConitainDeviceXmlPackage("DEMO MUSEO", "1.00", found));
		assertEquals(data.resolve("ConfigRepository/DEMO MUSEO_1.00/config_DEMO MUSEO_1.00.xml").toString(), found.getXml());
		// The lookup appended the shipped product after the added one, so the list keeps insertion
		// order.
		assertEquals("[\n  \"DEMO MUSEO_2.00\",\n  \"DEMO MUSEO_1.00\"\n]\n", userProducts());

		// removed: the user's product goes with its folder, the shipped one keeps its folder
		products.removeUserProductInJson(Arrays.asList("DEMO MUSEO_2.00", "DEMO MUSEO_1.00"));
		assertEquals("[\n]\n", userProducts());
		assertFalse(Files.exists(added));
		assertTrue(Files.isDirectory(data.resolve("ConfigRepository/DEMO MUSEO_1.00")));
		// -1 is returned for a product that is no longer known.
		assertEquals(-1, products.getLocation("DEMO MUSEO", "2.00"));
		assertEquals(2, products.getLocation("DEMO MUSEO", "1.00"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void recentlyViewedNewestFirstAtMostFour() {
		JsonRecentlyViewedProduct recent = JsonRecentlyViewedProduct.getInstance();
		// Worked case: newest first with a cap of four, the repeat of DEMO LINEAR moves it to the
		// front instead of adding it again, giving LINEAR, FRS, OEM, MUSEO (2D is pushed out).
		// Deleting OEM then leaves the three ids expected below.
		String[] viewed = { "DEMO 2D", "DEMO LINEAR", "DEMO MUSEO", "DEMO OEM", "FRS SCANNER", "DEMO LINEAR" };
		for (String model : viewed) {
			DeviceId id = new DeviceId(model);
			id.setModel(model);
			// Ids are model_release, so FRS SCANNER becomes FRS SCANNER_APPL-01.00 and the others
			// end in _1.00.
			id.setSwRelease(model.startsWith("FRS") ? "APPL-01.00" : "1.00");
			recent.addRecentlyViewedProduct(id, "127.0.0.1:1959", "ETHERNET");
		}
		recent.deleteRecentlyViewedProduct("DEMO OEM_1.00");
		List<String> ids = (List<String>) recent.loadRecentlyViewedProductToJson().stream()
				.map(o -> ((JSONObject) o).get("id")).collect(Collectors.toList());
		assertEquals(Arrays.asList("DEMO LINEAR_1.00", "FRS SCANNER_APPL-01.00", "DEMO MUSEO_1.00"), ids);
		JSONObject first = (JSONObject) recent.loadRecentlyViewedProductToJson().get(0);
		// The link is built from the address passed when the product was viewed.
		assertEquals("/configuration/product/127.0.0.1:1959", first.get("link"));
	}
}
