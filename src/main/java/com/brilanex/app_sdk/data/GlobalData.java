/*
 * Process-wide singleton holding the application Context and a Handler. getInstance throws until
 * the static instance field has been assigned. Its helpers derive an SDK version code from a
 * string resource, resolve storage directories (returning null when either storage permission is
 * missing), read the app label, and measure the display width once and cache it.
 */
package com.brilanex.app_sdk.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.text.SimpleDateFormat;

public class GlobalData
{
	public static final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	public static final SimpleDateFormat dateFormat         = new SimpleDateFormat("dd-MM-yyyy,HH:mm");
	/**
	 * Assigned outside this class; getInstance refuses to return it while null.
	 */
	public static       GlobalData       instance           = null;
	public final        String           tag                = GlobalData.class.getSimpleName();
	public Context context;
	public Handler handler;
	/**
	 * -1 means not measured yet; getDisplayWidth treats any value above 0 as cached.
	 */
	public int     cachedHeight = -1, displayWidth = -1;

	/**
	 * Strips dots from the library version name and parses the rest, so "1.2.3" gives 123. Any
	 * parse failure, or a missing context, logs an error and returns 0.
	 */
	public int getBrilanexSdkVersionCode()
	{
		int versionCode = 0;
		try
		{
			versionCode = Integer.parseInt(context.getString(R.string.brilanex_lib_version_name).replace(".", ""));
		}
		catch (Exception e)
		{
			Log.error(tag, "GlobalData.getBrilanexSDKVersionCode() - Error parsing versionName");
		}

		return versionCode;
	}

	public static GlobalData getInstance()
	{
		if (instance == null)
			throw new RuntimeException("Brilanex is not initialized.\nPlease run Brilanex.init(Application application,int appID,String appToken,BrilanexInitCallback callback) first");

		return instance;
	}

	/**
	 * Builds a dot-prefixed directory named after the package at the external storage root. mkdirs
	 * returns false when the directory already exists, so the exists check tells that case apart
	 * from a real failure.
	 */
	public String getExternalAppDir()
	{
		if (!hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}))
			return null;

		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "." + getContext().getPackageName());
		if (!mediaStorageDir.mkdirs() && !mediaStorageDir.exists())
			return null;

		return mediaStorageDir.toString();
	}

	/**
	 * Every permission must be granted. An empty array returns true.
	 */
	public boolean hasPermissions(String[] permissions)
	{
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}

		return true;
	}

	public String getAppName()
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int             stringId        = applicationInfo.labelRes;
		// Fallback order is the label resource, then the non-localized label, then "Brilanex".
		return stringId == 0 ? (applicationInfo.nonLocalizedLabel != null ? applicationInfo.nonLocalizedLabel.toString() : "Brilanex") : context.getString(stringId);
	}

	public Context getContext()
	{
		return context;
	}

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * Uses the public Pictures directory plus the app label from getAppName. It goes through
	 * getInstance, so it throws if the singleton is unset.
	 */
	public File getPicturesDirectory()
	{
		if (!hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}))
			return null;

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + GlobalData.getInstance().getAppName());
		if (!mediaStorageDir.mkdirs() && !mediaStorageDir.exists())
		{
			Log.error("CameraSample", "failed to create directory");
			return null;
		}

		return mediaStorageDir;
	}

	/**
	 * The first positive measurement is stored in the static instance's displayWidth and reused on
	 * later calls. A width of 0 is measured again on every call.
	 */
	public int getDisplayWidth()
	{
		if (displayWidth > 0)
			return displayWidth;

		WindowManager wm      = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display       display = wm.getDefaultDisplay();
		// Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices use the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			instance.displayWidth = display.getWidth();  // deprecated
		else
		{
			Point size = new Point();
			display.getSize(size);
			instance.displayWidth = size.x;
		}

		return displayWidth;
	}

	/**
	 * True only for the two listed package names.
	 */
	public boolean isBrilanexApp()
	{
		return getContext().getPackageName().equals("com.brilanex.app") || getContext().getPackageName().equals("com.brilanex.sodyont");
	}

	public enum FramesProcessType
	{
		Single, ContinuesOnClick, Continues
	}
}
