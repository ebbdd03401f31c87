// Stand-in for the Google Play licensing client and its licence server (see README.md). There is no
// licence server here, so every check is refused, whatever the key.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	/**
	 * The key is ignored here, while the library decodes it and throws IllegalArgumentException
	 * when it is invalid.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}
	
	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(Policy.NOT_LICENSED);
	}
	
	public void onDestroy()
	{
	}
}
