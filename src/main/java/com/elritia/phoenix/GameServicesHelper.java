/*
 * Connects the Play services clients one at a time. Each onConnected callback calls
 * connectNextClient, which connects the next client that is not yet connected or, once none
 * remain, reports success to the listener. A failure stops the chain. Only when
 * mUserInitiatedSignIn is set and the result has a resolution does it start the resolution
 * activity, whose result comes back through onActivityResult under RC_RESOLVE. setup must run
 * before onStart or beginUserInitiatedSignIn, because both reach connectNextClient, which calls
 * mListener. The last outcome stays in mSignInFailureReason for hasSignInError and getSignInError.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Signs the player in to Google Play games services. It builds the clients that DMSocialServices
 * requests, connects them one after another and tells its listener when all are connected or when
 * one fails. Only a sign-in that the user started resolves a failure, such as a missing account.
 */
public class GameServicesHelper implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
	/**
	 * Hears the outcome of each sign-in.
	 */
	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}
	
	/**
	 * Why a sign-in failed: the connection's error code and, when the failure came back from its
	 * resolution, that activity's result code.
	 */
	public static class SignInFailureReason
	{
		/// The activity result code of a failure that no resolution came back from.
		public static final int NO_ACTIVITY_RESULT_CODE = -100;
		
		private final int mServiceErrorCode;
		private final int mActivityResultCode;
		
		public SignInFailureReason(int serviceErrorCode, int activityResultCode)
		{
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}
		
		public int getServiceErrorCode()
		{
			return mServiceErrorCode;
		}
		
		public int getActivityResultCode()
		{
			return mActivityResultCode;
		}
	}
	
	/**
	 * Request code for the resolution activity; onActivityResult ignores results under any other
	 * code.
	 */
	private static final int RC_RESOLVE = 9001;
	
	/**
	 * One scope per client that setup builds, added in the same order as that client joins
	 * mClients.
	 */
	private static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	private static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	private static final String SCOPE_APP_STATE = "https://www.googleapis.com/auth/appstate";
	
	private Activity mActivity = null;
	private GameHelperListener mListener = null;
	private GamesClient mGamesClient = null;
	private PlusClient mPlusClient = null;
	private AppStateClient mAppStateClient = null;
	
	/// The requested clients, in the order they connect.
	private ArrayList<GooglePlayServicesClient> mClients = new ArrayList<GooglePlayServicesClient>();
	/**
	 * The requested clients' scopes, followed by any additional scopes; getScopes joins them with
	 * single spaces.
	 */
	private ArrayList<String> mScopes = new ArrayList<String>();
	
	/**
	 * Lets a failure be resolved through an activity; every outcome clears it again.
	 */
	private boolean mUserInitiatedSignIn = false;
	/**
	 * The last failed connection; onActivityResult takes its error code when the resolution comes
	 * back declined.
	 */
	private ConnectionResult mConnectionResult = null;
	private SignInFailureReason mSignInFailureReason = null;
	/**
	 * Taken from the last onConnected with a non-null hint, so a hint without an invitation resets
	 * it to null.
	 */
	private String mInvitationId = null;
	
	public GameServicesHelper(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Builds the clients that the CLIENT_* flags of DMSocialServices request.
	 */
	public void setup(GameHelperListener listener, int clients, String... additionalScopes)
	{
		// Clients are added in the order games, plus, app state, which is also the order
		// connectNextClient connects them in.
		mListener = listener;
		if ((clients & DMSocialServices.CLIENT_GAMES) != 0)
		{
			mGamesClient = new GamesClient(mActivity, this, this);
			mClients.add(mGamesClient);
			mScopes.add(SCOPE_GAMES);
		}
		if ((clients & DMSocialServices.CLIENT_PLUS) != 0)
		{
			mPlusClient = new PlusClient(mActivity, this, this);
			mClients.add(mPlusClient);
			mScopes.add(SCOPE_PLUS_LOGIN);
		}
		if ((clients & DMSocialServices.CLIENT_APPSTATE) != 0)
		{
			mAppStateClient = new AppStateClient(mActivity, this, this);
			mClients.add(mAppStateClient);
			mScopes.add(SCOPE_APP_STATE);
		}
		// A caller can pass null explicitly for the varargs; this check skips it.
		if (additionalScopes != null)
			Collections.addAll(mScopes, additionalScopes);
	}
	
	public void onStart(Activity activity)
	{
		// The new activity is kept so that resolutions start from the current one. With no clients
		// requested, connectNextClient reports success at once.
		mActivity = activity;
		connectNextClient();
	}
	
	public void onStop()
	{
		// A later onStart connects the clients again, starting from the first one.
		for (GooglePlayServicesClient client : mClients)
			client.disconnect();
	}
	
	public void beginUserInitiatedSignIn()
	{
		if (isSignedIn())
		{
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiatedSignIn = true;
		connectNextClient();
	}
	
	/**
	 * The result of a failure's resolution: connect again, or fail.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != RC_RESOLVE)
			return;
		// After RESULT_OK, the client that failed is still the first unconnected one, so
		// connectNextClient retries it. Any other result fails with both codes.
		if (resultCode == Activity.RESULT_OK)
			connectNextClient();
		else
			signInFailed(new SignInFailureReason(mConnectionResult.getErrorCode(), resultCode));
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		if (connectionHint != null)
			mInvitationId = connectionHint.getString(GamesClient.EXTRA_INVITATION);
		connectNextClient();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		mConnectionResult = result;
		if (mUserInitiatedSignIn && result.hasResolution())
		{
			// A second failure after the resolution is reported rather than resolved again.
			mUserInitiatedSignIn = false;
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		}
		else
			signInFailed(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
	}
	
	/**
	 * True only when at least one client was requested and all of them are connected, so an empty
	 * setup counts as signed out.
	 */
	public boolean isSignedIn()
	{
		for (GooglePlayServicesClient client : mClients)
			if (!client.isConnected())
				return false;
		return !mClients.isEmpty();
	}
	
	public void signOut()
	{
		if (mGamesClient != null)
			mGamesClient.signOut();
		onStop();
	}
	
	public void reconnectClients(int whichClients)
	{
		// Only clients that the mask names and that are connected now reconnect. For example,
		// CLIENT_GAMES | CLIENT_PLUS leaves the app state client alone.
		reconnect(mGamesClient, whichClients & DMSocialServices.CLIENT_GAMES);
		reconnect(mPlusClient, whichClients & DMSocialServices.CLIENT_PLUS);
		reconnect(mAppStateClient, whichClients & DMSocialServices.CLIENT_APPSTATE);
	}
	
	public String getInvitationId()
	{
		return mInvitationId;
	}
	
	public String getScopes()
	{
		return String.join(" ", mScopes);
	}
	
	public String[] getScopesArray()
	{
		return mScopes.toArray(new String[mScopes.size()]);
	}
	
	public boolean hasSignInError()
	{
		return mSignInFailureReason != null;
	}
	
	public SignInFailureReason getSignInError()
	{
		return mSignInFailureReason;
	}
	
	public GamesClient getGamesClient()
	{
		return mGamesClient;
	}
	
	public PlusClient getPlusClient()
	{
		return mPlusClient;
	}
	
	public AppStateClient getAppStateClient()
	{
		return mAppStateClient;
	}
	
	// Connects the first requested client that is not connected yet; once all are, the sign-in
	// has succeeded.
	private void connectNextClient()
	{
		for (GooglePlayServicesClient client : mClients)
		{
			if (!client.isConnected())
			{
				client.connect();
				return;
			}
		}
		// Everything is connected: the flag and any earlier failure are cleared before the
		// listener hears of success.
		mUserInitiatedSignIn = false;
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}
	
	private void signInFailed(SignInFailureReason reason)
	{
		// With the flag cleared, further failures are reported rather than resolved until the user
		// starts a new sign-in.
		mUserInitiatedSignIn = false;
		mSignInFailureReason = reason;
		mListener.onSignInFailed();
	}
	
	private static void reconnect(GooglePlayServicesClient client, int requested)
	{
		// A null client or one that is not connected is skipped, so this never starts a first
		// connection.
		if (requested != 0 && client != null && client.isConnected())
			client.reconnect();
	}
}
