package com.elritia.phoenix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// The tests' view of the native engine: each shadow records the native call it sees, with its
// arguments, as one line in Engine.calls. Listed in robolectric.properties.
public class Engine
{
	public static final List<String> calls = new ArrayList<String>();
	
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
	
	// Forgets the calls and the singletons of the last test's program.
	public static void reset() throws Exception
	{
		calls.clear();
		for (Class<?> type : new Class<?>[] { DCCore.class, OBBFileDownloader.class })
		{
			Field field = type.getDeclaredField("sInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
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
		@Implementation protected void nativeRegisterPackFile(String name) { record("pack", name); }
	}
	
	@Implements(DCHttpManager.class)
	public static class Http
	{
		@Implementation protected void nativeOnConnectionComplete(int id, byte[] data, int length) { record("complete", id, new String(data, 0, length)); }
		@Implementation protected void nativeOnConnectionFailed(int id) { record("failed", id); }
	}
	
	@Implements(DCInput.class)
	public static class Input
	{
		// The first touch's coordinates, then "pointer:phase" for each.
		@Implementation protected void nativeUpdateTouches(DCInput.Touch[] touches, int count)
		{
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
}
