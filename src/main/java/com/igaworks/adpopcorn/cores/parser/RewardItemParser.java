package com.igaworks.adpopcorn.cores.parser;

import android.content.Context;

import com.igaworks.adpopcorn.cores.model.APClientRewardItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the pending reward items answer: Result, ResultCode, ResultMsg, AppKey, HashKey, Usn and
 * the RewardItems array of {ItemKey, ItemName, Quantity}.
 */
public class RewardItemParser {

	private String json;
	private boolean success;
	private int resultCode;
	private String message;
	private String appKey;
	private String hashKey;
	private String usn;

	public RewardItemParser(Context context, String json) {
		this.json = json;
	}

	/**
	 * Returns the items (empty when there are none) and keeps the header values for the getters.
	 * Text that is not a JSON object, or an item without ItemKey, throws.
	 */
	public List parseItems() throws JSONException {
		JSONObject obj = new JSONObject(json);
		success = obj.optBoolean("Result", false);
		resultCode = obj.optInt("ResultCode", 0);
		message = obj.optString("ResultMsg", "");
		appKey = obj.optString("AppKey", "");
		hashKey = obj.optString("HashKey", "");
		usn = obj.optString("Usn", "");

		List items = new ArrayList();
		JSONArray array = obj.optJSONArray("RewardItems");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				items.add(new APClientRewardItem(item.getString("ItemKey"), item.optString("ItemName", ""), item.optInt("Quantity", 0)));
			}
		}
		return items;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getHashKey() {
		return hashKey;
	}

	public String getMessage() {
		return message;
	}

	public String getUsn() {
		return usn;
	}
}
