// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.event.Event;
import com.teamdev.jxbrowser.navigation.Navigation;

/** The page and everything it loads are in; comes after FrameDocumentLoadFinished. */
public final class LoadFinished implements Event
{
	private final Navigation mNavigation;

	public LoadFinished(Navigation navigation)
	{
		mNavigation = navigation;
	}

	public Navigation navigation()
	{
		return mNavigation;
	}
}
