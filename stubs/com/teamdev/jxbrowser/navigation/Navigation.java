// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Event;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.Worker;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads pages into the browser's WebView. When a page has loaded, FrameDocumentLoadFinished and then
 * LoadFinished go to the observers on the browser's listener thread, queued behind the Swing tasks
 * already waiting, so a view built with SwingUtilities.invokeLater before loadUrl exists by then.
 */
public final class Navigation
{
	static Logger log = LogManager.getLogger(Navigation.class.getName());

	private final Browser mBrowser;
	private final Page mPage;
	private final Frame mFrame;
	private final Map<Class<?>, List<Observer<Object>>> mObservers = new ConcurrentHashMap<>();

	public Navigation(Browser browser, Page page, Frame frame)
	{
		mBrowser = browser;
		mPage = page;
		mFrame = frame;
		Fx.run(() -> page.engine().getLoadWorker().stateProperty().addListener((obs, oldState, state) -> {
			if (state == Worker.State.SUCCEEDED && !mBrowser.isClosed())
			{
				SwingUtilities.invokeLater(() -> mPage.dispatch(this::fireLoaded));
			}
			else if (state == Worker.State.FAILED)
			{
				log.warn("Failed to load " + page.engine().getLocation(), page.engine().getLoadWorker().getException());
			}
		}));
	}

	/** Takes a URL or a plain file path (made into a file: URL). */
	public void loadUrl(String url)
	{
		String target = url.matches("(?i)^(https?|file|about|data|jar):.*") ? url : Paths.get(url).toUri().toString();
		Fx.run(() -> mPage.engine().load(target));
	}

	public Browser browser()
	{
		return mBrowser;
	}

	@SuppressWarnings("unchecked")
	public <E extends Event> Subscription on(Class<E> eventType, Observer<E> observer)
	{
		// Any event class is accepted, but only FrameDocumentLoadFinished and LoadFinished are
		// ever fired, once per main-frame load; JxBrowser also fires other navigation events and
		// per-frame loads. The returned subscription cannot unsubscribe.
		mObservers.computeIfAbsent(eventType, t -> new CopyOnWriteArrayList<>()).add((Observer<Object>) (Observer<?>) observer);
		return new Subscription() {};
	}

	private void fireLoaded()
	{
		fire(FrameDocumentLoadFinished.class, new FrameDocumentLoadFinished(this, mFrame));
		fire(LoadFinished.class, new LoadFinished(this));
	}

	private void fire(Class<?> eventType, Object event)
	{
		for (Observer<Object> observer : mObservers.getOrDefault(eventType, List.of()))
		{
			try
			{
				observer.on(event);
			}
			catch (RuntimeException e)
			{
				log.error(eventType.getSimpleName() + " observer failed", e);
			}
		}
	}
}
