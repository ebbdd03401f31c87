// Stand-in for Google Play services (see README.md): the items of one answer.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBuffer<T>
{
	private final List<T> mItems;
	
	protected DataBuffer(List<T> items)
	{
		mItems = new ArrayList<T>(items);
	}
	
	public int getCount()
	{
		return mItems.size();
	}
	
	public T get(int position)
	{
		return mItems.get(position);
	}
	
	public void close()
	{
		mItems.clear();
	}
}
