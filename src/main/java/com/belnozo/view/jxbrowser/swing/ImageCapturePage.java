/*
 * Runs an image capture dialog for a connected scanner: a JxBrowser page loaded from the app data
 * folder supplies the controls and image tabs, and a Swing footer holds a close button and a live
 * preview panel. The constructor first prepares the device side and then builds the browser and
 * dialog. On the device side that is either an OEM task that reads contrast and brightness, or a
 * ReadImageTaskMuseo, which first gets a separate image socket on Ethernet. When the page's
 * document loads, onDocumentLoadFinished binds its elements and wires listeners, and each
 * LoadFinished event starts the read task. Capture clicks send parameters and a mode string to the
 * task; finished images return through imageReadyAction, are written under the app data
 * temp/images folder and shown as tabs, newest first in mImgIdsList. closePage stops the engine,
 * deletes that folder's files and fires IMAGE_CAPTURE_PAGE_CLOSED.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.ImageIllumination;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.ReadImageTaskOEM;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.BMPFile;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends the JGoodies binding Model so callers can register property change listeners; the only
 * event fired in this class is IMAGE_CAPTURE_PAGE_CLOSED from closePage. Most fields are read and
 * written from browser DOM callbacks, from the capture worker threads and from the image task
 * callbacks in imageReadyAction.
 */
public class ImageCapturePage extends Model {
    // log
    static Logger log = LogManager.getLogger(ImageCapturePage.class.getName());

    // public Event
    public static final String IMAGE_CAPTURE_PAGE_CLOSED = "IMAGE_CAPTURE_PAGE_CLOSED";

    // UI Swing
    private JDialog mJDialogMain = null;
    /**
     * Owner window for the loading monitor in onDocumentLoadFinished and for the monitor in
     * imageReady, while showWaitingImageMonitor uses the dialog as owner instead.
     */
    private Window mWindowParent = null;
    private JButton mJButtonClose = null;
    
    // System
    private Browser mJxBrowser = null;
    /**
     * Set when the page document loads; while it is null, addNewCapturedImage, selectCapturedImage
     * and removeCapturedImage return at once without touching the page.
     */
    private Document mJxDocument = null;
    private Element mJxDocElement = null;

    // UI HTML
    private Element mJxElementInputBrightness = null;
    private Element mJxElementBrightnessView = null;
    private Element mJxElementInputContrast = null;
    private Element mJxElementContrastView = null;

    /**
     * Kept as plain Elements and cast to SelectElement in updateImageCapturesParameters, which
     * reads the selected option of each.
     */
    private Element mJxElementsensorTypeSelection = null;
    private Element mJxElementImageIlluminationSelection = null;
    private Element mJxElementImageFormatSelection = null;

    /**
     * Filled from the selected sensor option by updateImageCapturesParameters; sensorName also
     * decides which overlay text addNewCapturedImage puts over each image.
     */
    private String sensorType = "";
    private String sensorName = "";

    /**
     * Set only on FRS devices, from the format and illumination selections, and passed on to the
     * read task.
     */
    private String imageFormat = "";
    private String imageIllumination = null;

    private Element mJxElementBtnImgCaptureAuto = null;
    private Element mJxElementBtnImgCaptureOnTrigger = null;
    private Element mJxElementBtnImgCaptureOnDecode = null;
    private Element mJxElementBtnImgCaptureSequence = null;
    private Element mJxElementBtnImgCaptureWithPreview = null;
    
    /**
     * Containers for the tab links and tab panes; a tab is tied to its pane by ids, the pane using
     * imgId and the link imgId plus "-tab".
     */
    private Element mJxElementImagesTabList = null;
    private Element mJxElementImagesTabContent = null;

    /**
     * Image ids in newest-first order, because addNewCapturedImage inserts at index 0; it also
     * holds the placeholder id while the placeholder tab is shown.
     */
    private List mImgIdsList  = new ArrayList();
    /**
     * Flags from the constructor; when the document loads they hide the decode, preview and
     * sequence buttons and the sensor option controls.
     */
    private boolean disableondecodelabel = false;
    private boolean  disableimagecapturewithpreview = false;
    private boolean  disableimagecapturesequence = false;
    private boolean  disableSensorOptions = false;
    /**
     * Result of the last startCapture call; onSensorTypeSelectionChanged restarts capture only
     * while it is true, and stopEngine clears it.
     */
    private boolean captureStarted = false;
    /**
     * Mode string set by each capture handler: "00" auto, "11" trigger, "21" decode, "25"
     * sequence, "07" preview. addImage reads it to pick the file prefix and to decide whether to
     * show the decoded label.
     */
    private String mCaptureMode = "";
    /**
     * For OEM engines these are read from the device during engine setup; otherwise
     * resetImageCapturesParameters sets them to 0 and updateImageCapturesParameters parses them
     * from the page.
     */
    private int mContrastValue = 0;
    private int mBrightnessValue = 0;

    // device
    private DeviceManager mDeviceManager = null;
    /**
     * Connection of the device held by mDeviceManager; its isEthernet result decides whether a
     * separate image socket is opened and closed.
     */
    private Connection mConnection = null;

    /**
     * inittializeEngine creates mReadImageTaskOEM when getDeviceId().isOemScanEngine() is true and
     * mReadImageTask otherwise; if the OEM constructor throws, mReadImageTaskOEM stays null, which
     * is why the OEM capture handlers check it.
     */
    private ReadImageTaskMuseo mReadImageTask = null;
    private ReadImageTaskOEM mReadImageTaskOEM = null;
    private DeviceMuseo mDeviceMuseo = null;
    
  
    // Progress
    private JmProgressMonitor monitor = null;
    /**
     * Temp image folder under the app data path; images are written here by imageReady and
     * addImage, and closePage deletes its files and the folder itself.
     */
    private File customDir;
    //GUI 
    public JPanel videoImage;
    /**
     * Public Swing parts of the preview: labelImageToShow receives each scaled video frame,
     * labelFPS the averaged frame rate.
     */
    public JLabel labelImageToShow;
    public JLabel labelFPS;
    /**
     * Frame-rate state for updateVideoImage: oldTime is the time of the previous frame, deltaT the
     * running sum of per-frame rates, fpsCounter the frames summed so far in the current window of
     * five.
     */
    private long oldTime = 0;
    private int deltaT = 0;
    private int fpsCounter = 0; 
    
    /**
     * URL of the last handled document load; onDocumentLoadFinished skips a load whose URL equals
     * it, so elements and listeners are bound once per URL.
     */
    private String msURL = "";
    /**
     * Id of the capture button whose mode is active, used to make decode, trigger and preview
     * buttons toggle; stopEngine clears it, and addImage clears it when it holds the preview
     * button.
     */
    public String latestCaptureButton = "";
   
    /**
     * The one capture worker thread; the auto, trigger and decode click handlers start a new
     * thread only when this is null or has finished.
     */
    private Thread threadCaptureImageEvent = null;

    /**
     * Set to true by the slider mouse-up and reset handlers for OEM and non-FRS devices; the code
     * in this class never sets it back to false.
     */
    public boolean changedImageCapturesParameters = false;
    /**
     * Width, height and type of the most recently decoded image; addNewCapturedImage prints them
     * into the info line, so they must be set before it is called.
     */
    public int bufferedImageWidth = 0;
    public int bufferedImageHeight = 0;
    /**
     * Byte length of the last image received by addImage.
     */
    public int imgSize = 0;
    public String imgType = "";

    /**
     * Creates the image capture page.
     *
     * @param parent
     * @param modal
     * @param _deviceManager
     * @param disableondecodelabel
     * @param disableimagecapturewithpreview
     * @param disableimagecapturesequence
     * @param disableSensorOptions
     */
    public ImageCapturePage(Frame parent, boolean modal, DeviceManager _deviceManager, boolean disableondecodelabel, boolean  disableimagecapturewithpreview
                ,  boolean  disableimagecapturesequence, boolean  disableSensorOptions) {
        mWindowParent = parent;
        this.disableondecodelabel = disableondecodelabel;
        this.disableimagecapturewithpreview = disableimagecapturewithpreview; 
        this.disableimagecapturesequence = disableimagecapturesequence;
        this.disableSensorOptions = disableSensorOptions;
        // Engine setup runs before the browser is built because the browser listeners registered
        // next call startEngine, which needs the read task; imageReadyAction is a field
        // initializer, so it is already assigned when this body runs.
        inittializeEngine(_deviceManager);
        initializeComponents(parent, modal);
        
    }
    
    /**
     * The dialog is built later on the Swing event thread, so a call made right after construction
     * may find mJDialogMain still null and do nothing; the dialog also makes itself visible when
     * it is built.
     */
    public void openPage() {
        System.out.println(">>> ImageCapturePage::openPage <<<");
        
        if (mJDialogMain != null)
            mJDialogMain.setVisible(true);
    }
    
