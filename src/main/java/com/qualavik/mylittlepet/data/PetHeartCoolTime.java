/*
 * Tracks one heart type's last time and a multiplier on its cool time: isAvailable compares
 * elapsed time with the stretched cool time, and updateCoolTime moves the base time to now and
 * adjusts the multiplier by how soon it was called.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppLogger;

public class PetHeartCoolTime implements Parcelable {
	String heartType;
	long baseTime;
	float ratio;
	
	public PetHeartCoolTime(String heartType, long baseTime) {
		this.heartType = heartType;
		this.baseTime = baseTime;
		ratio = 1.0f;
	}
	
	protected PetHeartCoolTime(Parcel src) {
		heartType = src.readString();
		baseTime = src.readLong();
		ratio = src.readFloat();
	}

	@Override
	public int describeContents() { return 0; }

	public String getHeartType() { return heartType; }

	public float getRatio() { return ratio; }

	/**
	 * With orgCoolTime 10000 ms and ratio 1.5 the limit is 15000 ms, so it becomes available only
	 * once more than 15000 ms have passed since baseTime.
	 */
	public boolean isAvailable(long orgCoolTime, long now) {
		long ct = (long)((float)orgCoolTime * ratio);
		long diff = now - baseTime;
		
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_HEART, String.format("DiffTime : %dms, CoolTime : %dms, AdjCoolTime : %dms", (int)diff, (int)orgCoolTime, (int)ct));
		}
		
		return (diff > ct);
	}

	public void updateCoolTime(long now, long orgCoolTime) {
		long diff = now - baseTime;
		baseTime = now;
		
		// With orgCoolTime 10000: diff 10000 adds 0.5, diff 60000 adds 0, diff 110000 subtracts
		// 0.5, and ratio never drops below 1.
		float delta = ((float)orgCoolTime / 2.0f - (float)(diff - orgCoolTime) / 10.0f) / (float)orgCoolTime;
		ratio += delta;
		if (ratio < 1.0f)
			ratio = 1.0f;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(heartType);
		dest.writeLong(baseTime);
		dest.writeFloat(ratio);
	}
	
	public static final Creator<PetHeartCoolTime> CREATOR = new Creator<PetHeartCoolTime>() {
		@Override
		public PetHeartCoolTime createFromParcel(Parcel in) {
			return new PetHeartCoolTime(in);
		}

		@Override
		public PetHeartCoolTime[] newArray(int size) {
			return new PetHeartCoolTime[size];
		}
	};
}
