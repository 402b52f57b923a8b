/*
 * Checks a server for a newer installer and newer resource packages, downloads them on background
 * threads, and publishes progress to an updater page. startSearchingFile first fetches
 * version.properties into the app-data temp folder and compares it with the copy in the resource
 * folder. It then fetches XML md5 lists to build the maps of files to download.
 * downloadInstallerFromServer and downloadPackagesFromServer consume those maps, and
 * installInstaller runs the downloaded setup file. Every status change goes through
 * fireChangeToUpdaterPage, which stores the kind of change in the static currentChange field and
 * fires one property event that the page reacts to.
 */
package com.belnozo.controller.upgrade;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.VersionProps;
import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.belnozo.view.windows.SystemTrayIcon;
import com.jgoodies.binding.beans.Model;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A single shared instance obtained from getInstance; the public status, map and size fields are
 * read directly by the updater page after each UPDATER_CHANGED event.
 */
public class ResourceUpdater extends Model {
	
	
	// INSTANCE
	private static ResourceUpdater mInstance = null;

	// FILES
	private static final String mVersionFileName = "version.properties";
	private static final String mPropertiesFileName = "application.properties";

	// SYSTEM TRAY ICON
	public final SystemTrayIcon systemTrayIcon = new SystemTrayIcon();

	// CHANGING STATUS
	public static final String UPDATER_CHANGED = "UPDATER_CHANGED";
	/**
	 * Static and overwritten by every fireChangeToUpdaterPage call, so a listener must read it
	 * when handling the event to tell an installer change from a package change.
	 */
	public static String currentChange = "UPDATER_INSTALLER_CHANGED";
	public static final String UPDATER_INSTALLER_CHANGED = "UPDATER_INSTALLER_CHANGED";
	public static final String UPDATER_PACKAGES_CHANGED = "UPDATER_PACKAGES_CHANGED";
	// installer and packages status values
	public static final String CHECKING_ON_SERVER = "CHECKING_ON_SERVER";
	public static final String READY_TO_DOWNLOAD = "READY_TO_DOWNLOAD";
	public static final String DOWNLOADING_FROM_SERVER = "DOWNLOADING_FROM_SERVER";
	public static final String DOWNLOAD_DONE = "DOWNLOAD_DONE";
	public static final String READY_TO_INSTALL = "READY_TO_INSTALL";
	public static final String UP_TO_DATE = "UP_TO_DATE";
	/**
	 * Each status moves through CHECKING_ON_SERVER, then READY_TO_DOWNLOAD, READY_TO_INSTALL or
	 * UP_TO_DATE, set by the check and the download threads.
	 */
	public String statusInstaller = CHECKING_ON_SERVER;
	public String statusPackages = CHECKING_ON_SERVER;
	public boolean sortFileToUpdatePackages = true;

	// result of comparing the server properties file with the local one
	public boolean statusUpdateProperties = false;
	/**
	 * Cleared at the start of the check thread so later startSearchingFile calls do nothing;
	 * nothing in this class sets it back to true.
	 */
	public boolean startToCheckUpdate = true;
	// find the file which will update
	private HashMap<String, Vector> fileToUpdateInstaller = null;
	// find the file which will update
	public HashMap<String, Vector> fileToUpdatePackages = null;
	public HashMap<String, Vector> fileToUpdateGeneralPackages = null;
	public HashMap<String, Vector> fileToUpdateFirmwares = null;
	public HashMap<String, String> fileToCheckFirmwares = null;
	public HashMap<String, Vector> fileToUpdateHomeImages = null;
	/**
	 * Never assigned in this class; downloadPackagesFromServer requires it to be set by other code
	 * before it runs.
	 */
	public LinkedHashMap<String, Vector> downloadingPackages = null;
	public HashMap<String, Vector> downloadDonePackages = null;
	// install package size
	public long packageTotalSize = 1;
	public long packageTotalSizeDownloaded = 0;
	public long installerTotalSize = 1;
	public long installerTotalSizeDownloaded = 0;
	/**
	 * Set to the server's installer version whenever the installer check finds both version files.
	 */
	public String serverVersion = "";

