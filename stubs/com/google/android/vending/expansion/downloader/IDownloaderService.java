// Stand-in for the APK expansion downloader library (see README.md): the download service as its
// clients reach it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * This has no pause, continue or abort requests, unlike the library's interface.
 */
public interface IDownloaderService
{
	// Registers the client's messenger with the service, which then sends it the current state.
	void onClientUpdated(Messenger clientMessenger);
}
