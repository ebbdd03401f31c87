// Stand-in for Google Play services (see README.md): a client of the services. Connecting signs in the
// device's first Google account; with none, the connection fails with SIGN_IN_REQUIRED and the system's
// account chooser as its resolution. Callbacks come at once, on the caller's thread.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

public abstract class GooglePlayServicesClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}
	
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
	
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	
	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	
	// The signed-in account while connected.
	protected Account mAccount = null;
	
	protected GooglePlayServicesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}
	
	/**
	 * The real connect returns first and calls back later; here the callbacks run before it
	 * returns.
	 */
	public void connect()
	{
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		if (accounts.length > 0)
		{
			mAccount = accounts[0];
			mCallbacks.onConnected(null);
		}
		else
		{
			String[] accountTypes = new String[] { GOOGLE_ACCOUNT_TYPE };
			mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null)));
		}
	}
	
	public void disconnect()
	{
		mAccount = null;
	}
	
	public void reconnect()
	{
		disconnect();
		connect();
	}
	
	public boolean isConnected()
	{
		return mAccount != null;
	}
}
