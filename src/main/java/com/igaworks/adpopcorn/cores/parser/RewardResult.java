package com.igaworks.adpopcorn.cores.parser;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reward completion answer: Result, ResultCode and ResultMsg.
 */
public class RewardResult {

	private String json;
	private boolean success;
	private int resultCode;
	private String message;

	public RewardResult(Context context, String json) {
		this.json = json;
	}

	/**
	 * Text that is not a JSON object throws.
	 */
	public void parse() throws JSONException {
		JSONObject obj = new JSONObject(json);
		success = obj.optBoolean("Result", false);
		resultCode = obj.optInt("ResultCode", 0);
		message = obj.optString("ResultMsg", "");
	}

	public boolean isSuccess() {
		return success;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}
}
