// Stand-in for the APK expansion downloader library (see README.md): starts the download service and
// connects clients to it, handing the service's messages on to them.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;
	
	// The service tells a client its state in arg1.
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	
	// The notification's intent goes unused: the stand-in shows no download notification.
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
	{
		// The service always starts and DOWNLOAD_REQUIRED always comes back; the real library
		// first checks whether the expansion files are already present.
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}
	
	// Called again by the alarm receiver with the alarm's intent.
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
	{
		return startDownloadServiceIfRequired(context, (PendingIntent)null, serviceClass);
	}
	
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean mBound = false;
			
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message message)
				{
					// Only state changes are passed on; the real marshaller also hands progress
					// messages to onDownloadProgress.
					if (message.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(message.arg1);
				}
			});
			
			private final ServiceConnection mConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			};
			
			@Override
			public Messenger getMessenger()
			{
				return mMessenger;
			}
			
			@Override
			public void connect(Context context)
			{
				if (!mBound)
					mBound = context.bindService(new Intent(context, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}
			
			@Override
			public void disconnect(Context context)
			{
				if (mBound)
					context.unbindService(mConnection);
				mBound = false;
			}
		};
	}
}
