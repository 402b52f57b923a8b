/*
 * Shows a dialog with an embedded Chromium page, built from a local HTML file, where the user
 * picks an XML macro file and then executes or cancels. openPage builds the browser and dialog
 * once; document-load events then wire click handlers to the page's buttons. Loading a file saves
 * its folder in the config, enables the execute button, and decodes the file into a
 * MacroParameter. Execute, cancel and window closing all end in closePage, which tears down the
 * dialog and tells property-change listeners the outcome.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.macro.MacroParameter;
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
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.BeanXmlCheck;
import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extending the binding Model supplies firePropertyChange, which closePage uses to report the
 * result to subscribed listeners.
 */
public class MacroExecutionPage extends Model
{
	private static Logger log = LogManager.getLogger(ForceDeviceConnectionPage.class.getName());
	//Define a PropertyChangeEvent names
	public static final String MACRO_PAGE_CLOSED_AND_EXECUTED	= "MACRO_PAGE_CLOSED_AND_EXECUTED";
	public static final String MACRO_PAGE_CLOSED_AND_ABORTED	= "MACRO_PAGE_CLOSED_AND_ABORTED";
	
	/**
	 * Set only inside the invokeLater task and cleared in closePage, so openPage builds a new
	 * dialog only while this is null.
	 */
	private JDialog mJDialogMain							= null;
	private Frame mJFrameParent								= null;
	private JButton mJButtonClose							= null;
	private Browser mJxBrowser								= null;
	private Document mJxDocument							= null;
	private Element mJxDocElement							= null;
    private Element mJxElementInputMacroFile				= null;
    private Element mJxElementExecuteMacro					= null;
    /**
     * The last URL whose document was wired; it keeps a repeated load event for the same page from
     * adding click listeners twice.
     */
    private String msURL									= "";
    private File mMacroFile									= null;
    private MacroParameter mMacroParameters					= null;

	public MacroExecutionPage(Frame parent)
	{
		mJFrameParent = parent;
	}

	/**
	 * Does nothing if a dialog already exists.
	 */
	public void openPage(boolean modal)
	{
		if (mJDialogMain == null)
			initializeComponents(mJFrameParent, modal);
	}

	/**
	 * An errCode of 0 fires the executed event, and any other value, such as the 1 used by cancel
	 * and window closing, fires the aborted event. The browser reference and dialog are cleared
	 * before the event is fired.
	 */
	public void closePage(int errCode)
	{        
        mJxBrowser = null;
        if (mJDialogMain != null)
        {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
		System.gc();

		// 0 means executed, any other code means aborted
		if (errCode != 0)
			firePropertyChange(MACRO_PAGE_CLOSED_AND_ABORTED, null, null);
		else
			firePropertyChange(MACRO_PAGE_CLOSED_AND_EXECUTED, null, mMacroParameters );
	}
	
	/**
	 * Elements whose id is not found are skipped, and the file input gets a placeholder attribute
	 * instead of text content.
	 */
	private void localizeGUI( Element  docElement )
	{
		if(docElement == null)
			return ;
		
		docElement.findElementById("btnLoadMacroFile").ifPresent( btnElement -> btnElement.textContent( LRes.getString("LOAD_MACRO_LABEL") ));
		docElement.findElementById("inputMacroFile").ifPresent( btnElement -> btnElement.putAttribute("placeholder", LRes.getString("LOAD_MACRO_CHOOSE_MACRO_FILE")));
		docElement.findElementById("btnExecute").ifPresent( btnElement -> btnElement.textContent( LRes.getString("EXECUTE_LABEL")) );
		docElement.findElementById("btnCancel").ifPresent( btnElement -> btnElement.textContent(LRes.getString("CANCEL_LABEL")) );		
	}

	/**
	 * Initialize the controls
	 */
	private void initializeComponents(Frame parent, boolean modal)
	{
		// The browser is looked up under this class's name, and a null result stops setup before
		// any dialog is built.
		mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(MacroExecutionPage.class.getName());
		if(mJxBrowser == null)
			throw new NullPointerException("Secondary browser is null.");
		// Both listeners are registered before loadUrl, so the first page load reaches
		// onDocumentLoadFinished.
		mJxBrowser.navigation().on(LoadFinished.class, event ->  onFrameLoadFinised(event)); 
		mJxBrowser.navigation().on(FrameDocumentLoadFinished.class,  event ->  onDocumentLoadFinished(event));          
        
        // The Swing components are built later on the event thread, so this method carries on to
        // start the page load before the dialog exists.
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
			view.dragAndDrop().disable();

            JPanel panelBody = new JPanel(new BorderLayout());
			panelBody.add(view, BorderLayout.CENTER);
            mJDialogMain = new JDialog(parent, modal);
			mJDialogMain.setTitle(parent.getTitle());
            mJDialogMain.addWindowListener(new WindowAdapter()
			{
                @Override
                public void windowClosing(WindowEvent e)
                {
                    // Closing the window from its frame counts as an abort.
                    closePage(1);
                }
			});
            mJDialogMain.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			mJDialogMain.setResizable(true);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            mJDialogMain.setSize(500, 220);
			mJDialogMain.setLocationRelativeTo(parent);
			mJDialogMain.setVisible(true);
        });

