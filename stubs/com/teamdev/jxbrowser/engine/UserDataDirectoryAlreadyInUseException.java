// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine;

/** Thrown by Engine.newInstance when another engine (in this or another process) holds the user data directory. */
public final class UserDataDirectoryAlreadyInUseException extends RuntimeException
{
	UserDataDirectoryAlreadyInUseException(String message)
	{
		super(message);
	}
}
