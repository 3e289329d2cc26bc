/*
 * Holds another app's name, description, icon URL and link URL, built from explicit values, from a
 * JSON object, or restored from a Parcel, and read back only through getters.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JsonUtils;

import org.json.JSONObject;

public class OtherAppInfo implements Parcelable {
	String appName;
	String appDesc;
	String appIconUrl;
	String appUrl;
	
	/**
	 * Reads the four strings in the order writeToParcel writes them: name, description, icon URL,
	 * link URL.
	 */
	protected OtherAppInfo(Parcel src) {
		appName = src.readString();
		appDesc = src.readString();
		appIconUrl = src.readString();
		appUrl = src.readString();
	}

	public OtherAppInfo(String name, String desc, String iconUrl, String appUrl) {
		appName = name;
		appDesc = desc;
		appIconUrl = iconUrl;
		this.appUrl = appUrl;
	}
	
	/**
	 * Each field takes whatever JsonUtils.getJsonString returns for its key; no defaults are
	 * applied here.
	 */
	public OtherAppInfo(JSONObject jobj) {
		appName = JsonUtils.getJsonString(jobj, "appName");
		appDesc = JsonUtils.getJsonString(jobj, "appDesc");
		appIconUrl = JsonUtils.getJsonString(jobj, "appIconUrl");
		appUrl = JsonUtils.getJsonString(jobj, "appUrl");
	}

	@Override
	public int describeContents() { return 0; }

	public String getAppDesc() { return appDesc; }

	public String getAppIconUrl() { return appIconUrl; }

	public String getAppName() { return appName; }

	public String getAppUrl() { return appUrl; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(appDesc);
		dest.writeString(appIconUrl);
		dest.writeString(appUrl);
	}

	public static final Creator<OtherAppInfo> CREATOR = new Creator<OtherAppInfo>() {
		@Override
		public OtherAppInfo createFromParcel(Parcel in) {
			return new OtherAppInfo(in);
		}

		@Override
		public OtherAppInfo[] newArray(int size) {
			return new OtherAppInfo[size];
		}
	};
}
