// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.event.Observer;

import java.util.List;

/**
 * A DOM node that takes listeners. Listeners run on the browser's listener thread, after the page
 * has handled the event (a clicked checkbox is already toggled), in the order events happened.
 */
public interface EventTarget
{
	void addEventListener(EventType eventType, Observer<Event> listener, boolean useCapture);

	/** The listeners added from Java for this type and phase. */
	List<Observer<Event>> eventListeners(EventType eventType, boolean useCapture);
}
