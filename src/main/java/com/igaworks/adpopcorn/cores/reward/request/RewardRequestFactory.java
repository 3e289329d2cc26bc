package com.igaworks.adpopcorn.cores.reward.request;

import android.content.Context;

import com.igaworks.adpopcorn.cores.common.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the reward completion request of client reward mode.
 */
public class RewardRequestFactory {

	private String appKey = "";
	private String usn = "";

	public RewardRequestFactory() {
	}

	/**
	 * The app key and usn used when a request is built without them.
	 */
	public void setup(String appKey, String usn, Context context) {
		this.appKey = appKey;
		this.usn = usn;
	}

	/**
	 * {app_key, usn, item_key, adid, sign}; sign is the HMAC of app key, usn and item key with the
	 * hash key. An empty app key or usn is taken from setup.
	 */
	public JSONObject buildCompleteRequest(String appKey, String hashKey, String usn, String itemKey, String adid) throws JSONException {
		if (appKey == null || appKey.length() == 0)
			appKey = this.appKey;
		if (usn == null || usn.length() == 0)
			usn = this.usn;
		JSONObject request = new JSONObject();
		request.put("app_key", appKey);
		request.put("usn", usn);
		request.put("item_key", itemKey);
		request.put("adid", adid);
		request.put("sign", CryptoUtils.makeHmacSignature(hashKey, appKey + usn + itemKey));
		return request;
	}
}
