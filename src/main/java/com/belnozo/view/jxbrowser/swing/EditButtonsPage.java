/*
 * Shows a dialog that hosts a Chromium browser view with an HTML table for editing custom buttons,
 * each made of a name, a hex command and a byte count, and saves the rows to configuration.
 * openPage builds the dialog; initializeComponents registers the load listeners, queues the Swing
 * setup and starts loading the page. When the document has loaded, onDocumentLoadFinished grabs
 * the document, the add button and the table body, localizes the headers and adds one row per
 * stored button, read from the FRS or HHS setting according to the frs flag. OK reads the rows
 * back in table order, validates every field, saves the list and closes the page, which fires
 * EDIT_BUTTONS_PAGE_CLOSED only on that path.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.CustomButton;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

public class EditButtonsPage extends Model {

    /**
     * Property name passed to firePropertyChange when the page closes after a successful save;
     * listeners get the code 0 as the new value.
     */
    public static final String EDIT_BUTTONS_PAGE_CLOSED = "EDIT_BUTTONS_PAGE_CLOSED";

    private JmProgressMonitor mProgressMonitor = null;
    private JDialog mJDialogMain = null;
    private Frame mJFrameParent = null;
    private JButton mJButtonClose = null;
    private JButton mJButtonOk = null;

    /**
     * Set when the page is opened and cleared by closePage; the document and element handles below
     * are filled in only once the HTML has loaded, so they are null until then.
     */
    private Browser mJxBrowser = null;
    private Document mJxDocument = null;
    private Element mJxDocElement = null;

    private Element mJxAddButtonElem = null;
    /**
     * The table body that receives every row added by addButtonToGUI and that the OK handler scans
     * for rows.
     */
    private Element mJxButtonTableBodyElem = null;


    /**
     * Last URL whose load was handled; a load event for the same URL, compared ignoring case, is
     * skipped so the rows are not added a second time. It starts empty, so the first load always
     * passes.
     */
    private String msURL = "";
    /**
     * Stays empty unless assigned elsewhere; an empty title is replaced by the parent's title when
     * the dialog is built.
     */
    private String msPageTitle = "";

    /**
     * Buttons parsed from configuration on load; the OK handler builds a fresh list instead of
     * changing this one.
     */
    List<CustomButton> buttons;
    /**
     * Chooses which setting, FRS or HHS, is read on load and written on OK.
     */
    private boolean frs;
    /**
     * Serialized form saved by the last successful OK; null until then.
     */
    private String buttonStr = null;

    /**
     * Constructor
     *
     */
    public EditButtonsPage() {

    }

    /**
     * Constructor
     *
     * @param parent
     * @param frs
     */
    public EditButtonsPage(Frame parent, boolean frs) {
        mJFrameParent = parent;
        this.frs = frs;
    }

    /**
     * Open the Edit Buttons page.
     *
     * @param modal - if true dialog is modal otherwise the dialog is non modal.
     */
    public void openPage(boolean modal) {
        // Once the dialog field is set, further calls do nothing; closePage clears it, so a later
        // call builds the page again.
        if (mJDialogMain == null) {
            initializeComponents(mJFrameParent, modal);
        }
    }

    /*
     * Close the Edit Buttons page.
     */
    public void closePage(int errCode) {
        // Drops this page's reference to the browser before the dialog is hidden and disposed.
        mJxBrowser = null;

        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }

        System.gc();

        //Only notify listeners when the page was closed successfully
        if (errCode == 0) {
            // Code 1 comes from the Close button and from closing the window, and 0 only from a
            // successful OK, so listeners hear only about saved changes.
            firePropertyChange(EDIT_BUTTONS_PAGE_CLOSED, null, errCode);
        }
    }

    /**
     * Initialize components.
     *
     * @param parent
     * @param modal
     */
    private void initializeComponents(Frame parent, boolean modal) {
        // The secondary browser is requested under this class's name; if none is returned the
        // method stops before any window or listener is created.
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(EditButtonsPage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        // The listeners are registered before loadUrl at the end of this method, so the events of
        // that load reach them.
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        //Let's get the GUI out there immediately. The HTML doc is loaded asynchronously.
        SwingUtilities.invokeLater(() -> {

            // Swing components must be built on the event dispatch thread; invokeLater only queues
            // this block, so the page load below can start before the dialog appears.
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new JPanel();
            mJButtonClose = new JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

            mJButtonOk = new JButton();
            mJButtonOk.setText(LRes.getString("OK_LABEL"));
            mJButtonOk.addActionListener(evt -> jButtonOkActionPerformed(evt));

            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The 697-pixel leading gap can grow up to Short.MAX_VALUE, which pushes OK and Close
            // to the right edge.
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                    .addContainerGap(697, Short.MAX_VALUE)
                                    .addComponent(mJButtonOk)
                                    .addContainerGap()
                                    .addComponent(mJButtonClose)
                                    .addContainerGap()));
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createSequentialGroup()
                            .addContainerGap(-1, Short.MAX_VALUE)
                            .addGroup(jPanel1Layout.createParallelGroup()
                                    .addComponent(mJButtonOk)
                                    .addComponent(mJButtonClose))
                            .addContainerGap());

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);
            // When no title was set, the parent's title is used, if there is a parent.
            if (msPageTitle.isEmpty() && parent != null) {
                msPageTitle = parent.getTitle();
            }
            mJDialogMain.setTitle(msPageTitle);
            // Closing the window while Close is enabled behaves like the Close button, returning
            // code 1 and saving nothing.
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        if (!mJButtonClose.isEnabled()) {
                            e.wait();
                        } else {
                            closePage(1);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            mJDialogMain.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            mJDialogMain.setSize(800, 430);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        // The page lives under the application data folder; the relative path goes through
        // TextUtils.addSeparator before being appended.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/editButtons/index.html");

        // Loading is asynchronous; the table is filled later in onDocumentLoadFinished.
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    /**
     * Click on Ok button to validate the table rows and save them as custom buttons.
     *
     * @param evt
     */
    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Rows are collected into a temporary list, and any failure throws out of forEach
            // before the save step, so invalid input leaves configuration unchanged.
            List<CustomButton> tempButtons = new ArrayList<>();

            // Every row carries the same id, buttonRow, so this collects all rows, and their order
            // here sets the positions assigned below.
            mJxButtonTableBodyElem.findElementsById("buttonRow").forEach( elmNavItem -> {
                Element nameElem = elmNavItem.findElementById("nameInput").get();
                Element commandElem = elmNavItem.findElementById("commandInput").get();
                Element promptForNBytesElem = elmNavItem.findElementById("promptForNBytesInput").get();

                // The name must be non-empty and hold no ';' or line break; the character found is
                // shown in the message, so for Scan;All the message gets ';'.
                String name = getElementText(elmNavItem.findElementById("nameInput").get());
                if (name.length() == 0) {
                    setErrorColor(nameElem);
                    throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_EMPTY_FIELD"));
                }
                int pos;
                if (((pos = name.indexOf(';')) != -1) ||
                        ((pos = name.indexOf('\n')) != -1)) {
                    setErrorColor(nameElem);
                    throw new RuntimeException(MessageFormat.format(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_NAME_ILLEGAL_CH"), name.charAt(pos)));
                }

                // The command is lowercased, then must be non-empty hex of even length so it
                // splits into whole bytes: 1B41 becomes 1b41 and passes, 1b4 fails the length
                // check and 1g fails the hex check.
                String command =  getElementText(elmNavItem.findElementById("commandInput").get()).toLowerCase();
                if (command.length() == 0) {
                    setErrorColor(commandElem);
                    throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_EMPTY_FIELD"));
                }
                if (!command.matches("[0123456789abcdef]+")) {
                    setErrorColor(commandElem);
                    throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_COMMAND_ILLEGAL_CH"));
                }
                if (command.length() % 2 != 0) {
                    setErrorColor(commandElem);
                    throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_ODD_COMMAND"));
                }

                String promptForNBytesStr = getElementText(elmNavItem.findElementById("promptForNBytesInput").get());
                int promptForNBytes;
                if (promptForNBytesStr.length() == 0) {
                    setErrorColor(promptForNBytesElem);
                    throw new RuntimeException(LRes.getString("ACT_CUSTOM_BUTTONS_ERROR_EMPTY_FIELD"));
                }
                // A value that does not parse as an int marks the field red and rethrows the parse
                // error for the outer catch; negative numbers parse and are accepted.
                try {
                    promptForNBytes = Integer.parseInt(promptForNBytesStr);
                } catch (Exception ex){
                    setErrorColor(promptForNBytesElem);
                    throw ex;
                }
                // Position 0 is a placeholder that the loop below replaces.
                tempButtons.add(new CustomButton(name, command, promptForNBytes, 0));
            });

            //Assign positions in table order.
            int position = 0;
            // Three rows receive positions 0, 1 and 2, matching their order in the table.
            for (CustomButton button : tempButtons) {
                button.setPosition(position);
                position++;
            }

            // Serialization happens only after every row has passed validation.
            buttonStr = CustomButton.convertCustomButtonsToString(tempButtons);

            if (frs) {
                ConfigProps.get().setFRSCustomButtons(buttonStr);
            } else {
                ConfigProps.get().setHHSCustomButtons(buttonStr);
            }

            closePage(0);
        } catch(Exception ex){
            // Validation messages and parse errors are shown here; the dialog stays open with the
            // red field so the user can correct it.
            JException.showException(ex);
        }
    }

    /**
     * Click on close button for Edit Buttons page.
     *
     * @param evt
     */
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        // Code 1 closes without saving and without notifying listeners.
        closePage(1);
    }

    /**
     * Load finished handler; nothing to do here.
     *
     * @param event
     */
    private void onFrameLoadFinised(LoadFinished event) {
    }

    /**
     * Get the current HTML document.
     *
     * @param event
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            String sURL;

            sURL = event.navigation().browser().url();
            if (!msURL.equalsIgnoreCase(sURL)) {
                msURL = sURL;

                event.frame().document().ifPresent(document -> {
                    mJxDocument = document;
                    mJxDocument.documentElement().ifPresent(documentElement -> {
                        mJxDocElement = documentElement;

                        // Elements with the id devMode are hidden unless developer mode is on.
                        if (! ChromiumEngine.getInstance().IsDeveloperMode()) {
                            mJxDocElement.findElementsById("devMode").forEach(devMode -> {
                                devMode.putAttribute("style", "display:none");
                            });
                        }

                        //Localize GUI
                        localizeGUI(documentElement);

                        //Set up table
                        mJxDocElement.findElementById("btnAddButton").ifPresent(element ->
                                mJxAddButtonElem = element
                        );
                        //Prevent repeat calls by accident
                        if (mJxAddButtonElem.eventListeners(EventType.CLICK, false).size() == 0) {
                            // The click handler passes null, so each click appends an empty row.
                            mJxAddButtonElem.addEventListener(EventType.CLICK, clickEvent -> addButtonToGUI(null), false);
                        }

                        // The first tbody found in the document becomes the container for all
                        // rows.
                        mJxDocElement.findElementByTagName("tbody").ifPresent(element -> {
                            mJxButtonTableBodyElem = element;
                        });

                        // A parse failure is only printed; rows added before it stay in the table.
                        try {
                            if (frs) {
                                buttons = CustomButton.convertStringToCustomButtons(ConfigProps.get().getFRSCustomButtons());
                            } else {
                                buttons = CustomButton.convertStringToCustomButtons(ConfigProps.get().getHHSCustomButtons());
                            }

                            // The stored list order decides the row order on screen.
                            for (CustomButton button : buttons) {
                                addButtonToGUI(button);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Localize GUI elements
     *
     * @param docElement
     */
    private void localizeGUI(Element docElement) {
        // A null root leaves the page untouched.
        if (docElement == null) {
            return;
        }

        // Each header's contents are replaced by its localized string, for whichever ids are
        // present.
        docElement.findElementById("btnAddButton").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_ADD_BUTTON"));
        });
        docElement.findElementById("buttonNameHeader").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_BUTTON_NAME"));
        });
        docElement.findElementById("commandHeader").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_COMMAND"));
        });
        docElement.findElementById("promptForNBytesHeader").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("ACT_CUSTOM_BUTTONS_PROMPT_FOR_BYTES"));
        });
    }

    /**
     * Get element's Text
     *
     * @param element
     * @return - string of element text
     */
    private String getElementText(Element element) {
        // Returns an empty string for a null element and for anything that is neither a text input
        // nor a label; the OK handler then reports that field as empty.
        String text = "";

        if (element == null) {
            return text;
        }

        String xPath = element.xPath();
        // The element kind is judged from its XPath containing input or label, and an input counts
        // only when its type attribute is text.
        if ((xPath.contains("input") == true) && (element.attributeValue("type").equalsIgnoreCase("text"))) {
            text = ((InputElement) element).value();
        } else if (xPath.contains("label")) {
            text = element.textContent();
        }

        return text;
    }

    /**
     * Escape a value for use inside a double-quoted HTML attribute.
     *
     * @param value
     * @return - escaped text
     */
    private String escapeAttribute(Object value) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; for example a"b becomes a&quot;b.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Add button to the Table in GUI
     *
     * @param btn
     */
    private void addButtonToGUI(CustomButton btn) {
        // Each row holds move-up and move-down image buttons, three text inputs and a delete
        // button; stored names and commands are escaped so a quote in them cannot end the value
        // attribute, while the prompt count is an int and is inserted as is.
        String newButtonTxt = "<td style=\"width:40px\"><input class=\"moveUpButton\" " +
                "id=\"moveUpButton\" type=\"image\" src=\"../assets/images/move-up.svg\" height=15 width=15><input " +
                "class=\"moveDownButton\" id=\"moveDownButton\" " +
                "type=\"image\" src=\"../assets/images/move-down.svg\" height=15 width=15></td>";
        if (btn != null) {
            newButtonTxt += "<td><input id=\"nameInput\" type=\"text\" value=\"" + escapeAttribute(btn.getName()) +
                    "\"></input></td><td><input id=\"commandInput\" type=\"text\" value=\"" +
                    escapeAttribute(btn.getCommand()) + "\"></input></td><td><input id=\"promptForNBytesInput\" type=\"text\" value=\""
                    + btn.getPromptForNBytes() + "\"></input></td>";
        } else {
            // A null button, as passed by the Add button, gives a row with empty inputs.
            newButtonTxt += "<td><input id=\"nameInput\" type=\"text\"></input></td><td><input id=\"commandInput\" " +
                    "type=\"text\"></input></td><td><input id=\"promptForNBytesInput\" type=\"text\"></input></td>";
        }
        newButtonTxt += "<td style=\"width:40px\"><input id=\"deleteButton\" type=\"image\" " +
                "src=\"../assets/images/delete-red.svg\" height=20 width=20></td>";


        // The row element is created, filled through innerHtml and appended first, because the
        // listeners below are attached to elements found inside it.
        Element row = mJxDocument.createElement("tr");
        row.putAttribute("id", "buttonRow");
        row.innerHtml(newButtonTxt);
        mJxButtonTableBodyElem.appendChild(row);

        row.findElementById("deleteButton").ifPresent(deleteBtn -> {
            deleteBtn.addEventListener(EventType.CLICK, clickEvent -> {
                String msgConfirm = LRes.getString("ACT_CUSTOM_BUTTONS_DELETE_CONFIRM");
                int selection = JOptionPane.showConfirmDialog(null, msgConfirm, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // The dialog asks yes or no; 0 is JOptionPane.YES_OPTION, so only Yes removes the
                // row.
                if (selection == 0) {
                    row.parent().get().removeChild(row);
                }
            }, false);
        });

        row.findElementById("moveUpButton").ifPresent(moveUpBtn -> {
            moveUpBtn.addEventListener(EventType.CLICK, clickEvent -> {
                // The first row has no previous sibling and the last no next sibling, so moving
                // them past the edge does nothing.
                if (row.previousSibling().isPresent()) {
                    swapRows(row.previousSibling().get(), row);
                }
            }, false);
        });

        row.findElementById("moveDownButton").ifPresent(moveDownBtn -> {
            moveDownBtn.addEventListener(EventType.CLICK, clickEvent -> {
                if (row.nextSibling().isPresent()) {
                    swapRows(row, row.nextSibling().get());
                }
            }, false);
        });
    }

    /**
     * Swap two rows in the GUI.
     *
     * @param topRow
     * @param bottomRow
     */
    private void swapRows(Node topRow, Node bottomRow) {
        // Each row is first replaced by its own placeholder div so that both are detached, then
        // each placeholder is replaced by the other row: rows A, B become placeholders hA, hB and
        // then B, A.
        Element topHolder = mJxDocument.createElement("div");
        Element bottomHolder = mJxDocument.createElement("div");

        topRow.parent().get().replaceChild(topHolder, topRow);
        bottomRow.parent().get().replaceChild(bottomHolder, bottomRow);

        topHolder.parent().get().replaceChild(bottomRow, topHolder);
        bottomHolder.parent().get().replaceChild(topRow, bottomHolder);
    }

    /**
     * Set Error color to invalid text fields
     *
     * @param input
     */
    private void setErrorColor(Element input) {
        // Replaces any inline style the element had with a red border.
        input.putAttribute("style", "border-color:#f00");
    }
}
