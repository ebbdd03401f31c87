/*
 * Each test installs the Play services package and then sets the Google accounts on the shadow
 * AccountManager. It then starts the activity and drives the social module through sign-in,
 * sign-out and lifecycle steps, checking what the module and Engine.scores report. The games
 * client calls back on the caller's thread before connect or a load returns. That is why every
 * assertion can follow straight after the call it checks, with no waiting or looper steps.
 * Switching the account between sign-ins switches the player, because connecting takes whatever
 * Google account is present at that moment.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.GamesClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Play games sign-in, achievements and leaderboards, on a device with Play
// services installed.
@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	private Application mApp;
	private ActivityController<PhoenixActivity> mController;
	
	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		mApp = RuntimeEnvironment.getApplication();
		// The availability check only looks for this package name, so an empty PackageInfo under
		// it is enough for the services to count as present.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(mApp.getPackageManager()).installPackage(playServices);
	}
	
	/**
	 * Leaves at most one Google account on the device. Its full name becomes the player id and the
	 * part before '@' the display name. With null, no account is left, so connecting fails with
	 * SIGN_IN_REQUIRED.
	 */
	private void useAccount(String name)
	{
		shadowOf(AccountManager.get(mApp)).removeAllAccounts();
		if (name != null)
			shadowOf(AccountManager.get(mApp)).addAccount(new Account(name, "com.google"));
	}
	
	// Starts the program, as a new process would, and gives its social services module.
	private DMSocialServices start() throws Exception
	{
		Engine.restart();
		// setup() takes the activity through create, start and resume, which is the state that the
		// later pause().stop() chains need.
		mController = Robolectric.buildActivity(PhoenixActivity.class).setup();
		mController.get().onSurfaceChanged(null, 800, 480);
		return DCCore.getInstance().getDMSocialServices();
	}
	
	@Test
	public void signInKeepsThePlayerAndStopAndStartReconnect() throws Exception
	{
		useAccount("ada@example.com");
		DMSocialServices social = start();
		// Even with an account present, a fresh start is expected to stay signed out until signIn
		// is called.
		assertFalse(social.isSignedIn());
		social.signIn();
		assertTrue(social.isSignedIn());
		assertFalse(social.isSigningIn());
		assertFalse(social.hasSignInError());
		assertEquals("ada", social.getCurentPlayerDisplayName());
		assertEquals("ada@example.com", social.getLastPlayerID());
		assertEquals("https://www.googleapis.com/auth/games", social.getScopes());
		
		// Stopping disconnects the client, yet the module is expected to keep the last player's
		// id.
		mController.pause().stop();
		assertFalse(social.isSignedIn());
		assertEquals("ada@example.com", social.getCurrentPlayerID());
		// Restarting reconnects within the call, so the check can come at once.
		mController.restart().resume();
		assertTrue(social.isSignedIn());
		social.signOut();
		assertFalse(social.isSignedIn());
	}
	
	@Test
	public void withoutPlayServicesThereIsNoHelper() throws Exception
	{
		// With the package gone, the check answers SERVICE_MISSING. signIn must then record an
		// error rather than throw, and Engine.scores must never be created.
		shadowOf(mApp.getPackageManager()).removePackage("com.google.android.gms");
		useAccount("ada@example.com");
		DMSocialServices social = start();
		social.signIn();
		assertFalse(social.isSupported());
		assertFalse(social.isSignedIn());
		assertNull(social.getGamesClient());
		assertNull(social.getScopes());
		assertEquals("", social.getCurrentPlayerID());
		assertTrue(social.hasSignInError());
		assertNull(Engine.scores);
	}
	
	@Test
	public void withoutAnAccountSignInFailsUntilTheChooserGivesOne() throws Exception
	{
		useAccount(null);
		DMSocialServices social = start();
		// With no account, the stop and start cycle is expected to try connecting and keep the
		// SIGN_IN_REQUIRED failure.
		mController.pause().stop().restart().resume();
		assertTrue(social.hasSignInError());
		assertEquals(ConnectionResult.SIGN_IN_REQUIRED, social.getSignInError().getServiceErrorCode());
		
		// A user's sign-in opens the account chooser; cancelling it fails.
		social.signIn();
		// The failure's resolution is the account chooser intent, started for a result, so it can
		// be read back from the shadow activity and answered by hand.
		Intent chooser = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
		assertTrue(social.isSigningIn());
		// Any answer ends the attempt; a cancel keeps an error carrying that result code.
		shadowOf(mController.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertFalse(social.isSigningIn());
		assertEquals(Activity.RESULT_CANCELED, social.getSignInError().getActivityResultCode());
		
		social.signIn();
		chooser = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
		// The account must exist before the OK result arrives, since reconnecting reads the
		// account list then, not the empty result Intent.
		useAccount("ada@example.com");
		shadowOf(mController.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertTrue(social.isSignedIn());
		assertFalse(social.hasSignInError());
		assertEquals("ada@example.com", social.getCurrentPlayerID());
	}
	
	@Test
	public void offlineAchievementsAreCachedAndUploadedAfterSignIn() throws Exception
	{
		// 'first' is standard with one step; 'ten' is incremental with ten steps, and both stay in
		// the client's definition order.
		GamesClient.defineAchievement("first", Achievement.TYPE_STANDARD, 1);
		GamesClient.defineAchievement("ten", Achievement.TYPE_INCREMENTAL, 10);
		useAccount("ada@example.com");
		start();
		// Nobody is signed in yet, so this progress only reaches the module's cache; 50 percent of
		// ten steps is five.
		Engine.scores.setAchievementProgress("ten", 50, true);
		Engine.scores.completeAchievement("first", false);
		assertEquals(50, Engine.scores.getAchievementProgress("ten"));
		
		// The next run reads the cache file back, and the sign-in uploads it.
		DMSocialServices social = start();
		// 30 is below the cached 50, and the later checks expect the higher value to survive: 50
		// locally and 5 of 10 steps on the service.
		Engine.scores.setAchievementProgress("ten", 30, true);
		social.signIn();
		AchievementBuffer[] loaded = new AchievementBuffer[1];
		// The listener runs before loadAchievements returns, so the one-element array carries the
		// buffer out of the lambda; index 0 is 'first' and 1 is 'ten'.
		social.getGamesClient().loadAchievements((status, buffer) -> loaded[0] = buffer, true);
		assertEquals(Achievement.STATE_UNLOCKED, loaded[0].get(0).getState());
		assertEquals(5, loaded[0].get(1).getCurrentSteps());
		assertEquals(50, Engine.scores.getAchievementProgress("ten"));
		// A completed standard achievement reads as 100 percent.
		assertEquals(100, Engine.scores.getAchievementProgress("first"));
	}
	
	@Test
	public void scoresAreRankedAndABetterOfflineScoreIsResubmitted() throws Exception
	{
		useAccount("ada@example.com");
		DMSocialServices social = start();
		social.signIn();
		// ada is the only scorer expected on this leaderboard, hence rank 1.
		Engine.scores.submitLeaderboardScore("board", 300, true);
		assertEquals(1, Engine.scores.getLeaderboardRank("board"));
		assertEquals(300, Engine.scores.getLeaderboardScore("board"));
		
		social.signOut();
		// Both offline scores are cached; on the next sign-in the better one, 500, is expected to
		// reach the service and beat the 300 already there.
		Engine.scores.submitLeaderboardScore("board", 500, false);
		Engine.scores.submitLeaderboardScore("board", 400, false);
		social.signIn();
		assertEquals(500, Engine.scores.getLeaderboardScore("board"));
		
		// The answer is read from the last entry of Engine.calls, which lists names, ranks and
		// scores in rank order under the id 7.
		Engine.scores.getLeaderboardTable("board", 7, 0, 10);
		assertEquals("table 7 [ada] [1] [500]", Engine.calls.get(Engine.calls.size() - 1));
	}
	
	@Test
	public void anotherPlayerDoesNotInheritTheCaches() throws Exception
	{
		useAccount("ada@example.com");
		DMSocialServices social = start();
		social.signIn();
		Engine.scores.submitLeaderboardScore("board", 300, true);
		social.signOut();
		// Cached for ada only, since she was the last player signed in.
		Engine.scores.submitLeaderboardScore("board", 350, false);
		
		useAccount("bob@example.com");
		// bob must see no rank (-1) and a score of 0, not ada's cached 350.
		social.signIn();
		assertEquals(-1, Engine.scores.getLeaderboardRank("board"));
		assertEquals(0, Engine.scores.getLeaderboardScore("board"));
		Engine.scores.submitLeaderboardScore("board", 200, true);
		// ada's service score is still 300, because her 350 was never uploaded; bob's 200 ranks
		// below it.
		assertEquals(2, Engine.scores.getLeaderboardRank("board"));
		Engine.scores.getLeaderboardTable("board", 8, 0, 10);
		assertEquals("table 8 [ada, bob] [1, 2] [300, 200]", Engine.calls.get(Engine.calls.size() - 1));
		
		// Back on ada, her own cache comes back with the score she made offline.
		social.signOut();
		useAccount("ada@example.com");
		social.signIn();
		// 350 beats her 300 on the service, so it is the value expected back.
		assertEquals(350, Engine.scores.getLeaderboardScore("board"));
	}
}
