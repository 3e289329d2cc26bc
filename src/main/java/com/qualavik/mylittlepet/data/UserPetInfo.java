/*
 * Holds one user's pet record, built from server JSON or restored from a Parcel, and writes it
 * back in a versioned parcel layout whose field order must match the reader. Beyond the parceled
 * fields it tracks per-heart-type cool times in memory and keeps a new-adoption flag in shared
 * preferences keyed by the object id. Feeding updates the feed time, saves the whole pet list to
 * file and dispatches a hungry-mode event. Heart calls pair up: canReceiveHeart checks a heart
 * type's record and setHeartReceived creates or refreshes it.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import app.command.EventDispatcher;
import app.util.AppLogger;
import app.util.JsonUtils;
import app.util.PrefsStore;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.m.R;

import java.util.HashMap;

import org.json.JSONObject;

public class UserPetInfo extends UserInfoBase {
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public UserPetInfo createFromParcel(Parcel source) {
			return new UserPetInfo(source);
		}

		@Override
		public UserPetInfo[] newArray(int size) {
			return new UserPetInfo[size];
		}
	};
	protected String version;
	protected String petId;
	protected int point;
	protected int day;
	protected int status;
	protected String friendUid;
	protected long indate;
	protected String giftMessage;
	protected int alterName;
	/**
	 * One cool-time record per heart type, keyed by the type string; these records are not written
	 * to the parcel.
	 */
	protected HashMap<String, PetHeartCoolTime> heartCoolTimes = new HashMap<String, PetHeartCoolTime> ();
	protected long lastFeedTime;
	protected String adopt;
	protected int roomNo;
	protected String friendName;
	protected long regDate;
	
	protected UserPetInfo()
	{
	}
	
	/**
	 * The feed time comes from the caller, not from the JSON object.
	 */
	public UserPetInfo(JSONObject jsonInfo, long lastFeedTime)
	{
		super(jsonInfo);
		petId = JsonUtils.getJsonString(jsonInfo, "petId");
		point = JsonUtils.getJsonInt(jsonInfo, "point", 0);
		day = JsonUtils.getJsonInt(jsonInfo, "day", 0);
		// Status defaults to 1 when the key is absent, while point and day default to 0.
		status = JsonUtils.getJsonInt(jsonInfo, "status", 1);
		friendUid = JsonUtils.getJsonString(jsonInfo, "friendUid");
		// Records that carry "visitUid" instead of "friendUid" still fill the same field.
		if (friendUid == null)
			friendUid = JsonUtils.getJsonString(jsonInfo, "visitUid");
		
		giftMessage = JsonUtils.getJsonString(jsonInfo, "giftMessage", null);
		alterName = JsonUtils.getJsonInt(jsonInfo, "alterName", 0);
		this.lastFeedTime = lastFeedTime;
		adopt = JsonUtils.getJsonString(jsonInfo, "adopt");
		roomNo = JsonUtils.getJsonInt(jsonInfo, "roomNo", 1);
		// A room number of 0 is treated like a missing one, so the field is always at least the
		// default room 1 for a zero or absent value.
		if (roomNo == 0)
			roomNo = 1;
		friendName = JsonUtils.getJsonString(jsonInfo, "friendName");
		if (friendName == null)
			friendName = JsonUtils.getJsonString(jsonInfo, "nickname");
		// The JSON value is multiplied by 1000, so 1500 is stored as 1500000; 0 stays 0.
		regDate = JsonUtils.getJsonLong(jsonInfo, "regDate", 0L) * 1000L;
	}

	public UserPetInfo(Parcel src)
	{
		super(src);
	}

	@Override
	protected String getIdKey() {
		return "petUid";
	}
	
	@Override
	protected void readFromParcel(Parcel src)
	{
		super.readFromParcel(src);
		version = src.readString();
		int curVersion;
		// The first string is either a tag such as "v8" or, in the older layout without a tag, the
		// pet id itself; a null version then marks that legacy layout.
		if (!version.startsWith("v")) {
			petId = version;
			version = null;
		}
		else
		{
			petId = src.readString();
		}
		point = src.readInt();
		day = src.readInt();
		status = src.readInt();
		friendUid = src.readString();
		// Skips the slot that writeToParcel fills with null, keeping later reads aligned.
		src.readString(); // reserved
		indate = src.readLong();
		// Legacy parcels stop after indate, leaving gift message, feed time, adoption, room and
		// friend name at their defaults.
		if (version != null) {
			// "v3" gives 3, so gift message, alter name and feed time are read and the rest are
			// left alone; version 4 adds no field of its own and reads like version 3.
			curVersion = Integer.valueOf(version.substring(1));
			giftMessage = src.readString();
			if (curVersion >= 2)
			{
				this.alterName = src.readInt();
				if (curVersion >= 3)
				{
					this.lastFeedTime = src.readLong();
					if (curVersion >= 5)
					{
						this.adopt = src.readString();
						if (curVersion >= 6)
						{
							this.roomNo = src.readInt();
							if (curVersion >= 7)
							{
								this.friendName = src.readString();
								if (curVersion >= 8)
								{
									this.regDate = src.readLong();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dst, int flags)
	{
		super.writeToParcel(dst, flags);
		// Always writes the newest layout with every field, in exactly the order readFromParcel
		// expects.
		dst.writeString("v8");
		dst.writeString(petId);
		dst.writeInt(this.point);
		dst.writeInt(this.day);
		dst.writeInt(status);
		dst.writeString(friendUid);
		dst.writeString(null);
		dst.writeLong(this.indate);
		dst.writeString(this.giftMessage);
		dst.writeInt(this.alterName);
		dst.writeLong(lastFeedTime);
		dst.writeString(this.adopt);
		dst.writeInt(this.roomNo);
		dst.writeString(this.friendName);
		dst.writeLong(this.regDate);
	}
	
	public boolean isNewAdopted()
	{
		// The flag lives in preferences, not in the parcel, and reads false when no key was ever
		// set.
		return PrefsStore.getBoolValue(AppEnvironment.getInstance().getContext(), "newAdopted_" + objId, false);
	}
	
	public void setNewAdopted(boolean newAdopted)
	{
		if (newAdopted)
		{
			PrefsStore.setBoolValue(AppEnvironment.getInstance().getContext(), "newAdopted_" + objId, true);
		}
		else
		{
			// Clearing removes the key instead of storing false; both read back as false.
			PrefsStore.removeValue(AppEnvironment.getInstance().getContext(), "newAdopted_" + objId);
		}
	}

	public String getPetId() {
		return petId;
	}

	public int getDay() {
		return day;
	}

	public int getStatus() {
		return status;
	}

	public String getFriendUid() {
		return friendUid;
	}
	
	public String getFriendName()
	{
		// A null friend name falls back to a localized generic label.
		return (friendName == null) ? AppUtils.getResString(R.string.common_ui_friend) : friendName;
	}
	
	public void setFriendUid(String s) {
		this.friendUid = s;
	}
	
	public void setInDate(long s)
	{
		indate = s;
	}
	
	public long getIndate()
	{
		return indate;
	}
	
	public long getLastFeedTime()
	{
		return lastFeedTime;
	}
	
	public void updateFeedTime(long tick)
	{
		// The time is set before saving so the written pet list includes it.
		this.lastFeedTime = tick;

		if (AppLogger.canLog) {
			Time time = new Time();
			time.set(tick);
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, String.format("Update Feed Time - %02d:%02d:%02d", 
				time.hour, time.minute, time.second));
		}		
		// Saves the whole pet list, then signals that hungry mode is off.
		ProfileManager.getPets().saveToFile(AppEnvironment.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_HUNGRY_MODE, false);
	}
	
	public void setHeartReceived(String heartType, long coolTime, long tick)
	{
		// The first receipt of a type only creates a record from the cool time; later receipts
		// update the existing record with both cool time and tick.
		PetHeartCoolTime heartObj = heartCoolTimes.get(heartType);
		if (heartObj == null) {
			heartObj = new PetHeartCoolTime(heartType, coolTime);
			heartCoolTimes.put(heartType, heartObj);
		}
		else
		{
			if (AppLogger.canLog) {
				float oldRatio = heartObj.getRatio();
				heartObj.updateCoolTime(coolTime, tick);
				float newRatio = heartObj.getRatio();
				AppLogger.writeLog(AppLogger.TAG_HEART, 
					String.format("Update Heart Ratio - objId : %s, heartType : %s, CoolTime : %dms, OldRatio : %.1f, NewRatio : %.1f, New Time : %dms", 
					objId, heartType, tick, oldRatio, newRatio, (int)(newRatio * tick)));
			}
			else
				heartObj.updateCoolTime(coolTime, tick);
		}
	}

	public boolean canReceiveHeart(String heartType, long coolTime, long tick)
	{
		PetHeartCoolTime heartObj = heartCoolTimes.get(heartType);
		// A heart type never received is always available; otherwise the record decides.
		if (heartObj == null) {
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_HEART, 
					String.format("Heart Avail(No Record) - objId : %s, heartType : %s, CoolTime : %dms", 
					objId, heartType, coolTime));
			return true;
		}
		return heartObj.isAvailable(coolTime, tick);
	}
	
	public PetHeartCoolTime[] getLastHeartTimes()
	{
		// Order follows HashMap iteration, so callers cannot rely on any ordering.
		return heartCoolTimes.values().toArray(new PetHeartCoolTime[0]);
	}
	
	public void updateLastHeartTimes(PetHeartCoolTime[] times)
	{
		if (times == null)
			return;
		// Entries with the same heart type are replaced and other types kept; a null array changes
		// nothing.
		for(PetHeartCoolTime time : times)
		{
			heartCoolTimes.put(time.getHeartType(), time);
		}
	}
	
	public String getGiftMessage()
	{
		return giftMessage;
	}
	
	public int getAlterName()
	{
		return alterName;
	}
	
	public void renamePet(String newName)
	{
		name = newName;
		// A rename sets the alternate-name value back to 0.
		alterName = 0;
	}
	
	/**
	 * Returns the int room number widened to long.
	 */
	public long getRoomNo()
	{
		return roomNo;
	}
	
	public void setRoomNo(int roomNo)
	{
		this.roomNo = roomNo;
	}

	public String getAdopt() {
		return adopt;
	}

	public long getRegDate() {
		return regDate;
	}
}
