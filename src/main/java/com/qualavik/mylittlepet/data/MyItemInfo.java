/*
 * Holds one owned item's id, remaining count, total count and expiry time, built from a server
 * JSON object or restored from a Parcel, on top of the id handling in IdObject.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public class MyItemInfo extends IdObject {
	String itemId;
	int cnt;
	int totalCnt;
	long expiredDate;

	public MyItemInfo(JSONObject jobj) {
		super(jobj);
		itemId = JsonUtils.getJsonString(jobj, "itemId");
		cnt = JsonUtils.getJsonInt(jobj, "cnt", 0);
		totalCnt = JsonUtils.getJsonInt(jobj, "totalCnt", 0);
		// The JSON value is in seconds and is stored in milliseconds; a missing key gives 0.
		expiredDate = JsonUtils.getJsonLong(jobj, "expiredDate", 0L) * 1000L;
	}

	@Override
	protected String getIdKey() { return "itemUid"; }

	public MyItemInfo(Parcel src) {
		super(src);
	}

	@Override
	protected void readFromParcel(Parcel src) {
		// Fields are read after the base class's fields and in the same order writeToParcel writes
		// them.
		super.readFromParcel(src);
		itemId = src.readString();
		cnt = src.readInt();
		totalCnt = src.readInt();
		expiredDate = src.readLong();
	}

	public int getCnt() { return cnt; }

	public long getExpiredDate() { return expiredDate; }

	public String getItemId() {
		return itemId;
	}

	public int getTotalCnt() { return totalCnt; }

	public void setCnt(int cnt) { this.cnt = cnt; }

	/**
	 * Lowers the remaining count by one for a single use; totalCnt is left unchanged.
	 */
	public void setUsed() {
		cnt--;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(itemId);
		dest.writeInt(cnt);
		dest.writeInt(totalCnt);
		dest.writeLong(expiredDate);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public MyItemInfo createFromParcel(Parcel parcel) { return new MyItemInfo(parcel); }
		@Override
		public MyItemInfo[] newArray(int size) { return new MyItemInfo[size]; }
	};
}
