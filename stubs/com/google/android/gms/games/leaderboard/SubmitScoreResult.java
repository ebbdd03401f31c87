// Stand-in for Google Play services (see README.md): the result of a score submission.
package com.google.android.gms.games.leaderboard;

public class SubmitScoreResult
{
	private final String mLeaderboardId;
	
	public SubmitScoreResult(String leaderboardId)
	{
		mLeaderboardId = leaderboardId;
	}
	
	public String getLeaderboardId()
	{
		return mLeaderboardId;
	}
}
