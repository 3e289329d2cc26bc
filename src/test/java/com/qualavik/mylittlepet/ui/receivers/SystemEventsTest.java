/*
 * Sends each system broadcast through the Robolectric application and drains the main looper after
 * each one, so the receivers have run before anything is checked. Events come back through
 * EventDispatcher observers that record them as strings in arrival order, while the home-app case
 * is checked through LauncherRegistry.launcherMap.
 */
package com.qualavik.mylittlepet.ui.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.facedeco.LauncherRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's broadcasts reach the receivers MyPetApplication registers at its start, and each hands its event on:
 * screen off 27, screen on 17, user present 24, configuration 16, battery level 14, the hour after a time-zone
 * change 40, and a newly installed home app joins the launcher list.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    @Test
    public void systemBroadcastsReachTheirReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        // Records the code alone when data is null, and code:data otherwise, so the first
        // assertion can compare plain strings.
        EventDispatcher.EventObserver observer = (code, data) -> events.add(code + (data == null ? "" : ":" + data));
        // Code 40 is left out of this loop; its observer is added later and fills a separate list.
        for (int code : new int[] {14, 16, 17, 24, 27})
            EventDispatcher.getInstance().registerObserver(code, observer);

        send(app, new Intent(Intent.ACTION_SCREEN_OFF));
        send(app, new Intent(Intent.ACTION_SCREEN_ON));
        send(app, new Intent(Intent.ACTION_USER_PRESENT));
        send(app, new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        send(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100));
        send(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 48));
        assertEquals(List.of("27", "17", "24", "16", "14:40"), events);

        // a time zone hours away: the hour changes
        List<Object> hours = new ArrayList<>();
        EventDispatcher.getInstance().registerObserver(40, (code, data) -> hours.add(data));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone seoul = TimeZone.getTimeZone("Asia/Seoul");
            // Seoul's raw offset is UTC+9. If the current zone is already at +9 right now, Kolkata
            // (+5:30) is used instead, so the new default always has a different offset and the
            // hour changes.
            TimeZone.setDefault(seoul.getRawOffset() == zone.getOffset(System.currentTimeMillis()) ? TimeZone.getTimeZone("Asia/Kolkata") : seoul);
            send(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        } finally {
            // Restored in finally so that a failing send does not leave a changed default zone for
            // later tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(1, hours.size());

        // a home app is installed
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Launcher");
        // Declares the activity with a MAIN/HOME/DEFAULT filter so that a home-intent query in the
        // shadow package manager finds it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        send(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.home")));
        // Polls for up to 5000 ms, idling the main looper on each pass, because launcherMap may
        // still be null or lack the package right after the broadcast.
        long end = System.currentTimeMillis() + 5000;
        while (!(LauncherRegistry.launcherMap != null && LauncherRegistry.launcherMap.containsKey("com.example.home"))
                && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LauncherRegistry.launcherMap.containsKey("com.example.home"));
    }

    /**
     * Idles the main looper after sending because the broadcast reaches receivers through it;
     * without this the assertions would see no events.
     */
    static void send(Application app, Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
