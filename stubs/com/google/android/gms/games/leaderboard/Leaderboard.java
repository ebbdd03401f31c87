// Stand-in for Google Play services (see README.md): a leaderboard.
package com.google.android.gms.games.leaderboard;

public class Leaderboard
{
	private final String mLeaderboardId;
	
	public Leaderboard(String leaderboardId)
	{
		mLeaderboardId = leaderboardId;
	}
	
	public String getLeaderboardId()
	{
		return mLeaderboardId;
	}
}
