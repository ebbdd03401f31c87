// Stand-in for Google Play services (see README.md): one player's best score on a leaderboard, with its rank.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore
{
	private final long mRank;
	private final long mRawScore;
	private final String mScoreHolderDisplayName;
	
	public LeaderboardScore(long rank, long rawScore, String scoreHolderDisplayName)
	{
		mRank = rank;
		mRawScore = rawScore;
		mScoreHolderDisplayName = scoreHolderDisplayName;
	}
	
	public long getRank()
	{
		return mRank;
	}
	
	public long getRawScore()
	{
		return mRawScore;
	}
	
	public String getScoreHolderDisplayName()
	{
		return mScoreHolderDisplayName;
	}
}
