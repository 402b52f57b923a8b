/*
 * Shows a dialog hosting an embedded browser page where the user picks a serial port or a detected
 * USB-HID device, forces that device to start its application, and connects to it. openPage builds
 * the dialog and starts HID watching. Once the page document loads, onDocumentLoadFinished
 * captures the DOM elements, wires the click handlers and fills the port list. A click runs
 * connectionButtonAction on a worker thread, which routes to resetCom or resetHID; on success
 * these fire CONNECT_TO_DEVICE with a DeviceId. As a macro, runMacro adds listeners that run the
 * service command list on the connected device, close the page and turn the close code into the
 * status that getStatus reports.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.upfirmw.JDialogMuseoReset;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Extends a bindable bean model so that firePropertyChange reaches registered listeners; the same
 * instance serves as the page and as the macro.
 */
public class ForceDeviceConnectionPage extends Model implements IMacroExecutor
{
    /**
     * Property fired with the DeviceId of a device that answered after a reset; both reset routes
     * fire it only when the id is not null.
     */
    public static final String CONNECT_TO_DEVICE = "CONNECT_TO_DEVICE";
    /**
     * Progress monitor of the current reset step; resetCom and resetHID replace it and stop it in
     * their finally blocks, while the CONNECT_TO_DEVICE listener opens its own.
     */
    private JmProgressMonitor mProgressMonitor = null;
    /**
     * Set only inside the Swing runnable of initializeComponents and cleared by closePage;
     * openPage builds the page only while this is null.
     */
    private JDialog mJDialogMain = null;
    private Frame  mJFrameParent = null;

    
    /**
     * Disabled by enableAction during a connection attempt; the window-closing handler refuses to
     * close the dialog while it is disabled.
     */
    private JButton mJButtonClose = null;
    /**
     * Obtained from ChromiumEngine when the page opens; closePage drops the reference without
     * closing the browser.
     */
    private Browser mJxBrowser = null;
    /**
     * Owner document used by addSelectOption to create option elements, so it must be captured
     * before options are added.
     */
    private Document mJxDocument = null;
    /**
     * DOM element handles captured when the page document loads; every helper given a null handle
     * returns early or returns a default.
     */
    private Element mJxDocElement = null;
    private Element mJxElementBtnConnect = null;
    private Element mJxElementSelectPort = null;
    private Element mJxElementCheckEraseConfig = null;
  
    /**
     * Background USB-HID watcher from initHID; it stays null if activation failed, so every use
     * checks for null first.
     */
    private UsbHidTask usbHidTask;
    /**
     * Value and text of the select option that marks the HID route; connectionButtonAction
     * compares the selected port against it.
     */
    private String USB_HID = "USB-HID"; 
    /**
     * Product id reported by hidFound and cleared by hidLose.
     */
    private String pidHID = null;
    
    /**
     * Selected option value read when connect is clicked; getSelectedOptionValue yields "" rather
     * than null when nothing is selected.
     */
    private String port = null; 
    /**
     * Last URL handled by onDocumentLoadFinished; it starts empty, so the first load is always
     * handled, and later loads with the same URL, ignoring case, are skipped.
     */
    private String msURL = "";
    /**
     * Dialog title; runMacro sets it, and when it is empty the parent frame's title is used
     * instead.
     */
    private String msPageTitle = "";
    /**
     * Starts as ABORTED; runMacro sets INPROGRESS and the page-closed listener sets COMPLETED on
     * close code 0 or ABORTED on any other code.
     */
    private EXECUTION_STATUS mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
    /**
     * Commands run by executeServiceCommands after a successful connection; it is null until
     * setServiceCommandList is called.
     */
    private List<String> mServiceCommandList = null;
    
    /**
     * Fired by closePage with the close code as the new value; in this class 0 means success and 1
     * means abort or failure.
     */
    public static final String FORCE_DEVICE_CONNECTION_PAGE_CLOSED = "FORCE_DEVICE_CONNECTION_PAGE_CLOSED";
    
    /**
     * Leaves the parent frame null, yet the open and connect paths read the parent's title, so a
     * parent must be supplied through runMacro before the page opens.
     */
    public ForceDeviceConnectionPage()
    {
    }
    public ForceDeviceConnectionPage(Frame parent)
    {
        mJFrameParent = parent;
    }

    /**
     * The dialog is created later on the event thread, so the field checked here stays null until
     * that runnable has run; modal is handed to the JDialog constructor.
     */
    public void openPage(boolean modal)
    {
        if(mJDialogMain == null)
        {
            // Builds the browser, the listeners and the dialog, and starts loading the page.
            initializeComponents(mJFrameParent, modal);

            // HID watching starts after the page begins loading; a device found before the select
            // element is captured is not added, because addSelectOption returns early on a null
            // element.
            initHID();
        }
    }
    
    /**
     * Can be called when already closed: the dialog steps are skipped but the closed event still
     * fires with errCode, so listeners can see several close events.
     */
    public void closePage(int errCode)
    {
        // When initHID created usbHidTask, device search is suspended before the dialog goes
        // away.
        if (usbHidTask != null)
            usbHidTask.setSuspendFind(true);
        
        mJxBrowser = null;
        if(mJDialogMain != null)
        {
            mJDialogMain.setVisible(false);
            // dispose releases the dialog's native resources; the field is then cleared so that a
            // later openPage would build a new page.
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        System.gc();
        // Sent synchronously to listeners on the calling thread; in runMacro this sets the final
        // macro status.
        firePropertyChange(ForceDeviceConnectionPage.FORCE_DEVICE_CONNECTION_PAGE_CLOSED, null, errCode);
    }
    
    /**
     * Gets a secondary browser keyed by this class name, registers the navigation listeners,
     * queues the dialog build on the event thread and then loads the local page; the method
     * returns before the dialog exists.
     */
    private void initializeComponents(Frame parent, boolean modal)
    {
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ForceDeviceConnectionPage.class.getName());
        // Stops the open here; runMacro catches the exception and reports ABORTED.
        if(mJxBrowser == null)
            throw new NullPointerException("Secondary browser is null.");

        // Both listeners are registered before loadUrl, so the first load cannot finish
        // unobserved.
        mJxBrowser.navigation().on(LoadFinished.class, (event) -> {
            onFrameLoadFinised(event);
        });

        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, (event) -> {
            onDocumentLoadFinished(event);
        });

