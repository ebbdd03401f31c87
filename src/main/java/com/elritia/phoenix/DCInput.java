package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Bridges Android touch and accelerometer input to the native side. Touches are queued through a
 * pair of buffers between updates, and accelerometer readings are remapped to the screen rotation
 * before being passed on.
 */
public class DCInput
{
    /**
     * Maximum number of touches supported on device.
     */
    public static final int MAXTOUCHES = 8;
    
	/**
	 * Maximum number of touch events stored between game updates.
	 */
	public static final int MAXTOUCHEVENTS = 64;

	/**
	 * Ordinals are sent to native code as the phase value, so the order of these constants must
	 * not change.
	 */
	public enum TouchPhase
	{
		INVALID,
		BEGAN, 			// A finger touched the screen.
		MOVED, 			// A finger moved on the screen.
		STATIONARY,     // A finger is touching the screen but hasn't moved.
		ENDED, 			// A finger was lifted from the screen.
		CANCELLED 		// The system cancelled tracking for the touch.
	}
	
	/**
	 * Touch event.
	 *
	 */
	public class Touch
	{
		public int mPointerID;
		public int mPhase;
		public float mX;
		public float mY;
		public int mTimeStamp;
	}
	
	/**
	 * Touch buffer.
	 *
	 */
	public class TouchBuffer
	{
		public Touch[] mTouches;
		public int mTouchCount;
		
		/**
		 * All MAXTOUCHEVENTS Touch objects are allocated once and reused; reset only rewinds the
		 * count.
		 */
		public TouchBuffer()
		{
			mTouches = new Touch[MAXTOUCHEVENTS];

			// Initialize objects
			for( int i = 0; i < MAXTOUCHEVENTS; ++i )
				mTouches[i] = new Touch();
		}
		
		public void reset()
		{
			mTouchCount = 0;
		}
		
		/**
		 * Events beyond MAXTOUCHEVENTS since the last reset are dropped without notice.
		 */
		public void addTouch( int pointerID, int phase, float x, float y, int timeStamp )
		{
			if( mTouchCount < MAXTOUCHEVENTS )
			{
				mTouches[mTouchCount].mPointerID = pointerID;
				mTouches[mTouchCount].mPhase = phase;
				mTouches[mTouchCount].mX = x;
				mTouches[mTouchCount].mY = y;
				mTouches[mTouchCount].mTimeStamp = timeStamp;
				
				mTouchCount++;
			}
		}
	}
	
	/**
	 * Thread safe double buffer for receiving touch events on the main
	 * thread and sending them to the update/render thread in a thread safe
	 * manner.
	 * 
	 */
	private class TouchSync
	{
		/**
		 * mAccessIndex names the read buffer and (mAccessIndex+1)&1 names the write buffer. With
		 * index 0, buffer 0 is read and buffer 1 is written.
		 */
		private TouchBuffer mBuffers[];
		private int mAccessIndex;
		
		public TouchSync()
		{
			// Create objects
			mBuffers = new TouchBuffer[2];
			
			for( int i = 0; i < 2; ++i )
				mBuffers[i] = new TouchBuffer();

			mAccessIndex = 0;
		}
		
		/**
		 * Reset the write buffer.
		 */
		public void resetBuffer()
		{
			synchronized( this )
			{
				mBuffers[(mAccessIndex+1)&1].reset();
			}
		}
		
		/**
		 * Reset the read buffer and then swap the buffers.
		 */
		public void swapBuffer()
		{
			synchronized( this )
			{
				// The old read buffer is emptied before the flip, so it becomes an empty write
				// buffer while the buffer just filled becomes the read buffer. Index 0 becomes 1
				// and 1 becomes 0.
				mBuffers[mAccessIndex].reset();
				mAccessIndex = (mAccessIndex+1)&1;
			}
		}
		
		/**
		 * Get the read buffer.
		 * @return TouchBuffer The read buffer
		 */
		public TouchBuffer getReadBuffer()
		{
			return mBuffers[mAccessIndex];
		}
		
		/**
		 * Adds the touch event to the write buffer.
		 */
		public void addToWriteBuffer( int pointerID, int phase, float x, float y, int timeStamp )
		{
			synchronized( this )
			{
				mBuffers[(mAccessIndex+1)&1].addTouch( pointerID, phase, x, y, timeStamp );
			}
		}
	}
	
    /**
     * Accelerometer handling modes.
     *
     */
	public enum AccelerometerMode
	{
		/**
		 * setupAccelerometer receives an ordinal of this enum, so the order must match the values
		 * callers pass.
		 */
		GRAVITY,
		USER_ACCELERATION,
		ROLL_PITCH_YAW,
		INVALID
	}
	
	private DCCore mDCCore;
	
    /// The accelerometer sensor manager.
	private SensorManager mSensorManager;
    
    /// The display, used to determine orientation.
	private Display mDisplay;
	
	/// Accelerometer mode.
	private AccelerometerMode mAccelerometerMode;
	
