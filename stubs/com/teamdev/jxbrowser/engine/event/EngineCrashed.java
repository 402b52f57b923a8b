// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine.event;

import com.teamdev.jxbrowser.event.Event;

/**
 * Engine crash. The WebView runs inside this Java process, so there is no separate engine process
 * whose crash could be reported: this event is never delivered by the stand-in.
 */
public final class EngineCrashed implements Event
{
	private final int mExitCode;

	private EngineCrashed(int exitCode)
	{
		mExitCode = exitCode;
	}

	public int exitCode()
	{
		return mExitCode;
	}

	@Override
	public String toString()
	{
		return "EngineCrashed{exitCode=" + mExitCode + "}";
	}
}
