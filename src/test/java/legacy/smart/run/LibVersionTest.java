/*
 * Checks that LibVersion.getDirList walks a directory tree into its subfolders and returns only
 * files ending in .txt, in any letter case, passing over the jar and the folder itself.
 */
package legacy.smart.run;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LibVersion lists the licence texts (*.txt, any case) of the lib tree and nothing else.
 */
public class LibVersionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTxtFilesOfTheWholeTree() throws Exception {
		tmp.newFile("a.txt");
		tmp.newFile("lib.jar");
		tmp.newFolder("sub");
		tmp.newFile("sub/B.TXT");
		List<String> names = new ArrayList<String>();
		for (Object f : LibVersion.getDirList(tmp.getRoot().getPath()))
			names.add(((File) f).getName());
		// The names are sorted so the result does not depend on listing order; String order puts
		// upper-case B.TXT before a.txt.
		Collections.sort(names);
		assertEquals("[B.TXT, a.txt]", names.toString());
	}
}
