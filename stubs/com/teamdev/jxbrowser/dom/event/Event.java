// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom.event;

/** A DOM event passed to an Observer added with EventTarget.addEventListener. */
public final class Event
{
	/**
	 * Carries no data, unlike JxBrowser's DOM event, which reports its type and target.
	 */
	public Event()
	{
	}
}
