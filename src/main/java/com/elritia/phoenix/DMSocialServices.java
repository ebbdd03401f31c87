package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.PlusClient;

/**
 * Wraps GameServicesHelper for sign-in and client access. When Google Play services are
 * unavailable, the helper is never created and every call falls back to a null, empty or false
 * result.
 */
public class DMSocialServices implements GameServicesHelper.GameHelperListener
{
    
    private GameServicesHelper mHelper = null;
    /**
     * Bitfield of CLIENT_* flags; CLIENT_ALL is 1|2|4 = 7.
     */
    private int mRequestedClients = CLIENT_GAMES;
    private String[] mAdditionalScopes = null;
    private DTSocialScores mDTSocialScores = null;
    private boolean mIsSigningIn = false;
    
    /**
     * SharedPreferences key holding the ID of the last player who signed in successfully.
     */
    public static final String LAST_ID_KEY_NAME = "GameServices_LastID";
    
    
    /**
     * Request Google Play games services.
     */
    public static final int CLIENT_GAMES = 1;
    
    /**
     * Request Google Plus Account info.
     */
    public static final int CLIENT_PLUS = 2;
    
    /**
     * Request Google cloud storage.
     */
    public static final int CLIENT_APPSTATE = 4;
    
    /**
     * Request all services.
     */
    public static final int CLIENT_ALL = 7;
    
    
    /**
     * Constructor.
     */
    public DMSocialServices()
    {
		Activity activity = DCCore.getInstance().getActivity();
		
		// nativeInit runs in both branches. Only the supported path creates mHelper and
		// mDTSocialScores.
		if( !isSupported() )
		{
			nativeInit();
		}
		else
		{
			mHelper = new GameServicesHelper( activity );
			// The field values are read here, so setRequestedClients called afterwards does not
			// change this setup call.
			mHelper.setup( this, mRequestedClients, mAdditionalScopes );

			nativeInit();
		
			// Autocreate scores helper
			mDTSocialScores = new DTSocialScores( this );
		}
    }
    
    /**
     * Set the Google Services client types required to support this application.
     * @param requestedClients Integer bitfield comprised of CLIENT_XXX values
     * @param additionalScopes Additional scopes to request
     */
    public void setRequestedClients( int requestedClients, String ... additionalScopes )
    {
    	// Only a later setup call sees these values; the constructor has already passed the ones
    	// current then.
    	mRequestedClients = requestedClients;
    	mAdditionalScopes = additionalScopes;
    }
    
    /**
     * Start Google Play game services, must be called during {@link Activity}.onStart() methods
     */
    public void start( Activity activity )
    {
    	if( mHelper != null )
	        mHelper.onStart( activity );
    }
    
    /**
     * Stop Google Play game services, must be called during {@link Activity}.onStop() method.
     */
    public void stop( Activity activity )
    {
    	if( mHelper != null )
	        mHelper.onStop();
    }
    
    /**
     * Receives sign-in handshake results.
     * <p>Should call from an {@link Activity}.onActivityResult override method.</p>
     * @param requestCode The request code passed to startActivityForResult
     * @param responseCode The response code provided to {@link Activity}.onActivityResult
     * @param data The intent provided to {@link Activity}.onActivityResult
     */
    public void activityResult( int requestCode, int responseCode, Intent data )
    {
		if( mHelper != null )
	        mHelper.onActivityResult(requestCode, responseCode, data);
    }
    
    /**
     * Returns the <I>com.google.android.gms.games.GamesClient</I> object so
     * that you can use Google Play games objects.
     * @return The GamesClient, or null if unavailable
     */
    public GamesClient getGamesClient()
    {
        GamesClient client = null;
        
        // Exceptions from the helper are swallowed and yield null.
        try
        {
            if( mHelper != null )
                client = mHelper.getGamesClient();
        }
        catch( Exception e )
        {
        }
        return client;
    }
    
    /**
     * Retrieve the {@link Player} object of the currently signed in player,
     * <p>You should control signed in status or you may receive a null value</p>
     * @return Player object
     */
    public Player getCurrentPlayer()
    {
        Player player = null;
        
        try
        {
            GamesClient client = getGamesClient();
            
            // Null while no client exists; any exception also yields null.
            if( client != null )
                player = client.getCurrentPlayer();
        }
        catch( Exception e )
        {
        }
        
        return player;
    }
    
    /**
     * Gets the player's public display name
     * @return String The player's display name
     */
    public String getCurentPlayerDisplayName()
    {
        // Empty string, not null, when no player is available.
        String displayName = "";
        Player player = getCurrentPlayer();
        
        if( player != null )
            displayName = player.getDisplayName();
        
        return displayName;
    }
    
