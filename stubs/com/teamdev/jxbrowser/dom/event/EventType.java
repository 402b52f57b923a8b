// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom.event;

/** DOM event types the project listens for. */
public enum EventType
{
	CLICK, CHANGE, MOUSE_UP
}
