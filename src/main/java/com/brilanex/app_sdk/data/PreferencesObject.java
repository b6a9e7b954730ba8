/*
 * Stores a subclass as one Gson JSON string under a single key in a private SharedPreferences
 * file. The key defaults to the class simple name and the file to that key plus "_preferences", so
 * a class FooObj with no names uses key "FooObj" in "FooObj_preferences". load parses the string
 * into the runtime class and passes the result to the subclass's copy, which gets null when
 * nothing usable is stored. save serializes every non-transient field, including mKey and
 * mPrefName.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;

public abstract class PreferencesObject<T> implements Serializable
{
	public String mKey      = null;
	public String mPrefName = null;

	public abstract void copy(T instance);

	public PreferencesObject()
	{
		this(null);
	}

	public PreferencesObject(String prefName)
	{
		this(prefName, null);
	}

	public PreferencesObject(String preferenceName, String keyName)
	{
		mKey = keyName;
		mPrefName = preferenceName;
	}

	/**
	 * Writes an empty string rather than removing the key; load treats an empty string as no data
	 * and calls copy(null).
	 */
	public void deleteSavedData(Context c)
	{
		saveToPreference(c, "");
	}

	public String getKeyName()
	{
		return (mKey == null) ? this.getClass().getSimpleName() : mKey;
	}

	public String getPrefName(Context c)
	{
		return (mPrefName == null) ? getKeyName() + "_preferences" : mPrefName;
	}

	public synchronized void load()
	{
		load(GlobalData.getInstance().context);
	}

	@SuppressWarnings("unchecked")
	public synchronized void load(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(getPrefName(c), Context.MODE_PRIVATE);

		// A missing key reads as "", which skips parsing.
		String jsonString = settings.getString(getKeyName(), ""); //$NON-NLS-1$
		Object o          = null;
		if (jsonString.length() > 0)
		{
			Gson gson = new Gson();
			try
			{
				// Parses into the runtime subclass, so subclass fields are restored, not just
				// these base fields.
				o = gson.fromJson(jsonString, this.getClass());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Receives null when the key is absent or empty, or when parsing threw, so every copy must
		// handle null.
		copy((T) o);
	}

	public synchronized boolean save()
	{
		return save(GlobalData.getInstance().getContext());
	}

	/**
	 * Returns true once non-empty JSON is handed to apply. apply writes to disk asynchronously, so
	 * true does not mean the disk write has finished.
	 */
	public synchronized boolean save(Context c)
	{
		final Gson gson                     = new Gson();
		boolean    bResult                  = false;
		String     preferenceSerializedString = null;

		try
		{
			preferenceSerializedString = gson.toJson(this);
			if (preferenceSerializedString != null && preferenceSerializedString.length() > 0)
			{
				saveToPreference(c, preferenceSerializedString);
				bResult = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bResult;
	}

	private void saveToPreference(Context c, String preferenceSerializedString)
	{
		SharedPreferences settings = c.getSharedPreferences(getPrefName(c), Context.MODE_PRIVATE);

		settings.edit().putString(getKeyName(), preferenceSerializedString).apply();
	}
}
