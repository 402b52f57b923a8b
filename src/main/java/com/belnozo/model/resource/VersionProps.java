package com.belnozo.model.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Manages a version properties resource file, whose full path is given at
 * construction.
 *
 */
public class VersionProps {
	private Properties mProp = null;

	private String resFullFileName = null;
	/**
	 * Static and separate from the ConfigProps map, and shared by all instances. A non-empty entry
	 * overrides the file.
	 */
	private static final Map<String, String> localValue = new HashMap<>();

	/**
	 * Creates a new instance and loads the given properties file
	 */
	public VersionProps(String _resFullFileName) {

		// If the file can't be opened, mProp stays null. getString's catch then makes each getter
		// return its ".key" default, such as ".GuiVersion".
		resFullFileName = _resFullFileName;
		FileInputStream fis = null;
		try {
			try {
				fis = new FileInputStream(resFullFileName);
				mProp = new Properties();
				mProp.load(fis);
				fis.close();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return;
			} finally {
			}
		} finally {
		}
	}

	public String getInstallVersion() {
		return getString("InstallVersion");
	}
	
	public String getInstallFilePath() {
		return getString("InstallFilePath");
	}
	
	public String getInstallFileName() {
		return getString("InstallFileName");
	}

	public String getGuiVersion() {
		return getString("GuiVersion");
	}
	
	public String getGuiFilePath() {
		return getString("GuiFilePath");
	}
	
	public String getGuiFileName() {
		return getString("GuiFileName");
	}

	public String getResourceVersion() {
		return getString("ResourceVersion");
	}
	
	public String getResourceFilePath() {
		return getString("ResourceFilePath");
	}
	
	public String getResourceFileName() {
		return getString("ResourceFileName");
	}
	
	/**
	 * Gets a String from the properties file and returns the value.
	 * 
	 * @param key
	 *            the key to search for in the properties file
	 * @return the string value if found, "." + key otherwise
	 */
	public String getString(String key) {
		return getString(key, "." + key);
	}

	/**
	 * Gets a string from the resource file and returns the value, or a default
	 * value if the key can't be found.
	 * 
	 * @param key
	 *            the key to search for
	 * @param _default
	 *            the value returned when the key is missing
	 * @return the value, or _default if not found in the resource file.
	 */
	private String getString(String key, String _default) {
		String text = null;
		try {
			text = localValue.get(key);
			// isEmpty also covers null, so the file is consulted when there is no entry.
			if (StringUtils.isEmpty(text)) {
				text = mProp.getProperty(key, _default);
			}
			return text.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return _default;
		}
	}
	
	public void setResourceVersion(String sValue) {
		// Unlike the ConfigProps setters, this writes the file at once.
		if (mProp == null) {
			mProp = new Properties();
		}
		mProp.setProperty("ResourceVersion", sValue);
		Save();
	}
	
	/**
	 * Save the properties data to the file given at construction
	 * 
	 * @return true if succeeds or false otherwise
	 */
	/*
	 * Salvataggio resource
	 */
	public boolean Save() {
		// Rewrites the whole file from mProp, replacing any changes made on disk since loading.
		try {
			try {
				File configFile = new File(resFullFileName);
				boolean isExisted = configFile.exists();
				if (!isExisted) {
					configFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(configFile);
				mProp.store(fos, "");
				fos.close();
				return true;
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return false;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return false;
			}
		} finally {
		}
	}

}
