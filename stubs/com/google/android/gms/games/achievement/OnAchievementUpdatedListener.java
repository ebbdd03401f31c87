// Stand-in for Google Play services (see README.md): hears that an achievement was unlocked or incremented.
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener
{
	void onAchievementUpdated(int statusCode, String achievementId);
}
