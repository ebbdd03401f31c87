/*
 * Starts the real activity under Robolectric, fires the first surface change, then drives each
 * module that DCCore built and checks the engine calls recorded by the Engine shadows, filtered
 * through calls. The HTTP tests use a loopback HttpServer whose handler notes every request in
 * seen and can hold /slow on the release latch. tearDown opens the latch and stops the server, so
 * no handler thread stays blocked. Sensors, display rotation, audio, connectivity and build values
 * come from Robolectric shadows, set before or after start.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

// App info, files, HTTP, touches, accelerometer, platform, reachability and audio through the modules the
// start builds, then the branches they rest on.
@RunWith(RobolectricTestRunner.class)
public class PlatformModulesTest
{
	/**
	 * CORE_PACK is the register line for the core pack file, which every start sends.
	 */
	private static final String PACKAGE = "com.elritia.phoenix", CORE_PACK = "register packres-android_core.png";
	
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PhoenixActivity> controller;
	private PhoenixActivity activity;
	private DCCore core;
	private HttpServer server;
	private String base;
	/**
	 * A Vector, because the server's handler thread adds to it while the test thread reads it.
	 */
	private final List<String> seen = new Vector<String>();
	/**
	 * Stays closed so that /slow blocks; a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	
	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
	}
	
	@After
	public void tearDown()
	{
		release.countDown();
		if (server != null)
			server.stop(0);
	}
	
	// The start as the program runs it: the activity, then the GL thread's first surface change.
	private void start()
	{
		controller = Robolectric.buildActivity(PhoenixActivity.class).setup();
		activity = controller.get();
		activity.onSurfaceChanged(null, 800, 480);
		core = DCCore.getInstance();
	}
	
	// The engine calls named, joined by "; ".
	private static String calls(String... words)
	{
		List<String> found = new ArrayList<String>();
		for (String call : Engine.calls)
			for (String word : words)
				if ((call + " ").startsWith(word + " "))
					found.add(call);
		return String.join("; ", found);
	}
	
	@Test
	public void appInfoReachesTheEngine()
	{
		start();
		// With no FirstVersion stored, the current version is used as the first one and saved
		// under that key.
		assertEquals("app Phoenix 1.0 1.0 " + PACKAGE, calls("app"));
		assertEquals("1.0", core.getSharedPreferences().getString("FirstVersion", null));
	}
	
	@Test
	public void saveFolderAndPackFiles()
	{
		start();
		String save = app.getApplicationInfo().dataDir + "/save";
		assertTrue(new File(save).isDirectory());
		assertEquals("storage " + save, calls("storage"));
		assertEquals(CORE_PACK, calls("register"));
	}
	
	@Test
	public void httpGet() throws Exception
	{
		DCHttpManager http = startWithServer();
		int id = http.request(base + "/big", 2, null, null);
		finish(http, id);
		// Method 2 sends a GET with no headers and no body, so seen shows null for both headers
		// and an empty body.
		assertEquals("[GET /big null null ]", seen.toString());
		assertEquals("complete " + id + " " + "x".repeat(5000), calls("complete"));
		// Once pump has delivered the result, the ID reads -1, the same as an unknown ID.
		assertEquals(-1, http.status(id));
	}
	
	@Test
	public void touchesAreHandedOverOnUpdate()
	{
		start();
		activity.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 600, 120, 0));
		// The touch is held until a frame hands it over.
		assertEquals("", calls("touches"));
		for (int frame = 0; frame < 3; frame++)
			activity.onDrawFrame(null);
		// On 800x480, x = (600-400)/400 = 0.50 and y = (120-240)/240 = -0.50. Three frames still
		// give a single line, because a touch is sent once.
		assertEquals("touches 0.50,-0.50 0:1", calls("touches"));
	}
	
	@Test
	public void accelerometerFollowsRotation()
	{
		Sensor gravity = sensor(Sensor.TYPE_GRAVITY);
		start();
		core.getDCInput().setupAccelerometer(0);
		for (int rotation = 0; rotation < 4; rotation++)
		{
			rotate(rotation, 800, 480);
			sense(gravity);
		}
		// Gravity (1,2,3) is turned by the display rotation. Rotation 0 gives (-y, x, z) = (-2, 1,
		// 3), rotation 1 gives (-x, -y), rotation 2 gives (y, -x) and rotation 3 leaves (x, y).
		assertEquals("accel -2.00 1.00 3.00; accel -1.00 -2.00 3.00; accel 2.00 -1.00 3.00; accel 1.00 2.00 3.00", calls("accel"));
	}
	
	@Test
	public void platformURLOpensInTheBrowser()
	{
		start();
		core.getDCPlatform().gotoURL("example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}
	
	@Test
	public void reachability()
	{
		start();
		assertTrue(core.getDCReachability().isReachable());
		// With no active network, isReachable turns false.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(core.getDCReachability().isReachable());
	}
	
	@Test
	public void audioFocus()
	{
		start();
		ShadowAudioManager.AudioFocusRequest request = audio().getLastAudioFocusRequest();
		assertSame(core.getDCAudio(), request.listener);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		// After the start's audioInit, a transient loss reports music false and a full loss
		// reports music true.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("audioInit; music false; music true", calls("audioInit", "music"));
	}
	
	@Test
	public void appFirstVersionIsKept()
	{
		app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("FirstVersion", "0.9").commit();
		start();
		assertEquals("app Phoenix 1.0 0.9 " + PACKAGE, calls("app"));
	}
	
	// HTTP against a loopback server that notes "METHOD path X-Team X-Level body", answers
	// /fail with 404, /big with 5000 bytes, holds /slow until released and echoes the rest.
	private DCHttpManager startWithServer() throws Exception
	{
		// Port 0 lets the system choose a free port; base uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes());
			Headers headers = exchange.getRequestHeaders();
			seen.add(exchange.getRequestMethod() + " " + path + " " + headers.getFirst("X-Team") + " " + headers.getFirst("X-Level") + " " + body);
			try
			{
				// A wait of 0 seconds returns at once; only /slow waits, up to 5 s, for release.
				release.await(path.equals("/slow") ? 5 : 0, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			byte[] reply = (path.equals("/big") ? "x".repeat(5000) : "got " + body).getBytes();
			exchange.sendResponseHeaders(path.equals("/fail") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		start();
		return core.getDCHttpManager();
	}
	
	// Waits, 5 s at most, for the request to leave CONNECTION_IN_PROGRESS, then pumps.
	private static void finish(DCHttpManager http, int id) throws InterruptedException
	{
		// Status 0 means still in progress. pump then hands finished results to the engine on this
		// thread.
		for (int i = 0; i < 500 && http.status(id) == 0; i++)
			Thread.sleep(10);
		http.pump();
	}
	
	@Test
	public void httpPostSendsHeaderLinesAndBody() throws Exception
	{
		DCHttpManager http = startWithServer();
		// Header lines may end in CRLF or LF and may lack the space after the colon; the server
		// still sees red and 7.
		int id = http.request(base + "/post", 1, "X-Team: red\r\nX-Level:7\n".getBytes(), "hello".getBytes());
		finish(http, id);
		assertEquals("[POST /post red 7 hello]", seen.toString());
		assertEquals("complete " + id + " got hello", calls("complete"));
	}
	
	@Test
	public void httpFailingStatusCancelAndUnknownID() throws Exception
	{
		DCHttpManager http = startWithServer();
		int failing = http.request(base + "/fail", 2, null, null);
		finish(http, failing);
		int slow = http.request(base + "/slow", 2, null, null);
		// Waits until the server has logged /slow, so that the request is held and still at status
		// 0.
		for (int i = 0; i < 500 && seen.size() < 2; i++)
			Thread.sleep(10);
		assertEquals(0, http.status(slow));
		http.cancel(slow);
		// The cancelled request's worker ends without waiting for the server.
		for (int i = 0; i < 200 && workerRunning(); i++)
			Thread.sleep(10);
		assertFalse(workerRunning());
		// Cancelling an ID that does not exist must pass without error.
		http.cancel(99);
		assertEquals(-1, http.status(slow));
		assertEquals(-1, http.status(99));
		release.countDown();
		http.pump();
		// Only the 404 request is reported, as failed. The cancelled slow request produces neither
		// failed nor complete.
		assertEquals("failed " + failing, calls("failed", "complete"));
	}
	
	private static boolean workerRunning()
	{
		// A worker is any live thread with a DCHttpConnection frame on its stack.
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(DCHttpConnection.class.getName())));
	}
	
	@Test
	public void touchPhasesAndPointerIDs()
	{
		start();
		// Puts pointer index 1 in the action's index bits, so the pointer actions name the second
		// pointer, ID 5.
		int second = 1 << ACTION_POINTER_INDEX_SHIFT;
		int[] actions = { ACTION_DOWN, ACTION_POINTER_DOWN | second, ACTION_MOVE, ACTION_POINTER_UP | second, ACTION_UP, ACTION_CANCEL, ACTION_OUTSIDE };
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		for (int action : actions)
			activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[] { 2, 5 }, coords, 0, 1, 1, 0, 0, 0, 0));
		activity.onDrawFrame(null);
		// The coordinates 0,0 map to -1.00,-1.00. DOWN gives 2:1, POINTER_DOWN 5:1, MOVE 2:2 and
		// 5:2, POINTER_UP 5:4, UP 2:4, CANCEL 2:5 and OUTSIDE 2:0.
		assertEquals("touches -1.00,-1.00 2:1 5:1 2:2 5:2 5:4 2:4 2:5 2:0", calls("touches"));
	}
	
	@Test
	public void touchesAreCappedAt64AndReset()
	{
		start();
		for (int i = 0; i < 70; i++)
			activity.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_MOVE, 400, 240, 0));
		activity.onDrawFrame(null);
		activity.onTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, 400, 240, 0));
		core.getDCInput().resetTouches();
		activity.onDrawFrame(null);
		// The centre, 400,240, maps to 0.00,0.00. Seventy moves in one frame keep only 64. The UP
		// queued before resetTouches never reaches a frame's touches line.
		assertEquals("touches 0.00,0.00" + " 0:2".repeat(64) + "; resetTouches", calls("touches", "resetTouches"));
	}
	
	private ShadowSensorManager sensors()
	{
		return shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE));
	}
	
	private Sensor sensor(int type)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors().addSensor(sensor);
		return sensor;
	}
	
	private void sense(Sensor sensor)
	{
		// Every sensor event carries the values (1,2,3).
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).build());
	}
	
	private void rotate(int rotation, int width, int height)
	{
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		activity.onSurfaceChanged(null, width, height);
	}
	
	@Test
	public void accelerometerFiltersTheRawSensor()
	{
		Sensor raw = sensor(Sensor.TYPE_ACCELEROMETER);
		start();
		core.getDCInput().setupAccelerometer(0);
		sense(raw);
		sense(raw);
		// The raw accelerometer moves each value 20% toward the rotated reading (-2,1,3): -2*0.2 =
		// -0.40, then -0.40*0.8 + -2*0.2 = -0.72.
		assertEquals("accel -0.40 0.20 0.60; accel -0.72 0.36 1.08", calls("accel"));
	}
	
	@Test
	public void accelerometerPauseResumeAndClose()
	{
		sensor(Sensor.TYPE_GRAVITY);
		start();
		core.getDCInput().setupAccelerometer(0);
		controller.pause();
		// Pausing removes the listener and resuming adds it back; after closeAccelerometer, a
		// resume adds nothing.
		assertEquals(0, sensors().getListeners().size());
		controller.resume();
		assertEquals(1, sensors().getListeners().size());
		core.getDCInput().closeAccelerometer();
		assertEquals(0, sensors().getListeners().size());
		controller.pause().resume();
		assertEquals(0, sensors().getListeners().size());
	}
	
	@Test
	public void platformOrientationPerRotation()
	{
		start();
		String orientations = "";
		for (int rotation = 0; rotation < 4; rotation++)
		{
			rotate(rotation, 800, 480);
			orientations += core.getDCPlatform().getOrientation();
			rotate(rotation, 480, 800);
			orientations += core.getDCPlatform().getOrientation();
		}
		// Two digits per rotation, landscape size first and then portrait: 2 and 0 for rotation 0,
		// 3 and 1 for rotations 1 and 2, 2 and 0 for rotation 3.
		assertEquals("20313120", orientations);
	}
	
	@Test
	public void platformDeviceInfoOnce()
	{
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone X");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id42");
		start();
		// The third field is the manufacturer and model joined with their spaces removed.
		assertEquals("device Acme Phone X AcmePhoneX id42 " + Build.VERSION.RELEASE, calls("device"));
	}
	
	private ShadowAudioManager audio()
	{
		return shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE));
	}
	
	@Test
	public void audioReportsOtherMusic()
	{
		audio().setIsMusicActive(true);
		start();
		// When other music is already playing at start, no audio focus is requested and the engine
		// hears music true.
		assertNull(audio().getLastAudioFocusRequest());
		assertEquals("audioInit; music true", calls("audioInit", "music"));
	}
}
