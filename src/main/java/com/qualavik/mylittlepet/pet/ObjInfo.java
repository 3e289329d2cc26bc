/*
 * Holds an object's English and Korean name and description, read from JSON or a Parcel. getName
 * and getDesc choose the language from the app environment setting. readFromParcel and
 * writeToParcel must keep the same field order: description English, description Korean, name
 * English, name Korean, after the base fields.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.data.UserInfoBase;

import app.util.JsonUtils;

import org.json.JSONObject;

public abstract class ObjInfo extends UserInfoBase
{

	@Override
	protected String getIdKey() {
		return "objId";
	}
	
	public abstract String targetType(); 
	
	String nameEn;
	String nameKr;
	String descEn;
	String descKr;
	
	public ObjInfo(Parcel src) {
		super(src);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Read order must match writeToParcel exactly, or the fields swap.
		descEn = in.readString();
		descKr = in.readString();
		nameEn = in.readString();
		nameKr = in.readString();
	}
	
	public ObjInfo(JSONObject json) {
		super(json);
		nameEn = JsonUtils.getJsonString(json, "name_en");
		nameKr = JsonUtils.getJsonString(json, "name_kr");
		descEn = JsonUtils.getJsonString(json, "desc_en");
		descKr = JsonUtils.getJsonString(json, "desc_kr");
	}
	
	public String getDesc() {
		return AppEnvironment.getInstance().isEnglishVersion() ? descEn : descKr;
	}
	
	@Override
	public String getName() {
		// Any setting other than English returns the Korean text.
		return AppEnvironment.getInstance().isEnglishVersion() ? nameEn : nameKr;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);		
		dest.writeString(descEn);
		dest.writeString(descKr);
		dest.writeString(nameEn);
		dest.writeString(nameKr);
	}
}
