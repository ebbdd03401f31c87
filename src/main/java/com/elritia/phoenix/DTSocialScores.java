package com.elritia.phoenix;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;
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

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DTSocialScores  implements OnAchievementsLoadedListener, OnAchievementUpdatedListener, OnLeaderboardMetadataLoadedListener, OnLeaderboardScoresLoadedListener, OnScoreSubmittedListener
{		
	// Reference to the DMSocialServices module.
	private DMSocialServices mDMSocialServices = null;

	// The list of achievements.
	private HashMap<String, AchievementProgress> mAchievements = null;

	// The list of leaderboards.
	private HashMap<String, LeaderboardRank> mLeaderboards = null;
	
	// The local copy of the achievements. This is used to detect offline progress
	// and upload it once the user has signed in.
	private HashMap<String, AchievementProgress> mLocalAchievements = null;

	// The local copy of the leaderboard scores. This is used to detect offline progress
	// and upload it once the user has signed in.
	private HashMap<String, Long> mLocalLeaderboards = null;
	
	// The filename of where local achievement progress is cached.
	private static final String LOCAL_ACHIEVEMENT_FILENAME_PREFIX = "GPSAchievement_";
	
	// The filename of where the local user's leaderboard scores are cached.
	private static final String LOCAL_LEADERBOARD_FILENAME_PREFIX = "GPSScores_";

	
	public DTSocialScores(DMSocialServices dmSocialServices)
	{
		mDMSocialServices = dmSocialServices;
		mAchievements = new HashMap<String, AchievementProgress>();
		mLeaderboards = new HashMap<String, LeaderboardRank>();
		mLocalAchievements = new HashMap<String, AchievementProgress>();
		mLocalLeaderboards = new HashMap<String, Long>();
				
		// Notify the native code that the arrays have been created, and can be used.
		nativeInit();
		
		// Load the local leaderboard scores. Local scores are kept up to date with
		// the best scores. We'll use local scores to detect whether or not players
		// have played offline.
		loadLocalLeaderboardScores();
		
		// Load the local achievement progress. Local achievment progress is kept up
		// to date with the best achievement progress. We'll use local achievement scores
		// to detect whether or not players have played offline.
		loadLocalAchievements();
	}
		
	
	// Unused.
	public void onSignInFailed()
	{
	}
	
	
	// On sign in success, reset the local caches if another player signed in,
	// then load the achievements and leaderboard metadata.
	public void onSignInSucceeded()
	{
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			// getLastPlayerID must not return null, since isEmpty is called on it. An empty id
			// means no earlier player, so the caches are kept.
			String lastPlayerId = mDMSocialServices.getLastPlayerID();

			// If the last player doesn't match the current player, then kill 
			// the local achievement progress and leaderboard scores, so the
			// player doesn't get achievements or scores they didn't earn.
			if (lastPlayerId.isEmpty() == false && lastPlayerId.compareTo(mDMSocialServices.getCurrentPlayerID()) != 0)
			{
				// The current player's own cache files are loaded in their place.
				loadLocalAchievements();
				loadLocalLeaderboardScores();
			}

			// Sign-in succeeded, so load up the leaderboard metadata
			// and earned achievements.
			if (gamesClient != null)
			{
				// Forced reloads; the results arrive in onAchievementsLoaded and
				// onLeaderboardMetadataLoaded.
				gamesClient.loadAchievements(this, true);
				gamesClient.loadLeaderboardMetadata(this, true);
			}		
		}
	}
	
	// This method is called to complete the step needed to load the Achievements.
	@Override
	public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer)
	{
		// Any other status leaves every map unchanged.
		if (statusCode == GamesClient.STATUS_OK)
		{
			String achievementId;
			int count = buffer.getCount();
			for (int i = 0 ; i < count ; i++)
			{
				Achievement a = buffer.get(i);
				AchievementProgress ap = new AchievementProgress();

				ap.mType = a.getType();

				// Standard achievements are either locked or unlocked; every other
				// type is treated as incremental.
				if (ap.mType == Achievement.TYPE_STANDARD)
				{
					// Mapping standard achievements to 0 or 1 of 1 lets the fraction comparison
					// below treat both types alike.
					ap.mCurrentStep = a.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
					ap.mTotalStep = 1;
				}
				else
				{
					ap.mCurrentStep = a.getCurrentSteps();
					ap.mTotalStep = a.getTotalSteps();
				}
				
				// If the achievement already exists in the local cache, then 
				// compare which achievement has the greater progress. If the
				// local achievement progress is greater, then increment, or
				// simply unlock the achievement.
				achievementId = a.getAchievementId();
				mAchievements.put(achievementId, ap);
				AchievementProgress localAP = mLocalAchievements.get(achievementId);
				if (localAP != null)
				{
					// Progress is compared as a fraction so entries with different step totals
					// compare fairly. For example, local 1 of 2 gives 0.5 and is resubmitted as 50
					// percent, which setAchievementProgress turns back into 1 step of 2.
					float localProgress = (localAP.mCurrentStep * 1.0f / localAP.mTotalStep);
					float progress = (ap.mCurrentStep * 1.0f / ap.mTotalStep);
					// On a tie, or when the server is ahead, nothing is sent and the local entry
					// is left as it is.
					if (localProgress > progress)
					{
						// Save the local achievement progress player earned while offline.
						setAchievementProgress(achievementId, (int) Math.floor(localProgress * 100.0f), true);
					}
				}
				else
				{
					// This achievement doesn't exist in the local list, so add it
					// and mark it for saving.
					mLocalAchievements.put(achievementId, ap);
					// Both maps now hold this same object, so later updates through either map
					// change both.
					saveLocalAchievements();
				}
			}
			
			// Iterate over the local achievements, and upload achievements that don't
			// exist in the server. This might be because the player has earned 
			// new achievements while offline.
			Iterator<Map.Entry<String, AchievementProgress>> iter = mLocalAchievements.entrySet().iterator();
			Map.Entry<String, AchievementProgress> pair;
			String key;
			AchievementProgress value;
			// The loop relies on setAchievementProgress adding no key to mLocalAchievements, which
			// holds because every key here already exists; adding a key while iterating would
			// throw ConcurrentModificationException.
			while (iter.hasNext())
			{
				pair = iter.next();
				key = pair.getKey();
				value = pair.getValue();
				if (!mAchievements.containsKey(key))
				{
					// For an id the server did not return, setAchievementProgress first creates a
					// 100-step placeholder and copies it over the local entry, so local 7 of 10
					// becomes 70 of 100 and 70 steps are sent. mTotalStep must not be zero here.
					setAchievementProgress(key, value.mCurrentStep * 100 / value.mTotalStep, true);
				}
			}
		}
		buffer.close();
	}

	
	// This can be treated as a dummy callback, or used to check if the achievement
	// was uploaded successfully.
	@Override
	public void onAchievementUpdated(int statusCode, String achievementId)
	{
	}
	

	// This method is called to complete the step needed to load the Leaderboard Metadata.
	@Override
	public void onLeaderboardMetadataLoaded(int statusCode, LeaderboardBuffer leaderboardBuffer)
	{
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null && statusCode == GamesClient.STATUS_OK)
			{
				int lbCount = leaderboardBuffer.getCount();
				for (int i = 0 ; i < lbCount ; i++)
				{
					// One request per leaderboard; each answer reaches onLeaderboardScoresLoaded
					// on its own.
					Leaderboard lb = leaderboardBuffer.get(i);
					// All-time span (2), public collection (0), one result.
					gamesClient.loadPlayerCenteredScores(this, lb.getLeaderboardId(), 2, 0, 1);
				}		
			}
		}
		leaderboardBuffer.close();
	}

	
	// This method is called when the player's score on a leaderboard has been loaded.
	// It resubmits a better local score, or caches the server's score and rank.
	@Override
	public void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores)
	{
		if (statusCode == GamesClient.STATUS_OK)
		{
			// Each request names a single leaderboard, so index 0 is the leaderboard this answer
			// belongs to.
			Leaderboard lb = leaderboard.get(0);			
			
			// Compare the score we have stored locally to see which is better. If the local
			// score is better, then submit it again.
			String lbId = lb.getLeaderboardId();
			Long localScore = mLocalLeaderboards.get(lbId);
			// Each submission below ends in onScoreSubmitted, which reloads this leaderboard and
			// calls back here; the cycle stops once the server score is no lower than the local
			// one.
			if (scores.getCount() == 0)
			{
				// No score exists on the server.
				// Do we have any local scores?
				if (localScore != null)
				{
					// Yes, so submit the local score.
					submitLeaderboardScore(lbId, localScore, true);
				}
				else
				{
					// No, so cache an empty leaderboard entry for the player.
					LeaderboardRank lr = new LeaderboardRank();
					// Rank -1 matches the default that getLeaderboardRank returns for an unknown
					// leaderboard.
					lr.mRank = -1;
					lr.mScore = 0;
					mLeaderboards.put(lbId, lr);
				}
			}
			else
			{		
				// One player-centred result was requested, so only the first entry is read.
				LeaderboardScore lbs = scores.get(0);

				// Is there a local score, which is higher than server score?
				if (localScore != null && lbs.getRawScore() < localScore)
				{
					// Yes. This user will now have the best score on the server.
					submitLeaderboardScore(lbId, localScore, true);
				}
				else
				{			
					// Nope, so cache that score.
					if (localScore == null)
					{
						// The local cache is only seeded when empty; an existing local score lower
						// than the server's is left unchanged.
						mLocalLeaderboards.put(lbId, lbs.getRawScore());
						saveLocalLeaderboardScores();
					}
					LeaderboardRank lr;
					if (mLeaderboards.containsKey(lbId))
					{
						lr = mLeaderboards.get(lbId);
					}
					else
					{
						lr = new LeaderboardRank();
						mLeaderboards.put(lb.getLeaderboardId(), lr);
					}
					lr.mRank = lbs.getRank();
					lr.mScore = lbs.getRawScore();
				}
			}
		}
		leaderboard.close();
		scores.close();
	}

	
	// Once the score is submitted, reload the player's score and rank.
	@Override
	public void onScoreSubmitted(int statusCode, SubmitScoreResult result)
	{
		// A failed submission triggers no reload; the score stays in the local cache and is
		// compared again after the next sign-in.
		if (statusCode == GamesClient.STATUS_OK)
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null)
			{
				// All-time span (2), public collection (0), one result, force reload.
				gamesClient.loadPlayerCenteredScores(this, result.getLeaderboardId(), 2, 0, 1, true);
			}
		}
	}

	
	///////////////////////
	// Achievement Methods
	///////////////////////

	
	// This displays the achievements.
	public void showAchievements()
	{
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null)
			{
				Intent achIntent = gamesClient.getAchievementsIntent();
				if (achIntent != null)
				{
					// Request code 9002 is shared by all three screens, so results cannot be told
					// apart by it.
					DCCore.getInstance().getActivity().startActivityForResult(achIntent, 9002);
				}
			}
		}
	}

	
	// Returns the progress, in percent, of the achievement specified
	// by the given ID.
	public int getAchievementProgress(String achId)
	{
		int curProgress = 0;
		AchievementProgress progressMap = mAchievements.get(achId);
		if (progressMap != null)
		{
			int curState = progressMap.mCurrentStep;
			int maxState = progressMap.mTotalStep;
			// Integer division truncates, so 2 of 3 gives 66. Unknown ids return 0; a zero total
			// throws ArithmeticException.
			curProgress = curState * 100 / maxState;
		}
		return curProgress;
	}

	
	// This procedure completely unlocks the achievement.
	// now: If true, then submits now. If false, then queues the submit request.
	public void completeAchievement(String achId, boolean now)
	{		
		// When signed out, progress is still recorded and saved locally, and onAchievementsLoaded
		// uploads it after the next sign-in.
		GamesClient gamesClient = null;
		if (mDMSocialServices.isSignedIn())
		{
			gamesClient = mDMSocialServices.getGamesClient();
		}
		AchievementProgress localProgressMap = mLocalAchievements.get(achId);
		AchievementProgress progressMap = mAchievements.get(achId);
		boolean dirty = false;
		
		// We need to ensure that the local achievement mapping has been created.
		if (localProgressMap == null)
		{
			// Whatever this new entry starts with, the comparison below copies the remote values
			// over it if they differ.
			localProgressMap = new AchievementProgress();
			mLocalAchievements.put(achId, localProgressMap);
			dirty = true;
		}
		
		// We need to ensure that the remote achievement mapping has been created.
		if (progressMap == null)
		{
			// Assume the achievement is incremental for our fake stuff.
			progressMap = new AchievementProgress();
			progressMap.mCurrentStep = 0;
			// A 100-step placeholder makes a percentage map one to one onto steps.
			progressMap.mTotalStep = 100;
			progressMap.mType = Achievement.TYPE_INCREMENTAL;
			mAchievements.put(achId, progressMap);
		}
		
		// Check to see if the local achievement mapping is different than the remote
		// achievement mapping. This can occur from offline achievement progress.
		if (localProgressMap.mType != progressMap.mType || localProgressMap.mCurrentStep != progressMap.mCurrentStep || localProgressMap.mTotalStep != progressMap.mTotalStep)
		{
			// The local entry is rebuilt from mAchievements, so progress starts from the server
			// view or the placeholder.
			localProgressMap.mType = progressMap.mType;
			localProgressMap.mCurrentStep = progressMap.mCurrentStep;
			localProgressMap.mTotalStep = progressMap.mTotalStep;
			dirty = true;
		}
		
		// Unlock the achievement if it isn't complete yet.
		if (localProgressMap.mCurrentStep != localProgressMap.mTotalStep)
		{
			progressMap.mCurrentStep = localProgressMap.mCurrentStep = localProgressMap.mTotalStep;
			dirty = true;

			// Don't unlock completed achievements for a second time.
			if (gamesClient != null)
			{
				if (now == true)
				{
					gamesClient.unlockAchievementImmediate(this, achId);
				}
				else
				{
					gamesClient.unlockAchievement(achId);
				}
			}
		}
		
		if (dirty == true)
		{
			saveLocalAchievements();
		}
	}

	
	// This procedure sets the achievement's progress to the given value.
	// A value of 100 completely unlocks the achievement.
	// now: If true, then submits now. If false, then queues the submit request.
	public void setAchievementProgress(String achId, int percent, boolean now)
	{
		GamesClient gamesClient = null;
		if (mDMSocialServices.isSignedIn())
		{
			gamesClient = mDMSocialServices.getGamesClient();
		}
		
		AchievementProgress localProgressMap = mLocalAchievements.get(achId);
		AchievementProgress progressMap = mAchievements.get(achId);
		int steps;
		boolean dirty = false;

		// We need to ensure that the local achievement mapping has been created.
		if (localProgressMap == null)
		{
			localProgressMap = new AchievementProgress();
			mLocalAchievements.put(achId, localProgressMap);
			dirty = true;
		}

		// We need to ensure that the remote achievement mapping has been created.
		if (progressMap == null)
		{
			// Assume the achievement is incremental for our fake stuff.
			progressMap = new AchievementProgress();
			progressMap.mCurrentStep = 0;
			progressMap.mTotalStep = 100;
			progressMap.mType = Achievement.TYPE_INCREMENTAL;
			// While signed out, cached local progress stands in for the server's, so the
			// comparison below keeps it.
			if (gamesClient == null && dirty == false)
			{
				progressMap.mType = localProgressMap.mType;
				progressMap.mCurrentStep = localProgressMap.mCurrentStep;
				progressMap.mTotalStep = localProgressMap.mTotalStep;
			}
			mAchievements.put(achId, progressMap);
		}

		// Check to see if the local achievement mapping is different than the remote
		// achievement mapping. This can occur from offline achievement progress.
		if (localProgressMap.mType != progressMap.mType || localProgressMap.mCurrentStep != progressMap.mCurrentStep || localProgressMap.mTotalStep != progressMap.mTotalStep)
		{
			localProgressMap.mType = progressMap.mType;
			localProgressMap.mCurrentStep = progressMap.mCurrentStep;
			localProgressMap.mTotalStep = progressMap.mTotalStep;
			dirty = true;
		}

		// Below 100 percent a standard achievement is left untouched.
		if (localProgressMap.mType == Achievement.TYPE_STANDARD)
		{
			// Standard achievements only support either no progress, or complete progress.
			if (percent >= 100)
			{
				progressMap.mCurrentStep = localProgressMap.mCurrentStep = localProgressMap.mTotalStep;
				dirty = true;
				
				// Don't unlock completed achievements for a second time.
				if (gamesClient != null)
				{
					if (now == true)
					{
						gamesClient.unlockAchievementImmediate(this, achId);
					}
					else
					{
						gamesClient.unlockAchievement(achId);
					}
				}
			}
		}
		else
		{
			// This is an incremental achievement.
			steps = localProgressMap.mTotalStep * percent / 100;
			// Integer steps, for example 10 total, 3 current and 55 percent give 5 steps and a
			// delta of 2. The stored count is capped at the total but the full delta is sent, so
			// 150 percent stores 10 and sends 12. Zero or negative deltas do nothing.
			int stepsDelta = steps - localProgressMap.mCurrentStep;
			
			// Don't decrement or increment by 0 steps.
			if (stepsDelta > 0)
			{
				// The number of steps is greater than what we have, so set it, capped at the total.
				progressMap.mCurrentStep = localProgressMap.mCurrentStep = Math.min(localProgressMap.mCurrentStep + stepsDelta, localProgressMap.mTotalStep);
				dirty = true;
				
				// We need to increase our number of steps.
				if (gamesClient != null)
				{
					if (now == true)
					{
						gamesClient.incrementAchievementImmediate(this, achId, stepsDelta);
					}
					else
					{
						gamesClient.incrementAchievement(achId, stepsDelta);
					}
				}
			}
		}
		if (dirty == true)
		{
			saveLocalAchievements();
		}
	}

	
	/////////////////////////
	// Leaderboard functions
	/////////////////////////


	// This displays the list of leaderboards.
	public void showLeaderboards()
	{
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null)
			{
				Intent lbIntent = gamesClient.getAllLeaderboardsIntent();
				if (lbIntent != null)
				{
					DCCore.getInstance().getActivity().startActivityForResult(lbIntent, 9002);
				}
			}
		}
	}


	// Displays the specified leaderboard.
	public void showLeaderboard(String lbId)
	{
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null)
			{
				Intent lbIntent = gamesClient.getLeaderboardIntent(lbId);
				if (lbIntent != null)
				{
					DCCore.getInstance().getActivity().startActivityForResult(lbIntent, 9002);
				}
			}
		}
	}

	
	// This gets the rank of the score and returns it.
	public long getLeaderboardRank(String lbId)
	{
		// -1 means no leaderboard data or no score for this player.
		long rank = -1;
		LeaderboardRank lr = mLeaderboards.get(lbId);
		if (lr != null)
		{
			rank = lr.mRank;
		}
		return rank;
	}


	// This gets the score and returns it.
	public long getLeaderboardScore(String lbId)
	{
		long score = 0;
		LeaderboardRank lr = mLeaderboards.get(lbId);

		// lr is null whenever either the leaderboards haven't been loaded,
		// or there isn't a score for this leaderboard. There might be a local
		// score for it though. Check for it.
		if (lr != null)
		{
			// Once a server entry is cached it is returned, even when the local cache holds a
			// higher score not yet uploaded.
			score = lr.mScore;
		}
		else
		{
			Long localScore = mLocalLeaderboards.get(lbId);
			if (localScore != null)
			{
				score = localScore;
			}
		}
		return score;
	}
	
	
	// This submits the score to the given leaderboard.
	public void submitLeaderboardScore(String lbId, long score, boolean now)
	{
		// Get the existing local score. If there isn't one, or the new scores
		// is greather than the old one, then store the new score.
		Long localScore = mLocalLeaderboards.get(lbId);
		// The local cache keeps only the best score, but the given score is sent to the server
		// either way.
		if (localScore == null || score > localScore)
		{
			mLocalLeaderboards.put(lbId, score);
			saveLocalLeaderboardScores();
		}

		// When signed out the score is only cached, and is compared with the server after the next
		// sign-in.
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null)
			{
				if (now == true)
				{
					gamesClient.submitScoreImmediate(this, lbId, score);		
				}
				else
				{
					gamesClient.submitScore(lbId, score);
				}
			}
		}
	}

	
	// This loads the top scores of the leaderboard and passes the names, ranks
	// and scores to the native callback. If the scores cannot be loaded, the
	// callback receives null arrays.
	public void getLeaderboardTable(String lbId, int requestId, int start, int len)
	{
		// When signed out or without a client, nativeLeaderboardTableCallback is never called for
		// this requestId.
		if (mDMSocialServices.isSignedIn())
		{
			GamesClient gamesClient = mDMSocialServices.getGamesClient();
			if (gamesClient != null)
			{
				// Ensure that there's always at least 25 elements.
				len = Math.max(len, 25) ;

				gamesClient.loadTopScores(new OnLeaderboardScoresLoadedListener()
				{
					@Override
					public void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores)
					{
						if (statusCode == GamesClient.STATUS_OK)
						{
							int count = scores.getCount();
							// Arrays are sized to the returned count, which may be below len or
							// zero.
							String[] nameArray = new String[count];
							long[] rankArray = new long[count];
							long[] scoreArray = new long[count];

							for (int i = 0 ; i < count ; i++)
							{
								LeaderboardScore lbs = scores.get(i);

								nameArray[i] = lbs.getScoreHolderDisplayName();
								rankArray[i] = lbs.getRank();
								scoreArray[i] = lbs.getRawScore();
							}

							nativeLeaderboardTableCallback(requestId, nameArray, rankArray, scoreArray);
						}
						else
						{
							nativeLeaderboardTableCallback(requestId, null, null, null);
						}
						leaderboard.close();
						scores.close();
					}
				}, lbId, 2, 0, len);
			}
		}
	}

	
	///////////////////////////////
	// Local caching functionality
	///////////////////////////////

	
	// This is used to load up the local achievement progression data.
	private void loadLocalAchievements()
	{	
		// Load the local scoreboard.
		mLocalAchievements = new HashMap<String, AchievementProgress>();
		// Any failure, including a missing file, leaves the empty map. It reads the file of the
		// player id current then.
		try
		{
			String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getCurrentPlayerID();
			FileInputStream fis = DCCore.getInstance().getApplication().openFileInput(filename);
			ObjectInputStream ois = new ObjectInputStream(fis);
			mLocalAchievements = (HashMap<String, AchievementProgress>) ois.readObject();
			ois.close();
			fis.close();
		}
		catch (java.io.FileNotFoundException exception) {}
		catch (Exception ex) {}
	}

	
	// This saves the achievement progression data to disk.
	private void saveLocalAchievements()
	{
		// Store the local scoreboard.
		try
		{
			// The whole map is rewritten on every save. Writing needs AchievementProgress to be
			// Serializable; any exception is swallowed and the in-memory map is kept.
			String filename = LOCAL_ACHIEVEMENT_FILENAME_PREFIX + mDMSocialServices.getCurrentPlayerID();
			FileOutputStream fos = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);			
			oos.writeObject(mLocalAchievements);
			oos.close();
			fos.close();
		}
		catch (Exception ex) {}
	}
	
	
	// This is used to load up the local player's leaderboard scores.
	// Given that the scores are cached locally, we can easily tell if the 
	// player played offline by viewing the local score. If the
	// local score is higher than the one stored on the server, then it'll
	// resubmit the score.
	private void loadLocalLeaderboardScores()
	{	
		// Load the local scoreboard.
		mLocalLeaderboards = new HashMap<String, Long>();
		try
		{
			// Same rules as loadLocalAchievements: one file per player id, and any failure leaves
			// an empty map.
			String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getCurrentPlayerID();
			FileInputStream fis = DCCore.getInstance().getApplication().openFileInput(filename);
			ObjectInputStream ois = new ObjectInputStream(fis);
			mLocalLeaderboards = (HashMap<String, Long>) ois.readObject();
			ois.close();
			fis.close();
		}
		catch (java.io.FileNotFoundException exception) {}
		catch (Exception ex) {}
	}


	// This saves the local player's leaderboard scores to disk.
	private void saveLocalLeaderboardScores()
	{
		// Store the local scoreboard.
		try
		{
			String filename = LOCAL_LEADERBOARD_FILENAME_PREFIX + mDMSocialServices.getCurrentPlayerID();
			FileOutputStream fos = DCCore.getInstance().getApplication().openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mLocalLeaderboards);
			oos.close();
			fos.close();
		}
		catch (Exception ex) {}
	}


	//////////////////////////////////////////////////////////////////
	// Functions that are implemented in the native (C++) code.
	//////////////////////////////////////////////////////////////////
	
	
	// This is used to notify the C++ code that the DTSocialScores
	// module has been created, and is ready to be played with.
	private native void nativeInit();


	// This is used to pass the requested leaderboard table to the C++ code.
	// The arrays are null if the scores could not be loaded.
	private native void nativeLeaderboardTableCallback(int requestId, String[] names, long[] ranks, long[] scores);

	
	// This class is used to store the data for whenever a user has
	// achieved a leaderboard rank.
	public class LeaderboardRank
	{
		// Stores the player's best score on the leaderboard.
		public long mScore = 0;

		// The rank of the player's best score on the leaderboard.
		public long mRank = -1;
	}
}
