// Stand-in for Google Play services (see README.md): hears the game's leaderboards.
package com.google.android.gms.games.leaderboard;

public interface OnLeaderboardMetadataLoadedListener
{
	void onLeaderboardMetadataLoaded(int statusCode, LeaderboardBuffer leaderboards);
}
