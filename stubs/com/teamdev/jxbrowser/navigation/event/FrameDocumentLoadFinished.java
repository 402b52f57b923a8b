// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.event.Event;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

/** The frame's document is loaded and its DOM can be used. */
public final class FrameDocumentLoadFinished implements Event
{
	private final Navigation mNavigation;
	private final Frame mFrame;

	public FrameDocumentLoadFinished(Navigation navigation, Frame frame)
	{
		mNavigation = navigation;
		mFrame = frame;
	}

	public Navigation navigation()
	{
		return mNavigation;
	}

	public Frame frame()
	{
		return mFrame;
	}
}
