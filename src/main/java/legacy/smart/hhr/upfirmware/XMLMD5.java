/*
 * Checks a parsed DFW XML document against an expected MD5. It flattens the document's attribute
 * values and trimmed text into one string in document order, turns LF into CRLF, writes the result
 * to a temporary file and hashes that file. The static list l records the nodes already added, so
 * each node adds its text only once. testMD5 replaces the list after each check. Because l is
 * static, every caller shares it.
 */
package legacy.smart.hhr.upfirmware;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.util.FileUtil;
import legacy.smart.util.MD5Util;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class XMLMD5 {
	
	static Logger log = LogManager.getLogger(XMLMD5.class.getName());

	public static boolean testMD5(Document document, String md5)
			throws Exception {

		StringBuffer sb = new StringBuffer(20 * 1000);
		treeWalk(document, sb);

		// Each LF becomes CRLF before hashing, so "a\nb" is hashed as "a\r\nb". A CRLF already in
		// the text becomes CR CR LF.
		char[] lfChars = { 0x0A };
		String lf = new String(lfChars);
		char[] crlfChars = { 0x0D, 0x0A };
		String crlf = new String(crlfChars);

		String text = StringUtils.replace(sb.toString(), lf, crlf);

		File out = FileUtil.tmpFile("md5.txt");
		FileUtil.writeEntireFile(out, text);
		String md5Calc = MD5Util.MD5File(out);
		// Starts a fresh visited list, so the next document's nodes are not skipped.
		l = new ArrayList();
		log.debug("md5 nel file dfw: " + md5);
		log.debug("md5 calcolato   : " + md5Calc);
		return md5Calc.equalsIgnoreCase(md5);

	}

	public static void main(String[] args) throws Exception {
		String xml = "C:\\temp\\aladdin\\md5\\easy_usb.dfw";

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(xml);

		if (url == null) {
			url = new File(xml).toURI().toURL();
		}

		SAXReader reader = new SAXReader();
		// External general and parameter entities are not loaded while the file is read.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = reader.read(url);

		String md5Ok = "E4DA790B088EEA356F1ED27ACCF7034A";
		boolean ok = testMD5(document, md5Ok);
		System.out.println("md5 test: " + ok);

	}
	
	
	public static List l = new ArrayList();

	public static void treeWalk(Document document,StringBuffer sb) {

		treeWalk(document.getRootElement(),sb, true);

	}

	/**
	 * Nodes already in l are skipped. The md5 element adds nothing, so the stored checksum is left
	 * out of its own hash. Every other node adds its trimmed getText.
	 */
	public static void addNodeText(Node node, StringBuffer sb){
		if (l.contains(node) == true) {
			return;
		}
		l.add(node);

		String name = node.getName();
		if ("md5".equals(name)) {
			// the md5 node itself is excluded from the checksum
		} else if ("hex".equals(name)) {
			String text = node.getText();
			sb.append(text.trim());
		} else {
			String text = node.getText();
			sb.append(text.trim());
		}

	}

	/**
	 * For each child element, the trimmed attribute values are added first, then the element's own
	 * text, then its children through recursion with addText false. Text and other non-element
	 * nodes are added directly only at the root level. Below that, they count only through their
	 * parent element's getText.
	 */
	public static void treeWalk(Element element,StringBuffer sb, boolean addText) {

		for (int i = 0, size = element.nodeCount(); i < size; i++) {
			Node node = element.node(i);

			if (node instanceof Element) {
				for (Iterator it = ((Element) node).attributeIterator(); it
						.hasNext();) {
					Attribute attribute = (Attribute) it.next();
					sb.append(attribute.getValue().trim());
				}

				addNodeText(node, sb);

				treeWalk((Element) node, sb, false);
			} else {
				if (addText) {
					addNodeText(node, sb);
				}
			}
		}
	}


}
