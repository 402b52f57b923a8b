/*
 * Keeps one process-wide set of three Chromium engines. Each engine has one current browser, which
 * is handed to callers keyed by a loader name. start() reads the secure mode, the default zoom
 * percentages, the remote debugging ports and the Chromium directory from ConfigProps, then builds
 * any engine that is still null, along with its browser and default zoom. Callers then fetch
 * browsers through the three browser getters, which reuse or replace the current browser; the zoom
 * methods need a live browser, so they depend on start() or a getter having run first. shutdown()
 * writes the primary and secondary zoom back to the config, saves it, and closes every engine.
 */
package com.belnozo.controller.system;

import com.belnozo.controller.security.SecurityHandler;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.view.jxbrowser.swing.ExpandableTerminalPage;
import com.teamdev.jxbrowser.browser.Browser;

import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.zoom.Zoom;
import com.teamdev.jxbrowser.zoom.ZoomLevel;
import com.teamdev.jxbrowser.zoom.ZoomLevels;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each of the three slots (primary, secondary, third) holds an engine, its current browser, the
 * loader name that browser was made for, a default zoom level derived in start() and that engine's
 * ZoomLevels handle.
 */
public class ChromiumEngine 
{

    /**
     * Created lazily by getInstance() and set back to null by removeInstance(), after which the
     * next getInstance() builds a fresh object with every field at its initial value.
     */
    private static ChromiumEngine sInstance = null;

	private Engine mJxPrimaryEngine = null;
	private Engine mJxSecondaryEngine = null;
	private Engine mJxThirdEngine = null;

	private Browser mJxPrimaryBrowser = null;
	/**
	 * Stays empty until a getter supplies a name, so the browser created in start() is reused only
	 * by a caller passing an empty name; any other name replaces it.
	 */
	private String mPrimaryLoaderName = "";
	private Browser mJxSecondaryBrowser = null;
	private String mSecondaryLoaderName = "";
	private Browser mJxThirdBrowser = null;
	private String mThirdLoaderName = "";

	private boolean mIsDeveloperMode = false;
	private boolean mIsFRSSecureMode = false;
	private boolean mIsSuperUserMode = false;

    /**
     * Derived in start() from configured percentages through convertToZoomLevel, and overwritten
     * by SaveAllDefaultZoomLevels.
     */
    private ZoomLevel mPrimaryDefaultZoomLevel;
	private ZoomLevel mSecondaryDefaultZoomLevel;
	private ZoomLevel mThirdDefaultZoomLevel;

	private ZoomLevels mJxPrimaryZoomLevels = null;
	private ZoomLevels mJxSecondaryZoomLevels = null;
	private ZoomLevels mJxThirdZoomLevels = null;

	/**
	 * Copied from start(); the browser getters use it to decide whether to print the browser's
	 * remote debugging URL.
	 */
	private boolean mSeleniumEnable = false;

    protected static Logger log = LogManager.getLogger(ChromiumEngine.class.getName());

	private ChromiumEngine()
	{
    }
 
    public static ChromiumEngine getInstance()
	{
        if (sInstance == null) 
		{
            sInstance = new ChromiumEngine();
        }
        return sInstance;
    }
 
	/**
	 * Drops the singleton and clears the primary and secondary engine, browser and loader name
	 * fields of the old object; nothing is closed here, since only shutdown() closes engines.
	 */
	public static void removeInstance()
	{
		if (sInstance != null)
		{
			sInstance.mJxPrimaryEngine = null;
			sInstance.mJxSecondaryEngine = null;
			sInstance.mJxPrimaryBrowser = null;
			sInstance.mPrimaryLoaderName = "";
			sInstance.mJxSecondaryBrowser = null;
			sInstance.mSecondaryLoaderName = "";

			sInstance = null;
		}
	}

