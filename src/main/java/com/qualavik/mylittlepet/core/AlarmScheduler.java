/*
 * Schedules and cancels one-shot alarms through AlarmManager. The alarms are a missed-sound action
 * delivered to PetService, plus three broadcasts on the shared com.qualavik.mylittlepet.ALARM
 * action whose "cmd" extra is recoverApp, dailyReport or dailyData. PendingIntent matching ignores
 * extras, so each kind's own request code is what keeps the three broadcasts apart. Every alarm
 * uses RTC, so it follows wall-clock time and does not wake a sleeping device.
 */
package com.qualavik.mylittlepet.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.qualavik.mylittlepet.ui.home.PetService;

import app.util.AppLogger;
import app.util.DateFormatter;
import app.util.PrefsStore;

public class AlarmScheduler {
    static AlarmScheduler instance = null;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static AlarmScheduler getInstance()
    {
        if(instance ==null)
            instance = new AlarmScheduler();

        return instance;
    }

    public void clearMissedSoundAlarm()
    {
        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "clearMissedSoundAlarm");
        }
        Context ctx = AppEnvironment.getInstance().getContext();
        Intent intent = new Intent(ctx, PetService.class);
        intent.setAction("pet.action.missed.sound");

        // Rebuilds the same service intent with the same request code 7 that
        // reserveMissedSoundAlarm uses, so that cancel matches the pending alarm.
        PendingIntent pIntent = PendingIntent.getService(ctx, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);

    }

    public void reserveAppRecovery(Context ctx, long timeLimit)
    {
        // Shoud we reserve App Recover Alarm?
        if(ProfileManager.getInstance().hasAccount() && !(PrefsStore.getBoolValue(ctx, "isExit", false))) {
            if(timeLimit == 0) {
                // A zero limit picks a default delay of 60000 ms above Lollipop and 300000 ms on
                // Lollipop or earlier; e.g. on Lollipop the alarm fires at now + 300000, five
                // minutes later.
                timeLimit = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)? 60000L : 300000L;
            }
            long executeTime = System.currentTimeMillis() + timeLimit;
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Reserve Recover App Alarm : " + DateFormatter.getDateTimeString(executeTime));
            }
            Intent intent = new Intent();
            intent.setAction("com.qualavik.mylittlepet.ALARM");
            intent.putExtra("cmd", "recoverApp");
            PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Cancelling before setting leaves at most one pending recovery alarm, whichever delay
            // was chosen last.
            alarm.cancel(pIntent);
            alarm.set(AlarmManager.RTC, executeTime, pIntent);

        }

    }

    /**
     * Unlike the other broadcast reservations, this one has no account check and takes an absolute
     * wall-clock time, not a delay.
     */
    public void reserveDailyReport(Context ctx, long executeTime)
    {
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.putExtra("cmd", "dailyReport");
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
        alarm.set(AlarmManager.RTC, executeTime, pIntent);
    }
    public void reserveGetDailyData(Context ctx, long executeTime)
    {
        // With no account, nothing is scheduled and any earlier dailyData alarm is left untouched.
        if(ProfileManager.getInstance().hasAccount()) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Reserve GetDailyData Alarm : " + DateFormatter.getDateTimeString(executeTime));
            }
            Intent intent = new Intent();
            intent.setAction("com.qualavik.mylittlepet.ALARM");
            intent.putExtra("cmd", "dailyData");
            PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pIntent);
            alarm.set(AlarmManager.RTC, executeTime, pIntent);
        }
    }

    public void reserveMissedSoundAlarm(long timeLimit)
    {
        // Zero selects the default five-minute delay; the limit is in milliseconds because it is
        // added to currentTimeMillis.
        if(timeLimit == 0)
            timeLimit = 300000L;

        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "reserveMissedSoundAlarm");
        }

        long executeTime = System.currentTimeMillis() + timeLimit;
        Context ctx = AppEnvironment.getInstance().getContext();
        Intent intent = new Intent(ctx, PetService.class);
        intent.setAction("pet.action.missed.sound");

        PendingIntent pIntent = PendingIntent.getService(ctx, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so repeated calls
        // just move the single missed-sound alarm.
        alarm.set(AlarmManager.RTC, executeTime, pIntent);

    }
}
