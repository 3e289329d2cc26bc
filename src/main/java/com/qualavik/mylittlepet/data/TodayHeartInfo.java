/*
 * Tracks how many hearts of one type a pet has received on the current server day, along with the
 * time of the last count. getTodayHeart checks that time against ServerTime and, on a new day,
 * clears the count and moves the date forward, so it both reads and resets.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppLogger;
import app.util.DateFormatter;

import com.qualavik.mylittlepet.core.ServerTime;

public class TodayHeartInfo implements Parcelable {
	String petUid;
	String heartType;
	int todayCount;
	long heartDate;
	
	public String getPetUid() {
		return petUid;
	}
	
	public String getHeartType() {
		return heartType;
	}
	

	public TodayHeartInfo(String petId, String heartType, int todayCount, long heartDate) {
		this.petUid = petId;
		this.heartType = heartType;
		this.todayCount = todayCount;
		this.heartDate = heartDate;
	}
	
	protected TodayHeartInfo(Parcel in) {
		in.readInt(); // format version
		this.petUid = in.readString();
		this.heartType = in.readString();
		this.todayCount = in.readInt();
		this.heartDate = in.readLong();
	}

	public static final Creator<TodayHeartInfo> CREATOR = new Creator<TodayHeartInfo>() {
		@Override
		public TodayHeartInfo createFromParcel(Parcel in) {
			return new TodayHeartInfo(in);
		}

		@Override
		public TodayHeartInfo[] newArray(int size) {
			return new TodayHeartInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int ver = 1;
		dest.writeInt(ver);
		dest.writeString(this.petUid);
		dest.writeString(this.heartType);
		dest.writeInt(this.todayCount);
		dest.writeLong(this.heartDate);
	}

	/**
	 * Adds without checking the date, so a count left over from an earlier day is cleared only if
	 * getTodayHeart runs first.
	 */
	public void addTodayCount(int cnt) {
		todayCount += cnt;
	}
	
	public int getTodayHeart() {
		long curTime = ServerTime.getCurrentServerTime();
		if(DateFormatter.isSameDay(curTime, heartDate)) {
			return todayCount;
		} else {
			if(AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_HEART, "Heart Day Change : " + petUid + "_" + heartType);
			// Storing the current time makes later calls on the same day return the running count
			// again.
			heartDate = curTime;
			todayCount = 0;
			return 0;
		}
	}
}
