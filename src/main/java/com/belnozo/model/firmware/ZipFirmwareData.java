/*
 * Validates a firmware archive and reads the device name from its Metadata.xml entry. The
 * constructor runs three steps in order, each feeding the next: check the extension, parse the
 * metadata into a dom4j document, then search that document's rule conditions for the name. Each
 * step throws a SmartException with the FIRMWARE_FILE_ERROR message when its check fails, so a
 * constructed object always has a non-null deviceName.
 */
package com.belnozo.model.firmware;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ZipFirmwareData {
	
	public String deviceName 	= null;
	
	private File fileZip     	= null;
	private Document document 	= null;  
	

	public ZipFirmwareData(File fileInput)throws Exception{   // constructor
		fileZip 			= getZipFile(fileInput);
		document 			= getDocument(fileZip);
		deviceName 			= getDeviceName(document);
	}
			
	// check zip file and return it
	private File getZipFile( File fileZipInput )throws Exception {

		File fileZip        = null;
		
		// check zip file extension
		String extension = FileUtil.getExtension( fileZipInput );
		// Only the extension is checked here; the archive itself is first opened in getDocument.
		if( extension.equals("zip") == false ) {
			throw new SmartException( LRes.getString("FIRMWARE_FILE_ERROR") );	
		}
		
		fileZip = fileZipInput;
		
		return fileZip;
	}	
		
	// get document from zip file
	private Document getDocument( File fileZipInput)throws Exception {
	
		Document documentZip = null;
		
		try (ZipFile zipFile = new ZipFile(fileZipInput)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();

				System.out.format("Zip file name: %s", name);

				// The name must match exactly, so the metadata must sit at the archive root; an
				// entry such as "sub/Metadata.xml" is skipped.
				if (entry.getName().equals("Metadata.xml")) {
					 
					InputStream   	stream1 	= zipFile.getInputStream(entry);																							
				 	SAXReader 		reader 		= new SAXReader();
				 	// do not resolve external entities or DTDs from the archive
				 	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				 	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					documentZip 				= reader.read(stream1);															
				}
			}
		
		} catch (Exception ex) {
			System.out.println(ex);
		} 
		
		if( documentZip == null ) {
			throw new SmartException( LRes.getString("FIRMWARE_FILE_ERROR") );
		}
		
		
		
		return documentZip;
	}
	
	// get device name from xml document 
	private String getDeviceName( Document documentZipIpnut)throws Exception {

	
		String deviceNameReading = null;

		List<Node> listNodes = documentZipIpnut.selectNodes( "/Metadata/MetadataRule/Rule/Conditions/Condition");
		
		for( int i = 0 ; i < listNodes.size() ; i++ ) {
			
			Node node = listNodes.get(i);
	 
			// Each Condition is serialized and reparsed as its own document so the absolute paths
			// /Condition/Statement and /Condition/Value address only this node.
			String xml 						= node.asXML();					// Convert the selected node to XML
			
            SAXReader 			reader 		= new SAXReader();
            Document 			subDocument = reader.read(new StringReader(xml));
            
            Node                statementNode = subDocument.selectSingleNode("/Condition/Statement");
			String 		        statement = statementNode.getText();
	
            
            // The first Condition in document order whose Statement is FamilyName or SEModelName
            // wins; if SEModelName comes first, its value is used even when FamilyName follows.
            if( statement.equals("FamilyName") == true ) {
            	Node valueNode = subDocument .selectSingleNode("/Condition/Value");
            	deviceNameReading = valueNode.getText();
            	break;
            }
            else if( statement.equals("SEModelName") == true ) {
            	Node valueNode = subDocument .selectSingleNode("/Condition/Value");
            	deviceNameReading = valueNode.getText();
            	break;
            }

				
		}
		
		// No matching Condition, including an empty node list, fails with the same error as a bad
		// archive.
		if( deviceNameReading == null ) {
			throw new SmartException( LRes.getString("FIRMWARE_FILE_ERROR") );
		}
		
		return deviceNameReading;
	}
	
}
