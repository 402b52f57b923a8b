// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.ui;

/** Key codes the stand-in reports; every key other than Return is KEY_CODE_UNKNOWN. */
public enum KeyCode
{
	KEY_CODE_RETURN, KEY_CODE_UNKNOWN
}
