/*
 * Holds a pet visiting from another user, extending UserPetInfo with the action to play, a
 * message, an image URL and a street-pet flag. It can be built from JSON or from Intent extras
 * with the same keys, and both fill in defaults the same way. As a Parcelable it appends its own
 * fields after the superclass's. getFriendName falls back to a parent name from AppUtils when no
 * friend name is set.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.data.UserPetInfo;

import org.json.JSONObject;

public class VisitingPetInfo extends UserPetInfo {
	protected String actionId;
	protected String petMessage;
	protected String imageUrl;
	protected boolean streetPet;
	public VisitingPetInfo(JSONObject json) {
		this.objId = JsonUtils.getJsonString(json, "petUid");
		// Missing values get defaults: objId "-1", actionId "1" and petMessage "Hello!!"; point
		// and day are 0 and status is 1.
		if (StringUtil.isEmpty(this.objId)) this.objId = "-1";
		this.name = JsonUtils.getJsonString(json, "petName");
		this.petId = JsonUtils.getJsonString(json, "petId");
		this.point = 0;
		this.day = 0;
		this.status = 1;
		// Only a type of exactly "SC" marks a street pet.
		this.streetPet = "SC".equals(JsonUtils.getJsonString(json, "type"));
		this.friendUid = JsonUtils.getJsonString(json, "friendUid");
		this.friendName = JsonUtils.getJsonString(json, "friendName");
		this.actionId = JsonUtils.getJsonString(json, "actionId");
		if (StringUtil.isEmpty(this.actionId)) this.actionId = "1";
		this.petMessage = JsonUtils.getJsonString(json, "petMessage");
		if (StringUtil.isEmpty(this.petMessage)) this.petMessage = "Hello!!";
		this.imageUrl = JsonUtils.getJsonString(json, "imageUrl");
	}
	public VisitingPetInfo(Intent intent) {
		this.objId = intent.getStringExtra("petUid");
		if (StringUtil.isEmpty(this.objId)) this.objId = "-1";
		this.name = intent.getStringExtra("petName");
		this.petId = intent.getStringExtra("petId");
		this.point = 0;
		this.day = 0;
		this.status = 1;
		this.friendUid = intent.getStringExtra("friendUid");
		this.friendName = intent.getStringExtra("friendName");
		this.actionId = intent.getStringExtra("actionId");
		if (StringUtil.isEmpty(this.actionId)) this.actionId = "1"; 
		this.petMessage = intent.getStringExtra("petMessage");
		if (StringUtil.isEmpty(this.petMessage)) this.petMessage = "Hello!!";
		this.imageUrl = intent.getStringExtra("imageUrl");
		this.streetPet = "SC".equals(intent.getStringExtra("type"));
	}
	
	public VisitingPetInfo(Parcel in) {
		super(in);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.actionId = in.readString();
		this.petMessage = in.readString();
		// Parcels with no superclass version carry only actionId and petMessage. imageUrl and the
		// reserved slot need a version, and the street flag needs a version string comparing at or
		// above "v4".
		if (this.version != null) {
			this.imageUrl = in.readString();
			// The reserved string is read and discarded so later reads line up with writeToParcel.
			in.readString();	// reserved
			if (version.compareTo("v4") >= 0) {
				this.streetPet = (in.readInt() == 1);
			} else {
				this.streetPet = false;
			}
		}
	}
	
	public String getActionId() {
		return this.actionId;
	}
	
	@Override
	public String getFriendName() {
		return (!StringUtil.isEmpty(this.friendName)) ? this.friendName : AppUtils.getPetParentName(petId, name, false);
	}
	
	public String getImageUrl() {
		return (imageUrl != null) ? imageUrl : null;
	}
	
	public String getPetMessage() {
		return petMessage;
	}

	/**
	 * Two infos match when objId, petId and message are all equal.
	 */
	public boolean isSameInfo(VisitingPetInfo other) {
		return this.objId.equals(other.getObjId()) && this.petId.equals(other.getPetId())
				&& StringUtil.isEmpty(this.petMessage) == StringUtil.isEmpty(other.getPetMessage())
				&& this.petMessage.equals(other.getPetMessage());
	}

	public boolean isStreetPet() {
		return streetPet;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(actionId);
		dest.writeString(petMessage);
		dest.writeString(imageUrl);
		// The order here must match readFromParcel: actionId, petMessage, imageUrl, reserved,
		// street flag.
		dest.writeString(null);	// reserved
		dest.writeInt(this.streetPet ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public VisitingPetInfo createFromParcel(Parcel in) {
			return new VisitingPetInfo(in);
		}

		@Override
		public VisitingPetInfo[] newArray(int size) {
			return new VisitingPetInfo[size];
		}
	};
}
