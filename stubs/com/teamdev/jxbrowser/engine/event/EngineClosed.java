// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine.event;

import com.teamdev.jxbrowser.event.Event;

/** Delivered once when Engine.close() has closed the engine. */
public final class EngineClosed implements Event
{
	@Override
	public String toString()
	{
		return "EngineClosed";
	}
}
