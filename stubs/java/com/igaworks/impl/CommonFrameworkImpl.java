/*
 * Stand-in for the IGAWorks common (adbrix analytics) framework: sessions and custom events are
 * only logged, nothing is sent.
 */
package com.igaworks.impl;

import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.ICommonAPCallbackListener;

public class CommonFrameworkImpl {

	private static final String TAG = "IGAW_FRAMEWORK";
	private ICommonAPCallbackListener callbackListener;

	public void setCommonAPCallbackListener(ICommonAPCallbackListener listener) {
		this.callbackListener = listener;
	}

	public void startSession(Context context) {
		Log.d(TAG, "startSession");
	}

	public void endSession() {
		Log.d(TAG, "endSession");
	}

	public void custom(String group, String event, String param) {
		Log.d(TAG, "custom " + group + " " + event + " " + param);
	}

	public void flush() {
		Log.d(TAG, "flush");
	}
}
