/*
 * Builds the activity with or without an LVL_PUBLIC_KEY in the manifest metadata and reads
 * DCLicensing's state. With a key the check runs and ends NOT_LICENSED; without one the state
 * stays CHECK_IN_PROGRESS. The last test feeds each LicenseCheckerCallback error to
 * applicationError and checks which state it maps to.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The licence check; the state polled by the engine is LicensingResult's ordinal.
@RunWith(RobolectricTestRunner.class)
public class LicensingTest
{
	/**
	 * The two ordinals that the tests compare against by name; the other states appear as bare
	 * numbers in the table below.
	 */
	private static final int NOT_LICENSED = 1;
	private static final int CHECK_IN_PROGRESS = 5;
	
	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
	}
	
	@Test
	public void aKeyInTheManifestGivesACheckThatTheServerRefuses()
	{
		Engine.metadata().putString("com.elritia.phoenix.LVL_PUBLIC_KEY", "a test's own key");
		Robolectric.buildActivity(PhoenixActivity.class).setup();
		assertEquals(NOT_LICENSED, DCCore.getInstance().getDCLicensing().getLicensingState());
	}
	
	@Test
	public void withoutAKeyNoCheckIsMadeAndClosingPasses()
	{
		ActivityController<PhoenixActivity> controller = Robolectric.buildActivity(PhoenixActivity.class).setup();
		assertEquals(CHECK_IN_PROGRESS, DCCore.getInstance().getDCLicensing().getLicensingState());
		// Shutting down with no check made must go through pause, stop and destroy without an
		// error.
		controller.pause().stop().destroy();
	}
	
	@Test
	public void applicationErrorsMapAsTheSwitchSays()
	{
		Robolectric.buildActivity(PhoenixActivity.class).setup();
		DCLicensing licensing = DCCore.getInstance().getDCLicensing();
		int[][] errorsAndStates = {
			{ LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME, 2 },
			{ LicenseCheckerCallback.ERROR_NON_MATCHING_UID, 3 },
			{ LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED, 4 },
			{ LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY, 6 },
			{ LicenseCheckerCallback.ERROR_MISSING_PERMISSION, 7 },
			{ LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS, CHECK_IN_PROGRESS } };
		// Each error is applied in turn, so every row checks the state that error alone sets.
		for (int[] errorAndState : errorsAndStates)
		{
			licensing.applicationError(errorAndState[0]);
			assertEquals(errorAndState[1], licensing.getLicensingState());
		}
		// dontAllow sets NOT_LICENSED first. The error code -1, which is outside the table, still
		// leaves NOT_LICENSED afterwards.
		licensing.dontAllow(0);
		licensing.applicationError(-1);
		assertEquals(NOT_LICENSED, licensing.getLicensingState());
	}
}
