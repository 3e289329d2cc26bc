/*
 * Posts the app's status-bar notifications for push messages, registers the device with Google
 * Cloud Messaging, keeps the launcher badge count and schedules a local reminder alarm based on
 * the last app run. Incoming intents go through newProcessPushNotiMessage. It throttles bursts and
 * drops messages for other accounts or repeated push ids. It then either switches logging on or
 * off, or builds the text with getNotiMessageFromIntent and posts it with notificationWithText.
 * The badge count and the last push id are static, while the one-second burst timer belongs to
 * each instance.
 */
package com.qualavik.mylittlepet.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import app.command.Command;
import app.command.DelayedCommand;
import app.util.AppLogger;
import app.util.PrefsStore;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PushNotifier
{
	private final Context appContext;
	public PushNotifier(Context context)
	{
		appContext = context;
	}
	long lastMessageTime;			// GCM 메시지가 중복으로 들어오는 경우 감지용
	final int version = 1;
	static int badgeCount = 0;

	static String lastPushId;

	public static String getNotiMessageFromIntent(Context context, Intent intent)
	{
		// Starts with a generic pet label and swaps in the name from the pet's resource when petId
		// is given and that resource loads.
		String petName = AppUtils.getResString(R.string.common_ui_pet);

		String errorMsg = "";
		String petId = intent.getStringExtra("petId");
		if(!StringUtil.isEmpty(petId))
		{
			ObjResource res = ObjResourceManager.getInstance().loadObjResource(context, "pet", petId);
			if (res != null)
				petName = res.getObjInfo().getName();
			else
			{
				errorMsg = AppUtils.getResString(R.string.etc_alert_error_need_res_update);
				// Marks the caller's intent, which is later passed to
				// MainActivity.getIntentFromNoti, and appends an update notice to the message.
				intent.putExtra("needUpdate", "1");
			}
		}

		String petNameParam = intent.getStringExtra("petName");
		String message = intent.getStringExtra("message");

		// The placeholders [[FRIEND_UID]], [[PET_NAME]] and [[PET_ID]] become the friend name, the
		// petName extra and the resolved pet name, each only when that value is non-null.
		String friendName = ServerTime.getFriendName(intent);
		if(friendName != null)
			message = message.replace("[[FRIEND_UID]]", friendName);

		if(petNameParam != null)
			message = message.replace("[[PET_NAME]]", petNameParam);
		if(petName != null)
			message = message.replace("[[PET_ID]]", petName);

		message += errorMsg;
		return message;
	}

	public static void notificationWithText(Context context, String title, String message, int iconId, Intent action, int notiId, boolean isImportant, PendingIntent pendingIntent)
	{
		// The hash of the number's decimal string serves as both the notification id and the
		// request code, so a later notice of the same level replaces the earlier one.
		notiId = ("" + notiId).hashCode();
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if(pendingIntent == null)
			pendingIntent = PendingIntent.getActivity(context, notiId, action, flags);

		NotificationCompat.Builder notification;
		// 중요하지 않은 알림이 쌓이면 소리 없이 표시
		if(!isImportant && badgeCount >= 3 && !AppEnvironment.getInstance().isImportantActivityResumed()) {
			int notiMode;

			// This is quiet mode. A badge count of 3 or 4 vibrates and flashes lights without
			// sound, and 5 or more only flashes lights.
			if(badgeCount < 5)
				notiMode = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			else
				notiMode = Notification.DEFAULT_LIGHTS;

			notification = new NotificationCompat.Builder(context)
					.setDefaults(notiMode)
					.setSmallIcon(iconId)
					.setTicker(title)
					.setContentTitle(title)
					.setContentText(message)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);
		}
		else
		{
			Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Important notices, badge counts below three, or an important activity on screen get
			// all defaults plus the default notification sound.
			notification = new NotificationCompat.Builder(context)
					.setDefaults(-1)
					.setSound(notiSound)
					.setSmallIcon(iconId)
					.setTicker(title)
					.setContentTitle(title)
					.setContentText(message)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentIntent(pendingIntent);
		}
		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(notiId, notification.build());
	}

	public static void registerPushNotiService(Context context)
	{
		PushNotifier helper = new PushNotifier(context);
		helper.registerGcmToken();
	}

	public static void scheduleAppNoti(Context context, boolean isLater)
	{
		long lastRunTime;
		// When isLater is set, now is recorded as the last run, so the alarm lands three days
		// ahead; otherwise the stored run time is used.
		if(isLater) {
			lastRunTime = System.currentTimeMillis();
			PrefsStore.setConfigLong(context, "LastAppRunTime", lastRunTime);
		}
		else
			lastRunTime = PrefsStore.getConfigLong(context, "LastAppRunTime", 0L);

		long elapsed, nextTime;
		long currentTime = System.currentTimeMillis();

		// Picks the first of 3, 7, 14 or 30 days after the last run that is still ahead, so 5 days
		// elapsed gives the last run plus 7 days.
		elapsed = currentTime - lastRunTime;
		if(elapsed < 259200000L)			/* 3일 */
			nextTime = lastRunTime + 259200000L;
		else if(elapsed < 604800000L)		/* 7일 */
			nextTime = lastRunTime + 604800000L;
		else if(elapsed < 1209600000L)		/* 14일 */
			nextTime = lastRunTime + 1209600000L;
		else if(elapsed < 2592000000L)		/* 30일 */
			nextTime = lastRunTime + 2592000000L;
		else {
			// Past 30 days it steps forward 30 days at a time until it is no longer in the past,
			// so 70 days elapsed gives the last run plus 90 days, which is 20 days from now.
			nextTime = lastRunTime + 2592000000L;
			while(nextTime < currentTime)
				nextTime += 2592000000L;
		}

		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "appNoti");

		// A fixed request code of 36, with cancel before set, keeps only one pending reminder
		// broadcast (cmd=appNoti).
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		am.set(AlarmManager.RTC, nextTime, pendingIntent);
	}

	public static void setBadgeCount(int newCount)
	{
		// The count is stored even when the launcher badge call fails; any Throwable it raises is
		// printed and swallowed.
		badgeCount = newCount;
		try
		{
			// 홈에 Badge를 세팅하는 루틴
			ShortcutBadger.applyCount(AppEnvironment.getInstance().getContext(), newCount);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	void registerGcmToken()
	{
		// Registration runs on a background thread, and onRegistered runs back on the main thread
		// with the token, which is null if register threw IOException.
		new AsyncTask<Void, Void, String>() {
			@Override protected String doInBackground(Void... params)
			{
				return registerInBackground();
			}

			@Override protected void onPostExecute(String token)
			{
				super.onPostExecute(token);
				onRegistered(token);
			}
		}.execute();
	}

	private String registerInBackground()
	{
		String regid = null;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
		try
		{
			regid = gcm.register("YOUR_GCM_SENDER_ID");

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return regid;
	}

	private void onRegistered(String deviceToken)
	{
		if(deviceToken != null)
		{
			if(AppLogger.canLog)
				AppLogger.writeLog("GCM Token : " + deviceToken);
			AppEnvironment.getInstance().setDeviceToken(deviceToken);
		}
	}

	public void newProcessPushNotiMessage(final Context context, final Intent intent, final PendingIntent pendingIntent)
	{
		long presentTime = SystemClock.elapsedRealtime();
		// A message that arrives within one second of the last, with no PendingIntent supplied, is
		// retried a second later with no PendingIntent. The retry meets this check again and may
		// be deferred again. Only messages that proceed update lastMessageTime.
		if(pendingIntent == null && presentTime - lastMessageTime < 1000)
		{
			/* 1초 안에 다시 들어온 메시지는 1초 후에 한 번 더 처리한다. */
			DelayedCommand command = new DelayedCommand(1000);
			command.setData(intent);
			command.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					Intent intent = (Intent) cmd.getData();
					newProcessPushNotiMessage(AppEnvironment.getInstance().getContext(), intent, null);
				}
			});
			command.execute();
			return;
		}
		lastMessageTime = presentTime;

		String levelStr = intent.getStringExtra("level");
		// The level extra offsets the id, so level "3" gives 10003; a missing or non-numeric level
		// keeps 10001.
		int notiId = 10001;
		if(levelStr != null)
		{
			try
			{
				notiId = Integer.valueOf(levelStr) + 10000;
			}
			catch(Throwable t) {}
		}

		ProfileManager profile = ProfileManager.getInstance();

		if(profile.hasAccount() == false) {			// 아직 가입전 단계에서는 푸시 메시지를 받아들이지 않음
			if(AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Notification Ignored : No Account");
			return;
		}

		// 중복 noti 받아들이지 않음
		String pidStr = intent.getStringExtra("pid");
		boolean pidOK = true;
		// A push id equal to the previous one is dropped without a log, while an empty or missing
		// id always passes and clears the remembered id.
		if(!StringUtil.isEmpty(pidStr))
		{
			if(pidStr.equals(lastPushId)) {
				pidOK = false;
			}
			else
				lastPushId = pidStr;
		}
		else
			lastPushId = pidStr;

		if(pidOK)
		{
			// push가 다른 계정에 전송된 경우 메시지를 받아들이지 않음
			String receiver = intent.getStringExtra("receiver");
			// Discards messages that carry a receiver in which StringUtil.containsString finds no
			// match for this member's uid, and those whose memberUid differs from it.
			if(receiver != null && !StringUtil.containsString(receiver, profile.getMemberUid(), 0)) {
				if(AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Notification Invalid Receiver : " + receiver);
				return;
			}

			String targetUid = intent.getStringExtra("memberUid");
			if (targetUid != null && !targetUid.equals(ProfileManager.getInstance().getMemberUid())) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Notification Invalid Target : " + targetUid);
				return;
			}

			String msgType = intent.getStringExtra("type");
			if (msgType == null) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Notification Ignored : No Data");
				return;
			}

			String message;
			// LO and LF persist the logger switch, re-initialise logging and post a non-important
			// notice whose intent is built with a null push intent.
			if ("LO".equals(msgType)) {
				PrefsStore.setConfigBool(context, "Logger_OnOff", true);
				AppLogger.init(AppEnvironment.getInstance().getContext(), true);

				message = intent.getStringExtra("message");
				Intent signoutIntent = MainActivity.getIntentFromNoti(context, null);
				notificationWithText(context, context.getResources().getString(R.string.app_name), message, R.mipmap.white_cat_noti, signoutIntent, notiId, false, pendingIntent);
			} else if ("LF".equals(msgType)) {
				PrefsStore.setConfigBool(context, "Logger_OnOff", false);
				AppLogger.init(AppEnvironment.getInstance().getContext(), false);

				message = intent.getStringExtra("message");
				Intent signoutIntent = MainActivity.getIntentFromNoti(context, null);
				notificationWithText(context, context.getResources().getString(R.string.app_name), message, R.mipmap.white_cat_noti, signoutIntent, notiId, false, pendingIntent);
			} else {
				message = getNotiMessageFromIntent(context, intent);

				// 사용자가 푸시를 클릭해서 보내진 정보를 받았을 때에 대한 처리
				Intent actionIntent = MainActivity.getIntentFromNoti(context, intent);

				// These types bypass quiet mode in notificationWithText and always get sound.
				boolean isImportant = "NT".equals(msgType) || "ZZ".equals(msgType) ||
						"YY".equals(msgType) || "FN".equals(msgType) ||
						"FD".equals(msgType);

				// The badge is raised before posting, so this message counts toward the quiet-mode
				// threshold, and going from 2 to 3 already posts without sound.
				if(!AppEnvironment.getInstance().isImportantActivityResumed()) {
					setBadgeCount(badgeCount + 1);
				}
				notificationWithText(context, context.getResources().getString(R.string.app_name), message, R.mipmap.white_cat_noti, actionIntent, notiId, isImportant, pendingIntent);
			}
		}
	}
}
