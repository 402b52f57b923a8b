// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.zoom;

import java.util.function.Consumer;

/** The engine-wide default zoom, applied to the engine's open browsers and to those it creates later. */
public final class ZoomLevels
{
	private final Consumer<ZoomLevel> mApply;

	public ZoomLevels(Consumer<ZoomLevel> apply)
	{
		mApply = apply;
	}

	public void defaultLevel(ZoomLevel level)
	{
		mApply.accept(level);
	}
}
