// Stand-in for Google Play services (see README.md): the games client, with one plain game service in
// memory for the process. It keeps each player's steps on the game's achievements and each player's best
// score on each leaderboard, ranks the scores high to low and answers each listener at once.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GamesClient extends GooglePlayServicesClient
{
	public static final int STATUS_OK = 0;
	
	// The connection hint's entry with the id of the invitation that the game was started from.
	public static final String EXTRA_INVITATION = "invitation";
	
	// The achievements that the game defines, as its console would hold them, with no steps taken.
	private static final Map<String, Achievement> sAchievements = new LinkedHashMap<String, Achievement>();
	
	// Steps taken, by player id and achievement id.
	private static final Map<String, Integer> sSteps = new HashMap<String, Integer>();
	
	// Best scores, by leaderboard id and player id; a leaderboard exists from its first score.
	private static final Map<String, Map<String, Long>> sScores = new LinkedHashMap<String, Map<String, Long>>();
	
	// Display names, by player id.
	private static final Map<String, String> sPlayerNames = new HashMap<String, String>();
	
	public GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		super(context, callbacks, failedListener);
	}
	
	// Defines one of the game's achievements; a standard one has a single step.
	public static void defineAchievement(String achievementId, int type, int totalSteps)
	{
		sAchievements.put(achievementId, new Achievement(achievementId, type, 0, type == Achievement.TYPE_STANDARD ? 1 : totalSteps));
	}
	
	// The player is the signed-in account: its name is the id, the part before '@' the display name.
	public Player getCurrentPlayer()
	{
		if (!isConnected())
			throw new IllegalStateException("Not connected");
		// The real service gives each player its own id and Games display name, not ones taken
		// from the account.
		return new Player(mAccount.name, mAccount.name.split("@")[0]);
	}
	
	public void signOut()
	{
		disconnect();
	}
	
	public Intent getAchievementsIntent()
	{
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
	
	public Intent getAllLeaderboardsIntent()
	{
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}
	
	public Intent getLeaderboardIntent(String leaderboardId)
	{
		return getAllLeaderboardsIntent().putExtra("leaderboardId", leaderboardId);
	}
	
	public void loadAchievements(OnAchievementsLoadedListener listener, boolean forceReload)
	{
		String playerId = getCurrentPlayer().getPlayerId();
		List<Achievement> achievements = new ArrayList<Achievement>();
		for (Achievement definition : sAchievements.values())
		{
			Integer steps = sSteps.get(playerId + "/" + definition.getAchievementId());
			achievements.add(new Achievement(definition.getAchievementId(), definition.getType(), steps == null ? 0 : steps, definition.getTotalSteps()));
		}
		listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(achievements));
	}
	
	public void unlockAchievement(String achievementId)
	{
		incrementAchievement(achievementId, Integer.MAX_VALUE);
	}
	
	public void unlockAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId)
	{
		unlockAchievement(achievementId);
		listener.onAchievementUpdated(STATUS_OK, achievementId);
	}
	
	// Steps are capped at the achievement's total; an id that the game does not define is ignored.
	public void incrementAchievement(String achievementId, int numSteps)
	{
		String key = getCurrentPlayer().getPlayerId() + "/" + achievementId;
		Achievement definition = sAchievements.get(achievementId);
		if (definition != null)
		{
			Integer steps = sSteps.get(key);
			sSteps.put(key, (int)Math.min((steps == null ? 0L : steps) + numSteps, definition.getTotalSteps()));
		}
	}
	
	public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String achievementId, int numSteps)
	{
		incrementAchievement(achievementId, numSteps);
		// Every listener here hears STATUS_OK, even for an undefined id or steps on a standard
		// achievement. The real client answers those with an error status.
		listener.onAchievementUpdated(STATUS_OK, achievementId);
	}
	
	public void loadLeaderboardMetadata(OnLeaderboardMetadataLoadedListener listener, boolean forceReload)
	{
		List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
		// Only scored leaderboards are listed, where the real service lists every leaderboard the
		// game defines.
		for (String leaderboardId : sScores.keySet())
			leaderboards.add(new Leaderboard(leaderboardId));
		listener.onLeaderboardMetadataLoaded(STATUS_OK, new LeaderboardBuffer(leaderboards));
	}
	
	// Only the player's best score is kept.
	public void submitScore(String leaderboardId, long score)
	{
		Player player = getCurrentPlayer();
		sPlayerNames.put(player.getPlayerId(), player.getDisplayName());
		Map<String, Long> scores = sScores.get(leaderboardId);
		if (scores == null)
		{
			scores = new HashMap<String, Long>();
			sScores.put(leaderboardId, scores);
		}
		Long best = scores.get(player.getPlayerId());
		// Higher always wins here; a real leaderboard can be set so that lower scores are better.
		if (best == null || score > best)
			scores.put(player.getPlayerId(), score);
	}
	
	public void submitScoreImmediate(OnScoreSubmittedListener listener, String leaderboardId, long score)
	{
		submitScore(leaderboardId, score);
		listener.onScoreSubmitted(STATUS_OK, new SubmitScoreResult(leaderboardId));
	}
	
	// There is one time span and one collection here, so those arguments change nothing.
	public void loadTopScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		loadScores(listener, leaderboardId, null, maxResults);
	}
	
	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		loadScores(listener, leaderboardId, getCurrentPlayer().getPlayerId(), maxResults);
	}
	
	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
	{
		loadPlayerCenteredScores(listener, leaderboardId, span, leaderboardCollection, maxResults);
	}
	
	// Answers at most maxResults scores ranked high to low: from the top, or around the centre
	// player, and none when that player has no score.
	private void loadScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, String centrePlayerId, int maxResults)
	{
		Map<String, Long> scores = sScores.get(leaderboardId);
		List<Map.Entry<String, Long>> ranked = new ArrayList<Map.Entry<String, Long>>();
		if (scores != null)
			ranked.addAll(scores.entrySet());
		Collections.sort(ranked, (a, b) -> Long.compare(b.getValue(), a.getValue()));
		int first = 0;
		if (centrePlayerId != null)
		{
			int centre = -1;
			for (int i = 0; i < ranked.size(); i++)
				if (ranked.get(i).getKey().equals(centrePlayerId))
					centre = i;
			first = centre < 0 ? ranked.size() : Math.max(0, centre - maxResults / 2);
		}
		List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
		for (int i = first; i < ranked.size() && page.size() < maxResults; i++)
			page.add(new LeaderboardScore(i + 1, ranked.get(i).getValue(), sPlayerNames.get(ranked.get(i).getKey())));
		List<Leaderboard> leaderboard = new ArrayList<Leaderboard>();
		leaderboard.add(new Leaderboard(leaderboardId));
		listener.onLeaderboardScoresLoaded(STATUS_OK, new LeaderboardBuffer(leaderboard), new LeaderboardScoreBuffer(page));
	}
}
