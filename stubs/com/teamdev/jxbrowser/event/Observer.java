// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.event;

/** Receives one kind of event. Called on the browser's listener thread, never on the JavaFX thread. */
@FunctionalInterface
public interface Observer<T>
{
	void on(T event);
}
