/*
 * Stand-in for the advertising-id bridge (the Google Play services advertising id that the SDK
 * reads through DeviceIDManger). Only the types the SDK uses.
 */
package com.igaworks.core;

public class AdvertisingIdClient {

	public interface ADIDCallbackListener {
		void onResult(AdInfo adInfo);
	}

	public static class AdInfo {
		private final String id;

		public AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
