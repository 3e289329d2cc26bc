/*
 * Logs each broadcast and dispatches EVTID_USER_PRESENT with no data. Nothing from the intent is
 * read, so any action routed here has the same effect.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;

public class UserPresentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "UserPresentReceiver!!");
		
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_USER_PRESENT, null);
	}
}
