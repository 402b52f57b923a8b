// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.event.Event;

/** Delivered once, in the thread that calls Browser.close(), before close() returns. */
public final class BrowserClosed implements Event
{
	@Override
	public String toString()
	{
		return "BrowserClosed";
	}
}
