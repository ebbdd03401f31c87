// Stand-in for the Google Play licensing client (see README.md): the policy that follows the licence
// server's answers.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
