package com.igaworks.adpopcorn.cores.reward.store;

import android.content.Context;

import com.igaworks.adpopcorn.cores.common.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app key, hash key and usn for the pending reward items request.
 */
public class RewardDataStore {

	private String appKey;
	private String hashKey;
	private String usn;

	public RewardDataStore() {
	}

	public void setup(String appKey, String hashKey, String usn, Context context) {
		this.appKey = appKey;
		this.hashKey = hashKey;
		this.usn = usn;
	}

	/**
	 * {app_key, usn, adid, sign}; sign is the HMAC of app key and usn with the hash key. Returns
	 * null until an app key and a usn are set up.
	 */
	public JSONObject buildPendingRequest(String adid) throws JSONException {
		if (appKey == null || appKey.length() == 0 || usn == null || usn.length() == 0)
			return null;
		JSONObject request = new JSONObject();
		request.put("app_key", appKey);
		request.put("usn", usn);
		request.put("adid", adid);
		request.put("sign", CryptoUtils.makeHmacSignature(hashKey, appKey + usn));
		return request;
	}
}
