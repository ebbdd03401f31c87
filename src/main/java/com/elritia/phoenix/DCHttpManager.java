/*
 * Keeps running HTTP connections by ID so native code can start, poll and cancel them. request
 * hands out sequential IDs from 0 and starts each connection's thread at once. Each call to pump
 * reports every finished connection to native code and then drops it, so each result is reported
 * once.
 */
package com.elritia.phoenix;

import android.util.SparseArray;

import java.util.ArrayList;

public class DCHttpManager
{
	private SparseArray<DCHttpConnection> mConnections;
	private ArrayList<Integer> mRemoveList;
	private int mCumulativeID;
	
	public DCHttpManager()
	{
		this.mConnections = new SparseArray<DCHttpConnection>();
		this.mRemoveList = new ArrayList<Integer>();
		this.mCumulativeID = 0;
		nativeInit();
	}
	
	public void pump()
	{
		// Finished entries are gathered and removed after the loop, since removing inside it would
		// shift the indices that keyAt walks.
		int size = this.mConnections.size();
		for (int i = 0; i < size; i++)
		{
			int key = this.mConnections.keyAt(i);
			DCHttpConnection connection = this.mConnections.get(key);
			if (connection != null)
			{
				switch (connection.getState())
				{
					case CONNECTION_FINISHED_SUCCESS:
						// The data is passed before clear releases it.
						nativeOnConnectionComplete(key, connection.getReceivedData(), connection.getReceivedDataLength());
						connection.clear();
						this.mRemoveList.add(key);
						break;
					case CONNECTION_ERROR:
					case CONNECTION_FINISHED_FAILED:
						nativeOnConnectionFailed(key);
						this.mRemoveList.add(key);
						break;
					default:
						break;
				}
			}
		}
		if (!mRemoveList.isEmpty())
		{
			for (Integer id : mRemoveList)
			{
				this.mConnections.remove(id);
			}
			this.mRemoveList.clear();
		}
	}
	
	// Native functions.
	private native void nativeInit();
	private native void nativeOnConnectionComplete(int connectionID, byte[] receivedData, int receivedDataLength);
	private native void nativeOnConnectionFailed(int connectionID);
	
	// Public functions.
	public int request(String url, int method, byte[] headers, byte[] data)
	{
		int id = this.getNewID();
		DCHttpConnection connection = new DCHttpConnection(id, url, method, headers, data);
		connection.start();
		this.mConnections.put(id, connection);
		return id;
	}
	
	/**
	 * A cancelled request leaves the map at once, so pump never reports it and status then returns
	 * -1.
	 */
	public void cancel(int requestID)
	{
		DCHttpConnection connection = this.mConnections.get(requestID);
		if (connection != null)
		{
			connection.stop();
			this.mConnections.remove(requestID);
		}
	}
	
	public int status(int requestID)
	{
		// Unknown or already reported IDs give CONNECTION_ERROR's -1.
		int result = DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR.getValue();
		DCHttpConnection connection = this.mConnections.get(requestID);
		if (connection != null)
		{
			result = connection.getState().getValue();
		}
		return result;
	}
	
	// Private functions.
	private int getNewID()
	{
		// Post-increment makes the first ID 0, and IDs are not reused.
		int id = this.mCumulativeID;
		this.mCumulativeID++;
		return id;
	}
}
