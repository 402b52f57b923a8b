// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.internal.Fx;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.DragEvent;

/** Drag and drop into a BrowserView. */
public final class DragAndDrop
{
	private final Parent mRoot;

	DragAndDrop(Parent root)
	{
		mRoot = root;
	}

	/** Nothing can be dragged into or out of the page any more. */
	public void disable()
	{
		Fx.run(() -> mRoot.addEventFilter(DragEvent.ANY, Event::consume));
	}
}
