package com.jaldevel.ltchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cat.types.Type;

/**
 * The app's saved settings, kept in SharedPreferences. Reads convert loosely, so a setting saved
 * as a long or a string reads back as an int too.
 */
public class AppProperties
{
	public static final String TAG = "AppProperties";

	static final String PREFS_NAME = "app_properties";

	static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getProperty(Context context, String key, String def)
	{
		// getAll gives the value whatever type it was saved as; a typed getter would throw
		// ClassCastException on a type mismatch.
		return Type.getString(getPreferences(context).getAll().get(key), def);
	}

	public static int getProperty(Context context, String key, int def)
	{
		return Type.getInt(getPreferences(context).getAll().get(key), def);
	}

	/** Saves every value of the bundle under its key, keeping its type. */
	public static void saveProperties(Context context, Bundle props)
	{
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for(String key : props.keySet())
		{
			Object value = props.get(key);
			// A null value is saved as a null string, which SharedPreferences treats as removing
			// the key.
			if(value instanceof Long) editor.putLong(key, (Long)value);
			else if(value instanceof Integer) editor.putInt(key, (Integer)value);
			else if(value instanceof Float) editor.putFloat(key, (Float)value);
			else if(value instanceof Boolean) editor.putBoolean(key, (Boolean)value);
			else editor.putString(key, Type.getString(value, null));
		}
		// commit writes to disk on the calling thread before it returns.
		editor.commit();
	}

	public static void saveProperty(Context context, String key, int value)
	{
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void removeProperty(Context context, String key)
	{
		getPreferences(context).edit().remove(key).commit();
	}
}
