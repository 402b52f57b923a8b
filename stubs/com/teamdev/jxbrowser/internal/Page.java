// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
// Internal to the stand-in: the JavaFX side of one browser (its WebView) and the thread that calls
// the project's listeners, so that they never run on the JavaFX thread.
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.event.Observer;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Page
{
	static Logger log = LogManager.getLogger(Page.class.getName());

	private static final Map<Object, Page> sPages = Collections.synchronizedMap(new WeakHashMap<>());

	/** The WebView; touched on the JavaFX thread only. */
	public final WebView view;

	/**
	 * DOM listeners added from Java, per DOM node and "type/capture" key; JavaFX thread only. Cleared
	 * when a new document replaces the old one.
	 */
	public final Map<org.w3c.dom.Node, Map<String, List<Observer<Event>>>> domListeners = new HashMap<>();

	private final ExecutorService mListenerThread;

	/** Must be created on the JavaFX thread. */
	public Page(File userDataDir, double zoom)
	{
		view = new WebView();
		if (userDataDir != null)
		{
			view.getEngine().setUserDataDirectory(userDataDir);
		}
		view.setZoom(zoom);
		view.getEngine().documentProperty().addListener((obs, oldDoc, newDoc) -> domListeners.clear());
		mListenerThread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Browser listeners");
			t.setDaemon(true);
			return t;
		});
	}

	public static void register(Object browser, Page page)
	{
		sPages.put(browser, page);
	}

	public static Page of(Object browser)
	{
		return sPages.get(browser);
	}

	public WebEngine engine()
	{
		return view.getEngine();
	}

	/** Runs project code on the listener thread, in order, away from the JavaFX thread. */
	public void dispatch(Runnable listenerCall)
	{
		try
		{
			mListenerThread.execute(() -> {
				try
				{
					listenerCall.run();
				}
				catch (Throwable t)
				{
					log.error("Listener failed", t);
				}
			});
		}
		catch (RejectedExecutionException closed)
		{
			log.debug("Browser closed; event dropped");
		}
	}

	/** Empties the page and takes the view off screen, then stops the listener thread after queued calls. */
	public void close()
	{
		Fx.run(() -> {
			view.getEngine().loadContent("");
			Parent parent = view.getParent();
			if (parent instanceof Pane)
			{
				((Pane) parent).getChildren().remove(view);
			}
			domListeners.clear();
		});
		mListenerThread.shutdown();
	}
}
