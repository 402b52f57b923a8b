/*
 * Provides static file helpers for the JDK's File and NIO APIs. Text is read and written in the
 * platform default charset, except for writeEntireFileUTF8. Extension helpers work on the last
 * path segment. Copy and delete walk folder trees recursively, and temporary files are set to be
 * deleted when the JVM exits.
 */
package legacy.smart.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * File helpers: whole-file read/write, extensions, copies, recursive delete and temp files.
 */
public class FileUtil
{
	/**
	 * Folder for generated barcode images; ends with a separator.
	 */
	public static String barcodeTempDir = System.getProperty("java.io.tmpdir") + File.separator + "barcode" + File.separator;

	/**
	 * Extension of the file name, lower-cased and without the dot; null when there is none.
	 */
	public static String getExtension(File file)
	{
		return getExtension(file.getName());
	}

	public static String getExtension(String fileName)
	{
		String ext = getExtensionN(fileName);
		// An empty extension becomes null, so "file." and "README" both give null, while "Pic.JPG"
		// gives "jpg".
		return ext.length() == 0 ? null : ext.toLowerCase();
	}

	/**
	 * Extension of the file name as written, without the dot; "" when there is none.
	 */
	public static String getExtensionN(String fileName)
	{
		// Everything up to the last / or \ is cut off first, so a dot in a folder name is ignored:
		// "a.b/c" gives "".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: "x.tar.gz" gives "gz", and ".bashrc" gives "bashrc".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String readFully(String fileName) throws IOException
	{
		return readFully(new File(fileName));
	}

	/**
	 * Whole text file in the platform charset.
	 */
	public static String readFully(File file) throws IOException
	{
		return new String(readByteFully(file), Charset.defaultCharset());
	}

	/**
	 * Whole text file; with keepLineBreaks false its lines are joined with nothing between them.
	 */
	public static String readFileToString(String fileName, boolean keepLineBreaks) throws IOException
	{
		if (keepLineBreaks)
			return readFully(fileName);
		// readAllLines strips every line terminator, so "a\r\nb\n" becomes "ab".
		List<String> lines = Files.readAllLines(new File(fileName).toPath(), Charset.defaultCharset());
		return String.join("", lines);
	}

	public static byte[] readByteFully(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	public static void writeEntireFile(String fileName, String text) throws IOException
	{
		writeEntireFile(new File(fileName), text);
	}

	/**
	 * Writes text in the platform charset, replacing the file.
	 */
	public static void writeEntireFile(File file, String text) throws IOException
	{
		writeByteFully(file, text.getBytes(Charset.defaultCharset()));
	}

	public static void writeEntireFileUTF8(File file, String text) throws IOException
	{
		writeByteFully(file, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeByteFully(File file, byte[] bytes) throws IOException
	{
		Files.write(file.toPath(), bytes);
	}

	/**
	 * Copies a file. An existing target is kept unless overwrite; missing parent folders are
	 * made when mkdirs.
	 */
	public static void copyFile(String src, String dst, boolean overwrite, boolean mkdirs) throws IOException
	{
		File to = new File(dst);
		// An existing target with overwrite false returns silently, without copying and without an
		// error.
		if (to.exists() && !overwrite)
			return;
		if (mkdirs && to.getAbsoluteFile().getParentFile() != null)
			to.getAbsoluteFile().getParentFile().mkdirs();
		// REPLACE_EXISTING is needed because the overwrite decision was already made above;
		// without it Files.copy would throw when the target exists.
		Files.copy(new File(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a folder tree file by file with the flags of copyFile.
	 */
	public static void copyDir(String src, String dst, boolean overwrite, boolean mkdirs) throws IOException
	{
		File[] list = new File(src).listFiles();
		// listFiles is null when src is not a folder, and then not even dst is created.
		if (list == null)
			return;
		new File(dst).mkdirs();
		for (File f : list) {
			String to = dst + File.separator + f.getName();
			if (f.isDirectory())
				copyDir(f.getPath(), to, overwrite, mkdirs);
			else
				copyFile(f.getPath(), to, overwrite, mkdirs);
		}
	}

	public static void delDir(String dir)
	{
		delDir(new File(dir));
	}

	/**
	 * Deletes a folder with everything in it (or a single file).
	 */
	public static void delDir(File dir)
	{
		// Children are deleted first because File.delete removes only empty folders; for a plain
		// file listFiles is null and only the file itself is deleted.
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list)
				delDir(f);
		}
		// The boolean result of delete is ignored, so anything that could not be removed is left
		// in place without notice.
		dir.delete();
	}

	/**
	 * A not yet created file named exactly name, in a new temp folder; both go at exit.
	 */
	public static File createTempFile(String name) throws IOException
	{
		// Each call gets a fresh folder, so the same name can be requested twice without a clash.
		File dir = Files.createTempDirectory("tmp").toFile();
		dir.deleteOnExit();
		File file = new File(dir, name);
		// deleteOnExit runs in reverse order of registration, so the file goes before its folder,
		// and the folder is then empty and can be deleted.
		file.deleteOnExit();
		return file;
	}

	public static File tmpFile(String name) throws IOException
	{
		return createTempFile(name);
	}
}
