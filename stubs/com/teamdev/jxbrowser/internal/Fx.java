// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
// Internal to the stand-in: runs work on the JavaFX application thread and waits for it.
package com.teamdev.jxbrowser.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

public final class Fx
{
	private static boolean sStarted = false;

	private Fx()
	{
	}

	/**
	 * Starts the JavaFX toolkit once and keeps it alive. It is started through a JFXPanel made on a
	 * thread of its own: a JFXPanel's first start on the Swing thread would pump Swing events in the
	 * middle of the caller's Swing task.
	 */
	public static synchronized void start()
	{
		if (sStarted)
		{
			return;
		}
		Throwable[] failure = new Throwable[1];
		Thread starter = new Thread(() -> {
			try
			{
				new JFXPanel();
			}
			catch (Throwable t)
			{
				failure[0] = t;
			}
		}, "JavaFX start");
		starter.start();
		boolean interrupted = false;
		while (starter.isAlive())
		{
			try
			{
				starter.join();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
		{
			throw new IllegalStateException("JavaFX could not start", failure[0]);
		}
		Platform.setImplicitExit(false);
		sStarted = true;
	}

	/**
	 * Runs the task on the JavaFX thread and waits for its result. On the JavaFX thread itself it runs
	 * at once, so a DOM call made from inside the stand-in never waits for itself.
	 */
	public static <T> T call(Callable<T> task)
	{
		if (Platform.isFxApplicationThread())
		{
			try
			{
				return task.call();
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		start();
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		boolean interrupted = false;
		try
		{
			while (true)
			{
				try
				{
					return future.get();
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
				catch (ExecutionException e)
				{
					Throwable cause = e.getCause();
					if (cause instanceof RuntimeException)
					{
						throw (RuntimeException) cause;
					}
					if (cause instanceof Error)
					{
						throw (Error) cause;
					}
					throw new IllegalStateException(cause);
				}
			}
		}
		finally
		{
			if (interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void run(Runnable task)
	{
		call(() -> {
			task.run();
			return null;
		});
	}
}
