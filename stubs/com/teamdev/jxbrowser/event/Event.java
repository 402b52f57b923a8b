// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.event;

/** Marker of engine, browser and navigation events. */
public interface Event
{
}
