/*
 * Shows a desktop window holding an embedded browser page that lists available application and
 * package updates, and lets the user download, stop, refresh or install them. openPage builds the
 * Swing frame and loads a local HTML page. When the load finishes, onFrameLoadFinised translates
 * labels, attaches click handlers to the page's controls and registers a listener on the
 * ResourceUpdater singleton. The click handlers and that listener read the updater's
 * statusPackages and statusInstaller strings, change them and the updater's download map, then
 * redraw the matching part of the page through updatePackagesGUI or updateInstallerGUI. The page
 * is changed by editing attributes, styles and table rows of the stored document element, and
 * closePage tears everything down and fires PACKAGE_UPDATER_CLOSED.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

/**
 * Extends the bindings Model so other code can listen for PACKAGE_UPDATER_CLOSED through its
 * property change support.
 */
public class PackageUpdaterPage extends Model{

    /**
     * Null until the Swing task queued by initializeComponents runs, and set back to null by
     * closePage; openPage uses null to decide whether to build a new window.
     */
    private JFrame mJFramePage = null;
    private JButton mJButtonClose = null;
    /**
     * Browser obtained from ChromiumEngine in initializeComponents; closePage closes it and clears
     * the reference.
     */
    private Browser mJxBrowser = null;
    private Document mJxDocument = null;
    /**
     * Root element captured on each new page load. Most page-update methods below read it without
     * a null check; the exceptions are clearPackageNode, addPackageNode,
     * addPackageNodeForDownloading and the packages downloading view.
     */
    private Element mJxDocElement = null;
    /**
     * Main frame of the browser, stored at load time; within this class it is only written.
     */
    public  Frame mJxFrame = null;
    
    /**
     * Shared ResourceUpdater singleton. Click handlers, the finally block of onFrameLoadFinised
     * and changePagePackagesInDownloadState reassign it through getInstance, and closePage needs
     * it set to remove the listener.
     */
    private ResourceUpdater updater = null;
    /**
     * Last package type read from a row's select while collecting checked rows. It starts as full
     * and is never reset between rows or clicks, so a row whose select reports no selected option
     * keeps the previous row's value.
     */
    private String currentSelectPackageType="full";
    
    /**
     * URL of the last page handled by onFrameLoadFinised; a LoadFinished for the same URL,
     * compared ignoring case, skips the page setup.
     */
    private String msURL = "";
    private String msPageTitle = "";
    /**
     * Listener that turns updater changes into page redraws; created in onFrameLoadFinised and
     * removed in closePage.
     */
    PropertyChangeListener listener_changed;
    /**
     * Property name fired with null old and new values after the window has been torn down.
     */
    public static final String PACKAGE_UPDATER_CLOSED = "PACKAGE_UPDATER_CLOSED";
    
    
    /**
     * Builds the window only while mJFramePage is null. A call after the frame exists does
     * nothing. The search for newer files starts here when none has run (automatic updates off).
     */
    public void openPage() {
        if(mJFramePage == null){
            initializeComponents();
            // The search starts right after the window build is queued and before the page has
            // loaded; the page later draws whatever status the search has reached by then.
            ResourceUpdater.getInstance().startSearchingFile(true, true, true);
        }
    }
    
    /**
     * Tears down in a fixed order. The updater listener goes first, so later updater events no
     * longer redraw this page. The browser is then closed, the frame hidden and disposed, a
     * garbage collection requested, and only then are listeners told through
     * PACKAGE_UPDATER_CLOSED. Requires updater and mJxBrowser to be set, which openPage and the
     * first page load do. Reached from both the footer button and the window's close box.
     */
    public void closePage() {
        updater.removePropertyChangeListener("UPDATER_CHANGED", listener_changed);
        listener_changed = null;
        
        mJxBrowser.close();
        mJxBrowser = null;
        
        if (mJFramePage != null) {
            mJFramePage.setVisible(false);
            mJFramePage.dispose();
            mJFramePage = null;
        }
        
        // Only a request to the JVM; a collection is not guaranteed to run.
        System.gc();
        
        firePropertyChange(PACKAGE_UPDATER_CLOSED, null, null);
    }
    
