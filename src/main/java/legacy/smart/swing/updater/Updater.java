/*
 * Compares a file list fetched from an update server with local files and downloads the entries
 * that are missing or whose MD5 differs. getServerFileList posts a directory and file name and
 * stores the XML reply in serverFileList. One of the test or firmware methods then parses that
 * reply, resolves each entry against baseDir and fills fileToUpdate through addFileToUpdate. The
 * downloadUpdates variants then walk that map, back up any existing local copy and stream each
 * file to its save path. Calls must run in the order fetch, test, download, and they share
 * baseDir, serverFileList and fileToUpdate as mutable state.
 */
package legacy.smart.swing.updater;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MD5Util;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Classe per i controlli di coerenza delle immagini e l'aggiornamento via web.
 *
 */

public class Updater 
{
    
	/**
	 * Raw XML reply from the last getServerFileList call; it stays null until the first call, and
	 * every parsing method does nothing while it is null.
	 */
	public StringBuffer serverFileList=null;
    /**
     * Keyed by baseDir plus the server-side name; each value holds, in order, the existing local
     * path (empty when there is none), the expected MD5, the size as text and the local save path.
     * A duplicate key overwrites the earlier entry, and entries accumulate across calls until
     * clearList.
     */
    public HashMap<String, Vector> fileToUpdate;
    /**
     * Holds the last hash code given to getNewFirmwareFromServerByHashCode.
     */
    private String hashCode;
    /**
     * Prefix joined to server file names to build local paths and map keys. Each parsing method
     * overwrites it, from the repository argument or the reply's reqDir attribute, so its value
     * depends on which method ran last.
     */
    private String baseDir=AppDataProps.get().getAppDataPath()+File.separator+"resource";;


    /**
     * Creates a new instance of Updater 
     */

    public Updater() {
        this.fileToUpdate = new HashMap<String, Vector>();
    }

    /**
     * Assigns a new map instead of emptying the old one, so a reference to the previous map taken
     * from the public field keeps its entries.
     */
    public void clearList() {
        this.fileToUpdate  = new HashMap<String,Vector>();
    }

