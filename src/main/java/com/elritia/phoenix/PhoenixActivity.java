/*
 * Loads the native library, then creates the DCCore singleton with its early modules and the OBB
 * downloader before the GL view exists. After that it forwards every lifecycle, input and
 * activity-result callback to those singletons. The GL view renders on its own thread, which
 * delivers surface changes and frames to DCCore. Each lifecycle method runs super first; onResume
 * and onPause resume or pause the GL view before the core.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The launcher activity: loads the engine and joins the modules to the Android lifecycle.
public class PhoenixActivity extends Activity implements GLSurfaceView.Renderer
{
	private static final String ENGINE_LIBRARY_NAME = "phoenix";
	
	private GLSurfaceView mGLView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loaded before any module is built, so that later native calls find the library.
		System.loadLibrary(ENGINE_LIBRARY_NAME);
		((PhoenixApplication)getApplication()).setActivity(this);
		// Every later callback reads the core through getInstance, so it must exist before
		// onStart.
		DCCore.createInstance(this).buildEarlyModules();
		OBBFileDownloader.createInstance(this);
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(this);
		setContentView(mGLView);
	}
	
	// Renderer functions, called on the GL thread.
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		DCCore.getInstance().surfaceChanged(gl, width, height);
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		DCCore.getInstance().update();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches before the first surface change have no input module to go to.
		DCInput input = DCCore.getInstance().getDCInput();
		if (input == null)
			return super.onTouchEvent(event);
		input.processTouchEvent(event);
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// super is not called, so the back key never finishes the activity by default; only the
		// core acts on it.
		DCCore.getInstance().backPressed();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		DCCore.getInstance().start(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		DCCore.getInstance().stop(this);
		// The downloader is stopped with the activity and resumed in onResume, so its service
		// binding follows the activity.
		OBBFileDownloader.getInstance().stop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
		DCCore.getInstance().resume(this);
		OBBFileDownloader.getInstance().resume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mGLView.onPause();
		DCCore.getInstance().pause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DCCore.getInstance().destroy(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		DCCore.getInstance().activityResult(requestCode, resultCode, data);
	}
}
