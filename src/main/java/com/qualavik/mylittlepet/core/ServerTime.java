/*
 * Static holder for an estimate of the server clock plus a few preference-backed home settings and
 * friend-name lookups. The clock stores a server timestamp together with the elapsedRealtime tick
 * at which it was received, so the estimate keeps moving forward even if the device clock is
 * changed. init seeds it from the device clock until setServerDate supplies a real value.
 * Conversions between device and server times use the current offset, and dev mode skips the
 * offset entirely.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import org.json.JSONObject;

import app.util.JsonUtils;
import app.util.PrefsStore;

public class ServerTime {
	/**
	 * Server timestamp in milliseconds at the moment startTick was captured.
	 */
	static long serverTime;
	/**
	 * elapsedRealtime value paired with serverTime; this tick keeps counting across process
	 * restarts until a reboot, which is why it can be saved and restored.
	 */
	static long startTick;
	/**
	 * Value read from the battery-rate setting; it stays 0 when the setting is missing or cannot
	 * be parsed at init.
	 */
	static float frameSkipRate;
	private ServerTime() {
	}
	
	/**
	 * Adds the current server-minus-device offset. For example, if the server is 5,000 ms ahead,
	 * device time T becomes T + 5,000.
	 */
	public static long convertDeviceToServerTime(long time) {
		if (!AppUtils.IS_DEV_MODE) {
			long delta = getCurrentServerTime() - System.currentTimeMillis();
			return time + delta;
		}
		return time;
	}

	/**
	 * Does the reverse of convertDeviceToServerTime, so a round trip returns the same value when
	 * the offset does not change between the calls.
	 */
	public static long convertServerToDeviceTime(long time) {
		if (!AppUtils.IS_DEV_MODE) {
			long delta = System.currentTimeMillis() - getCurrentServerTime();
			return time + delta;
		}
		return time;
	}
	
	// server time at the last sync plus the time elapsed since then
	public static long getCurrentServerTime() {
		// In dev mode the device clock is used directly, so setServerDate has no effect on the
		// value returned.
		if (AppUtils.IS_DEV_MODE)
			return System.currentTimeMillis();

		// Example: with serverTime 1,000,000 recorded at tick 500, a call at tick 2,500 returns
		// 1,002,000.
		return (SystemClock.elapsedRealtime() - startTick) + serverTime;
	}
	
	public static float getFrameSkipRate() {
		return frameSkipRate;
	}

	/**
	 * Tries "friendName", then "nickname", and then builds a name from petId and petName.
	 */
	public static String getFriendName(Intent intent) {
		String friendName = intent.getStringExtra("friendName");
		if (friendName == null)
		{
			friendName = intent.getStringExtra("nickname");
			if (friendName == null)
				friendName = AppUtils.getPetParentName(intent.getStringExtra("petId"), intent.getStringExtra("petName"), false);
		}
		return friendName;
	}

	public static String getFriendName(JSONObject head) {
		String friendName = JsonUtils.getJsonString(head, "friendName");
		if (friendName == null)
		{
			friendName = JsonUtils.getJsonString(head, "nickname");
			if (friendName == null)
				friendName = AppUtils.getPetParentName(JsonUtils.getJsonString(head, "petId"), JsonUtils.getJsonString(head, "petName"), false);
		}
		return friendName;
	}

	/**
	 * Until setServerDate runs, the server clock equals the device clock.
	 */
	public static void init(Context context) {
		startTick = SystemClock.elapsedRealtime();
		serverTime = System.currentTimeMillis();
		try {
			// A parse failure is ignored here, so startup continues with the previous rate.
			frameSkipRate = Float.parseFloat(PrefsStore.getConfigString(context, "setting.home.battery.rate", "0"));
		} catch (Throwable t) {
			// ignore
		}
	}
	
	/**
	 * The value is returned as a preference string that defaults to "1".
	 */
	public static String isHomePetVisible() {
		Context context = AppEnvironment.getInstance().getContext();
		return PrefsStore.getConfigString(context, "setting.home.visible_pet", "1");
	}
	
	/**
	 * Restores the saved pair together so that the elapsed-time calculation stays consistent.
	 */
	public static void restoreInstanceState(Bundle savedInstanceState) {
		startTick = savedInstanceState.getLong("startTick");
		serverTime = savedInstanceState.getLong("serverTime");
	}
	
	public static void saveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong("startTick", startTick);
		savedInstanceState.putLong("serverTime", serverTime);
	}
	
	public static void setHomePetVisible(String value) {
		Context context = AppEnvironment.getInstance().getContext();
		PrefsStore.setConfigString(context, "setting.home.visible_pet", value);
	}
	
	public static void setServerDate(long date) {
		// A zero date is ignored and the current sync is kept.
		if (date != 0) {
			startTick = SystemClock.elapsedRealtime();
			serverTime = date;
		}
	}
	
	/**
	 * Unlike init, this call does not catch a parse failure.
	 */
	public static void updateBatteryUsage() {
		Context context = AppEnvironment.getInstance().getContext();
		frameSkipRate = Float.parseFloat(PrefsStore.getConfigString(context, "setting.home.battery.rate", "0"));
	}

}