    // verifica che il percorso locale resti all'interno della directory base
    private static boolean isInsideDir(String base, String path) throws IOException {
        // Canonical paths remove ".." segments and resolve links before the comparison, so
        // "base/../x" cannot pass as a child of base.
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Appending the separator stops a sibling with a shared prefix from passing: with base
        // /a/res, the target /a/res2/f does not start with /a/res/, so it is rejected.
        if (target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
            return true;
        // A target equal to the base directory itself is accepted only when base was written
        // without a trailing separator; with "dir/" the directory itself is rejected.
        return !base.endsWith("/") && !base.endsWith(File.separator) && target.equals(basePath);
    }

    // parser XML che non risolve entita' esterne
    private static SAXReader createReader() throws Exception {
        // Every parsing method gets its reader here, with external general and parameter entities
        // turned off before any server XML is read.
        SAXReader saxreader = new SAXReader();
        saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return saxreader;
    }

     /**
      * Keeps only entries whose name contains "_" + hashCode + "/" and queues those missing
      * locally or with a different MD5. Returns the device folder name built from the last match,
      * an empty string when nothing matches, or null when no reply is stored.
      */
     public String getNewFirmwareFromServerByHashCode(String hashCode, String repository) throws Exception {
        String name = "";
        String size = "";
        String md5 = "";
        String deviceNameInRepository = "";

        this.hashCode = hashCode;
        getServerFileList(repository, "");                
        if( serverFileList != null ) {
            StringReader reader = new StringReader(serverFileList.toString());
            SAXReader saxreader = createReader();
            Document doc = saxreader.read(reader);
            List fileList;
            // From here on addFileToUpdate keys entries as repository plus the server name.
            baseDir=repository;

            fileList = doc.selectNodes("//fileSet//file");
            for(Iterator it = fileList.iterator(); it.hasNext();) {
                Element fileElement = (Element)it.next();
                name = fileElement.valueOf("@name");                
                md5 = fileElement.valueOf("@md5");
                size = fileElement.valueOf("@size");                
                String keySearch= "_" + hashCode+"/";                
                if (name.contains(keySearch)) {
                    // Example with hashCode "ab12": for the name "x/dev/Model_ab12/sub/f.bin" the
                    // text before "_ab12/" is "x/dev/Model", the next line cuts it to "Model"
                    // after the last slash, and the hash is added back to give "Model_ab12".
                    deviceNameInRepository = name.substring(0, name.indexOf(keySearch));
                    deviceNameInRepository = deviceNameInRepository.substring(deviceNameInRepository.lastIndexOf("/")+1, deviceNameInRepository.length());                        
                    deviceNameInRepository = deviceNameInRepository + "_" + hashCode;                    
                    String localName = "resource/ConfigRepository/"+ deviceNameInRepository  +"/";                    
                    // The part after the last occurrence of the key is appended, giving
                    // "resource/ConfigRepository/Model_ab12/sub/f.bin" in the example above; the
                    // path is relative to the working directory.
                    localName = localName + name.substring(name.lastIndexOf(keySearch) + keySearch.length() , name.length());                      
                    // An entry whose remainder climbs out of the device folder, such as "../x", is
                    // skipped and never queued.
                    if (!isInsideDir("resource/ConfigRepository/" + deviceNameInRepository + "/", localName))
                        continue;
                    File old = new File(localName);
                    if( old.exists() == true ) {
                        if( testMD5(old, md5) == false )
                            addFileToUpdate(name, old.getPath(), md5, size, localName);
                    } else
                        addFileToUpdate(name, "", md5, size, localName);
                }
            }           
            // Only the folder name from the last matching entry is returned, even if matches named
            // different devices.
            return deviceNameInRepository;
        }
        return null;
    }

    /**
     *@param sModel Modello della macchina
     *@param sSwRelease Release corrente della macchina
     *@return Release disponibile sul server
     * @throws java.lang.Exception
     */
    public String getNewFirmwareFromServer(String sModel, String sSwRelease) throws Exception {
        // Returned unchanged when the release is too short or no newer merge is found.
        String sNewSwRelease = sSwRelease;
        String sNewSwMerge;
        int iNewRel;
        int iOldRel;
        int iLatestRel;
        int idxFound;
        
        //devo avere almeno due char per poter fare lo switch a fine stringa
        // (lo standard e' che siano due cifre)
        if (sSwRelease.length() < 2 )  return sNewSwRelease; //Exit

        // The list always comes from the ConfigRepository folder under the application data path,
        // whatever the model.
        getServerFileList(AppDataProps.get().getAppDataPath() + File.separator + "resource/ConfigRepository", "");                
        if( serverFileList != null ) {
                 
            // Example: sModel "M" and sSwRelease "1.0.03" give sLookupFw "M_1.0." and sOldSwMerge
            // "03"; the last two characters are treated as the merge number.
            String sLookupFw=sModel+"_"+sSwRelease.substring(0,sSwRelease.length()-2);
            String sOldSwMerge=sSwRelease.substring(sSwRelease.length()-2);
            String sLatestSwMerge=sOldSwMerge;
            
            StringReader reader = new StringReader(serverFileList.toString());
            SAXReader saxreader = createReader();
            Document doc = saxreader.read(reader);
            List fileList;
            Node fileSet;
            
            fileSet = doc.selectSingleNode("//fileSet");
            // Local paths for this run are reqDir plus each server name.
            baseDir=fileSet.valueOf("@reqDir");
            
            fileList = doc.selectNodes("//fileSet//file");
            for(Iterator it = fileList.iterator(); it.hasNext();) {
                Element fileElement = (Element)it.next();
                String name = fileElement.valueOf("@name");                
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");
                
                // The match ignores case and uses the last occurrence of the prefix in the name.
                idxFound=name.toLowerCase().lastIndexOf(sLookupFw.toLowerCase());
                if (idxFound>-1) {
                    // The two characters after the prefix are the candidate merge: "M_1.0.05.bin"
                    // gives "05". A name ending fewer than two characters after the prefix makes
                    // substring throw StringIndexOutOfBoundsException.
                    sNewSwMerge=name.substring(idxFound+sLookupFw.length()
                                    ,(idxFound+sLookupFw.length()+2));
                    try {
                        // A merge that is not numeric counts as 0, and so does a non-numeric
                        // current or latest merge below.
                        iNewRel=Integer.parseInt(sNewSwMerge);
                    } catch (Exception e) {
                        iNewRel=0;
                    }
                    try {
                        iOldRel=Integer.parseInt(sOldSwMerge);
                    } catch (Exception e) {
                        iOldRel=0;
                    }
                    try {
                        iLatestRel=Integer.parseInt(sLatestSwMerge);
                    } catch (Exception e) {
                        iLatestRel=0;
                    }
                    //individuo la piu' recente tra quelle presenti sul server
                    //e che siano almeno uguali alla merge corrente
                    if (iNewRel>=iOldRel) {
                        if (iNewRel>=iLatestRel) {
                            //ho trovato una versione piu' recente rispetto a quella
                            //gia piu' recente!
                            sNewSwRelease=sSwRelease.substring(0,sSwRelease.length()-2)+sNewSwMerge;
                            sLatestSwMerge=sNewSwMerge;
                        }
                        //devo comunque controllare che quanto e' sul server sia identico
                        //al locale per evitare di scaricare il tutto se gia' e' tutto uguale
                        if (isInsideDir(baseDir, baseDir+name)) {
                            File old = new File(baseDir+name);
                            if( old.exists() == true ) {
                                if( testMD5(old, md5) == false )
                                    addFileToUpdate(name, old.getPath(), md5, size, baseDir+name);
                            } else
                                addFileToUpdate(name, "", md5, size, baseDir+name);                        
                        }
                    }
                }
            }
            
        }
        // Holds the release prefix joined with the highest merge seen, or the input unchanged.
        return sNewSwRelease;
    }
    
    
    /*******************************************
     *Open an HTTP connection to the update server to extract file list
     */
    public void getServerFileList(String sezione, String fileName) throws Exception {
        AppPreference pref = AppPreference.get();
        
        // The request carries "directory" and "file" form parameters, each left out when its
        // argument is null.
        HashMap xRes = new HashMap();
        if( sezione != null )
            xRes.put("directory", sezione);
        if( fileName != null )
            xRes.put("file", fileName);
        
        // The server preference, or the updateServer resource when the preference is unset, is
        // substituted into the updaterBaseUrl pattern.
        String baseUpdateUrl = ARes.getString("updaterBaseUrl");
        Object arguments[] = { pref.getProperty("http_AladdinServer",ARes.getString("updateServer")) };
        baseUpdateUrl = MessageFormat.format(baseUpdateUrl, arguments);
        
        // creo il proxy con i parametri letti dalle preferenze
        boolean bAutoProxy=pref.getProperty("http_proxyAuto","true").equalsIgnoreCase("true");
        // Auto proxy is the default when the preference is missing; any value other than "true"
        // (in any case) selects manual mode, which reads host, port, user and password from
        // preferences.
        if (bAutoProxy) {
            // azzero i campi proxy
            HttpUtil.setProxy("", "", "", "");            
        } else {
            HttpUtil.setProxy(pref.getProperty("http_proxyHost",""), pref.getProperty("http_proxyPort", ""), pref.getProperty("http_proxyUser", ""), pref.getProperty("http_proxyPass", ""));
        }
        // Replaces the reply from any earlier call, so later parsing always sees the most recent
        // request.
        this.serverFileList = HttpUtil.postRequest(baseUpdateUrl, xRes);
    }
    
    /*******************************************
     *Parse the server file list and set fileToUpdate list
     */
    
    public void testServerFileList(boolean allowExistChecking) throws Exception {
        // Nothing is queued when no reply is stored, and new entries are added to whatever
        // fileToUpdate already holds.
        if( serverFileList != null ) {
            // Analizza il risultato in XML e controlla MD5 e size
            StringReader reader = new StringReader(serverFileList.toString());
            SAXReader saxreader = createReader();
            Document doc = saxreader.read(reader);
            List fileList;
            Node fileSet;
            
            // ottengo le info sulla directory base del componente
            fileSet = doc.selectSingleNode("//fileSet");
            // baseDir is taken from the reply's reqDir attribute, so it changes with every list
            // parsed.
            baseDir=fileSet.valueOf("@reqDir");
            
            fileList = doc.selectNodes("//fileSet//file");
            for(Iterator it = fileList.iterator(); it.hasNext();) {
                Element fileElement = (Element)it.next();
                String name = fileElement.valueOf("@name");                
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");
                // Entries that escape baseDir are skipped in both modes.
                if (!isInsideDir(baseDir, baseDir+name))
                    continue;
                // With checking off, every entry is queued with no old file, so nothing is backed
                // up and everything is downloaded.
                if( allowExistChecking ) {
                    File old = new File(baseDir+name);
                    if( old.exists() == true ) {
                        if( testMD5(old, md5) == false )
                            addFileToUpdate(name, old.getPath(), md5, size, baseDir+name);
                    } else
                        addFileToUpdate(name, "", md5, size, baseDir+name);
                } else
                    addFileToUpdate(name, "", md5, size, baseDir+name);
            }
        }
    }
    
    /**
     * The vector order is fixed: the downloadUpdates methods read old path, MD5, size and save
     * path at indexes 0 to 3.
     */
    private void addFileToUpdate(String name, String oldFile, String md5, String size, String saveFileName) {        
        Vector<String> infos = new Vector<String>();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);
        // The key is baseDir plus name at the moment of the call, and it is later sent to the
        // server as the remote file name to download.
        fileToUpdate.put(baseDir+name, infos);
    }
    
    
    /*******************************************
     *Fetch the server file list and set fileToUpdate list
     */    
    public void testServerFileList(String sezione, String fileName) throws Exception {
        // Fetches the list and then checks it against local files, with existence checking on.
        this.getServerFileList(sezione, fileName);
        this.testServerFileList(true);
    }
    
    
    /*******************************************
     *Download file updates
     */
    
