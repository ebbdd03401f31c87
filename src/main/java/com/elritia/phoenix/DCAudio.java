/*
 * Tells native code through nativeUserMusicState whether other music holds the output. It passes
 * true when music is already active on resume or focus is lost for good, and false once this app
 * has requested focus. The constructor runs one pause/resume cycle so the native side gets a
 * starting state right away.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class DCAudio implements AudioManager.OnAudioFocusChangeListener
{
	private AudioManager mAudioManager;
	
	public DCAudio()
	{
		nativeInit();
		mAudioManager = (AudioManager)DCCore.getInstance().getApplication().getSystemService(Context.AUDIO_SERVICE);
		pause(null);
		resume(null);
	}
	
	// Native functions.
	private native void nativeInit();
	private native void nativeUserMusicState(boolean status);
	
	public void onAudioFocusChange(int focusChange)
	{
		switch(focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			   
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				break;
			   
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				break;
			   
			// Only a permanent loss is reported; gains and transient losses change nothing.
			case AudioManager.AUDIOFOCUS_LOSS:
				nativeUserMusicState(true);
				break;
			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;
			   
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break;
		}
	}
	
	public void pause(Activity activity)
	{
		mAudioManager.abandonAudioFocus(this);
	}
	
	public void resume(Activity activity)
	{
		// isMusicActive covers music from any app, so focus is requested only when nothing is
		// already playing.
		boolean isIPodMusicPlaying = mAudioManager.isMusicActive();
		if (isIPodMusicPlaying == false)
		{
			mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			nativeUserMusicState(false);
		}
		else
		{
			nativeUserMusicState(true);
		}
	}
}
