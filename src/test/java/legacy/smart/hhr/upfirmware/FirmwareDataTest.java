/*
 * Checks the firmware file rules through FirmwareData and FirmwarePage, using the samples under
 * /firmware on the class path. A file whose md5 is missing or does not match is refused, both by
 * Upgrade.upgradeFirmware and by the FirmwareData constructor. The pages to send follow the
 * sendApplication and sendBoot flags or the block-by-block selection. A block's PID is checked
 * against a device reply, and a DFX file yields its PID and two image paths. Altered copies are
 * written to a TemporaryFolder, so the samples themselves stay unchanged.
 */
package legacy.smart.hhr.upfirmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.smart.util.SmartException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the firmware files: md5, block selection, block PID / version, DFX content.
 */
public class FirmwareDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolves a sample through the class loader; File(URI) needs a file: URI, so the resources
	 * must be plain files on the class path, not entries inside a jar. UpgradeTest uses this too.
	 */
	static File sample(String name) throws Exception {
		return new File(FirmwareDataTest.class.getResource("/firmware/" + name).toURI());
	}

	/**
	 * Maps pages to their block labels in page order, so a selection can be compared as a list.
	 */
	private static List<String> labels(List<FirmwarePage> pages) {
		List<String> l = new ArrayList<String>();
		for (FirmwarePage fp : pages) {
			l.add(fp.getLabelBlock());
		}
		return l;
	}

	@Test
	public void upgradeWithABadFileGivesDataError() throws Exception {
		File bad = tmp.newFile("nomd5.dfw");
		Files.write(bad.toPath(), "<firmware><deviceName>DEMO LINEAR</deviceName><pid>0x4A10</pid></firmware>".getBytes(StandardCharsets.UTF_8));
		// No device listens on that line; the result must still be FIRMWARE_DATA_ERROR, so the
		// file without an md5 decides the outcome.
		assertEquals(Upgrade.FIRMWARE_DATA_ERROR, Upgrade.upgradeFirmware("ETHERNET:127.0.0.1:1", bad.getPath(), true, false, true, null));
	}

	@Test
	public void changedContentFailsTheMd5() throws Exception {
		String text = new String(Files.readAllBytes(sample("demo_linear_1.00.dfw").toPath()), StandardCharsets.UTF_8);
		File bad = tmp.newFile("bad.dfw");
		// Changes one digit of one address attribute and leaves the stored md5 as it was, so the
		// constructor's check must throw SmartException.
		Files.write(bad.toPath(), text.replace("address=\"00400040\"", "address=\"00400041\"").getBytes(StandardCharsets.UTF_8));
		try {
			new FirmwareData(bad);
			fail("a file whose md5 does not match is accepted");
		} catch (SmartException expected) {
		}
	}

	@Test
	public void blocksFollowTheSendFlagsOrTheSelection() throws Exception {
		FirmwareData fw = new FirmwareData(sample("demo_linear_1.00.dfw"));
		assertTrue(fw.linear);
		// The sample has 4 application blocks and 1 boot block.
		assertEquals(4, fw.getApplicationNumBlock());
		assertEquals(1, fw.getBootNumBlock());
		fw.sendApplication = false;
		fw.sendBoot = true;
		// With sendApplication off and sendBoot on, getPagesToSend(false) lists only the boot
		// page.
		assertEquals(Arrays.asList("boot"), labels(fw.getPagesToSend(false)));
		// block by block: developer-only pages start unselected
		assertEquals(Arrays.asList("app", "boot"), labels(fw.getPagesToSend(true)));
		// The count is of blocks, not pages: the two selected pages give 4.
		assertEquals(4, fw.getNumBlockToSend(true));
	}

	@Test
	public void blockPidIsCheckedAndInstalledVersionSkipped() throws Exception {
		FirmwarePage app = (FirmwarePage) new FirmwareData(sample("demo_linear_1.00.dfw")).getFirmwareApplicationPageList().get(0);
		// The two replies differ only in their fifth byte and in their three trailing digits.
		byte[] same = { 0x4C, 0x26, 0x01, 0x4A, 0x10, '1', '0', '0' };
		byte[] otherPid = { 0x4C, 0x26, 0x01, 0x4A, 0x11, '0', '9', '9' };
		// For a reply that matches, the second argument decides the result: true reports the block
		// as installed, so it is skipped, and false means it is sent.
		assertTrue(app.isInstalled(same, true));
		assertFalse(app.isInstalled(same, false));
		try {
			// While checkPID is set, a reply that differs in that byte throws SmartException
			// whatever the flag.
			app.isInstalled(otherPid, false);
			fail("a block of another PID is accepted");
		} catch (SmartException expected) {
		}
		// With checkPID cleared, the mismatch no longer throws, and the differing reply counts as
		// not installed even with true.
		app.checkPID = false;
		assertFalse(app.isInstalled(otherPid, true));
	}

	@Test
	public void dfxGivesItsDfwAndImages() throws Exception {
		FirmwareData fw = new FirmwareData(sample("demo_linear_1.00.dfx"));
		// A .dfx sample sets isDFX and is parsed through dfxReader; pid must come out as the
		// linear PID, and both image paths must be present.
		assertTrue(fw.isDFX);
		assertFalse(fw.dfxReader.isError());
		assertEquals("0x4A10", fw.pid);
		assertNotNull(fw.dfxReader.getFileImageBin());
		assertNotNull(fw.dfxReader.getFileBackupBin());
	}
}
