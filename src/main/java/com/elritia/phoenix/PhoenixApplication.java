/*
 * Holds the activity that PhoenixActivity.onCreate passes in, so it can be fetched from the
 * application object.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;

public class PhoenixApplication extends Application
{
	// The running activity, handed over by the activity when it is created.
	private Activity mActivity = null;
	
	public Activity getActivity()
	{
		return mActivity;
	}
	
	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}
}
