/*
 * Builds and caches an in-memory catalogue of device configurations by scanning configuration
 * directories found under each entry of the application data path. Each subdirectory is named
 * model_release, and its config*.xml is parsed into a DeviceId that is stored both in a flat list
 * and in a map from model to that model's DeviceIds. Lookups such as setDeviceIdInfo and
 * getDeviceByNameAndSwRelease build the cache lazily through getRepository. createRepository
 * copies or unzips a new configuration into the repository, then reload clears the cache and
 * notifies property-change listeners, so the next lookup rescans the disk.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;
import com.jgoodies.binding.beans.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.FileUtil;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigRepository extends Model {

  protected static Logger log = LogManager.getLogger(ConfigRepository.class.getName());
  /**
   * Lazily built map from model name to a List of DeviceId; null means getRepository must rebuild
   * it on its next call.
   */
  private Map deviceRepmap = null;

  public static final String REPOSITORY_CHANGE = "REPOSITORY_CHANGE";

  /**
   * Flat list of every DeviceId added while building or extending the map, in scan order; reload
   * replaces it with an empty list.
   */
  private List<DeviceId> deviceRepList = new ArrayList<>();

  /**
   * Shared instance, created on the first call to get().
   */
  private static ConfigRepository singleton;

  /**
   * Returns the immediate subdirectories of dir; listFiles gives null when dir is missing or not a
   * directory, which yields an empty list.
   */
  private static List getDirList(String dir) {
    File dirLib = new File(dir);
    File dirList[] = dirLib.listFiles();

    List list = new ArrayList<>();
    if (dirList == null) {
      return list;
    }

    for (int i = 0; i < dirList.length; i++) {
      if (dirList[i].isDirectory()) {
        list.add(dirList[i]);
      }
    }
    return list;
  }


  public static ConfigRepository get() {
    if (singleton == null) {
      singleton = new ConfigRepository();
    }
    return singleton;
  }


  /**
   * Copies xml, image and help from the first entry of the same model whose release equals the
   * device's, leaving the DeviceId unchanged if none matches. The model text is first mapped
   * through scannerTextToXmlText when it has an entry, so a reported scanner name can match the
   * directory-derived model key.
   */
  public void setDeviceIdInfo(DeviceId deviceId) {

    String model = deviceId.getModel();
    if (FRSScannerTypes.scannerTextToXmlText.containsKey(model)) {
      model = FRSScannerTypes.scannerTextToXmlText.get(model);
    }


    List devices = (List) getRepository().get(model);


    if (devices != null) {
      Iterator it = devices.iterator();
      and:
      while (it.hasNext()) {
        DeviceId repE = (DeviceId) it.next();

        if (repE != null) {
          if (repE.getSwRelease().equals(deviceId.getSwRelease())) {
            deviceId.setXml(repE.getXml());
            deviceId.setImage(repE.getImage());
            deviceId.setHelp(repE.getHelp());
            break and;
          }
        }
      }
    }
  }

  /**
   * Returns true if any entry under the device's raw model name satisfies isSameDevice; unlike
   * setDeviceIdInfo, the model is not translated through the scanner text map.
   */
  public boolean exitsDeviceId(DeviceId deviceId) {

    List devices = (List) getRepository().get(deviceId.getModel());

    if (devices != null) {
      Iterator it = devices.iterator();

      while (it.hasNext()) {
        DeviceId repE = (DeviceId) it.next();

        if (deviceId.isSameDevice(repE)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * deviceName is used as the model key; returns the first entry whose release equals swRelease,
   * or null when the model is unknown or no release matches.
   */
  public DeviceId getDeviceByNameAndSwRelease(String deviceName, String swRelease) {

    DeviceId deviceId = null;

    List devices = (List) getRepository().get(deviceName);

    if (devices != null) {
      Iterator it = devices.iterator();
      and:
      while (it.hasNext()) {
        DeviceId repE = (DeviceId) it.next();
        if (repE != null) {
          if (repE.getSwRelease().equals(swRelease)) {
            deviceId = repE;
            break and;
          }
        }
      }
    }
    return deviceId;
  }

  /**
   * Returns the first entry of the flat list, or null when the repository is empty.
   */
  public DeviceId getFirstDeviceInList() {

    DeviceId deviceIdSelected = null;
    List<DeviceId> deviceIds = getRepositoryEntryList();
    if (deviceIds != null && !deviceIds.isEmpty()) {
      deviceIdSelected = deviceIds.get(0);
    }
    return deviceIdSelected;
  }


  /**
   * On first use, scans every configuration directory and splits its name at the first underscore:
   * "ABC_1.0_x" gives model "ABC" and release "1.0_x". A name with no underscore makes indexOf
   * return -1, so substring throws, and the catch below logs and skips that directory.
   */
  public Map getRepository() {

    if (deviceRepmap == null) {

      deviceRepmap = new LinkedHashMap<>();

      // searchCnfList returns a HashSet, so iteration order is not defined, and which entry comes
      // first for a model or in the flat list depends on it.
      Set cnfList = searchCnfList();
      List deviceRead = new ArrayList<>();

      Iterator it = cnfList.iterator();
      while (it.hasNext()) {
        File dir = (File) it.next();

        try {

          String name = dir.getName();
          String[] split = new String[2];
          int index_ = name.indexOf("_");
          split[0] = name.substring(0, index_);
          split[1] = name.substring(index_ + 1);


          // Directories without a config*.xml file are skipped silently.
          String xml = searchXML(dir);


          if (xml == null) {
            continue;
          }

          DeviceId repE = ConfigurationRW.getDeviceId(xml);

          // deviceRead holds names read from the XML; a later directory whose XML declares an
          // already-seen name is skipped, even if its model or release differs.
          if (deviceRead.contains(repE.getName())) {
            continue;
          }


          // Model and release come from the directory name and override whatever the XML parsing
          // produced.
          repE.setModel(split[0]);
          repE.setSwRelease(split[1]);

          String dirConfig = getDirNameFor(repE);
          // Image and help paths are relative, built from model_release rather than from the
          // scanned directory's absolute path.
          repE.setImage("assets/data/ConfigRepository/" + dirConfig + "/device.png");
          File help = new File(dir + "/help/help.hs");
          if (help.exists()) {
            repE.setHelp("assets/data/ConfigRepository/" + dirConfig + "/help/help.hs");
          }

          deviceRepList.add(repE);

          List list = (List) deviceRepmap.get(repE.getModel());


          if (list == null) {
            list = new ArrayList<>();

            deviceRepmap.put(repE.getModel(), list);
          }

          list.add(repE);
          deviceRead.add(repE.getName());


        } catch (Exception ex) {
          // A failure on one directory is logged and scanning continues with the next.
          log.error("ConfigRepository error on " + dir.getAbsoluteFile(), ex);
        }

      }
    }

    return deviceRepmap;

  }

  /**
   * Appends only the directory named exactly model_release to the map and flat list, returning the
   * map after the first match, with no duplicate check. It writes into deviceRepmap directly, so
   * getRepository must have built the map first; otherwise the failure happens inside the try and
   * is only logged.
   */
  public Map reloadRepositoryWithDevice(String model, String swRelease) {
    Set cnfList = searchCnfList();
    Iterator it = cnfList.iterator();
    while (it.hasNext()) {
      File dir = (File) it.next();

      try {

        String name = dir.getName();
        String[] split = new String[2];
        int index_ = name.indexOf("_");
        split[0] = name.substring(0, index_);
        split[1] = name.substring(index_ + 1);

        if (!(split[0].contentEquals(model)))
          continue;
        if (!(split[1].contentEquals(swRelease)))
          continue;


        String xml = searchXML(dir);


        if (xml == null) {
          continue;
        }

        DeviceId repE = ConfigurationRW.getDeviceId(xml);

        repE.setModel(split[0]);
        repE.setSwRelease(split[1]);

        String dirConfig = getDirNameFor(repE);
        repE.setImage("assets/data/ConfigRepository/" + dirConfig + "/device.png");
        File help = new File(dir + "/help/help.hs");
        if (help.exists()) {
          repE.setHelp("assets/data/ConfigRepository/" + dirConfig + "/help/help.hs");
        }

        deviceRepList.add(repE);

        List list = (List) deviceRepmap.get(repE.getModel());


        if (list == null) {
          list = new ArrayList<>();

          deviceRepmap.put(repE.getModel(), list);
        }

        list.add(repE);
        return deviceRepmap;


      } catch (Exception ex) {
        log.error("ConfigRepository error on " + dir.getAbsoluteFile(), ex);
      }

    }
    return deviceRepmap;
  }


  /**
   * Returns the parent of the first configuration directory found, i.e. a ConfigRepository folder,
   * or null when no configuration directory exists.
   */
  private File getConfigRepositoryDir() {

    Set cnfList = searchCnfList();
    if (cnfList.size() > 0) {
      File file = (File) cnfList.iterator().next();
      File parent = file.getParentFile();
      return parent;
    }

    return null;


  }

  /**
   * getAppDataPath may hold several paths joined by the platform path separator; each existing one
   * contributes the subdirectories of its repository folder, and the HashSet drops duplicate
   * entries.
   */
  private Set searchCnfList() {
    String path = AppDataProps.get().getAppDataPath();
    String pathCnf = "/datalogic-aladdin/assets/data/ConfigRepository";
    String[] pathList = StringUtils.split(path, File.pathSeparator);

    Set cnfList = new HashSet<>();

    for (int i = 0; i < pathList.length; i++) {
      String file = pathList[i];
      if (new File(file).isDirectory()) {
        List cnfs = getDirList(file + "/" + pathCnf);
        cnfList.addAll(cnfs);
      }
    }
    return cnfList;
  }

  /**
   * Unlike getRepository, this sets paths under the given dir; help is set only when the help file
   * exists.
   */
  public void setHelpAndImage(File dir, DeviceId deviceId) {

    File help = new File(dir + "/help/help.hs");

    if (help.exists()) {
      deviceId.setHelp(dir + "/help/help.hs");
    }

    deviceId.setImage(dir + "/device.png");

  }

  /**
   * Returns the absolute path of the first plain file with a case-insensitive xml extension whose
   * name starts with "config", or null if there is none. The order follows listFiles, which is
   * unspecified.
   */
  public String searchXML(File dir) {
    String xml = null;
    File dirList[] = dir.listFiles();
    for (int i = 0; i < dirList.length; i++) {
      if (!dirList[i].isDirectory()) {

        String ext = FileUtil.getExtension(dirList[i]);
        if (ext != null) {
          if (ext.equalsIgnoreCase("xml")) {
            if (dirList[i].getName().startsWith("config")) {
              xml = dirList[i].getAbsolutePath();
              break;
            }
          }
        }
      }
    }

    return xml;
  }


  /**
   * Model "M" and release "1.0" give "M_1.0", which the directory-name split in getRepository
   * reverses as long as the model contains no underscore.
   */
  public String getDirNameFor(DeviceId deviceId) {
    String dirConfig = deviceId.getModel() + "_" + deviceId.getSwRelease();

    return dirConfig;
  }

  /**
   * Model "M" and release "1.0" give "config_M_1.0.xml".
   */
  public static String getConfigNameFor(DeviceId deviceId) {
    String fileName = "config_" + deviceId.getModel() + "_" + deviceId.getSwRelease() + ".xml";

    return fileName;
  }


  /**
   * Calls getRepository so the list is filled before it is returned; the caller receives the live
   * list.
   */
  public List<DeviceId> getRepositoryEntryList() {
    getRepository();

    return deviceRepList;
  }

  /**
   * Targets the existing repository folder, or creates resource/ConfigRepository under the app
   * data path if there is none. Only xml or zip sources are handled; other extensions copy nothing
   * and return null.
   */
  public String createRepository(DeviceId deviceId, File file) throws Exception {

    String xml = null;
    File xmlFile = getConfigRepositoryDir();


    if (xmlFile == null) {
      File basePath = new File("");
      String configPath = AppDataProps.get().getAppDataPath() + File.separator + "resource";
      File configRepository = new File(configPath + "/ConfigRepository");
      if (!configRepository.exists())
        configRepository.mkdir();
      xmlFile = configRepository;
    }

    String dir = xmlFile.getAbsolutePath();
    String dirConfig = getDirNameFor(deviceId);


    File dir2 = new File(dir + "/" + dirConfig);
    dir2.mkdir();

    String ext = FileUtil.getExtension(file);

    // For an XML source, the companion files from the source folder are copied beside it only when
    // they exist.
    if ("xml".equalsIgnoreCase(ext)) {
      //copy xml
      String fileConfig = dir2.getAbsoluteFile() + "/config_" + dirConfig + ".xml";
      FileUtil.copyFile(file.getAbsolutePath(), fileConfig, true, true);
      xml = fileConfig;

      //copy helpurl.txt
      String directoryOfFile = file.getParent();
      String helpDevice = dir2.getAbsoluteFile() + "/HlpUrl.txt";
      File helpFile = new File(directoryOfFile + "/HelpUrl.txt");
      if (helpFile.exists())
        FileUtil.copyFile(helpFile.getAbsolutePath(), helpDevice, true, true);

      //copy device.png
      String pngConfig = dir2.getAbsoluteFile() + "/device.png";
      File fileDevicePng = new File(directoryOfFile + "/device.png");
      if (fileDevicePng.exists())
        FileUtil.copyFile(fileDevicePng.getAbsolutePath(), pngConfig, true, true);

      //copy the .dfw file named after the part following the first "_"
      if (dirConfig.contains("_")) {
        // For example, dirConfig "M_1.0" gives "1.0", so "1.0.dfw" is copied.
        String sapCode = dirConfig.substring(dirConfig.indexOf("_") + 1);
        String dfwConfig = dir2.getAbsoluteFile() + "/" + sapCode + ".dfw";
        File dfwFile = new File(directoryOfFile + "/" + sapCode + ".dfw");

        if (dfwFile.exists())
          FileUtil.copyFile(dfwFile.getAbsolutePath(), dfwConfig, true, true);
      }

    }
    //zip
    else if ("zip".equalsIgnoreCase(ext)) {

      //unzip zip file

      ZipUtil.doUnzipFiles(file, dir2.getAbsolutePath() + "/");


      // For a zip, the result is whatever config*.xml the archive placed directly in dir2, or
      // null.
      xml = searchXML(dir2);


    }

    // reload must come before setDeviceIdInfo so that the lookup rescans the disk and sees the new
    // directory.
    reload();
    setDeviceIdInfo(deviceId);

    return xml;

  }

  /**
   * Nulling the map forces the next getRepository call to rescan. The event's old and new values
   * differ (-1 and -2), so firePropertyChange does not suppress it as unchanged.
   */
  public void reload() {
    deviceRepmap = null;
    deviceRepList = new ArrayList<>();
    firePropertyChange(ConfigRepository.REPOSITORY_CHANGE, -1, -2);
  }

}