	/**
	 * Engines that are already non-null are left untouched, so a second call only refreshes the
	 * mode flags and the default zoom fields without reapplying them to existing engines.
	 * Exceptions from engine creation propagate; otherwise the result is always true.
	 */
	public boolean start(boolean bIsDevMode, FrontEndLanguage lang, boolean seleniumEnable)
	{
		mIsDeveloperMode = bIsDevMode;
		mSeleniumEnable = seleniumEnable;

		// If the key check fails or anything throws, mIsFRSSecureMode keeps its previous value,
		// which is false on a new instance; the secure-user flag is read only when the key is
		// valid.
		try
		{
			// Verify if secure user.
			String securityKey = ConfigProps.get().getSecurityKey();
			String computerToken = SecurityHandler.getUnprocessedComputerToken();
			if (SecurityHandler.isValidKey(securityKey, computerToken)) {
				mIsFRSSecureMode = ConfigProps.get().getSecureUser();
			}
		}
		catch (Exception e)
		{
			log.debug("Failed to retrieve secure mode state. Default to false.");
			log.debug(e);
		}

		// Updating builtin zoom level from Zoom percentage.
		int iDefaultZoomLevel = ConfigProps.get().getPrimaryZoomLevel();
		// Snaps the configured percentage up to a supported step; for example, a configured 85
		// becomes ZoomLevel.P_90.
		mPrimaryDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);

