/*
 * Runs one HTTP request on its own thread and holds the outcome for polling. The caller builds it,
 * calls start, and then reads getState until it leaves CONNECTION_IN_PROGRESS. Only
 * CONNECTION_FINISHED_SUCCESS exposes the body through getReceivedData and getReceivedDataLength.
 * The worker writes the volatile mState after the body and its length, so a reader that sees
 * success also sees the data. stop disconnects the live connection from another thread.
 */
package com.elritia.phoenix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable
{
	/**
	 * Applied to both connecting and each read, so a stalled server fails the request after 30
	 * seconds.
	 */
	private final static int TIMEOUT_MS = 30000;
	/**
	 * Initial body buffer size and the step it grows by.
	 */
	private final static int READ_CHUNK_LENGTH = 4096;
	
	/**
	 * These numeric values are what DCHttpManager.status hands out; -1 is also its answer for
	 * unknown IDs.
	 */
	public enum CONNECTION_STATE
	{
		CONNECTION_ERROR (-1),
		CONNECTION_IN_PROGRESS (0),
		CONNECTION_FINISHED_FAILED (1),
		CONNECTION_FINISHED_SUCCESS (2);
		
		private final int mID;
		CONNECTION_STATE(int id)
		{
			this.mID = id;
		}
		public int getValue()
		{
			return mID;
		}
	}
	
	/**
	 * Picked by position from the constructor's int: 0 NONE, 1 POST, 2 GET, 3 PUT; any other index
	 * throws ArrayIndexOutOfBoundsException in the constructor.
	 */
	private enum HTTP_METHODS
	{
		METHOD_NONE ("NONE"),
		METHOD_POST ("POST"),
		METHOD_GET ("GET"),
		METHOD_PUT ("PUT");
		
		private final String mMethod;
		HTTP_METHODS(String methodString)
		{
			this.mMethod = methodString;
		}
		public String getValue()
		{
			return mMethod;
		}
	}
	
	private final int mID;
	private final String mURL;
	private final HTTP_METHODS mMethod;
	private final byte[] mHeaders;
	private final byte[] mData;
	/**
	 * The buffer can be longer than the body; only the first mReceivedDataLength bytes are valid.
	 */
	private byte[] mReceivedData;
	private int mReceivedDataLength;
	private volatile CONNECTION_STATE mState = CONNECTION_STATE.CONNECTION_IN_PROGRESS;
	private Thread mThread;
	private volatile HttpURLConnection mConnection;
	
	public DCHttpConnection(int pID, String pURL, int pMethod, byte[] pHeaders, byte[] pData)
	{
		this.mID = pID;
		this.mURL = pURL;
		this.mMethod = HTTP_METHODS.values()[pMethod];
		this.mHeaders = pHeaders;
		this.mData = pData;
		this.mReceivedData = null;
		this.mReceivedDataLength = 0;
		// The thread runs only when start is called, and Thread.start throws if called twice.
		this.mThread = new Thread(this);
	}
	
	public int getID()
	{
		return this.mID;
	}
	
	public CONNECTION_STATE getState()
	{
		return this.mState;
	}
	
	public byte[] getReceivedData()
	{
		byte[] result = null;
		switch (this.mState)
		{
			case CONNECTION_FINISHED_SUCCESS:
				result = this.mReceivedData;
				break;
			case CONNECTION_ERROR:
			case CONNECTION_FINISHED_FAILED:
			case CONNECTION_IN_PROGRESS:
			default:
				break;
		}
		return result;
	}
	
	public int getReceivedDataLength()
	{
		int result = 0;
		switch (this.mState)
		{
			case CONNECTION_FINISHED_SUCCESS:
				result = this.mReceivedDataLength;
				break;
			case CONNECTION_ERROR:
			case CONNECTION_FINISHED_FAILED:
			case CONNECTION_IN_PROGRESS:
			default:
				break;
		}
		return result;
	}
	
	/**
	 * Drops the body and the thread reference once the data has been passed on; mState keeps its
	 * value.
	 */
	public void clear()
	{
		this.mReceivedData = null;
		this.mReceivedDataLength = 0;
		this.mThread = null;
	}
	
	public void start()
	{
		mThread.start();
	}
	
	public void stop()
	{
		// Closing the connection makes the worker's waiting call fail, which ends its thread.
		if(mConnection != null)
			mConnection.disconnect();
	}
	
	@Override
	public void run()
	{
		HttpURLConnection connectionHttp = null;
		OutputStream connectionOutput = null;
		InputStream connectionInput = null;
		try
		{
			URL url = new URL(this.mURL);
	
			mConnection = connectionHttp = (HttpURLConnection)url.openConnection();
			connectionHttp.setConnectTimeout(TIMEOUT_MS);
			connectionHttp.setReadTimeout(TIMEOUT_MS);
			connectionHttp.setDoInput(true);
			connectionHttp.setDoOutput(mData != null);
			connectionHttp.setUseCaches (false);
			connectionHttp.setRequestMethod(mMethod.getValue());
			if(mHeaders != null)
			{
				// Each "Key: value" line becomes a request header, with spaces or tabs after the
				// first colon skipped; e.g. "Accept:  text/plain" adds Accept = text/plain, and
				// text with no colon is ignored.
				Pattern pattern = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
				// Bytes are decoded with the platform's default charset.
				String headers = new String(mHeaders);
				Matcher matcher = pattern.matcher(headers);
	
				while(matcher.find())
				{
					String key = matcher.group(1);
					String value = matcher.group(2);
					connectionHttp.addRequestProperty(key, value);
				}
			}
			if(mData != null)
			{
				connectionHttp.addRequestProperty("Content-Length", ""+mData.length);
				connectionOutput = connectionHttp.getOutputStream();
				connectionOutput.write(mData);
				connectionOutput.flush();
			}
			
			// -1 stands for no response code and falls into the failure branch like any code other
			// than 200.
			int responseCode = -1;
			try
			{
				responseCode = connectionHttp.getResponseCode();
			}
			catch(Exception e)
			{
			}
			// Only 200 counts as success; other 2xx codes such as 204 end as
			// CONNECTION_FINISHED_FAILED.
			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				connectionInput = connectionHttp.getInputStream();
				int bytesRead = 0;
				int offset = 0;
				int bytesLeft = READ_CHUNK_LENGTH;
				this.mReceivedData = new byte[bytesLeft];
				
				// Reads to end of stream, growing the buffer a chunk at a time; e.g. a 5000-byte
				// body fills 4096 bytes, grows to 8192, reads 904 more, then read returns -1 and
				// the length becomes 5000.
				do
				{
					bytesRead = connectionInput.read(this.mReceivedData, offset, bytesLeft);
					if(bytesRead < 0)
						break;
					offset += bytesRead;
					bytesLeft -= bytesRead;
					// Buffer full: grow it by another chunk, keeping what was read so far.
					if(bytesLeft <= 0)
					{
						bytesLeft = READ_CHUNK_LENGTH;
						byte[] oldData = this.mReceivedData;
						this.mReceivedData = new byte[offset + bytesLeft];
						System.arraycopy(oldData, 0, this.mReceivedData, 0, offset);
					}
				}
				while(true);
				this.mReceivedDataLength = offset;
				connectionInput.close();
				connectionInput = null;
				// Set after the body and length, so pollers never see success with partial data.
				this.mState = CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS;
			}
			else
			{
				this.mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
			}
		}
		catch(Exception e)
		{
			// Any exception, including one caused by stop's disconnect, ends as
			// CONNECTION_FINISHED_FAILED.
			this.mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
		}
		finally
		{
			try
			{
				if(connectionOutput != null)
					connectionOutput.close();
			}
			catch(Exception e){}
			
			try
			{
				if(connectionInput != null)
					connectionInput.close();
			}
			catch(Exception e){}
			
			// Runs on every path, success or failure.
			if(connectionHttp != null)
				connectionHttp.disconnect();
		}
	}
}
