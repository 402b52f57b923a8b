// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.event;

/** Returned for each observer added; the project keeps its observers for the object's lifetime. */
public interface Subscription
{
}
