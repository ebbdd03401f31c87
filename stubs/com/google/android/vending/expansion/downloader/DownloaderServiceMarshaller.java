// Stand-in for the APK expansion downloader library (see README.md): turns calls on the download
// service into messages to its Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	// A client registers itself; its messenger is the message's replyTo.
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	
	public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
	{
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				message.replyTo = clientMessenger;
				// A failed send is dropped silently here, while the library's proxy prints the
				// stack trace.
				try
				{
					serviceMessenger.send(message);
				}
				catch (RemoteException e)
				{
				}
			}
		};
	}
}
