/*
 * Checks the message framing and the command parsing of RemoteUtil. framed writes a body through
 * sendMessage into a string, and readMessage pulls whole documents back off a reader one at a
 * time, giving null at end of stream. getCommand turns a document into a RemoteCommand, and
 * anything it cannot use becomes a WrongCommand whose immediate reply carries a NACK.
 */
package legacy.smart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.WrongCommand;
import legacy.smart.remote.command.search.SearchForAllCommand;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The framing and parse rules the commands rest on.
 */
public class RemoteUtilTest {

	/**
	 * The body goes through the same sendMessage the commands use, so the read side is tested
	 * against the real framing and not against a hand-built string.
	 */
	private static String framed(String body) throws Exception {
		StringWriter w = new StringWriter();
		RemoteUtil.sendMessage(new PrintWriter(w, true), body);
		return w.toString();
	}

	@Test
	public void readMessageTakesOneDocumentAtATime() throws Exception {
		// an immediate reply and a final reply arriving together, the second longer than a read chunk
		String big = "<SEARCHFORALL><COMMANDID>7</COMMANDID><X>" + StringUtils.repeat("a", 3000) + "</X></SEARCHFORALL>";
		// Both messages sit in one reader, so readMessage must stop at the end of the first
		// document and leave the second, 3000-character one whole for the next call.
		BufferedReader in = new BufferedReader(new StringReader(framed("<SEARCHFORALL><ACK/><COMMANDID>7</COMMANDID></SEARCHFORALL>") + framed(big)));
		RemoteCommand first = RemoteUtil.getCommand(RemoteUtil.readMessage(in));
		assertEquals("7", first.getIdRequest());
		assertEquals("", first.getValue("ACK"));
		RemoteCommand second = RemoteUtil.getCommand(RemoteUtil.readMessage(in));
		assertTrue(second instanceof SearchForAllCommand);
		assertEquals(3000, second.getValue("X").length());
		// a client that closed: end of stream
		assertNull(RemoteUtil.readMessage(new BufferedReader(new StringReader(""))));
	}

	@Test
	public void getCommandPicksTheFirstChildAndRefusesBadDocuments() throws Exception {
		// The root's name plays no part and only its first child counts; the lower-case
		// searchForAll still comes back as SEARCHFORALL.
		assertEquals("SEARCHFORALL", RemoteUtil.getCommand("<ANY><searchForAll/><INIT/></ANY>").getCommandName());
		// The cases are malformed XML with an unclosed INIT, a root with no child, a PDFBARCODE
		// child and an unknown name, and each must give a WrongCommand.
		for (String bad : new String[] { "<DOCUMENT><INIT></DOCUMENT>", "<DOCUMENT/>", "<DOCUMENT><PDFBARCODE/></DOCUMENT>",
				"<DOCUMENT><NOSUCH/></DOCUMENT>" }) {
			RemoteCommand rc = RemoteUtil.getCommand(bad);
			assertTrue(bad, rc instanceof WrongCommand);
			StringWriter reply = new StringWriter();
			// Only an output is given, and the autoflushing writer leaves the whole reply in the
			// StringWriter, ready to be parsed as XML.
			rc.setIO(null, new PrintWriter(reply, true));
			rc.sendImmediateResponse();
			Document doc = DocumentHelper.parseText(reply.toString());
			assertEquals("WONG COMMAND RECEIVED", doc.selectSingleNode("/DOCUMENT/WRONG[NACK]/MESSAGE").getText().trim());
		}
	}
}
