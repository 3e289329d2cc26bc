/*
 * Abstract base that keeps one object id, read either from JSON under the key a subclass returns
 * from getIdKey or from a Parcel as a single string.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public abstract class IdObject extends TaggedData implements Parcelable
{
	protected String objId;

	public String getObjId() { return objId; }

	protected IdObject() {}

	protected abstract String getIdKey();

	public IdObject(JSONObject jObj)
	{
		// getIdKey runs during construction, before subclass fields are set, so it must not rely
		// on them.
		objId = JsonUtils.getJsonString(jObj, getIdKey());
	}

	public IdObject(Parcel in)
	{
		readFromParcel(in);
	}

	protected void readFromParcel(Parcel in)
	{
		objId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(objId);
	}
}