    public void downloadUpdates() throws Exception {
        // The cast selects the pane overload instead of the Component one; with a null pane no
        // progress is shown.
        downloadUpdates((FileDownloadPane)null);
    }
    
    /**
     * Returns true after downloading every queued entry, or false when nothing is queued; the map
     * keeps its entries afterwards.
     */
    public boolean downloadUpdates(Component parent) throws Exception {
        // Se c'e' roba da scaricare fatti dare i files remoti e scrivili a mano
        FileOutputStream os=null;
        InputStream is=null;
        try {
            if( fileToUpdate.size() > 0 ) {
                String downloadFileName = null;
                String oldFile = null;
                String md5 = null;
                String size = null;
                String saveFileName = null;
                for( Iterator it = fileToUpdate.keySet().iterator(); it.hasNext();) {
                    downloadFileName = (String)it.next();                  
                    oldFile = (String)fileToUpdate.get(downloadFileName).get(0);
                    md5 = (String)fileToUpdate.get(downloadFileName).get(1);
                    size = (String)fileToUpdate.get(downloadFileName).get(2);
                    saveFileName = (String)fileToUpdate.get(downloadFileName).get(3);
                    // The size is parsed first, so a non-numeric size throws NumberFormatException
                    // before any backup or download of that entry.
                    int sizeFile = Integer.parseInt(size);
                    
                    Object argumentFile[] = {downloadFileName, "0"};
                    String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);
                    
                    // An existing local copy is backed up before the download overwrites it.
                    if( oldFile != null && !oldFile.equals("") ) backupFile( oldFile );
                    
                    // Scrivi il file
                    AppPreference pref = AppPreference.get();                    
                    String dwUrl = ARes.getString("updaterGetUrl");
                    Object arguments[] = { pref.getProperty("http_AladdinServer",ARes.getString("updateServer")) };
                    dwUrl = MessageFormat.format(dwUrl, arguments);
                    
                    // The returned vector holds the input stream at index 0 and the file output
                    // stream at index 1.
                    Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
                    is = (InputStream) v.get(0);
                    os = (FileOutputStream) v.get(1);
                    
                    int count = 0, totByte = 0;
                    byte bytes[] = new byte[128];
                    while( (count = is.read(bytes, 0, bytes.length)) != -1 ) {
                        os.write(bytes, 0, count);
                        totByte += count;
                        // The percentage is computed in floating point, so totByte*100 never
                        // overflows an int; for example 384 of 1024 bytes gives 37.
                        int perc = (int)((totByte*100.0)/sizeFile);
                        argumentFile[1] = ""+perc;
                        text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);
                    }
                    os.close();
                    is.close();
                }
                return true;
            }
            return false;
        } finally {
            if (os!=null) {
                try {
                    os.close();
                } catch (IOException e) {}
            }
            if (is!=null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }            
        }
    }
    
    /**
     * Same loop as the Component overload, but it reports progress to the pane and gives no return
     * value.
     */
    public void downloadUpdates(FileDownloadPane pane) throws Exception {
        // Se c'e' roba da scaricare fatti dare i files remoti e scrivili a mano
        if( fileToUpdate.size() > 0 ) {
            String downloadFileName = null;
            String oldFile = null;
            String md5 = null;
            String size = null;
            String saveFileName = null;
            for( Iterator it = fileToUpdate.keySet().iterator(); it.hasNext();) {
                downloadFileName = (String)it.next();
                oldFile = (String) fileToUpdate.get(downloadFileName).get(0);
                md5 = (String) fileToUpdate.get(downloadFileName).get(1);
                size = (String) fileToUpdate.get(downloadFileName).get(2);
                saveFileName = (String) fileToUpdate.get(downloadFileName).get(3);
                    
                // The progress maximum is set in bytes, so setProgress can pass the raw byte
                // count.
                initProgress(pane, Integer.parseInt(size));
                if( oldFile != null && !oldFile.equals("") )
                    backupFile( oldFile);
                    
                setLabelText(pane, downloadFileName);
                    
                // Scrivi il file
                AppPreference pref = AppPreference.get();                    
                String dwUrl = ARes.getString("updaterGetUrl");
                Object arguments[] = { pref.getProperty("http_AladdinServer",ARes.getString("updateServer")) };
                dwUrl = MessageFormat.format(dwUrl, arguments);
                
                Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
                InputStream is = (InputStream) v.get(0);
                FileOutputStream os = (FileOutputStream) v.get(1);
                // The nested finally closes the input stream even when closing the output stream
                // throws.
                try {
                    int count = 0, totByte = 0;
                    byte bytes[] = new byte[128];

                    while( (count = is.read(bytes, 0, bytes.length)) != -1 ) {
                        os.write(bytes, 0, count);
                        totByte += count;
                        setProgress(pane, totByte);
                    }
                } finally {
                    try {
                        os.close();
                    } finally {
                        is.close();
                    }
                }
            }
        }
        // The label is cleared after all files, and also when nothing was queued.
        setLabelText(pane, "");
    }
    
    /**
     * These three helpers do nothing for a null pane, so downloads can run without any UI.
     */
    private void setLabelText(FileDownloadPane pane, String txt) {
        if( pane != null ) pane.fileNameLabel.setText(txt);
    }
    private void setProgress(FileDownloadPane pane, int writedByte) {
        if( pane != null ) pane.downloadProgress.setValue(writedByte);
    }
    private void initProgress(FileDownloadPane pane, int fileSize) {
        if( pane != null ) pane.downloadProgress.setMaximum(fileSize);
    }
    
    /*******************************************
     *Calculate MD5 and compare to input param
     */
    
    public boolean testMD5(File f, String md5) {
        // If hashing throws, the stack trace is printed and the comparison uses this initial
        // value, so an unreadable file counts as differing from any non-empty expected MD5.
        String newMd5 = "";
        try {
            newMd5 = MD5Util.MD5File(f);
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        // This is an exact, case-sensitive string comparison with the server's value.
        return (newMd5.equals(md5));
    }
    
    /*****************************************
    *Esegue una copia di backup dei file a cui vanno sostituite le versioni locali
    */
    private void backupFile(String fileName) throws Exception {
        // Every call builds a folder named with the current time to the second, relative to the
        // working directory, and keeps the file's relative path under it. Two backups in one run
        // can therefore land in different folders.
        String bDir = "updater/backup/"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"/";
        FileUtil.copyFile(fileName, bDir+fileName, true, true);
    }
    
    /**
     * Fetches the list for one fixed repository path and discards it; any exception is printed.
     */
    public static void main(String []args) {
        try {
            Updater u = new Updater();
            u.getServerFileList("resource/ConfigRepository/GRYPHON D432_1.01.010", "");
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
}
