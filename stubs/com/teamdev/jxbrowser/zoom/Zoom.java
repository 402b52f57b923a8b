// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.zoom;

import com.teamdev.jxbrowser.internal.Fx;

import javafx.scene.web.WebView;

/** A browser's zoom: the level nearest to the WebView's current scale. */
public final class Zoom
{
	private final WebView mView;

	public Zoom(WebView view)
	{
		mView = view;
	}

	public ZoomLevel level()
	{
		double scale = Fx.call(mView::getZoom);
		ZoomLevel nearest = ZoomLevel.P_100;
		for (ZoomLevel level : ZoomLevel.values())
		{
			if (Math.abs(level.value() - scale) < Math.abs(nearest.value() - scale))
			{
				nearest = level;
			}
		}
		return nearest;
	}
}
