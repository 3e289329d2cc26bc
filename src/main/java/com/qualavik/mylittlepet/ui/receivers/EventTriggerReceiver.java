/*
 * Every broadcast it receives, whatever its action or extras, becomes an EVTID_CONFIG_CHANGED
 * event with no data.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;

public class EventTriggerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 데이터 없는 이벤트를 dispatch한다
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_CONFIG_CHANGED, null);
	}
}
