/*
 * Checks that ReadIdentificationFRS turns a framed identification reply into title:value lines
 * padded to 40 characters, one line per record.
 */
package com.belnozo.model.data.formating;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * FRS identification reply (01 02 record 03 02 record ... 03 04) shown as titled, sorted lines.
 */
public class ReadIdentificationFRSTest {

	@Test
	public void replyRecordsBecomeTitledLines() {
		byte[] reply = { 0x01, 0x02, 'S', '1', '2', '3', 0x03, 0x02, 'M', 'G', 'D', '4', 0x03, 0x04 };
		// Model Number sorts before Serial Number, even though the serial record comes first in
		// the reply.
		String expected = String.format("%-40s:%s", "Model Number", "GD4") + "\n"
				+ String.format("%-40s:%s", "Serial Number", "123");
		assertEquals(expected, new ReadIdentificationFRS(reply).getIdentificationContent());
	}
}
