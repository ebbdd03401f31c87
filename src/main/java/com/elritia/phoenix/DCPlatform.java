package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Platform tasks, like launching URLs.
 *
 */
public class DCPlatform
{
	/**
	 * Orientation modes.
	 *
	 */
	public enum Orientation
	{
		PORTRAIT,
		PORTRAIT_FLIPPED,
		LANDSCAPE_LEFT,
		LANDSCAPE_RIGHT
	}
	
	/// The relative rotation from true orientation.
	private int mRelativeOrientation;
	
	/// The absolute orientation
	private Orientation mAbsoluteOrientation;
	
	/**
	 * Default constructor.
	 */
	public DCPlatform()
	{
		// Used until surfaceChanged reads the display rotation.
		mRelativeOrientation = Surface.ROTATION_0;
		mAbsoluteOrientation = Orientation.PORTRAIT;
		
		buildInfo();
	}
	
	/**
	 * Bring up a URL in a browser.
	 * @param url String with the url to be loaded.
	 */
	public void gotoURL( String url )
	{
		// Any failure, including a null url, no activity or no handler for the intent, is
		// swallowed and nothing opens.
		try
		{			
			String launch = url;
			
			if( !url.contains( "://" ) )
				launch = "http://" + url;
			
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( launch ) );
			Activity activity = DCCore.getInstance().getActivity();
			
			activity.startActivity( intent );
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Get the country code of the current locale.
	 * @return String with 2 letter country code.
	 */
	public String getCountryCode()
	{
		// Empty when the default locale has no country.
		String country = Locale.getDefault().getCountry();
		
		return country;
	}
	
	/**
	 * Get the absolute orientation.
	 * @return int Orientation enum value
	 */
	public int getOrientation()
	{
		// Returns the ordinal of Orientation, so the order of its constants must not change.
		return mAbsoluteOrientation.ordinal();
	}
	
	/**
	 * Gets the relative rotation from the true orientation.
	 * @return int The relative rotation as a Surface.ROTATION_* value
	 */
	public int getRelativeOrientation()
	{
		return mRelativeOrientation;
	}
	
	/**
	 * Callback to set orientation values when the surface has changed.
	 * @param width The new width
	 * @param height The new height
	 */
	public void surfaceChanged(int width, int height)
	{
		WindowManager manager = (WindowManager) DCCore.getInstance().getApplication().getSystemService( Context.WINDOW_SERVICE );
		Display display = manager.getDefaultDisplay();
		// DCInput reads this value to remap accelerometer axes.
		mRelativeOrientation = display.getRotation();
		
	    // A square surface, with width equal to height, takes the portrait branch.
	    if( width > height )
	    {
	        switch( mRelativeOrientation )
	        {
	        case Surface.ROTATION_0:
	            mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT;
	            break;
	        case Surface.ROTATION_90:
	            mAbsoluteOrientation = Orientation.LANDSCAPE_RIGHT;
	            break;
	        case Surface.ROTATION_180:
	            mAbsoluteOrientation = Orientation.LANDSCAPE_RIGHT;
	            break;
	        case Surface.ROTATION_270:
	            mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT;
	            break;
	        // Default to landscape left mode
	        default:
	            mAbsoluteOrientation = Orientation.LANDSCAPE_LEFT;
	        }
	    }
	    else
	    {
	        switch( mRelativeOrientation )
	        {
	        case Surface.ROTATION_0:
	            mAbsoluteOrientation = Orientation.PORTRAIT;
	            break;
	        case Surface.ROTATION_90:
	            mAbsoluteOrientation = Orientation.PORTRAIT_FLIPPED;
	            break;
	        case Surface.ROTATION_180:
	            mAbsoluteOrientation = Orientation.PORTRAIT_FLIPPED;
	            break;
	        case Surface.ROTATION_270:
	            mAbsoluteOrientation = Orientation.PORTRAIT;
	            break;
	        // Default to portrait mode
	        default:
	            mAbsoluteOrientation = Orientation.PORTRAIT;
	        }
	    }
	}
	
	/**
	 * Method to retrieve platform device data, mostly useful for
	 * analytics reports.
	 */
	private void buildInfo()
	{
		// Any exception skips nativeInit entirely.
		try
		{
	    	PhoenixApplication app = DCCore.getInstance().getApplication();
	    	
			String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
			// Whitespace is removed, so "Maker Model 1" becomes "MakerModel1".
			String deviceMachineName = deviceName.replaceAll( "\\s+", "" );
			String deviceID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID); 
			String deviceVersion = Build.VERSION.RELEASE;
			nativeInit( deviceName, deviceMachineName, deviceID, deviceVersion );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Native initialization method to grab references required to call
	 * native methods.
	 * @param deviceName
	 * @param deviceMachineName
	 * @param deviceID
	 * @param deviceVersion
	 */
	private native void nativeInit( String deviceName, String deviceMachineName,
			String deviceID, String deviceVersion );
}
