/*
 * Holds one grant of hearts (amount, type, target id and uid, an optional friend uid, a creation
 * time and an expire time) and carries it between Android components as a versioned Parcelable.
 * The public constructor stamps the time from HeartManager, while the Parcel constructor restores
 * the stamp that writeToParcel wrote.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.core.HeartManager;

public class AddHeartInfo implements Parcelable
{
	protected int heart;		/* 해당 heart type에 대한 heart 양 */
	protected String type;
	protected String targetId;
	protected String targetUid;
	protected long time;	    /* 하트가 생긴 시간 */
	protected long expireTime; 	/* 만료 시간 */
	protected String friendUid;

	public long getExpireTime() { return expireTime; }

	public void setExprieTime(long time) { expireTime = time; }

	public String getType() { return type; }

	public int getHeart() { return heart; }

	public long getTime() {
		return time;
	}

	public String getTargetId() { return targetId; }

	public String getTargetUid() { return targetUid; }

	public String getFriendUid() { return friendUid; }

	public AddHeartInfo(int heart, String type, String targetId, String targetUid, String friendUid)
	{
		this.heart = heart;
		this.type = type;
		this.targetId = targetId;
		this.targetUid = targetUid;
		// The time is taken from HeartManager's increaseCurrentHeartTime when the object is built,
		// not from the caller, and no setter changes it afterwards.
		time = HeartManager.getInstance().increaseCurrentHeartTime();
		this.friendUid = friendUid;
	}

	protected AddHeartInfo(Parcel in) {
		int version = in.readInt();
		heart = in.readInt();
		type = in.readString();
		targetId = in.readString();
		targetUid = in.readString();
		time = in.readLong();
		// Parcels written as version 1 end after time, so friendUid stays null for them.
		if(version >= 2)
			friendUid = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// If a field is added, raise this number and extend the version check in the Parcel
		// constructor; expireTime is not written, so it reads back as 0.
		dest.writeInt(2);		/* Version */
		dest.writeInt(heart);
		dest.writeString(type);
		dest.writeString(targetId);
		dest.writeString(targetUid);
		dest.writeLong(time);
		dest.writeString(friendUid);
	}

	public static final Creator<AddHeartInfo> CREATOR = new Creator<AddHeartInfo>() {
		@Override
		public AddHeartInfo createFromParcel(Parcel in) {
			return new AddHeartInfo(in);
		}

		@Override
		public AddHeartInfo[] newArray(int size) {
			return new AddHeartInfo[size];
		}
	};

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("type:");
		buffer.append(type);
		buffer.append(", time:");
		buffer.append(time);
		buffer.append(", targetId:");
		buffer.append(targetId);
		buffer.append(", targetUid:");
		buffer.append(targetUid);
		return buffer.toString();
	}
}
