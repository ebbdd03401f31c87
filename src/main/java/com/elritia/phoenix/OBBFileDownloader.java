package com.elritia.phoenix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

// This is used to automate the process of downloading the OBB files from Google Play.
public class OBBFileDownloader implements IDownloaderClient
{
	// The metadata version code names that determine the version of the
	// OBBs that are required by the application.
	private static final String MAIN_OBB_LAST_VERSION_CODE_NAME = "com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE";
	private static final String PATCH_OBB_LAST_VERSION_CODE_NAME = "com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE";
	
	
	// The singleton instance of this class.
	private static OBBFileDownloader sInstance = null;
	
	// This is used to retrieve status information about downloading the OBB files. It requires
	// that the application is reconnected each time the user resumes the application.
	private IStub mDownloaderStub = null;
	
	// The remote downloader service for downloading OBB files.
	private IDownloaderService mRemoteService = null;
	
	// The current status of the download.
	private int mCurrentDownloadState = IDownloaderClient.STATE_COMPLETED;
	
	// The current download progress.
	private DownloadProgressInfo mCurrentDownloadInfo = null;
		
	// This is called to obtain the current instance of this singleton.
	public static OBBFileDownloader getInstance()
	{
		return sInstance;
	}
	
	
	// This creates the instance of this singleton. 
	public static OBBFileDownloader createInstance(Activity activity)
	{
		// Only the first activity is used; later calls return the existing instance without
		// checking the files again.
		if (sInstance == null)
		{
			sInstance = new OBBFileDownloader(activity);
		}
		return sInstance;
	}
	
	
	private OBBFileDownloader(Activity activity)
	{
		// Only start a download when the required OBB files are missing.
		if (!hasLatestOBBFiles())
		{
			// The file check runs once per instance, at creation.
			doOBBDownload(activity);
		}
	}
	
			
	// Disconnects from the download service.
	public void stop()
	{
		// Does nothing when no download was started.
		if (mDownloaderStub != null)
		{
			mDownloaderStub.disconnect(DCCore.getInstance().getApplication());
		}
	}
		
	
	// Reconnects to the download service on resume.
	public void resume()
	{
		if (mDownloaderStub != null)
		{
			mDownloaderStub.connect(DCCore.getInstance().getApplication());
		}
	}
		
	
	// Returns true if an OBB is currently downloading.
	public boolean isOBBDownloadInProgress()
	{
		// The state starts as completed, so when no download was started this reports false.
		return mCurrentDownloadState != IDownloaderClient.STATE_COMPLETED;
	}
	
	
	// Returns the state of the OBB download.
	public int getOBBDownloadState()
	{
		return mCurrentDownloadState;
	}

	
	// Returns the progress of the OBB download.
	public DownloadProgressInfo getOBBDownloadInfo()
	{
		return mCurrentDownloadInfo;
	}
	
	
	// Fetches the filename of the latest version of the given OBB file, as defined by the metadata.
	public String getLatestOBBFilename(boolean isMainOBB)
	{
		return getOBBFilename(isMainOBB, getLatestOBBVersionCode(isMainOBB));
	}


	// Native interface to determine whether a file exists on the device.
	public boolean fileExists(String filePath)
	{
		if (filePath == null)
		{
			return  false;
		}
		File fileObj = new File(filePath);
		return fileObj.exists();
	}

	
	// Called when the downloader service connects; registers this client with it.
	@Override
    public void onServiceConnected(Messenger m)
    {
		// Only the stub created in doOBBDownload triggers this callback, so mDownloaderStub is set
		// here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderStub.getMessenger());
    }

	
	// Called when the download state changes. If the download is completed, notify
	// the application's files.
	@Override
	public void onDownloadStateChanged(int newState)
	{
		mCurrentDownloadState = newState;
		
		// Re-register all the pack files now that the download has finished.
		if (newState == STATE_COMPLETED)
		{
			DCFile dcFile = DCCore.getInstance().getDCFile();
			// Registers the pack files so the newly downloaded OBBs can be used.
			dcFile.registerPackFiles();
		}
	}

	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		mCurrentDownloadInfo = progress;
	}


	// Fetches the path to where the OBB files are stored.
	private String getOBBDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + DCCore.getInstance().getApplication().getPackageName() + "/";
	}
	
	
	// Returns the name of an OBB file.
	private String getOBBFilename(boolean isMainOBB, int versionCode)
	{
		// For example, main version 5 gives "<obb dir>main.5.<package>.obb".
		return getOBBDirectory() + (isMainOBB ? "main." : "patch.") + versionCode + "." + DCCore.getInstance().getApplication().getPackageName() + ".obb";
	}
	
	
	// Fetches the latest version code that was defined by the application's metadata.
	private int getLatestOBBVersionCode(boolean isMainOBB)
	{
		int versionCode = 0;
		
		Bundle metaData = DCCore.getInstance().getMetadataBundle();
		if (metaData != null)
		{
			if (isMainOBB)
			{
				// A missing key yields 0, which hasLatestOBBFiles treats as not required.
				versionCode = metaData.getInt(MAIN_OBB_LAST_VERSION_CODE_NAME, 0);
			}
			else
			{
				versionCode = metaData.getInt(PATCH_OBB_LAST_VERSION_CODE_NAME, 0);
			}
		}
		return versionCode;
	}
	
	
	// Determines whether the required OBB files exist. It verifies that a file exists
	// with the specific package name, version code, and intended OBB type.
	private boolean hasLatestOBBFiles()
	{
		int mainOBBVersionCode = getLatestOBBVersionCode(true);
		int patchOBBVersionCode = getLatestOBBVersionCode(false);
		
		// A version code of 0 or less, including a missing metadata key, means that OBB is not
		// required. Both OBBs must be present or not required.
		if (mainOBBVersionCode <= 0 || fileExists(getOBBFilename(true, mainOBBVersionCode)))
		{
			if (patchOBBVersionCode <= 0 || fileExists(getOBBFilename(false, patchOBBVersionCode)))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	private void doOBBDownload(Activity activity)
	{
		// Build an Intent to start this activity from the Notification
        Intent notificationIntent = new Intent(activity, activity.getClass());
        // Opening the notification brings back the existing activity instead of stacking a new
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Any exception leaves no stub, and the download state keeps reading as completed.
		try
		{
	        // Start the download service (if required)
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, FileDownloaderService.class);
	        // When no download is needed no stub is created, so stop and resume do nothing.
	        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
	        {
	            // The download has started, so connect a stub to receive its progress.
	        	mDownloaderStub = DownloaderClientMarshaller.CreateStub(this, FileDownloaderService.class);
	        	mDownloaderStub.connect(activity);
	        }
		}
		catch (Exception ex) {}
	}
}
