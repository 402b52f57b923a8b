// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.cookie;

import java.net.CookieHandler;
import java.net.CookieManager;

/** The cookies the WebView keeps through the process-wide java.net cookie handler the engine installs. */
public final class CookieStore
{
	public CookieStore()
	{
	}

	public void deleteAll()
	{
		CookieHandler handler = CookieHandler.getDefault();
		// When the process-wide handler is not a CookieManager, nothing is removed, unlike
		// JxBrowser, which clears its own store.
		if (handler instanceof CookieManager)
		{
			((CookieManager) handler).getCookieStore().removeAll();
		}
	}
}
