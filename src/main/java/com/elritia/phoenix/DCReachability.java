package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DCReachability
{
	/**
	 * Default constructor.
	 */
	public DCReachability()
	{
		nativeInit();
	}
	
	/**
	 * Checks for any type of connectivity.
	 * @return True for any internet connection
	 */
	public boolean isReachable()
	{
    	PhoenixApplication app = DCCore.getInstance().getApplication();
		ConnectivityManager conn = (ConnectivityManager)app.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		// No active network gives null and so false. A connection still being set up counts as
		// reachable.
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Native initialization method to grab references required to call
	 * native methods.
	 */
	private native void nativeInit();
}
