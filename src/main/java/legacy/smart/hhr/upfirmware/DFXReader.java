/*
 * Reads a DFX archive by unzipping it, locating its MANIFEST XML, and turning each manifest ID
 * entry into a resolved path inside the extraction folder. Entries are sorted by file name or type
 * into the DFW, S37, image and backup slots, or into an index-keyed jingle map. Callers must call
 * read before any getter, since read fills the fields that the getters expose. read also sets the
 * error flag when no DFW file ends up on disk.
 */
package legacy.smart.hhr.upfirmware;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import legacy.smart.util.FileUtil;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class DFXReader {

  static Logger log = LogManager.getLogger(DFXReader.class.getName());
  
  /**
   * Each file* field holds a path under the extraction folder, built from the manifest SAP_ID.
   */
  protected String  fileDFW;
  protected String  fileImageBin;
  protected String  fileBackupBin;
  protected String  fileS37;
  
  /**
   * Each name* field holds the manifest FILE_NAME with any double quotes removed.
   */
  protected String  nameDFW;
  protected String  nameImageBin;
  protected String  nameBackupBin;
  protected String  nameS37;  
  
  /**
   * Only read sets this, to true, when no existing DFW file was found; nothing resets it to false.
   */
  protected boolean error             = false;   
  
  /**
   * Keyed by the parsed FILE_INDEX, so the TreeMap iterates jingles in ascending index order; a
   * repeated index keeps the later entry.
   */
  private Map<Integer, JingleDFX> jngles = new TreeMap<Integer, JingleDFX>();

  public DFXReader() throws Exception {
    
  }
  
  public DFXReader read(File dfxFile) throws Exception {

    // The returned string is used as the extraction folder for every path built below.
    String dest = ZipUtil.doUnzipFiles(dfxFile);

    String fileDFXManifest = dest+"/MANIFEST";
    String files[]=(new File(dest)).list();
    if (files!=null){
      for (String f : files) {
        // The match is case-insensitive and the last match wins; with no match the default
        // dest/MANIFEST is kept.
        if (f.toUpperCase().contains("MANIFEST")){
          fileDFXManifest=dest+"/"+f;
        }
      }    
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // The classpath is tried first, and the plain file path is the fallback when no resource
    // matches.
    URL url = loader.getResource(fileDFXManifest);
    if (url==null){
      url = new File(fileDFXManifest).toURI().toURL();
    }    
    
    //DFX è xml structure
    SAXReader reader = new SAXReader();
    // These features stop the parser from resolving external entities or loading an external DTD
    // while reading the manifest.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document document = reader.read(url);
    List resultsPar = document.selectNodes("/MANIFEST/ID");
    Iterator it =  resultsPar.iterator();
    while(it.hasNext()) {
      Node nodeR = (Node)it.next();

      Node sapNode = nodeR.selectSingleNode("SAP_ID");
      String sap = StringUtils.trimToNull(sapNode.getText());
      sap = dest+"/"+sap;
      // The canonical paths are compared, so with dest /tmp/x an SAP_ID of ../y resolves to /tmp/y
      // and is skipped.
      if (!isInsideFolder(new File(dest), new File(sap))){
        log.error("SAP_ID outside of archive folder: " + sap);
        continue;
      }
      
      Node fileNameNode = nodeR.selectSingleNode("FILE_NAME");
      String fileName = StringUtils.trimToNull(fileNameNode.getText());   
      // Double quotes are removed so that a quoted name like "image.bin" still matches the name
      // checks below.
      fileName = StringUtils.replace(fileName,"\"", "");
      
      String fileType = "";
      Node fileTypeN = nodeR.selectSingleNode("FILE_TYPE");  
      if (fileTypeN != null){
        fileType = StringUtils.trimToEmpty(fileTypeN.getText());  
      }      
      
      FileUtil.getExtension(fileName);
      // Extension checks run first, and an entry counts as a jingle only when no earlier branch
      // matched.
      if (FileUtil.getExtension(fileName).equals("dfw")){
        fileDFW    = sap;
        nameDFW    = fileName;
        log.debug("dfw: " + fileDFW + " > " + nameDFW);
      }else if (FileUtil.getExtension(fileName).equals("s37")){
        fileS37    = sap;
        nameS37    = fileName;
        log.debug("S37: " + fileS37 + " > " + nameS37);
      }else if (fileName.toLowerCase().equals("image.bin")){        
        fileImageBin   = sap;  
        nameImageBin   = fileName;
      }else if (fileName.toLowerCase().equals("backup.bin")){
        fileBackupBin   = sap;          
        nameBackupBin   = fileName;
      }else if (fileType.equals("JINGLE")){
        // FILE_INDEX is read as a child of FILE_TYPE, and a non-numeric index makes parseInt
        // throw, which aborts read.
        String index = StringUtils.trimToEmpty(fileTypeN.selectSingleNode("FILE_INDEX").getText());
        log.debug("Jingle: " + index + ":" + fileName);
        JingleDFX jngleDFX = new JingleDFX();
        jngleDFX.index   = index;
        jngleDFX.wavName = fileName;
        jngleDFX.file    = sap;
        jngleDFX.sapName = new File(sap).getName();
        jngles.put(Integer.parseInt(index), jngleDFX);
      }
    
    }      
    
    // Only the DFW file is required; missing S37, image, backup or jingle entries leave their
    // fields null without an error.
    if (StringUtils.isBlank(fileDFW) || !(new File(fileDFW)).exists()){
      log.error("file DFW not found");
      error = true;
    }  
    

    return this;
  }

  private static boolean isInsideFolder(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator stops a sibling such as /tmp/xy from passing as inside /tmp/x.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }

  public boolean isError() {
    return error;
  }

  public String getFileDFW() {
    return fileDFW;
  }

  public void setFileDFW(String fileDFW) {
    this.fileDFW = fileDFW;
  }

  public String getFileImageBin() {
    return fileImageBin;
  }

  public void setFileImageBin(String fileImageBin) {
    this.fileImageBin = fileImageBin;
  }

  public String getFileBackupBin() {
    return fileBackupBin;
  }

  public void setFileBackupBin(String fileBackupBin) {
    this.fileBackupBin = fileBackupBin;
  }

  public String getFileS37() {
    return fileS37;
  }

  public void setFileS37(String fileS37) {
    this.fileS37 = fileS37;
  }

  public String getNameDFW() {
    return nameDFW;
  }

  public void setNameDFW(String nameDFW) {
    this.nameDFW = nameDFW;
  }

  public String getNameImageBin() {
    return nameImageBin;
  }

  public void setNameImageBin(String nameImageBin) {
    this.nameImageBin = nameImageBin;
  }

  public String getNameBackupBin() {
    return nameBackupBin;
  }

  public void setNameBackupBin(String nameBackupBin) {
    this.nameBackupBin = nameBackupBin;
  }

  public String getNameS37() {
    return nameS37;
  }

  public void setNameS37(String nameS37) {
    this.nameS37 = nameS37;
  }
  

  /**
   * This returns the internal map itself, so changes made by the caller affect this reader.
   */
  public Map<Integer, JingleDFX> getJingles() {
    return jngles;
  }  

  /**
   * Reads each listed archive and prints the error flag along with every resolved path and name.
   */
  public static void main(String[] args) throws Exception {
    String files[]={
        "C:\\data\\Materiale\\JingleDFX\\DFX.ZIP.DFX"
    };
    
    for (String f : files) {
      DFXReader dwx = new DFXReader().read(new File(f));
      
      System.out.println("-------------");
      System.out.println(new File(f).getName() + ": " + dwx.isError());
      System.out.println("jngles: " + dwx.getJingles());
      System.out.println("dfw: " + dwx.getFileDFW() + " - " + dwx.getNameDFW());
      System.out.println("s37: " + dwx.getFileS37()+ " - " + dwx.getNameS37());
      System.out.println("image.bim: " + dwx.getFileImageBin()+ " - " + dwx.getNameImageBin());
      System.out.println("backupBin: " + dwx.getFileBackupBin()+ " - " + dwx.getNameBackupBin());
      
    }    
    
  }
  
}
