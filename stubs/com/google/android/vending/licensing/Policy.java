// Stand-in for the Google Play licensing client (see README.md): the licence server's answers.
package com.google.android.vending.licensing;

public interface Policy
{
	/**
	 * The library's Policy also declares LICENSED, RETRY and the methods a checker calls.
	 */
	int NOT_LICENSED = 0x0231;
}
