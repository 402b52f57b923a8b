/*
 * Fetches an XML file list from an update server over HTTPS, works out which listed files are
 * missing or changed on disk, and downloads them in 1 KB chunks with progress reporting. The
 * stateful path is getServerFileList, then checkServerFileList, then optionally
 * getReplacementZipFiles, then downloadServerFileList. That path shares mServerFolder,
 * serverFileList and the fileToUpdate map, so the calls must come in that order. The "New"
 * variants take the list and maps as arguments and return fresh maps instead of using those
 * fields. Downloaded zip archives are extracted next to their save path and then deleted.
 */
package com.belnozo.utilities;

import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.view.windows.SystemTrayIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.updater.FileDownloadPane;
import legacy.smart.swing.updater.HttpUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.MD5Util;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HttpFileDownloader {

    /**
     * Server directory from the last getServerFileList call; checkServerFileList replaces it with
     * the local folder inside the listed reqDir.
     */
    private String mServerFolder = "";
    private String mLocalFolder = "";
    /**
     * Raw XML response from the last getServerFileList call; checkServerFileList does nothing
     * while this is still null.
     */
    public StringBuffer serverFileList = null;
    /**
     * Keyed by server path (reqDir plus file name). Each value is a four-entry vector: old local
     * path or empty, md5, size string, local save path. Downloads read these entries by index.
     */
    public HashMap<String, Vector> fileToUpdate = new HashMap<String, Vector>();
    
    /**
     * Empties the existing map in place rather than replacing it, so other holders of the same map
     * object see it cleared; the null branch only re-creates it.
     */
    public void clearList() {
        if (fileToUpdate != null) {
            fileToUpdate.clear();
        } else {
            fileToUpdate = new HashMap<String, Vector>();
        }
    }
    
    // XML reader that does not resolve external entities
    private static SAXReader newSafeReader() throws SAXException {
        // A fresh reader is built for every parse, so the disabled entity features apply to each
        // document read here.
        SAXReader xmlReader = new SAXReader();
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return xmlReader;
    }
    
    // A listed file name must stay below the folder it is saved into
    private static boolean staysInFolder(String folder, String name) {
        // Splits on both slash and backslash, so any ".." segment is rejected in either separator
        // style. For example "a/../b" and "a\\..\\b" both return false.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        // An absolute name is refused only when the target folder is empty. With a non-empty
        // folder the name is later appended to it as text, so "/x" under "C:/app/" becomes
        // "C:/app//x".
        return !(folder.isEmpty() && new File(name).isAbsolute());
    }
    
    public String getServerFileList(JmProgressMonitor monitor, String reqDirectory, String reqFileName) throws Exception {
        
        // Remembered for checkServerFileList, which swaps it for the local folder in the listed
        // reqDir.
        mServerFolder = reqDirectory;
        ConfigProps cp = ConfigProps.get();
        // Request parameters are posted as "directory" and "file", and each is left out entirely
        // when its argument is null.
        HashMap xRes = new HashMap();
        
        if (reqDirectory != null) {
            xRes.put("directory", reqDirectory);
        }
        if (reqFileName != null) {
            xRes.put("file", reqFileName);
        }
        
        String baseUpdateUrl = "https://{0}/{1}/{2}";
        Object[] arguments = new Object[]{
            ARes.getString("updateServer"),
            ARes.getString("updateFolder"),
            ARes.getString("updateGetList")
        };
        baseUpdateUrl = MessageFormat.format(baseUpdateUrl, arguments);
        
        // Any value other than "true" (case ignored) selects the configured proxy host, port, user
        // and password. Automatic mode passes four empty strings to HttpUtil.setProxy.
        boolean bAutoProxy = cp.getHttpProxyAuto().equalsIgnoreCase("true")?true:false;
        System.out.println("bAutoProxy: "+bAutoProxy);
        if (bAutoProxy) {
            HttpUtil.setProxy("", "", "", "");
        } else {
            HttpUtil.setProxy(cp.getHttpProxyHost(), cp.getHttpProxyPort(), cp.getHttpProxyUser(), cp.getHttpProxyPass());
        }
        
        // The response is kept in serverFileList as well as returned, because checkServerFileList
        // parses the stored copy.
        serverFileList = HttpUtil.postRequest(baseUpdateUrl, xRes);
        return serverFileList.toString();
    }
    
    public boolean checkServerFileList(JmProgressMonitor monitor, String localDir, boolean allowExistChecking) throws Exception {
        if (serverFileList != null) {
            // The local folder is recorded only when a list is present; with no list the method
            // returns true and queues nothing.
            mLocalFolder = localDir;

            System.out.println("---- [Updater] serverFileList ----");
            System.out.println(serverFileList.toString());
            System.out.println("----------------------------------");
            // Load bytes into a string reader and parse them
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = newSafeReader().read(reader);
            Node fileSet = doc.selectSingleNode("//fileSet");
            String baseDir = fileSet.valueOf("@reqDir");
            // String.replace swaps every occurrence of the server folder. For example reqDir
            // "assets/img/" with server folder "assets" and local folder "C:/app/assets" gives
            // "C:/app/assets/img/".
            String saveDir = baseDir.replace(mServerFolder, mLocalFolder);
            
            // The count of file elements is the divisor for progress. The loop body only runs when
            // it is at least one, so the division below never sees zero.
            int total = doc.selectNodes("//fileSet//file").size();
            int cnt = 0;
            long previousPercentComplete = -1;
            long percentComplete = 0;
            for (Element fileElement : (List<Element>)(List<?>)doc.selectNodes("//fileSet//file"))
            {
                if (monitor != null && monitor.isStopped()) {
                    return false;
                }
                String name = fileElement.valueOf("@name");
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");

                ++cnt;
                // Integer percentage of entries checked. With 3 entries this yields 33, 66 and
                // 100, and the monitor is updated only when the value rises.
                percentComplete = (cnt * 100) / total;
                if (monitor != null && percentComplete > previousPercentComplete) {
                    monitor.setCurrent("Checking for updates in \"" + localDir + "\" ... " + percentComplete + "% complete)");
                }
                previousPercentComplete = percentComplete;
                
                // Entries whose name would escape saveDir are skipped silently and are never
                // queued.
                if (!staysInFolder(saveDir, name)) {
                    continue;
                }
                
                // With existence checking, a file already on disk whose MD5 matches the listed md5
                // is left out. A mismatch is queued with its old path, and a missing file is
                // queued with an empty old path. Without checking, every entry is queued.
                if (allowExistChecking) {
                    File old = new File(saveDir + name);
                    if (old.exists()) {
                        if (!testMD5(old, md5)) {
                            addFileToUpdate(baseDir + name, old.getPath(), md5, size, saveDir + name);
                        }
                    } else {
                        addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                    }
                } else {
                    addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                }    
            }
        }
        return true;
    }
    
    /**
     * Stores the four values in the fixed order that downloadServerFileList reads: 0 old file, 1
     * md5, 2 size, 3 save path. A repeated server name overwrites the earlier entry.
     */
    private void addFileToUpdate(String name, String oldFile, String md5, String size, String saveFileName) {
        Vector<String> infos = new Vector<String>();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);
        fileToUpdate.put(name, infos);
    }
    
    /**
     * The old map is cleared before the field is pointed at the caller's map. The caller's map is
     * then used directly, not copied, so later changes to it show up here.
     */
    public void changeFileToUpdate(HashMap<String, Vector>tempFileToUpdate) {
        clearList();
        fileToUpdate = tempFileToUpdate;
    }
    
    public boolean downloadServerFileList(JmProgressMonitor monitor) throws Exception {
        return downloadServerFileList(monitor, null, false, false);
    }
    /**
     * Downloads every queued entry in HashMap key order, so file order is not fixed. It returns
     * false on a monitor stop or a stop flag, and true when all files finish or nothing is queued.
     * The installer and packages flags pick which ResourceUpdater stop flag is honoured and which
     * progress callback and tray tooltip are fed.
     */
    public boolean downloadServerFileList(JmProgressMonitor monitor, SystemTrayIcon systemTrayIcon, boolean updateStatusInstaller, boolean updateStatusPackages) throws Exception {
        String oldFile = "";
        String md5 = "";
        String size = "";
        String saveFileName = "";
        long totalSize = 0;
        long totalSizeDownloaded = 0;
        
        if (fileToUpdate.size() > 0) {
            /* Calculate total size */
            for (String downloadFileName : fileToUpdate.keySet()) {
                // Long.decode accepts decimal, 0x hex and leading-zero octal size strings. A size
                // that does not parse throws before any file is fetched.
                totalSize += Long.decode((String) fileToUpdate.get(downloadFileName).get(2));
            }
            int fileCount = 1;
            for (String downloadFileName : fileToUpdate.keySet()) {
                if (monitor != null && monitor.isStopped()) {
                    return false;
                }
                // A raised static stop flag is consumed here: the matching tooltip is blanked and
                // the flag is reset to false, so the next download is not cancelled by a stale
                // request.
                if (updateStatusInstaller && ResourceUpdater.stopInstallerDownload
                        || updateStatusPackages && ResourceUpdater.stopPackagesDownload) {
                    if (systemTrayIcon != null) {
                        if (updateStatusInstaller) {
                            systemTrayIcon.setTooltipInstaller("");
                        } else if (updateStatusPackages) {
                            systemTrayIcon.setTooltipPackages("");
                        }
                    }
                    if (updateStatusInstaller) {
                        ResourceUpdater.stopInstallerDownload = false;
                    } else if (updateStatusPackages) {
                        ResourceUpdater.stopPackagesDownload = false;
                    }
                    return false;
                }

                oldFile = (String) fileToUpdate.get(downloadFileName).get(0);
                md5 = (String) fileToUpdate.get(downloadFileName).get(1);
                size = (String) fileToUpdate.get(downloadFileName).get(2);
                long longSize = Long.decode((String) fileToUpdate.get(downloadFileName).get(2));
                saveFileName = (String) fileToUpdate.get(downloadFileName).get(3);

                // The display name is the text after the last forward slash of the save path. It
                // is used both for status text and to cut the folder off for zip extraction.
                String[] monitorFileName = saveFileName.split("/");
                String monitorDisplayName = monitorFileName[monitorFileName.length - 1];

                String dwUrl = "https://{0}/{1}/{2}";
                Object[] arguments = new Object[]{
                    ARes.getString("updateServer"),
                    ARes.getString("updateFolder"),
                    ARes.getString("updateGetFile")
                };
                dwUrl = MessageFormat.format(dwUrl, arguments);
                // HttpUtil.prepareSaveFile hands back the open input stream at index 0 and the
                // output file stream at index 1. This method owns both and closes them in the
                // finally block.
                Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
                InputStream is = (InputStream) v.get(0);
                FileOutputStream os = (FileOutputStream) v.get(1);
                long totByte = 0;
                long previousPercentComplete = -1;
                long percentComplete = 0;
                long totalPercentComplete = 0;
                long previousTotalPercentComplete = 0;
                byte[] bytes = new byte[1024];
                int count;
                try {
                while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                    if (monitor != null && monitor.isStopped()) {
                        os.close();
                        return false;
                    }
                    if (updateStatusInstaller && ResourceUpdater.stopInstallerDownload
                            || updateStatusPackages && ResourceUpdater.stopPackagesDownload) {
                        if (systemTrayIcon != null) {
                            if (updateStatusInstaller) {
                                systemTrayIcon.setTooltipInstaller("");
                            } else if (updateStatusPackages) {
                                systemTrayIcon.setTooltipPackages("");
                            }
                        }
                        os.close();
                        if (updateStatusInstaller) {
                            ResourceUpdater.stopInstallerDownload = false;
                        } else if (updateStatusPackages) {
                            ResourceUpdater.stopPackagesDownload = false;
                        }
                        return false;
                    }
                    os.write(bytes, 0, count);

                    totByte += count;
                    totalSizeDownloaded += count;
                    // Per-file and overall percentages use integer division. For example, a
                    // 2048-byte file reads 50% after the first 1024-byte chunk; with 10240 bytes
                    // in total, the overall figure then reads 10%.
                    percentComplete = ((totByte * 100) / longSize);
                    totalPercentComplete = ((totalSizeDownloaded * 100) / totalSize);
                    String status = monitorDisplayName + " ... download " + percentComplete + "% complete";
                    // With more than one queued file the status becomes two HTML lines, the
                    // current file and the overall total.
                    if (fileToUpdate.size() > 1) {
                        status = "<html>" + status + "<br>Total download " + totalPercentComplete + "% complete</html>";
                    }
                    if (monitor != null && percentComplete > previousPercentComplete) {
                        monitor.setCurrent(status);
                    }
                    // Installer progress follows the single-file percentage, while packages
                    // progress below follows the overall percentage. Each callback fires only when
                    // its own percentage rises.
                    if (updateStatusInstaller && percentComplete > previousPercentComplete) {
                        ResourceUpdater updater = ResourceUpdater.getInstance();
                        updater.responseForDownloadDoneInstaller(longSize, totByte);
                        if (systemTrayIcon != null) {
                            systemTrayIcon.setTooltipInstaller("Installer download (" + Long.toString(percentComplete) + "%)");
                        }
                    }
                    if (updateStatusPackages && totalPercentComplete > previousTotalPercentComplete) {
                        ResourceUpdater updater = ResourceUpdater.getInstance();
                        updater.responseForUpdateDonePackages(totalSize, totalSizeDownloaded);
                        if (systemTrayIcon != null) {
                            systemTrayIcon.setTooltipPackages("Packages download (" + Long.toString(totalPercentComplete) + "%)");
                        }
                    }

                    previousPercentComplete = percentComplete;
                    previousTotalPercentComplete = totalPercentComplete;
                }
                } finally {
                    // Nested finally blocks make sure the input stream is closed even if closing
                    // the output stream throws.
                    try {
                        os.close();
                    } finally {
                        is.close();
                    }
                }
                fileCount++;
    
                // A downloaded zip is extracted into the folder part of its save path, then the
                // archive is deleted. For example "C:/app/res/pack.zip" extracts into
                // "C:/app/res/".
                if (saveFileName.endsWith(".zip")) {
                    String status = monitorDisplayName + " ... extracting";
                    if (fileToUpdate.size() > 1) {
                        status = "<html>" + status + "<br>Total download " + totalPercentComplete + "% complete</html>";
                    }
                    if (monitor != null) {
                        monitor.setCurrent(status);
                    }

                    // indexOf finds the first occurrence of the display name, so the folder is
                    // everything before it in the save path.
                    String folderName = saveFileName.substring(0, saveFileName.indexOf(monitorDisplayName));
                    FileUtils.extractZipFile(folderName, saveFileName);
                    File zipFile = new File(saveFileName);
                    zipFile.delete();
                }
                // Each finished entry is copied with its info vector into
                // ResourceUpdater.downloadDonePackages, keyed by the same server path.
                if (updateStatusPackages) {
                    ResourceUpdater updater = ResourceUpdater.getInstance();
                    updater.downloadDonePackages.put(downloadFileName, fileToUpdate.get(downloadFileName));
                }
            }
        }
        return true;
    }
    
    /**
     * Parses a list of package archives and, for each one, swaps any queued single files from that
     * package's folder in fileToUpdate for one queued archive. It returns false only on a monitor
     * stop.
     */
    public boolean getReplacementZipFiles(JmProgressMonitor monitor, String zipFileList) throws Exception {
        StringReader reader = new StringReader(zipFileList);
        Document doc = newSafeReader().read(reader);
        Node fileSet = doc.selectSingleNode("//fileSet");
        String baseDir = fileSet.valueOf("@reqDir");
        
        int total = doc.selectNodes("//fileSet//file").size();
        int cnt = 0;
        long previousPercentComplete = -1;
        long percentComplete = 0;
        for (Element fileElement : (List<Element>)(List<?>)doc.selectNodes("//fileSet//file"))
        {
            if (monitor != null && monitor.isStopped()) {
                return false;
            }
            String name = fileElement.valueOf("@name");
            String md5 = fileElement.valueOf("@md5");
            String size = fileElement.valueOf("@size");

            ++cnt;
            percentComplete = (cnt * 100) / total;
            if (monitor != null && percentComplete > previousPercentComplete) {
                monitor.setCurrent("Checking for resource packages ... " + percentComplete + "% complete)");
            }
            previousPercentComplete = percentComplete;
            
            // The package name is the second token after splitting on dots and slashes. For
            // example "/fonts.zip" splits into "", "fonts", "zip" and gives "fonts". A name with
            // no dot or slash has no second token and throws.
            String baseName = name.split("[./]")[1];
            
            // Single files inside the package folder are replaced by the package archive
            List<String> containedFileNames = fileToUpdate.keySet().stream()
                    .filter(key -> Arrays.asList(key.split("/")).contains(baseName))
                    .collect(Collectors.toList());
            
            if (containedFileNames.size() > 0) {
                String exampleFile = containedFileNames.get(0);
                String exampleSaveFileName = (String) fileToUpdate.get(exampleFile).get(3);
                // The archive is saved in the folder that holds the package directory. For example
                // a queued save path "C:/app/res/fonts/a.ttf" with package "fonts" gives
                // "C:/app/res/".
                String saveDir = exampleSaveFileName.substring(0, exampleSaveFileName.indexOf(baseName));
                if (!staysInFolder(saveDir, name)) {
                    // A rejected archive name skips the removal below too, so the package's single
                    // files stay queued.
                    continue;
                }
                addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
            }
            // Single files are dropped only after the archive entry has been added, so the package
            // is still covered as a whole.
            for (Object filename: containedFileNames) {
                fileToUpdate.remove(filename);
            }
        }
        
        return true;
    }
    
    /**
     * The three pane helpers below do nothing when the pane is null.
     */
    private void setLabelText(FileDownloadPane pane, String txt)
    {
        if (pane != null) {
            pane.fileNameLabel.setText(txt);
        }
    }

    private void setProgress(FileDownloadPane pane, int writedByte)
    {
        if (pane != null) {
            pane.downloadProgress.setValue(writedByte);
        }
    }

    private void initProgress(FileDownloadPane pane, int fileSize)
    {
        if (pane != null) {
            pane.downloadProgress.setMaximum(fileSize);
        }
    }
    /**
     * Compares the file's MD5 with the listed value. A hashing failure is printed and leaves
     * newMd5 empty, so the file counts as changed whenever the listed md5 is non-empty.
     */
    public boolean testMD5(File f, String md5)
    {
        String newMd5 = "";
        try
        {
            newMd5 = MD5Util.MD5File(f);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return newMd5.equals(md5);
    }
    
    /**
     * The backup folder name changes every second. The colon is stripped so an absolute path such
     * as "C:\\x" can be nested under the app data path.
     */
    private void backupFile(String fileName) throws Exception
    {
            // Copies the file into a timestamped backup folder under the app data path
            String bDir = "updater/backup/"+ new SimpleDateFormat("yyyyMMddhhmmss").format(new Date()) +"/";
            String cleanedfileName = fileName.replace(":", "");
            FileUtil.copyFile(fileName,  AppDataProps.get().getAppDataPath() + File.separator + bDir + cleanedfileName, true, true);
    }
    
    /**
     * Fetches one file with no progress, cancellation or MD5 check. Any failure is printed and
     * swallowed, so the caller cannot tell success from failure.
     */
    public void downloadFileFromeServer (String downloadFileName, String saveFileName) {
        try {
            String dwUrl = "https://{0}/{1}/{2}";
            Object[] arguments = new Object[]{
                    ARes.getString("updateServer"),
                    ARes.getString("updateFolder"),
                    ARes.getString("updateGetFile")
            };
            dwUrl = MessageFormat.format(dwUrl, arguments);
            Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
            InputStream is = (InputStream)v.get(0);
            FileOutputStream os = (FileOutputStream)v.get(1);

            byte[] bytes = new byte[1024];
            int count;
            try {
                while ((count = is.read(bytes, 0, bytes.length)) != -1)
                {
                    os.write(bytes, 0, count);
                }
            } finally {
                try {
                    os.close();
                } finally {
                    is.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }       
    }
    /**
     * Runs the stateful sequence once: list the server's version.properties, queue it without
     * existence checks into TestDownloader2, then download.
     */
    public static void main(String[] args)
    {
        try
        {
            HttpFileDownloader u = new HttpFileDownloader();
            u.getServerFileList(null, "", "version.properties");
            u.checkServerFileList(null, "TestDownloader2", false);
            u.downloadServerFileList(null);
            
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Counts listed file entries, not bytes, across five XML lists. Every argument must be
     * non-null, because each one is read with toString or parsed directly.
     */
    public int totalSizeDownload(StringBuffer serverAsset, StringBuffer serverPackage, String serverZipPackage, StringBuffer serverFirmware, String serverZipFirmware) throws Exception {
        int total = 0;
        StringReader reader = new StringReader(serverAsset.toString());
        Document doc = newSafeReader().read(reader);
        int size = doc.selectNodes("//fileSet//file").size();
        total += size;
        reader = new StringReader(serverPackage.toString());
        doc = newSafeReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total += size;
        reader = new StringReader(serverZipPackage);
        doc = newSafeReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total += size;
        reader = new StringReader(serverFirmware.toString());
        doc = newSafeReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total += size;
        reader = new StringReader(serverZipFirmware);
        doc = newSafeReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total += size;
        return total;
    }
    /**
     * Same check as checkServerFileList but stateless: the server folder and list come from the
     * arguments, and matches go into a new local map that shadows the field. It returns null when
     * the list is null or the monitor stops. When updateStatus is set, the entry count and total
     * are reported to ResourceUpdater whenever the percentage rises.
     */
    public HashMap<String, Vector> checkServerFileListNew(JmProgressMonitor monitor, String mServerFolderNew, String localDir, boolean allowExistChecking, StringBuffer serverFileListNew, boolean updateStatus) throws Exception {
        if (serverFileListNew != null) {
            HashMap<String, Vector> fileToUpdate = new HashMap<String, Vector>();
            
            System.out.println("---- [Updater] serverFileList ----");
            System.out.println(serverFileListNew.toString());
            System.out.println("----------------------------------");
            // Load bytes into a string reader and parse them
            StringReader reader = new StringReader(serverFileListNew.toString());
            Document doc = newSafeReader().read(reader);
            Node fileSet = doc.selectSingleNode("//fileSet");
            String baseDir = fileSet.valueOf("@reqDir");
            String saveDir = baseDir.replace(mServerFolderNew, localDir);
            
            int total = doc.selectNodes("//fileSet//file").size();
            int cnt = 0;
            long previousPercentComplete = -1;
            long percentComplete = 0;
            for (Element fileElement : (List<Element>)(List<?>)doc.selectNodes("//fileSet//file"))
            {
                if (monitor != null && monitor.isStopped()) {
                    return null;
                }
                String name = fileElement.valueOf("@name");
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");

                ++cnt;
                percentComplete = (cnt * 100) / total;
                if (monitor != null && percentComplete > previousPercentComplete) {
                    monitor.setCurrent("Checking for updates in \"" + localDir + "\" ... " + percentComplete + "% complete)");
                }
                if (updateStatus && percentComplete > previousPercentComplete) {
                    ResourceUpdater updater = ResourceUpdater.getInstance();
                    updater.responseForUpdateCheckFile(cnt, total);
                }
                previousPercentComplete = percentComplete;
                
                if (!staysInFolder(saveDir, name)) {
                    continue;
                }
                
                if (allowExistChecking) {
                    File old = new File(saveDir + name);
                    if (old.exists()) {
                        if (!testMD5(old, md5)) {
                            addFileToUpdateNew(baseDir + name, old.getPath(), md5, size, saveDir + name, fileToUpdate);
                        }
                    } else {
                        addFileToUpdateNew(baseDir + name, "", md5, size, saveDir + name, fileToUpdate);
                    }
                } else {
                    addFileToUpdateNew(baseDir + name, "", md5, size, saveDir + name, fileToUpdate);
                }    
            }
            return fileToUpdate;
        }
        return null;
    }
    /**
     * Same four-entry vector layout as addFileToUpdate, written into the caller's map instead of
     * the field.
     */
    public void addFileToUpdateNew(String name, String oldFile, String md5, String size, String saveFileName, HashMap<String, Vector> fileToUpdateNew) {
        Vector<String> infos = new Vector<String>();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);
        fileToUpdateNew.put(name, infos);
    }
    
    /**
     * Collects the third slash-separated segment of every listed name as both key and value. For
     * example "/fw/model.bin" splits into "", "fw", "model.bin" and gives "model.bin". A name with
     * fewer than three segments throws. Duplicate names collapse into one key.
     */
    public HashMap<String, String> getFirmwareList(StringBuffer serverFileList) throws Exception {
        if (serverFileList != null) {

            HashMap<String, String> fileToUpdate = new HashMap<String, String>();
            
            // Load bytes into a string reader and parse them
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = newSafeReader().read(reader);
            
            for (Element fileElement : (List<Element>)(List<?>)doc.selectNodes("//fileSet//file"))
            {
                String tempString = fileElement.valueOf("@name");
                String[] tempStr = tempString.split("/");
                String name = tempStr[2];
                
                fileToUpdate.put(name, name);
                
            }
            return fileToUpdate;
        }
        return null;
    }
    
    /**
     * Stateless form of getReplacementZipFiles. It returns a two-element list: index 0 holds the
     * new package archive entries, and index 1 is the caller's map itself, pruned in place of the
     * files those archives replace. It returns null on a monitor stop.
     */
    public List<HashMap<String, Vector>> getReplacementZipFilesNew(JmProgressMonitor monitor, String zipFileList, HashMap<String, Vector> fileToUpdateNew, boolean updateStatus) throws Exception {
        List<HashMap<String, Vector>> listMap = new ArrayList<HashMap<String, Vector>>();
        HashMap<String, Vector> fileToUpdatePackages = new HashMap<String, Vector>();
        StringReader reader = new StringReader(zipFileList);
        Document doc = newSafeReader().read(reader);
        Node fileSet = doc.selectSingleNode("//fileSet");
        String baseDir = fileSet.valueOf("@reqDir");
        
        int total = doc.selectNodes("//fileSet//file").size();
        int cnt = 0;
        long previousPercentComplete = -1;
        long percentComplete = 0;
        for (Element fileElement : (List<Element>)(List<?>)doc.selectNodes("//fileSet//file"))
        {
            if (monitor != null && monitor.isStopped()) {
                return null;
            }
            String name = fileElement.valueOf("@name");
            String md5 = fileElement.valueOf("@md5");
            String size = fileElement.valueOf("@size");

            ++cnt;
            percentComplete = (cnt * 100) / total;
            if (monitor != null && percentComplete > previousPercentComplete) {
                monitor.setCurrent("Checking for resource packages ... " + percentComplete + "% complete)");
            }
            if (updateStatus && percentComplete > previousPercentComplete) {
                ResourceUpdater updater = ResourceUpdater.getInstance();
                updater.responseForUpdateCheckFile(cnt, total);
            }
            previousPercentComplete = percentComplete;
            
            // The package name is the last path segment without its final extension. For example
            // "pkg/fonts.zip" gives "fonts" and "a.b.zip" gives "a.b". A segment with no dot makes
            // substring throw.
            String baseNameTemp = name.substring(name.lastIndexOf("/")+1);
            String baseName = baseNameTemp.substring(0, baseNameTemp.lastIndexOf("."));
            
            List<String> containedFileNames = fileToUpdateNew.keySet().stream()
                    .filter(key -> Arrays.asList(key.split("/")).contains(baseName))
                    .collect(Collectors.toList());
            
            if (containedFileNames.size() > 0) {
                String exampleFile = containedFileNames.get(0);
                String exampleSaveFileName = (String) fileToUpdateNew.get(exampleFile).get(3);
                String saveDir = exampleSaveFileName.substring(0, exampleSaveFileName.indexOf(baseName));
                if (!staysInFolder(saveDir, name)) {
                    continue;
                }
                addFileToUpdateNew(baseDir + name, "", md5, size, saveDir + name, fileToUpdatePackages);
            }
            for (Object filename: containedFileNames) {
                fileToUpdateNew.remove(filename);
            }
        }
        listMap.add(fileToUpdatePackages);
        listMap.add(fileToUpdateNew);
        return listMap;
    }
    /**
     * Returns true only when both files hashed successfully and their MD5 values match. If hashing
     * the first file throws, the second is not hashed and the result is false.
     */
    public boolean testMD5ForTwoFile (String f1, String f2) {
        String newMd5File1 = "";
        String newMd5File2 = "";
        try
        {
            File file1 = new File(f1);
            File file2 = new File(f2);
            
            newMd5File1 = MD5Util.MD5File(file1);
            newMd5File2 = MD5Util.MD5File(file2);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return (!newMd5File1.isEmpty() && !newMd5File2.isEmpty() && newMd5File1.equals(newMd5File2));
    }
}
