// Stand-in for the Google Play licensing client (see README.md): keeps what the policy's cache would be
// obfuscated with; nothing is cached here, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * The arguments are ignored here, while the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
