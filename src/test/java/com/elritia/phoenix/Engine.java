/*
 * Robolectric shadows stand in for the native methods of the DC* and DTSocialScores classes, so
 * tests run without the library. Each shadow writes one space-joined line through record. reset
 * and restart clear the static state that would outlive a test: the recorded calls, every static
 * Map in GamesClient, and the sInstance fields of DCCore and OBBFileDownloader. metadata returns
 * the package's mutable manifest metadata, which a test fills before building the activity.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.google.android.gms.games.GamesClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The tests' view of the native engine: each shadow records the native call it sees, with its
// arguments, as one line in Engine.calls. Listed in robolectric.properties.
public class Engine
{
	/**
	 * record appends under this list's lock, so calls from several threads do not corrupt it.
	 */
	public static final List<String> calls = new ArrayList<String>();
	
	// The scores module, as the engine is handed it when the module is created.
	public static DTSocialScores scores = null;
	
	/**
	 * Parts are joined by single spaces, and an Object[] part prints with Arrays.toString. For
	 * example, record("table", 3, new String[]{"a","b"}) gives "table 3 [a, b]".
	 */
	static void record(Object... parts)
	{
		StringBuilder line = new StringBuilder();
		for (Object part : parts)
			line.append(line.length() == 0 ? "" : " ").append(part instanceof Object[] ? Arrays.toString((Object[])part) : part);
		synchronized (calls)
		{
			calls.add(line.toString());
		}
	}
	
	// Forgets the calls, the game service's state and the last program run.
	public static void reset() throws Exception
	{
		calls.clear();
		// Each declared field is read as a static; any field holding a Map is emptied.
		for (Field field : GamesClient.class.getDeclaredFields())
		{
			field.setAccessible(true);
			if (field.get(null) instanceof Map)
				((Map<?, ?>)field.get(null)).clear();
		}
		restart();
	}
	
	// Forgets the singletons of the last program run, as a new process would.
	public static void restart() throws Exception
	{
		scores = null;
		for (Class<?> type : new Class<?>[] { DCCore.class, OBBFileDownloader.class })
		{
			// Nulls the private static sInstance by reflection, so the next activity creates fresh
			// singletons.
			Field field = type.getDeclaredField("sInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}
	
	// The application's manifest metadata, for a test to fill before the activity starts.
	public static Bundle metadata()
	{
		Context app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// Created on first use, so repeated calls in one test add to the same Bundle.
		if (info.metaData == null)
			info.metaData = new Bundle();
		return info.metaData;
	}
	
	@Implements(DCCore.class)
	public static class Core
	{
		@Implementation protected void nativeStart(int width, int height) { record("start", width, height); }
		@Implementation protected void nativeRestart(int width, int height) { record("restart", width, height); }
		@Implementation protected void nativePause() { record("pause"); }
		@Implementation protected void nativeResume() { record("resume"); }
		@Implementation protected void nativeBackPressed() { record("back"); }
		@Implementation protected void nativeUpdate() { record("update"); }
		@Implementation protected void nativeUpdateDownload(int phase, long progress, long total, float speed, long timeRemaining)
		{
			// speed and timeRemaining are dropped, so a line reads "download phase progress
			// total".
			record("download", phase, progress, total);
		}
	}
	
	@Implements(DCApp.class)
	public static class App
	{
		@Implementation protected void nativeInit(String name, String version, String first, String id) { record("app", name, version, first, id); }
	}
	
	@Implements(DCFile.class)
	public static class Files
	{
		@Implementation protected void nativeSetStoragePath(String path) { record("storage", path); }
		@Implementation protected void nativeRegisterPackFile(String filename) { record("register", filename); }
		@Implementation protected void nativeUnregisterPackFiles() { record("unregister"); }
	}
	
	@Implements(DCHttpManager.class)
	public static class Http
	{
		/**
		 * Only the first length bytes of data are decoded into the line.
		 */
		@Implementation protected void nativeOnConnectionComplete(int id, byte[] data, int length) { record("complete", id, new String(data, 0, length)); }
		@Implementation protected void nativeOnConnectionFailed(int id) { record("failed", id); }
	}
	
	@Implements(DCInput.class)
	public static class Input
	{
		// The first touch's coordinates, then "pointer:phase" for each.
		@Implementation protected void nativeUpdateTouches(DCInput.Touch[] touches, int count)
		{
			// Locale.ROOT keeps the decimal sign a dot whatever the host locale is.
			StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%.2f,%.2f", touches[0].mX, touches[0].mY));
			for (int i = 0; i < count; i++)
				line.append(" ").append(touches[i].mPointerID).append(":").append(touches[i].mPhase);
			record("touches", line);
		}
		@Implementation protected void nativeUpdateAccelerometer(float x, float y, float z) { record("accel", String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z)); }
		@Implementation protected void nativeResetTouches() { record("resetTouches"); }
	}
	
	@Implements(DCPlatform.class)
	public static class Platform
	{
		@Implementation protected void nativeInit(String name, String machine, String id, String version) { record("device", name, machine, id, version); }
	}
	
	@Implements(DCAudio.class)
	public static class Audio
	{
		@Implementation protected void nativeInit() { record("audioInit"); }
		@Implementation protected void nativeUserMusicState(boolean playing) { record("music", playing); }
	}
	
	@Implements(DTSocialScores.class)
	public static class Scores
	{
		@RealObject private DTSocialScores mReal;
		
		/**
		 * Records nothing; it hands the real DTSocialScores to the static scores field so tests
		 * can drive it.
		 */
		@Implementation protected void nativeInit() { scores = mReal; }
		@Implementation protected void nativeLeaderboardTableCallback(int requestId, String[] names, long[] ranks, long[] scores)
		{
			record("table", requestId, names, Arrays.toString(ranks), Arrays.toString(scores));
		}
	}
}
