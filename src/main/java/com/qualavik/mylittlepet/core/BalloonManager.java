/*
 * Provides one lazily created shared instance holding a ten-minute duration constant, four fixed
 * hour marks, a list of InteractiveLog entries and a snapshot string. As written, getSnapshotInfo
 * returns the snapshot field, getCurrentBalloon returns null, getResIndex returns -1 and every
 * other method returns without doing anything.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.data.InteractiveLog;

import java.util.ArrayList;

public class BalloonManager {
	/**
	 * 10 * 60 * 1000 = 600,000 milliseconds, which is ten minutes.
	 */
	public static final long BALLOON_DURATION = 10 * 60 * 1000;
	
	static BalloonManager	instance;
	public static BalloonManager getInstance()
	{
		if(instance == null)
			instance = new BalloonManager();
		return instance;
	}

	final int breakfastHour = 8;
	final int lunchHour = 12;
	final int dinnerHour = 17;
	final int nightHour = 22;

	ArrayList<InteractiveLog> logs = new ArrayList<InteractiveLog>();
	String snapshot;
	
	public void cancelCurrentLog()
	{
	}
	
	public void expireCurrentBalloon(InteractiveLog logToRemove, boolean byTimeout)
	{
	}
	
	public InteractiveLog getCurrentBalloon()
	{
		return null;
	}
	
	public int getResIndex(String balloonName)
	{
		return -1;
	}
	
	public String getSnapshotInfo()
	{
		return snapshot;
	}
	
	public void handleInteractiveSchedule()
	{
	}
	
	public void init(Context context)
	{
	}
	
	public void logout(Context context)
	{
	}
	
	public void reschedule()
	{
	}
	
	public void saveToFile(Context context)
	{
	}
	
	public void test(Intent intent)
	{
	}
}