	// INSTANCE
	public static ResourceUpdater getInstance() {
		if (mInstance == null) {
			mInstance = new ResourceUpdater();

		}
		return mInstance;
	}

	private ResourceUpdater() {
	}

	// getter method
	public boolean getStatusUpdateProperties() {
		return statusUpdateProperties;
	}

	/**
	 * Runs the setup file that downloadInstallerFromServer fetched, after the user confirms. It
	 * depends on the server version.properties that startSearchingFile left in the temp folder,
	 * which names that file.
	 */
	public void installInstaller() {
		try {
			String path = AppDataProps.get().getAppDataPath()
					+ File.separator + "temp";
			VersionProps serverVerProp = new VersionProps(path
					+ File.separator + mVersionFileName);
			String remoteFileName = serverVerProp.getInstallFileName();
			remoteFileName = remoteFileName.trim();
			// The server name may carry a "*.*" wildcard suffix, which is stripped so the name
			// matches the file saved in temp.
			remoteFileName = remoteFileName.replace("*.*", "");
			
			File tempDir = new File(path).getCanonicalFile();
			File fileNewSetup = new File(path + File.separator + remoteFileName).getCanonicalFile();
			// Only a file that resolves inside the temp folder is run, and the folder itself is
			// excluded; an existing file is also required. If no such file is found, the method
			// returns with no dialog.
			if (fileNewSetup.toPath().startsWith(tempDir.toPath())
					&& !fileNewSetup.equals(tempDir)
					&& fileNewSetup.exists()) {
			
				String titleReadyInstallBox = "";
				String textReadyInstallBox = LRes.getString("INSTALL_NEW_APPLICATION");
				int selectionReadyInstallBox = JOptionPane.showConfirmDialog(null,textReadyInstallBox, 
						titleReadyInstallBox, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
				
				if ( selectionReadyInstallBox == JOptionPane.YES_OPTION) {
					install(fileNewSetup);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// install new version
	private void install(File exeFile) throws IOException {

		String abs = exeFile.getAbsolutePath();
		Runtime.getRuntime().exec(new String[] { "cmd", "/c", abs });
		System.exit(0);

	}

	/**
	 * Starts one background check; each flag selects a part. The properties part downloads
	 * application.properties and compares its MD5 with the local copy. The installer part sets
	 * statusInstaller and fileToUpdateInstaller. The package part sets statusPackages and the
	 * package, firmware and home-image maps. The installer and package parts both need
	 * version.properties to have been downloaded.
	 */
	public void startSearchingFile(boolean checkProperties,
			boolean checkInstaller, boolean checkPackages) {
		if (startToCheckUpdate) {
			Runnable runnableUpdate = () -> {
				try {
					// Cleared on the worker thread, so two calls made in quick succession can both
					// pass the check above.
					startToCheckUpdate = false;
					// temp file path
					String path = AppDataProps.get().getAppDataPath() + File.separator + "temp";
					String pathResource = AppDataProps.get().getAppDataPath()+ File.separator + "resource";
					// new HttpFileDownloader
					HttpFileDownloader downloader = new HttpFileDownloader();
					// If checkProperties, download properties file
					if (checkProperties) {
						// Cleared first so a failed download leaves it false rather than holding
						// an older result.
						statusUpdateProperties = false;
						String downloadFileName = "RefreshEdition/repository/" + mPropertiesFileName;
						String saveFileName = path + File.separator + mPropertiesFileName;
						downloader.downloadFileFromeServer(downloadFileName, saveFileName);
						// compare MD5 of the downloaded file and the local one
						statusUpdateProperties = downloader
								.testMD5ForTwoFile(saveFileName, pathResource
										+ File.separator + mPropertiesFileName);
					}
					// download version properties file
					String downloadFileName = ARes.getString("updateFolder")+ "/repository/" + mVersionFileName;
					String saveFileName = path + File.separator + mVersionFileName;
					downloader.downloadFileFromeServer(downloadFileName, saveFileName);
					VersionProps serverVerProp = null;
					VersionProps localVerProp = null;
					File verFile = new File(path + File.separator + mVersionFileName);
					
					
					// If the server version file is absent, both props stay null and the installer
					// and package checks below change nothing.
					if (verFile.exists()) {
						// get version.properties on the server
						serverVerProp = new VersionProps(path + File.separator + mVersionFileName);
						// Defaults the local props to the server ones; it is replaced below by the
						// resource copy.
						localVerProp = serverVerProp;
						// get version.properties on local
						if (new File(AppDataProps.get().getAppDataPath()+ File.separator + "resource"+ File.separator
								+ mVersionFileName).exists()) {
							localVerProp = new VersionProps(AppDataProps
									.get().getAppDataPath()
									+ File.separator
									+ "resource"
									+ File.separator + mVersionFileName);
						}
						// copy version.properties on the server to local
						else {
							// On first run there is no local copy, so the server file becomes the
							// local one. The two versions then compare equal and both parts report
							// UP_TO_DATE.
							Files.copy(
									new File(path + File.separator
											+ mVersionFileName).toPath(),
									new File(AppDataProps.get().getAppDataPath()
											+ File.separator + "resource"
											+ File.separator + mVersionFileName)
													.toPath());
							localVerProp = new VersionProps(AppDataProps
									.get().getAppDataPath()
									+ File.separator
									+ "resource"
									+ File.separator
									+ mVersionFileName);

						}
					}

					/* ---------------------------------------- installer ---------------------------------------- */
					// check installer
					if (checkInstaller) {

						statusInstaller = CHECKING_ON_SERVER;
						fileToUpdateInstaller = null;
						// When either props object is null, statusInstaller stays
						// CHECKING_ON_SERVER and no event is fired.
						if (serverVerProp != null && localVerProp!=null) {
							String remoteVer = serverVerProp.getInstallVersion();
							serverVersion = remoteVer;
							String localVer = localVerProp.getInstallVersion();
							// If the version on the server is higher than local
							// then prepare to install new version
							if (checkNewerVersion(localVer, remoteVer)) {
								String remoteFilePath = serverVerProp.getInstallFilePath();
								String remoteFileName = serverVerProp.getInstallFileName();
								remoteFileName = remoteFileName.trim();
								remoteFileName = remoteFileName.replace("*.*", "");
								// An empty server path skips the download and fires no event, so
								// the status stays CHECKING_ON_SERVER.
								if (!remoteFilePath.isEmpty()) {
									// download the latest md5 list file
									// to determine which files will update
									downloadFileName = "RefreshEdition/repository/md5CheckInstaller.xml";
									saveFileName = path + File.separator + "md5CheckInstaller.xml";
									downloader.downloadFileFromeServer(downloadFileName, saveFileName);

									// read md5 list file content, to get
									// all files file list
									byte[] encodedMd5PackageList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator
											+ "temp" + File.separator
											+ "md5CheckInstaller.xml"));
									String installerFileList = new String(
											encodedMd5PackageList, StandardCharsets.UTF_8);
									StringBuffer sbCheckInstaller = new StringBuffer();
									sbCheckInstaller.append(installerFileList);
									
									// A non-empty result means installer files differ from the
									// server list and must be downloaded. An empty or null result
									// means the setup is already in temp and can be installed.
									fileToUpdateInstaller = downloader.checkServerFileListNew(null, remoteFilePath, path, true, sbCheckInstaller, false);
									if (fileToUpdateInstaller != null
											&& fileToUpdateInstaller.size() > 0) {
										statusInstaller = READY_TO_DOWNLOAD;
									} else {
										statusInstaller = READY_TO_INSTALL;
									}
									
									fireChangeToUpdaterPage(UPDATER_INSTALLER_CHANGED);
									
									// if updater page have not been opened
									// show confirm dialog
									if (HomePage.pageUpdater == null) {
										String title = "";
										String text = LRes.getString("DOWNLOAD_NEW_APPLICATION");
										int selection = JOptionPane.showConfirmDialog(null,text,title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
										if (selection == JOptionPane.YES_OPTION) {
											HomePage.openPackagesUpdaterPage();
										}
									}
								}
							}
							// if no need to update installer
							else {
								
								statusInstaller = UP_TO_DATE;
								fireChangeToUpdaterPage(UPDATER_INSTALLER_CHANGED);

							}
						}
					}
					/*
					 * ----------------------------------------
					 * check packages ----------------------------------------
					 */
					if (checkPackages) {
						// All package maps and progress counters are reset before the check. This
						// keeps a second run from mixing with the first and from carrying over an
						// old percentage.
						statusPackages = CHECKING_ON_SERVER;
						fileToUpdatePackages = null;
						fileToUpdateGeneralPackages = null;
						packageTotalSize = 1;
						packageTotalSizeDownloaded = 0;
						totalPackageSizeToBeChecked = 0;
						pecentPackageChecked = 0;
						numSizeCheckedPrevious = 0;
						numSizeCheckedCurrent = 0;
						
						if (serverVerProp != null && localVerProp!=null) {
							// compare the resource version on the server
							// with the local one
							String remoteResourceVer = serverVerProp
									.getResourceVersion();
							String localResourceVer = localVerProp
									.getResourceVersion();
							if (checkNewerVersion(localResourceVer, remoteResourceVer)) {
								String remoteFilePath = serverVerProp
										.getResourceFilePath();
								String remoteFileName = serverVerProp
										.getResourceFileName();
								remoteFileName = remoteFileName.trim();
								remoteFileName = remoteFileName.replace("*.*","");
								// As with the installer, an empty resource path ends the check
								// without an event, leaving statusPackages at CHECKING_ON_SERVER.
								if (!remoteFilePath.isEmpty()) {
									// download the latest md5 list files
									// to determine which files will update
									downloadFileName = "RefreshEdition/repository/md5CheckAssets.xml";
									saveFileName = path + File.separator+ "md5CheckAssets.xml";
									downloader.downloadFileFromeServer(downloadFileName, saveFileName);
									// read md5 list file content, to get
									// all files file list
									byte[] encodedMd5AssetList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator+ "temp" + File.separator+ "md5CheckAssets.xml"));
									String assetFileList = new String(encodedMd5AssetList, StandardCharsets.UTF_8);
									StringBuffer sbCheckAsset = new StringBuffer();
									sbCheckAsset.append(assetFileList);
									
									//Check the file ZipFile.xml  
									downloadFileName = "RefreshEdition/repository/md5ZipFile.xml";
									saveFileName = path + File.separator+ "md5ZipFile.xml";
									downloader.downloadFileFromeServer(downloadFileName, saveFileName);
									byte[] encodedMd5ZipFileList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator+ "temp" + File.separator+ "md5ZipFile.xml"));
									String zipFileList = new String(encodedMd5ZipFileList, StandardCharsets.UTF_8);
									
									
									
									//Check packages
									downloadFileName = "RefreshEdition/repository/md5CheckPackage.xml";
									saveFileName = path + File.separator+ "md5CheckPackage.xml";
									downloader.downloadFileFromeServer(downloadFileName, saveFileName);
									byte[] encodedMd5PackageList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator+ "temp" + File.separator+ "md5CheckPackage.xml"));
									String packageFileList = new String(encodedMd5PackageList, StandardCharsets.UTF_8);
									StringBuffer sbCheckPackage = new StringBuffer();
									sbCheckPackage.append(packageFileList);
									
									//Check the file zipFirmware.xml  
									downloadFileName = "RefreshEdition/repository/md5ZipFirmware.xml";
									saveFileName = path + File.separator+ "md5ZipFirmware.xml";
									downloader.downloadFileFromeServer(downloadFileName, saveFileName);
									byte[] encodedMd5ZipFirmwareList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator+ "temp" + File.separator+ "md5ZipFirmware.xml"));
									String zipFirmwareList = new String(encodedMd5ZipFirmwareList, StandardCharsets.UTF_8);
									
									//Check firmware.xml
									downloadFileName = "RefreshEdition/repository/md5CheckFirmware.xml";
									saveFileName = path + File.separator+ "md5CheckFirmware.xml";
									downloader.downloadFileFromeServer(downloadFileName, saveFileName);
									byte[] encodedMd5FirmwareList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator+ "temp" + File.separator+ "md5CheckFirmware.xml"));
									String packageFirmwareList = new String(encodedMd5FirmwareList, StandardCharsets.UTF_8);
									StringBuffer sbCheckFirmware = new StringBuffer();
									sbCheckFirmware.append(packageFirmwareList);
									
									
									//compute total size to be checked, for progress
									totalPackageSizeToBeChecked = downloader.totalSizeDownload(sbCheckAsset, sbCheckPackage, zipFileList, sbCheckFirmware, zipFirmwareList); 
									
									
									String mServerFolderCheckAsset = "RefreshEdition/repository/assets";
									// check Home image
									this.fileToUpdateHomeImages  = downloader.checkServerFileListNew(null, mServerFolderCheckAsset, AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets"),  true, sbCheckAsset, true);
									
									String mServerFolderCheckPackage = "RefreshEdition/repository/data";
									HashMap<String, Vector> fileToUpdatePackagesTemp = downloader.checkServerFileListNew(null, mServerFolderCheckPackage, AppDataProps.get().getAppDataPath() 
																										   + TextUtils.addSeparator("/datalogic-aladdin/assets/data"),  true, sbCheckPackage, true);
									// The differing package files are matched against the zip
									// list; element 0 becomes fileToUpdatePackages and element 1
									// fileToUpdateGeneralPackages.
									List<HashMap<String, Vector>> fileToUpdateList = downloader.getReplacementZipFilesNew(null, zipFileList, fileToUpdatePackagesTemp, true); 
									this.fileToUpdatePackages = fileToUpdateList.get(0);
									this.fileToUpdateGeneralPackages = fileToUpdateList.get(1);

									
									String mServerFolderCheckFirmware = "RefreshEdition/repository/FirmwareFile";
									HashMap<String, Vector> fileToUpdateFirmwaresTemp = downloader.checkServerFileListNew(null, mServerFolderCheckFirmware, AppDataProps.get().getAppDataPath() 
											   + TextUtils.addSeparator("/datalogic-aladdin/assets/data"),  true, sbCheckFirmware, true);
									// Keeps the firmware list read from the md5 file, separate
									// from the maps of firmware files that need downloading.
									fileToCheckFirmwares = downloader.getFirmwareList(sbCheckFirmware);
									List<HashMap<String, Vector>> fileToUpdateFirmwareList = downloader.getReplacementZipFilesNew(null, zipFirmwareList, fileToUpdateFirmwaresTemp, true); 
									this.fileToUpdateFirmwares = fileToUpdateFirmwareList.get(0);
																	
									
									// Either packages or firmware needing a download makes the
									// whole package part READY_TO_DOWNLOAD.
									if ((fileToUpdatePackages != null && fileToUpdatePackages.size() > 0) ||
										(fileToUpdateFirmwares != null && fileToUpdateFirmwares.size() > 0)) {
										statusPackages = READY_TO_DOWNLOAD;
										fireChangeToUpdaterPage(UPDATER_PACKAGES_CHANGED);
										
										// if updater page have not been opened
										// show confirm dialog
										if (HomePage.pageUpdater == null) {
											String title = "";
											String text = LRes.getString("DOWNLOAD_NEW_PACKAGES");
											int selection = JOptionPane.showConfirmDialog(null,text,title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
											if ( selection == JOptionPane.YES_OPTION) {
												HomePage.openPackagesUpdaterPage();
											}
										}
									}
									else {
										statusPackages = UP_TO_DATE;
										// Nothing needs downloading, so the local props take the
										// server resource version and the two versions compare
										// equal afterwards.
										localVerProp.setResourceVersion(remoteResourceVer);
										fireChangeToUpdaterPage(UPDATER_PACKAGES_CHANGED);
									}

								}
							} else {
								statusPackages = UP_TO_DATE;
								fireChangeToUpdaterPage(UPDATER_PACKAGES_CHANGED);
							}

						}
					}
				} catch (Exception ex) {

					// Any failure in the check thread, such as a failed download or file read, is
					// treated as a lost connection through the public internetConnection flag.
					ex.printStackTrace();
					
					internetConnection = false;

				}
			};
			Thread threadUpdate = new Thread(runnableUpdate);
			threadUpdate.start();


		}
	}

	// fire change to updaterPage
	private void fireChangeToUpdaterPage(String currentChangeStatus){
		
		currentChange = currentChangeStatus;
		try {

			// if updater page has been opened
			// update info on that page
			if (HomePage.pageUpdater != null) {
				// Old and new values are both null; listeners take the details from currentChange
				// and the public status fields, not from the event.
				firePropertyChange(UPDATER_CHANGED, null, null);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Downloads the files found by the installer check on a new thread. It expects
	 * fileToUpdateInstaller to have been set by startSearchingFile. On success the status becomes
	 * READY_TO_INSTALL so installInstaller can run the setup.
	 */
	public void downloadInstallerFromServer(){
		Runnable runnableUpdate = () -> {
			try {
				HttpFileDownloader downloader = new HttpFileDownloader();
				downloader.changeFileToUpdate(fileToUpdateInstaller);
				boolean bRes = downloader.downloadServerFileList(null, systemTrayIcon, true, false);
					// if has been download
					if(bRes) {
						statusInstaller = READY_TO_INSTALL;
						fireChangeToUpdaterPage(UPDATER_INSTALLER_CHANGED);
					}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		Thread threadUpdate = new Thread(runnableUpdate);
		threadUpdate.start();
	
	}
	
	/**
	 * Downloads package files on a new thread. Home images go first, then general packages, then
	 * downloadingPackages, all in one ordered map. If a key appears twice, the later value wins
	 * but the key keeps its first position. If any of the three maps is still null, the loop
	 * throws and the error is only printed.
	 */
	public void downloadPackagesFromServer(){
		Runnable runnableUpdate = () -> {
			try {
				downloadDonePackages = new HashMap<String, Vector>();
				HttpFileDownloader downloader = new HttpFileDownloader();
				LinkedHashMap<String, Vector> totalPackages = new LinkedHashMap<String, Vector>();
				for (Map.Entry<String, Vector> entry : fileToUpdateHomeImages.entrySet()) {
				  String key = entry.getKey();
				  Vector value = entry.getValue();
				  totalPackages.put(key, value);
										
				}
				for (Map.Entry<String, Vector> entry : fileToUpdateGeneralPackages.entrySet()) {
					  String key = entry.getKey();
					  Vector value = entry.getValue();
					  totalPackages.put(key, value);
											
				}
				
				for (Map.Entry<String, Vector> entry : downloadingPackages.entrySet()) {
					  String key = entry.getKey();
					  Vector value = entry.getValue();
					  totalPackages.put(key, value);
											
				}
				
				downloader.changeFileToUpdate(totalPackages);
				// The boolean flags are the reverse of those used for the installer download,
				// telling the downloader this list holds packages.
				boolean bRes = downloader.downloadServerFileList(null, systemTrayIcon, false, true);
				// if has been download
				if(bRes) {
					statusPackages = DOWNLOAD_DONE;
					fireChangeToUpdaterPage(UPDATER_PACKAGES_CHANGED);
				}
				
	} catch (Exception e) {
				e.printStackTrace();
			}
		};
		Thread threadUpdate = new Thread(runnableUpdate);
		threadUpdate.start();
	}

	/**
	 * Progress callback for the package download. It stores both totals so the page can show
	 * downloaded against total bytes, then notifies the page.
	 */
	public void responseForUpdateDonePackages(long totalSize, long totalSizeDownloaded) {
		
		packageTotalSize = totalSize;
		packageTotalSizeDownloaded = totalSizeDownloaded;
		fireChangeToUpdaterPage(UPDATER_PACKAGES_CHANGED);

	}
	
	/**
	 * Installer counterpart of responseForUpdateDonePackages; it updates the installer totals and
	 * fires an installer change.
	 */
	public void responseForDownloadDoneInstaller(long totalSize, long totalSizeDownloaded) {
		
		installerTotalSize = totalSize;
		installerTotalSizeDownloaded = totalSizeDownloaded;
		fireChangeToUpdaterPage(UPDATER_INSTALLER_CHANGED);

	}
	
	/**
	 * Set by startSearchingFile from the md5 lists and used as the denominator of
	 * pecentPackageChecked.
	 */
	private int totalPackageSizeToBeChecked = 0;
	public int pecentPackageChecked = 0;
	private int pecentPackageCheckedPrevious = 0;
	/**
	 * Running total of the files in lists already fully checked, so each new list's count is added
	 * on top of the earlier lists.
	 */
	private int numSizeCheckedPrevious = 0;
	private int numSizeCheckedCurrent = 0;
	/**
	 * Set to false by a failed check; nothing in this class sets it back to true.
	 */
	public boolean internetConnection = true;
	public static boolean stopInstallerDownload = false;
	public static boolean stopPackagesDownload = false;
	
	
	/**
	 * Response method on checking packages
	 * @param nCheck
	 *            the number of files checked in the current list
	 * @param nCheckTotal
	 *            the total number of files in the current list
	 */
	public void responseForUpdateCheckFile(int nCheck, int nCheckTotal) {

		// Example: 200 files to check in all and 100 done in earlier lists; nCheck 50 gives (50 +
		// 100) * 100 / 200 = 75.
		numSizeCheckedCurrent = nCheck;
		pecentPackageChecked = (numSizeCheckedCurrent + numSizeCheckedPrevious) * 100 / totalPackageSizeToBeChecked;
		// When a list finishes, its full count moves into the previous total, so the next list's
		// counts start above it.
		if (nCheck == nCheckTotal)
			numSizeCheckedPrevious = numSizeCheckedPrevious + nCheckTotal;

		// fire change only when the percent increases
		if (pecentPackageCheckedPrevious < pecentPackageChecked)
			fireChangeToUpdaterPage(UPDATER_PACKAGES_CHANGED);
		
		pecentPackageCheckedPrevious = pecentPackageChecked;

	}

	/**
	 * after downloading new configuration properties, copy it to local
	 */
	public void coypApplicationProperties() {
		try {
			File oldFile = new File(AppDataProps.get().getAppDataPath() + File.separator+ "resource" + File.separator+ "application.properties");
			File newFile = new File(AppDataProps.get().getAppDataPath() + File.separator+ "temp" + File.separator+ "application.properties");
			Files.copy(newFile.toPath(), oldFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * check if there is a firmware on the server that is newer than the
	 * firmware on the device, and download it.
	 * 
	 * @param monitor
	 * @param sModel
	 * @param sSwRelease
	 * @return the firmware release to use
	 * @throws Exception
	 */
	public String checkProductFirmware(JmProgressMonitor monitor, String sModel, String sSwRelease) throws Exception {
		try {
			try {
				String sNewSwRelease = sSwRelease;
				// A release shorter than two characters has no merge number to split off, so it is
				// returned unchanged.
				if (sSwRelease.length() < 2) {
					return sNewSwRelease;
				}
				if (monitor != null)
					monitor.setCurrent(LRes.getString("DETECTING_NEW_PRODUCT_FIRMWARE"));
				// Get resource version path
				VersionProps prop = new VersionProps(
						AppDataProps.get().getAppDataPath() + File.separator
								+ "resource" + File.separator
								+ mVersionFileName);
				String resourceFilePath = prop.getResourceFilePath();
				resourceFilePath += "/ConfigRepository";
				HttpFileDownloader downloader = new HttpFileDownloader();
				String serverFileList = downloader.getServerFileList(monitor,
						resourceFilePath, "");
				// A null listing means nothing could be read from the server, and the device keeps
				// its current release.
				if (serverFileList == null) {
					return sNewSwRelease;
				}
				
				// For example, model "M" and release "AB07" give lookup "M_AB" and starting merge
				// "07".
				String sLookupFw = sModel + "_" + sSwRelease.substring(0, sSwRelease.length() - 2);
				String sLatestSwMerge = sSwRelease.substring(sSwRelease.length() - 2);
				StringReader reader = new StringReader(
						serverFileList.toString());
				SAXReader saxReader = new SAXReader();
				// do not resolve external entities from the server list
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = saxReader.read(reader);
				
				String baseDir = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/");

				for (Element fileElement : (List<Element>)(List<?>) doc.selectNodes("//fileSet//file")) {
					String name = fileElement.valueOf("@name");
					String md5 = fileElement.valueOf("@md5");
					String size = fileElement.valueOf("@size");
					
					// The match ignores case and uses the last occurrence in the name, so
					// "m_ab09.zip" matches the lookup "M_AB".
					int idxFound = name.toLowerCase().lastIndexOf(sLookupFw.toLowerCase());
					if (idxFound > -1) {

						// The two characters after the match are the candidate merge number; for
						// "M_AB09.zip" that is "09".
						String sNewSwMerge = name.substring( idxFound + sLookupFw.length(), 
                                                             idxFound + sLookupFw.length() + 2 );
						int iFoundRelNo = 0;
						int iLatestRelNo = 0;
						// A merge number that is not numeric counts as 0, so it only wins when the
						// current best is also 0 or not numeric.
						try { iFoundRelNo = Integer.parseInt( sNewSwMerge );
						} catch (Exception e1) { iFoundRelNo = 0; }
						try { iLatestRelNo =  Integer.parseInt( sLatestSwMerge );
						} catch (Exception e3) { iLatestRelNo = 0; }

						// Uses >=, so with equal numbers the later entry in the listing wins.
						// Raising sLatestSwMerge means later entries must be at least this high;
						// "09" replaces "07", giving "AB09".
						if ( iFoundRelNo >= iLatestRelNo )  {
							sNewSwRelease = sSwRelease.substring(0, sSwRelease.length() - 2) + sNewSwMerge; 
							sLatestSwMerge = sNewSwMerge;
						}
					}

				}

				// Builds the folder for the chosen release, for example
				// path/ConfigRepository/M_AB09, and the matching local folder under
				// ConfigRepository.
				resourceFilePath += "/";
				resourceFilePath += sModel;
				resourceFilePath += "_";
				resourceFilePath += sNewSwRelease;
				// Clears the list from the first listing before fetching the chosen release's
				// folder, so only that folder's files are checked.
				downloader.clearList();
				downloader.getServerFileList(monitor,
						resourceFilePath, "");
				baseDir = baseDir + sModel + "_" + sNewSwRelease;
				boolean bRes = downloader.checkServerFileList(monitor, baseDir,
						true);
				// A failed check falls back to the device's original release, not the one found on
				// the server.
				if (!bRes) {
					return sSwRelease;
				}
				bRes = downloader.downloadServerFileList(monitor);
				if (bRes) {
					return sNewSwRelease;
				}
				return sSwRelease;

			} catch (Exception ex) {
				ex.printStackTrace();

				// The error is printed and then rethrown, so the caller still sees the failure.
				throw ex;
			}

		} finally {
		}
	}
	
	
	/**
	 * check two different version 
	 * if version number of version2 is newer than version1 then return true; else return false
	 * 
	 * @param version1
	 * @param version2
	 * @return true if version2 is newer than version1
	 */
	public boolean checkNewerVersion(String version1, String version2){
		boolean newer = false;
		try {
			String[] arrayVersion1 = version1.split("\\.");
			String[] arrayVersion2 = version2.split("\\.");
			for (int i = 0; i < arrayVersion1.length; i++) {
				if ((Integer.valueOf(arrayVersion2[i])) > (Integer.valueOf(arrayVersion1[i]))) {
					newer = true;
					break;
				} else if ((Integer.valueOf(arrayVersion2[i])) < (Integer.valueOf(arrayVersion1[i]))) {
					newer = false;
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newer;
	}

}
