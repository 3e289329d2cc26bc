/*
 * Reacts to time broadcasts by updating the current hour in AppEnvironment at once, then checking
 * the time offset after a one-second delay. The check runs only when an account exists. It saves
 * the offset from ServerRequest under app.locale.timeoffset when none is stored yet.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import app.util.AppLogger;
import app.util.PrefsStore;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.ServerRequest;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.ProfileManager;

/**
 * 시간대 변화 감지
 *
 */
public class TimeChangeReceiver extends BroadcastReceiver {
	public static void checkLocalChange(boolean delayed) {
		// A value of true only adds a three-second wait, then reruns the check with false.
		if (delayed) {
			DelayedCommand cmd = new DelayedCommand(3000);
			cmd.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					checkLocalChange(false);
				}});
			cmd.execute();
		}
		else {
			ProfileManager prof = ProfileManager.getInstance();
			if (prof.hasAccount()) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_CHANCE, "CheckLocaleChange");

				// 시간 대 오프셋을 구한다
				String tzoffset = ServerRequest.getTimeOffset();
				String prevOffset = PrefsStore.getStrValue(AppEnvironment.getInstance().getContext(), "app.locale.timeoffset", null);
				// A saved offset is never replaced here, so only the first value seen is kept.
				if (prevOffset == null) {
					// 저장된 오프셋이 없으면 최초 값으로 저장한다
					if (AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_CHANCE, "First Time Offset : " + tzoffset);

					PrefsStore.setStrValue(AppEnvironment.getInstance().getContext(), "app.locale.timeoffset", tzoffset);
				}
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "TimeChangeReceiver!!");
		
		Time time = new Time();
		time.setToNow();
		AppEnvironment.getInstance().updateCurrentHour(time);
		// Uses its own one-second command rather than checkLocalChange(true), which would wait
		// three seconds.
		DelayedCommand cmd = new DelayedCommand(1000);
		cmd.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				checkLocalChange(false);
			}});
		cmd.execute();
	}
}
