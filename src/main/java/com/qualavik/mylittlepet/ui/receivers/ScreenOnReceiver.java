/*
 * Logs the broadcast and dispatches EVTID_SCREEN_ON with no data. The intent's action and extras
 * are never read, so any broadcast routed here has the same effect.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;

/**
 * 화면 on 상태 broadcast. user present receiver보다 우선해서 호출됨. (잠금해제 전)
 *
 */

public class ScreenOnReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "ScreenOnReceiver!!");
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SCREEN_ON, null);
	}
}
