/*
 * Stand-in for the advertising-id bridge (Google Play services advertising id). Instead of asking
 * Play services it keeps one random id in its own preferences.
 */
package com.igaworks.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIDManger {

	private static DeviceIDManger instance;
	private AdvertisingIdClient.AdInfo adInfo;

	public static synchronized DeviceIDManger getInstance(Context context) {
		if (instance == null)
			instance = new DeviceIDManger();
		return instance;
	}

	/**
	 * Returns the id already read, or null the first time; either way the listener gets it later
	 * on a background thread.
	 */
	public AdvertisingIdClient.AdInfo getAndroidADID(final Context context, final AdvertisingIdClient.ADIDCallbackListener listener) {
		AdvertisingIdClient.AdInfo known = adInfo;
		new Thread() {
			public void run() {
				SharedPreferences prefs = context.getSharedPreferences("igaworks_adid", Context.MODE_PRIVATE);
				String id = prefs.getString("adid", null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					prefs.edit().putString("adid", id).commit();
				}
				adInfo = new AdvertisingIdClient.AdInfo(id);
				if (listener != null)
					listener.onResult(adInfo);
			}
		}.start();
		return known;
	}
}
