package com.qualavik.mylittlepet.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.ArrayList;
import java.util.List;

/**
 * The events the pets play, as the app's own test command of PetService ("trackEvent") has every pet broadcast them:
 * each as "event" or "event param,param".
 */
public class PetEvents extends BroadcastReceiver {
    static final String ACTION = "test.room.pet.event";
    public final List<String> events = new ArrayList<>();

    public static PetEvents track(AppHost host) {
        PetEvents tracker = new PetEvents();
        host.app.registerReceiver(tracker, new IntentFilter(ACTION));
        host.app.startService(new Intent(PetService.ACTION_TEST_CMD).setClass(host.app, PetService.class)
                .putExtra("cmd", "trackEvent").putExtra("action", ACTION));
        host.run(100);
        return tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] params = intent.getStringArrayExtra("eventParams");
        events.add(intent.getStringExtra("event") + (params == null ? "" : " " + String.join(",", params)));
    }
}
