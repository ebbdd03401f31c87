/*
 * Each test resets the engine state and puts main and patch version codes 3 and 2 in the manifest
 * metadata. These name the expected files main.3.<package>.obb and patch.2.<package>.obb in the
 * OBB folder. Missing files make the activity start FileDownloaderService, and present files start
 * nothing. nextStartedService asserts that the next started service is that downloader.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;

// The expansion files: found missing from the metadata's version codes, downloaded through
// the downloader service, registered again once complete.
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
	private Application mApp;
	private String mObbDir;
	
	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		mApp = RuntimeEnvironment.getApplication();
		mObbDir = Environment.getExternalStorageDirectory() + "/Android/obb/" + mApp.getPackageName() + "/";
		Engine.metadata().putInt("com.elritia.phoenix.MAIN_OBB_LAST_VERSION_CODE", 3);
		Engine.metadata().putInt("com.elritia.phoenix.PATCH_OBB_LAST_VERSION_CODE", 2);
	}
	
	private Intent nextStartedService()
	{
		Intent intent = shadowOf(mApp).getNextStartedService();
		assertEquals(FileDownloaderService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
	
	@Test
	public void missingFilesStartTheDownloadWhoseRefusalReachesTheEngine()
	{
		// Robolectric runs and binds no service by itself: the test plays that part of the host.
		ServiceController<FileDownloaderService> service = Robolectric.buildService(FileDownloaderService.class).create();
		// Binding to the downloader's component now yields the created service's binder, so the
		// activity's bind reaches it.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, FileDownloaderService.class), service.get().onBind(null));
		ActivityController<PhoenixActivity> controller = Robolectric.buildActivity(PhoenixActivity.class).setup();
		// Runs the start command with the intent the activity sent. Once the main looper idles,
		// the download state reads STATE_FAILED_UNLICENSED.
		service.withIntent(nextStartedService()).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, OBBFileDownloader.getInstance().getOBBDownloadState());
		
		controller.get().onSurfaceChanged(null, 800, 480);
		controller.get().onDrawFrame(null);
		// The first frame after the surface change sends the engine a download report of that
		// failed state as its last call.
		assertEquals("download 15 0 1", Engine.calls.get(Engine.calls.size() - 1));
		
		// The stub lets go of the service on stop and takes it again on resume.
		controller.pause().stop();
		assertEquals(0, shadowOf(mApp).getBoundServiceConnections().size());
		controller.restart().resume();
		assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
	}
	
	@Test
	public void presentFilesStartNothingAndAreRegisteredOnCompletion() throws Exception
	{
		new File(mObbDir).mkdirs();
		String main = mObbDir + "main.3." + mApp.getPackageName() + ".obb";
		String patch = mObbDir + "patch.2." + mApp.getPackageName() + ".obb";
		new File(main).createNewFile();
		new File(patch).createNewFile();
		// The surface change is needed for the core pack registration that the completion below
		// repeats.
		Robolectric.buildActivity(PhoenixActivity.class).setup().get().onSurfaceChanged(null, 800, 480);
		assertNull(shadowOf(mApp).getNextStartedService());
		assertFalse(OBBFileDownloader.getInstance().isOBBDownloadInProgress());
		
		Engine.calls.clear();
		OBBFileDownloader.getInstance().onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		// Completion drops every pack file, then registers patch before main and the core pack
		// last.
		assertEquals(Arrays.asList("unregister", "register " + patch, "register " + main, "register packres-android_core.png"), Engine.calls);
	}
	
	@Test
	public void theAlarmStartsTheServiceAgain()
	{
		// AlarmReceiver's broadcast is delivered once the main looper idles and must start the
		// downloader service.
		mApp.sendBroadcast(new Intent(mApp, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		nextStartedService();
	}
}
