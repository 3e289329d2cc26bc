/*
 * Holds a pet id and its action id string, filled from the JSON keys petId and actionIds or from a
 * Parcel; only actionIds can be changed afterwards.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public class UserPetActions extends TaggedData implements Parcelable {
    protected String petId;
    protected String actionIds;
    

    
    protected UserPetActions() {}
    
    public UserPetActions(JSONObject jsonObj) {
    	// Neither constructor passes data to TaggedData, and the Parcel form carries only these
    	// two strings.
    	this.petId = JsonUtils.getJsonString(jsonObj, "petId");
    	this.actionIds = JsonUtils.getJsonString(jsonObj, "actionIds");
    }
    
    public UserPetActions(Parcel parcel) {
    	readFromParcel(parcel);
    }

    /**
     * Reads petId and then actionIds, the order writeToParcel writes them in; the two methods must
     * change together.
     */
    protected void readFromParcel(Parcel parcel) {
    	this.petId = parcel.readString();
        this.actionIds = parcel.readString();
    }
    
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel parcel, int flags) {
    	parcel.writeString(this.petId);
        parcel.writeString(this.actionIds);
    }

	public String getActionIds() {
		return actionIds;
	}

	public String getPetId() {
		return petId;
	}

	public void setActionIds(String actionIds) {
		this.actionIds = actionIds;
	}

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UserPetActions createFromParcel(Parcel in) {
            return new UserPetActions(in);
        }

        public UserPetActions[] newArray(int size) {
            return new UserPetActions[size];
        }
    };   	
}