		iDefaultZoomLevel = ConfigProps.get().getSecondaryZoomLevel();
		mSecondaryDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);

		iDefaultZoomLevel = ConfigProps.get().getThirdZoomLevel();
		mThirdDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);

		// The ports are used only when seleniumEnable is true, in which case each engine gets its
		// own port.
		int iPrimarySeleniumPort = ConfigProps.get().getPrimarySeleniumPort();
		int iSecondarySeleniumPort = ConfigProps.get().getSecondarySeleniumPort();
		int iThirdSeleniumPort = ConfigProps.get().getThirdSeleniumPort();
		String jxBrowserExtractPath = ConfigProps.get().getJxBrowserExtractPath();

		// Only the primary engine gets a user data directory, the jxBrowserData folder under the
		// application data path, and only it sets the crash dump property.
		if (mJxPrimaryEngine == null)
		{
			// Start primary engine
			EngineOptions options1 = null;
			// A value of "default" or an empty string (case-insensitive) leaves chromiumDir unset,
			// so the library's default Chromium location is used; any other value is taken as a
			// path.
			if (!jxBrowserExtractPath.equalsIgnoreCase("default") && !jxBrowserExtractPath.equalsIgnoreCase(""))
			{
				Path pathJxBrowser = Paths.get(jxBrowserExtractPath);
				if (seleniumEnable) {
					options1 = EngineOptions
							.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.chromiumDir(pathJxBrowser)
							.userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.remoteDebuggingPort(iPrimarySeleniumPort)
							.build();
				} else {
					options1 = EngineOptions
							.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.chromiumDir(pathJxBrowser)
							.userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.build();
				}

				// Set only when a custom Chromium directory is configured, pointing crash dumps
				// into a CrashReports folder inside it.
				System.setProperty("jxbrowser.crash.dump.dir", pathJxBrowser + "/CrashReports");
			} else {
				if (seleniumEnable) {
					options1 = EngineOptions
							.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.remoteDebuggingPort(iPrimarySeleniumPort)
							.build();
				} else {
					options1 = EngineOptions
							.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.build();
				}
			}
			mJxPrimaryEngine = Engine.newInstance(options1);

			// The engine listeners only print; the engine field is not cleared on close or crash,
			// so isRunning() relies on isClosed().
			mJxPrimaryEngine.on(EngineClosed.class, event -> {
				System.out.println("Primary engine is closed");
				System.out.println(event.toString());
			});

			// Subscribe to engine crash
			mJxPrimaryEngine.on(EngineCrashed.class, event -> {
				System.out.println("Primary engine is crashed");
				System.out.println(event.toString());
				System.out.println(event.exitCode());
			});

			// Create a new Browser instance

			mJxPrimaryBrowser = mJxPrimaryEngine.newBrowser();

			// Clearing the field on close makes the next getPrimaryBrowser call build a new
			// browser instead of returning a closed one.
			mJxPrimaryBrowser.on(BrowserClosed.class, event -> {
				System.out.println("Primary browser is closed");
				System.out.println(event.toString());
				mJxPrimaryBrowser = null;
			});


			// Setting the engine-wide default makes browsers created later by this engine start at
			// the configured zoom.
			mJxPrimaryZoomLevels = mJxPrimaryEngine.zoomLevels();
			mJxPrimaryZoomLevels.defaultLevel(mPrimaryDefaultZoomLevel);
		}

		// Built like the primary engine but without a user data directory or crash dump setting,
		// and with the secondary port.
		if (mJxSecondaryEngine == null)
		{
			EngineOptions options2 = null;

			if (!jxBrowserExtractPath.equalsIgnoreCase("default") && !jxBrowserExtractPath.equalsIgnoreCase(""))
			{
				Path pathJxBrowser = Paths.get(jxBrowserExtractPath);

				if (seleniumEnable) {
					options2 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.chromiumDir(pathJxBrowser)
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.remoteDebuggingPort(iSecondarySeleniumPort)
							.build();
				} else {
					options2 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.chromiumDir(pathJxBrowser)
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.build();
				}
			} else {
				if (seleniumEnable) {
					options2 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.remoteDebuggingPort(iSecondarySeleniumPort)
							.build();
				} else {
					options2 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.build();
				}
			}

			mJxSecondaryEngine = Engine.newInstance(options2);

			mJxSecondaryEngine.on(EngineClosed.class, event -> {
				System.out.println("Secondary engine is closed");
				System.out.println(event.toString());
			});

			// Subscribe to engine crash
			mJxSecondaryEngine.on(EngineCrashed.class, event -> {
				System.out.println("Secondary engine is crashed");
				System.out.println(event.toString());
				System.out.println(event.exitCode());
			});

			// Create a new Browser instance

			mJxSecondaryBrowser = mJxSecondaryEngine.newBrowser();

			mJxSecondaryBrowser.on(BrowserClosed.class, event -> {
				System.out.println("Secondary browser is closed");
				System.out.println(event.toString());
				mJxSecondaryBrowser = null;
			});

			mJxSecondaryZoomLevels = mJxSecondaryEngine.zoomLevels();
			mJxSecondaryZoomLevels.defaultLevel(mSecondaryDefaultZoomLevel);
		}

		// Built like the secondary engine, using the third port.
		if (mJxThirdEngine == null)
		{
			EngineOptions options3 = null;
			if (!jxBrowserExtractPath.equalsIgnoreCase("default") && !jxBrowserExtractPath.equalsIgnoreCase(""))
			{
				Path pathJxBrowser = Paths.get(jxBrowserExtractPath);

				if (seleniumEnable) {
					options3 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.chromiumDir(pathJxBrowser)
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.remoteDebuggingPort(iThirdSeleniumPort)
							.build();
				} else {
					options3 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.chromiumDir(pathJxBrowser)
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.build();
				}
			} else {
				if (seleniumEnable) {
					options3 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.remoteDebuggingPort(iThirdSeleniumPort)
							.build();
				} else {
					options3 = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
							.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
							.disableWebSecurity()
							.allowFileAccessFromFiles()
							.language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
							.build();
				}
			}

			mJxThirdEngine = Engine.newInstance(options3);

			mJxThirdEngine.on(EngineClosed.class, event -> {
				System.out.println("Third engine is closed");
				System.out.println(event.toString());
			});

			// Subscribe to engine crash
			mJxThirdEngine.on(EngineCrashed.class, event -> {
				System.out.println("Third engine is crashed");
				System.out.println(event.toString());
				System.out.println(event.exitCode());
			});

			// Create a new Browser instance
			mJxThirdBrowser = mJxThirdEngine.newBrowser();

			mJxThirdBrowser.on(BrowserClosed.class, event -> {
				System.out.println("Third browser is closed");
				System.out.println(event.toString());
				mJxThirdBrowser = null;
			});

			mJxThirdZoomLevels = mJxThirdEngine.zoomLevels();
			mJxThirdZoomLevels.defaultLevel(mThirdDefaultZoomLevel);
		}

		return true;
	}

	/**
	 * Zoom levels are read before any engine closes, because closing a browser fires its listener,
	 * which nulls the browser field. Only the primary and secondary zoom are written; a browser at
	 * P_90 is stored as "90".
	 */
	public boolean shutdown() 
	{
		if(mJxPrimaryBrowser != null)
		{
			ConfigProps.get().setPrimaryZoomLevel(String.valueOf(convertToZoomNumber(mJxPrimaryBrowser.zoom().level())));
		}

		if(mJxSecondaryBrowser != null)
		{
			ConfigProps.get().setSecondaryZoomLevel(String.valueOf(convertToZoomNumber(mJxSecondaryBrowser.zoom().level())));
		}

		// Save config.
		ConfigProps.get().Save();

		// Each engine's browsers are closed, its cookies deleted and the engine closed, in that
		// order; the field is then nulled so a later start() builds a new engine.
		if (mJxPrimaryEngine != null) 
		{
			mJxPrimaryEngine.browsers().forEach(browser -> {
				browser.close();
			});
			mJxPrimaryEngine.cookieStore().deleteAll();
			mJxPrimaryEngine.close();
			mJxPrimaryEngine = null;
			mPrimaryLoaderName = "";
		}
		if (mJxSecondaryEngine != null) 
		{
			mJxSecondaryEngine.browsers().forEach(browser -> {
				browser.close();
			});
			mJxSecondaryEngine.cookieStore().deleteAll();
			mJxSecondaryEngine.close();
			mJxSecondaryEngine = null;
			mSecondaryLoaderName = "";
		}
		if (mJxThirdEngine != null)
		{
			mJxThirdEngine.browsers().forEach(browser -> {
				browser.close();
			});
			mJxThirdEngine.cookieStore().deleteAll();
			mJxThirdEngine.close();
			mJxThirdEngine = null;
			mThirdLoaderName = "";
		}

		return true;
	}

	/**
	 * Reflects only the primary engine; the secondary and third engines are not checked.
	 */
	public boolean isRunning()
	{
		if(mJxPrimaryEngine != null && !mJxPrimaryEngine.isClosed())
		{
			return true;
		}
		return false;
	}

	public Engine getPrimaryEngine() 
	{
		return mJxPrimaryEngine;
	}

	/**
	 * Requires start() to have created the primary engine. The loader name is matched
	 * case-insensitively. For example, after start() a call with "A" closes the start() browser
	 * and creates a new one named "A", a later call with "a" returns that same browser, and "B"
	 * replaces it again.
	 */
	public Browser getPrimaryBrowser(String className) 
	{
		if( mJxPrimaryBrowser != null)
		{
			if(mPrimaryLoaderName.equalsIgnoreCase(className))
			{
				return mJxPrimaryBrowser;
			}
			// Closing fires the listener that nulls the field, which is then overwritten with the
			// new browser below.
			mJxPrimaryBrowser.close();
		}

		mPrimaryLoaderName = className;
		mJxPrimaryBrowser = mJxPrimaryEngine.newBrowser();

		mJxPrimaryBrowser.on(BrowserClosed.class, event -> {
			System.out.println("Primary browser is closed");
			System.out.println(event.toString());
			mJxPrimaryBrowser = null;
		});

		// A debugging URL exists only if the engine was built with a remote debugging port, so it
		// is printed only in that mode.
		if(mSeleniumEnable) {
			mJxPrimaryBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
				System.out.println("mJxPrimaryBrowser.remoteDebuggingUrl");
				System.out.println(url);
			});
		}

		return mJxPrimaryBrowser;
	}

	/**
	 * This and the other primary zoom methods dereference the current browser directly, so a
	 * primary browser must be open when they are called.
	 */
	public Zoom getPrimaryBrowserZoom()
	{
		return mJxPrimaryBrowser.zoom();
	}

	public int getPrimaryZoomLevel()
	{
		return convertToZoomNumber(mJxPrimaryBrowser.zoom().level());
	}

	/**
	 * Formats the snapped step as text; a browser at P_90 gives "90%".
	 */
	public String getPrimaryZoomPercent()
	{
		int izoom = convertToZoomNumber(mJxPrimaryBrowser.zoom().level());

		String zoomPercent = "";
		zoomPercent = String.valueOf(izoom) + "%";

		return zoomPercent;
	}

	/**
	 * Copies the current zoom of the primary and secondary browsers into their default fields and
	 * their engines' ZoomLevels, so browsers created afterwards start at that zoom. Both browsers
	 * must be open.
	 */
	public void SaveAllDefaultZoomLevels() {
        mPrimaryDefaultZoomLevel = mJxPrimaryBrowser.zoom().level();
        mJxPrimaryZoomLevels.defaultLevel(mPrimaryDefaultZoomLevel);

		mSecondaryDefaultZoomLevel = mJxSecondaryBrowser.zoom().level();
		mJxSecondaryZoomLevels.defaultLevel(mSecondaryDefaultZoomLevel);
    }

	/**
	 * Works like getPrimaryBrowser, except that a browser created for ExpandableTerminalPage is
	 * not closed when it is replaced.
	 */
	public Browser getSecondaryBrowser(String className) 
	{
		if( mJxSecondaryBrowser != null)
		{
			if(mSecondaryLoaderName.equalsIgnoreCase(className))
			{
				return mJxSecondaryBrowser;
			}

			// The browser of the expandable terminal page is left open
			if( !mSecondaryLoaderName.equalsIgnoreCase(ExpandableTerminalPage.class.getName()))
			{
				// A browser that is left open is no longer referenced by any field here; it is
				// closed only when shutdown() closes every browser of the secondary engine.
				mJxSecondaryBrowser.close();
			}
		}

		mSecondaryLoaderName = className;
		// Held in a final local so the close listener can compare against this exact browser.
		final Browser newSecondaryBrowser = mJxSecondaryEngine.newBrowser();
		mJxSecondaryBrowser = newSecondaryBrowser;

		mJxSecondaryBrowser.on(BrowserClosed.class, event -> {
			System.out.println("Secondary browser is closed");
			System.out.println(event.toString());
			// Without this identity check, a close event from a browser that has since been
			// replaced would null the newer current browser.
			if (mJxSecondaryBrowser == newSecondaryBrowser)
			{
				mJxSecondaryBrowser = null;
			}
		});

		if(mSeleniumEnable) {
			mJxSecondaryBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
				System.out.println("mJxSecondaryBrowser.remoteDebuggingUrl");
				System.out.println(url);
			});
		}

		return mJxSecondaryBrowser;
	}

	public Zoom getSecondaryBrowserZoom()
	{
		return mJxSecondaryBrowser.zoom();
	}

	public int getSecondaryZoomLevel()
	{
		return convertToZoomNumber(mJxSecondaryBrowser.zoom().level());
	}

	public String getSecondaryZoomPercent()
	{
		int izoom = convertToZoomNumber(mJxSecondaryBrowser.zoom().level());

		String zoomPercent = "";
		zoomPercent = String.valueOf(izoom) + "%";

		return zoomPercent;
	}

	/**
	 * Same reuse-or-replace rule as getPrimaryBrowser, applied to the third engine; it requires
	 * start() to have created that engine.
	 */
	public Browser getThirdBrowser(String className)
	{
		if( mJxThirdBrowser != null)
		{
			if(mThirdLoaderName.equalsIgnoreCase(className))
			{
				return mJxThirdBrowser;
			}
			mJxThirdBrowser.close();
		}

		mThirdLoaderName = className;
		mJxThirdBrowser = mJxThirdEngine.newBrowser();

		mJxThirdBrowser.on(BrowserClosed.class, event -> {
			System.out.println("Third browser is closed");
			System.out.println(event.toString());
			mJxThirdBrowser = null;
		});

		if(mSeleniumEnable) {
			mJxThirdBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
				System.out.println("mJxThirdBrowser.remoteDebuggingUrl");
				System.out.println(url);
			});
		}

		return mJxThirdBrowser;
	}

	public boolean IsDeveloperMode()
	{
		return mIsDeveloperMode;
	}

	public void setDeveloperMode(boolean bIsDevMode)
	{
		mIsDeveloperMode = bIsDevMode;
	}

	public boolean IsSecureMode()
	{
		return mIsFRSSecureMode;
	}

	public boolean IsSuperUserMode()
	{
		return mIsSuperUserMode;
	}



	/**
	 * Rounds a percentage up to the next supported step. For example, 85 gives P_90, 100 gives
	 * P_100 and 101 gives P_110; zero or negative values give P_25, and anything above 175 gives
	 * P_200.
	 */
	private ZoomLevel convertToZoomLevel (int iLevel)
	{
		if (iLevel <= 25)
			return ZoomLevel.P_25;
		else if (iLevel > 25 && iLevel <= 33)
			return ZoomLevel.P_33;
		else if (iLevel > 33 && iLevel <= 50)
			return ZoomLevel.P_50;
		else if (iLevel > 50 && iLevel <= 67)
			return ZoomLevel.P_67;
		else if (iLevel > 67 && iLevel <= 75)
			return ZoomLevel.P_75;
		else if (iLevel > 75 && iLevel <= 80)
			return ZoomLevel.P_80;
		else if (iLevel > 80 && iLevel <= 90)
			return ZoomLevel.P_90;
		else if (iLevel > 90 && iLevel <= 100)
			return ZoomLevel.P_100;
		else if (iLevel > 100 && iLevel <= 110)
			return ZoomLevel.P_110;
		else if (iLevel > 110 && iLevel <= 125)
			return ZoomLevel.P_125;
		else if (iLevel > 125 && iLevel <= 150)
			return ZoomLevel.P_150;
		else if (iLevel > 150 && iLevel <= 175)
			return ZoomLevel.P_175;

		// Default (iLevel > 175)
		return ZoomLevel.P_200;
	}

	/**
	 * Maps a level to the smallest step whose value is at least the level's value, so off-step
	 * levels round up. Combined with convertToZoomLevel, a configured 85 comes back as 90 and is
	 * saved that way at shutdown.
	 */
	private int convertToZoomNumber (ZoomLevel level)
	{
		if (level.value() <= ZoomLevel.P_25.value())
			return 25;
		else if (level.value() <= ZoomLevel.P_33.value())
			return 33;
		else if (level.value() <= ZoomLevel.P_50.value())
			return 50;
		else if (level.value() <= ZoomLevel.P_67.value())
			return 67;
		else if (level.value() <= ZoomLevel.P_75.value())
			return 75;
		else if (level.value() <= ZoomLevel.P_80.value())
			return 80;
		else if (level.value() <= ZoomLevel.P_90.value())
			return 90;
		else if (level.value() <= ZoomLevel.P_100.value())
			return 100;
		else if (level.value() <= ZoomLevel.P_110.value())
			return 110;
		else if (level.value() <= ZoomLevel.P_125.value())
			return 125;
		else if (level.value() <= ZoomLevel.P_150.value())
			return 150;
		else if (level.value() <= ZoomLevel.P_175.value())
			return 175;

		// Default (level above 175%)
		return 200;
	}
}
