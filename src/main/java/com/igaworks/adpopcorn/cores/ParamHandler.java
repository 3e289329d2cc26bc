package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the identity of this app and user (app key, hash key, usn, market, network, ad id) and
 * builds the JSON request bodies from it.
 */
public class ParamHandler {

	private String appKey = "";
	private String hashKey = "";
	private String usn = "";
	private String market = "";
	private String network = "";
	private String adId = "";
	private boolean domesticStore = false;
	private boolean initialized = false;
	private boolean requesting = false;
	/**
	 * Parameters set through setParam under any other key; they are sent with every request.
	 */
	private HashMap<String, String> extraParams = new HashMap<String, String>();
	/**
	 * Device fields collected by initialize.
	 */
	private String model = "";
	private String osVersion = "";
	private String language = "";
	private String country = "";

	public ParamHandler(Context context) {
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setUsn(String usn) {
		this.usn = usn;
	}

	public void setDomesticStore(boolean domesticStore) {
		this.domesticStore = domesticStore;
	}

	/**
	 * The meta data keys igaworks_app_key and igaworks_hash_key set the app key and hash key; any
	 * other key is kept as an extra request parameter.
	 */
	public void setParam(String key, String value) {
		if ("igaworks_app_key".equals(key))
			setAppKey(value);
		else if ("igaworks_hash_key".equals(key))
			setHashKey(value);
		else
			extraParams.put(key, value);
	}

	public String getAppKey() {
		return appKey;
	}

	public String getHashKey() {
		return hashKey;
	}

	public String getUsn() {
		return usn;
	}

	public String getAdId() {
		return adId;
	}

	public boolean isAdIdSet() {
		return adId != null && adId.length() > 0;
	}

	public void setRequesting(boolean requesting) {
		this.requesting = requesting;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sets the ad id and collects the device fields sent with every request.
	 */
	public void initialize(Context context, String adId) {
		this.adId = adId;
		this.model = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
		Locale locale = Locale.getDefault();
		this.language = locale.getLanguage();
		this.country = locale.getCountry();
		this.initialized = true;
	}

	/**
	 * Body of the video list request. A non-empty key is added with its value.
	 */
	public String buildParams(Context context, String key, String value) {
		JSONObject params = buildIdentity();
		try {
			if (key != null && key.length() > 0)
				params.put(key, value);
		} catch (JSONException e) {
		}
		return params.toString();
	}

	/**
	 * Identity fields plus the given array under the given name.
	 */
	public String buildActionParams(Context context, String name, JSONArray data) {
		JSONObject params = buildIdentity();
		try {
			params.put(name, data);
		} catch (JSONException e) {
		}
		return params.toString();
	}

	/**
	 * Body of one offerwall page request.
	 */
	public String getOfferwallParameter(Context context, int pageIndex, String userId) {
		JSONObject params = buildIdentity();
		try {
			params.put("page", pageIndex);
			params.put("user_id", userId);
		} catch (JSONException e) {
		}
		return params.toString();
	}

	private JSONObject buildIdentity() {
		JSONObject params = new JSONObject();
		try {
			params.put("app_key", appKey);
			params.put("usn", usn);
			params.put("adid", adId);
			params.put("market", market);
			params.put("network", network);
			params.put("domestic_store", domesticStore);
			params.put("model", model);
			params.put("os_version", osVersion);
			params.put("language", language);
			params.put("country", country);
			Iterator<String> keys = extraParams.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, extraParams.get(key));
			}
		} catch (JSONException e) {
		}
		return params;
	}
}
