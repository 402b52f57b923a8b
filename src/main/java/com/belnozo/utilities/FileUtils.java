/*
 * Thin static wrappers, each making one call with its arguments unchanged, except that
 * extractZipFile passes the zip file first and the destination second, as ZipUtil takes them.
 */
package com.belnozo.utilities;

import java.io.File;
import java.io.IOException;

import legacy.smart.util.FileUtil;
import legacy.smart.util.ZipUtil;

/**
 * File helpers of the new front end; the work is done by FileUtil and ZipUtil.
 */
public class FileUtils
{
	public static String readFileToString(String fileName, boolean keepLineBreaks) throws IOException
	{
		return FileUtil.readFileToString(fileName, keepLineBreaks);
	}

	public static void delDir(String dir)
	{
		FileUtil.delDir(dir);
	}

	/**
	 * Unpacks the zip into destFolder; entries leading outside it fail.
	 */
	public static void extractZipFile(String destFolder, String zipPath) throws IOException
	{
		ZipUtil.doUnzipFiles(new File(zipPath), destFolder);
	}
}
