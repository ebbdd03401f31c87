/*
 * Drives PhoenixActivity through Robolectric and checks the engine calls that the Engine shadows
 * record. The first surface change sends start with its size. A later change to a new size sends
 * restart, and each drawn frame sends update.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

// The start and the lifecycle, as Android and the GL thread drive the activity.
@RunWith(RobolectricTestRunner.class)
public class PhoenixActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
	}
	
	@Test
	public void startBuildsEveryModuleAndRunsTheEngine()
	{
		PhoenixActivity activity = Robolectric.buildActivity(PhoenixActivity.class).setup().get();
		DCCore core = DCCore.getInstance();
		assertSame(activity, core.getActivity());
		assertNotNull(core.getDCLicensing());
		assertNotNull(OBBFileDownloader.getInstance());
		
		activity.onSurfaceChanged(null, 800, 480);
		activity.onDrawFrame(null);
		activity.onSurfaceChanged(null, 800, 480);
		activity.onSurfaceChanged(null, 480, 800);
		activity.onDrawFrame(null);
		for (Object module : new Object[] { core.getDCFile(), core.getDCInput(), core.getDCPlatform(), core.getDCApp(), core.getDCReachability(), core.getDCHttpManager(), core.getDCAudio(), core.getDMSocialServices() })
			assertNotNull(module);
		// The sublist starts at the first start call, skipping what setup recorded. The second
		// 800x480 change adds nothing, and only the new size 480x800 restarts.
		assertEquals(Arrays.asList("start 800 480", "update", "restart 480 800", "update"), Engine.calls.subList(Engine.calls.indexOf("start 800 480"), Engine.calls.size()));
	}
	
	@Test
	public void lifecycleReachesTheEngine()
	{
		ActivityController<PhoenixActivity> controller = Robolectric.buildActivity(PhoenixActivity.class).setup();
		PhoenixActivity activity = controller.get();
		activity.onSurfaceChanged(null, 800, 480);
		Engine.calls.clear();
		
		controller.pause().resume();
		activity.onBackPressed();
		// Pausing also reports the music state as false. The back press records nothing yet; back
		// only shows up among the frames that follow.
		assertEquals(Arrays.asList("pause", "music false", "resume"), Engine.calls);
		activity.onSurfaceChanged(null, 800, 480);
		activity.onDrawFrame(null);
		activity.onDrawFrame(null);
		// After a pause and resume, the same 800x480 size sends restart rather than nothing.
		assertEquals(Arrays.asList("pause", "music false", "resume", "restart 800 480", "update", "back", "update"), Engine.calls);
		controller.pause().stop().destroy();
	}
}
