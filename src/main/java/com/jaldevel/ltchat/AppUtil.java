/*
 * Holds static references to the application, main activity and Cordova objects, plus helpers that
 * read this install's package data, settings, screen size and notifications. The public static
 * fields are assigned outside this class. Every helper reaches the system through myApp, so myApp
 * must be set before any of them is called. getVersionCode and getVersionName each fetch a fresh
 * PackageInfo. getDeviceId creates its id on the first call and stores it. setBadgeCount reuses
 * one notification id, so each call replaces the previous badge.
 */
package com.jaldevel.ltchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Timer;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;

/**
 * The app's shared objects, set as the application and the main activity start, and helpers
 * about this install.
 */
public class AppUtil
{
	public static final String TAG = "AppUtil";

	public static MyApplication myApp;
	public static Timer timer;
	public static MainActivity mainActivity;
	public static CordovaWebView cordovaWebView;
	public static CordovaWebViewEngine cordovaWebViewEngine;
	public static SystemWebView cordovaSystemWebView;
	public static CordovaInterface cordovaInterface;
	public static PluginManager cordovaPluginManager;

	/**
	 * The notify and cancel calls in setBadgeCount share this fixed id, so a new count replaces
	 * the old notification and a count of 0 removes it.
	 */
	static final int BADGE_NOTIFICATION_ID = 32100;

	/** The channel this build is published on: the manifest's meta-data "qd". */
	public static String getQd()
	{
		try
		{
			ApplicationInfo info = myApp.getPackageManager().getApplicationInfo(myApp.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key falls through to "default". A non-string value,
			// such as a number, becomes its text through String.valueOf.
			if(info.metaData != null && info.metaData.get("qd") != null)
			{
				return String.valueOf(info.metaData.get("qd"));
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.w(TAG, "getQd error!", e);
		}
		return "default";
	}

	static PackageInfo getPackageInfo()
	{
		try
		{
			return myApp.getPackageManager().getPackageInfo(myApp.getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// Only the app's own package is looked up, so a failed lookup is treated as an
			// impossible state and raised unchecked instead of being passed to callers.
			throw new IllegalStateException(e);
		}
	}

	public static int getVersionCode()
	{
		return getPackageInfo().versionCode;
	}

	public static String getVersionName()
	{
		return getPackageInfo().versionName;
	}

	/** A stable id of this install, made once and kept in the app's settings. */
	public static synchronized String getDeviceId()
	{
		String id = AppProperties.getProperty(myApp, "device_id", "");
		// An empty stored value means no id exists yet. The method is synchronized so that two
		// first callers cannot create and store two different ids.
		if(id.length() == 0)
		{
			// A random UUID with its four hyphens removed leaves 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is saved before it is returned.
			AppProperties.getPreferences(myApp).edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static Point getScreenSize()
	{
		WindowManager wm = (WindowManager)myApp.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// getRealSize includes system decorations such as the navigation bar.
		wm.getDefaultDisplay().getRealSize(size);
		return size;
	}

	/** Reports a problem seen in the field; here it goes to the log. */
	public static void reportDebug(String type, String title, String content)
	{
		Log.w(TAG, "[" + type + "] " + title + ": " + content);
	}

	public static String getThrowableString(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Flushing moves the PrintWriter's text into the StringWriter before it is read.
		pw.flush();
		return sw.toString();
	}

	/** Shows count on the app's icon badge through a notification's number; 0 clears it. */
	public static void setBadgeCount(int count)
	{
		NotificationManager nm = (NotificationManager)myApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// A count of zero or any negative count removes the badge notification instead of showing
		// a number.
		if(count <= 0)
		{
			nm.cancel(BADGE_NOTIFICATION_ID);
			return;
		}
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From Android O a notification needs a channel. Creating a channel whose id already
			// exists does not fail, so this runs on every update.
			nm.createNotificationChannel(new NotificationChannel("badge", "Badge", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(myApp, "badge");
		}
		else
		{
			builder = new Notification.Builder(myApp);
		}
		builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(myApp.getString(R.string.app_name)).setNumber(count);
		nm.notify(BADGE_NOTIFICATION_ID, builder.build());
	}

	/** Brings the main activity to the front. */
	public static void setTopApp()
	{
		Intent intent = new Intent(myApp, MainActivity.class);
		// NEW_TASK is required when starting an activity from an application context.
		// REORDER_TO_FRONT moves an existing MainActivity to the top instead of creating another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		myApp.startActivity(intent);
	}
}
