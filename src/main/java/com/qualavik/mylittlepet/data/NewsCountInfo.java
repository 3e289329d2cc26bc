/*
 * Pairs a text label with a count and carries both across a Parcel; the count can be changed later
 * with setCount.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsCountInfo implements Parcelable {
	String text;
	int count;

	/**
	 * Reads text then count, the order writeToParcel writes them, so the two methods must change
	 * together.
	 */
	protected NewsCountInfo(Parcel src) {
		text = src.readString();
		count = src.readInt();
	}

	public NewsCountInfo(String text, int count) {
		this.text = text;
		this.count = count;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public int getCount() { return count; }

	public String getText() { return text; }

	public void setCount(int cnt) { count = cnt; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeInt(count);
	}

	public static final Creator<NewsCountInfo> CREATOR = new Creator<NewsCountInfo>() {
		@Override
		public NewsCountInfo createFromParcel(Parcel in) {
			return new NewsCountInfo(in);
		}

		@Override
		public NewsCountInfo[] newArray(int size) {
			return new NewsCountInfo[size];
		}
	};
}
