/*
 * Shows a terminal card from the host page in a separate, maximized Swing window that is backed by
 * a secondary Chromium browser. openPage stores the host's header and collapse elements and builds
 * the window once. initializeComponents registers two load listeners, builds the frame on the
 * Swing event thread and loads a local HTML page. When loading finishes, onFrameLoadFinised copies
 * the card's inner HTML into the new body and hands it to TerminalManagement, while
 * onDocumentLoadFinished neutralizes the form and hides the edit and expand buttons. closePage
 * stops the expanded-page terminal thread, restarts the home-page one, unhides the host elements
 * and disposes the window.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.terminal.TerminalManagement;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.util.LRes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpandableTerminalPage extends Model
{
	private static Logger log = LogManager.getLogger(ExpandableTerminalPage.class.getName());
	//Define a PropertyChangeEvent names
	public static final String EDIT_BUTTONS_PAGE_CLOSED = "EDIT_BUTTONS_PAGE_CLOSED";

	private JFrame mJFrameMain								= null;
	private Frame mJFrameParent								= null;
	/**
	 * Browser frame of the host page, passed unchanged to manageTerminalEditor together with this
	 * page's body.
	 */
	private com.teamdev.jxbrowser.frame.Frame mAngularBaseFrame 		= null;
	private JButton mJButtonClose							= null;
	private Browser mJxBrowser								= null;
	private Document mJxDocument							= null;
	/**
	 * Element in the host page whose inner HTML becomes the whole body of the expanded page.
	 */
	private Element mTerminalElement						= null;
	private Element mTerminalText							= null;
	private TerminalManagement terminalManagement			= null;
	/**
	 * Guards the one-time copy in onFrameLoadFinised, since LoadFinished can fire more than once.
	 * It is set once and never cleared, so the copy runs at most once per instance.
	 */
	private boolean initialized								= false;

	/**
	 * Last URL handled by onDocumentLoadFinished, so repeated events for the same URL are ignored.
	 */
	private String msURL									= "";
	private String msPageTitle								= "";

	private Element headTerminal	= null;
	private Element collapseTerminal= null;

	/**
	 * Public flag that is true between openPage and closePage.
	 */
	public boolean isOpen 									= false;

	private DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor = null;

	public ExpandableTerminalPage(Frame parent, Element terminalElement, TerminalManagement terminalManagement, DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor, com.teamdev.jxbrowser.frame.Frame mJxFrame)
	{
		mJFrameParent = parent;
		mAngularBaseFrame = mJxFrame;
		mTerminalElement = terminalElement;
		this.terminalManagement = terminalManagement;
		this.deviceConnectionDetectAndMonitor = deviceConnectionDetectAndMonitor;
	}

	/**
	 * Both elements must be non-null, because closePage removes their hidden attribute without a
	 * check. The window is built only while mJFrameMain is null, and closePage sets it back to
	 * null.
	 */
	public void openPage(boolean modal, Element headTerminal, Element collapseTerminal)
	{
		isOpen = true;
		this.headTerminal = headTerminal;
		this.collapseTerminal = collapseTerminal;
		if (mJFrameMain == null)
			initializeComponents(mJFrameParent, modal);
	}

	public void closePage(int errCode)
	{
		try
		{
			isOpen = false;
			// Swaps which terminal thread is active: the expanded-page thread stops here and the
			// home-page thread starts in the finally block.
			terminalManagement.expandablePageTerminalThread.stopTerminalThread();
			log.debug("Stopped terminal thread");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// This runs in finally, so the home-page thread restarts and the window is disposed
			// even when stopping the expanded thread throws.
			terminalManagement.homePageTerminalThread.startTerminalThread();
			log.debug("Started home page thread");

			//Remove the hidden html attribute on the following elements
			headTerminal.removeAttribute("hidden");
			collapseTerminal.removeAttribute("hidden");

			mJxBrowser = null;
			log.debug("mJFrameMain == null: " + (mJFrameMain == null));
			// mJFrameMain is assigned later on the event thread, so it can still be null if the
			// page is closed before that task has run.
			if (mJFrameMain != null)
			{
				mJFrameMain.setVisible(false);
				mJFrameMain.dispose();
				log.debug("Disposed mJFrameMain");
				mJFrameMain = null;
			}
			System.gc();
		}
	}

	/**
	 * Initialize the controls
	 */
	private void initializeComponents(Frame parent, boolean modal)
	{
		// Load secondary browser
		mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ExpandableTerminalPage.class.getName());

		//Check if the secondary browser is not null
		if(mJxBrowser == null)
		{
			throw new NullPointerException("Secondary browser is null.");
		}

		// The listeners are registered before loadUrl below, so the first load of the page is not
		// missed.
		mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
		mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event ->  onDocumentLoadFinished(event));
        
        // Builds the Swing part on the event thread, while loadUrl below runs right away on the
        // calling thread. Until this task runs, mJFrameMain is still null.
        SwingUtilities.invokeLater(() -> {            
            BrowserView view = BrowserView.newInstance(mJxBrowser);
			view.dragAndDrop().disable();
			
			// JPanel footer
			JPanel jPanelFooter = new javax.swing.JPanel();
			mJButtonClose = new javax.swing.JButton();

			mJButtonClose.setText(LRes.getString("CLOSE_LABEL"));
			mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

			javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanelFooter);
			jPanelFooter.setLayout(jPanel1Layout);
			// The stretchable leading gap, preferred 697, pushes the Close button to the right
			// edge.
			jPanel1Layout.setHorizontalGroup(
					jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
							.addContainerGap(697, Short.MAX_VALUE)
							.addComponent(mJButtonClose)
							.addContainerGap())
					);
			// A default-sized, stretchable top gap keeps the button at the bottom of the footer.
			jPanel1Layout.setVerticalGroup(
					jPanel1Layout.createSequentialGroup()
					.addContainerGap(-1, Short.MAX_VALUE)
					.addGroup(jPanel1Layout.createParallelGroup()
							.addComponent(mJButtonClose))
					.addContainerGap()
					);

			// Main BorderLayout
            JPanel panelBody = new JPanel(new BorderLayout());
			panelBody.add(view, BorderLayout.CENTER);
			panelBody.add(jPanelFooter, BorderLayout.SOUTH);
			mJFrameMain = new JFrame();
			// A modal page disables the parent window, and a non-modal page enables it.
			parent.setEnabled(!modal);		
			// msPageTitle starts empty and is not set elsewhere in this class, so the parent's
			// title is used.
			if(msPageTitle.isEmpty())
			{
				msPageTitle = parent.getTitle();
			}
            mJFrameMain.setTitle(msPageTitle);
			mJFrameMain.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					// Closing from the title bar takes the same closePage path as the Close button
					// when that button is enabled.
					try
					{
						if(!mJButtonClose.isEnabled())
						{
							e.wait();
						}
						else
						{
							closePage(1);
						}
					}catch(InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			});         
			mJFrameMain.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			mJFrameMain.add(panelBody, BorderLayout.CENTER);
			mJFrameMain.setLocationRelativeTo(parent);
			// The 850 by 850 size is the restored size, because the frame is maximized right after
			// it is shown.
			mJFrameMain.setSize(850, 850);		
			mJFrameMain.setIconImage(parent.getIconImage());
			mJFrameMain.setVisible(true);
			mJFrameMain.setExtendedState(JFrame.MAXIMIZED_BOTH);
        });

		// The page is a bundled index.html under the application data directory.
		// TextUtils.addSeparator adjusts the relative part before it is appended.
		String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/expandableTerminal/index.html");
		mJxBrowser.navigation().loadUrl(htmlFilePath);
	}

	private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt)
	{
		closePage(1);
	}

	//Process Frame Loading Finished
	private void onFrameLoadFinised(LoadFinished event)
	{
		// The main frame and document are read from the browser, not from the event, so every
		// LoadFinished acts on the top-level page.
		event.navigation().browser().mainFrame().ifPresent(frame -> 
		frame.document().ifPresent(document -> 
		{
			if(!initialized)
			{
				mJxDocument = document;

				//Get the body element
				Element body = (Element) frame.executeJavaScript("document.body");		

				//Adds the inner content of terminal card to the page
				if(body != null)
					body.innerHtml(mTerminalElement.innerHtml());

				//Manage toggle terminal editor button
				terminalManagement.manageTerminalEditor(body, mAngularBaseFrame, mJFrameMain , mJxDocument, deviceConnectionDetectAndMonitor, true);
				
				//Manage the collapse button
				terminalManagement.manageCollapsibleTerminalButton(body, mJFrameMain, deviceConnectionDetectAndMonitor);

				// Marked only after the content is copied and the terminal editor and collapse
				// button are wired.
				initialized = true;
			}
		}));
	}
	
	//Process Document Loading Finished
	private void onDocumentLoadFinished(FrameDocumentLoadFinished event)
	{
		try
		{
			String sURL = event.navigation().browser().url();
			if (!msURL.equalsIgnoreCase(sURL))
			{
				// The URL is recorded before the DOM work, so it is skipped next time even if that
				// work throws.
				msURL = sURL;
				event.frame().document().ifPresent(document ->
				{
					document.documentElement().ifPresent(documentElement ->
					{
						// Replacing the form action keeps a submit from navigating the browser
						// away from the page.
						documentElement.findElementByTagName("form").ifPresent(form -> form.putAttribute("action", "javascript:void(0);"));					
						documentElement.findElementById("terminalText").ifPresent(terminalText ->
						{
							mTerminalText = terminalText;
							// Without a custom-commands section, the terminal text gets a class
							// for the no-commands layout.
							if(!documentElement.findElementById("terminalCommandsSection").isPresent())
							{
								terminalText.putAttribute("class", "terminalTextNoCustomCommands");
							}
						});
						
						//Hide the cogwheel editor and expand settings buttons
						documentElement.findElementById("btnEditButtons")
						.ifPresent(btnEditButtons -> btnEditButtons.putAttribute("hidden", "true"));
						// The edit and expand buttons are hidden, because this window is already
						// the expanded view.
						documentElement.findElementById("btnExpandTerminal")
						.ifPresent(btnExpandTerminal -> btnExpandTerminal.putAttribute("hidden", "true"));
					});
				});
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
