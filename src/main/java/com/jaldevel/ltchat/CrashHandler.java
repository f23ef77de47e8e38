/*
 * Saves each uncaught exception as a timestamped log file, then passes it on to the default
 * handler that was in place when this object was constructed. Each report holds the thread name,
 * the app version and the full stack trace.
 */
package com.jaldevel.ltchat;

import android.content.Context;
import android.util.Log;

import cat.io.Stdio;
import cat.util.DateTime;

import java.io.File;

/**
 * Records an uncaught exception in the app's files folder "crash" and hands it on to the
 * handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	public static final String TAG = "CrashHandler";

	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Context context)
	{
		this.context = context;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		// Any failure while writing is caught, even an Error, so the chaining below still runs.
		try
		{
			File dir = new File(context.getFilesDir(), "crash");
			dir.mkdirs();
			String report = "thread: " + thread.getName() + "\nversion: " + AppUtil.getVersionName()
					+ "\n" + AppUtil.getThrowableString(ex);
			Stdio.writeFile(new File(dir, "crash-" + DateTime.getDateTime("yyyyMMddHHmmssSSS") + ".log"), report.getBytes("utf-8"));
		}
		catch(Throwable e)
		{
			Log.e(TAG, "record crash error!", e);
		}
		// Without an earlier handler, the exception stops here after being logged.
		if(previousHandler != null)
		{
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