        // Swing components must be created on the event dispatch thread, so the whole view and
        // dialog build is queued rather than run on the caller's thread.
        SwingUtilities.invokeLater(() ->
        {       
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            // Turns off drag and drop in the embedded view, so nothing dragged onto the page is
            // handled by the browser.
            view.dragAndDrop().disable();
                    
            JPanel jPanelFooter = new JPanel();

            mJButtonClose = new JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener((evt) -> {
                jButtonCloseActionPerformed(evt);
            });
            
            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The leading gap prefers 697 pixels and may stretch up to Short.MAX_VALUE, pushing
            // the Close button to the trailing edge of the footer.
            jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap(697, Short.MAX_VALUE)
                    .addComponent(mJButtonClose)
                    .addContainerGap())
                );
            // A preferred size of -1 means the default size; the stretchable gap keeps the button
            // at the bottom.
            jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap(-1, Short.MAX_VALUE)
                    .addComponent(mJButtonClose)
                    .addContainerGap())
                );

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);
            // When no title was set, the parent title is copied into the field, so it is also kept
            // for later opens.
            if(msPageTitle.isEmpty())
                msPageTitle = parent.getTitle();
            mJDialogMain.setTitle(msPageTitle);
            // The title-bar close mirrors the Close button with code 1 but is ignored while the
            // button is disabled, which keeps the dialog open during a connection attempt.
            mJDialogMain.addWindowListener(new WindowAdapter() {
                
                @Override
                public void windowClosing (WindowEvent e) {
                    try {
                        if (!mJButtonClose.isEnabled()){
                            return;
                        } else {
                            closePage(1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // With DO_NOTHING_ON_CLOSE, the listener above is the only thing that reacts to the
            // window close button.
            mJDialogMain.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            mJDialogMain.setSize(590, 580);
            mJDialogMain.setLocationRelativeTo(parent);  
            // For a modal dialog, setVisible does not return until the dialog is hidden, while
            // Swing keeps dispatching events in the meantime.
            mJDialogMain.setVisible(true);
        });
        // Page path built from the application data folder and a fixed relative path under it; the
        // page's images are resolved from the same folder in saveBarcodeImage.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/forceDeviceConnection/index.html");
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    private void jButtonCloseActionPerformed(ActionEvent evt)
    {
        closePage(1);
    }
    
    /**
     * Does nothing; all page setup happens per frame document in onDocumentLoadFinished.
     */
    private void onFrameLoadFinised(LoadFinished event)
    {
    }    

    /**
     * Replaces the text of known element ids with localized strings; the intro uses innerHtml, so
     * its string may carry markup, while the others use textContent and show the text literally;
     * any missing id is skipped.
     */
    private void localizeGUI(Element docElement)
    {
        if(docElement == null)
            return;

        docElement.findElementById("idIntro1").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("FORCE_DEVICE_CONNECTION_INTRO1"));
        });
        docElement.findElementById("lblDeleteConfig").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_DELETE_CFG"));
        });
        docElement.findElementById("lblPort").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_PORT_NAME"));
        });
        docElement.findElementById("btnSaveBarcode").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_SAVE_BARCODE"));
        });
        docElement.findElementById("btnConnectToDevice").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_CONNECT"));
        });
    }
    /**
     * Runs once for each new URL: it captures the document, hides developer-only elements,
     * localizes the page, wires the connect and save buttons, and rebuilds the port list; any
     * exception is printed and the page stays as loaded.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
    {
        try
        {
            String sURL = event.navigation().browser().url();
            // Compares against the browser URL, not the frame's, so on the first load msURL ""
            // differs and the page is set up, while another frame finishing under the same browser
            // URL is skipped.
            if(msURL.equalsIgnoreCase(sURL) == false)
            {
                msURL = sURL;

                event.frame().document().ifPresent(document ->        
                {
                    mJxDocument = document;
                    document.documentElement().ifPresent(documentElement ->        
                    {
                        mJxDocElement = documentElement;
                        // hide devMode elements
                        if(ChromiumEngine.getInstance().IsDeveloperMode() == false)                     
                            mJxDocElement.findElementsById("devMode").forEach(devMode -> {
                                devMode.putAttribute("style", "display:none");
                            });
                        localizeGUI(documentElement);
                        
                        documentElement.findElementById("btnConnectToDevice").ifPresent(btnElement -> {
                            mJxElementBtnConnect = btnElement;
                            // The click calls connectToDevice, which moves the slow reset onto a
                            // worker thread so the browser callback returns at once; false
                            // registers for the bubbling phase.
                            btnElement.addEventListener(EventType.CLICK, eClick -> connectToDevice(), false);
                            // enableElement gives the button its enabled style classes and removes
                            // any disabled attribute.
                            enableElement(btnElement);
                           
                        });
                        mJxDocElement.findElementById("selectCOMPort").ifPresent(btnElement -> {
                            mJxElementSelectPort = btnElement;
                            
                            // clean select options
                            mJxElementSelectPort.children().forEach(item -> mJxElementSelectPort.removeChild(item));
                            
                            // Clears the serial port cache before ConnectionLine.readParamList
                            // reloads portNames, so the list reflects the ports present now.
                            HHRSerialUtility.clearPortList();
                            ConnectionLine.readParamList();
                            for (int i = 0; i < ConnectionLine.portNames.length; i++) {
                                System.out.println(i + ":" + ConnectionLine.portNames[i]);
                                // Each port name serves as both the option value and its label, so
                                // the selected value is the port name itself.
                                addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], ConnectionLine.portNames[i]);
                            }
                        });
                        mJxDocElement.findElementById("checkEraseConfig").ifPresent(btnElement -> {
                            // Captured so the reset methods can read its checked state when the
                            // user connects; it is enabled on load.
                            mJxElementCheckEraseConfig = btnElement;
                            enableElement(btnElement);
                        });
                        mJxDocElement.findElementById("btnSaveBarcode").ifPresent(btnElement -> {
                            // Clicking the save button exports the page's barcode image through
                            // saveBarcodeImage.
                            btnElement.addEventListener(EventType.CLICK, eClick -> saveBarcodeImage(), false);
                        }); 
                    });
                });
            }     
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }    
    
    /**
     * Casts to SelectElement, so the element must be a select; the option is made from the
     * captured document and appended as the last entry.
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

    /**
     * Removes only the first option whose value matches ignoring case, then stops.
     */
    private void removeSelectOption(Element element, String val) {
        if (element == null) {
            return;
        }

        SelectElement selectElement = (SelectElement) element;
        Iterator itt = selectElement.options().iterator();
        while (itt.hasNext()) {
            OptionElement optionElement = (OptionElement) itt.next();
            if (optionElement.attributeValue("value").equalsIgnoreCase(val)) {
                selectElement.removeChild(optionElement);
                break;
            }
        }
    }

    /**
     * Setting the select's value makes the matching option the selected one, as hidFound does with
     * USB_HID.
     */
    private void selectOptionValue(Element element, String val) {
        if (element == null) {
            return;
        }

        SelectElement selectElement = (SelectElement) element;
        selectElement.value(val);
    }

    /**
     * Returns the value of the first selected option, and "" when nothing is selected or the
     * element is null; "" passes the null check in connectToDevice.
     */
    private String getSelectedOptionValue(Element element) {
        if (element == null) {
            return "";
        }

        SelectElement selectElement = (SelectElement) element;
        Iterator itt = selectElement.options().iterator();
        while (itt.hasNext()) {
            OptionElement optionElement = (OptionElement) itt.next();
            if (optionElement.isSelected()) {
                return optionElement.attributeValue("value");
            }

        }

        return "";
    }

    /**
     * An element counts as a button when its XPath contains "button"; only buttons get their style
     * class reset, while the disabled attribute is removed from any element.
     */
    private void enableElement(Element element) {
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if (xPath.contains("button")) {
            element.putAttribute("class", "btn btn-outline-warning btn-lg");
        }

        element.removeAttribute("disabled");
    }
    
    /**
     * The disabled attribute's presence alone disables the element, so an empty value is enough;
     * buttons also get the disabled style class.
     */
    private void disableElement(Element element) {
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if (xPath.contains("button")) {
            element.putAttribute("class", "btn btn-outline-warning btn-lg disabled");
        }
        element.putAttribute("disabled", "");
    }
    
    /**
     * Enabled means no disabled attribute; a null element counts as not enabled.
     */
    private boolean isElementEnable(Element element) {
        if (element == null) {
            return false;
        }
            
        boolean isDisabled = element.hasAttribute("disabled");
        
        return !isDisabled;
    }
        
    
    /**
     * Acts only on input elements whose type is checkbox, ignoring case; any other element is left
     * unchanged.
     */
    private void setElementCheck(Element element, boolean isCheck) {
        if (element == null) {
            return;
        }
        
        String xPath = element.xPath();
        if (xPath.contains("input")) {
            if (element.attributeValue("type").equalsIgnoreCase("checkbox")) {
                InputElement inputElm = (InputElement) element;
                if (isCheck) {
                    inputElm.check();
                } else {
                    inputElm.uncheck();
                }
            }
        }
    }
    
    /**
     * Returns false for null or non-checkbox elements, so a missing erase checkbox means the reset
     * keeps the configuration.
     */
    private boolean getElementCheck(Element element) {
        if (element == null) {
            return false;
        }
        String xPath = element.xPath();
        if (xPath.contains("input")) {
            InputElement inputElm = (InputElement) element;
            if (inputElm.isCheckbox()) {
                return inputElm.isChecked();
            }

        }

        return false;
    }    
    
    /**
     * Activates the shared HID task with a callback that keeps the select in step with the device:
     * found adds and selects the USB-HID option, lost removes it. Activation errors are shown and
     * leave usbHidTask null.
     */
    private void initHID() {

        try {
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {

                @Override
                public void hidFound(String pid) {
                    pidHID = pid;
                    addSelectOption(mJxElementSelectPort,USB_HID, USB_HID);
                    selectOptionValue(mJxElementSelectPort,USB_HID);
                }

                @Override
                public void hidLose() {
                    pidHID = null;
                    removeSelectOption(mJxElementSelectPort,USB_HID);
                }
            });
            // Find is started here and suspended again when connecting or closing the page.
            usbHidTask.setSuspendFind(false);
        } catch (Exception t) {
            JException.showException(t);
        }
    }
    
    /**
     * The port is read from the DOM on the click callback's thread before the worker starts; the
     * worker then runs the whole reset in the background.
     */
    private void connectToDevice() {
        port = getSelectedOptionValue(mJxElementSelectPort);
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                if(port == null) {
                    return null;
                }
                connectionButtonAction();
                return null;
            }
        };
        worker.start();
    }
    
    /**
     * Disables the controls, pauses HID find, resets through the HID task or the serial port
     * according to the selection, and shows a reset-failed message when the route returns false;
     * the controls are enabled again in finally. For example, "USB-HID" goes to resetHID, while
     * "COM3" goes to resetCom.
     */
    private void connectionButtonAction() {
        if(port == null) {
            return;
        }
        enableAction(false);
        // Title for the failure message, taken from the parent frame, so mJFrameParent must not be
        // null here.
        String title = this.mJFrameParent.getTitle();
        boolean ok = false;
        try {
            // Pausing HID find keeps the watcher from adding or removing the USB-HID option while
            // the device restarts during the reset.
            if (usbHidTask != null)
                usbHidTask.setSuspendFind(true);
            if(port.equals(USB_HID)){
                ok = resetHID();
                if (ok && mJDialogMain != null) {
                    // Only the HID route closes the page here, unless resetHID or the
                    // CONNECT_TO_DEVICE listener already closed it. A successful RS232 reset fires
                    // CONNECT_TO_DEVICE, and its listener closes the page.
                    closePage(0);
                }
            }else{
                ok = resetCom();
            }
            // resetHID returns true after showing its own port-not-found message, so that case
            // does not also show this one.
            if (!ok) {

                String text = LRes.getString("MUSEO_PROG_RESET_KO");
                javax.swing.JOptionPane.showMessageDialog(this.mJFrameParent, text, title, javax.swing.JOptionPane.INFORMATION_MESSAGE);

            }
        } finally {
            enableAction(true);
        }
    }
    
    /**
     * Keeps the Swing Close button and the page's connect button in the same state.
     */
    private void enableAction(boolean enable) {
        mJButtonClose.setEnabled(enable);
        if (enable) {
            enableElement(mJxElementBtnConnect);
        } else {
            disableElement(mJxElementBtnConnect);
        }
    }

    /**
     * Returns null when the identification read is blank; otherwise a DeviceId that carries the
     * given line, so callers pass the line that is actually in use.
     */
    private DeviceId startEditDevice(Connection connection, String resetConnectionLine) throws Exception
    {
        String id = Connection.readIdentification(connection);
        if (StringUtils.isNotBlank(id))
        {
            DeviceId deviceId = new DeviceId(id);
            deviceId.setConnectionLine(resetConnectionLine);
            return deviceId;
        }
        return null;
    }
    
    /**
     * Opens the port at 9600 8N1, applies the 115200 line from ConnectionLine.setSpeed, and polls
     * echo frames until a PID arrives, 50 seconds pass or the user stops the monitor. With a PID
     * it sends start-app, with or without delete, waits, reads the identification and fires
     * CONNECT_TO_DEVICE. It returns true only when a DeviceId was read, and false after showing
     * any exception.
     */
    private boolean resetCom()
    {
        DeviceId deviceId = null;
        try
        {
            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
            
            mProgressMonitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));
            String pid = null;
            // For port "COM3", this line is "RS232:COM3:9600:N:8:1".
            String defConnectionLine = "RS232:" + port + ":9600:N:8:1"; 
            Connection connection = Connection.get(defConnectionLine);
            String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
            // The faster line replaces the one the connection was obtained with before any frame
            // is sent, and the DeviceId later carries it too.
            connection.setConnectionLine(resetConnectionLine);
            HostFrame hf = new HostFrame(connection);
            DeviceFrame df = new DeviceFrame(connection);
            long timeS = System.currentTimeMillis();
            // The labeled block lets break result leave the endless do-while from the check at the
            // top of each pass.
            result:
            {
                do
                {      
                    // Each pass sleeps at least 52 ms plus I/O time, so the 50000 ms limit allows
                    // at most about 961 echo attempts.
                    if(System.currentTimeMillis() - timeS >= 50000L || pid != null || mProgressMonitor.isStopped())
                        break result;

                    hf.send(HostFrame.ECHO_B);
                    Thread.sleep(2);
                    byte[] b = df.receive();
                    if(b.length > 0)
                    {
                        // getPID gives null for a reply without a PID, and polling goes on.
                        byte[] pidB = DeviceFrame.getPID(b);
                        if(pidB != null)
                            pid = SmartUtil.bytesToHex(pidB);
                    }
                    Thread.sleep(50);
                } while(true);
            }
            // Without a PID the device never answered, deviceId stays null and the method returns
            // false.
            if(pid != null)
            {
                // The echo monitor is closed and a new wait monitor is opened for the start-app
                // step.
                ProgressUtil.stopMonitor(mProgressMonitor);
                
                mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
                mProgressMonitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                                
                // force the delete of configuration
                boolean deleteConf = getElementCheck(mJxElementCheckEraseConfig);
                if(deleteConf){
                    hf.send(HostFrame.START_APP_AND_DELETE_B);
                    // Resource value with an 8000 ms default, slept in full to give the device
                    // time to start before it is identified.
                    long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
                    Thread.sleep(timeout);

                    mProgressMonitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    deviceId = startEditDevice(connection, resetConnectionLine);
                    // Listeners run synchronously on this worker thread, so runMacro's listener
                    // runs the service commands and closes the page before this method returns.
                    if (deviceId != null)
                        firePropertyChange(CONNECT_TO_DEVICE, null, deviceId);                    
                }else{
                    // Without the erase option the device is only told to start its application,
                    // keeping its configuration.
                    hf.send(HostFrame.START_APP_B);
                    long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
                    Thread.sleep(timeout);
                    
                    mProgressMonitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null)
                        firePropertyChange(CONNECT_TO_DEVICE, null, deviceId);                    
                }
            }
        }catch (Exception x)
        {
            JException.showException(mJFrameParent, x);
            return false;
        } finally
        {
            // Stops whichever monitor is current, including after an exception.
            ProgressUtil.stopMonitor(mProgressMonitor);
        }
        return deviceId != null;
    }
    
    /**
     * Snapshots the port list, tells the HID task to start the application with or without delete,
     * then waits up to the timeout for a new port to appear and tries to identify the device
     * there. It returns false when the task refuses or an exception occurs, and true when no new
     * port appears or a DeviceId is read.
     */
    private boolean resetHID() {
        DeviceId deviceId = null;
        // The snapshot taken before the device restarts lets a newly enumerated port be told apart
        // from ports already present.
        Vector<String> startPorts = JDialogMuseoReset.getPorts();
        try {

            boolean ok = false;
            
            // force the delete of configuration
            boolean deleteConf = getElementCheck(mJxElementCheckEraseConfig);
            if (deleteConf) {
                ok = usbHidTask.startAppAndDelete();
            } else {
                ok = usbHidTask.startApp();
            }

            // When the HID task refuses, the method returns before any monitor is opened.
            if (!ok) {
                return false;
            }

            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
            long timeout = ARes.getInt("force_device_connectiom_usb_hid_timeout", 8000);
            mProgressMonitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));

            Vector<String> endPorts = new Vector<>();
            do {
                // With the 8000 ms default, the countdown is reduced before each wait: eight
                // one-second waits run through 7000 down to 0, and the ninth pass reaches -1000
                // and stops, about 8 seconds in all.
                timeout -= 1000L;
                if (timeout < 0) {
                    break;
                }

                Thread.sleep(1000);
                
                endPorts = JDialogMuseoReset.getPorts();
                // Leaves only ports present now but absent before; with an empty snapshot, every
                // current port counts as new.
                if (startPorts.size() > 0) {
                    endPorts.removeAll(startPorts);
                }

                if (endPorts.size() <= 0) {
                    // continue jumps to the while(true) test, which starts the next one-second
                    // wait.
                    continue;
                }
                break;
            } while (true);

            int i = 0;
            String title = mJFrameParent.getTitle();
            // No new port: this closes the page with code 1 itself and returns true, so the caller
            // neither shows the reset-failed message nor closes the page again.
            if (endPorts.size() <= 0) {
                mProgressMonitor.stop();
                String text = LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL");
                javax.swing.JOptionPane.showMessageDialog(mJFrameParent, text, title, javax.swing.JOptionPane.INFORMATION_MESSAGE);

                closePage(1);
                return true;
            }

            // i is still 0, so the first new port is used; i is reused as the loop counter below.
            String newPort = endPorts.get(i);

            // Up to three identification attempts, each after a wait with a 1000 ms default, at
            // 9600 baud on the new port; the DeviceId carries that 9600 line.
            int waitConnection = ARes.getInt("force_device_connectiom_wait", 1000);
            for (i = 0; i < 3; i++) {
                Thread.sleep(waitConnection);
                String connectionLine = "RS232:" + newPort + ":9600:N:8:1";
                Connection connection = Connection.get(connectionLine);                
                // open and edit dpm
                deviceId = startEditDevice(connection, connectionLine);

                if (deviceId != null) {
                    // Stops at the first success; runMacro's listener runs synchronously on this
                    // thread and closes the page, so the caller finds the dialog already gone.
                    firePropertyChange(CONNECT_TO_DEVICE, null, deviceId);
                    break;
                }
            }

        } catch (Exception x) {

            // For any exception other than an IOException, the HID task is ended before the error
            // is shown.
            if (usbHidTask != null && !(x instanceof IOException)) {
                try {
                    usbHidTask.end(5000, 50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            JException.showException(mJFrameParent, x);
            return false;
        } finally {
            ProgressUtil.stopMonitor(mProgressMonitor);
        }
        return deviceId != null;
    }
    
    /**
     * Sets a look and feel if installed and queues a print; it never opens the page. Look-and-feel
     * failures are logged and ignored.
     */
    public static void main(String[] args) {

        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(FirmwareUpgradePage.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                System.out.print("END TEST");
            }
        });
    }   
    
    /**
     * Stores the parent and title, opens the page modally and registers each listener only when
     * none is present, so repeated runs do not stack listeners. It returns INPROGRESS once the
     * page is open, or ABORTED if opening threw; the final result is read later through getStatus.
     */
    @Override
    public EXECUTION_STATUS runMacro(Frame parent, String title)
    {
        try
        {
            mJFrameParent = parent;
            msPageTitle = title;
            openPage(true);            
            if(getPropertyChangeListeners(ForceDeviceConnectionPage.CONNECT_TO_DEVICE).length <= 0)
            {
                addPropertyChangeListener(ForceDeviceConnectionPage.CONNECT_TO_DEVICE, (PropertyChangeEvent evt) ->
                {
                    // Its own monitor: mProgressMonitor is the reset's, open while this runs.
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
                    try
                    {
                        monitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_EXECUTING_CMD_MSG"));

                        // A null id closes the page with code 1.
                        DeviceId devId = (DeviceId) evt.getNewValue();
                        if(devId != null)
                        {
                            Device device = devId.getDevice();
                            // The device behind the id is cast to DeviceMuseo; any other type
                            // throws, which is caught below and closes the page with code 1.
                            DeviceMuseo deviceMuseo = (DeviceMuseo)device;
                            deviceMuseo.enterConfig();
                            boolean cmdOk = executeServiceCommands(deviceMuseo.getConnection());
                            // Close code 0, and so COMPLETED, only when executeServiceCommands
                            // reports success.
                            closePage(cmdOk ? 0 : 1);   
                        }
                        else{
                            closePage(1);                              
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                        closePage(1);         
                    }finally
                    {
                        ProgressUtil.stopMonitor(monitor);
                    }
                });
            }            
            if(getPropertyChangeListeners(ForceDeviceConnectionPage.FORCE_DEVICE_CONNECTION_PAGE_CLOSED).length <= 0)
            {
                addPropertyChangeListener(ForceDeviceConnectionPage.FORCE_DEVICE_CONNECTION_PAGE_CLOSED, (PropertyChangeEvent evt) ->
                {
                    // Maps close code 0 to COMPLETED and every other code to ABORTED; the listener
                    // runs for each close event.
                    int errCode = ((int)evt.getNewValue());
                    if(errCode == 0)
                        mMacroExecutionStatus = EXECUTION_STATUS.STATUS_COMPLETED;
                    else
                        mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
                });
            }            
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_INPROGRESS; 
        } catch (Exception ex)
        {
            ex.printStackTrace();
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
        }
        finally
        {
            return mMacroExecutionStatus;
        }        
    }

    @Override
    public EXECUTION_STATUS getStatus()
    {
        return mMacroExecutionStatus;
    }    
    
    /**
     * Returns the list as stored, with no copy made.
     */
    public List<String> getServiceCommandList(){
        return mServiceCommandList;
    }
    
    /**
     * Must be called before a device connects, because the connect listener runs the list at once.
     */
    public void setServiceCommandList(List<String> cmdList){
        mServiceCommandList = cmdList;
    }
    
    /**
     * Sends "$S", then each list item, mapping special item names to helper routines or "$NH"
     * commands and sending other items verbatim, then "$Ar" and a 4-second wait. It returns false
     * if any send in this method throws or the list is null; helper failures are caught inside the
     * helpers and do not stop the list.
     */
    public boolean executeServiceCommands(Connection connection) {
        boolean result = false;
        String cmd = "";
        String response = "";
        try {
            cmd = "$S";
            response = connection.sendReceive(cmd);
            System.out.println("Service Port Commands Macro. " + response + "\n");

            for(String item : mServiceCommandList){
                cmd = item;
                // contentEquals is an exact, case-sensitive match, so items must be spelled
                // exactly as shown to get special handling.
                if (cmd.contentEquals("$EU10")) {
                    run_EU10_cmd(cmd, connection);
                }else if(cmd.contentEquals("$Fh03"))
                {
                    run_Fh03_cmd(cmd, connection);
                }else if(cmd.contentEquals("ReadEntireConfiguration"))
                {
                    run_ReadEntireConfiguration(connection);
                }else if(cmd.contentEquals("WriteEntireConfiguration"))
                {
                    run_WriteEntireConfiguration(connection);
                }else if(cmd.contentEquals("468E037936"))
                {
                    // The item text is parsed as base 16 and its decimal form is appended, so a
                    // hex text "FF" would be sent as "$NH255".
                    Long standardModel = Long.parseLong("468E037936", 16);
                    response = connection.sendReceive("$NH" + standardModel);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("468E12E286"))
                {
                    Long digimarcModel = Long.parseLong("468E12E286", 16);
                    response = connection.sendReceive("$NH" + digimarcModel);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("48E8053E36"))
                {
                    Long dpmHealthcareModel = Long.parseLong("48E8053E36", 16);
                    response = connection.sendReceive("$NH" + dpmHealthcareModel);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("48E8053E9B"))
                {
                    Long dpmManufacturingModel = Long.parseLong("48E8053E9B", 16);
                    response = connection.sendReceive("$NH" + dpmManufacturingModel);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("4693F98146"))
                {
                    Long hpModel = Long.parseLong("4693F98146", 16);
                    response = connection.sendReceive("$NH" + hpModel);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("48E814A786"))
                {
                    Long hp_dgmModel = Long.parseLong("48E814A786", 16);
                    response = connection.sendReceive("$NH" + hp_dgmModel);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("468E03799B"))
                {
                    Long standardModelPlusDigimarc = Long.parseLong("468E03799B", 16);
                    response = connection.sendReceive("$NH" + standardModelPlusDigimarc);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else if(cmd.contentEquals("4693F981AB"))
                {
                    Long hpModelPlusDigimarc = Long.parseLong("4693F981AB", 16);
                    response = connection.sendReceive("$NH" + hpModelPlusDigimarc);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }else{
                    // Any unrecognized item is sent to the device unchanged.
                    response = connection.sendReceive(cmd);
                    System.out.println("Service Port Commands Macro. " + response + "\n");
                }
            }

            // Sent after the whole list, followed by a fixed 4000 ms wait before reporting
            // success.
            cmd = "$Ar";
            response = connection.sendReceive(cmd);
            System.out.println("Service Port Commands Macro. " + response + "\n");
            Thread.sleep(4000);
            result = true;
        } catch (Exception exc) {
            exc.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Waits 500 ms before and 2000 ms after sending; exceptions are printed and swallowed, so the
     * list goes on.
     */
    private void run_EU10_cmd(String cmd, Connection connection) {
        try {
            String response = "";
            Thread.sleep(500);
            response = connection.sendReceive(cmd);
            System.out.println("Service Port Commands Macro. " + response + "\n");
            Thread.sleep(2000);
        } catch (Exception e) {
            System.out.println("Exception in macro EU10 " + e.toString() + "\n");
        }
    }
    
    /**
     * Sends three preparatory commands whose replies are discarded, waits 1 second, sends the
     * item, then waits 60 seconds, about 61.5 seconds in all; errors are printed and swallowed.
     */
    private void run_Fh03_cmd(String cmd, Connection connection) {
        try {
            Thread.sleep(500);
            String response = connection.sendReceive("$CSNRM00");
            response = connection.sendReceive("$CMOMD00");
            response = connection.sendReceive("$r02");
            Thread.sleep(1000);
            response = connection.sendReceive(cmd);
            System.out.println("Service Port Commands Macro. " + response + "\n");
            Thread.sleep(60000);
        } catch (Exception e) {
            System.out.println("Exception in macro Fh03 " + e.toString() + "\n");
        }
    }

    // method for read the entire configuration and saveing it into file DeviceConfiguration.txt
    private void run_ReadEntireConfiguration(Connection connection){
        // Builds one semicolon-separated command script that would recreate the device state and
        // writes it to the temp file that run_WriteEntireConfiguration later replays. Identity and
        // calibration values come first, then per-interface-type differences from the master
        // default, then the current type and settings, then ULE commands. Raw replies are kept so
        // the catch block can restore the device.
        String currentIFTYPE = null;
        String currentConf = null;
        try{ 
            File deviceConfiguration = new File(AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "DeviceConfiguration.txt");
            // Deleting any old file means the append below starts from empty, so the file holds
            // only this run's script.
            if(deviceConfiguration.exists()){
                deviceConfiguration.delete();
            }
            String backUp = "";
            // Fixed commands placed at the start of the script before any queried values.
            backUp += "$Ae;";
            backUp += "$Er;";
            backUp += "$AR;";
            // retrieves the serialNumber of the device
            String serialNumber = connection.sendReceive("$nS");
            // A reply starting "$>" counts as success; the prefix is stripped and the value is
            // re-emitted with the uppercase setter, so a reply "$>ABC" becomes "$NSABC;". Replies
            // without the prefix are left out.
            if(serialNumber.startsWith("$>")){
                serialNumber = serialNumber.substring(2);
                backUp += "$NS" + serialNumber + ";";
            }
            // retrieves the device model and saving it into the backup
            String model = connection.sendReceive("$nM");
            if(model.startsWith("$>")){
                model = model.substring(2);
                backUp += "$NM" + model + ";";
            }
            String h = connection.sendReceive("$nH");
            if(h.startsWith("$>")){
                h = h.substring(2);
                backUp += "$NH" + h + ";";
            }
            String b = connection.sendReceive("$nB");
            if(b.startsWith("$>")){
                b = b.substring(2);
                backUp += "$NB" + b + ";";
            }
            
            // retrieves the systemConfiguration and saving it into the backup
            String systemConfiguration = connection.sendReceive("$yF");
            if(systemConfiguration.startsWith("$>")){
                systemConfiguration = systemConfiguration.substring(2);
                backUp += "$YF" + systemConfiguration + ";";
            }
            // retrieves the aimingCalibration and saving it into the backup
            String aimingCalibration = connection.sendReceive("$Fa");
            if(aimingCalibration.startsWith("$>")){
                aimingCalibration = aimingCalibration.substring(2);
                backUp += "$Fd" + aimingCalibration + ";";
            }
            // retrieves the btcuCalibration and saving it into the backup
            String btcuCalibration = connection.sendReceive("$cBTCU");
            if(btcuCalibration.startsWith("$>")){
                btcuCalibration = btcuCalibration.substring(2);
                backUp += "$CBTCU" + btcuCalibration + ";";
            }
            // retrieves the btfuCalibration and saving it into the backup
            String btfuCalibration = connection.sendReceive("$cBTFU");
            if(btfuCalibration.startsWith("$>")){
                btfuCalibration = btfuCalibration.substring(2);
                backUp += "$CBTFU" + btfuCalibration + ";";
            }
            // retrieves the facdCalibration and saving it into the backup
            String facdCalibration = connection.sendReceive("$cFACD");
            if(facdCalibration.startsWith("$>")){
                facdCalibration = facdCalibration.substring(2);
                backUp += "$CFACD" + facdCalibration + ";";
            }
            // retrieves the fasmCalibration and saving it into the backup
            String fasmCalibration = connection.sendReceive("$cFASM");
            if(fasmCalibration.startsWith("$>")){
                fasmCalibration = fasmCalibration.substring(2);
                backUp += "$CFASM" + fasmCalibration + ";";
            }
            // retrieves the fahfCalibration and saving it into the backup
            String fahfCalibration = connection.sendReceive("$cFAHF");
            if(fahfCalibration.startsWith("$>")){
                fahfCalibration = fahfCalibration.substring(2);
                backUp += "$CFAHF" + fahfCalibration + ";";
            }
            // retrieves the fassCalibration and saving it into the backup
            String fassCalibration = connection.sendReceive("$cFASS");
            if(fassCalibration.startsWith("$>")){
                fassCalibration = fassCalibration.substring(2);
                backUp += "$CFASS" + fassCalibration + ";";
            }
            // retrieves the famnCalibration and saving it into the backup
            String famnCalibration = connection.sendReceive("$cFAMN");
            if(famnCalibration.startsWith("$>")){
                famnCalibration = famnCalibration.substring(2);
                backUp += "$CFAMN" + famnCalibration + ";";
            }
            // retrieves the famcCalibration and saving it into the backup
            String famcCalibration = connection.sendReceive("$cFAMC");
            if(famcCalibration.startsWith("$>")){
                famcCalibration = famcCalibration.substring(2);
                backUp += "$CFAMC" + famcCalibration + ";";
            }
            // retrieves the facfCalibration and saving it into the backup
            String facfCalibration = connection.sendReceive("$cFACF");
            if(facfCalibration.startsWith("$>")){
                facfCalibration = facfCalibration.substring(2);
                backUp += "$CFACF" + facfCalibration + ";";
            }
            // retrieves the srraCalibration and saving it into the backup
            String srraCalibration = connection.sendReceive("$cSRRA");
            if(srraCalibration.startsWith("$>")){
                srraCalibration = srraCalibration.substring(2);
                backUp += "$CSRRA" + srraCalibration + ";";
            }
            // retrieves the stcpCalibration and saving it into the backup
            String stcpCalibration = connection.sendReceive("$cSTCP");
            if(stcpCalibration.startsWith("$>")){
                stcpCalibration = stcpCalibration.substring(2);
                backUp += "$CSTCP" + stcpCalibration + ";";
            }
            // retrieves the stfaCalibration and saving it into the backup
            String stfaCalibration = connection.sendReceive("$cSTFA");
            if(stfaCalibration.startsWith("$>")){
                stfaCalibration = stfaCalibration.substring(2);
                backUp += "$CSTFA" + stfaCalibration + ";";
            }
            // A fixed entry placed between the STFA and BTRA values without querying the device.
            String MatrixDataDecode = "$CBMDE00;";
            backUp += MatrixDataDecode;
            // retrieves the btraCalibration and saving it into the backup
            String btraCalibration = connection.sendReceive("$cBTRA");
            if(btraCalibration.startsWith("$>")){
                btraCalibration = btraCalibration.substring(2);
                backUp += "$CBTRA" + btraCalibration + ";";
            }
            // retrieves the btpfCalibration and saving it into the backup
            String btpfCalibration = connection.sendReceive("$cBTPF");
            if(btpfCalibration.startsWith("$>")){
                btpfCalibration = btpfCalibration.substring(2);
                backUp += "$CBTPF" + btpfCalibration + ";";
            }
            // retrieves the rfnkCalibration and saving it into the backup
            String rfnkCalibration = connection.sendReceive("$cRFNK");
            if(rfnkCalibration.startsWith("$>")){
                rfnkCalibration = rfnkCalibration.substring(2);
                backUp += "$CRFNK" + rfnkCalibration + ";";
            }
            // retrieves the faccCalibration and saving it into the backup
            String faccCalibration = connection.sendReceive("$cFACC");
            if(faccCalibration.startsWith("$>")){
                faccCalibration = faccCalibration.substring(2);
                backUp += "$CFACC" + faccCalibration + ";";
            }
            // retrieves the faacCalibration and saving it into the backup
            String faacCalibration = connection.sendReceive("$cFAAC");
            if(faacCalibration.startsWith("$>")){
                faacCalibration = faacCalibration.substring(2);
                backUp += "$CFAAC" + faacCalibration + ";";
            }
            // retrieves the favsCalibration and saving it into the backup
            String favsCalibration = connection.sendReceive("$cFAVS");
            if(favsCalibration.startsWith("$>")){
                favsCalibration = favsCalibration.substring(2);
                backUp += "$CFAVS" + favsCalibration + ";";
            }

            // These raw replies keep their "$>" prefix until after the interface loop.
            currentIFTYPE = connection.sendReceive("$hA");
            currentConf = connection.sendReceive("$a");
            String uleResponse = connection.sendReceive("$u");
            List params;
            Iterator it;
            // checks and saves the configuration for each ifType compared to the masterDefault
            for (int i = 0; i < CustomConfigurationFile.listIfType.length; i++) {                
                String ift = CustomConfigurationFile.listIfType[i];
                // The loop switches the device to other interface types, which is why the current
                // type and settings are sent back to the device afterwards.
                if (!ift.contentEquals(currentIFTYPE)) {
                    String response = connection.sendReceive("$HA" + ift);
                    // Only a successful switch is examined: the type's configuration is read, "$M"
                    // with the type is sent, and "$a" is read again as the master default for
                    // compareConf.
                    if ((response != null) && (response.startsWith("$>"))) {
                        String confInterfaceType = connection.sendReceive("$a");
                        connection.sendReceive("$M" + ift);
                        String confMasterDefault = connection.sendReceive("$a");
                        params = CustomConfigurationFile.compareConf(confInterfaceType, confMasterDefault);
                        // A type is recorded only when it differs from its default, as
                        // "$HA<type>;" then one "$C<param>;" for each difference, then "$AS;".
                        if(params.size() > 0){
                            backUp += "$HA" + ift + ";";
                            it = params.iterator();
                            while(it.hasNext()){
                                String parameter = (String) it.next();
                                backUp += "$C" + parameter + ";";
                            }
                            backUp += "$AS;";
                        }
                    }
                }
            }
            // getting the current configuration
            if(currentIFTYPE.startsWith("$>")){
                currentIFTYPE = currentIFTYPE.substring(2);
                backUp += "$HA" + currentIFTYPE+";";
                // Besides recording the current type, this sends it to the device, undoing the
                // switches made by the loop.
                connection.sendReceive("$HA" + currentIFTYPE);
            }
            if(currentConf.startsWith("$>")){
                currentConf = currentConf.substring(2);
                // StringUtils.split drops empty tokens; for example, "$>A,B" yields "$CA;$CB;" in
                // the script, and the same two commands are sent to the device now.
                String[] restoreCmds = StringUtils.split(currentConf, ",");
                for (int i = 0; i < restoreCmds.length; i++) {
                    backUp += "$C" + restoreCmds[i] + ";";
                    connection.sendReceive("$C" + restoreCmds[i]);
                }
            }
            if (uleResponse.startsWith("$>")) {
                String uleCmd = uleResponse.substring(2);
                // The ULE reply is converted by UleParameter into a list of commands, each
                // appended to the script.
                String ule = UleParameter.cmdToString(uleCmd);
                List cmdUleList = UleParameter.getUleCmdList(ule);
                it = cmdUleList.iterator();
                while(it.hasNext()){
                    String uleIteration = (String) it.next();
                    backUp += uleIteration + ";";
                }
            }
            //Saving the backup from the device for the procedure
            String configFile = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "DeviceConfiguration.txt";
            // Opens in append mode, but the file was deleted at the start, so it ends up holding
            // this single println line.
            FileWriter writer = new FileWriter(configFile, true);
            BufferedWriter bw = new BufferedWriter(writer);
            PrintWriter logOut =  new PrintWriter(bw);
            logOut.println(backUp);
            logOut.close();
                
        }catch(Exception e){
            System.out.println("Exception in macro run_ReadEntireConfiguration " + e.toString() + "\n");
            // Best effort: put the device back on its original interface type and configuration.
            try {
                if ((currentIFTYPE != null) && currentIFTYPE.startsWith("$>")) {
                    connection.sendReceive("$HA" + currentIFTYPE.substring(2));
                    if ((currentConf != null) && currentConf.startsWith("$>")) {
                        String[] restoreCmds = StringUtils.split(currentConf.substring(2), ",");
                        for (int i = 0; i < restoreCmds.length; i++) {
                            connection.sendReceive("$C" + restoreCmds[i]);
                        }
                    }
                }
            } catch (Exception restoreExc) {
                System.out.println("Exception in macro run_ReadEntireConfiguration " + restoreExc.toString() + "\n");
            }
        }
    
    }
    
    /**
     * Replays the saved script one command at a time, logging any reply without "$>" and
     * continuing, then deletes the file; a missing file does nothing. Read must therefore come
     * before Write in the service list, and a second Write finds no file.
     */
    private void run_WriteEntireConfiguration(Connection connection){
        try{
            String configFile = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "DeviceConfiguration.txt";
            File deviceConfiguration = new File(configFile);
            if(deviceConfiguration.exists()){
                String backUp = FileUtil.readFileToString(configFile, false);
                String[] restoreCmds = StringUtils.split(backUp, ";");
                String response;
                for (int i = 0; i < restoreCmds.length; i++) {
                    response = connection.sendReceive(restoreCmds[i]);
                    if(!response.startsWith("$>")){
                        System.out.println("Error during the restore of the entire configuration. Cmd sent = " +restoreCmds[i] + "; response = " +response+"; \n");
                    }
                }
                deviceConfiguration.delete();
            }
        }catch(Exception e){
            System.out.println("Exception in macro run_WriteEntireConfiguration " + e.toString() + "\n");
        }
        
    }       

    /**
     * Resolves the page's barcode image from its src relative to the page folder, asks for a
     * target file, scales the image to 250x150 and writes it as PNG, then remembers the chosen
     * folder; Headless and IO errors are printed.
     */
    private void saveBarcodeImage() {
         mJxDocElement.findElementById("barcodeImg").ifPresent(element -> {
            String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/forceDeviceConnection/");
            String imgFilePath = htmlFilePath + element.attributeValue("src");
            String extension = ".png";
            String title = "barcode";
            int scaledWidth = 250;
            int scaledHeight = 150;

            try {
                String lastSavedImage = ConfigProps.get().getLastSavedImage();
                JFileChooser fileChooser = new JFileChooser(lastSavedImage);
                fileChooser.setDialogTitle("Save");
                fileChooser.setFileFilter(new FileNameExtensionFilter(extension, extension.replace(".", "")));
                fileChooser.setSelectedFile(new File(title));
                int userSelection = fileChooser.showSaveDialog(mJDialogMain);
                // A cancelled dialog saves nothing and leaves the remembered folder unchanged.
                if (userSelection == fileChooser.APPROVE_OPTION) {
                    File fileToSave = fileChooser.getSelectedFile();

                    BufferedImage bufferedImage = ImageIO.read(new File(imgFilePath));
                    BufferedImage outputImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = outputImage.createGraphics();
                    // Stretches the source to fill exactly 250x150, whatever its aspect ratio.
                    g2d.drawImage(bufferedImage, 0, 0, scaledWidth, scaledHeight, null);
                    g2d.dispose();                    
                    // ".png" is added unless the path already contains it anywhere: "barcode"
                    // becomes "barcode.png", while "a.png.bak" is kept as it is.
                    if (fileToSave.getAbsolutePath().contains(extension)) {
                        ImageIO.write(outputImage, "PNG", new File(fileToSave.getAbsolutePath()));
                    } else {
                        ImageIO.write(outputImage, "PNG", new File(fileToSave.getAbsolutePath() + "." + extension.replace(".", "")));
                    }
                    
                    
                    // Stores the parent folder of the chosen file with "/." appended, then saves
                    // the settings so the next chooser opens there.
                    ConfigProps.get().setLastSavedImage(Paths.get(fileToSave.getAbsolutePath()).getParent().toAbsolutePath().toString() + "/.");
                    ConfigProps.get().Save();
                    System.out.println("Save as file: " + fileToSave.getAbsolutePath() + ", title = " + title + ", imgFilePath = " + imgFilePath + ", fileExtension = " + extension);
                }
            } catch (HeadlessException | IOException ex) {
                System.out.println(ex.toString());
            }             
         });
    }    

}
