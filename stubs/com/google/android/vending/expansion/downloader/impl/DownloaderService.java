// Stand-in for the APK expansion downloader library (see README.md): the service that fetches the
// expansion files. It checks the licence first through the licensing stand-in, whose server always
// refuses, so a download ends in STATE_FAILED_UNLICENSED and nothing is fetched.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;

public abstract class DownloaderService extends Service
{
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private int mState = IDownloaderClient.STATE_IDLE;
	
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			// Every other request, such as pause or abort, is ignored here, though the library's
			// service acts on them.
			if (message.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
			{
				mClients.add(message.replyTo);
				sendState(message.replyTo);
			}
		}
	});
	
	public abstract String getPublicKey();
	
	public abstract byte[] getSALT();
	
	// The receiver of the retry alarms; this stand-in has nothing to retry.
	public abstract String getAlarmReceiverClassName();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		AESObfuscator obfuscator = new AESObfuscator(getSALT(), getPackageName(), deviceId);
		LicenseChecker checker = new LicenseChecker(this, new ServerManagedPolicy(this, obfuscator), getPublicKey());
		checker.checkAccess(new LicenseCheckerCallback()
		{
			// A licence response would name the files to fetch; no server here gives any.
			@Override
			public void allow(int reason)
			{
				setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
			}
			
			@Override
			public void dontAllow(int reason)
			{
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
			
			@Override
			public void applicationError(int errorCode)
			{
				setState(IDownloaderClient.STATE_FAILED);
			}
		});
		return START_NOT_STICKY;
	}
	
	private void setState(int state)
	{
		mState = state;
		for (Messenger client : new ArrayList<Messenger>(mClients))
			sendState(client);
	}
	
	private void sendState(Messenger client)
	{
		try
		{
			// The new state travels in arg1 here, while the library's client marshaller puts it in
			// the message's bundle.
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		}
		catch (RemoteException e)
		{
			mClients.remove(client);
		}
	}
}
