package com.elritia.phoenix;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// This is used to download OBB files required by the application. It supplies
// the public key and the SALT from the licensing module.
public class FileDownloaderService extends DownloaderService
{
	// Returns the application's public key from the licensing module.
	@Override
	public String getPublicKey()
	{
		// Returns null when the core or licensing module is not set up yet.
		DCCore context = DCCore.getInstance();
		if (context != null)
		{
			DCLicensing licensing = context.getDCLicensing();
			if (licensing != null)
			{
				return licensing.getPublicKey();
			}
		}
		return null;
	}

	
	// Returns the salt from the licensing module.
	@Override
	public byte[] getSALT()
	{
		DCCore context = DCCore.getInstance();
		if (context != null)
		{
			DCLicensing licensing = context.getDCLicensing();
			if (licensing != null)
			{
				return licensing.getSalt();
			}
		}
		return null;
	}
	
	
	@Override
	public String getAlarmReceiverClassName()
	{
		// The downloader library uses this class name for its retry alarms.
		return AlarmReceiver.class.getName();
	}
}
