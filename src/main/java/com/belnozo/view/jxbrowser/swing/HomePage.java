package com.belnozo.view.jxbrowser.swing;

import com.belnozo.model.resource.Localization;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

import legacy.smart.hhr.device.DeviceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main window: the home view in the primary browser.
 */
public class HomePage extends Model
{
	static Logger log = LogManager.getLogger(HomePage.class.getName());

	public static final String HOME_PAGE_CLOSED = "HOME_PAGE_CLOSED";

	public static PackageUpdaterPage pageUpdater = null;
	public static boolean openTabFromRemote = false;

	public JFrame mJFrameMain = null;
	public Browser mJxBrowser = null;
	public Element mJxDocElement = null;
	public com.teamdev.jxbrowser.frame.Frame mJxFrame = null;
	public Map<String, DeviceManager> mProductTabMap = new LinkedHashMap<String, DeviceManager>();
	public boolean beingProductPage = false;
	public boolean mIsStarted = false;
	public String newURL = "";

	private Localization mLocalization = null;
	private String msHomeURL = "";

	public HomePage(Localization localization, String url)
	{
		mLocalization = localization;
		msHomeURL = url;
	}

	public void openPage()
	{
	}

	public static void openPackagesUpdaterPage()
	{
	}
}
