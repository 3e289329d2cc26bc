/*
 * Holds the header of a pending reward items answer, the same values RewardItemParser exposes.
 * This keeps the app key, hash key and usn that RewardRequestFactory.buildCompleteRequest takes
 * available after parsing. Each setter overwrites without checks; before any set, the strings are
 * null and success is false.
 */
package com.igaworks.adpopcorn.cores.reward.store;

/**
 * Header values of the last pending reward items answer.
 */
public class RewardCache {

	private boolean success;
	private int resultCode;
	private String appKey;
	private String hashKey;
	private String message;
	private String usn;

	public RewardCache() {
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	public String getHashKey() {
		return hashKey;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setUsn(String usn) {
		this.usn = usn;
	}

	public String getUsn() {
		return usn;
	}
}
