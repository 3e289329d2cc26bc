package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Network label and request signatures.
 */
public class CryptoUtils {

	/**
	 * "wifi", "mobile" or "none" for the active network; "unknown" when it cannot be read (for
	 * example without the ACCESS_NETWORK_STATE permission).
	 */
	public static String getNetworkName(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return "none";
			return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * Hex SHA-256 of the campaign key followed by the auth token.
	 */
	public static String makeSignature(String campaignKey, String authToken) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return toHex(digest.digest((campaignKey + authToken).getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Hex HMAC-SHA256 of the data, keyed with the app's hash key.
	 */
	public static String makeHmacSignature(String hashKey, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec((hashKey == null ? "" : hashKey).getBytes("UTF-8"), "HmacSHA256"));
			return toHex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
