// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.event.Event;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;
import com.teamdev.jxbrowser.zoom.ZoomLevel;
import com.teamdev.jxbrowser.zoom.ZoomLevels;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An engine makes browsers, each backed by a JavaFX WebView. It holds its user data directory
 * (locked while open) and the default zoom of its browsers.
 */
public final class Engine
{
	static Logger log = LogManager.getLogger(Engine.class.getName());

	private final EngineOptions mOptions;
	private final FileChannel mLockChannel;
	private final FileLock mLock;
	private final List<Browser> mBrowsers = new CopyOnWriteArrayList<>();
	private final List<Observer<EngineClosed>> mClosedObservers = new CopyOnWriteArrayList<>();
	private final ZoomLevels mZoomLevels;
	private final CookieStore mCookieStore = new CookieStore();
	private volatile ZoomLevel mDefaultZoom = ZoomLevel.P_100;
	private volatile boolean mClosed = false;

	private Engine(EngineOptions options, FileChannel lockChannel, FileLock lock)
	{
		mOptions = options;
		mLockChannel = lockChannel;
		mLock = lock;
		mZoomLevels = new ZoomLevels(level -> {
			mDefaultZoom = level;
			Fx.run(() -> mBrowsers.forEach(browser -> Page.of(browser).view.setZoom(level.value())));
		});
	}

	public static Engine newInstance(EngineOptions options)
	{
		Fx.start();
		synchronized (CookieHandler.class)
		{
			// The default handler is JVM-wide and kept in memory. Every engine in the process
			// therefore shares one set of cookies, and none are saved in the user data directory,
			// where JxBrowser keeps each engine's cookies.
			if (CookieHandler.getDefault() == null)
			{
				CookieHandler.setDefault(new CookieManager());
			}
		}
		FileChannel channel = null;
		FileLock lock = null;
		if (options.userDataDir != null)
		{
			try
			{
				Files.createDirectories(options.userDataDir);
				channel = FileChannel.open(options.userDataDir.resolve("engine.lock"),
						StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				lock = channel.tryLock();
			}
			catch (OverlappingFileLockException e)
			{
				lock = null;
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot use user data directory " + options.userDataDir, e);
			}
			if (lock == null)
			{
				closeQuietly(channel);
				throw new UserDataDirectoryAlreadyInUseException(
						"The user data directory is already in use: " + options.userDataDir);
			}
		}
		return new Engine(options, channel, lock);
	}

	public Browser newBrowser()
	{
		if (mClosed)
		{
			throw new IllegalStateException("Engine is closed");
		}
		File dataDir = mOptions.userDataDir == null ? null : mOptions.userDataDir.toFile();
		double zoom = mDefaultZoom.value();
		Page page = Fx.call(() -> new Page(dataDir, zoom));
		Browser browser = new Browser(page);
		Page.register(browser, page);
		mBrowsers.add(browser);
		return browser;
	}

	/** The browsers of this engine that are still open. */
	public List<Browser> browsers()
	{
		mBrowsers.removeIf(Browser::isClosed);
		return new ArrayList<>(mBrowsers);
	}

	public ZoomLevels zoomLevels()
	{
		return mZoomLevels;
	}

	public CookieStore cookieStore()
	{
		return mCookieStore;
	}

	@SuppressWarnings("unchecked")
	public <E extends Event> Subscription on(Class<E> eventType, Observer<E> observer)
	{
		// Observers of any other event type, such as EngineCrashed, are silently dropped here,
		// whereas JxBrowser delivers them.
		if (eventType == EngineClosed.class)
		{
			mClosedObservers.add((Observer<EngineClosed>) observer);
		}
		// This subscription cannot remove the observer, unlike JxBrowser's, which offers
		// unsubscribe().
		return new Subscription() {};
	}

	/** Closes every browser, frees the user data directory and tells the observers, in the calling thread. */
	public void close()
	{
		if (mClosed)
		{
			return;
		}
		mClosed = true;
		mBrowsers.forEach(Browser::close);
		mBrowsers.clear();
		if (mLock != null)
		{
			try
			{
				mLock.release();
			}
			catch (IOException e)
			{
				log.debug(e);
			}
			closeQuietly(mLockChannel);
		}
		EngineClosed event = new EngineClosed();
		for (Observer<EngineClosed> observer : mClosedObservers)
		{
			try
			{
				observer.on(event);
			}
			catch (RuntimeException e)
			{
				log.error("EngineClosed observer failed", e);
			}
		}
	}

	public boolean isClosed()
	{
		return mClosed;
	}

	private static void closeQuietly(FileChannel channel)
	{
		if (channel != null)
		{
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
				log.debug(e);
			}
		}
	}
}
