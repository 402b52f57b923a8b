/*
 * Builds a ZIP archive at maximum compression from a single file or a directory tree. comprimirZIP
 * stores the options in fields, creates the archive's parent folder when the path contains a
 * slash, and hands the source to zipearFicheros. That method recurses through directories and adds
 * each file as an entry named either by its path relative to the source or by its bare name. The
 * file and byte counters are static and are never reset, so they add up across calls and
 * instances.
 */
package legacy.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compresora
{
	/**
	 * Shared by the recursive calls; a new stream is opened on each comprimirZIP call.
	 */
	private ZipOutputStream zos = null;
	private static long size = 0;
	private static int numOfFiles = 0;
	private String separador = System.getProperty("file.separator");

	public static void main(String args[]) throws Exception
	{ 
		new Compresora(); 
    }

	public Compresora() { }



	private String zipFich = "";
	private boolean respetarEstructura = true;
	private boolean verbose =true;

	public boolean comprimirZIP(String zipFich, String elemComprimir,
    		boolean respetarEstructura, boolean verbose )
	throws Exception
	{
		this.zipFich = zipFich;
		this.respetarEstructura = respetarEstructura;
		this.verbose = verbose;
		// The drive prefix is removed so this matches entry paths stripped the same way, e.g.
		// C:\data\src becomes \data\src.
		startDir = elemComprimir;

		if (startDir.indexOf(":") != -1) {
			startDir = startDir.substring(startDir.indexOf(":") + 1); 
		}


		File fdComprimir = new File(elemComprimir);
		// If the source is neither a file nor a directory, false is returned before any archive is
		// created.
		if (!fdComprimir.isFile() && !fdComprimir.isDirectory())
		{
    		System.out.println("\nSource file/directory Not Found!");
    		return false;
    	}

		String rutaDestino = "";
    	// if zip file directory does not exist then create it
    	if (zipFich.indexOf("/") != -1)
    	{
    		rutaDestino = zipFich.substring(0, zipFich.lastIndexOf("/") + 1);
    		crearRuta(rutaDestino);
    	}

    	FileOutputStream fos = new FileOutputStream(zipFich); 
    	zos = new ZipOutputStream(fos);
    	zos.setLevel(Deflater.BEST_COMPRESSION);
    	zipearFicheros(fdComprimir);
    	zos.finish();
    	zos.close();

    	if (verbose)
    	{
    		System.out.println("\n Finished creating ZIP file " + zipFich + " from source " + elemComprimir);
    		System.out.println("\n Total of " + numOfFiles + " files are Zipped ");
    		System.out.println("\n Total of " + size + " bytes are Zipped ");
    	}
    	return true;
    }

    private String startDir;

    private void zipearFicheros(File fdComprimir) throws Exception
    {
    	int DATA_BLOCK_SIZE = 2048;
    	int byteCount;
    	if ( fdComprimir.isDirectory() )
    	{
    		// A folder named .metadata, in any case, is skipped together with its contents.
    		if(fdComprimir.getName().equalsIgnoreCase(".metadata"))
    			return;
    		File fList[] = fdComprimir.listFiles();
    		for (int i = 0; i < fList.length; i++)
    			zipearFicheros(fList[i]);
    	} 
    	else
    	{
    		// Leaves out the archive itself when it lies inside the source; the check compares
    		// against zipFich as given, so it matches only when that path is absolute.
    		if ( fdComprimir.getAbsolutePath().equalsIgnoreCase(zipFich) )
    			return;
    		if (verbose)
    			System.out.println("Zipping " + fdComprimir);
    		size += fdComprimir.length();
    		numOfFiles++;

    		String strAbsPath = fdComprimir.getPath();
    		String strZipEntryName = "";
    		if (respetarEstructura) {
    			// strip any drive prefix
    			if (strAbsPath.indexOf(":") != -1) {
    				strZipEntryName = strAbsPath.substring(strAbsPath.indexOf(":") + 1);
    			} else {
    				strZipEntryName = strAbsPath;
    			}
    			// tolgo la parte relativa iniziale alle directory
    			strZipEntryName = strZipEntryName.substring(startDir.length());
    			if (strZipEntryName.length() == 0)
    				strZipEntryName = fdComprimir.getName();
    		} else {
    			// Without structure the entry is the bare file name, so files with the same name
    			// in different folders produce duplicate entry names.
    			strZipEntryName = strAbsPath.substring(strAbsPath.lastIndexOf(separador)+1);
    		}
    		
    		FileInputStream fis = new FileInputStream(fdComprimir);
    		ZipEntry cpZipEntry = new ZipEntry(strZipEntryName);
    		zos.putNextEntry(cpZipEntry);

    		byte[] b = new byte[DATA_BLOCK_SIZE];
    		// Copies in 2048-byte blocks until the end of the file.
    		while ((byteCount = fis.read(b, 0, DATA_BLOCK_SIZE)) != -1 )
    			zos.write(b, 0, byteCount);
    		fis.close();
    		
    		zos.closeEntry();
    	}
    }
 
    private void crearRuta(String ruta)
	{
    	// Creates the full chain of missing folders.
    	File dirs = new File(ruta);
		if (!dirs.exists())
		{
			if (verbose)
				System.out.println("Creating directory " + ruta);
			dirs.mkdirs();
		}
    }
	
}