	/// Thread-safe touch buffer.
	private TouchSync mTouchSync;
	
    /// Accelerometer raw data listener.
    private SensorEventListener mAccelerometerListener;
    
    /// Accelerometer filtered data listener.
    private SensorEventListener mAccelerometerFilterListener;
    
    /**
     * Default constructor.
     */
    public DCInput()
	{
    	// Uses the Application context rather than an individual activity
    	PhoenixApplication app = DCCore.getInstance().getApplication();
    	
		// Create the thread safe touch buffer
		mTouchSync = new TouchSync();
		
		// Get the sensor manager.
		mSensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		
		// Set the initial accelerometer mode
		mAccelerometerMode = AccelerometerMode.INVALID;
		
	    // Get the display so we can determine orientation.
	    WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
	    mDisplay = manager.getDefaultDisplay();
		
		// Create accelerometer raw data listener.
		mAccelerometerListener = new SensorEventListener()
		{
			// Stays null until DCCore has a platform; readings that arrive before that are
			// dropped.
			DCPlatform mDCPlatform;
			
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				// Lazy get of DCPlatform
				if( mDCPlatform == null )
				{
					mDCPlatform = DCCore.getInstance().getDCPlatform();
					
					if( mDCPlatform == null )
						return;
				}
				
				// Adjust for relative orientation
				switch( mDCPlatform.getRelativeOrientation() )
				{
				// Maps device axes to screen axes for the current display rotation. At ROTATION_0
				// the sent vector is (-y, x, z) of the device reading.
				case Surface.ROTATION_0:
					nativeUpdateAccelerometer( -event.values[1], event.values[0], event.values[2] );
					break;
				case Surface.ROTATION_90:
					nativeUpdateAccelerometer( -event.values[0], -event.values[1], event.values[2] );
					break;
				case Surface.ROTATION_180:
					nativeUpdateAccelerometer( event.values[1], -event.values[0], event.values[2] );
					break;
				case Surface.ROTATION_270:
					nativeUpdateAccelerometer( event.values[0], event.values[1], event.values[2] );
					break;
				}

			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};
		
		mAccelerometerFilterListener = new SensorEventListener()
		{
			// The gravity estimate starts at zero, so early readings understate it. With a steady
			// 9.81 on one axis the estimate is 1.962 after one event and 3.5316 after two.
			float[] mGravity = { 0.0f, 0.0f, 0.0f };
			
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				// Each event keeps 80% of the previous estimate and adds 20% of the new reading.
				final float kLowPassCoeff = 0.8f;
				
				// Run low pass filter
		        mGravity[0] = kLowPassCoeff * mGravity[0] + (1.0f-kLowPassCoeff) * event.values[0];
		        mGravity[1] = kLowPassCoeff * mGravity[1] + (1.0f-kLowPassCoeff) * event.values[1];
		        mGravity[2] = kLowPassCoeff * mGravity[2] + (1.0f-kLowPassCoeff) * event.values[2];

				// event.values is overwritten in place, so the raw listener receives the gravity
				// or gravity-removed values through the same event. In ROLL_PITCH_YAW mode the
				// filter still updates but nothing is forwarded.
				switch( mAccelerometerMode )
				{
				case GRAVITY:
			        event.values[0] = mGravity[0];
			        event.values[1] = mGravity[1];
			        event.values[2] = mGravity[2];

			        mAccelerometerListener.onSensorChanged( event );
			        break;
				case USER_ACCELERATION:
			        event.values[0] = event.values[0] - mGravity[0];
			        event.values[1] = event.values[1] - mGravity[1];
			        event.values[2] = event.values[2] - mGravity[2];

			        mAccelerometerListener.onSensorChanged( event );
			        break;
				}
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}
		};
		
