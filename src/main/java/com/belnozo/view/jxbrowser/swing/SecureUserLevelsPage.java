/*
 * Shows a dialog that hosts an embedded Chromium page where the user turns on secure-user mode by
 * entering a security key checked against this computer's token. openPage builds the dialog once
 * through initializeComponents, which takes the shared secondary browser, registers load
 * listeners, builds the Swing window on the event thread and loads a local HTML page. When that
 * page's document finishes loading, onDocumentLoadFinished caches its input elements, hides
 * developer-only parts, localizes labels, prefills the token and stored key, and attaches a
 * checkbox listener that validates the key through checkSucurityKey and saves the setting.
 * closePage hides and disposes the dialog so a later openPage can build a new one.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.security.SecurityHandler;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecureUserLevelsPage extends Model {

    private static Logger log = LogManager.getLogger(SecureUserLevelsPage.class.getName());

    private JmProgressMonitor mProgressMonitor = null;
    /**
     * Set on the event thread inside initializeComponents and cleared by closePage; openPage
     * treats null as "no dialog open" and builds one.
     */
    private JDialog mJDialogMain = null;
    private Frame mJFrameParent = null;
    private JButton mJButtonOk = null;

    private Browser mJxBrowser = null;

    /**
     * DOM references cached by onDocumentLoadFinished; they stay null until the page loads, and
     * the element helpers below return early for a null element.
     */
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    private Element mJxComputerTokenInputElem = null;
    private Element mJxSecurityKeyInputElem = null;
    private Element mJxSecureUserInputElem = null;

    /**
     * Last URL whose document was processed; onDocumentLoadFinished compares against it, ignoring
     * case, so repeated load events for the same URL don't cache elements or attach listeners
     * again.
     */
    private String msURL = "";
    /**
     * An empty title makes initializeComponents fall back to the parent frame's title.
     */
    private String msPageTitle = "";

    public SecureUserLevelsPage() {
        super();
    }

    /**
     * The parent is the dialog's owner, the centering reference, the fallback title source and the
     * owner of the message boxes.
     */
    public SecureUserLevelsPage(Frame parent) {
        super();
        mJFrameParent = parent;
    }

    /**
     * No dialog is built while one exists; modal is passed straight to the JDialog constructor.
     */
    public void openPage(boolean modal) {
        if(mJDialogMain == null) {
            initializeComponents(mJFrameParent, modal);
        }
    }

    /**
     * Drops the browser reference and disposes the dialog, then nulls it so openPage will build a
     * fresh dialog next time; errCode is not read.
     */
    public void closePage(int errCode) {
        mJxBrowser = null;
        if(mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        System.gc();
    }

    /**
     * Throws NullPointerException when no secondary browser is available. Listeners are registered
     * before loadUrl so the first load's events are caught. The window is built later on the event
     * thread while loadUrl runs at once on the calling thread, so the page may finish loading
     * before the dialog appears.
     */
    private void initializeComponents( Frame parent, boolean modal){
        //JDialog components
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());
        if(mJxBrowser == null){
            throw new NullPointerException("Secondary browser is null.");
        }
        mJxBrowser.navigation().on(LoadFinished.class, event -> {
            onFrameLoadFinised(event);
        });
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

        // Running setVisible inside invokeLater means a modal dialog blocks the event thread's
        // nested loop, not the thread that called openPage.
        SwingUtilities.invokeLater(() -> {
            //Create Swing component wrapping JxBrowser component
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            // Dropping files or links onto the view is disabled so the embedded page can't be
            // replaced by a drag.
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new JPanel();
            //--------------------------------
            mJButtonOk = new JButton();
            mJButtonOk.setText(LRes.getString("OK_LABEL"));
            mJButtonOk.addActionListener(evt -> {
                jButtonCloseActionPerformed(evt);
            });

            // The horizontal group pushes the OK button to the right edge behind a stretchable gap
            // preferring 697 pixels; the vertical group's stretchable top gap keeps it at the
            // bottom of the footer.
            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addContainerGap(697, Short.MAX_VALUE)
                    .addComponent(mJButtonOk)
                    .addContainerGap())
            );
            jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup()
                    .addComponent(mJButtonOk))
                .addContainerGap()
            );
            //--------------------------------
            // Create content pane with Browser inside
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);
            //Create new JDialog for content pane
            mJDialogMain = new JDialog(parent, modal);
            // With no title set, the parent's title is used, if there is a parent.
            if(msPageTitle.isEmpty() && parent != null)
                msPageTitle = parent.getTitle();
            mJDialogMain.setTitle(msPageTitle);
            // With the OK button enabled, closing the window goes through closePage just like
            // pressing OK.
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        if(!mJButtonOk.isEnabled()) {
                            // This creates an IllegalMonitorStateException if the button is disabled and clicked.
                            e.wait();
                        } else {
                            closePage(1);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // closePage has already disposed the dialog on the enabled path, so this default only
            // adds a dispose that repeats the same teardown.
            mJDialogMain.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            // Fixed initial size of 630 by 450 pixels, then centered on the parent, or on the
            // screen when the parent is null.
            mJDialogMain.setSize(630, 450);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        // The page is a local file under the application data directory; the relative path is
        // passed through TextUtils.addSeparator before being appended.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/secureUserLevels/index.html");
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    /**
     * Reads the key from the page, records it in ConfigProps, and validates it against the raw
     * computer token. On success it marks the user secure and saves. Returns false for an invalid
     * key or any exception, which is logged only at debug level.
     */
    private boolean checkSucurityKey() {
        try {
            String computerToken = SecurityHandler.getUnprocessedComputerToken();
            String securityKey = getElementText(mJxSecurityKeyInputElem);

            // Captured before the setting changes, so the restart notice appears only when the
            // running engine is not yet in secure mode.
            boolean currentSecureUserMode = ChromiumEngine.getInstance().IsSecureMode();
            // The key is set before validation, but Save is called only on the valid branch.
            ConfigProps.get().setSecurityKey(securityKey);

            if (SecurityHandler.isValidKey(securityKey, computerToken)) {
                ConfigProps.get().setSecureUser(true);
                ConfigProps.get().Save();

                if (!currentSecureUserMode) {
                    JOptionPane.showMessageDialog(mJFrameParent, LRes.getString("HOME_PAGE_RESTART_SW_TO_APPLY_SECURE_USER_CHANGED"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                }
                return true;
            } else {
                JOptionPane.showMessageDialog(mJFrameParent, LRes.getString("HOME_PAGE_SECURE_USER_VALIDATION_FAIL"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            log.debug("Failed to verify security key against computer token while saving new settings.");
            log.debug(e);
            return false;
        }
    }

    private void jButtonCloseActionPerformed(ActionEvent evt) {
        closePage(1);
    }

    private void onFrameLoadFinised(LoadFinished event) {

    }

    /**
     * Each label is looked up by id and silently skipped when missing; the first uses innerHtml,
     * so its resource string may carry markup, while the rest are set as plain text.
     */
    private void localizeGUI(Element docElement) {
        if(docElement == null)
            return;

        docElement.findElementById("lblSecureUser").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("SECURE_USER_PAGE_LBL_SECURE_USER"));
        });

        docElement.findElementById("lblSecureUserInfo").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_DESC_SECURE_USER"));
        });

        docElement.findElementById("labelComputerToken").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_LBL_COMPUTER_TOKEN"));
        });

        docElement.findElementById("labelSecurityKey").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_LBL_SECURITY_KEY"));
        });

        docElement.findElementById("subLabelSecurityKey").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_SUB_LBL_SECURITY_KEY"));
        });
    }

    /**
     * Called for every frame's document load; any exception is printed and the rest of the setup
     * for that load is abandoned.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            String sURL = event.navigation().browser().url();
            if(msURL.equalsIgnoreCase(sURL))
                return;
            msURL = sURL;

            event.frame().document().ifPresent(document -> {
                mJxDocument = document;

                document.documentElement().ifPresent(documentElement -> {
                    mJxDocElement = documentElement;

                    // Every element with id devMode is hidden unless the engine runs in developer
                    // mode.
                    if(!ChromiumEngine.getInstance().IsDeveloperMode()){
                        mJxDocElement.findElementsById("devMode").forEach(devMode -> {
                            devMode.putAttribute("style", "display:none");
                        });
                    }

                    localizeGUI(documentElement);

                    mJxDocElement.findElementById("inputComputerToken").ifPresent(element -> {
                        mJxComputerTokenInputElem = element;
                    });

                    mJxDocElement.findElementById("inputSecurityKey").ifPresent(element -> {
                        mJxSecurityKeyInputElem = element;
                    });

                    mJxDocElement.findElementById("inputSecureUser").ifPresent(element -> {
                        mJxSecureUserInputElem = element;

                        // Add listener
                        if(mJxSecureUserInputElem.eventListeners(EventType.CHANGE, false).size() == 0){
                            mJxSecureUserInputElem.addEventListener(EventType.CHANGE, eventAutoDetect -> {
                               // The checkbox already shows the user's new state here. Checking it
                               // triggers validation: a valid key keeps it checked and locks the
                               // key field, and an invalid key unchecks it and unlocks the field.
                               // Unchecking only unlocks the field and leaves ConfigProps
                               // untouched.
                               if(((InputElement)mJxSecureUserInputElem).isChecked()) {
                                   // validate security key
                                   if (checkSucurityKey()) {
                                       ((InputElement)mJxSecureUserInputElem).check();
                                       mJxSecurityKeyInputElem.putAttribute("disabled", "true");
                                   }
                                   else {
                                       ((InputElement)mJxSecureUserInputElem).uncheck();
                                       mJxSecurityKeyInputElem.removeAttribute("disabled");
                                   }
                                } else {
                                   ((InputElement)mJxSecureUserInputElem).uncheck();
                                   mJxSecurityKeyInputElem.removeAttribute("disabled");
                                }
                            }, false);
                        }
                    });

                    // The inputs are prefilled with the token and stored key; the checkbox follows
                    // the saved secure-user flag only when the stored key still validates,
                    // otherwise it keeps the page's own state.
                    try {
                        String computerToken = SecurityHandler.getUnprocessedComputerToken();
                        String securityKey = ConfigProps.get().getSecurityKey();

                        setElementText(mJxComputerTokenInputElem, computerToken);
                        setElementText(mJxSecurityKeyInputElem, securityKey);

                        if (SecurityHandler.isValidKey(securityKey, computerToken)) {
                            setElementCheck(mJxSecureUserInputElem, ConfigProps.get().getSecureUser());
                        }
                    }
                    catch (Exception e) {
                        log.debug("Failed to verify security key against computer token.");
                        log.debug(e);
                    }
                });
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The element kind is judged from its XPath text: a path containing "input" with type text
     * gets its value set, and one containing "label" gets its text content set. For example, an
     * input of type password whose path has no "label" is left unchanged.
     */
    private void setElementText(Element element, String text) {
        if(element == null)
            return;

        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text"))
            ((InputElement)element).value(text);
        else if(xPath.contains("label"))
            element.textContent(text);
    }

    /**
     * Mirrors setElementText and returns an empty string for null or for any element that is
     * neither a text input nor a label.
     */
    private String getElementText(Element element) {
        if(element == null)
            return "";

        String text = "";
        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text"))
            text = ((InputElement)element).value();
        else if(xPath.contains("label"))
            text = element.textContent();

        return text;
    }

    /**
     * Returns false for null, non-input elements and inputs that are not checkboxes.
     */
    private boolean getElementCheck(Element element) {
        if(element == null)
            return false;

        String xPath = element.xPath();
        if(xPath.contains("input")){
            InputElement inputElm = ((InputElement)element);
            if(inputElm.isCheckbox())
                return inputElm.isChecked();
        }
        return false;
    }

    /**
     * Besides setting the checkbox, this locks the key field when checked and unlocks it when
     * unchecked, the same pairing the CHANGE listener keeps.
     */
    private void setElementCheck(Element element, boolean isCheck) {
        if(element == null)
            return;

        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("checkbox")){
            if(isCheck) {
                ((InputElement) element).check();
                mJxSecurityKeyInputElem.putAttribute("disabled", "true");
            }
            else {
                ((InputElement) element).uncheck();
                mJxSecurityKeyInputElem.removeAttribute("disabled");
            }
        }

    }
}
