// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;

public final class KeyPressed
{
	private final KeyCode mKeyCode;

	public KeyPressed(KeyCode keyCode)
	{
		mKeyCode = keyCode;
	}

	public KeyCode keyCode()
	{
		return mKeyCode;
	}
}
