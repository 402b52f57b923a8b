/*
 * Keeps an in-memory index of product models and their software releases, built from a bundled
 * product list and a user product list, and adds or removes user products by editing that list and
 * the configuration repository folders. Both JSON files are read line by line into a
 * model-to-(release-to-position) map, with one counter numbering entries across both files, so
 * user entries follow bundled ones. Importing an XML copies it, a help file and an optional image
 * into a folder named model_release, appends that name to the user list, adds it to the map and
 * asks ConfigRepository to reload the device. Removal rewrites the user list, deletes folders not
 * in the bundled list, then rebuilds the map from both files in the same order getInstance uses.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.FileUtils;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.windows.swing.welcome.JSONSelectionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class JSonProductParameter {

    protected static Logger log = LogManager.getLogger(JSonProductParameter.class.getName());

    private static final String CONFIG_REPOSITORY_PATH = AppDataProps.get().getAppDataPath()
            + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository");

    private static final String PRODUCT_JSON_FILE_PATH = AppDataProps.get().getAppDataPath()
            + TextUtils.addSeparator("/datalogic-aladdin/assets/data/products.json");

    /**
     * The constructor creates this user list as an empty array when it is absent, so the first
     * load and later edits always find a file.
     */
    private static final String USER_PRODUCT_JSON_FILE_PATH = AppDataProps.get().getAppDataPath()
            + TextUtils.addSeparator("/datalogic-aladdin/assets/data/productsUser.json");

    private static JSonProductParameter mSingleton = null;
    /**
     * Maps a model name to a LinkedHashMap of release to position; insertion order is kept, so
     * model and release lists come back in file order.
     */
    private Map mProductsMap = null;
    /**
     * Next position to hand out; it keeps counting across both files and across products added
     * later, and is reset only when the map is rebuilt after a removal.
     */
    int iLocation = 0;

    public static JSonProductParameter getInstance()//load Products info at first call
    {
        // The bundled list is loaded before the user list, which fixes the positions: bundled
        // entries get the low numbers.
        if (mSingleton == null) {
            mSingleton = new JSonProductParameter();
            mSingleton.loadProductInfo(PRODUCT_JSON_FILE_PATH);
            mSingleton.loadProductInfo(USER_PRODUCT_JSON_FILE_PATH);
        }
        return mSingleton;
    }

    private JSonProductParameter()//constructor shouldn't be called directly
    {
        mProductsMap = null;
        iLocation = 0;

        File userProductsJson = new File(USER_PRODUCT_JSON_FILE_PATH);

        // The file is seeded with "[" and "]" on separate lines because addNewProductIntoJson
        // inserts new entries by replacing the closing bracket.
        if (!userProductsJson.exists()) {
            // check if file exist, otherwise create the file before reading it
            try (FileOutputStream f = new FileOutputStream(userProductsJson, true)) {
                f.write("[\n]".getBytes()); // create file with an empty JSON array
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the file as plain text rather than JSON: each line has commas, brackets and quotes
     * stripped, so a line such as   "ABC_123", becomes ABC_123. That splits on "_" into model ABC
     * and release 123. With more underscores the first piece is the model and the last is the
     * release. Returns false after clearing the map if the file cannot be read.
     */
    private boolean loadProductInfo(String jsonFilePath) {
        if (mProductsMap == null) {
            mProductsMap = new LinkedHashMap();
        }

        try (BufferedReader br = new BufferedReader(new FileReader(jsonFilePath))) {
            String sCurrentLine = "";
            while ((sCurrentLine = br.readLine()) != null) {
                // Drops each comma together with the whitespace around it, wherever it occurs in
                // the line.
                String repS = sCurrentLine.replaceAll("\\s*,\\s*", "");
                repS = repS.replace("[", "");
                repS = repS.replace("]", "");
                repS = repS.replace("\"", "");
                repS = repS.trim();
                // The bare "[" and "]" lines end up empty and take no position; a non-empty line
                // without "_" still takes one, so it leaves a gap in the numbering.
                if (repS.isEmpty() == false) {
                    String[] sInfo = repS.split("_");
                    if (sInfo.length > 1) {
                        String sProdModel = sInfo[0];
                        String sProdSwRel = sInfo[sInfo.length - 1];
                        if (mProductsMap.containsKey(sProdModel)) {
                            Map mapProdSwRel = (LinkedHashMap) mProductsMap.get(sProdModel);
                            // A repeated model and release replaces the earlier position with the
                            // newer one.
                            mapProdSwRel.put(sProdSwRel, iLocation);
                        } else //create new product
                        {
                            Map mapProdSwRel = new LinkedHashMap();
                            mapProdSwRel.put(sProdSwRel, iLocation);
                            mProductsMap.put(sProdModel, mapProdSwRel);
                        }
                    }
                    iLocation++;
                }

            }
        } catch (IOException e) {
            // The whole map is cleared, including entries already loaded from the other file, but
            // iLocation keeps its value.
            mProductsMap.clear();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses the user list with the JSON parser and groups releases by model into a new map,
     * leaving mProductsMap untouched. Unlike loadProductInfo it takes the second piece after "_",
     * not the last. Any parse or split failure is logged, and the groups built so far are
     * returned.
     */
    public LinkedHashMap getUserProductJson() {
        final LinkedHashMap mUserProduct = new LinkedHashMap();
        final JSONParser jsonParser = new JSONParser();
        try {
            final JSONArray jsonArray = (JSONArray) jsonParser.parse(new FileReader(USER_PRODUCT_JSON_FILE_PATH));

            jsonArray.forEach(element -> { //group user products by model
                ArrayList<String> swReleaseList;
                final String[] temp = element.toString().replace("\"", "").split("_");
                if (mUserProduct.containsKey(temp[0])) {
                    swReleaseList = (ArrayList) mUserProduct.get(temp[0]);
                    swReleaseList.add(temp[1]);
                } else {
                    swReleaseList = new ArrayList<>();
                    swReleaseList.add(temp[1]);
                    mUserProduct.put(temp[0], swReleaseList);
                }
            });
        } catch (Exception ex) {
            log.debug(ex);
        }

        return mUserProduct;
    }

    /**
     * Imports a device XML chosen by the user and returns the product name model_release, which is
     * also the folder name and the user-list entry. The XML must yield a DeviceId through
     * ConfigurationRW, otherwise ILLEGAL_XML_FILE is thrown.
     */
    public String generateNewProductInJsonFile(final String filePath) throws Exception {
        DeviceId deviceId = new DeviceId("");

        try {
            deviceId = ConfigurationRW.getDeviceId(filePath);
        } catch (Exception ex) {
            throw new Exception(LRes.getString("ILLEGAL_XML_FILE"));
        }
        // Only a DeviceId with both model and release null is rejected here; a single null value
        // is caught by the name check below.
        if (deviceId.getModel() == null && deviceId.getSwRelease() == null) {
            throw new Exception(LRes.getString("ILLEGAL_XML_FILE"));
        }
        // The folder holding the chosen XML is where HelpUrl.txt and device.png are looked for.
        final int backSlashLastIndex = filePath.lastIndexOf(File.separator);
        final String oldForderName = filePath.substring(0, backSlashLastIndex);
        final String standardFileName = "config_" + deviceId.getModel() + "_" + deviceId.getSwRelease() + ".xml";
        final String newFolderName = standardFileName.replaceAll("config_", "").replaceAll(".xml", "");
        // A name must contain "_" and must not end with it: model ABC with an empty release gives
        // ABC_, which is rejected with ILLEGAL_XML_FILE_NAME.
        if (newFolderName.lastIndexOf("_") == -1 || newFolderName.lastIndexOf("_") == newFolderName.length() - 1) {
            throw new Exception(LRes.getString("ILLEGAL_XML_FILE_NAME"));
        }
        //create new folder
        final String newFolderPath = AppDataProps.get().getAppDataPath()
                + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/"
                + newFolderName);
        final File theDir = new File(newFolderPath);
        if (!theDir.exists()) {
            theDir.mkdirs();
        }
        //copy xml file to that folder
        final String newXmlFilePath = newFolderPath + File.separator + standardFileName;
        Path src = Paths.get(filePath);
        Path dst = Paths.get(newXmlFilePath);
        // The XML is stored under the standard name config_model_release.xml, overwriting any
        // earlier copy.
        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
        //copy HelpUrl file to that folder
        String newHelpFilePath = newFolderPath + File.separator + "HelpUrl.txt";
        String oldHelpFilePath = oldForderName + File.separator + "HelpUrl.txt";
        File fileHelp = new File(oldHelpFilePath);
        // A HelpUrl.txt is always written to the new folder: helpDevice_frs when the source file's
        // first line contains that text, and helpDevice_2.0 in every other case, including a
        // missing file.
        if (fileHelp.exists() && !fileHelp.isDirectory()) {
            Path path1 = Paths.get(oldHelpFilePath);
            List<String> allLines = Files.readAllLines(path1, StandardCharsets.UTF_8);
            if (!allLines.isEmpty() && allLines.get(0).contains("helpDevice_frs")) {
                String textHelp = "helpDevice_frs";
                Files.write(Paths.get(newHelpFilePath), textHelp.getBytes());
            } else {
                String textHelp = "helpDevice_2.0";
                Files.write(Paths.get(newHelpFilePath), textHelp.getBytes());
            }
        } else {
            String textHelp = "helpDevice_2.0";
            Files.write(Paths.get(newHelpFilePath), textHelp.getBytes());
        }

        //copy device.png file to that folder 
        String newPngFilePath = newFolderPath + File.separator + "device.png";
        String oldPngFilePath = oldForderName + File.separator + "device.png";
        File filePng = new File(oldPngFilePath);
        // The image is copied only when the source folder has one; no default image is written.
        if (filePng.exists() && !filePng.isDirectory()) {
            src = Paths.get(oldPngFilePath);
            dst = Paths.get(newPngFilePath);
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
        // Registered in productsUser.json, the map and ConfigRepository once the folder holds its
        // files, so the repository reload finds the definition.
        addNewProductIntoJson(newFolderName);
        return newFolderName;
    }

    /**
     * Adds a quoted product name to the user list file, then to the map, then reloads that device
     * in ConfigRepository. If the quoted name is already in the file, nothing at all happens, so
     * repeated calls add nothing. The file is read back with platform line separators before it is
     * edited.
     */
    public void addNewProductIntoJson(final String newProductName) throws Exception {
        //scan to get file content
        try (Scanner sc = new Scanner(new File(USER_PRODUCT_JSON_FILE_PATH))) {
            StringBuilder buffer = new StringBuilder();
            while (sc.hasNextLine()) {
                buffer = buffer.append(sc.nextLine()).append(System.lineSeparator());
            }
            String fileContents = buffer.toString();
            // close the file, you don't need this anymore   
            sc.close();

            // If text does not contain new product, we will add it.
            if (!fileContents.contains("\"" + newProductName + "\"")) {
                final String oldLine = "]";
                final String newLine = "  \"" + newProductName + "\"" + System.lineSeparator() + "]";
                // Adds a comma after every line that ends in a quote, so the current last entry is
                // separated from the new one. CRLF is handled first; after that the quote is
                // followed by a comma, so the later CR and LF passes do not add a second one.
                fileContents = fileContents.replaceAll("\"\r\n", "\",\r\n");
                fileContents = fileContents.replaceAll("\"\r", "\",\r");
                fileContents = fileContents.replaceAll("\"\n", "\",\n");
                // Every "]" is replaced, so the file is expected to hold only the closing bracket.
                // For example, [ then   "A_1" then ] on three lines becomes [,   "A_1", and
                // "B_2" before ].
                fileContents = fileContents.replaceAll(oldLine, newLine);

                FileWriter writer = new FileWriter(USER_PRODUCT_JSON_FILE_PATH);
                writer.append(fileContents);
                writer.flush();
                writer.close();

                //reload product info
                addNewProductInToMap(newProductName);
                final String[] split = newProductName.split("_");
                // split[1] requires a "_" in the name; names coming from
                // generateNewProductInJsonFile have passed that check.
                ConfigRepository.get().reloadRepositoryWithDevice(split[0], split[1]);
            }
        }
    }

    /**
     * Puts the model and release into the map with the next position, following the same logic as
     * loadProductInfo. It takes the second piece after "_", and it needs the map to exist, which
     * getInstance ensures.
     */
    public void addNewProductInToMap(final String newProductName) {
        final String sProdModel = newProductName.split("_")[0];
        final String sSwRelease = newProductName.split("_")[1];
        if (mProductsMap.containsKey(sProdModel)) {
            final Map mapProdSwRel = (LinkedHashMap) mProductsMap.get(sProdModel);
            mapProdSwRel.put(sSwRelease, iLocation);
        } else //create new product
        {
            final Map mapProdSwRel = new LinkedHashMap();
            mapProdSwRel.put(sSwRelease, iLocation);
            mProductsMap.put(sProdModel, mapProdSwRel);
        }
        iLocation++;
    }

    /**
     * Looks for an installed package for the model and release and, if found, registers it and
     * points deviceId at its XML and help files. FRS scanner display names are first mapped to
     * their XML model names. Returns true only when the folder and config_model_release.xml both
     * exist and registration succeeds.
     */
    public boolean checkConfigRepositoryConitainDeviceXmlPackage(String sProdModel, String sSwRelease, DeviceId deviceId) {
        boolean result = false;
        // map known scanner text names to their XML model names
        if (FRSScannerTypes.scannerTextToXmlText.containsKey(sProdModel)) {
            sProdModel = FRSScannerTypes.scannerTextToXmlText.get(sProdModel);
        }
        final String productName = sProdModel + "_" + sSwRelease;
        final String folderString = AppDataProps.get().getAppDataPath()
                + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/" + productName);
        final File folderPath = new File(folderString);

        final String fileString = AppDataProps.get().getAppDataPath()
                + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/" + productName
                + "/config_" + productName + ".xml");
        final File filePath = new File(fileString);
        //create a default HelpUrl.txt if missing
        final String helpFilePath = folderString + File.separator + "HelpUrl.txt";
        final File fileHelp = new File(helpFilePath);
        // The default help file is written before the folder is checked; if the folder is missing
        // the write fails and false is returned.
        if (!fileHelp.exists() || fileHelp.isDirectory()) {
            String textHelp = "helpDevice_2.0";
            try {
                Files.write(Paths.get(helpFilePath), textHelp.getBytes());
            } catch (IOException ex) {
                log.debug(ex);
                return result;
            }
        }
        if (folderPath.exists() && folderPath.isDirectory() && filePath.exists() && !filePath.isDirectory()) {
            try {
                addNewProductIntoJson(productName);
                deviceId.setXml(fileString);
                deviceId.setHelp(helpFilePath);
                result = true;
            } catch (Exception ex) {
                log.debug(ex);
                return result;
            }
        }
        return result;
    }

    /**
     * Returns the stored position for a model and release, after the same FRS name mapping.
     * Returns -1 when the map is not loaded or the model or release is unknown.
     */
    public int getLocation(String sProdModel, String sSwRelease) {
        int iLocation;
        if (mProductsMap != null) {
            if (FRSScannerTypes.scannerTextToXmlText.containsKey(sProdModel)) {
                sProdModel = FRSScannerTypes.scannerTextToXmlText.get(sProdModel);
            }

            Map mapProdSwRel = (LinkedHashMap) mProductsMap.get(sProdModel);
            if ((mapProdSwRel != null) && mapProdSwRel.containsKey(sSwRelease)) {
                iLocation = (int) mapProdSwRel.get(sSwRelease);
                return iLocation;
            }
        }
        return -1;
    }

    /**
     * Returns the model names in the order they were first seen; the list is empty if the map is
     * not loaded.
     */
    public List<String> getModelList() {
        final List listModel = new ArrayList();
        if (mProductsMap != null) {
            final Iterator it = mProductsMap.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry m = (Map.Entry) it.next();
                listModel.add(m.getKey());
            }
        }
        return listModel;
    }

    /**
     * Returns the releases of one model in load order; the list is empty for an unknown model.
     */
    public List<String> getSwReleaseList(String sProdModel) {
        final List listSwRel = new ArrayList();
        if (mProductsMap != null) {
            final Map mapProdSwRel = (LinkedHashMap) mProductsMap.get(sProdModel);
            if (mapProdSwRel != null) {
                final Iterator it = mapProdSwRel.entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry m = (Map.Entry) it.next();
                    listSwRel.add(m.getKey());
                }
            }

        }
        return listSwRel;
    }

    /**
     * Scans the repository for folders whose names contain the model as a substring and that hold
     * at least one file with ".xml" in its name. Each such folder whose release, the second "_"
     * piece, is not yet in the map is registered under the folder name. Failures are printed and
     * the scan continues.
     */
    public void checkDeviceInConfigRepository(String model) {
        final File folder = new File(CONFIG_REPOSITORY_PATH);
        final List<String> listModel = new ArrayList<>();
        final Map mapProdSwRel = (LinkedHashMap) mProductsMap.get(model);
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) { // is a folder?
                if (!fileEntry.getName().contains(model)) { // is model name?
                    continue;
                }
                final File infoFolder = new File(fileEntry.getAbsolutePath());
                boolean checkXMLfile = false;
                for (final File fileEntryItem : infoFolder.listFiles()) {
                    if (fileEntryItem.isFile() && fileEntryItem.getName().contains(".xml")) {
                        checkXMLfile = true;
                        break;
                    }
                }
                if (checkXMLfile) {
                    final String swRelease = fileEntry.getName().split("_")[1];

                    if (mapProdSwRel == null || mapProdSwRel.get(swRelease) == null) {
                        try {
                            addNewProductIntoJson(fileEntry.getName());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverse lookup from a position to {model, release}; returns null when no entry has that
     * position.
     */
    public String[] getModelAndSwRelease(int index) {
        String[] modelAndRelease = null;
        if (mProductsMap != null) {
            final Iterator it = mProductsMap.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry m = (Map.Entry) it.next();
                final Map mapProdSwRel = (LinkedHashMap) mProductsMap.get(m.getKey());
                final Iterator it2 = mapProdSwRel.entrySet().iterator();
                while (it2.hasNext()) {
                    final Map.Entry m2 = (Map.Entry) it2.next();
                    if ((int) m2.getValue() == index) {
                        modelAndRelease = new String[2];
                        modelAndRelease[0] = (String) m.getKey();
                        modelAndRelease[1] = (String) m2.getKey();
                        // The break leaves only the release loop; the model loop still runs to the
                        // end.
                        break;
                    }
                }
            }

        }
        return modelAndRelease;
    }

    /**
     * Removes each listed product from the user list file. Its folder is deleted only when the
     * bundled list does not also contain that name. If anything was removed, the map is rebuilt
     * from both files, which renumbers every position.
     */
    public void removeUserProductInJson(List<String> productNames) throws Exception {
        //scan to get file content
        try (Scanner sc = new Scanner(new File(USER_PRODUCT_JSON_FILE_PATH))) {
            StringBuilder buffer = new StringBuilder();
            while (sc.hasNextLine()) {
                buffer = buffer.append(sc.nextLine()).append(System.lineSeparator());
            }
            String fileContents = buffer.toString();
            sc.close();
            boolean isRemove = false;
            JSONParser parser = new JSONParser();
            JSONArray productJSONArray = (JSONArray) parser.parse(new FileReader(PRODUCT_JSON_FILE_PATH));

            for (String productName : productNames) {
                // If text contains the product, we will remove it.
                if (fileContents.contains("\"" + productName + "\"")) {
                    isRemove = true;
                    // Three patterns match the three places an entry can sit, all assuming the
                    // two-space indent that addNewProductIntoJson writes. These first lines remove
                    // a later entry together with the comma before it: [,   "A_1",,   "B_2", ]
                    // loses B_2 and becomes [,   "A_1", ].
                    fileContents = fileContents.replaceAll(",\r\n" + "  " + "\"" + productName + "\"", "");
                    fileContents = fileContents.replaceAll(",\r" + "  " + "\"" + productName + "\"", "");
                    fileContents = fileContents.replaceAll(",\n" + "  " + "\"" + productName + "\"", "");

                    // These lines remove a first entry that is followed by others, together with
                    // the comma after it: removing A_1 from the same example leaves [,   "B_2", ].
                    fileContents = fileContents.replaceAll("\r\n" + "  " + "\"" + productName + "\"" + ",", "");
                    fileContents = fileContents.replaceAll("\r" + "  " + "\"" + productName + "\"" + ",", "");
                    fileContents = fileContents.replaceAll("\n" + "  " + "\"" + productName + "\"" + ",", "");

                    // These lines remove an entry that is the only one in the list.
                    fileContents = fileContents.replaceAll("\r\n" + "  " + "\"" + productName + "\"", "");
                    fileContents = fileContents.replaceAll("\r" + "  " + "\"" + productName + "\"", "");
                    fileContents = fileContents.replaceAll("\n" + "  " + "\"" + productName + "\"", "");
                    if (!productJSONArray.contains(productName)) {
                        String filePath = AppDataProps.get().getAppDataPath()
                                + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/"
                                        + productName);
                        FileUtils.delDir(filePath);
                    }
                }
            }

            if (isRemove) {
                FileWriter writer = new FileWriter(USER_PRODUCT_JSON_FILE_PATH);
                writer.append(fileContents);
                writer.flush();
                writer.close();
                //reload product info
                mProductsMap = null;
                iLocation = 0;
                loadProductInfo(PRODUCT_JSON_FILE_PATH);
                loadProductInfo(USER_PRODUCT_JSON_FILE_PATH);
            }
        }
    }

    /**
     * Lets the user pick an XML file and imports it. Returns the new product name, or "" on cancel
     * or on failure; a failure is also logged and shown in an error dialog.
     */
    public String addUserProductByDialog() {
        final JFileChooser chooser = new JFileChooser();
        final FileNameExtensionFilter xmlfilter = new FileNameExtensionFilter(
                "xml files (*.xml)", "xml");
        chooser.setFileFilter(xmlfilter);

        final int status = chooser.showOpenDialog(null);
        if (status == JFileChooser.APPROVE_OPTION) {
            final File file = chooser.getSelectedFile();
            if (file == null) {
                return "";
            }
            final String filePath = chooser.getSelectedFile().getAbsolutePath();
            String selectedName = "";
            try {
                selectedName = generateNewProductInJsonFile(filePath);
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(JSONSelectionDialog.class.getName()).
                        log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), LRes.getString("HOME_PAGE_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
            }
            return selectedName;
        } else {
            return "";
        }
    }

    /**
     * Opens the bundled list, builds the singleton and looks up one product's position; the result
     * is not used.
     */
    public static void main(String[] args) {
        try (BufferedReader br = new BufferedReader(new FileReader(PRODUCT_JSON_FILE_PATH))) {
            JSonProductParameter Pjson = JSonProductParameter.getInstance();
            Pjson.getLocation("BC9x80-BT-BASE-CHARGER", "610054933");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
