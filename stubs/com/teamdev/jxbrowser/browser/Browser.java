// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.devtools.DevTools;
import com.teamdev.jxbrowser.event.Event;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.input.KeyEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** One page view: a JavaFX WebView made by Engine.newBrowser(). */
public final class Browser
{
	static Logger log = LogManager.getLogger(Browser.class.getName());

	private final Page mPage;
	private final Frame mMainFrame;
	private final Navigation mNavigation;
	private final Zoom mZoom;
	private final DevTools mDevTools = new DevTools();
	private final List<Observer<BrowserClosed>> mClosedObservers = new CopyOnWriteArrayList<>();
	private volatile PressKeyCallback mPressKeyCallback = null;
	private boolean mKeyFilterAdded = false;
	private boolean mSuppressingKey = false;
	private volatile boolean mClosed = false;

	public Browser(Page page)
	{
		mPage = page;
		mMainFrame = new Frame(page);
		mNavigation = new Navigation(this, page, mMainFrame);
		mZoom = new Zoom(page.view);
	}

	public Navigation navigation()
	{
		return mNavigation;
	}

	/** The URL of the page shown (a file: URL for a local file), "" before the first load. */
	public String url()
	{
		return Fx.call(() -> {
			String location = mPage.engine().getLocation();
			return location == null ? "" : location;
		});
	}

	public Optional<Frame> mainFrame()
	{
		return mClosed ? Optional.empty() : Optional.of(mMainFrame);
	}

	public Zoom zoom()
	{
		return mZoom;
	}

	public DevTools devTools()
	{
		return mDevTools;
	}

	/** Installs a callback; PressKeyCallback is the one kind this stand-in knows. */
	public <C> void set(Class<C> callbackType, C callback)
	{
		// Any other callback type throws here, unlike JxBrowser, which takes its other callback
		// types through this same method.
		if (callbackType != PressKeyCallback.class)
		{
			throw new IllegalArgumentException("Unsupported callback: " + callbackType.getName());
		}
		mPressKeyCallback = (PressKeyCallback) callback;
		Fx.run(() -> {
			if (!mKeyFilterAdded)
			{
				mKeyFilterAdded = true;
				mPage.view.addEventFilter(KeyEvent.ANY, this::filterKey);
			}
		});
	}

	/** JavaFX thread: a suppressed press also swallows its typed and released events. */
	private void filterKey(KeyEvent e)
	{
		PressKeyCallback callback = mPressKeyCallback;
		if (e.getEventType() == KeyEvent.KEY_PRESSED)
		{
			mSuppressingKey = false;
			if (callback != null)
			{
				// Only Enter gets a code of its own, and every other key comes as
				// KEY_CODE_UNKNOWN, unlike JxBrowser, which reports the key that was pressed.
				KeyCode code = e.getCode() == javafx.scene.input.KeyCode.ENTER ? KeyCode.KEY_CODE_RETURN : KeyCode.KEY_CODE_UNKNOWN;
				mSuppressingKey = callback.on(new PressKeyCallback.Params(new KeyPressed(code))) == PressKeyCallback.Response.suppress();
			}
			if (mSuppressingKey)
			{
				e.consume();
			}
		}
		else if (mSuppressingKey)
		{
			if (e.getEventType() == KeyEvent.KEY_RELEASED)
			{
				mSuppressingKey = false;
			}
			e.consume();
		}
	}

	@SuppressWarnings("unchecked")
	public <E extends Event> Subscription on(Class<E> eventType, Observer<E> observer)
	{
		// Observers of any other event type are dropped and never called, unlike JxBrowser, which
		// delivers each of its event types to its observers.
		if (eventType == BrowserClosed.class)
		{
			mClosedObservers.add((Observer<BrowserClosed>) observer);
		}
		return new Subscription() {};
	}

	/** Empties and hides the WebView, then tells the observers in the calling thread. */
	public void close()
	{
		if (mClosed)
		{
			return;
		}
		mClosed = true;
		mPage.close();
		BrowserClosed event = new BrowserClosed();
		for (Observer<BrowserClosed> observer : mClosedObservers)
		{
			try
			{
				observer.on(event);
			}
			catch (RuntimeException e)
			{
				log.error("BrowserClosed observer failed", e);
			}
		}
	}

	public boolean isClosed()
	{
		return mClosed;
	}
}
