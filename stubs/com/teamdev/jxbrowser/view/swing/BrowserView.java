// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.internal.Page;

import java.awt.BorderLayout;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javax.swing.JPanel;

/**
 * A Swing component that shows a browser: a JFXPanel holding the browser's WebView. A browser shows
 * in one view at a time; a new view of the same browser takes the WebView over.
 */
public final class BrowserView extends JPanel
{
	private final DragAndDrop mDragAndDrop;

	private BrowserView(Page page)
	{
		super(new BorderLayout());
		JFXPanel panel = new JFXPanel();
		add(panel, BorderLayout.CENTER);
		// Set on the JavaFX thread: JFXPanel.setScene on the Swing thread would pump Swing events.
		StackPane root = Fx.call(() -> {
			StackPane pane = new StackPane(page.view);
			panel.setScene(new Scene(pane));
			return pane;
		});
		mDragAndDrop = new DragAndDrop(root);
	}

	public static BrowserView newInstance(Browser browser)
	{
		Fx.start();
		return new BrowserView(Page.of(browser));
	}

	public DragAndDrop dragAndDrop()
	{
		return mDragAndDrop;
	}
}
