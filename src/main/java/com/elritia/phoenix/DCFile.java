/*
 * Points the native file layer at the APK, a save folder in the app's data directory, and the pack
 * files to read from. The constructor passes the asset manager and then sets the paths.
 * registerPackFiles can be called again later to rebuild the pack list, and at start it is skipped
 * while an OBB download is in progress.
 */
package com.elritia.phoenix;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;

public class DCFile
{
	private static final String SAVE_PATH_SUFFIX = "/save";
	private static final String CORE_PACKRES_FILENAME = "packres-android_core.png";
	
	public DCFile()
	{
		nativeInit(DCCore.getInstance().getApplication().getAssets());
		initialiseFilesystem();
	}
	
	// Native functions.
	private native void nativeInit(AssetManager assetManager);
	private native void nativeSetAssetPath(String assetPath);
	private native void nativeSetStoragePath(String storagePath);
	private native void nativeRegisterPackFile(String filename);
	private native void nativeUnregisterPackFiles();
	
	// Public functions.
	public void registerPackFiles()
	{
		// Clearing first means a repeat call does not register packs twice. The two OBB names
		// (false, then true) are added only when their file exists, and the bundled core pack is
		// always added last.
		nativeUnregisterPackFiles();
		OBBFileDownloader obbFileDownloader = OBBFileDownloader.getInstance();
		String packResFilename = obbFileDownloader.getLatestOBBFilename(false);
		if (obbFileDownloader.fileExists(packResFilename))
			nativeRegisterPackFile(packResFilename);
		packResFilename = obbFileDownloader.getLatestOBBFilename(true);
		if (obbFileDownloader.fileExists(packResFilename))
			nativeRegisterPackFile(packResFilename);
		nativeRegisterPackFile(CORE_PACKRES_FILENAME);
	}
	
	// Private functions.
	private void initialiseFilesystem()
	{
		try
		{
			PhoenixApplication app = DCCore.getInstance().getApplication();
			String bundleID = app.getPackageName();
			PackageManager packageManager = app.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(bundleID, 0);
			nativeSetAssetPath(applicationInfo.sourceDir);
			// e.g. a dataDir of <dataDir> gives <dataDir>/save.
			String savePath = applicationInfo.dataDir + SAVE_PATH_SUFFIX;
			try
			{
				File file = new File(savePath);
				// mkdir returns false when the folder already exists; that result is ignored.
				file.mkdir();
			}
			catch (final Exception exception)
			{
			}
			// During a download, registration is left for a later call to registerPackFiles.
			if (OBBFileDownloader.getInstance().isOBBDownloadInProgress() == false)
				registerPackFiles();
			nativeSetStoragePath(savePath);
		}
		catch (final Exception exception)
		{
		}
	}
}
