// Stand-in for Google Play services (see README.md): the outcome of a connection attempt.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;
	
	private final int mErrorCode;
	
	// The activity that can resolve the failure, or null.
	private final Intent mResolution;
	
	public ConnectionResult(int errorCode, Intent resolution)
	{
		mErrorCode = errorCode;
		mResolution = resolution;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public boolean hasResolution()
	{
		return mResolution != null;
	}
	
	/**
	 * The real method fires the resolution's PendingIntent; here a plain Intent is started.
	 */
	public void startResolutionForResult(Activity activity, int requestCode)
	{
		activity.startActivityForResult(mResolution, requestCode);
	}
}