		// The page path is the app data path joined with a relative path that is first passed
		// through TextUtils.addSeparator.
		String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/macroExecution/index.html");
		mJxBrowser.navigation().loadUrl(htmlFilePath);
	}
        
	private void onFrameLoadFinised(LoadFinished event)
	{

	}

	private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
	{
		try
		{
			// The match ignores case, so a URL differing only in letter case does not trigger
			// rewiring.
			String sURL = event.navigation().browser().url();
			if (!msURL.equalsIgnoreCase(sURL))
			{
				msURL = sURL;
				event.frame().document().ifPresent(document ->
				{
					mJxDocument = document;
					document.documentElement().ifPresent(documentElement ->
					{
						mJxDocElement = documentElement;
						//Hide developer fields
						if(!ChromiumEngine.getInstance().IsDeveloperMode())
						{
							// Every element with id devMode is hidden with an inline style unless
							// developer mode is on.
							mJxDocElement.findElementsById("devMode").forEach(devMode -> devMode.putAttribute("style", "display:none"));
						}
						
						localizeGUI( documentElement );

						//CANCEL BUTTON
						mJxDocElement.findElementById("btnCancel").ifPresent(btnElement -> 
						{
							btnElement.addEventListener(EventType.CLICK, eClick -> onCancelButtonClicked(),false);
							enableElement(btnElement);
						});
						
						//EXECUTE BUTTON
						mJxDocElement.findElementById("btnExecute").ifPresent(btnElement -> 
						{
							// The execute button is kept here so the file handler can enable it,
							// and it starts disabled until a file is chosen.
							mJxElementExecuteMacro = btnElement;
							btnElement.addEventListener(EventType.CLICK, eClick -> onExecuteButtonClicked(),false);
							disableElement(btnElement);
						});
				
						//LOAD MACRO FILE BUTTON
						mJxDocElement.findElementById("btnLoadMacroFile").ifPresent(btnElement -> 
						{
							btnElement.addEventListener(EventType.CLICK, eClick -> onLoadMacroFileClicked(),false);	
							enableElement(btnElement);
						});
						
						//LOAD MACRO FILE LABEL
						mJxDocElement.findElementById("inputMacroFile").ifPresent(btnElement -> 
						{
							// The input is kept here so the chosen file name can be shown in it.
							mJxElementInputMacroFile = btnElement;
							enableElement(btnElement);
						});
					});					
				});
			}
		}
		catch (Exception ex)
		{
			// Setup errors are only printed, so the page may stay partly wired.
			ex.printStackTrace();
		}
	}

	private void onCancelButtonClicked()
	{
		closePage(1);
	}
	
    private void onExecuteButtonClicked()
	{
		closePage(0);
	}
        
    private void onLoadMacroFileClicked()
	{
        try
		{                                    
			// Passed to JUtil.getFileOpen as the file filter.
			String[] ext =
			{
				"xml", "xml"
			};
			// The stored value is a folder followed by "/."; every "/." is removed, so
			// "C:/macros/." becomes "C:/macros".
			String lastFile		= ConfigProps.get().getLastMacroFile();

			if(lastFile != null)
				lastFile= lastFile.replace("/.", "");
			try
			{
				// If opening at the stored location throws, the dialog is tried again with no
				// start location.
				mMacroFile		= JUtil.getFileOpen( ext, "Macro File", lastFile );
			}
			catch(Exception exp)
			{
				exp.printStackTrace();
				mMacroFile = JUtil.getFileOpen( ext, "Macro File", null );
			}
			if( mMacroFile != null )
			{
				// The folder is stored with a "/." suffix and saved at once, before the file is
				// checked.
				ConfigProps.get().setLastMacroFile(mMacroFile.getParentFile().getAbsolutePath() + "/.");
				ConfigProps.get().Save();
				
                // The name is shown and execute is enabled before the check and the decoding run.
                setElementText(mJxElementInputMacroFile, mMacroFile.getName());
				enableElement( mJxElementExecuteMacro );

				// The check runs on the file with MacroParameter and IMacroExecutor before
				// XMLDecoder reads it, and any exception it throws goes to the error handler
				// below.
				BeanXmlCheck.check( mMacroFile, MacroParameter.class, IMacroExecutor.class );
				FileInputStream  fis	= new FileInputStream( mMacroFile.getAbsolutePath() );  
				XMLDecoder decoder		= new XMLDecoder( fis );
				// The first object in the XML must be a MacroParameter; any other type throws a
				// ClassCastException, which the catch below handles.
				mMacroParameters		= ( MacroParameter)decoder.readObject();
				decoder.close();
				fis.close();
			}
		}
		catch( Exception x )
		{
			// On any failure the parameters are cleared, a localized error is shown in an
			// HTML-wrapped message dialog, and the file input is emptied.
			mMacroParameters				= null;
			String t						= "<html>"+LRes.getString("MACRO_ERROR")+"</html>";
			JOptionPane.showMessageDialog(mJDialogMain, t, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE );
            setElementText(mJxElementInputMacroFile, "");		
		}  
	}
    
	/**
	 * The enabled state lives only in whether the disabled attribute is present, and null elements
	 * are ignored.
	 */
	private void enableElement(Element element)
	{
		if(element == null)
			return ;
		element.removeAttribute("disabled");
	}
	
	private void disableElement(Element element)
	{
		if(element == null)
			return ;
		// An empty value is enough because disabled is a boolean HTML attribute.
		element.putAttribute("disabled", "");
	}
	
	/**
	 * Returns false for null, otherwise true when no disabled attribute is present.
	 */
	private boolean isElementEnable(Element element)
	{
		if(element == null)
			return false;
		boolean isDisabled = element.hasAttribute("disabled");
		return !isDisabled;
	}
	
	private void setElementText(Element element, String text)
	{
		if(element == null)
			return ;
		
		// The kind of element is chosen from its XPath: a path containing "input" with type text
		// gets its value set, a path containing "label" gets its text content set, and any other
		// element is left unchanged.
		String xPath = element.xPath();
		if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text"))
		{
			((InputElement) element).value(text);
		}
		else if(xPath.contains("label"))
		{
			element.textContent(text);
		}
	}
	
	/**
	 * Uses the same XPath test as setElementText and returns "" for null or for an element that
	 * matches neither case.
	 */
	private String getElementText(Element element)
	{
		if(element == null)
			return "";
		
		String text = "";
		String xPath = element.xPath();
		if(xPath.contains("input") && element.attributeValue("type").equalsIgnoreCase("text"))
		{
			text = ((InputElement) element).value();
		}
		else if(xPath.contains("label"))
		{
			text = element.textContent();
		}
		return text;
	}
        
	/**
	 * Sets the Nimbus look and feel if it is installed, then prints a marker on the event thread,
	 * without opening the page.
	 */
	public static void main(String args[])
	{
        try
        {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex)
        {
            // Look-and-feel failures are logged at SEVERE, and main carries on.
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(FirmwareUpgradePage.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        
        EventQueue.invokeLater(new Runnable()
		{
            @Override
            public void run()
            {
				System.out.print( "END TEST" );				
            }
        });
	}
}
