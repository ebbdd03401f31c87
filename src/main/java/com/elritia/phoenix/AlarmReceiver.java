/*
 * Receives a broadcast and asks the expansion downloader library to start FileDownloaderService if
 * a download is still needed.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any exception from the start attempt is caught and dropped.
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, FileDownloaderService.class);
		}
		catch (final Exception exception)
		{
		}
	}
}
