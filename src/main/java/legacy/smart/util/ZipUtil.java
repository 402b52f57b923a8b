/*
 * Extracts zip archives entry by entry into a folder. Entry names are normalized and checked to
 * stay inside the target. The one-argument form unpacks into a fresh temporary folder and marks
 * the whole tree for deletion when the JVM exits.
 */
package legacy.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unpacks zip archives.
 */
public class ZipUtil
{
	static Logger log = LogManager.getLogger(ZipUtil.class.getName());

	/**
	 * Unpacks into a new temp folder (removed at exit) and returns its path.
	 */
	public static String doUnzipFiles(File zip) throws IOException
	{
		File dir = Files.createTempDirectory("unzip").toFile();
		String dest = doUnzipFiles(zip, dir.getAbsolutePath() + File.separator);
		// The walk runs after extraction so that every file exists; it lists a folder before its
		// contents, and deleteOnExit works in reverse order, so children are removed before their
		// folders.
		try (Stream<Path> tree = Files.walk(dir.toPath())) {
			tree.forEach(p -> p.toFile().deleteOnExit());
		}
		return dest;
	}

	/**
	 * Unpacks the tree into destDir (made if missing) and returns destDir. Entry names may start
	 * with "/" or use "\"; an entry leading outside destDir fails.
	 */
	public static String doUnzipFiles(File zip, String destDir) throws IOException
	{
		File dest = new File(destDir);
		dest.mkdirs();
		// Adding the separator keeps a sibling such as /tmp/out2 from passing a prefix test for
		// /tmp/out.
		String root = dest.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName().replace('\\', '/');
				// Leading slashes are removed so an absolute entry name resolves under dest
				// instead of the file system root.
				while (name.startsWith("/"))
					name = name.substring(1);
				File out = new File(dest, name);
				// The canonical path resolves "..", so an entry like "../x" leads outside root and
				// stops the whole extraction with an exception.
				if (!(out.getCanonicalPath() + File.separator).startsWith(root))
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				// Folders are recognized by the entry flag or by a trailing slash, which also
				// covers names that used backslashes.
				if (entry.isDirectory() || name.endsWith("/")) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created because archives may list a file without a separate
				// entry for its folder.
				out.getParentFile().mkdirs();
				Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				log.debug("unzip " + out);
			}
		} finally {
			zis.close();
		}
		return destDir;
	}
}
