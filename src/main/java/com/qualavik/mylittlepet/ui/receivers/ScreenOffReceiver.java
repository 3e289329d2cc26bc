package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;

/**
 * 화면 off 상태 broadcast.
 *
 */

public class ScreenOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "ScreenOffReceiver!!");
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SCREEN_OFF, null);
	}
}
