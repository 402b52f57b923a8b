/*
 * Writes a ZIP holding only a Metadata.xml with a Version condition and an SEModelName condition,
 * then checks that ZipFirmwareData takes the device name from the SEModelName value.
 */
package com.belnozo.model.firmware;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The device name a ZIP firmware file's Metadata.xml names. */
public class ZipFirmwareDataTest {

	@Test
	public void zipFirmwareNamesItsDevice() throws Exception {
		File file = File.createTempFile("firmware", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("Metadata.xml"));
			// Version is listed first, so the name is not simply the value of the first condition.
			zip.write(("<Metadata><MetadataRule><Rule><Conditions>"
					+ "<Condition><Statement>Version</Statement><Value>1.0</Value></Condition>"
					+ "<Condition><Statement>SEModelName</Statement><Value>FRS SCANNER</Value></Condition>"
					+ "</Conditions></Rule></MetadataRule></Metadata>").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("FRS SCANNER", new ZipFirmwareData(file).deviceName);
	}
}
