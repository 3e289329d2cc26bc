package com.qualavik.mylittlepet.ui.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The alarms the app arms from its start and what HelloPetAlarmReceiver does when the system fires them (cmd
 * recoverApp, appNoti, dailyReport), and the push messages it hands to PushNotifier (cmd push): notifications and the
 * launcher's badge count through ShortcutBadger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmsAndNotificationsTest extends AppTest {
    static final String ALARM = "com.qualavik.mylittlepet.ALARM";
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void alarmsRecoverTheAppRemindAndReportDaily_andPushesNotify() throws Exception {
        // the phone's home launcher shows badge counts it receives as broadcasts
        ComponentName badgeReceiver = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeCountReceiver");
        shadowOf(host.app.getPackageManager()).addReceiverIfNotPresent(badgeReceiver);
        shadowOf(host.app.getPackageManager()).addIntentFilterForReceiver(badgeReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        host.register("Coco", null);
        long now = System.currentTimeMillis();

        // armed at the start: the app's recovery within a minute, the come-back reminder three days after this run
        ShadowAlarmManager.ScheduledAlarm recovery = alarm(host, "recoverApp");
        assertTrue(recovery.triggerAtTime <= now + 60000);
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(host, "appNoti");
        assertTrue(Math.abs(reminder.triggerAtTime - (now + 3 * DAY)) < 60000);

        // the recovery alarm arms itself again when it fires
        fire(host, recovery);
        assertNotSame(recovery, alarm(host, "recoverApp"));

        // the reminder: one of the come-back texts about "your pet", the badge at 1, the next reminder armed
        fire(host, reminder);
        String text = text(notification(host));
        String[] reminders = host.app.getResources().getStringArray(R.array.app_noti_strings);
        assertTrue(text, Arrays.asList(reminders).contains(text.replace(host.app.getString(R.string.common_ui_pet), "[[PET_ID]]")));
        assertEquals(1, badgeCount(host));
        assertNotSame(reminder, alarm(host, "appNoti"));

        // a push message: GCM gave no token (its stand-in has no service), and the alarm broadcast's cmd push is the
        // only way in; the pet's name fills the message, the badge counts it, a message for another member is ignored
        assertNull(AppEnvironment.getInstance().getDeviceToken());
        String me = ProfileManager.getInstance().getMemberUid();
        host.app.sendBroadcast(push("p1", me, "[[PET_NAME]] made a new friend"));
        host.run(300);
        Notification shown = notification(host);
        assertEquals("Coco made a new friend", text(shown));
        assertEquals(2, badgeCount(host));
        host.app.sendBroadcast(push("p2", me + "0", "not for me"));
        host.run(300);
        assertEquals("Coco made a new friend", text(notification(host)));

        // tapping it opens the room with the push's data
        shown.contentIntent.send();
        host.run(500);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("GCM", host.top().getIntent().getStringExtra("notiType"));
        assertEquals("FN", host.top().getIntent().getStringExtra("type"));

        // the daily report: the first run reported and armed the next a day and a minute later
        assertEquals(1, dailyReports());
        ShadowAlarmManager.ScheduledAlarm report = alarm(host, "dailyReport");
        assertTrue(Math.abs(report.triggerAtTime - (now + DAY + 60000)) < 60000);
        // a day on (by the system clock, which the app's server time follows) it reports once and arms the next
        ShadowSystemClock.advanceBy(Duration.ofMillis(DAY + 60000));
        fire(host, report);
        assertEquals(2, dailyReports());
        ShadowAlarmManager.ScheduledAlarm next = alarm(host, "dailyReport");
        assertNotSame(report, next);
        // which reports nothing more the same day and arms one a day on
        fire(host, next);
        assertEquals(2, dailyReports());
        assertTrue(Math.abs(alarm(host, "dailyReport").triggerAtTime - (System.currentTimeMillis() + DAY + 60000)) < 60000);
    }

    /** The DailyReport screen views the app tracked (the analytics stand-in logs each event). */
    static long dailyReports() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("logEvent DailyReport ")).count();
    }

    static Intent push(String pid, String memberUid, String message) {
        return new Intent(ALARM).putExtra("cmd", "push").putExtra("type", "FN").putExtra("pid", pid)
                .putExtra("memberUid", memberUid).putExtra("petName", "Coco").putExtra("message", message);
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(AppHost host, String cmd) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (ALARM.equals(intent.getAction()) && cmd.equals(intent.getStringExtra("cmd")))
                return alarm;
        }
        throw new AssertionError("no alarm " + cmd);
    }

    static void fire(AppHost host, ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        host.run(300);
    }

    static Notification notification(AppHost host) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The last count the launcher received. */
    static int badgeCount(AppHost host) {
        int count = -1;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                count = intent.getIntExtra("badge_count", -1);
        return count;
    }
}
