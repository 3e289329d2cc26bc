/*
 * Concrete pet resource record: all data handling comes from RawDataBase, and it adds only the
 * resource type "pet" and the Parcelable creator.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RawDataPet extends RawDataBase {

	public RawDataPet(Bundle savedState, String prefix) {
		super(savedState, prefix);
	}
	
	public RawDataPet(JSONObject jsonObj) {
		super(jsonObj);
	}
	
	public RawDataPet(Parcel p) {
		super(p);
	}

	@Override
	public String getResType() {
		return "pet";
	}
	
    /**
     * Rebuilds instances through the Parcel constructor, which defers to RawDataBase.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {  
        public RawDataPet createFromParcel(Parcel in) {  
            return new RawDataPet(in);
        }
        public RawDataPet[] newArray(int size) {  
            return new RawDataPet[size];  
        }  
    };  
	
}
