/*
 * Reads a firmware descriptor file and parses it with dom4j, which throws DocumentException when
 * the text is not well-formed XML.
 */
package legacy.smart.remote.client;

import legacy.smart.util.FileUtil;

import org.dom4j.DocumentHelper;

public class Test {

public static void main( String[] args )throws Exception {


String remoteFirmware = "C:\\Documents and Settings\\jdoe\\Documenti\\Aladdin\\remoteFirmware\\remoteFirmware.xml";

String stream = FileUtil.readFully(remoteFirmware);

DocumentHelper.parseText(stream); 

}
}
