/*
 * Gathers the app's display label, version name and package name, records the version seen on
 * first run in the shared preferences, and passes all four strings to native code once, from the
 * constructor. It needs DCCore's singleton to already hold the application, since the lookup
 * starts there.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DCApp
{
	/**
	 * Preferences key for the first run's version name; this class writes it only when it is
	 * absent.
	 */
	private static final String FIRST_VERSION_NAME = "FirstVersion";
	
	public DCApp()
	{
		buildInfo();
	}
	
	public void terminate()
	{
		DCCore.getInstance().close();
	}
	
	// Native functions.
	private native void nativeInit(String name, String versionName, String firstVersionName, String bundleID);
	
	// Private functions.
	private void buildInfo()
	{
		// Any failure, such as the package lookup throwing, skips nativeInit entirely.
		try
		{
			PhoenixApplication app = DCCore.getInstance().getApplication();
			String bundleID = app.getPackageName();
			Context appContext = app.getApplicationContext();
			PackageManager packageManager = appContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(bundleID, 0);
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(bundleID, 0);
			String appName = (String)packageManager.getApplicationLabel(applicationInfo);
			String appVersion = packageInfo.versionName;
			SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
			String firstVersion = preferences.getString(FIRST_VERSION_NAME, "");
			// On first run the key is absent, so the empty default comes back and the current
			// version is stored; e.g. installing 1.2 stores "1.2", and after an update to 1.3
			// nativeInit still receives "1.2" as the first version.
			if (firstVersion.isEmpty())
			{
				firstVersion = appVersion;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(FIRST_VERSION_NAME, firstVersion);
				editor.commit();
			}
			nativeInit(appName, appVersion, firstVersion, bundleID);
		}
		catch (final Exception exception)
		{
		}
	}
}
