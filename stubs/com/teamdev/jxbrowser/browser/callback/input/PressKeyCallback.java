// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyPressed;

/**
 * Decides whether a key press reaches the page. It must answer at once, so it is called on the JavaFX
 * thread; DOM calls made from it run there directly.
 */
@FunctionalInterface
public interface PressKeyCallback
{
	Response on(Params params);

	final class Params
	{
		private final KeyPressed mEvent;

		public Params(KeyPressed event)
		{
			mEvent = event;
		}

		public KeyPressed event()
		{
			return mEvent;
		}
	}

	final class Response
	{
		private static final Response SUPPRESS = new Response();
		private static final Response PROCEED = new Response();

		private Response()
		{
		}

		public static Response suppress()
		{
			return SUPPRESS;
		}

		public static Response proceed()
		{
			return PROCEED;
		}
	}
}