    /**
     * Reached from the Swing close button, the window's close box and the page's btnImgCapClose
     * button. The device is stopped first, with errors only printed so that cleanup continues,
     * then temp images are deleted, the browser closed, the dialog disposed and listeners
     * notified.
     */
    public void closePage() {
        System.out.println(">>> Image Capture Page::closePage <<< customDir = "+customDir);
        
        try {
            stopEngine();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        // Deletes each direct entry of the folder, then the folder; File.delete reports failure by
        // returning false rather than throwing, so a file that cannot be deleted is passed over
        // silently.
        if(customDir.exists()){
            String[] entries = customDir.list();
            for(String s: entries){
                File currentFile = new File(customDir.getPath(),s);
                currentFile.delete();
            }
            customDir.delete();
            System.out.println(">>> customDir deleated = <<<"+customDir);
        }
        
        // Releases the secondary browser obtained from ChromiumEngine in initializeComponents and
        // drops the reference.
        mJxBrowser.close();
        mJxBrowser = null;
        
        if (mJDialogMain != null) {
            mJDialogMain.dispose();
            mJDialogMain.setVisible(false);
            mJDialogMain = null;
        }
        
        // Only a request for garbage collection; the JVM may ignore it.
        System.gc();
        
        // Fired with null old and new values, so listeners react to the property name alone.
        firePropertyChange(IMAGE_CAPTURE_PAGE_CLOSED, null, null);
    }

    // initialization
    private void inittializeEngine(DeviceManager _deviceManager) {
        mDeviceManager = _deviceManager;

        // Connection and device come from the same device object; the cast assumes the manager's
        // device is a DeviceMuseo and throws ClassCastException otherwise, which aborts
        // construction.
        mConnection = mDeviceManager.getDevice().getConnection();
        mDeviceMuseo = (DeviceMuseo) mDeviceManager.getDevice();

        // OEM branch: waits 1000 ms, builds the OEM task with this page and the connection, waits
        // 200 ms, then reads contrast and brightness so the sliders can show them once the
        // document loads. Any exception is only printed; if it happens before the task is
        // assigned, mReadImageTaskOEM stays null.
        if (mDeviceManager.getDeviceId().isOemScanEngine()) {
            try {
                Thread.sleep(1000);
                mReadImageTaskOEM = new ReadImageTaskOEM(ImageCapturePage.this, mConnection);
                
                Thread.sleep(200);
                int oemContrastValue = mReadImageTaskOEM.getContrast();
                mContrastValue = oemContrastValue;
                
                int oemBrightnessValue = mReadImageTaskOEM.getBrightness();
                mBrightnessValue = oemBrightnessValue;
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            
        } else {// taskImage not used for OEM
            // On Ethernet the connection line is split on ':' with trimming, its third field is
            // replaced with the ARes value for socketImageCaptureData, and the rejoined line opens
            // a second socket for image data; "A:B:C" becomes "A:B:" followed by that value. A
            // line with fewer than three fields throws and leads to the error dialog.
            if (mConnection.isEthernet()) {
                try {
                    String connectionLineImage = mConnection.getConnectionLine();
                    String[] paramconnectionLineImage = SmartUtil.splitAndTrim(connectionLineImage, ":");
                    paramconnectionLineImage[2] = ARes.getString("socketImageCaptureData", "53000");
                    connectionLineImage = String.join(":", (CharSequence[]) paramconnectionLineImage);
                    ((HHRSocket) mConnection).openImageSocket(connectionLineImage);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    // mJDialogMain is still null at this point because initializeComponents runs
                    // after this method, so the message dialog has no owner window.
                    JOptionPane.showMessageDialog(mJDialogMain,
                            LRes.getString("IMAGE_CAPTURE_CANNOT_OPEN_SOCKET"),
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }

            // The task reports ready images, finished images, video frames and errors through
            // imageReadyAction.
            mReadImageTask = new ReadImageTaskMuseo(this, mConnection, imageReadyAction);
        }
        if (mDeviceManager.isFRS()) {
            // For FRS devices the task also receives the device object, cast to DeviceFRS.
            mReadImageTask.setDeviceFRS((DeviceFRS) mDeviceManager.getDevice());
        }
    }
    
    private void initializeComponents(Frame parent, boolean modal) {
        // The browser is looked up by this class name; without one the constructor throws and no
        // page is built.
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ImageCapturePage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        // Add listeners
        mJxBrowser.navigation().on(LoadFinished.class, event -> {
            // LoadFinished starts the read task through startEngine each time it fires; only the
            // document handler below filters repeated loads by URL.
            onFrameLoadFinised(event);
        });

      
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });
        
        // Suppresses the Return key inside the page so Enter does not activate the focused
        // control; every other key is passed through.
        mJxBrowser.set(PressKeyCallback.class, params -> {
            KeyPressed event = params.event();
            if (event.keyCode() == KeyCode.KEY_CODE_RETURN) {
                return PressKeyCallback.Response.suppress();
            }
            return PressKeyCallback.Response.proceed();
        });
        // The same path is rebuilt inside addImage; both must name the same folder so that
        // closePage removes every saved image.
        String path = AppDataProps.get().getAppDataPath()+ File.separator + "temp" + File.separator  + "images";
        customDir = new File(path);  
        // Swing components are created on the event thread, while loadUrl below runs right away on
        // the calling thread, so page load events may arrive before the dialog exists.
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();
            
            // Main Panel
            JPanel jPanelFooter = new JPanel();
            
            // Close
            mJButtonClose = new JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            
            mJButtonClose.addActionListener((java.awt.event.ActionEvent evt) -> {
                jButtonCloseActionPerformed(evt);
            });

            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The close button sits at the right: a container gap with preferred width 697 that
            // may grow without limit, the button, then a default gap.
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap(697, Short.MAX_VALUE)
                        .addComponent(mJButtonClose)
                        .addContainerGap())
            );
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap(-1, Short.MAX_VALUE)
                        .addComponent(mJButtonClose)
                        .addContainerGap())
            );

            // Video
            labelFPS = new JLabel();
            labelFPS.setVerticalAlignment(SwingConstants.CENTER);
            labelFPS.setHorizontalAlignment(SwingConstants.CENTER);
            
            try{
                // Loads a TrueType font from the app data folder at 17 points; if anything fails,
                // a Font is requested by the family name "Barlow", which Java maps to its default
                // family when no such font is installed.
                String fontPath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/barlow-v4-vietnamese_latin-regular.ttf");
                Font fontObject  = Font.createFont(Font.PLAIN, new File(fontPath));
                fontObject = fontObject.deriveFont(17f);
                labelFPS.setFont(fontObject);

            } catch(Exception ex){
                System.out.println(ex.toString());
                labelFPS.setFont(new Font("Barlow", Font.PLAIN, 17));
            }
                    
            labelFPS.setForeground(new Color(90,91,94));            
            // add padding to labelFPS
            Border border = labelFPS.getBorder();
            Border margin = new EmptyBorder(10,0,10,0);
            // The compound border keeps the label's existing border outside and adds 10 pixels of
            // padding above and below inside it.
            labelFPS.setBorder(new CompoundBorder(border, margin));
            
            labelImageToShow = new JLabel();
            labelImageToShow.setHorizontalAlignment(SwingConstants.CENTER);
            labelImageToShow.setVerticalAlignment(SwingConstants.CENTER);
            
            videoImage = new JPanel();
            videoImage.setLayout(new BorderLayout());
            videoImage.add(labelFPS, BorderLayout.PAGE_START);
            videoImage.add(labelImageToShow, BorderLayout.CENTER);
            videoImage.setBackground(Color.WHITE);
            // add padding to video
            Border borderVideo = videoImage.getBorder();
            Border marginVideo = new EmptyBorder(0,0,10,0);
            videoImage.setBorder(new CompoundBorder(borderVideo, marginVideo));
            // Hidden until preview capture starts; resetImageVideoProperties, addImage and
            // errorHandling hide it again.
            videoImage.setVisible(false);
            
            // The preview panel goes above the footer, and both go below the browser view in the
            // dialog.
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(videoImage, BorderLayout.NORTH);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);
            
            // JDialog
            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    System.out.println(">>> mJDialogMain::windowClosing <<<");
                    // Closing through the window box runs the same cleanup as the close buttons.
                    closePage();
                }
            });
            mJDialogMain.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
            mJDialogMain.add(view, BorderLayout.CENTER);
            mJDialogMain.add(panelBody, BorderLayout.SOUTH);
            // Fixed size of 700 by 950 pixels, centred over the parent frame.
            mJDialogMain.setSize(700, 950);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        }); 

         // Plain file path of the page inside the app data folder, built with
         // TextUtils.addSeparator and handed straight to loadUrl.
         String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/imagecapture/index.html");

        mJxBrowser.navigation().loadUrl(htmlFilePath);

    }
    
    // Button Actions
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        closePage();
    }
    
    /**
     * Enabling and disabling go by the presence of the disabled attribute, whatever its value; a
     * null element is ignored.
     */
    private void enableElement(Element element) {
        if (element == null) {
            return;
        }
        
        element.removeAttribute("disabled");
    }
    
    private void disableElement(Element element) {
        if (element == null) {
            return;
        }
        
        element.putAttribute("disabled", "");
    }
    
    /**
     * Returns true only for a non-null element without a disabled attribute, so a null element
     * counts as disabled.
     */
    private boolean isElementEnable(Element element) {
        if (element == null) {
            return false;
        }
        
        boolean isDisabled = element.hasAttribute("disabled");
        return !isDisabled;
    }
    
    /**
     * Picks the element kind by substring tests on its XPath: a text input gets its value set, an
     * element whose XPath contains "label" gets its text content replaced, and any other element
     * is left unchanged.
     */
    private void setElementText(Element element, String text) {
        if (element == null) {
            return;
        }

        String xPath = element.xPath();

        // input
        if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            ((InputElement) element).value(text);
        }
        else if (xPath.contains("label")) {
            element.textContent(text);
        }
    }
    
    /**
     * Reads in the same way as setElementText writes, returning "" for a null element or for one
     * that is neither a text input nor a label.
     */
    private String getElementText(Element element) {
        if (element == null) {
            return "";
        }
        
        String text = "";
        String xPath = element.xPath();

        // input
        if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text")) {
            text = ((InputElement) element).value();
        }
        else if (xPath.contains("label")) {
            text = element.textContent();
        }
        
        return text;
    }

    /**
     * Only inputs whose type attribute is checkbox, compared case-insensitively, are checked or
     * unchecked; other elements are left as they are.
     */
    private void setElementCheck(Element element, boolean isCheck) {
        if (element == null) {
            return;
        }

        String xPath = element.xPath();

        // input
        if (xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("checkbox")) {
            if (isCheck) {
                ((InputElement) element).check();
            }
            else {
                ((InputElement) element).uncheck();
            }
        }
    }
    
    /**
     * Any element whose XPath contains "input" is cast to InputElement; only checkboxes report
     * their state, and every other case returns false.
     */
    private boolean getElementCheck(Element element) {
        if (element == null) {
            return false;
        }

        String xPath = element.xPath();

        // input
        if (xPath.contains("input")) {
            InputElement inputElm = ((InputElement)element);
            if(inputElm.isCheckbox()){
                return inputElm.isChecked();
            }            
        }
        
        return false;
    }
    
    /**
     * Appends an option with the given value and text at the end of the select; it needs the
     * loaded document to create the option, and throws ClassCastException if the element is not a
     * select.
     */
    private void addSelectOption(Element element, String val, String text) {
        if (element == null) {
            return;
        }
        
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) mJxDocument.createElement("option");
        opt.putAttribute("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);
    }
         
    // Methods
    private void selectCapturedImage(String imgId) {
        // Switches the visible tab by rewriting class attributes: the active link and pane lose
        // their active classes unless they already belong to imgId, then the link imgId+"-tab" and
        // the pane imgId gain them. If imgId has no tab, the old one is still deactivated and no
        // tab is left active.
        if(mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return;
        System.out.println("selectCapturedImage, imgId = " + imgId);
         
        mJxElementImagesTabList.findElementByClassName("nav-link active").ifPresent(foundElement -> {
            if(!foundElement.attributeValue("id").equalsIgnoreCase(imgId+"-tab")){
                foundElement.putAttribute("class", "nav-link");
                foundElement.putAttribute("aria-selected", "false");
            }
        });
        
        mJxElementImagesTabContent.findElementByClassName("tab-pane fade show active").ifPresent(foundElement -> {
            if(!foundElement.attributeValue("id").equalsIgnoreCase(imgId)){
                foundElement.putAttribute("class", "tab-pane fade");
            }
        });
       
        mJxElementImagesTabList.findElementById(imgId+"-tab").ifPresent(foundElement -> {
            foundElement.putAttribute("class", "nav-link active");
            foundElement.putAttribute("aria-selected", "true");
        });
        
        mJxElementImagesTabContent.findElementById(imgId).ifPresent(foundElement -> {
            foundElement.putAttribute("class", "tab-pane fade show active");
        });
    }
    
    /**
     * Removes the li that wraps the link imgId+"-tab", the pane with id imgId and the id in
     * mImgIdsList. Returns true whenever the containers are bound, even if imgId was absent;
     * callers pass the placeholder id after each capture, which does nothing once the placeholder
     * is gone.
     */
    private boolean removeCapturedImage(String imgId) {
        if(mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return false;
      
        mJxElementImagesTabList.findElementsByTagName("li").forEach(parentElement -> {
            parentElement.findElementById(imgId+"-tab").ifPresent(foundElement -> {
                mJxElementImagesTabList.removeChild(parentElement);
            });
        });
            
        mJxElementImagesTabContent.findElementById(imgId).ifPresent(foundElement -> {
            mJxElementImagesTabContent.removeChild(foundElement);
        });
        
        mImgIdsList.remove(imgId);
        
        return true;
    }
    
    /**
     * When checkboxKeepLatestImage is checked, keeps only the first id in mImgIdsList, the newest,
     * and removes the tabs, panes and list entries of all others; [I3, I2, I1] becomes [I3]. An
     * unchecked or missing checkbox leaves everything in place, and the result is true whenever
     * the containers are bound.
     */
    private boolean checkToKeepLatestImageRemoveAnother() {
        if(mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return false;
        
        mJxDocElement.findElementById("checkboxKeepLatestImage").ifPresent(checkElement -> {
            InputElement inputElm = ((InputElement)checkElement);
            if(inputElm.isCheckbox()){
                boolean checkedStatus = inputElm.isChecked();
                
                if(checkedStatus){
                    int count = 0;
                    Iterator<String> itr = mImgIdsList.iterator();
                    while(itr.hasNext()) {
                        String imgId = itr.next();
                        if(count != 0){
                            // remove previous image info
                            mJxElementImagesTabList.findElementsByTagName("li").forEach(parentElement -> {
                                parentElement.findElementById(imgId+"-tab").ifPresent(foundElement -> {
                                    mJxElementImagesTabList.removeChild(parentElement);
                                });
                            });

                            mJxElementImagesTabContent.findElementById(imgId).ifPresent(foundElement -> {
                                mJxElementImagesTabContent.removeChild(foundElement);
                            });
                            // Removing through the iterator keeps the list consistent during the
                            // loop; calling mImgIdsList.remove inside it would throw
                            // ConcurrentModificationException on the next step.
                            itr.remove();
                        }
                        count++;
                    }                    
                }
            }
        });
 
        
        return true;
    }
    
    /**
     * Shows an image file that already exists on disk. The id is the file name up to the first dot
     * and the extension the text after it: "IMG01.bmp" gives id IMG01 and extension bmp, without a
     * dot, which saveButtonManagement also accepts. A name without a dot, or a file ImageIO cannot
     * read, throws; the catch prints it and no tab is added.
     */
    public void addImageOEM(String filePath, String showDecodedLabel){
        try {
            File f = new File(filePath);
            String fileName = f.getName();
            String fileNameParts[] = fileName.split("\\.");
            String sImgId = fileNameParts[0];
            String extension = fileNameParts[1];
            String imgFilePathToShow = filePath;
            String imgFilePathToSave = filePath;

            // Dimensions are read back from the file before the tab is built, because the tab's
            // info line is printed from these fields.
            BufferedImage imgReadFromFilepath = ImageIO.read(new File(filePath));
            bufferedImageWidth = imgReadFromFilepath.getWidth();
            bufferedImageHeight = imgReadFromFilepath.getHeight();

            imgType = extension;

            addNewCapturedImage(sImgId, imgFilePathToShow, imgFilePathToSave, extension, showDecodedLabel);
            // Same three steps as after every capture: add the new tab, drop the placeholder tab,
            // then trim to the latest image if that option is checked.
            removeCapturedImage(LRes.getString("IMAGE_CAPTURE_CAPTURE_EMPTY"));
            checkToKeepLatestImageRemoveAnother();

        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
    
    /**
     * Builds one pane with action buttons, optional info and decoded label, the image and optional
     * sensor overlay, plus a tab link with a close icon, then makes it the active tab. Returns
     * false without changes while the page is not bound.
     */
    private boolean addNewCapturedImage(String imgId, String imgFilePathToShow, String imgFilePathToSave, String fileExtension, String labelCode) {
        if(mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return false;

        // Tab Content
        Element divTabPane = mJxDocument.createElement("div");
        // The pane starts inactive; selectCapturedImage at the end gives it the active classes.
        divTabPane.putAttribute("class", "tab-pane fade");
        divTabPane.putAttribute("id", imgId);
        divTabPane.putAttribute("role", "tabpanel");
        divTabPane.putAttribute("aria-labelledby", imgId+"-tab");
        
        // Tab Actions
        Element divTabAction = mJxDocument.createElement("div");
        divTabAction.putAttribute("class", "actions");
        divTabPane.appendChild(divTabAction);
        
        // Save btn of Action
        Element btnSave = mJxDocument.createElement("button");
        btnSave.putAttribute("type", "button");
        btnSave.putAttribute("class", "btn btn-warning");
        // The listener captures this image's id, path and extension, so each tab's save button
        // copies its own file.
        btnSave.addEventListener(EventType.CLICK, eClick -> {
            System.out.println(">>>>>>  btnSave is clicked <<<<<<<");
            
            saveButtonManagement(imgId, imgFilePathToSave, fileExtension);
        }, false);
        Element btnSaveA = mJxDocument.createElement("a");
        Element btnSaveImg = mJxDocument.createElement("img");
        btnSaveImg.putAttribute("src", "images/save.svg");
        btnSaveA.appendChild(btnSaveImg);
        btnSave.appendChild(btnSaveA);
        divTabAction.appendChild(btnSave);
        
        // Print Action
        Element btnPrint = mJxDocument.createElement("button");
        btnPrint.putAttribute("type", "button");
        btnPrint.putAttribute("class", "btn btn-warning");
        // The print and zoom buttons are created hidden with display:none; if shown and clicked,
        // each only displays a not-ready message.
        btnPrint.putAttribute("style", "display:none");
        btnPrint.addEventListener(EventType.CLICK, eClick -> {
            System.out.println(">>>>>> "+btnPrint.parent()+" is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, 
                                            LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"),
                                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                                            JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnPrintA = mJxDocument.createElement("a");
        Element btnPrintImg = mJxDocument.createElement("img");
        btnPrintImg.putAttribute("src", "images/print.svg");
        btnPrintA.appendChild(btnPrintImg);
        btnPrint.appendChild(btnPrintA);
        divTabAction.appendChild(btnPrint);
        
        // Zoom In Action
        Element btnZoomIn = mJxDocument.createElement("button");
        btnZoomIn.putAttribute("type", "button");
        btnZoomIn.putAttribute("class", "btn btn-warning");
        btnZoomIn.putAttribute("style", "display:none");
        btnZoomIn.addEventListener(EventType.CLICK, eClick -> {
            System.out.println(">>>>>> "+btnZoomIn.parent()+" is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, 
                                            LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"),
                                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                                            JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnZoomInA = mJxDocument.createElement("a");
        Element btnZoomInImg = mJxDocument.createElement("img");
        btnZoomInImg.putAttribute("src", "images/zoom+.svg");
        btnZoomInA.appendChild(btnZoomInImg);
        btnZoomIn.appendChild(btnZoomInA);
        divTabAction.appendChild(btnZoomIn);
        
        // Zoom Out Action
        Element btnZoomOut = mJxDocument.createElement("button");
        btnZoomOut.putAttribute("type", "button");
        btnZoomOut.putAttribute("class", "btn btn-warning");
        btnZoomOut.putAttribute("style", "display:none");
        btnZoomOut.addEventListener(EventType.CLICK, eClick -> {
            System.out.println(">>>>>> "+btnZoomOut.parent()+" is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, 
                                            LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"),
                                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                                            JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnZoomOutA = mJxDocument.createElement("a");
        Element btnZoomOutImg = mJxDocument.createElement("img");
        btnZoomOutImg.putAttribute("src", "images/zoom-.svg");
        btnZoomOutA.appendChild(btnZoomOutImg);
        btnZoomOut.appendChild(btnZoomOutA);
        divTabAction.appendChild(btnZoomOut);
        
        // Info Image
        mJxDocElement.findElementById("checkboxEnableTypeSize").ifPresent(checkElement -> {
            InputElement inputElm = ((InputElement)checkElement);
            if (!mImgIdsList.isEmpty()){
                Element divImgInfo = mJxDocument.createElement("div");
                divImgInfo.putAttribute("class", "mt-1 img-info");  
                if(inputElm.isChecked()) {
                    divImgInfo.putAttribute("style", "display:block");
                } else {
                    divImgInfo.putAttribute("style", "display:none");
                }
                divImgInfo.innerHtml("Dimensions: ("+bufferedImageWidth+"x"+bufferedImageHeight+")"+" - "+" Type: "+imgType);
                divTabAction.appendChild(divImgInfo);
            } 
        });
        
        // The decoded label block is built only for a non-empty labelCode; addImage passes one
        // only in mode "21". The label goes in through a text node, so its characters appear as
        // text and are not parsed as markup.
        if (!labelCode.equals("")){
            Element divTextArea = mJxDocument.createElement("div");
            divTextArea.putAttribute("style", "float:right");

            Element tableTextArea = mJxDocument.createElement("table");

            Element trTextArea = mJxDocument.createElement("tr");
            trTextArea.putAttribute("style", "max-height:42px");
        
            Element tdTextTitleArea = mJxDocument.createElement("td");
            tdTextTitleArea.putAttribute("style", "padding:2px; vertical-align:top");
            Element tdTextLabelArea = mJxDocument.createElement("td");
            tdTextLabelArea.putAttribute("style", "padding:2px; vertical-align:top");

            Element labelParagraph = mJxDocument.createElement("p");
            Node textTitle = mJxDocument.createTextNode( LRes.getString("IMAGE_CAPTURE_DECODED_LABEL_STRING") + ": " );
            labelParagraph.appendChild(textTitle);

            Element paragraph = mJxDocument.createElement("p");  
            // Long decoded strings break at any character and scroll inside a box at most 38
            // pixels high and 170 pixels wide.
            paragraph.putAttribute("style", "max-height:38px; word-break:break-all; max-width:170px; overflow-y:auto");
            Node textLabel = mJxDocument.createTextNode(labelCode);
            paragraph.appendChild(textLabel);

            tdTextTitleArea.appendChild(labelParagraph);
            tdTextLabelArea.appendChild(paragraph);

            trTextArea.appendChild(tdTextTitleArea);
            trTextArea.appendChild(tdTextLabelArea);

            tableTextArea.appendChild(trTextArea);

            divTextArea.appendChild(tableTextArea);

            divTabAction.appendChild(divTextArea);
        }

        
        // Image
        Element divTabContent = mJxDocument.createElement("div");
        divTabContent.putAttribute("class", "img-content");
 
        Element divWrapper = mJxDocument.createElement("div");
        divWrapper.putAttribute("class", "img-wrapper");
        divWrapper.putAttribute("id", "tmpWrapperImage");
        divWrapper.putAttribute("style", "position: relative;");
        
        Element divWrapperImg = mJxDocument.createElement("img");
        // The source is the saved file path, or "images/default.png" for the placeholder, which
        // the browser resolves against the page location.
        divWrapperImg.putAttribute("src", imgFilePathToShow);
        divWrapperImg.putAttribute("width", "100%");
        divWrapperImg.putAttribute("height", "100%");
        divWrapperImg.putAttribute("id", "tmpImage");

        divWrapper.appendChild(divWrapperImg);
        divTabContent.appendChild(divWrapper);
        
        divTabPane.appendChild(divTabContent);
        
        // The overlay is added once updateImageCapturesParameters has replaced the initial empty
        // sensorName with a selected option's text.
        if(sensorName != ""){
            Element container = mJxDocument.createElement("div");
            container.putAttribute("class", "sensor-container");
            // For "All Base Imagers" four corner captions are added; they switch to the "-2"
            // styles when height is below width/3 in integer division. 2560x600 gives 853, and 600
            // is below it, so "-2" is used; 1280x800 gives 426, so it is not.
            if (sensorName.equals("All Base Imagers"))
            {
                String[] imagerTypeStyles = { "vertical-left", "vertical-right", "horizontal-left", "horizontal-right" };
                String[] imagerTypeTexts = { "Vertical left", "Vertical right", "Horizontal left", "Horizontal right" };

                if (bufferedImageHeight < bufferedImageWidth / 3)
                {
                    for (int i = 0; i < imagerTypeStyles.length; i++)
                        imagerTypeStyles[i] = imagerTypeStyles[i] + "-2";

                }
                for (int i = 0; i < imagerTypeStyles.length; i++)
                {
                    Element temp = mJxDocument.createElement("div");
                    temp.putAttribute("class", "sensor-text-style " + imagerTypeStyles[i]);
                    temp.textContent(imagerTypeTexts[i]);
                    container.appendChild(temp);
                }
            }
            else
            {
               Element sensorNameElement = mJxDocument.createElement("div");
               sensorNameElement.putAttribute("class", "sensor-text-style");
               sensorNameElement.textContent(sensorName);
               container.appendChild(sensorNameElement);   
            }
    
            // Overlay visibility copies checkboxImager at creation time; later toggles are applied
            // to every sensor-container by the checkbox listener bound in onDocumentLoadFinished.
            mJxDocument.findElementById("checkboxImager").ifPresent(element -> {
                InputElement inputElement = (InputElement) element;
                if (inputElement.isChecked())
                {
                    container.putAttribute("style", "display: block;");
                }
                else
                {
                    container.putAttribute("style", "display: none;");
                }

            });

            divWrapper.appendChild(container);
        }
        
        
        // Tab 
        Element li = mJxDocument.createElement("li");
        li.putAttribute("class", "nav-item");
        
        // The link's id imgId+"-tab" and href "#"+imgId are what selectCapturedImage and
        // removeCapturedImage look up, so imgId must be unique among open tabs.
        Element a = mJxDocument.createElement("a");
        a.putAttribute("class", "nav-link");
        a.putAttribute("id", imgId+"-tab");
        a.putAttribute("data-toggle", "tab");
        a.putAttribute("href", "#"+imgId);
        a.putAttribute("role", "tab");
        a.putAttribute("aria-controls", imgId);
        a.putAttribute("aria-selected", "false");
        a.textContent(imgId);
        
        Element i = mJxDocument.createElement("i");
        i.putAttribute("class", "icon close");
        // Closing a tab removes it; if no image remains, the placeholder tab is added back,
        // otherwise the newest remaining image, the head of mImgIdsList, becomes active.
        i.addEventListener(EventType.CLICK, eClick -> {
            System.out.println(">>>>>> "+imgId+"-tab is clicked <<<<<<<");
            
            removeCapturedImage(imgId);

            System.out.println(">>>>>> mJxElementImagesTabList Size: "+mJxElementImagesTabList.children().size());
            
            if(mImgIdsList.isEmpty()){
                addNewCapturedImage(LRes.getString("IMAGE_CAPTURE_CAPTURE_EMPTY"), "images/default.png", "images/default.png", "", "");
            }
            else{
                selectCapturedImage(mImgIdsList.get(0).toString());
            }
        }, false);
        
        a.appendChild(i);
        li.appendChild(a);
         
        // Add to html
        mJxElementImagesTabContent.appendChild(divTabPane);

        mJxElementImagesTabList.appendChild(li);
        
        // The new tab is made active before its id is recorded, which selectCapturedImage does not
        // need.
        selectCapturedImage(imgId);

        // Inserting at index 0 keeps the list newest first, which the keep-latest trimming and the
        // tab close handler depend on.
        mImgIdsList.add(0, imgId);
        
        return true;
    }
    
    /**
     * Copies the saved image file to a place chosen in a save dialog that opens in the last used
     * folder, with the image id as the default name.
     */
    private void saveButtonManagement(String imgId, String imgFilePath, String fileExtension) {
        try {
            // Get last saved image
            String lastSavedImage = ConfigProps.get().getLastSavedImage();
            JFileChooser fileChooser = new JFileChooser(lastSavedImage);
            fileChooser.setDialogTitle("Save");
            // The filter uses the extension as its description and the extension without dots as
            // the accepted suffix; ".jpg" becomes "jpg".
            fileChooser.setFileFilter(new FileNameExtensionFilter(fileExtension, fileExtension.replace(".", "")));
            fileChooser.setSelectedFile(new File(imgId));

            int userSelection = fileChooser.showSaveDialog(mJDialogMain);
            if (userSelection == JFileChooser.APPROVE_OPTION){
                File fileToSave = fileChooser.getSelectedFile();
                // The test looks for the extension anywhere in the chosen path. With ".jpg",
                // "/out/scan" is saved as "/out/scan.jpg" and "/out/scan.jpg" is kept. An empty
                // extension, as the placeholder has, always matches, so its file is copied under
                // the chosen name.
                if(fileToSave.getAbsolutePath().contains(fileExtension)){
                    Files.copy((new File(imgFilePath)).toPath(),
                                    (new File(fileToSave.getAbsolutePath())).toPath(), 
                                    StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy((new File(imgFilePath)).toPath(),
                                    (new File(fileToSave.getAbsolutePath()+"."+fileExtension.replace(".", ""))).toPath(), 
                                    StandardCopyOption.REPLACE_EXISTING);
                }
                
                // Remembers the chosen file's parent folder plus "/." as the start folder for the
                // next save dialog.
                ConfigProps.get().setLastSavedImage(Paths.get(fileToSave.getAbsolutePath()).getParent().toAbsolutePath().toString()+"/.");
                System.out.println("Save as file: " + fileToSave.getAbsolutePath()+ ", imgId = "+imgId+ ", imgFilePath = "+imgFilePath+ ", fileExtension = "+fileExtension);
            }
        } catch (HeadlessException | IOException ex) {
            System.out.println(ex.toString());
        }
    }
    
    /**
     * Document Is Loaded
     *
     * @param event
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        // Binds the loaded page to this class: captures the document, stores the elements used
        // later, sets localized texts, hides controls by device type and flags, wires listeners,
        // and adds the placeholder tab. The URL check makes a repeated load of the same URL a
        // no-op; msURL is updated before any binding.
        try {
            System.out.println(">>>>>> ImageCapturePage document is loaded <<<<<<<");

            String sURL = event.navigation().browser().url();
            System.out.println("URL: " + sURL);
            
            if (msURL.equalsIgnoreCase(sURL) == true) {
                System.out.println("ImageCapturePage document ALREADY LOADED");
                return;
            }
            
            msURL = sURL;
            
            // show loading
            monitor = ProgressUtil.createModalProgressMonitor(mWindowParent, true, false);
            monitor.setCurrent(LRes.getString("LOADING_PAGE")); // Loading...
            
            // Every step sits inside these ifPresent calls, so nothing is bound when the frame has
            // no document or the document has no root element.
            event.frame().document().ifPresent(document -> {
                mJxDocument = document;
                
                document.documentElement().ifPresent(documentElement -> {
                    mJxDocElement = documentElement;
                    
                    // Close
                    mJxDocElement.findElementById("btnImgCapClose").ifPresent(btnElement -> {
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            System.out.println(">>>>>> btnImgCapClose is clicked <<<<<<<");
                            closePage();
                        }, false);
                    });

                    // Brightness
                    mJxDocElement.findElementById("inputImgBrightness").ifPresent(btnElement -> {
                        // The slider reacts on mouse release, so a drag sends one update. For
                        // devices that are neither OEM nor FRS the values are pushed to the task
                        // at once and the flag set; OEM devices only set the flag; FRS devices do
                        // neither.
                        mJxElementInputBrightness = btnElement;
                        
                        // add listener for this button
                        btnElement.addEventListener(EventType.MOUSE_UP, eChange -> {
                            System.out.println(">>>>>> inputImgBrightness is changed <<<<<<<");
                            if(!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS())
                            {
                                updateImageCapturesParameters();  
                                changedImageCapturesParameters = true;
                            }
                            else if(mDeviceManager.getDeviceId().isOemScanEngine())
                                changedImageCapturesParameters = true;
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("brightnessView").ifPresent(btnElement -> {
                        mJxElementBrightnessView = btnElement;
                    });
                    
                    mJxDocElement.findElementById("btnImgBrightnessReset").ifPresent(btnElement -> {
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eChange -> {
                            System.out.println(">>>>>> btnImgBrightnessReset is clicked <<<<<<<");
                            if(!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS())
                            {
                                setJxElementBrightnessView(0);
                                updateImageCapturesParameters();
                                changedImageCapturesParameters = true;
                            }
                            else if(mDeviceManager.getDeviceId().isOemScanEngine())
                                changedImageCapturesParameters = true;
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("brightnessLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_BRIGHTNESS"));
                    });
                    mJxDocElement.findElementById("btnImgBrightnessResetLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_BRIGHTNESS_RESET"));
                    });
                    mJxDocElement.findElementById("labelKeepLatestImage").ifPresent(labelElement -> {
                        labelElement.textContent(LRes.getString("IMAGE_CAPTURE_KEEP_LATEST_IMAGE"));
                    });

                    // Contrast
                    mJxDocElement.findElementById("inputImgContrast").ifPresent(btnElement -> {
                        mJxElementInputContrast = btnElement;
                        
                        // add listener for this button
                        btnElement.addEventListener(EventType.MOUSE_UP, eChange -> {
                            System.out.println(">>>>>> inputImgContrast is changed <<<<<<<");
                            if(!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS())
                            {
                                updateImageCapturesParameters();  
                                changedImageCapturesParameters = true;
                            }
                            else if(mDeviceManager.getDeviceId().isOemScanEngine())
                                changedImageCapturesParameters = true;
                                
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("contrastView").ifPresent(btnElement -> {
                        mJxElementContrastView = btnElement;
                    });

                    mJxDocElement.findElementById("btnImgContrastReset").ifPresent(btnElement -> {
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eChange -> {
                            System.out.println(">>>>>> btnImgContrastReset is clicked <<<<<<<");
                            if(!mDeviceManager.getDeviceId().isOemScanEngine() && !mDeviceManager.getDeviceId().isFRS())
                            {
                                setJxElementContrastView(0);                            
                                updateImageCapturesParameters();
                                changedImageCapturesParameters = true;
                            }
                            else if(mDeviceManager.getDeviceId().isOemScanEngine())
                                changedImageCapturesParameters = true;
                        }, false);
                    });

                    mJxDocElement.findElementById("contrastLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CONTRAST"));
                    });
                    mJxDocElement.findElementById("btnImgContrastResetLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CONTRAST_RESET"));
                    });
// FRS devices lose the brightness and contrast rows; the fields bound above still refer to the
// removed nodes, so updateImageCapturesParameters can still read their text.
if(mDeviceManager.isFRS()){
                    mJxDocElement.findElementById("brightnessRow").ifPresent(btnElement -> {
                        Node parent = btnElement.parent().get();
                        parent.removeChild(btnElement);
                    });
                    mJxDocElement.findElementById("contrastRow").ifPresent(btnElement -> {
                        Node parent = btnElement.parent().get();
                        parent.removeChild(btnElement);
                    });
}
                    if(mDeviceManager.isFRS()){
                        mJxDocElement.findElementById("sensorModeLabel").ifPresent(btnElement -> {
                            btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGER"));
                        });
                    }else{
                        mJxDocElement.findElementById("sensorModeLabel").ifPresent(btnElement -> {
                            btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE"));
                        });
                    }

                    mJxDocElement.findElementById("sensorModeItem0").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM0"));
                    });
                    mJxDocElement.findElementById("sensorModeItem1").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM1"));
                    });
                    mJxDocElement.findElementById("sensorModeItem2").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM2"));
                    });
                    mJxDocElement.findElementById("sensorModeDiv").ifPresent(btnElement -> {
                        // && binds tighter than ||, so the sensor controls are hidden when
                        // disableSensorOptions is set or when neither developer mode nor FRS
                        // applies; with developer mode on, a non-FRS device and the flag off, they
                        // stay visible.
                        if(!ChromiumEngine.getInstance().IsDeveloperMode() && !mDeviceManager.isFRS() || disableSensorOptions)
                            btnElement.putAttribute("style", "display:none");
                    });
                    mJxDocElement.findElementById("imageFormatDiv").ifPresent(btnElement -> {
                        // Image format controls are shown only for FRS devices, the only ones
                        // whose format selection is read.
                        if(!mDeviceManager.isFRS())
                            btnElement.putAttribute("style", "display:none");
                    });
                    mJxDocElement.findElementById("imageFormat").ifPresent(btnElement -> {
                        if(!mDeviceManager.isFRS())
                            btnElement.putAttribute("style", "display:none");
                    });
                    mJxDocElement.findElementById("imageFormatLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGE_FORMAT"));
                    });
                    mJxDocElement.findElementById("sensorTypes").ifPresent(btnElement -> {
                        if(!ChromiumEngine.getInstance().IsDeveloperMode() && !mDeviceManager.isFRS() || disableSensorOptions)
                            btnElement.putAttribute("style", "display:none");
                    });
            
                    mJxDocElement.findElementById("show-imager-label").ifPresent(btnElement -> {
                        if(!ChromiumEngine.getInstance().IsDeveloperMode() && !mDeviceManager.isFRS() || disableSensorOptions)
                            btnElement.putAttribute("style", "display:none");
                    });
                    mJxDocElement.findElementById("captureAutoLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_AUTO"));
                    });
                    mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_ON_TRIGGER"));
                    });
                    mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_ON_DECODE"));
                    });
                    mJxDocElement.findElementById("captureSequence").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_SEQUENCE"));
                    });
                    mJxDocElement.findElementById("captureVideoLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_VIDEO"));
                    });
                    mJxDocElement.findElementById("labelCheckboxImager").ifPresent(textElement -> {
                        textElement.textContent(LRes.getString("SHOW_IMAGER_LABEL"));
                    });
                    
                    mJxDocElement.findElementById("sensorTypeSelection").ifPresent(btnElement -> {
                        mJxElementsensorTypeSelection = btnElement;
                        // When the configuration lists imagers, the page's options are replaced by
                        // them, each with the name as text and the value as value; with an empty
                        // list the page's own options stay.
                        if(!mDeviceManager.getConf().imagerList.isEmpty()){
                            for(Node n: mJxElementsensorTypeSelection.children() ) {
                                mJxElementsensorTypeSelection.removeChild(n);
                            }
                            for(Imager im : mDeviceManager.getConf().imagerList){
                                Element elem = mJxDocument.createElement("option");
                                elem.innerText(im.name);
                                elem.putAttribute("value", im.value);
                                mJxElementsensorTypeSelection.appendChild(elem);
                            }
                        }
    
                        // add listener for this button
                        btnElement.addEventListener(EventType.CHANGE, eChange -> {
                            System.out.println(">>>>>> mJxElementsensorTypeSelection is changed <<<<<<<");

                            onSensorTypeSelectionChanged();
                        }, false);
                        
                        
                    });
                    
                    mJxDocElement.findElementById("imageIlluminationDiv").ifPresent(btnElement -> {
                        // With no illumination entries the control is hidden, and the non-OEM task
                        // gets a null illumination so no value from the page is used.
                        if(mDeviceManager.getConf().imageIlluminationList.isEmpty()){
                            btnElement.putAttribute("style", "display:none");
                            if(!mDeviceManager.getDeviceId().isOemScanEngine()) {
                                mReadImageTask.setImageIllumination(null);
                            }
                        }
                    });
                    mJxDocElement.findElementById("imageIlluminationLabel").ifPresent(btnElement -> {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGE_ILLUMINATION"));
                    });
                    mJxDocElement.findElementById("imageIlluminationSelection").ifPresent(btnElement -> {
                        mJxElementImageIlluminationSelection = btnElement;
                        if(!mDeviceManager.getConf().imageIlluminationList.isEmpty()){
                            for(Node n: mJxElementImageIlluminationSelection.children() ) {
                                mJxElementImageIlluminationSelection.removeChild(n);
                            }
                            for(ImageIllumination ii : mDeviceManager.getConf().imageIlluminationList){
                                Element elem = mJxDocument.createElement("option");
                                elem.innerText(ii.name);
                                elem.putAttribute("value", ii.value);
                                mJxElementImageIlluminationSelection.appendChild(elem);
                            }
                        }
                        else{
                            btnElement.putAttribute("style", "display:none");
                        }
    
                        // add listener for this button
                        btnElement.addEventListener(EventType.CHANGE, eChange -> {
                            System.out.println(">>>>>> mJxElementImageIlluminationSelection is changed <<<<<<<");
                            

                        }, false);
                    }); 
                    
                    mJxDocElement.findElementById("imageFormatSelection").ifPresent(btnElement -> {
                        mJxElementImageFormatSelection = btnElement;
                        
                        // add listener for this button
                        btnElement.addEventListener(EventType.CHANGE, eChange -> {
                            System.out.println(">>>>>> mJxElementImageFormatSelection is changed <<<<<<<");
                            // A format change is pushed at once through
                            // updateImageCapturesParameters.
                            updateImageCapturesParameters();
                        }, false);
                    });

                    mJxDocElement.findElementById("btnImgCaptureAuto").ifPresent(btnElement -> {
                        mJxElementBtnImgCaptureAuto = btnElement;
                        
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eClick -> {

                            // Only one capture thread runs at a time, and clicks while it is alive
                            // are ignored; each thread sleeps 800 ms at the end, which keeps it
                            // alive and absorbs quick repeated clicks. The device calls and sleeps
                            // then run off the browser callback.
                            if(threadCaptureImageEvent == null || threadCaptureImageEvent.isAlive() == false) {
                                threadCaptureImageEvent = new ThreadCaptureAuto();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("btnImgCaptureOnTrigger").ifPresent(btnElement -> {
                        mJxElementBtnImgCaptureOnTrigger = btnElement;
                        
                        // The trigger mode button is hidden for FRS devices.
                        if(mDeviceManager.isFRS()){
                            btnElement.putAttribute("style", "display:none");
                        }
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eClick -> {

                            if(threadCaptureImageEvent == null || threadCaptureImageEvent.isAlive() == false) {
                                threadCaptureImageEvent = new ThreadCaptureOnTrigger();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("btnImgCaptureOnDecode").ifPresent(btnElement -> {
                        mJxElementBtnImgCaptureOnDecode = btnElement;
                        // add listener for this button
                        if (disableondecodelabel)
                            btnElement.putAttribute("style", "display:none");
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            if(threadCaptureImageEvent == null || threadCaptureImageEvent.isAlive() == false) {
                                threadCaptureImageEvent = new ThreadCaptureOnDecode();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("btnImgCaptureSequence").ifPresent(btnElement -> {
                        mJxElementBtnImgCaptureSequence = btnElement;
                          if (disableimagecapturesequence)
                            btnElement.putAttribute("style", "display:none");
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            // Sequence capture runs inside the browser callback rather than on a
                            // worker thread, and it does not change latestCaptureButton, so a
                            // decode, trigger or preview toggle still counts as active afterwards.
                            System.out.println(">>>>>> mJxElementBtnImgCaptureSequence is clicked <<<<<<<");
                            mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(labelElement -> {
                                labelElement.putAttribute("style", "color:white");
                            }); 
                            mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(labelElement -> {
                                labelElement.putAttribute("style", "color:white");
                            });
                            mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                                labelElement.putAttribute("style", "color:white");
                            });
                            onImageCaptureSequenceClicked();
                        }, false);
                    });
                    
                    mJxDocElement.findElementById("btnImgCaptureWithPreview").ifPresent(btnElement -> {
                        mJxElementBtnImgCaptureWithPreview = btnElement;
                        if (disableimagecapturewithpreview)
                            btnElement.putAttribute("style", "display:none");
                        // add listener for this button
                        btnElement.addEventListener(EventType.CLICK, eClick -> {
                            System.out.println(">>>>>> mJxElementBtnImg Capture WITH PREVIEW is clicked <<<<<<<");
                            // Preview toggles: a second click stops it, by aborting capture,
                            // resetting video and stopping the monitor on non-OEM devices or by
                            // turning capture off on OEM engines, and resets the label colour. A
                            // first click starts preview, shows its label in black and the other
                            // mode labels in white.
                            if(latestCaptureButton.equals("btnImgCaptureWithPreview")){
                                latestCaptureButton = "";
                                try{
                                    if(!mDeviceManager.isOemScanEngine()){
                                        mReadImageTask.abortCapture();
                                        resetImageVideoProperties();
                                        stopWaitingImageMonitor();
                                    } else
                                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                                } catch (Exception ex){
                                    ex.printStackTrace(System.out);
                                }
                                mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                                    labelElement.putAttribute("style", "color:white");
                                });
                            }
                            else{
                                latestCaptureButton = "btnImgCaptureWithPreview";
                                onImageCaptureWithPreviewClicked();
                                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(labelElement -> {
                                    labelElement.putAttribute("style", "color:white");
                                });
                                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(labelElement -> {
                                    labelElement.putAttribute("style", "color:white");
                                });
                                mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                                    labelElement.putAttribute("style", "color:black");
                                });
                            }
                        }, false);
                    });

                    
                    mJxDocElement.findElementById("ImagesTab").ifPresent(btnElement -> {
                        // The page's own tab entries and panes are removed, so only entries built
                        // by addNewCapturedImage remain.
                        mJxElementImagesTabList = btnElement;
                        mJxElementImagesTabList.findElementsByClassName("nav-item").forEach(item -> {
                            mJxElementImagesTabList.removeChild(item);
                        });
                    });
                    mJxDocElement.findElementById("myTabContent").ifPresent(btnElement -> {
                        mJxElementImagesTabContent = btnElement;
                        mJxElementImagesTabContent.findElementsByClassName("tab-pane fade").forEach(item -> {
                            mJxElementImagesTabContent.removeChild(item);
                        });
                    });

                    mJxDocElement.findElementById("checkboxImager").ifPresent(element -> {
                        InputElement inputElement = (InputElement) element;
                        // Each change shows or hides every sensor overlay already in the page
                        // according to the checkbox.
                        inputElement.addEventListener(EventType.CHANGE, eChange -> {
                            System.out.println(">>>>>> cccccc is changed <<<<<<<");
                            mJxDocElement.findElementsByClassName("sensor-container").forEach(sensorElement -> {
                                if (inputElement.isChecked())
                                {
                                    sensorElement.putAttribute("style", "display:block;");
                                }
                                else
                                {
                                    sensorElement.putAttribute("style", "display:none;");
                                }
                            });
                        }, false);
                    });
                    
                    // OEM engines show the values read from the device during engine setup.
                    if(mDeviceManager.getDeviceId().isOemScanEngine()){
                        setJxElementContrastView(mContrastValue);
                        setJxElementBrightnessView(mBrightnessValue);
                    }
                    
                    // Adds the placeholder tab, whose id is the localized empty-capture text;
                    // mImgIdsList is empty here, so it gets no info line, and the next capture
                    // removes it.
                    addNewCapturedImage(LRes.getString("IMAGE_CAPTURE_CAPTURE_EMPTY"), "images/default.png", "images/default.png", "", "");
                });
            });
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        } finally {
            // close loading
            if (monitor != null) {
                monitor.stop();
            }
        }
    }
    
    /**
     * Runs for each LoadFinished event; a failure to start the read task is only printed.
     */
    private void onFrameLoadFinised(LoadFinished event) {
        try {
            startEngine();
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
      
    // reset Image and Video properties
    private void resetImageVideoProperties()
    {
        // For non-OEM devices: hides the preview panel, resets the task state and turns video off;
        // OEM engines are left as they are.
        if(!mDeviceManager.isOemScanEngine()){
            videoImage.setVisible(false);
            mReadImageTask.resetState();
            mReadImageTask.enableVideo(false);
        }
    }
 
    // Generate Progress monitor - waiting for ready to capture image
    public void showWaitingImageMonitor() {
        // Replaces the shared monitor field, so stopWaitingImageMonitor and the task callbacks
        // stop whichever monitor was created last.
        monitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
        monitor.setCurrent(LRes.getString("IMAGE_CAPTURE_WAIT_TO_CAPTURE_IMAGE"));
    }

    // Stop Progress monitor - waiting for ready to capture image
    public void stopWaitingImageMonitor(){
        if (monitor != null) {
            ProgressUtil.stopMonitor(monitor);
        }
    }
  
    
    // Methods - Sensor type selection changed 
    private void onSensorTypeSelectionChanged() {
        // For non-OEM devices a sensor change aborts capture, pushes the new parameters, including
        // the sensor id, waits 200 ms and then restarts an active capture: modes "21" and "11"
        // after resetting video, and mode "07" after resetting task state only, so preview video
        // stays on. Modes "00" and "25" are not restarted.
        if(!mDeviceManager.isOemScanEngine())
        {
            try{
                mReadImageTask.abortCapture();
                stopWaitingImageMonitor();
                updateImageCapturesParameters();

                Thread.sleep(200);
                stopWaitingImageMonitor();
                if(captureStarted && (mCaptureMode.equals("21") || mCaptureMode.equals("11"))){
                    resetImageVideoProperties();
                    captureStarted = mReadImageTask.startCapture();
                }
                else if(captureStarted && mCaptureMode.equals("07")){
                    mReadImageTask.resetState();
                    captureStarted = mReadImageTask.startCapture();
                }
            } catch (InterruptedException ex){
                ex.printStackTrace(System.out);
            } catch (Exception ex){
                ex.printStackTrace(System.out);
            }
        }
    }
      
    // Methods - Image Capture: Auto
    private void onImageCaptureAutoClicked() {
        // OEM engines ask their task, if it was made, to capture. Otherwise the method sends
        // parameters, waits 200 ms, turns video off and starts mode 00. FRS devices use their own
        // capture call and leave captureStarted unchanged.
        try{
            if(mDeviceManager.isOemScanEngine()){
                if(mReadImageTaskOEM == null)
                    return;

                mReadImageTaskOEM.captureAutoImage();
            }
            else{
                updateImageCapturesParameters();
                
                Thread.sleep(200);
                
                resetImageVideoProperties();
                
                // The mode is stored before capture starts, so images from this run are named with
                // the "A_" prefix in addImage.
                mCaptureMode = "00";
                if(mDeviceManager.isFRS()){
                    mReadImageTask.startFRSCapture(mJDialogMain);
                }
                else{
                    mReadImageTask.abortCapture();
                    captureStarted = mReadImageTask.startCapture(mCaptureMode);
                }
            }
            
        } catch (InterruptedException ex){
            ex.printStackTrace(System.out);
        } catch (Exception ex){
            ex.printStackTrace(System.out);
        }
    }
    
    // Methods - Image Capture: On Trigger
    private void onImageCaptureOnTriggerClicked() {
        // Trigger capture: OEM engines ask their task, if it was made; others send parameters,
        // wait 200 ms, turn video off, abort any running capture and start mode "11", whose images
        // get the "T_" prefix.
        try{
            if(mDeviceManager.isOemScanEngine()){
                if(mReadImageTaskOEM == null)
                    return;

                mReadImageTaskOEM.captureOnTriggerImage();
            }
            else{
                updateImageCapturesParameters();
                
                Thread.sleep(200);
                
                resetImageVideoProperties();
                
                mReadImageTask.abortCapture();
                mCaptureMode = "11";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            }
            
        } catch (InterruptedException ex){
            ex.printStackTrace(System.out);
        } catch (Exception ex){
            ex.printStackTrace(System.out);
        }
    }
    
    // Methods - Image Capture: On Decode
    private void onImageCaptureOnDecodeClicked() {
        // Decode capture works like trigger capture with mode "21"; only in this mode does
        // addImage show the decoded label under the image.
        try{
            if(mDeviceManager.isOemScanEngine()){
                if(mReadImageTaskOEM == null)
                    return;

                mReadImageTaskOEM.captureOnDecodeImage();
            }
            else{
                updateImageCapturesParameters();
                
                Thread.sleep(200);
                
                resetImageVideoProperties();
                
                mReadImageTask.abortCapture();
                mCaptureMode = "21";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            }
            
        } catch (InterruptedException ex){
            ex.printStackTrace(System.out);
        } catch (Exception ex){
            ex.printStackTrace(System.out);
        }
    }
    
    // Methods - Image Capture: Sequence
    private void onImageCaptureSequenceClicked(){
        // Sequence capture with mode "25" for non-OEM devices; addImage names each image by its
        // sequence id when the image info type is Sequence. OEM engines do nothing here.
        if(!mDeviceManager.getDeviceId().isOemScanEngine())
        {
            try{            
                updateImageCapturesParameters();
            
                Thread.sleep(200);
            
                resetImageVideoProperties();

                mReadImageTask.abortCapture();
                mCaptureMode = "25";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            } catch (InterruptedException ex){
                ex.printStackTrace(System.out);
            } catch (Exception ex){
                ex.printStackTrace(System.out);
            }
        }
    }
    
    private void onImageCaptureWithPreviewClicked() {
        // Preview for non-OEM devices: after sending parameters and waiting 200 ms, video is
        // turned on before capture restarts in mode "07", and the Swing panel is shown;
        // resetImageVideoProperties is not called here because it would turn video off. Frames
        // then arrive in updateVideoImage.
        if(!mDeviceManager.getDeviceId().isOemScanEngine())
        {
            try{            
                updateImageCapturesParameters();
            
                Thread.sleep(200);
            
                mReadImageTask.resetState();
                mReadImageTask.enableVideo(true);
                mReadImageTask.abortCapture();
                mCaptureMode = "07";
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
                videoImage.setVisible(true);
            } catch (InterruptedException ex){
                ex.printStackTrace(System.out);
            } catch (Exception ex){
                ex.printStackTrace(System.out);
            }
        }
    }
    
    // Methods - Start/Stop engine
    public void startEngine() throws Exception {
        // Only non-OEM devices are started: the task begins reading, then contrast and brightness
        // are reset to 0 on the device.
        if(!mDeviceManager.getDeviceId().isOemScanEngine())
        {
            mReadImageTask.startRead();
         
            // Mechanism to set Exposure
            resetImageCapturesParameters();
        }
    }
    
    public void stopEngine() throws Exception {
        // Cleared first so that the next click on a toggle button starts its mode instead of
        // stopping it.
        latestCaptureButton = "";
        if(mDeviceManager.getDeviceId().isOemScanEngine())
        {   
            // For serial connections the port name is taken as the second colon-separated field,
            // so "X:COM3" gives "COM3"; if that port is no longer listed, the method returns
            // without talking to the device. Lines without "COM" skip this check.
            if(mDeviceManager.getConnection().getConnectionLine().contains("COM")){
                String[]portNames = SerialPortList.getPortNames();
                String currentPortName = mDeviceManager.getConnection().getConnectionLine().split(":")[1];
                if(!(ArrayUtils.contains(portNames, currentPortName))){
                    return;
                }
            }
            
            // The task is made by the constructor, or never when that failed: then there is
            // nothing to stop. Otherwise blocks the caller until the task reports its current job
            // complete; this loop has no timeout.
            if(mReadImageTaskOEM == null)
                return;
                
            while(!mReadImageTaskOEM.oemImageTaskComplete)
                Thread.sleep(1000);
            // Once the task's current job is complete, image capture is turned off and the
            // device's previous operative mode is restored.
            mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
            mReadImageTaskOEM.resetOrignalOperativeMode();
        }
        else
        {
            // Non-OEM stop order: stop reading, send contrast and brightness 0, abort capture,
            // clear captureStarted, close the Ethernet image socket, with a dialog if that fails,
            // and stop any waiting monitor.
            mReadImageTask.stopRead();

            resetImageCapturesParameters();
            
            mReadImageTask.abortCapture();
            captureStarted = false;

            if (mConnection.isEthernet()) {
                try {
                    ((HHRSocket) mConnection).closeImageSocket();
                } 
                catch (Exception ex) {
                    System.out.println(ex.toString());
                    JOptionPane.showMessageDialog(mJDialogMain,
                    LRes.getString("IMAGE_CAPTURE_CANNOT_CLOSE_SOCKET"),
                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
                }
            }
            stopWaitingImageMonitor();
        }
    }
       
    public void resetImageCapturesParameters(){
        // Non-OEM devices only: both values are set to 0 and sent to the task.
        if(!mDeviceManager.getDeviceId().isOemScanEngine())
        {
                mContrastValue = 0;
                mBrightnessValue = 0;
                System.out.println("resetExposureValue: "+mBrightnessValue+", "+mContrastValue);
    
                mReadImageTask.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }
    }
      
    /**
     * Values are parsed from the view elements' text, not from the sliders; the value attributes
     * are only printed. Text that is not an integer throws NumberFormatException, and unbound
     * elements throw NullPointerException; neither is caught here, so the caller's catch handles
     * it. OEM engines get contrast and brightness only; others get the sensor, on FRS devices
     * format and illumination, and contrast and brightness last.
     */
    public void updateImageCapturesParameters(){
        System.out.println("mJxElementInputContrast: "+mJxElementInputContrast.attributeValue("value"));
        System.out.println("mJxElementContrastView: "+mJxElementContrastView.textContent());
        mContrastValue = Integer.parseInt(mJxElementContrastView.textContent());
                
        System.out.println("mJxElementInputBrightness: "+mJxElementInputBrightness.attributeValue("value"));
        System.out.println("mJxElementBrightnessView: "+mJxElementBrightnessView.textContent());
        mBrightnessValue = Integer.parseInt(mJxElementBrightnessView.textContent());
        if(mDeviceManager.getDeviceId().isOemScanEngine()){
            mReadImageTaskOEM.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }
        else{
            try{

                SelectElement selectElement = (SelectElement)mJxElementsensorTypeSelection;
                
                // Every selected option sets the sensor id and name; a single-choice select has
                // one, so the last match wins if several are selected.
                selectElement.options().forEach(optionElement -> {
                    if(optionElement.isSelected()){
                        sensorType = optionElement.attributeValue("value");
                        mReadImageTask.setSensorID(sensorType);
                        sensorName = optionElement.innerText();
                    }
                });
            } catch(Exception ex){
                System.out.println("Image capture issue = "+ex.toString());
            }
            if(mDeviceManager.getDeviceId().isFRS()){
                try{
                    SelectElement selectElement = (SelectElement)mJxElementImageFormatSelection;
        
                    selectElement.options().forEach(optionElement -> {
                        if(optionElement.isSelected()){
                            imageFormat = optionElement.attributeValue("value");
                            mReadImageTask.setImageFormat(imageFormat );
                        }
                    });
                    SelectElement selectIlluminationElement = (SelectElement)mJxElementImageIlluminationSelection;
        
                    selectIlluminationElement.options().forEach(optionElement -> {
                        if(optionElement.isSelected()){
                            imageIllumination = optionElement.attributeValue("value");
                            mReadImageTask.setImageIllumination(imageIllumination);
                        }
                    });
                } catch(Exception ex) {
                    System.out.println("Image capture issue = "+ex.toString());
                }
            }
            
            System.out.println("changeExposureValue: "+mBrightnessValue+", "+mContrastValue);
            mReadImageTask.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }

    }
      
    /**
     * Writes both the slider's value attribute and the visible number;
     * updateImageCapturesParameters reads the number.
     */
    public void setJxElementContrastView(int contrastValue){
        mJxElementInputContrast.putAttribute("value", String.valueOf(contrastValue));
        mJxElementContrastView.innerText(String.valueOf(contrastValue));
    }
    
    public void setJxElementBrightnessView(int brightnessValue){
        mJxElementInputBrightness.putAttribute("value", String.valueOf(brightnessValue));
        mJxElementBrightnessView.innerText(String.valueOf(brightnessValue));
    }
    
    // Image Video Ready Action
    private ImageReadyAction imageReadyAction = new ImageReadyAction() {
        // Called when the task has a single image ready: downloads it with progress shown, decodes
        // it, writes it as a JPG named "I" plus the time string into customDir, adds its tab, and
        // then holds until IMG_RQ_TOUT ms have passed since the download ended. Any exception is
        // swallowed, and the finally block stops the monitor.
        @Override
        public void imageReady() {
            try {
                // Show waiting monitor
                monitor = ProgressUtil.createModalProgressMonitor(mWindowParent);

                monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                log.debug("start read image");          
                // Progress shows the count reported by the task; isStopped always returns false,
                // so the download cannot be cancelled from here.
                byte[] rxByte = mReadImageTask.getImage(new ProgressMonitorInterface() {
                    @Override
                    public void setCurrent(String status, int current) {
                        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL") + " (" + current + ")");
                    }

                    @Override
                    public void setCurrent(String status) {
                    }

                    @Override
                    public boolean isStopped() {
                        return false;
                    }

                    @Override
                    public boolean isConsole() {
                        return true;
                    }
                });
                
                long timeS = System.currentTimeMillis();
                
                // rendering result
                monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
                log.debug("rendering image of " + rxByte.length);

                System.out.println("Rendering image of " + rxByte.length);
                
                InputStream myInputStream = new ByteArrayInputStream(rxByte);
                // ImageIO.read returns null for bytes it has no reader for; the write below then
                // throws, and the catch discards the error.
                BufferedImage bufferedImage = ImageIO.read(myInputStream);

                String sImgTime = getTimeString();
                String sImgId = "I"+sImgTime;
                
                // The folder is created on first use; if mkdirs fails it is only printed, and the
                // write then fails into the catch.
                if (customDir.exists())
                  System.out.println(customDir + " already exists");
                else if (customDir.mkdirs())
                  System.out.println(customDir + " was created");
                else
                  System.out.println(customDir + " was not created");

                String imgFilePath = customDir + File.separator + sImgId+".jpg";
                System.out.println(sImgId+": "+imgFilePath);

                ImageIO.write(bufferedImage, "JPG", new File(imgFilePath));
                  
                addNewCapturedImage(sImgId, imgFilePath, imgFilePath, ".jpg", "");
                removeCapturedImage(LRes.getString("IMAGE_CAPTURE_CAPTURE_EMPTY"));
                checkToKeepLatestImageRemoveAnother();

                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                // Busy-waits in 50 ms steps so the handler does not return sooner than IMG_RQ_TOUT
                // ms after the download finished.
                while (System.currentTimeMillis() - timeS < ReadImageTaskMuseo.IMG_RQ_TOUT) {
                    Thread.sleep(50);
                }
                
            } catch (Exception e) {
                // read errors are ignored
            } finally {
                // close waiting monitor
                ProgressUtil.stopMonitor(monitor);
            }
        }
        
        // Converts an NV12 frame to RGB: a full-size plane of Y bytes is followed by one plane of
        // interleaved U and V pairs, each pair shared by a 2x2 block of pixels.
        private BufferedImage convertYUVToRGB(byte[] data, int width, int height) throws Exception {
            int r, g, b, y, u, v;

            int rgb;
            Color color;

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            
            int fileSize = data.length;
            // NV12 takes 1.5 bytes per pixel: 1280x800 needs 1,024,000 Y bytes plus 512,000 UV
            // bytes, 1,536,000 in all; any other length throws before conversion.
            long expectedSize = Math.round(1.5*height*width);

            if(fileSize != expectedSize){
                String exceptionStr = String.format("Image data does not match expected number for bytes for YUV N12. Size: %d, Expected: %d", fileSize, expectedSize);
                throw new Exception(exceptionStr);
            }
            
            int index = 0;

            int uvStartIndex = width * height;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    try
                    {
                        // j/2 is already integer division, so floor changes nothing; for width
                        // 1280, pixel i=5, j=3 reads U at uvStart+1280+4 and V one byte later.
                        int uvIndex = (int)(uvStartIndex + (width*Math.floor(j/2)) + ((Math.floor(i/2)*2)));

                        y = Byte.toUnsignedInt(data[index]);
                        index++;
                        u = Byte.toUnsignedInt(data[uvIndex]);
                        v = Byte.toUnsignedInt(data[uvIndex + 1]);

                        // Y is offset by 16 and U and V by 128, then each channel is scaled and
                        // clamped to 0..255. Y=16 with U=V=128 gives black; Y=235 gives 1.164*219,
                        // which truncates to 254, on all three channels.
                        r = (int)((1.164 * (y - 16)) + (1.596 * (v - 128)));
                        if(r > 255) r = 255;
                        if(r < 0) r = 0;
                        g = (int)(1.164 * (y - 16) - 0.813 * (v - 128) - 0.391 * (u - 128));
                        if(g > 255) g = 255;
                        if(g < 0) g = 0;
                        b = (int)((1.164 * (y - 16)) + (2.018 * (u - 128)));
                        if(b > 255) b = 255;
                        if(b < 0) b = 0;

                        color = new Color(r, g, b);
                        rgb = color.getRGB();
                        image.setRGB(i, j, rgb);
                    }
                    catch (Exception ex) 
                    {
                        // A pixel that fails to convert is painted black, and conversion goes on
                        // with the next pixel.
                        ex.printStackTrace();
                        color = new Color(0, 0, 0);
                        rgb = color.getRGB();
                        image.setRGB(i, j, rgb);
                    }
                }
            }

            return image;
        }

        // Called for each finished capture with its bytes and info: ends preview, maps the format
        // to a file suffix and ImageIO writer name, names the file by mode, saves it under the
        // temp folder together with a copy the page can display where needed, and adds the tab.
        @Override
        public void addImage(byte[] rxByte, ReadImageTaskMuseo.ImageInfo imageInfo) {
            
            try{
                System.out.println("Rendering image of "+rxByte.length+ " B (type: "+imageInfo.type.toString() +", format: "+imageInfo.format.toString()+", label: "+String.format("%s", imageInfo.decodedLabel)+")");

                imgSize = rxByte.length;

                imgType = imageInfo.format.toString();

                /*
                 Stop video after any capture
                */

                videoImage.setVisible(false);
                // Any arriving image ends preview: the panel is hidden, video turned off and, when
                // preview was the active toggle, the toggle is cleared and its label reset.
                mReadImageTask.enableVideo(false);
        
                if (latestCaptureButton.equals("btnImgCaptureWithPreview")){
                    latestCaptureButton = "";
                    mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                        labelElement.putAttribute("style", "color:white");
                    });
                }

                String extension1 = "", extension2 = "";

                // extension1 is the file suffix and extension2 the ImageIO writer name; jpg maps
                // to ".jpeg" and "JPG". A format not listed leaves both empty.
                switch(imageInfo.format){
                    case png:{
                        extension1 = ".png";
                        extension2 = "PNG";
                    }
                    break;

                    case jpg:{
                        extension1 = ".jpeg";
                        extension2 = "JPG";
                    }
                    break;

                    case bmp:{
                        extension1 = ".bmp";
                        extension2 = "BMP";
                    }
                    break;

                    case raw:{
                        extension1 = ".raw";
                        extension2 = "RAW";
                    }
                    break;

                    case tiff:{
                        extension1 = ".tif";
                        extension2 = "TIF";
                    }
                    break;
                }

				  //Local variables
                String sImgId = "",sFilename = "";
                String sImgTime = getTimeString();

                // Sequence images are named "S", the sequence id in five digits and "_", so id 42
                // gives "S00042_". Other images use the mode: "00" A_, "11" T_, "21" D_, "07" V_;
                // any other mode, such as "25" with a non-Sequence type, adds no prefix.
                switch(imageInfo.type){
                    case Sequence:{
                
                        sImgId = "S"+String.format("%05d",imageInfo.sequenceId)+"_";
                        sFilename = sImgId;
                    }
                    break;

                    default:{
                        switch(mCaptureMode){
                            case("00"):{
                                sImgId = "A_";
                                sFilename = sImgId;
                            }
                            break;

                            case("11"):{
                                sImgId = "T_";
                                sFilename = sImgId;
                            }
                            break;

                            case("21"):{
                                sImgId = "D_";
                                sFilename = sImgId;
                            }
                            break;

                            case("07"):{
                                sImgId = "V_";
                                sFilename = sImgId;
                            }
                            break;
                        }
                    }
                    break;
                }

                // Id and file name are the same: the prefix followed by the 23-digit time string.
                sImgId = sImgId + sImgTime;
                sFilename = sFilename + sImgTime;

                // Local variables
                String path = AppDataProps.get().getAppDataPath()+ File.separator + "temp" + File.separator  + "images";
                // A local folder with the same path as the field customDir, created again if it
                // was deleted.
                File customDir = new File(path);

                if (customDir.exists())
                    System.out.println(customDir + " already exists");
                else if (customDir.mkdirs())
                  System.out.println(customDir + " was created");
                else
                  System.out.println(customDir + " was not created");

                String imgFilePathToSave = customDir + File.separator + sFilename;
                String imgFilePathToShow = imgFilePathToSave;

                switch(imageInfo.format){
                    case raw:{
                        // Raw captures keep the received bytes in a ".raw" file, and a BMP copy is
                        // made for display.
                        FileOutputStream fo = new FileOutputStream(imgFilePathToSave+".raw");
                        fo.write(rxByte);
                        fo.close();

                        imgFilePathToSave = imgFilePathToSave + extension1;
                        imgFilePathToShow = imgFilePathToShow + ".bmp";

                        BMPFile f = new BMPFile();

                        //get image size in accord with stream length
                        //colour frames are YUV NV12, 1.5 bytes per pixel
                        int width = 0;
                        int height = 0;
                        boolean colorImage = false;

                        // The resolution is inferred from the byte count alone: grayscale frames
                        // use one byte per pixel, so 640*480 means 307,200 bytes, and
                        // 1280*800*3/2, 1,536,000 bytes, means a colour NV12 frame. Java requires
                        // the case constants to be distinct, and these are.
                        switch(rxByte.length){
                            case (640*480):{
                                width = 640;
                                height = 480;
                            }
                            break;

                            case (720*576):{
                                width = 720;
                                height = 576;
                            }
                            break;

                            case (1024*768):{
                                width = 1024;
                                height = 768;
                            }
                            break;

                            case (1280*720):{
                                width = 1280;
                                height = 720;
                            }
                            break;

                            case (1280*800*3/2):{
                                width = 1280;
                                height = 800;
                                colorImage = true;
                            }
                            break;

                            case (1280*800):{
                                width = 1280;
                                height = 800;
                            }
                            break;

                            case (1280*960):{
                                width = 1280;
                                height = 960;
                            }
                            break;

                            case (1280*1024):{
                                width = 1280;
                                height = 1024;
                            }
                            break;

                            case (1920*1080):{
                                width = 1920;
                                height = 1080;
                            }
                            break;

                            default:{
                                System.out.println("Image resolution not recognized.");
                            }
                        }

                        if (width > 0 && height > 0) {
                            if(colorImage)
                            {
                                try
                                {
                                    BufferedImage image = convertYUVToRGB(rxByte, width, height);
                                    File outputFile = new File(imgFilePathToShow);
                                    ImageIO.write(image, "bmp", outputFile);
                                }
                                catch (Exception ex) {
                                    System.out.println(ex.toString());
                                }
                            } else {
                                // Rows are written in reverse order because bitmap files store the
                                // bottom row first; for 640x480, source row 0 lands at offset
                                // 479*640 = 306,560.
                                byte rxByteModified[] = new byte[rxByte.length];
                                int index = 0;
                                for (int i = 0; i < height; i++) {
                                    for (int j = 0; j < width; j++) {
                                        rxByteModified[((height - i - 1) * width + j)] = rxByte[index];
                                        index++;
                                    }
                                }

                                //save to file
                                f.saveBitmap(imgFilePathToShow, rxByteModified, width, height);
                            }
                        } else {
                            // An unrecognised size still keeps the raw file, but the tab shows the
                            // placeholder image.
                            imgFilePathToShow = "images/default.png";
                        }
                    }
                    break;

                    case tiff:{
                        // TIFF images are saved as TIF and also written as PNG for display; the
                        // decoded dimensions are stored for the info line.
                        imgFilePathToSave = imgFilePathToSave + extension1;
                        InputStream myInputStream = new ByteArrayInputStream(rxByte);
                        BufferedImage bufferedImage = ImageIO.read(myInputStream);
                        bufferedImageWidth = bufferedImage.getWidth();
                        bufferedImageHeight = bufferedImage.getHeight();

                        ImageIO.write(bufferedImage, extension2, new File(imgFilePathToSave));

                        imgFilePathToShow = imgFilePathToSave.replace(extension1, "");
                        imgFilePathToShow = imgFilePathToShow+".png";

                        ImageIO.write(bufferedImage, "png", new File(imgFilePathToShow));
                    }
                    break;

                    default:
                    {
                        // Other formats are decoded and re-encoded with the mapped writer name,
                        // and the saved file is also the one shown; with no writer for the name,
                        // ImageIO.write returns false and writes nothing.
                        imgFilePathToSave = imgFilePathToSave + extension1;
                        InputStream myInputStream = new ByteArrayInputStream(rxByte);
                        BufferedImage bufferedImage = ImageIO.read(myInputStream);
                        bufferedImageWidth = bufferedImage.getWidth();
                        bufferedImageHeight = bufferedImage.getHeight();

                        ImageIO.write(bufferedImage, extension2, new File(imgFilePathToSave));
                        imgFilePathToShow = imgFilePathToSave;
                    }
                    break;
                }

                String showDecodedLabel ="";
                // The decoded label is shown only in mode "21"; String.format renders a null label
                // as "null".
                if(mCaptureMode.contentEquals("21")){
                    showDecodedLabel = String.format("%s", imageInfo.decodedLabel);
                }
                // Same three steps as in imageReady and addImageOEM: add the tab, remove the
                // placeholder, apply keep-latest trimming.
                addNewCapturedImage(sImgId, imgFilePathToShow, imgFilePathToSave, extension1, showDecodedLabel);
                removeCapturedImage(LRes.getString("IMAGE_CAPTURE_CAPTURE_EMPTY"));
                checkToKeepLatestImageRemoveAnother();
            }
            catch (FileNotFoundException ex){
                // Only file and I/O errors are caught here; other runtime exceptions leave the
                // method after the finally block stops the monitor.
                System.out.println(ex.toString());
            }
            catch (IOException ex){
                System.out.println(ex.toString());
            }
            finally {
                if (monitor != null) {
                    ProgressUtil.stopMonitor(monitor);
                }
            }
        }

        // time stamp used in image ids and file names
        public String getTimeString() {
            // Four-digit year, then two digits each for month, day, hour, minute and second, then
            // nine digits of nanoseconds: 23 digits in all, giving ids that sort by time.
            LocalDateTime t = LocalDateTime.now();
            return String.format("%04d%02d%02d%02d%02d%02d%09d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(),t.getMinute(), t.getSecond(),t.getNano());
        }

        // Receives each preview frame: scales it by 1.5, updates the frame-rate label every five
        // frames, shows the frame and pushes the current page parameters.
        @Override
        public void updateVideoImage(Image imageToShow) {
            try{
                ImageIcon startImage = new ImageIcon(imageToShow);
                // Scaling by 1.5 turns a 640x480 frame into 960x720.
                ImageIcon scaledImage = new ImageIcon(startImage.getImage().getScaledInstance((int) (startImage.getIconWidth() * 1.5), (int) (startImage.getIconHeight() * 1.5), Image.SCALE_SMOOTH));

                // time
                long newTime = System.currentTimeMillis();

                // fps
                if(fpsCounter > 4){
                    // At the start of the sixth call the sum of five per-frame rates is averaged
                    // and shown, then the window starts again.
                    deltaT = deltaT/5;

                    labelFPS.setText(LRes.getString("FPS_LABEL") + ": " + String.valueOf(deltaT));
                    deltaT = 0;
                    fpsCounter = 0;
                }

                // Each frame adds 1000 divided by the milliseconds since the previous frame: 40 ms
                // adds 25, and 300 ms adds 3 by integer division. Two frames in the same
                // millisecond make the division throw, so that frame is printed as an error and
                // not shown.
                deltaT+= (1000 / ((int)(newTime-oldTime)));
                oldTime = newTime;
                fpsCounter++;

                labelImageToShow.setIcon(scaledImage);
                
                System.out.println("New image set. "+ (LocalDateTime.now()).toString());
                // Parameters are pushed on every frame, so slider and selection changes take
                // effect while preview runs.
                updateImageCapturesParameters();
            }
            catch (Exception ex){
                ex.printStackTrace(System.out);
            }
            finally {           
                if(monitor!=null){
                    ProgressUtil.stopMonitor(monitor);
                }
            }
        }

        @Override
        public void errorHandling(String errMsg) {
            // Stops any monitor, hides the preview and shows the task's message in an exception
            // dialog without an owner window.
            if (monitor != null) {
                ProgressUtil.stopMonitor(monitor);
            }

            videoImage.setVisible(false);

            JException.showException(null, new Exception(errMsg));
        }
    };


    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Switches to the Nimbus look and feel when it is installed; any failure is logged at
        // SEVERE. The queued task only prints a line, and no page is built.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                System.out.print("END TEST");
            }
        });
    }

    /*
    Getter for the engine device manager
    */
    public DeviceManager getDeviceManager(){
        // Exposes the device manager passed to the constructor.
        return mDeviceManager;
    }

    /**
     * Worker for the decode button. A second click while decode is active stops it, by aborting
     * capture on non-OEM devices or turning capture off on OEM engines, and resets its label;
     * otherwise it starts decode capture, shows its label in black and the trigger and video
     * labels in white.
     */
    public class ThreadCaptureOnDecode extends Thread{
        @Override
        public void run(){
            System.out.println(">>>>>> mJxElementBtnImgCaptureOnDecode is clicked <<<<<<<");
            if(latestCaptureButton.equals("btnImgCaptureOnDecode")){
                latestCaptureButton = "";
                try{
                    if(!mDeviceManager.isOemScanEngine()){
                        mReadImageTask.abortCapture();
                        stopWaitingImageMonitor();
                    } else
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                } catch (Exception ex){
                    ex.printStackTrace(System.out);
                }
                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(labelElement -> {
                        labelElement.putAttribute("style", "color:white");
                    });
            }
            else{
                latestCaptureButton = "btnImgCaptureOnDecode";
                onImageCaptureOnDecodeClicked();
                 
                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(labelElement -> {
                    labelElement.putAttribute("style", "color:black");
                });

                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(labelElement -> {
                    labelElement.putAttribute("style", "color:white");
                });
                mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                    labelElement.putAttribute("style", "color:white");
                });
            }
            try{
                // Keeps the thread alive 800 ms more, so the click handler ignores clicks in that
                // time.
                Thread.sleep(800);
            }catch (Exception ex){
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Worker for the trigger button, with the same toggle, stop and label rules as the decode
     * worker, applied to the trigger mode.
     */
    public class ThreadCaptureOnTrigger extends Thread{
        @Override
        public void run(){
            System.out.println(">>>>>> mJxElementBtnImgCaptureOnTrigger is clicked <<<<<<<");
            if(latestCaptureButton.equals("btnImgCaptureOnTrigger")){
                latestCaptureButton = "";
                try{
                    if(!mDeviceManager.isOemScanEngine()){
                        mReadImageTask.abortCapture();
                        stopWaitingImageMonitor();
                    } else
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                } catch (Exception ex){
                    ex.printStackTrace(System.out);
                }
                        mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(labelElement -> {
                            labelElement.putAttribute("style", "color:white");
                        });
            }
            else{
                latestCaptureButton = "btnImgCaptureOnTrigger";
                onImageCaptureOnTriggerClicked();
                
                mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(labelElement -> {
                    labelElement.putAttribute("style", "color:black");
                });

                mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(labelElement -> {
                    labelElement.putAttribute("style", "color:white");
                });
                mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                    labelElement.putAttribute("style", "color:white");
                });
            }
            try{
                Thread.sleep(800);
            }catch (Exception ex){
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Worker for the auto button: there is no toggle, since every click captures again. OEM
     * engines wait 1000 ms first; the other mode labels are reset to white before capture, and the
     * thread then stays alive 800 ms.
     */
    public class ThreadCaptureAuto extends Thread{ 
        @Override
        public void run(){
            System.out.println(">>>>>> mJxElementBtnImgCaptureAuto is clicked <<<<<<<");
            latestCaptureButton = "btnImgCaptureAuto";
                    
            if(mDeviceManager.isOemScanEngine()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace(System.out);
                }
            }

            mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(labelElement -> {
                labelElement.putAttribute("style", "color:white");
            });

            mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(labelElement -> {
                labelElement.putAttribute("style", "color:white");
            });

            mJxDocElement.findElementById("captureVideoLabel").ifPresent(labelElement -> {
                labelElement.putAttribute("style", "color:white");
            });

            onImageCaptureAutoClicked();

            try{
                Thread.sleep(800);
            }catch (Exception ex){
                ex.printStackTrace(System.out);
            }
        }  
    }
}
