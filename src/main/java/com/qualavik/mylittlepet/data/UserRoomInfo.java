/*
 * Describes one user room: its number, name, color, default flag and placed items, built from
 * server JSON or a Parcel. The parcel layout starts with a format int and must be read in the same
 * order it is written. copyRoomInfo produces an independent copy by marshalling the room through a
 * Bundle to bytes and reading it back.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;

import org.json.JSONObject;

public class UserRoomInfo extends TaggedData implements Parcelable {
	public static final Creator CREATOR = new Creator() {
		@Override
		public UserRoomInfo createFromParcel(Parcel source) {
			return new UserRoomInfo(source);
		}

		@Override
		public UserRoomInfo[] newArray(int size) {
			return new UserRoomInfo[size];
		}
	};
	protected RoomItemInfo [] itemInfos;
	protected int roomNo;
	protected String roomName;
	protected boolean isDefault;
	protected int color;
	protected int alterName;
	
	public UserRoomInfo()
	{
		// Starts with an empty array so item lookups do not meet a null from this constructor.
		itemInfos = new RoomItemInfo[0];
	}
	
	public UserRoomInfo(Parcel src) {
		readFromParcel(src);
	}

	public UserRoomInfo(JSONObject jsonRoom)
	{
		roomName = JsonUtils.getJsonString(jsonRoom, "roomName");
		// Room number, color and alternate name each default to 1 when absent.
		roomNo = JsonUtils.getJsonInt(jsonRoom, "roomNo", 1);
		color = JsonUtils.getJsonInt(jsonRoom, "color", 1);
		// Only the exact string "Y" marks the room as default.
		isDefault = "Y".equals(JsonUtils.getJsonString(jsonRoom, "isDefault"));
		alterName = JsonUtils.getJsonInt(jsonRoom, "alterName", 1);
		String itemStr = JsonUtils.getJsonString(jsonRoom, "items");
		if (itemStr == null)
			itemInfos = new RoomItemInfo[0];
		else
		{
			// "a,b,c" yields three item records, each built with this room's number, which is why
			// roomNo is read first.
			String [] itemLines = itemStr.split(",");
			int nLines = itemLines.length;
			itemInfos = new RoomItemInfo[nLines];
			for(int i = 0; i < nLines; i++)
			{
				itemInfos[i] = new RoomItemInfo(roomNo, itemLines[i]);
			}
		}
	}
	
	protected void readFromParcel(Parcel src) {
		// The format int is read and ignored; writeToParcel writes 1.
		src.readInt(); // format version
		Parcelable [] parcels = src.readParcelableArray(RoomItemInfo.class.getClassLoader());
		// A null parcel array becomes an empty item array.
		if (parcels != null)
		{
			int nParcels = parcels.length;
			itemInfos = new RoomItemInfo[nParcels];
			for(int i = 0; i < nParcels; i++)
			{
				itemInfos[i] = (RoomItemInfo) parcels[i];
			}
		}
		else
			itemInfos = new RoomItemInfo[0];
		roomNo = src.readInt();
		roomName = src.readString();
		// Stored as 1 or 0 by writeToParcel.
		isDefault = src.readInt() == 1;
		color = src.readInt();
		alterName = src.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getRoomName()
	{
		// A null or empty name shows the localized default room name.
		return (StringUtil.isEmpty(roomName)) ? AppUtils.getResString(R.string.myroom_ui_def_room_name) : roomName;
	}
	
	public int getColor()
	{
		return color;
	}
	
	public int getAlterName()
	{
		return alterName;
	}
	
	public void setAlterName(int alterName)
	{
		this.alterName = alterName;
	}
	public boolean isDefault() {
		return isDefault;
	}

	public RoomItemInfo [] getItemInfos() {
		return itemInfos;
	}

	public int getRoomNo() {
		return roomNo;
	}

	public void setItemInfos(RoomItemInfo [] s) {
		itemInfos = s;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	
	public void setIsDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// Write order here must match readFromParcel field for field.
		dst.writeInt(1);
		dst.writeParcelableArray(itemInfos, flags);
		dst.writeInt(roomNo);
		dst.writeString(roomName);
		dst.writeInt(isDefault ? 1 : 0);
		dst.writeInt(color);
		dst.writeInt(alterName);
	}
	
	/**
	 * Round-trips through bytes, so the returned room has its own item array built by
	 * readFromParcel instead of sharing this one.
	 */
	public UserRoomInfo copyRoomInfo()
	{
		// copy by Parcel
		Bundle bund = new Bundle();
		bund.putParcelable("t", this);
		Parcel dst = Parcel.obtain();
		bund.writeToParcel(dst, 0);
		
		byte [] buf = dst.marshall();
		// The parcel is recycled once its bytes are taken.
		dst.recycle();
		
		Parcel src = Parcel.obtain();
		bund = FileUtils.readBundleFromMemory(UserRoomInfo.class.getClassLoader(), src, buf);
		src.recycle();
		return (UserRoomInfo )bund.getParcelable("t");
	}

	public boolean hasIteminfo(String uid) {
		boolean contained = false;
		// Linear scan that stops at the first item whose object id equals the given uid.
		for(RoomItemInfo itemInfo : itemInfos)
		{
			if (uid.equals(itemInfo.getObjId()))
			{
				contained = true;
				break;
			}
		}
		return contained;
	}
}