    /**
     * Gets the player id, or the last stored one if no player is available
     * @return String The player id
     */
    public String getCurrentPlayerID()
    {
        String playerID;
        Player player = getCurrentPlayer();
        
        // Falls back to the stored ID, which is an empty string if no sign-in has ever succeeded.
        if( player != null )
            playerID = player.getPlayerId();
        else
            playerID = getLastPlayerID();
        
        return playerID;
    }
    
    /**
     * Retrieves the last player Google Play games account ID.
     * @return String The last player Google Play games ID on the device
     */
    public String getLastPlayerID()
    {
        SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
        
        String lastID = prefs.getString( LAST_ID_KEY_NAME, "" );
        
        return lastID;
    }
    
    /**
     * Gets the application state client.
     */
    public AppStateClient getAppStateClient()
    {
        if( mHelper != null )
            return mHelper.getAppStateClient();
        else
            return null;
    }
    
    /**
     * Returns the <I>com.google.android.gms.plus.PlusClient</I> object so
     * that you can use Google Plus objects.
     * @return The PlusClient, or null if unavailable
     */
    public PlusClient getPlusClient()
    {
        PlusClient client = null;
        
        try
        {
            if( mHelper != null )
                client = mHelper.getPlusClient();
        }
        catch( Exception e )
        {
        }
        
        return client;
    }
    /**
     * call this method to see if Google Services are supported on this device. Calls
     * <code>com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable()</code>
     * @return True if Google Play services are available on this device
     */
    public boolean isSupported()
    {
        PhoenixApplication app = DCCore.getInstance().getApplication();
        // Any result other than SUCCESS, such as services needing an update, counts as
        // unsupported.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(app) == ConnectionResult.SUCCESS;
    }
    
    /**
     * Determines if a user is currently signed in.
     * @return True if the user is currently signed in.
     */
    public boolean isSignedIn()
    {
        return mHelper != null && mHelper.isSignedIn();
    }
    
    /** is sign in in progress */
    public boolean isSigningIn()
    {
        return mIsSigningIn;
    }
    
    /**
     * begin sign in with accounts service.
     * <p>Results are reported to the {@link GameServicesHelper.GameHelperListener} instance.</p>
     */
    public void signIn()
    {
        if( mHelper != null )
        {
            // Cleared by either sign-in callback; signOut leaves it unchanged.
            mIsSigningIn = true;
            mHelper.beginUserInitiatedSignIn();
        }
    }
    
    /**
     * sign out of accounts service.
     */
    public void signOut()
    {
        if( mHelper != null )
            mHelper.signOut();
    }
    
    /**
     * Returns the invitation ID from the helper.
     * 
     * @return The invitation ID, or null if there is no helper
     */
    public String getInvitationId()
    {
        String invitationID = null;
        if( mHelper != null )
            invitationID = mHelper.getInvitationId();
        
        return invitationID;
    }
    
    /**
     * request restart of the Google Play games connection.
     * @param whichClients CLIENT_XXX options
     */
    public void reconnectClients( int whichClients )
    {
        if( mHelper != null)
            mHelper.reconnectClients( whichClients );
    }
    
    /**
     * Returns the scopes that will be requested.
     * @return String The scopes to be requested
     */
    public String getScopes()
    {
        String scopes = null;
        
        if( mHelper != null )
            scopes = mHelper.getScopes();
        
        return scopes;
    }
    
    /**
     * See documentation for {@link #getScopes}
     */
    public String[] getScopesArray()
    {
        String[] scopes = null;
        
        if( mHelper != null )
            scopes = mHelper.getScopesArray();
        
        return scopes;
    }
    
    /**
     * Whether there is a reported sign-in error.
     * 
     * @return True if has sign-in error, or if there is no helper
     */
    public boolean hasSignInError()
    {
        // Defaults to true, so a missing helper reads as an error.
        boolean error = true;
        if( mHelper != null )
            error = mHelper.hasSignInError();
        
        return error;
    }
    
    /**
     * Get the last reported sign-in error 
     * 
     * @return SignInFailureReason
     */
    public GameServicesHelper.SignInFailureReason getSignInError()
    {
        GameServicesHelper.SignInFailureReason error = null;
        if( mHelper != null )
            error = mHelper.getSignInError();
        
        return error;
    }
    
    /*
     * Interface implementation for managing sign in.
     */
    public void onSignInFailed()
    {
        mDTSocialScores.onSignInFailed();
        mIsSigningIn = false;
    }
    
    public void onSignInSucceeded()
    {
        // The scores helper hears of the result before the flag is cleared.
        mDTSocialScores.onSignInSucceeded();
        mIsSigningIn = false;
        
        // Save last successful user
        SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit(); 
        
        // getCurrentPlayerID falls back to the stored ID when no player object is available, and
        // then writes that value back unchanged. apply writes to disk asynchronously.
        editor.putString( LAST_ID_KEY_NAME, getCurrentPlayerID() );
        editor.apply();
    }
    
    /**
     * Native initialization method to grab references required to call
     * native methods.
     */
    private native void nativeInit();
}
