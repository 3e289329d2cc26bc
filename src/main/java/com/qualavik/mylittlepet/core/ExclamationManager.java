/*
 * Keeps a lazily created singleton with no-op hooks. getActiveExclamations returns an empty array.
 * logout drops the instance, so the next getInstance call builds a fresh one.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.data.ExclamationData;

public class ExclamationManager {
	String snapshotInfo;
	static ExclamationManager instance = null;
	public static ExclamationManager getInstance()
	{
		if (instance == null)
			instance = new ExclamationManager();
		return instance;
	}
	public void init(Context ctx)
	{
	}
	
	public void logout(Context ctx)
	{
		instance = null;
	}
	
	public void saveToFile(Context ctx)
	{
	}
	
	public ExclamationData[] getActiveExclamations()
	{
		return new ExclamationData[0];
	}
	
	public void checkExclamation(long curTime)
	{
		// 동작 안함
	}

	public void resetExclamation(ExclamationData.Kind kind)
	{
		// 동작 안함
	}
	
	public String getSnapshotInfo()
	{
		return snapshotInfo;
	}

	public void test(Intent intent) 
	{
	}
}
