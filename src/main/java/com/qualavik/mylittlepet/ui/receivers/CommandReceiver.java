/*
 * Relays broadcasts that carry extras to PetService. A null intent, or one with no extras, is
 * dropped without logging.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppLogger;

import com.qualavik.mylittlepet.ui.home.PetService;

public class CommandReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// uiCmd가 있으면 PetService로 바로 전달하고, 없으면 모든 extra를 PetService로 넘긴다
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_CMD, "CommandReceiver : " + intent.toString());

				String uiCmd = intent.getStringExtra("uiCmd");	// 외부 브로드캐스트를 위한 코드
				if (uiCmd != null) {
					// The command goes through a static call, and no service is started on this
					// path.
					PetService.handleExCmd(uiCmd);
				}
				else {
					// Without uiCmd, the whole extras bundle is copied into an explicit service
					// start with the pet.action.test.cmd action.
					Intent i = new Intent(context, PetService.class);
					i.setAction("pet.action.test.cmd");
					i.putExtras(bundle);
					context.startService(i);
				}
			}
		}
	}

}
