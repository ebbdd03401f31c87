/*
 * Singleton hub that links the Android lifecycle to the native engine. An activity calls
 * createInstance first. The modules are built on the first surfaceChanged, which then starts the
 * native side, and later surface changes restart it. update polls touches and then feeds native
 * code either OBB download progress or a plain update tick, and it also delivers any pending back
 * press. The lifecycle calls start, stop, pause, resume, destroy and activityResult forward only
 * to modules that already exist.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import javax.microedition.khronos.opengles.GL10;

public class DCCore
{
	private static final String PREFERENCES_NAME = "Preferences";
	
	/**
	 * Stays null until createInstance runs, so getInstance returns null before then and every
	 * module constructor that reaches the singleton must come after it.
	 */
	private static DCCore sInstance = null;
	private boolean mHasStarted = false;
	private boolean mBackPressed = false;
	/**
	 * mGL and the two mGLScreen sizes record the surface the native side last started or restarted
	 * on; pause clears them so the next surfaceChanged always counts as a change.
	 */
	private GL10 mGL = null;
	private int mGLScreenWidth = 0;
	private int mGLScreenHeight = 0;
	/**
	 * Updated on every surfaceChanged, even when the GL fields stay the same.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private PhoenixApplication mApplication = null;
	private Bundle mMetadataBundle = null;
	private DCLicensing mDCLicensing = null;
	private DCFile mDCFile = null;
	private DCInput mDCInput = null;
	private DCPlatform mDCPlatform = null;
	private DCApp mDCApp = null;
	private DCReachability mDCReachability = null;
	private DCHttpManager mDCHttpManager = null;
	private DCAudio mDCAudio = null;
	private DMSocialServices mDMSocialServices = null;
	
	// Protected constructor.
	protected DCCore()
	{
	}
	
	// Static singleton accessor.
	public static DCCore getInstance()
	{
		return sInstance;
	}
	
	public static DCCore createInstance(Activity activity)
	{
		// Later calls ignore their activity and return the first instance.
		if (sInstance == null)
		{
			sInstance = new DCCore();
			sInstance.mApplication = (PhoenixApplication)activity.getApplication();
			// Get some metadata defined in the manifest.
			PackageManager pm = activity.getPackageManager();
			if (pm != null)
			{
				ApplicationInfo ai = null;
				// If the lookup throws, ai stays null and mMetadataBundle stays null.
				try
				{
					ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				}
				catch (Exception e)
				{
				}
				if (ai != null)
					sInstance.mMetadataBundle = ai.metaData;
			}
		}
		return sInstance;
	}
	
	// Native functions.
	private native void nativeStart(int screenWidth, int screenHeight);
	private native void nativeRestart(int screenWidth, int screenHeight);
	private native void nativePause();
	private native void nativeResume();
	private native void nativeBackPressed();
	private native void nativeUpdateDownload(int phase, long progress, long total, float speed, long timeRemaining);
	private native void nativeUpdate();
	
	// Public functions.
	public PhoenixApplication getApplication()
	{
		return mApplication;
	}
	
	public Activity getActivity()
	{
		return mApplication.getActivity();
	}
	
	public Bundle getMetadataBundle()
	{
		return mMetadataBundle;
	}
	
	public void surfaceChanged(GL10 gl, int width, int height)
	{
		mScreenWidth = width;
		mScreenHeight = height;
		// Only a new GL object or size reaches native code; e.g. after pause nulls mGL, the same
		// 1080x1920 surface still differs and triggers nativeRestart.
		if (gl != mGL || width != mGLScreenWidth || height != mGLScreenHeight)
		{
			mGL = gl;
			mGLScreenWidth = width;
			mGLScreenHeight = height;
			if (mHasStarted == true)
				nativeRestart(width, height);
			else
			{
				// On the first surface the modules are built before nativeStart, so each module's
				// own native init has already run.
				buildModules();
				nativeStart(width, height);
				mHasStarted = true;
			}
		}
		// Relies on buildModules having run on an earlier pass through the branch above.
		mDCPlatform.surfaceChanged(width, height);
	}
	
	public void update()
	{
		mDCInput.updateTouches();
		OBBFileDownloader obbFileDownloader = OBBFileDownloader.getInstance();
		if (obbFileDownloader.isOBBDownloadInProgress() == true)
		{
			DownloadProgressInfo downloadProgressInfo = obbFileDownloader.getOBBDownloadInfo();
			// Without progress info it sends 0 of 1 with no speed and no time remaining.
			if (downloadProgressInfo != null)
				nativeUpdateDownload(obbFileDownloader.getOBBDownloadState(), downloadProgressInfo.mOverallProgress, downloadProgressInfo.mOverallTotal, downloadProgressInfo.mCurrentSpeed, downloadProgressInfo.mTimeRemaining);
			else
				nativeUpdateDownload(obbFileDownloader.getOBBDownloadState(), 0, 1, 0, 0);
		}
		else
			nativeUpdate();
		// The flag set by backPressed is consumed here, so several presses between two updates
		// reach native code as one call.
		if (mBackPressed == true)
		{
			nativeBackPressed();
			mBackPressed = false;
		}
	}
	
	public void start(Activity activity)
	{
		if (mDMSocialServices != null)
			mDMSocialServices.start(activity);
	}
	
	public void stop(Activity activity)
	{
		if (mDMSocialServices != null)
			mDMSocialServices.stop(activity);
	}
	
	public void pause(Activity activity)
	{
		if (mDCInput != null)
			mDCInput.pause(activity);
		if (mDCAudio != null)
			mDCAudio.pause(activity);
		
		// Input and audio pause before nativePause.
		nativePause();
		mGL = null;
		mGLScreenWidth = 0;
		mGLScreenHeight = 0;
	}
	
	public void resume(Activity activity)
	{
		if (mDCInput != null)
			mDCInput.resume(activity);
		if (mDCAudio != null)
			mDCAudio.resume(activity);
		nativeResume();
	}
	
	public void destroy(Activity activity)
	{
		if (mDCLicensing != null)
			mDCLicensing.destroy(activity);
	}
	
	public void backPressed()
	{
		mBackPressed = true;
	}
	
	/**
	 * Ends the whole process with exit code 0, not just the activity.
	 */
	public void close()
	{
		System.exit(0);
	}
	
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		if (mDMSocialServices != null)
			mDMSocialServices.activityResult(requestCode, resultCode, data);
	}
	
	public int getScreenWidth()
	{
		return mScreenWidth;
	}
	
	public int getScreenHeight()
	{
		return mScreenHeight;
	}
	
	public SharedPreferences getSharedPreferences()
	{
		// Goes through the singleton, so it needs createInstance first; MODE_PRIVATE limits the
		// file to this app.
		return getInstance().getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	// Getters for the system modules.
	public DCLicensing getDCLicensing()
	{
		return mDCLicensing;
	}
	
	public DCFile getDCFile()
	{
		return mDCFile;
	}
	
	public DCInput getDCInput()
	{
		return mDCInput;
	}
	
	public DCPlatform getDCPlatform()
	{
		return mDCPlatform;
	}
	
	public DCApp getDCApp()
	{
		return mDCApp;
	}
	
	public DCReachability getDCReachability()
	{
		return mDCReachability;
	}
	
	public DCHttpManager getDCHttpManager()
	{
		return mDCHttpManager;
	}
	
	public DCAudio getDCAudio()
	{
		return mDCAudio;
	}
	
	public DMSocialServices getDMSocialServices()
	{
		return mDMSocialServices;
	}
	
	// Public functions.
	public void buildEarlyModules()
	{
		// Only licensing is built here, apart from buildModules; the null check keeps an existing
		// instance.
		if (mDCLicensing == null)
			mDCLicensing = new DCLicensing();
	}
	
	// Public functions.
	public void buildModules()
	{
		// Modules are created in this order, each only while still null, so a repeat call leaves
		// existing instances untouched.
		if (mDCFile == null)
			mDCFile = new DCFile();
		if (mDCInput == null)
			mDCInput = new DCInput();
		if (mDCPlatform == null)
			mDCPlatform = new DCPlatform();
		if (mDCApp == null)
			mDCApp = new DCApp();
		if (mDCReachability == null)
			mDCReachability = new DCReachability();
		if (mDCHttpManager == null)
			mDCHttpManager = new DCHttpManager();
		if (mDCAudio == null)
			mDCAudio = new DCAudio();
		if (mDMSocialServices == null)
			mDMSocialServices = new DMSocialServices();
	}
}
