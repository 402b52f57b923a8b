// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine;

/** The WebView renders with the JavaFX pipeline whatever mode is asked for. */
public enum RenderingMode
{
	/**
	 * JxBrowser also offers OFF_SCREEN; this stub has only this mode.
	 */
	HARDWARE_ACCELERATED
}
