// Stand-in for the APK expansion downloader library (see README.md): what a client of the download
// service hears.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	/**
	 * Only some of the library's download states are declared here.
	 */
	int STATE_IDLE = 1;
	int STATE_FETCHING_URL = 2;
	int STATE_COMPLETED = 5;
	int STATE_FAILED_FETCHING_URL = 13;
	int STATE_FAILED_UNLICENSED = 15;
	int STATE_FAILED = 16;
	
	void onServiceConnected(Messenger m);
	
	void onDownloadStateChanged(int newState);
	
	void onDownloadProgress(DownloadProgressInfo progress);
}
