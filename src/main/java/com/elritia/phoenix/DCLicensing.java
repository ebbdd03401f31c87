package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Starts a license check at construction and records the latest callback result for the native
 * side to poll.
 */
public class DCLicensing implements LicenseCheckerCallback
{
	/*
	 * Licensing results passed back to the main licensing manager.
	 */
	private enum LicensingResult
	{
	    /**
	     * getLicensingState returns the ordinal, so the order of these values must not change.
	     */
	    LICENSED,
	    NOT_LICENSED,
	    
	    // Error values
	    BAD_PACKAGE_NAME,
	    BAD_UID,
	    NOT_MARKET_MANAGED,
	    CHECK_IN_PROGRESS,
	    BAD_PUBLIC_KEY,
	    BAD_PERMISSION
	}
	
	/// The name of the bundle entry with the public key.
	private static final String LVL_PUBLIC_KEY_NAME = "com.elritia.phoenix.LVL_PUBLIC_KEY";
	
	/// Table of bytes to use in parameter "SALT" for LicenseChecker constructor
    private static final byte[] SALT = new byte[]
    {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	
	/// The Android values read from the Android manifest file via metadata
	private Bundle mBundle = null;
	
	/// The license checker from google
	private LicenseChecker mChecker = null;
	
	/// The result from the last license check
	private LicensingResult mResult = LicensingResult.CHECK_IN_PROGRESS;
	
	/**
	 * Default constructor.
	 */
	public DCLicensing()
	{
		// Use the application context rather than an Activity
		PhoenixApplication app = DCCore.getInstance().getApplication();
		mBundle = DCCore.getInstance().getMetadataBundle();
		
        String publicKey = getPublicKey();
        
        // Without the public key in the manifest metadata, no checker is built, nativeInit is not
        // called and the state stays CHECK_IN_PROGRESS.
        if( publicKey != null )
        {
        	// Construct the LicenseChecker with a Policy.
    		String deviceId = Settings.Secure.getString( app.getContentResolver(), Settings.Secure.ANDROID_ID );
            
    		AESObfuscator aesObfuscator = new AESObfuscator( getSalt(), app.getPackageName(), deviceId );
    		Policy policy = new ServerManagedPolicy( app, aesObfuscator );
    		mChecker = new LicenseChecker( app, policy, getPublicKey() );

    		doCheck();
    		nativeInit();
        }
	}
	
	/**
	 * The reason code is ignored; only the outcome is kept.
	 */
	public void allow( int reason )
	{
		mResult = LicensingResult.LICENSED;
	}

	public void dontAllow( int reason )
	{
		mResult = LicensingResult.NOT_LICENSED;
	}

	public void applicationError( int errorCode )
	{
		// Error codes not listed here leave the previous result unchanged.
		switch( errorCode )
		{
		case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
			mResult = LicensingResult.CHECK_IN_PROGRESS;
			break;
		case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
			mResult = LicensingResult.BAD_PACKAGE_NAME;
			break;
		case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
			mResult = LicensingResult.BAD_PUBLIC_KEY;
			break;
		case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
			mResult = LicensingResult.BAD_PERMISSION;
			break;
		case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
			mResult = LicensingResult.BAD_UID;
			break;
		case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
			mResult = LicensingResult.NOT_MARKET_MANAGED;
			break;
		}
	}
	
	public int getLicensingState()
	{
		return mResult.ordinal();
	}

	/**
	 * Sends a license check request.
	 */
	public void doCheck()
	{
		mChecker.checkAccess( this );
	}
	
	public void destroy( Activity activity )
	{
		// Without a public key no checker was built.
		if( mChecker != null )
			mChecker.onDestroy();
	}
	
	/**
	 * Retrieves the Android public key.
	 * @return String The public key
	 */
	public String getPublicKey()
	{
		return ( mBundle != null ) ? mBundle.getString( LVL_PUBLIC_KEY_NAME ) : null;
	}
	
	/**
	 * Gets the salt used by the obfuscator.
	 * @return The salt
	 */
	public byte[] getSalt()
	{
		return SALT;
	}
	
	/**
	 * Native initialization method to grab references required to call
	 * native methods.
	 */
	private native void nativeInit();
}
