/*
 * Prints diagnostic information about the libraries. It lists every file with a "txt" extension
 * found recursively under the lib directory. It then prints each classpath entry and, for entries
 * that are files, the Implementation-Version attribute from their jar manifest.
 */
package legacy.smart.run;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class LibVersion {
    /**
     * Recurses into subdirectories with the path joined by "/". Only files whose extension is
     * "txt" are collected, despite the list's name.
     */
    static List getDirList(String dir) {
        File dirLib = new File(dir);
        File[] dirList = dirLib.listFiles();
        List jarList = new ArrayList();
        // listFiles returns null when the path is missing or is not a directory, so such a path
        // yields an empty list.
        if (dirList == null)
            return jarList;
        for (int f = 0; f < dirList.length; f++) {
            if (dirList[f].isDirectory()) {
                jarList.addAll(getDirList(dir + "/" + dirList[f].getName()));
            } else if (FileUtil.getExtension(dirList[f]).equalsIgnoreCase("txt")) {
                jarList.add(dirList[f]);
            }
        }
        return jarList;
    }

    public static void main(String[] args) throws Exception {
        List listLincense = getDirList("lib");
        for (Iterator it = listLincense.iterator(); it.hasNext();) {
            File file = (File) it.next();
            System.out.println(file.getName());

        }

        String path = System.getProperty("java.class.path");
        String jars[] = StringUtils.split(path, File.pathSeparator);
        for (int i = 0; i < jars.length; i++) {
            String lsJarName = jars[i];
            System.out.println(lsJarName);
            // Directory entries on the classpath have no manifest to read. A file entry that is
            // not a valid jar makes JarFile throw, which ends main.
            if (new File(lsJarName).isDirectory())
                continue;
            JarFile oJar = new JarFile(lsJarName);
            Manifest oManifest = oJar.getManifest();
            if (oManifest == null) {
                oJar.close();
                continue;
            }
            Attributes loAttr = oManifest.getMainAttributes();
            // Prints "null" when the manifest lacks this attribute.
            String lsVersion = loAttr.getValue("Implementation-Version");
            System.out.println(lsJarName + ": " + lsVersion);
        }
    }
}