    /**
     * Brings the window forward on the event dispatch thread. The event queue runs its tasks in
     * order, and this task is queued after the frame-building task that openPage posts. So calling
     * showPage right after openPage finds mJFramePage set; it must not be called before openPage.
     */
    public void showPage() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                mJFramePage.toFront();
                mJFramePage.repaint();
            }
        });
    }
    
    
    
    /**
     * Acquires the browser, subscribes to its load events, queues the Swing window build and
     * starts loading the page. The load starts on the calling thread and may finish before the
     * queued Swing task runs, which is why onFrameLoadFinised checks mJFramePage for null.
     */
    private void initializeComponents(){
        // The browser is looked up by this class's name. A null result aborts with
        // NullPointerException before any window exists, and the exception leaves openPage before
        // the update search is started.
        mJxBrowser = ChromiumEngine.getInstance().getThirdBrowser(PackageUpdaterPage.class.getName());
        if(mJxBrowser == null){
            throw new NullPointerException("Secondary browser is null.");
        }
        
        // Subscribed before loadUrl below, so the page's first LoadFinished is not missed.
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));
        
        // Swing components are built on the event dispatch thread. invokeLater always queues, so
        // this block runs after this method has returned.
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new JPanel();
            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            mJButtonClose = new JButton();
            mJButtonClose.setText(LRes.getString("CLOSE_LABEL"));
            mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));
            
            jPanelFooter.setLayout(jPanel1Layout);
            // The leading container gap may stretch up to Short.MAX_VALUE, which keeps the close
            // button at the trailing edge as the frame widens.
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment
                    .TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap(697, Short.MAX_VALUE)
                    .addComponent(mJButtonClose)
                    .addContainerGap()));
            
            // -1 is GroupLayout.DEFAULT_SIZE and 32767 equals Short.MAX_VALUE, so the top gap
            // stretches and holds the button at the bottom of the footer.
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                    .addContainerGap(-1,32767)
                    .addGroup(jPanel1Layout.createParallelGroup().addComponent(mJButtonClose))
                    .addContainerGap());
            
            
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJFramePage = new JFrame();
            // The frame is shown but disabled at once; onFrameLoadFinised enables it when the page
            // has loaded, so the user cannot act on a blank window.
            mJFramePage.setVisible(true);
            mJFramePage.setEnabled(false);
            // The title depends only on whether the engine reports developer mode.
            if (ChromiumEngine.getInstance().IsDeveloperMode()) {
                mJFramePage.setTitle("Aladdin - Developer Mode");
            }else{
                mJFramePage.setTitle("Aladdin");
            }
            mJFramePage.setIconImage(JUtil.getLogo16());
            // The close box goes through closePage, so the listener, browser and frame are
            // released the same way as with the footer button.
            mJFramePage.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closePage();
                }
            });
            // 0 is WindowConstants.DO_NOTHING_ON_CLOSE, so Swing does not hide or dispose the
            // frame by itself and closing is left to the listener above.
            mJFramePage.setDefaultCloseOperation(0);
            mJFramePage.add(panelBody, BorderLayout.CENTER);
            mJFramePage.setSize(800, 700);
        });

        // The page is a local HTML file under the application data folder; relative image paths
        // such as image/sort_up.png, set later on the page, resolve against its location.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/packageUpdater/index.html");
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }
    
    /**
     * Writes localized text into each labelled element found by id. An id missing from the page is
     * skipped by ifPresent, and a null root makes the call a no-op. PU_CHECKING fills four ids and
     * PU_PACKAGES_UPDATER two, so changing one key changes all of them.
     */
    private void localizeGUI(Element docElement) {
        if (docElement == null)
            return;
        docElement.findElementById("id-pu-application-updater").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_PACKAGES_UPDATER")));
        docElement.findElementById("id-pu-checking-1").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_CHECKING")));
        docElement.findElementById("id-pu-completed-1").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_COMPLETED")));
        docElement.findElementById("id-pu-application-installer").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_APPLICATION_INSTALLER")));
        docElement.findElementById("id-pu-checking-2").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_CHECKING")));
        docElement.findElementById("id-pu-packages-updater").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_PACKAGES_UPDATER")));
        docElement.findElementById("id-pu-checking-3").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_CHECKING")));
        docElement.findElementById("id-pu-completed-2").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_COMPLETED")));
        docElement.findElementById("id-pu-package").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_PACKAGE")));
        docElement.findElementById("id-pu-type").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_TYPE")));
        docElement.findElementById("id-pu-update").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_UPDATE")));
        docElement.findElementById("id-pu-checking-4").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("PU_CHECKING")));
    }
    
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        closePage();
    }
    
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        
    }
    
    /**
     * Runs on each completed load. A new URL enables the frame, stores the main frame, document
     * and root element, localizes the page, attaches click handlers to the sort, update, installer
     * and select-all controls, and draws both status areas. A repeated URL skips all of that. Any
     * exception is printed and swallowed. The finally block registers a fresh updater listener on
     * every call, even after the early return.
     */
    private void onFrameLoadFinised(LoadFinished event) {
        try {
            String sURL = event.navigation().browser().url();
            if(msURL.equalsIgnoreCase(sURL)) {
                return;
            }

            // Recorded before the setup below, so a failure later in this pass still stops a
            // second attempt for the same URL.
            msURL = sURL;
            // mJFramePage is still null if the queued Swing task has not run yet; in that case
            // this step is skipped.
            if(mJFramePage != null){
                if(!mJFramePage.isVisible()){
                    mJFramePage.setVisible(true);
                }
                if(!mJFramePage.isEnabled()){
                    mJFramePage.setEnabled(true);
                }
            }

            // Each step yields an Optional; if the main frame, document or root element is
            // missing, no handler is attached and nothing is drawn, though the finally block still
            // runs.
            event.navigation().browser().mainFrame().ifPresent(frame->{
                mJxFrame = frame;
                frame.document().ifPresent(document -> {
                    mJxDocument = document;
                    document.documentElement().ifPresent(documentElement -> {
                        mJxDocElement = documentElement;
                        
                        localizeGUI(documentElement);

                        // Sort toggle: flips updater.sortFileToUpdatePackages, shows sort_down for
                        // false and sort_up for true, then rebuilds the rows. addPackageNode sorts
                        // ascending when the flag is true and descending otherwise. The flip only
                        // happens when imgSortPackages exists.
                        mJxDocElement.findElementById("btnSortPackages").ifPresent(btnElement -> {
                            btnElement.addEventListener(EventType.CLICK, eClick->{
                                
                                mJxDocElement.findElementById("imgSortPackages").ifPresent(imgElement -> {
                                    updater = ResourceUpdater.getInstance();
                                    if (updater.sortFileToUpdatePackages == true) {
                                        updater.sortFileToUpdatePackages = false;
                                        imgElement.putAttribute("src", "image/sort_down.png");
                                    } else {
                                        updater.sortFileToUpdatePackages = true;
                                        imgElement.putAttribute("src", "image/sort_up.png");
                                    }

                                    // Rows are removed before rebuilding; otherwise addPackageNode
                                    // would append a second set below the first.
                                    clearPackageNode();
                                    addPackageNode();
                                });
                            }, false);
                        });
                        // Update button, driven by updater.statusPackages. READY_TO_DOWNLOAD
                        // collects the checked rows and starts a download. DOWNLOADING_FROM_SERVER
                        // stops it and checks again. DOWNLOAD_DONE resets the progress and checks
                        // again. Any other status makes the click do nothing.
                        mJxDocElement.findElementById("btnUpdatePackage").ifPresent(btnElement -> {
                            btnElement.addEventListener(EventType.CLICK, eClick->{
                                updater = ResourceUpdater.getInstance();
                                if(updater.statusPackages=="READY_TO_DOWNLOAD"){                                    
                                    // Keys are full download paths and values are the updater's
                                    // Vectors for them; insertion follows the table rows, so the
                                    // download list keeps the order shown on the page.
                                    LinkedHashMap< String, Vector > mDownloadingPackages = new LinkedHashMap<String, Vector>();
                                    // If either is null the click does nothing, not even the
                                    // no-selection message.
                                    if (mJxDocElement != null && updater.fileToUpdatePackages != null) {
                                        mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
                                            // Within each row the select is read before the
                                            // checkbox, so a checked row is collected with its own
                                            // selected type.
                                            tableElement.findElementsByClassName("tr-package-to-be-updated").forEach(trElement -> {
                                                
                                                trElement.findElementByClassName("packageTypes").ifPresent(classElement -> {
                                                    SelectElement selectElement = (SelectElement) classElement;
                                                    selectElement.options().forEach(optionElement -> {
                                                        if (optionElement.isSelected()) {
                                                            currentSelectPackageType = optionElement.attributeValue("value");
                                                        }
                                                    });
                                                });
                                                
                                                trElement.findElementByClassName("td-checkbox-update-package").ifPresent(classElement -> {
                                                    classElement.findElementByTagName("input").ifPresent(checkboxElement -> {
                                                        InputElement inputElm = (InputElement) checkboxElement;
                                                        if(inputElm.isChecked()){
                                                            // The checkbox value is the display name, which is
                                                            // compared with each key's display name. The loops
                                                            // stop at the first hit.
                                                            String tempKeyMap = inputElm.attributeValue("value");
                                                            // Display names of every firmware file, rebuilt for
                                                            // each checked row; dir/ScannerA.zip becomes
                                                            // ScannerA, and replace drops every .zip occurrence,
                                                            // not only a trailing one.
                                                            ArrayList<String> listFirmwares = new ArrayList<String>();
                                                            for (String downloadFileName : updater.fileToUpdateFirmwares.keySet()) {
                                                                String[] fileNameDisplayList = downloadFileName.split("/");
                                                                String fileNameDisplay = fileNameDisplayList[fileNameDisplayList.length - 1].replace(".zip","");
                                                                listFirmwares.add(fileNameDisplay);
                                                            }
                                                            
                                                            // xml takes only the entry from
                                                            // fileToUpdatePackages, firmware only the one from
                                                            // fileToUpdateFirmwares. Any other value, full
                                                            // included, takes the package entry and also the
                                                            // firmware entry when a firmware has the same name.
                                                            // Example: ScannerA checked with type full, packages
                                                            // holding p/ScannerA.zip and firmwares holding
                                                            // f/ScannerA.zip, adds both paths.
                                                            if(currentSelectPackageType.equals("xml")){
                                                                for (String downloadFileName : updater.fileToUpdatePackages.keySet()) {
                                                                    
                                                                    if (downloadFileName.substring(downloadFileName.lastIndexOf('/') + 1).replace(".zip","").equals(tempKeyMap)) {
                                                                        mDownloadingPackages.put(downloadFileName, updater.fileToUpdatePackages.get(downloadFileName));
                                                                        break;
                                                                    }
                                                                }
                                                            }else if(currentSelectPackageType.equals("firmware")){
                                                                for (String downloadFileName : updater.fileToUpdateFirmwares.keySet()) {                                                                
                                                                    if (downloadFileName.substring(downloadFileName.lastIndexOf('/') + 1).replace(".zip","").equals(tempKeyMap)) {
                                                                        mDownloadingPackages.put(downloadFileName, updater.fileToUpdateFirmwares.get(downloadFileName));
                                                                        break;
                                                                    }
                                                                }
                                                            }else{
                                                                for (String downloadFileName : updater.fileToUpdatePackages.keySet()) {
                                                                    if (downloadFileName.substring(downloadFileName.lastIndexOf('/') + 1).replace(".zip","").equals(tempKeyMap)) {
                                                                        mDownloadingPackages.put(downloadFileName, updater.fileToUpdatePackages.get(downloadFileName));
                                                                        break;
                                                                    }
                                                                }
                                                                if(listFirmwares.contains(tempKeyMap)){
                                                                    for (String downloadFileName : updater.fileToUpdateFirmwares.keySet()) {
                                                                        if (downloadFileName.substring(downloadFileName.lastIndexOf('/') + 1).replace(".zip","").equals(tempKeyMap)) {
                                                                            mDownloadingPackages.put(downloadFileName, updater.fileToUpdateFirmwares.get(downloadFileName));
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }
                                                    });
                                                });
                                                
                                            });

                                        });
                                    
                                        // A non-empty selection is handed to the updater and the
                                        // download started. Only then is the status switched, so
                                        // the redraw shows the downloading view. An empty
                                        // selection shows an information dialog and leaves the
                                        // status at READY_TO_DOWNLOAD.
                                        if (mDownloadingPackages != null && mDownloadingPackages.size() > 0) {
                                            updater.downloadingPackages = mDownloadingPackages;
                                            updater.downloadPackagesFromServer();
                                            updater.statusPackages = "DOWNLOADING_FROM_SERVER";
                                            updatePackagesGUI();
                                        }else {
                                            JOptionPane.showMessageDialog(mJFramePage, LRes.getString("PU_NO_PACKAGE_IS_SELECTED"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    }
                                }else if(updater.statusPackages=="DOWNLOADING_FROM_SERVER"){
                                    // The stop request is a static flag on ResourceUpdater. The
                                    // status moves to CHECKING_ON_SERVER and is redrawn before a
                                    // new search starts.
                                    ResourceUpdater.stopPackagesDownload = true;
                                    updater.statusPackages = "CHECKING_ON_SERVER";
                                    updatePackagesGUI();
                                    
                                    updater.startToCheckUpdate = true;
                                    // The packages side passes true only as the third argument;
                                    // the installer stop below passes it only as the second.
                                    updater.startSearchingFile(false,false, true);
                                }
                                else if(updater.statusPackages=="DOWNLOAD_DONE"){
                                    // Progress bar and percent text go back to 0 before the new
                                    // check, so a later download starts from an empty bar.
                                    if(mJxDocElement != null){
                                        mJxDocElement.findElementById("progress-bar-packages").ifPresent(barElement -> {
                                            barElement.putAttribute("aria-valuenow", Long.toString(0));
                                            barElement.putAttribute("style", "width:" + Long.toString(0) + "%");
                                        });

                                        mJxDocElement.findElementById("processing-status-packages").ifPresent(statusElement -> {
                                            statusElement.findElementById("packages-percent").ifPresent(percentElement -> {
                                                percentElement.innerText(Long.toString(0) + "%");
                                            });
                                        });
                                    }
                                    
                                    updater.statusPackages = "CHECKING_ON_SERVER";
                                    updatePackagesGUI();

                                    updater.startToCheckUpdate = true;
                                    updater.startSearchingFile(false,false, true);
                                }
                            }, false);
                        });

                        // Installer button, driven by updater.statusInstaller. READY_TO_DOWNLOAD
                        // starts the installer download, DOWNLOADING_FROM_SERVER raises the static
                        // stop flag and checks again, and READY_TO_INSTALL runs the installer.
                        // CHECKING_ON_SERVER and UP_TO_DATE do nothing, and the redraw methods
                        // keep the button disabled in those states.
                        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(btnElement -> {
                            btnElement.addEventListener(EventType.CLICK, eClick->{
                                
                                updater = ResourceUpdater.getInstance();
                                if(updater.statusInstaller=="READY_TO_DOWNLOAD"){
                                    updater.downloadInstallerFromServer();
                                    updater.statusInstaller = "DOWNLOADING_FROM_SERVER";
                                    updateInstallerGUI();
                                }else if(updater.statusInstaller=="DOWNLOADING_FROM_SERVER"){
                                    ResourceUpdater.stopInstallerDownload = true;
                                    updater.statusInstaller = "CHECKING_ON_SERVER";
                                    
                                    // Unlike the packages stop, the search is started before the
                                    // redraw.
                                    updater.startToCheckUpdate = true;
                                    updater.startSearchingFile(false,true, false);
                                    updateInstallerGUI();
                                }else if(updater.statusInstaller=="READY_TO_INSTALL"){
                                    updater.installInstaller();
                                }
                            }, false);
                        });

                        // Select-all copies the master checkbox state to each row checkbox,
                        // changing only those that differ. In the downloading and done views the
                        // status cells hold text instead of an input, so nothing is toggled there.
                        mJxDocElement.findElementById("inputPackagesSelectAll").ifPresent(inputMainElement -> {
                            inputMainElement.addEventListener(EventType.CLICK, eClick->{
                                InputElement inputMainElm = (InputElement) inputMainElement;
                                mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
                                    tableElement.findElementsByClassName("td-checkbox-update-package").forEach(classElement -> {
                                        classElement.findElementByTagName("input").ifPresent(checkboxElement -> {

                                            InputElement inputElm = (InputElement) checkboxElement;
                                            if (inputMainElm.isChecked()) {
                                                if (!inputElm.isChecked()) {
                                                    inputElm.check();
                                                }
                                            } else {
                                                if (inputElm.isChecked()) {
                                                    inputElm.uncheck();
                                                }
                                            }
                                        });
                                    });
                                });
                            }, false);
                        });
                        
                        // The updater reference is refreshed before the first draw, because both
                        // redraw methods read its status and data fields.
                        updater = ResourceUpdater.getInstance();
                        
                        // Draws the current state at once, so a status reached before the page
                        // loaded still appears.
                        updateInstallerGUI();
                        updatePackagesGUI();
                    });
                });
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            // Runs on every call, including a repeated URL or a failed setup, and stores the new
            // listener in listener_changed. The listener ignores the event's own values and reads
            // the static ResourceUpdater.currentChange to pick which half of the page to redraw;
            // any other value redraws nothing.
            updater = ResourceUpdater.getInstance();
            listener_changed = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(ResourceUpdater.currentChange.equals("UPDATER_PACKAGES_CHANGED")){
                        updatePackagesGUI();
                    }else if(ResourceUpdater.currentChange.equals("UPDATER_INSTALLER_CHANGED")){
                        updateInstallerGUI();
                    }                    
                }
            };
            
            updater.addPropertyChangeListener("UPDATER_CHANGED", listener_changed);
        }
    }
    
    /**
     * Maps statusPackages to a page view. The checking, ready and up-to-date states also set a
     * tray tooltip; the downloading and done states leave the tooltip as it was. An unknown status
     * changes nothing. Needs updater set and, for all but the downloading view, a loaded document.
     */
    private void updatePackagesGUI(){
        if(updater.statusPackages=="CHECKING_ON_SERVER"){
            updater.systemTrayIcon.setTooltipPackages(LRes.getString("PU_CHECKING_THE_NEW_PACKAGES_ON_SERVER"));
            changePagePackagesInCheckingState();
        }else if(updater.statusPackages=="READY_TO_DOWNLOAD"){
            updater.systemTrayIcon.setTooltipPackages(LRes.getString("PU_THE_NEW_PACKAGES_NEED_TO_BE_UPDATED"));
            changePagePackagesInDownloadState();
        }else if(updater.statusPackages=="DOWNLOADING_FROM_SERVER"){
            changePagePackagesInDownloadingState();
        }else if(updater.statusPackages=="DOWNLOAD_DONE"){
            changePagePackagesInDownloadDoneState();
        }else if(updater.statusPackages=="UP_TO_DATE"){
            updater.systemTrayIcon.setTooltipPackages(LRes.getString("PU_ALL_PACKAGES_ARE_UP_TO_DATE"));
            changePagePackagesInUpdatedState();
        }
    }
    
    /**
     * Same mapping for statusInstaller; only the downloading state leaves the tooltip unchanged.
     */
    private void updateInstallerGUI(){
        if(updater.statusInstaller=="CHECKING_ON_SERVER"){
            updater.systemTrayIcon.setTooltipInstaller(LRes.getString("PU_CHECKING_THE_NEW_APPLICATION_ON_SERVER"));
            changePageInstallerInCheckingState();
        }else if(updater.statusInstaller=="READY_TO_DOWNLOAD"){
            updater.systemTrayIcon.setTooltipInstaller(LRes.getString("PU_THE_NEW_APPLICATION_NEED_TO_BE_UPDATED"));
            changePageInstallerInDownloadState();
        }else if(updater.statusInstaller=="DOWNLOADING_FROM_SERVER"){
            changePageInstallerInDownloadingState();
        }else if(updater.statusInstaller=="READY_TO_INSTALL"){
            updater.systemTrayIcon.setTooltipInstaller(LRes.getString("PU_THE_NEW_APPLICATION_IS_READY_TO_INSTALL"));
            changePageInstallerInInstallState();
        }else if(updater.statusInstaller=="UP_TO_DATE"){
            updater.systemTrayIcon.setTooltipInstaller(LRes.getString("PU_APPLICATION_ARE_UP_TO_DATE"));
            changePageInstallerInUpdatedState();
        }
    }
    
    
    /**
     * Shows the checking block, hides the progress block and the package table, then disables the
     * update button with the checking label.
     */
    private void changePagePackagesInCheckingState() {
        mJxDocElement.findElementById("checking-status-packages").ifPresent(element->{
            // Replacing the style with display drops any display:none, so the element falls back
            // to its default display; the other views toggle visibility the same way.
            element.putAttribute("style", "display");
            element.findElementById("checking-package_percent").ifPresent(percentElement -> {
                // Progress text appears only once the checked percentage is positive: 40 gives a
                // space, the localized files label, (40%) and a trailing space, while 0 clears it.
                if(updater.pecentPackageChecked > 0){
                    percentElement.innerText(" "+ LRes.getString("PU_FILES") + " (" + String.valueOf(updater.pecentPackageChecked) + "%) ");
                }else{
                    percentElement.innerText("");
                }
                
            });
        });
        
        mJxDocElement.findElementById("processing-status-packages").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        mJxDocElement.findElementById("tablePackages").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("btnUpdatePackage").ifPresent(element->{
            element.innerText(LRes.getString("PU_CHECKING"));
            if (!element.hasAttribute("disabled")) {
                // An empty disabled attribute is enough to disable an HTML button; adding it only
                // when absent keeps repeated redraws from changing anything.
                element.putAttribute("disabled", "");
            }
        });
    }

    /**
     * Ready view: hides the checking block, shows the table, select-all and sort controls, sets
     * the sort icon to the current order, rebuilds the rows and enables the update button.
     */
    private void changePagePackagesInDownloadState() {
        mJxDocElement.findElementById("checking-status-packages").ifPresent(element->{
            // The checked percentage is reset here only when checking-status-packages exists,
            // since the reset sits inside its ifPresent.
            updater.pecentPackageChecked = 0;
            element.findElementById("checking-package_percent").ifPresent(percentElement -> {
                percentElement.innerText("");
            });
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("tablePackages").ifPresent(element->{
            element.putAttribute("style", "display");
        });
        
        mJxDocElement.findElementById("inputPackagesSelectAll").ifPresent(inputMainElement->{
            inputMainElement.putAttribute("style", "display");
        });
        
        mJxDocElement.findElementById("btnSortPackages").ifPresent(inputMainElement->{
            
            mJxDocElement.findElementById("imgSortPackages").ifPresent(imgElement -> {
                updater = ResourceUpdater.getInstance();
                // true maps to sort_up and false to sort_down, the same pairing the sort click
                // handler uses.
                if (updater.sortFileToUpdatePackages == true) {
                    imgElement.putAttribute("src", "image/sort_up.png");
                } else {
                    imgElement.putAttribute("src", "image/sort_down.png");
                }
            });
            
            inputMainElement.putAttribute("style", "display");
        });
        
        // Rows are cleared before and added after the button update, so redrawing this state never
        // leaves duplicate rows.
        clearPackageNode();
        mJxDocElement.findElementById("btnUpdatePackage").ifPresent(element->{
            element.innerText(LRes.getString("PU_UPDATE"));
            if (element.hasAttribute("disabled")) {
                element.removeAttribute("disabled");
            }
        });
        addPackageNode();
    }
    
    /**
     * Downloading view, redrawn as progress changes. Nothing happens unless the document is loaded
     * and updater.downloadingPackages has at least one entry. It shows the progress block, sets
     * the bar and percent from the byte counters, replaces the rows with the downloading list and
     * marks finished ones.
     */
    private void changePagePackagesInDownloadingState() {
        if(mJxDocElement != null && updater.downloadingPackages != null && updater.downloadingPackages.size() > 0){
            mJxDocElement.findElementById("checking-status-packages").ifPresent(element->{
                element.putAttribute("style", "display:none");
            });
            
            mJxDocElement.findElementById("processing-status-packages").ifPresent(element->{
                element.putAttribute("style", "display");
            });
            
            long totalSize = updater.packageTotalSize ;
            long totalSizeDownloaded = updater.packageTotalSizeDownloaded;
            // Integer percentage, truncated: 150 of 400 bytes gives 15000 / 400 = 37.
            long totalPercentComplete = ((totalSizeDownloaded * 100)/totalSize);

            mJxDocElement.findElementById("progress-bar-packages").ifPresent(barElement -> {
                barElement.putAttribute("aria-valuenow", Long.toString(totalPercentComplete));
                barElement.putAttribute("style", "width:" + Long.toString(totalPercentComplete) + "%");
            });

            mJxDocElement.findElementById("processing-status-packages").ifPresent(statusElement -> {
                statusElement.findElementById("packages-percent").ifPresent(percentElement -> {
                    percentElement.innerText(Long.toString(totalPercentComplete) + "%");
                });
            });
            
            mJxDocElement.findElementById("tablePackages").ifPresent(element->{
                String currentElmValue = element.attributeValue("style");
                // The table is made visible only when its style is not already exactly display,
                // ignoring case.
                if (currentElmValue.equalsIgnoreCase("display")== false) {
                    element.putAttribute("style", "display");
                }
                
                // Select-all and sort controls are looked up inside the table and hidden. The rows
                // are rebuilt inside the select-all lookup, so they are refreshed only when that
                // control sits in the table, and then on every progress redraw.
                element.findElementById("inputPackagesSelectAll").ifPresent(inputMainElement->{
                    String currentElmInputValue = inputMainElement.attributeValue("style");
                    if (currentElmInputValue.equalsIgnoreCase("display")== true) {
                        inputMainElement.putAttribute("style", "display:none");
                    }
                    clearPackageNode();
                    addPackageNodeForDownloading();
                });
                
                element.findElementById("btnSortPackages").ifPresent(inputMainElement->{
                    String currentElmInputValue = inputMainElement.attributeValue("style");
                    if (currentElmInputValue.equalsIgnoreCase("display")== true) {
                        inputMainElement.putAttribute("style", "display:none");
                    }
                });
                
                
                
            });
            
            // Each status cell's id is the escaped download path written by
            // addPackageNodeForDownloading; when that path is a key of downloadDonePackages the
            // cell text becomes the downloaded label.
            mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
                tableElement.findElementsByClassName("td-checkbox-update-package").forEach(classElement -> {
                    String idPackageName = classElement.attributeValue("id");
                    if(updater.downloadDonePackages.containsKey(idPackageName)){
                        classElement.innerText(LRes.getString("PU_DOWNLOADED"));
                    }
                });
            });
            
            // While downloading, the update button is an enabled stop button, matching the
            // DOWNLOADING_FROM_SERVER branch of its click handler.
            mJxDocElement.findElementById("btnUpdatePackage").ifPresent(element->{
                element.innerText(LRes.getString("PU_STOP"));
                if (element.hasAttribute("disabled")) {
                    element.removeAttribute("disabled");
                }
            });
        }
    }
    
    /**
     * Done view: fixes the progress at 100, marks finished rows and turns the update button into
     * an enabled refresh button, whose click goes through the DOWNLOAD_DONE branch.
     */
    private void changePagePackagesInDownloadDoneState() {
        mJxDocElement.findElementById("checking-status-packages").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        mJxDocElement.findElementById("processing-status-packages").ifPresent(element->{
            element.putAttribute("style", "display");
        });

        long totalPercentComplete = 100;
        mJxDocElement.findElementById("progress-bar-packages").ifPresent(barElement -> {
            barElement.putAttribute("aria-valuenow", Long.toString(totalPercentComplete));
            barElement.putAttribute("style", "width:" + Long.toString(totalPercentComplete) + "%");
        });

        mJxDocElement.findElementById("processing-status-packages").ifPresent(statusElement -> {
            statusElement.findElementById("packages-percent").ifPresent(percentElement -> {
                percentElement.innerText(Long.toString(totalPercentComplete) + "%");
            });
        });

        mJxDocElement.findElementById("tablePackages").ifPresent(element->{
            String currentElmValue = element.attributeValue("style");
            // Unlike the downloading view, the controls are hidden and rows rebuilt only when the
            // table's style was not exactly display, so repeated redraws of this state keep the
            // existing rows.
            if (currentElmValue.equalsIgnoreCase("display")== false) {
                element.putAttribute("style", "display");
                
                element.findElementById("inputPackagesSelectAll").ifPresent(inputMainElement->{
                    String currentElmInputValue = inputMainElement.attributeValue("style");
                    if (currentElmInputValue.equalsIgnoreCase("display")== true) {
                        inputMainElement.putAttribute("style", "display:none");
                    }
                });
                
                element.findElementById("btnSortPackages").ifPresent(inputMainElement->{
                    String currentElmInputValue = inputMainElement.attributeValue("style");
                    if (currentElmInputValue.equalsIgnoreCase("display")== true) {
                        inputMainElement.putAttribute("style", "display:none");
                    }
                });
                
                clearPackageNode();
                addPackageNodeForDownloading();
            }
        });
        
        mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
            tableElement.findElementsByClassName("td-checkbox-update-package").forEach(classElement -> {
                String idPackageName = classElement.attributeValue("id");
                if(updater.downloadDonePackages.containsKey(idPackageName)){
                    classElement.innerText(LRes.getString("PU_DOWNLOADED"));
                }
            });
        });

        mJxDocElement.findElementById("btnUpdatePackage").ifPresent(element->{
            element.innerText(LRes.getString("PU_REFRESH"));
            if (element.hasAttribute("disabled")) {
                element.removeAttribute("disabled");
            }
        });
    }
    
    /**
     * Only the checking block and the table are hidden here; the progress block keeps whatever
     * visibility it had.
     */
    private void changePagePackagesInUpdatedState() {
        mJxDocElement.findElementById("checking-status-packages").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("tablePackages").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("btnUpdatePackage").ifPresent(element->{
            element.innerText(LRes.getString("PU_UP_TO_DATE"));
            if (!element.hasAttribute("disabled")) {
                element.putAttribute("disabled", "");
            }
        });
    }
    
    /**
     * Installer checking view: the button label gets three dots appended and the button is
     * disabled, so it fires no clicks in this state.
     */
    private void changePageInstallerInCheckingState() {
        mJxDocElement.findElementById("processing-status-application").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        mJxDocElement.findElementById("checking-status-application").ifPresent(statusElement -> {
            statusElement.putAttribute("style", "display");
        });
        
        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(element->{
            element.innerText(LRes.getString("PU_CHECKING") + "...");
            if (!element.hasAttribute("disabled")) {
                element.putAttribute("disabled", "");
            }
        });
    }
    
    /**
     * A newer installer is available: the server version is written, both status blocks are hidden
     * and the button becomes an enabled download button.
     */
    private void changePageInstallerInDownloadState() {
        mJxDocElement.findElementById("span-server-version").ifPresent(element->{
            element.innerText(updater.serverVersion);
        });
        
        mJxDocElement.findElementById("checking-status-application").ifPresent(statusElement -> {
            statusElement.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("processing-status-application").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(element->{
            element.innerText(LRes.getString("PU_DOWNLOAD"));
            if (element.hasAttribute("disabled")) {
                element.removeAttribute("disabled");
            }
        });
    }

    /**
     * Installer downloading view; the percentage uses truncated integer math on the byte counters,
     * so 1 of 3 bytes gives 100 / 3 = 33.
     */
    private void changePageInstallerInDownloadingState() {
        mJxDocElement.findElementById("span-server-version").ifPresent(element->{
            element.innerText(updater.serverVersion);
        });
        
        mJxDocElement.findElementById("checking-status-application").ifPresent(statusElement -> {
            statusElement.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(element->{
            element.innerText(LRes.getString("PU_STOP"));
            if (element.hasAttribute("disabled")) {
                element.removeAttribute("disabled");
            }
        });

        mJxDocElement.findElementById("processing-status-application").ifPresent(element->{
            element.putAttribute("style", "display");
        });
        
        long totalSize = updater.installerTotalSize ;
        long totalSizeDownloaded = updater.installerTotalSizeDownloaded;
        long totalPercentComplete = ((totalSizeDownloaded * 100)/totalSize);
        
        mJxDocElement.findElementById("progress-bar-application").ifPresent(barElement -> {
            barElement.putAttribute("aria-valuenow", Long.toString(totalPercentComplete));
            barElement.putAttribute("style", "width:" + Long.toString(totalPercentComplete) + "%");
        });
        
        mJxDocElement.findElementById("processing-status-application").ifPresent(statusElement -> {
            statusElement.findElementById("application-percent").ifPresent(percentElement -> {
                percentElement.innerText(Long.toString(totalPercentComplete) + "%");
            });
        });
        
        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(element->{
            element.innerText(LRes.getString("PU_STOP"));
            if (element.hasAttribute("disabled")) {
                element.removeAttribute("disabled");
            }
        });
    }
    
    /**
     * Ready-to-install view; the enabled install button sends the next click to installInstaller.
     */
    private void changePageInstallerInInstallState() {
        
        mJxDocElement.findElementById("span-server-version").ifPresent(element->{
            element.innerText(updater.serverVersion);
        });
        
        mJxDocElement.findElementById("checking-status-application").ifPresent(statusElement -> {
            statusElement.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("processing-status-application").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(element->{
            element.innerText(LRes.getString("PU_INSTALL"));
            if (element.hasAttribute("disabled")) {
                element.removeAttribute("disabled");
            }
        });
    }
    
    /**
     * Installer up-to-date view; the button is disabled with the up-to-date label while the server
     * version stays shown.
     */
    private void changePageInstallerInUpdatedState() {
        mJxDocElement.findElementById("span-server-version").ifPresent(element->{
            element.innerText(updater.serverVersion);
        });
        
        mJxDocElement.findElementById("checking-status-application").ifPresent(statusElement -> {
            statusElement.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("processing-status-application").ifPresent(element->{
            element.putAttribute("style", "display:none");
        });
        
        mJxDocElement.findElementById("btnDownloadInstaller").ifPresent(element->{
            element.innerText(LRes.getString("PU_UP_TO_DATE"));
            if (!element.hasAttribute("disabled")) {
                element.putAttribute("disabled", "");
            }
        });
    }
    
    /**
     * Removes every row marked tr-package-to-be-updated from the table. Both row builders append
     * straight to the table element, so those rows are its direct children. Does nothing before a
     * document is loaded.
     */
    void clearPackageNode() {
        if (mJxDocElement != null) {
            mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
                tableElement.findElementsByClassName("tr-package-to-be-updated").forEach(classElement -> {
                    tableElement.removeChild(classElement);
                });
            });
        }
    }
    
    /**
     * Builds one selectable row per display name from the packages and firmware maps. Example:
     * packages p/A.zip and p/B.zip, firmwares f/B.zip and f/C.zip, fileToCheckFirmwares holding B
     * gives names A, B, C; ascending order shows A, B, C and descending C, B, A. A offers only
     * full, B offers xml, firmware and full, C offers only firmware.
     */
    void addPackageNode() {
        // fileToUpdateFirmwares and fileToCheckFirmwares are read without a null check, so both
        // must be set whenever fileToUpdatePackages is.
        if (mJxDocElement != null && updater.fileToUpdatePackages != null) {
            mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
                ArrayList<String> listFinalPackages = new ArrayList<String>();
                ArrayList<String> listPackages = new ArrayList<String>();
                ArrayList<String> listFirmwares = new ArrayList<String>();
                
                for (String downloadFileName : updater.fileToUpdatePackages.keySet()) {
                    String[] fileNameDisplayList = downloadFileName.split("/");
                    String fileNameDisplay = fileNameDisplayList[fileNameDisplayList.length - 1].replace(".zip","");
                    listPackages.add(fileNameDisplay);
                    listFinalPackages.add(fileNameDisplay);
                }
                
                for (String downloadFileName : updater.fileToUpdateFirmwares.keySet()) {
                    String[] fileNameDisplayList = downloadFileName.split("/");
                    String fileNameDisplay = fileNameDisplayList[fileNameDisplayList.length - 1].replace(".zip","");
                    listFirmwares.add(fileNameDisplay);
                    // A firmware name already present from the packages is not added twice, so
                    // each name gets exactly one row.
                    if(listFinalPackages.contains(fileNameDisplay)== false){
                        listFinalPackages.add(fileNameDisplay);
                    }
                }
                
                if (updater.sortFileToUpdatePackages == true) {
                    Collections.sort(listFinalPackages);
                } else {
                    Collections.sort(listFinalPackages,Collections.reverseOrder());
                }
                
                for (String fileNameDisplay : listFinalPackages) {
                    
                    Element trElement = mJxDocument.createElement("tr");
                    trElement.putAttribute("class", "tr-package-to-be-updated");
                    
                    String optionInSelect = "";
                    
                    // The select's options decide what the update click collects; a browser
                    // selects the first option by default, so the three-option row starts as xml.
                    if(listPackages.contains(fileNameDisplay) == true && updater.fileToCheckFirmwares.containsKey(fileNameDisplay) == true && listFirmwares.contains(fileNameDisplay) == true){
                        optionInSelect = "<option value=\"xml\">" + LRes.getString("PU_XML_PACKAGE") + "</option>" +
                                         "<option value=\"firmware\">" + LRes.getString("PU_FIRMWARE_PACKAGE") + "</option>" +
                                         "<option value=\"full\">" + LRes.getString("PU_FULL_PACKAGE") + "</option>";
                    }else if(listPackages.contains(fileNameDisplay) == true && updater.fileToCheckFirmwares.containsKey(fileNameDisplay) == true){
                        optionInSelect = "<option value=\"xml\">" + LRes.getString("PU_XML_PACKAGE") + "</option>";
                    }else if(listFirmwares.contains(fileNameDisplay) == true){
                        optionInSelect = "<option value=\"firmware\">" + LRes.getString("PU_FIRMWARE_PACKAGE") + "</option>";
                    }else{
                        optionInSelect = "<option value=\"full\">" + LRes.getString("PU_FULL_PACKAGE") + "</option>";
                    }
                    
                    
                    // The name is escaped both as cell text and as the checkbox value that the
                    // update handler compares with display names.
                    String htmlContent = "<td>" + escapeHtml(fileNameDisplay) + "</td>"
                                       + "<td><select class=\"packageTypes\" style=\"width:160px;\">" + optionInSelect + "</select></td>"
                                       + "<td class=\"td-checkbox-update-package\"><input type=\"checkbox\" value=\"" + escapeHtml(fileNameDisplay) + "\"></td>";
                    trElement.innerHtml(htmlContent);
                    tableElement.appendChild(trElement);
                }
            });
        }
    }
    
    /**
     * Builds one read-only row per entry of downloadingPackages in its insertion order, with a
     * type label and a downloading status cell in place of a checkbox.
     */
    void addPackageNodeForDownloading() {
        if (mJxDocElement != null && updater.downloadingPackages != null) {
            mJxDocElement.findElementById("tablePackages").ifPresent(tableElement -> {
                for (String downloadFileName : updater.downloadingPackages.keySet()) {
                    String[] fileNameDisplayList = downloadFileName.split("/");
                    String fileNameDisplay = fileNameDisplayList[fileNameDisplayList.length - 1].replace(".zip","");
                    Element trElement = mJxDocument.createElement("tr");
                    trElement.putAttribute("class", "tr-package-to-be-updated");
                    
                    String linkFile = (String) updater.downloadingPackages.get(downloadFileName).get(3);
                    String stringTypePackage = LRes.getString("PU_FULL_PACKAGE");
                    // A path containing FirmwareFile or FirmwareZipFile is labeled firmware;
                    // otherwise a name present in fileToCheckFirmwares is labeled xml, and
                    // anything else full.
                    if(downloadFileName.contains("FirmwareFile") == true || downloadFileName.contains("FirmwareZipFile") == true){
                        stringTypePackage = LRes.getString("PU_FIRMWARE_PACKAGE");
                    }else{
                        if(updater.fileToCheckFirmwares.containsKey(fileNameDisplay) == true){
                            stringTypePackage = LRes.getString("PU_XML_PACKAGE");
                        }else{
                            stringTypePackage = LRes.getString("PU_FULL_PACKAGE");
                        }
                    }
                    // The status cell's id holds the full download path, so the done-marking loops
                    // can match it against downloadDonePackages keys.
                    String htmlContent = "<td>" + escapeHtml(fileNameDisplay) + "</td>"
                                       + "<td>" + stringTypePackage + "</td>"
                                       + "<td class=\"td-checkbox-update-package\" id=\"" + escapeHtml(downloadFileName) + "\">" + LRes.getString("PU_DOWNLOADING") + "</td>";
                    trElement.innerHtml(htmlContent);
                    tableElement.appendChild(trElement);
                }
            });
        }
    }
    
    /**
     * Null yields an empty string. Only the five characters below are replaced, so a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe is replaced too, so an escaped value cannot close an attribute
                // quoted with either quote character.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
