/*
 * Describes a downloadable content resource: the URLs and size of its archive, info and scenario
 * files, plus sale and event state such as cost, flags, a limited-sale window and an event window.
 * The JSON constructor reads only the resource description, and updateSaleInfo fills the sale
 * state from separate JSON or copies it from another instance. All fields travel through a
 * versioned Parcel form and through prefixed Bundle keys. isInSale and isEvent compare the stored
 * windows with ServerTime, and each subclass supplies getResType.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;

import app.util.JsonUtils;

import com.qualavik.mylittlepet.core.ServerTime;

import org.json.JSONObject;

public abstract class RawDataBase extends IdObject {
	/**
	 * Resource locations; zipUrl is stored under the key "zip" in both the JSON and the saved
	 * Bundle.
	 */
	String zipUrl;
	String infoUrl;
	String scenarioUrl;
	
	boolean special;
	boolean isStarting;
	boolean hot;
	boolean paid;
    boolean isNew;
	boolean limit;
	/**
	 * Set from the JSON key "cookieCost", unlike costForAction, which comes from the key "cookie".
	 */
	int cookieCost;
	long zipSize;
	/**
	 * Limited-sale window in milliseconds; both zero means no window, which isInSale treats as
	 * always on sale.
	 */
	long limitBeginDate;
	long limitEndDate;
	int limitTotal;
	int limitRest;
	/**
	 * Filled from the JSON key "total" by updateSaleInfo.
	 */
	int totalUserCount;
	String cost;
	String linkUrl;
	String grade;
	int socialPoint;
	
	int costForAction;
	/**
	 * Event window in milliseconds, converted from seconds by updateSaleInfo and tested by
	 * isEvent.
	 */
	long eventBeginDate;
	long eventEndDate;
	int heartCnt;
	int adCnt;
	/**
	 * Not written by saveInstanceState or writeToParcel, so a restored or unparceled object starts
	 * again at 0.
	 */
	public int errorCount = 0;
	
	/**
	 * True unless the JSON isIntro string is exactly "N", so it defaults on, unlike the other
	 * flags, which need "Y".
	 */
	boolean isIntro;
	
	/**
	 * Restores every field, objId included, from keys written by saveInstanceState with the same
	 * prefix; no IdObject data constructor runs first.
	 */
	public RawDataBase(Bundle savedState, String prefix) {
		restoreInstanceState(savedState, prefix);
	}
	
	/**
	 * Reads only the resource description; hot, paid, limits, cost and event dates stay at their
	 * defaults until updateSaleInfo is called.
	 */
	public RawDataBase(JSONObject jsonObj) {
		super(jsonObj);
		this.zipUrl = JsonUtils.getJsonString(jsonObj, "zip");
		this.infoUrl = JsonUtils.getJsonString(jsonObj, "info");
		this.scenarioUrl = JsonUtils.getJsonString(jsonObj, "scenario");
		this.zipSize = JsonUtils.getJsonLong(jsonObj, "zipSize", 0);
		// Y/N flags: only the exact string "Y" gives true.
		this.isStarting = "Y".equals(JsonUtils.getJsonString(jsonObj, "isStarting"));
		this.special = "Y".equals(JsonUtils.getJsonString(jsonObj, "special"));
		this.linkUrl = JsonUtils.getJsonString(jsonObj, "linkUrl");
		this.isIntro = !"N".equals(JsonUtils.getJsonString(jsonObj, "isIntro"));
		this.grade = JsonUtils.getJsonString(jsonObj, "grade");
		this.adCnt = JsonUtils.getJsonInt(jsonObj, "adCnt", 0);
	}
	
	public RawDataBase(Parcel p) {
		super(p);
	}

	@Override
	protected String getIdKey() {
		return "id";
	}
	
	abstract public String getResType();
	public String getZipUrl() {
		return zipUrl;
	}
	public String getInfoUrl() {
		return infoUrl;
	}
	public String getScenarioUrl() {
		return scenarioUrl;
	}

	public long getZipSize() {
		return zipSize;
	}

	public boolean isStarting() {
		return isStarting;
	}

	public boolean isSpecial() {
		return special;
	}
	
	public boolean isHot() {
		return hot;
	}
	
	public boolean isNew() {
		return isNew;
	}
	public boolean isPaid() {
		return paid;
	}
	public boolean isLimit() {
		return limit;
	}
	public long getLimitBeginDate() {
		return limitBeginDate;
	}
	public long getLimitEndDate() {
		return limitEndDate;
	}
	public int getLimitTotal() {
		return limitTotal;
	}
	public int getLimitRest() {
		return limitRest;
	}

	public int getTotalUserCount() {
		return totalUserCount;
	}
	public int getSocialPoint() {
		return socialPoint;
	}
	public String getCost() {
		return cost;
	}
	public String getGrade() {
		return grade;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public int getCookieCost() {
		return cookieCost;
	}
	public int getCostForAction() {
		return costForAction;
	}

	public long getEventBeginDate() {
		return eventBeginDate;
	}

	public long getEventEndDate() {
		return eventEndDate;
	}

	/**
	 * Both bounds are exclusive: with begin 1000 and end 5000, now 1000 and now 5000 both give
	 * false, and unset (zero) dates give false for any positive time.
	 */
	public boolean isEvent() {
		long now = ServerTime.getCurrentServerTime();
		return now > eventBeginDate && now < eventEndDate;
	}
	public boolean isIntro() {
		return isIntro;
	}
	
	public int getHeartCnt() {
		return heartCnt;
	}
	
	public int getAdCnt() {
		return adCnt;
	}
	
	/**
	 * With no sale window (both dates 0) the item is always on sale; otherwise the server time
	 * must lie strictly inside it, e.g. begin 1000, end 5000, now 3000 gives true. Setting only
	 * one date still turns the check on, so begin 1000 with end 0 never matches.
	 */
	public boolean isInSale() {
		if((limitBeginDate != 0) || (limitEndDate != 0)) {
			long now = ServerTime.getCurrentServerTime();
			return now > limitBeginDate && now < limitEndDate;
		} else {
			return true;
		}
	}
	@Override
	protected void readFromParcel(Parcel p) {
		super.readFromParcel(p);

		// Versioned data starts with "v<n>"; older data starts directly with the zip URL
		String token = p.readString();
		String tmpZipUrl;
		Integer version = null;
		// A token such as "v8" gives version 8, and the URL is the next string; a token not
		// starting with "v" is the URL itself and leaves version null.
		if(!token.startsWith("v")) {
			tmpZipUrl = token;
		} else {
			version = Integer.valueOf(token.substring(1));
			tmpZipUrl = p.readString();
		}
		this.zipUrl = tmpZipUrl;
		// These fields come in the same order writeToParcel writes them; a change to either order
		// must be made in the other too.
		this.infoUrl = p.readString();
		this.scenarioUrl = p.readString();
		this.hot = p.readInt() == 1;
		this.paid = p.readInt() == 1;
		this.limit = p.readInt() == 1;
		this.limitBeginDate = p.readLong();
		this.limitEndDate = p.readLong();
		this.limitTotal = p.readInt();
		this.limitRest = p.readInt();
		this.totalUserCount = p.readInt();
		this.zipSize = p.readLong();
		this.cost = p.readString();
		
		// Legacy data stops after cost. Each version adds fields in turn, so for "v3" the reader
		// takes socialPoint, isNew, costForAction and the event dates, while isIntro, cookieCost,
		// grade, heartCnt and adCnt keep their current values.
		if(version != null) {
			this.socialPoint = p.readInt();
			this.isNew = p.readInt() == 1;
			if(version >= 2) {
				this.costForAction = p.readInt();
			}
			if(version >= 3) {
				this.eventBeginDate = p.readLong();
				this.eventEndDate = p.readLong();
			}
			if(version >= 4) {
				this.isIntro = p.readInt() == 1;
			}
			if(version >= 5) {
				this.cookieCost = p.readInt();
			}
			if(version >= 6) {
				this.grade = p.readString();
			}
			if(version >= 7) {
				this.heartCnt = p.readInt();
			}
			if(version >= 8) {
				this.adCnt = p.readInt();
			}
		}
	}

	/**
	 * Every key is prefixed so several objects can be saved in one Bundle; each key must match the
	 * one restoreInstanceState reads.
	 */
	public void saveInstanceState(Bundle outBundle, String prefix) {
		outBundle.putString(prefix + "objId", objId);
		outBundle.putString(prefix + "zip", zipUrl);
		outBundle.putString(prefix + "info", infoUrl);
		outBundle.putString(prefix + "scenario", scenarioUrl);
		outBundle.putLong(prefix + "zipSize", zipSize);
		outBundle.putString(prefix + "cost", cost);
		outBundle.putBoolean(prefix + "isStarting", isStarting);
		outBundle.putBoolean(prefix + "special", special);
		outBundle.putBoolean(prefix + "hot", hot);
		outBundle.putBoolean(prefix + "paid", paid);
		outBundle.putBoolean(prefix + "limit", limit);
		outBundle.putInt(prefix + "socialPoint", socialPoint);
		outBundle.putLong(prefix + "limitBeginDate", limitBeginDate);
		outBundle.putLong(prefix + "limitEndDate", limitEndDate);
		outBundle.putInt(prefix + "limitTotal", limitTotal);
		outBundle.putInt(prefix + "limitRest", limitRest);
		outBundle.putInt(prefix + "totalUserCount", totalUserCount);
		outBundle.putBoolean(prefix + "isNew", isNew);
		outBundle.putInt(prefix + "costForAction", costForAction);
		outBundle.putLong(prefix + "eventBeginDate", eventBeginDate);
		outBundle.putLong(prefix + "eventEndDate", eventEndDate);
		outBundle.putString(prefix + "linkUrl", linkUrl);
		outBundle.putBoolean(prefix + "isIntro", isIntro);
		outBundle.putInt(prefix + "cookieCost", cookieCost);
		outBundle.putString(prefix + "grade", grade);
		outBundle.putInt(prefix + "heartCnt", heartCnt);
		outBundle.putInt(prefix + "adCnt", adCnt);
	}
	/**
	 * Keys missing from the Bundle fall back to Bundle defaults: null for strings, 0 for numbers,
	 * false for flags.
	 */
	public void restoreInstanceState(Bundle savedState, String prefix) {
		this.objId = savedState.getString(prefix + "objId");
		this.zipUrl = savedState.getString(prefix + "zip");
		this.infoUrl = savedState.getString(prefix + "info");
		this.scenarioUrl = savedState.getString(prefix + "scenario");
		this.zipSize = savedState.getLong(prefix + "zipSize");
		this.cost = savedState.getString(prefix + "cost");
		this.isStarting = savedState.getBoolean(prefix + "isStarting");
		this.special = savedState.getBoolean(prefix + "special");
		this.hot = savedState.getBoolean(prefix + "hot");
		this.paid = savedState.getBoolean(prefix + "paid");
		this.limit = savedState.getBoolean(prefix + "limit");
		this.socialPoint = savedState.getInt(prefix + "socialPoint"); 
		this.limitBeginDate = savedState.getLong(prefix + "limitBeginDate"); 
		this.limitEndDate = savedState.getLong(prefix + "limitEndDate"); 
		this.limitTotal = savedState.getInt(prefix + "limitTotal"); 
		this.limitRest = savedState.getInt(prefix + "limitRest"); 
		this.totalUserCount = savedState.getInt(prefix + "totalUserCount");
		this.isNew = savedState.getBoolean(prefix + "isNew"); 
		this.costForAction = savedState.getInt(prefix + "costForAction");
		this.eventBeginDate = savedState.getLong(prefix + "eventBeginDate");
		this.eventEndDate = savedState.getLong(prefix + "eventEndDate");
		this.linkUrl = savedState.getString(prefix + "linkUrl");
		this.isIntro = savedState.getBoolean(prefix + "isIntro");
		this.cookieCost = savedState.getInt(prefix + "cookieCost");
		this.grade = savedState.getString(prefix + "grade");
		this.heartCnt = savedState.getInt(prefix + "heartCnt");
		this.adCnt = savedState.getInt(prefix + "adCnt");
	}
	
	/**
	 * Copies only the sale and display state; URLs, zipSize, isStarting, isIntro, grade, adCnt and
	 * objId keep this object's values.
	 */
	public void updateSaleInfo(RawDataBase source) {
		this.hot = source.hot;
		this.paid = source.paid;
		this.limit = source.limit;
		this.socialPoint = source.socialPoint;
		this.limitBeginDate = source.limitBeginDate;
		this.limitEndDate = source.limitEndDate;
		this.limitTotal = source.limitTotal;
		this.limitRest = source.limitRest;
		this.totalUserCount = source.totalUserCount;
		this.cost = source.cost;
		this.isNew = source.isNew; 
		this.costForAction = source.costForAction;
		this.eventBeginDate = source.eventBeginDate;
		this.eventEndDate = source.eventEndDate;
		this.special = source.special;
		this.linkUrl = source.linkUrl;
		this.cookieCost = source.cookieCost;
		this.heartCnt = source.heartCnt;
	}
	
	/**
	 * Missing numbers become 0, and flags need the exact string "Y".
	 */
	public void updateSaleInfo(JSONObject jsonObj) {
		this.hot = "Y".equals(JsonUtils.getJsonString(jsonObj, "hot"));
		this.paid = "Y".equals(JsonUtils.getJsonString(jsonObj, "paid"));
		this.limit = "Y".equals(JsonUtils.getJsonString(jsonObj, "limit"));
		this.socialPoint = JsonUtils.getJsonInt(jsonObj, "socialPoint", 0); 
		// The JSON dates are in seconds and are stored in milliseconds, so 1500 becomes 1500000.
		this.limitBeginDate = JsonUtils.getJsonLong(jsonObj, "limitBeginDate", 0) * 1000; 
		this.limitEndDate = JsonUtils.getJsonLong(jsonObj, "limitEndDate", 0) * 1000; 
		this.limitTotal = JsonUtils.getJsonInt(jsonObj, "limitTotal", 0); 
		this.limitRest = JsonUtils.getJsonInt(jsonObj, "limitRest", 0); 
		this.totalUserCount = JsonUtils.getJsonInt(jsonObj, "total", 0);
		this.cost = JsonUtils.getJsonString(jsonObj, "cost");
		this.isNew = "Y".equals(JsonUtils.getJsonString(jsonObj, "new"));
		this.costForAction = JsonUtils.getJsonInt(jsonObj, "cookie", 0);
		this.eventBeginDate = JsonUtils.getJsonLong(jsonObj, "eventBeginDate", 0) * 1000; 
		this.eventEndDate = JsonUtils.getJsonLong(jsonObj, "eventEndDate", 0) * 1000; 
		this.special = "Y".equals(JsonUtils.getJsonString(jsonObj, "special"));
		this.linkUrl = JsonUtils.getJsonString(jsonObj, "linkUrl");
		

		this.cookieCost = JsonUtils.getJsonInt(jsonObj, "cookieCost", 0); 
		this.heartCnt =  JsonUtils.getJsonInt(jsonObj, "heartCnt", 0);
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		super.writeToParcel(p, flags);
		// The version tag is written first. Appending a field means raising this number and adding
		// a matching version branch in readFromParcel; fields after cost are read only from tagged
		// data.
		p.writeString("v8");
		p.writeString(this.zipUrl);
		p.writeString(this.infoUrl);
		p.writeString(this.scenarioUrl);
		p.writeInt(this.hot ? 1 : 0);
		p.writeInt(this.paid ? 1 : 0);
		p.writeInt(this.limit ? 1 : 0);
		p.writeLong(this.limitBeginDate);
		p.writeLong(this.limitEndDate);
		p.writeInt(this.limitTotal);
		p.writeInt(this.limitRest);
		p.writeInt(this.totalUserCount);
		p.writeLong(this.zipSize);
		p.writeString(this.cost);
		p.writeInt(this.socialPoint);
		p.writeInt(this.isNew ? 1 : 0);
		p.writeInt(this.costForAction);
		p.writeLong(eventBeginDate);
		p.writeLong(eventEndDate);
		p.writeInt(this.isIntro ? 1 : 0);
		p.writeInt(this.cookieCost);
		p.writeString(this.grade);
		p.writeInt(this.heartCnt);
		p.writeInt(this.adCnt);
	}
}
