/*
 * Holds per-cycle heart settings for one heart type: a maximum, a count, a rate, a duration and a
 * cool time, each in an array indexed by cycle. A table can be built from a JSON object of
 * slash-separated strings, from a Bundle written by saveInstanceState under a caller-given key
 * prefix, or from a Parcel. The getters only index the arrays. Durations and cool times are held
 * in milliseconds.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public class HeartTable implements Parcelable
{
	String heartType;

	float[] rate;
	int[] maxHeart;

	long[] coolTime;
	long[] duration;

	int[] heartCount;

	public HeartTable(Bundle bundle, String prefix)
	{
		// The keys must match those that saveInstanceState writes; a missing key leaves that field
		// null.
		heartType = bundle.getString(prefix + "type");
		maxHeart = bundle.getIntArray(prefix + "max");
		heartCount = bundle.getIntArray(prefix + "cnt");
		rate = bundle.getFloatArray(prefix + "rate");
		duration = bundle.getLongArray(prefix + "dur");
		coolTime = bundle.getLongArray(prefix + "cool");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(heartType);
		dest.writeIntArray(maxHeart);
		dest.writeIntArray(heartCount);
		dest.writeFloatArray(rate);
		dest.writeLongArray(duration);
		dest.writeLongArray(coolTime);
	}

	public static final Creator<HeartTable> CREATOR = new Creator<HeartTable>() {
		@Override
		public HeartTable createFromParcel(Parcel in) {
			return new HeartTable(in);
		}

		@Override
		public HeartTable[] newArray(int size) {
			return new HeartTable[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes, and this layout carries no version number.
	 */
	protected HeartTable(Parcel in) {
		heartType = in.readString();
		maxHeart = in.createIntArray();
		heartCount = in.createIntArray();
		rate = in.createFloatArray();
		duration = in.createLongArray();
		coolTime = in.createLongArray();
	}

	public HeartTable(JSONObject jObj)
	{
		String str;
		String[] arr;

		heartType = JsonUtils.getJsonString(jObj, "type");

		str = JsonUtils.getJsonString(jObj, "max");
		// A value such as "10/20/30" becomes {10, 20, 30}; an empty or non-numeric part throws
		// NumberFormatException.
		arr = str.split("\\/");
		int count = arr.length;
		maxHeart = new int[count];
		for(int i = 0; i < count; i++)
			maxHeart[i] = Integer.valueOf(arr[i]);

		str = JsonUtils.getJsonString(jObj, "cnt");
		arr = str.split("\\/");
		count = arr.length;
		heartCount = new int[count];
		for(int i = 0; i < count; i++)
			heartCount[i] = Integer.valueOf(arr[i]);

		str = JsonUtils.getJsonString(jObj, "rate");
		arr = str.split("\\/");
		count = arr.length;
		rate = new float[count];
		for(int i = 0; i < count; i++)
			rate[i] = Float.valueOf(arr[i]);

		str = JsonUtils.getJsonString(jObj, "dur");
		arr = str.split("\\/");
		count = arr.length;
		duration = new long[count];
		for(int i = 0; i < count; i++)
			duration[i] = Long.valueOf(arr[i]) * 1000;

		str = JsonUtils.getJsonString(jObj, "cool");
		arr = str.split("\\/");
		count = arr.length;
		coolTime = new long[count];
		for(int i = 0; i < count; i++)
			coolTime[i] = Long.valueOf(arr[i]) * 1000;
	}

	/**
	 * Each getter throws ArrayIndexOutOfBoundsException when cycleIndex is past its array, and
	 * nothing forces the arrays to share a length.
	 */
	public long getCoolTime(int cycleIndex) {
		return coolTime[cycleIndex];
	}

	public long getDuration(int cycleIndex) {
		return duration[cycleIndex];
	}

	public int getHeartCount(int cycleIndex) {
		return heartCount[cycleIndex];
	}

	public String getHeartType() {
		return heartType;
	}

	public int getMaxHeart(int cycleIndex) {
		return maxHeart[cycleIndex];
	}

	public float getRate(int cycleIndex) {
		return rate[cycleIndex];
	}

	public void saveInstanceState(Bundle outState, String prefix)
	{
		// Uses the same prefixed keys that the Bundle constructor reads, so several tables can
		// share one Bundle under different prefixes.
		outState.putString(prefix + "type", heartType);
		outState.putIntArray(prefix + "max", maxHeart);
		outState.putIntArray(prefix + "cnt", heartCount);
		outState.putFloatArray(prefix + "rate", rate);
		outState.putLongArray(prefix + "dur", duration);
		outState.putLongArray(prefix + "cool", coolTime);
	}
}