		// Sets the native interface with input.
		nativeInit();
	}
    
	/**
	 * Called when the activity is paused to close sensors.
	 * 
	 * @param activity The Activity being paused
	 */
	public void pause( Activity activity )
	{
		// The mode is kept, so resume can register the same sensor again.
		if( mAccelerometerMode != AccelerometerMode.INVALID )
		{
			mSensorManager.unregisterListener(mAccelerometerListener);
			mSensorManager.unregisterListener(mAccelerometerFilterListener);
		}
	}
	
	/**
	 * Called when the activity is resumed to restart sensors.
	 * 
	 * @param activity The Activity being resumed
	 */
	public void resume( Activity activity )
	{
		if( mAccelerometerMode != AccelerometerMode.INVALID )
			setupAccelerometer( mAccelerometerMode.ordinal() );
	}
	
    /**
     * Process a touch event.
     */
    public void processTouchEvent( MotionEvent ev )
    {
    	if( mDCCore == null )
    		mDCCore = DCCore.getInstance();
    	
    	// Get screen dimensions
        int width = mDCCore.getScreenWidth();
        int height = mDCCore.getScreenHeight();
    	    	
    	int action = ev.getAction();
    	int phase = (action & MotionEvent.ACTION_MASK);
    	// The index bits are only set for ACTION_POINTER_DOWN and ACTION_POINTER_UP. For other
    	// actions they are zero and the first pointer is read.
    	int touchIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		// Event time in milliseconds since boot, truncated to int. It wraps to negative after
		// about 24.8 days of uptime.
		int timeStamp = (int)ev.getEventTime();
		
		// Convert the touch coordinates to normalized device coordinates
		float x = ((ev.getX( touchIndex ) * 2.0f) / (float)width) - 1.0f;
		float y = ((ev.getY( touchIndex ) * 2.0f) / (float)height) - 1.0f;
		
		int pointerID = ev.getPointerId( touchIndex );
		// Actions not listed below stay INVALID and are still buffered.
		TouchPhase touchPhase = TouchPhase.INVALID;
		
		switch( phase )
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			touchPhase = TouchPhase.BEGAN;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			touchPhase = TouchPhase.ENDED;
			break;
		case MotionEvent.ACTION_MOVE:
			touchPhase = TouchPhase.MOVED;
			break;
		case MotionEvent.ACTION_CANCEL:
			touchPhase = TouchPhase.CANCELLED;
			break;
		}
		
		mTouchSync.addToWriteBuffer( pointerID, touchPhase.ordinal(), x, y, timeStamp );
		
		// A move carries every pointer on screen, so the other pointers are added as well.
		if( phase == MotionEvent.ACTION_MOVE )
		{
			for( int i = 1; i < ev.getPointerCount(); ++i )
				mTouchSync.addToWriteBuffer( ev.getPointerId( i ), touchPhase.ordinal(), ((ev.getX( i ) * 2.0f) / (float)width) - 1.0f, ((ev.getY( i ) * 2.0f) / (float)height) - 1.0f, timeStamp );
		}
    }
    
    public void updateTouches()
    {
    	// Swap first so the events gathered since the last update become the read buffer.
    	mTouchSync.swapBuffer();
    	
    	TouchBuffer touchBuffer = mTouchSync.getReadBuffer();
    	
    	if( touchBuffer.mTouchCount > 0 )
            nativeUpdateTouches( touchBuffer.mTouches, touchBuffer.mTouchCount );
    }
    
    public void resetTouches()
    {
    	// Clears only the pending write buffer; the read buffer is emptied on the next swap.
    	mTouchSync.resetBuffer();
    	nativeResetTouches();
    }
    
    /**
     * Configure and start sensor data polling.
     * @param mode An integer  corresponding to an AccelerometerMode value.
     */
    public void setupAccelerometer( int mode )
    {
    	// An out-of-range mode throws ArrayIndexOutOfBoundsException. INVALID returns below
    	// without registering anything.
    	mAccelerometerMode = AccelerometerMode.values()[mode];
    	Sensor sensor = null;
    	
    	switch( mAccelerometerMode )
    	{
    	case GRAVITY:
    		sensor = mSensorManager.getDefaultSensor( Sensor.TYPE_GRAVITY );
    		break;
    	case USER_ACCELERATION:
    		sensor = mSensorManager.getDefaultSensor( Sensor.TYPE_LINEAR_ACCELERATION );
    		break;
    	case ROLL_PITCH_YAW:
    		sensor = mSensorManager.getDefaultSensor( Sensor.TYPE_ORIENTATION );
    		break;
    	default:
    		return;
    	}

    	// Without the dedicated sensor, raw accelerometer data goes through the low-pass filter
    	// listener instead. If there is no accelerometer either, nothing is registered.
    	if( sensor != null )
    	{
    		mSensorManager.registerListener(mAccelerometerListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    	}
    	else
    	{
    		// Filter the raw accelerometer data
    		sensor = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
    		
    		if( sensor != null )
    			mSensorManager.registerListener(mAccelerometerFilterListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    	}
    }
    
    /**
     * Stops sensor polling.
     */
    public void closeAccelerometer()
    {
    	mSensorManager.unregisterListener(mAccelerometerListener);
    	mSensorManager.unregisterListener(mAccelerometerFilterListener);
    	// With the mode INVALID, pause and resume no longer touch the sensors.
    	mAccelerometerMode = AccelerometerMode.INVALID;
    }
    
    /**
     * Call the native method to hand touch events over to the rest touch manager.
     * @param touches Array of touch events
     * @param count Number of touch events
     */
	private native void nativeUpdateTouches( Touch[] touches, int count );

	/**
	 * Call the native method to give accelerometer value to the rest accelerometer
	 * manager.
	 * @param x Accelerometer along the x-axis
	 * @param y Accelerometer along the y-axis
	 * @param z Accelerometer along the z-axis
	 */
	private native void nativeUpdateAccelerometer( float x, float y, float z );
	
	/**
	 * Resets the touch buffer.
	 */
	private native void nativeResetTouches();

	/**
	 * Native initialization method to grab references required to call
	 * native methods.
	 */
	private native void nativeInit();
}
