/*
 * Adds a display name, read from the JSON key "name", to the IdObject data and carries it through
 * a Parcel after the superclass fields.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public abstract class UserInfoBase extends IdObject implements Parcelable {
	protected String name;
	
	protected UserInfoBase() {
	}
	
	public UserInfoBase(JSONObject jsonObj) {
		super(jsonObj);
		this.name = JsonUtils.getJsonString(jsonObj, "name");
	}
	
	public UserInfoBase(Parcel p) {
		super(p);
	}

	
	public String getName() {
		return name;
	}
	
	/**
	 * Reads the superclass fields first, in the same order as writeToParcel.
	 */
	@Override
	protected void readFromParcel(Parcel p) {
		super.readFromParcel(p);
		this.name = p.readString();
	}
	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p, flags);
		p.writeString(this.name);
	}
	
}
