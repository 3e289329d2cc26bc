/*
 * Handles alarm broadcasts by their cmd extra: a random app notification, the daily report check,
 * app recovery, forwarding a push message, or a heart count sync. A missing or unknown cmd does
 * nothing. The daily report keeps its last time, in server time, in the LastDailyReportTime
 * setting. After each check it reserves the next alarm through AlarmScheduler.
 */
package com.qualavik.mylittlepet.ui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import app.util.AppLogger;
import app.util.DateFormatter;
import app.util.PrefsStore;

import com.qualavik.mylittlepet.core.AlarmScheduler;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.notification.PushNotifier;

public class HelloPetAlarmReceiver extends BroadcastReceiver {
	public static void checkDailyReport(Context context) {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "checkDailyReport");

		long serverTime = ServerTime.getCurrentServerTime();
		long lastReportTime = PrefsStore.getConfigLong(context, "LastDailyReportTime", 0);
		
		// Example: with the last report at T, a check at T+10h gives no report, while a check at
		// T+25h fires the report and stores the new time.
		if (serverTime >= lastReportTime + 86400000L) {
			// 마지막 리포트 이후 하루 이상 경과
			// 일일 리포트 처리
			AppEnvironment.getInstance().trackScreenView("DailyReport");
			PrefsStore.setConfigLong(context, "LastDailyReportTime", serverTime);
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Daily Report!!");
		}
		
		// The next time is worked out from the value read before any update above, so with the
		// last report at T and now at T+10h the next report is T+24h.
		long nextReportTime = lastReportTime == 0 ? serverTime : lastReportTime;
		nextReportTime += 86400000L;
		
		// Example: a report that just fired at T+25h leaves T+24h already past, so the next time
		// becomes now plus one minute.
		if (nextReportTime < serverTime)	// 마지막 리포트 이후 며칠 경과한 경우?
			nextReportTime = serverTime + 60000L;
		
		// alarm 등록 필요. 1분 뒤로 잡고, 서버 시간을 알람으로 사용하려면 device time으로 변환 필요!
		long alarmTime = ServerTime.convertServerToDeviceTime(nextReportTime + 60000L);
		AlarmScheduler.getInstance().reserveDailyReport(context, alarmTime);
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Next Daily Report Time : " + DateFormatter.getDateTimeString(nextReportTime));
	}

	void sendAppNotification() {
		// 랜덤한 알림
		Context context = AppEnvironment.getInstance().getContext();
		Resources res = context.getResources();
		String[] list = res.getStringArray(R.array.app_noti_strings);
		int n = AppUtils.getRandomInt(list.length);
		// Built like a push intent, so PushNotifier handles the random line through the same
		// method as a real push message.
		Intent intent = new Intent();
		intent.putExtra("message", list[n]);
		intent.putExtra("type", "XT");

		PushNotifier notifier = new PushNotifier(context);
		notifier.newProcessPushNotiMessage(context, intent, null);

		PushNotifier.scheduleAppNoti(context, false);
	}

	void processPushMessage(Intent intent) {
		Context context = AppEnvironment.getInstance().getContext();
		PushNotifier pushNotifier = new PushNotifier(context);
		pushNotifier.newProcessPushNotiMessage(context, intent, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		String cmd = intent.getStringExtra("cmd");

		if ("appNoti".equals(cmd)) {
			// 랜덤한 앱 알림 설정
			sendAppNotification();
		}
		else if ("dailyReport".equals(cmd)) {
			checkDailyReport(context);
		}
		else if ("recoverApp".equals(cmd)) {
			// 앱 기능 회복
			AlarmScheduler.getInstance().reserveAppRecovery(context, 0);
		}
		else if ("push".equals(cmd)) {
			processPushMessage(intent);
		}
		else if ("syncHeart".equals(cmd)) {
			// 하트 카운트 동기화
			HeartManager.getInstance().syncCount();
		}
	}

}
