/*
 * Locates the application's data folder. One lazily built instance reads
 * resource/appdata.properties under the working directory once. getAppDataPath takes the
 * AppDataPath entry from it, falls back to a fixed folder under the AppData environment variable,
 * and canonicalises the result. setAppDataPath changes only the loaded properties.
 */
package com.belnozo.model.resource;

import com.belnozo.utilities.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppDataProps {

    private Properties mProp = null;
    private String mConfigFileName = System.getProperty("user.dir") + TextUtils.addSeparator("/resource/appdata.properties");
    private String defaultAppDataPath = System.getenv("AppData") + File.separator + "Datalogic" + File.separator + "Aladdin";
    private static AppDataProps singleton;
    protected static Logger log = LogManager.getLogger(AppDataProps.class.getName());

    /**
     * A missing file is not an error: mProp stays empty, so every lookup uses its default. Read
     * failures are printed and the object is still built.
     */
    private AppDataProps() {
        File configFile = null;
        boolean isExisted = false;
        try {
            configFile = new File(mConfigFileName);
            FileInputStream fis = null;
            mProp = new Properties();
            isExisted = configFile.exists();
            if (isExisted) {
                fis = new FileInputStream(configFile);
                this.mProp.load(fis);
                fis.close();
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, so the file is
     * read once per run.
     */
    public static AppDataProps get() {
        if (singleton == null) {
            singleton = new AppDataProps();
        }
        return singleton;
    }

    public String getAppDataPath() {
        String value = this.mProp.getProperty("AppDataPath", defaultAppDataPath);
        // The literal value default maps to the same fallback folder. Canonicalising resolves
        // relative parts such as .. against the working directory; if it fails, the raw value is
        // returned.
        if (value.contentEquals("default")) {
            value = System.getenv("AppData") + File.separator + "Datalogic" + File.separator + "Aladdin";
        }
        try {
            value = new File(value).getCanonicalPath();
        } catch (Exception ex) {
            log.debug(ex);
        }
        return value;
    }

    public void setAppDataPath(String sValue) {
        this.mProp.setProperty("AppDataPath", sValue);
    }
}
