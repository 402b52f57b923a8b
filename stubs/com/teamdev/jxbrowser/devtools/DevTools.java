// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.devtools;

import java.util.Optional;

/** The WebView offers no remote debugging endpoint, so there is never a remote debugging URL. */
public final class DevTools
{
	public DevTools()
	{
	}

	public Optional<String> remoteDebuggingUrl()
	{
		// JxBrowser gives the URL here when remote debugging is turned on.
		return Optional.empty();
	}
}
