// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.zoom;

/** Zoom steps; value() is the scale factor the WebView is set to (1.0 at 100%). */
public enum ZoomLevel
{
	P_25(0.25), P_33(0.33), P_50(0.5), P_67(0.67), P_75(0.75), P_80(0.8), P_90(0.9), P_100(1.0),
	P_110(1.1), P_125(1.25), P_150(1.5), P_175(1.75), P_200(2.0);

	private final double mValue;

	ZoomLevel(double value)
	{
		mValue = value;
	}

	public double value()
	{
		return mValue;
	}
}
