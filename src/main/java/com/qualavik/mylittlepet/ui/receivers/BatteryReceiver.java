/*
 * Turns battery-change broadcasts into two app events: a level event when the charge drops into a
 * lower tens band, and a usage event when at least 10 points were used over thirty or more
 * minutes. Static fields carry state between broadcasts. Each event is sent from the completion
 * listener of a zero-delay DelayedCommand.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import app.util.AppLogger;

import app.command.DelayedCommand;
import app.command.Command;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;

/**
 * 배터리 이벤트 수신
 *
 */
public class BatteryReceiver extends BroadcastReceiver {
	/**
	 * Starts at 0, so the first broadcast never counts as a drop.
	 */
	public static int currentLevel;		// 현재 배터리 레벨
	public static long last30MinuteTime = 0;
	public static int last30MinuteLevel;
	
	void dispatchBatteryLevelEvent(int level) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_EVENT, "Battery Level Event : " + level);

		DelayedCommand delayed = new DelayedCommand(0);
		delayed.setTag(level);
		delayed.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_BATTERY_LEVEL, command.getTag());
			}
			
		});
    	delayed.execute();
	}

	void dispatchBatteryUsageEvent(int usage) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_EVENT, "Battery Usage Event : " + usage);

		DelayedCommand delayed = new DelayedCommand(0);
		delayed.setTag(usage);
		delayed.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_BATTERY_USAGE, command.getTag());
			}
			
		});
    	delayed.execute();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// Example: 41 to 39 crosses from band 4 to band 3 and sends 30, 39 to 35 sends
			// nothing, and 45 to 25 sends only 20.
			if (level < currentLevel) {
				// 이전 레벨보다 낮은 경우 (그렇다고 onChanged event가 감소시에만 호출된다는 보장은 없다)
				if (level / 10 != currentLevel / 10) {
					// 레벨 10 단위로 변화시 이벤트
					int lv = (level / 10) * 10;
					dispatchBatteryLevelEvent(lv);
				}
			}
			currentLevel = level;
			
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_EVENT, "Battery Level : " + currentLevel);
			
			// 매 30분 기록 (10%씩)
			long time = SystemClock.elapsedRealtime();	// 절전 중에도 흐름
			// The first broadcast only records the baseline. The window is checked only when a
			// broadcast arrives, so it can run past thirty minutes.
			if (last30MinuteTime == 0) {
				last30MinuteTime = time;
				last30MinuteLevel = currentLevel;
			}
			else if (time - last30MinuteTime >= 1800000L) {
				// Example: 80 to 63 gives 17, which is sent as 10. A rise while charging gives a
				// negative value and no event, but the baseline still resets.
				int usage = last30MinuteLevel - currentLevel;
				if (usage >= 10) {
					// 이벤트 Sender!!
					usage = (usage / 10) * 10;
					dispatchBatteryUsageEvent(usage);
				}
				last30MinuteLevel = currentLevel;
				last30MinuteTime = time;
			}
		}
	}
}
