/*
 * Sends EXT_COMMAND broadcasts to a registered app whose pets are out on the home screen, and
 * checks that each command takes effect. A snapshot request produces a reply broadcast that
 * carries the service's mode and its pets. An event command is seen by the PetEvents tracker, a
 * menu uiCmd opens a new room activity, and a showBalloon leaves the pets shown. The command
 * helper builds each broadcast from name, value pairs and gives it 300 ms to be handled.
 */
package com.qualavik.mylittlepet.ui.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.PetEvents;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The command channel: the broadcast com.qualavik.mylittlepet.EXT_COMMAND that CommandReceiver hands to PetService,
 * its cmd extras (here snapshot and event) and its uiCmd extra.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommandChannelTest extends AppTest {
    /**
     * Resets ObjControl's tracked intent after each test so that tracking does not carry over into
     * the next one.
     */
    @After
    public void stopTracking() {
        ObjControl.setTrackIntent(null);
    }

    @Test
    public void commandsReachThePetService() {
        Activity room = host.register("Coco", null);
        HomePets.goHome(host);
        // Each reply's extras are copied into a new Bundle as they arrive, so the list keeps them
        // after the broadcast is handled.
        List<Bundle> replies = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(new Bundle(intent.getExtras()));
            }
        }, new IntentFilter("test.reply"));

        // the service's state
        command(host, "cmd", "snapshot", "action", "test.reply");
        // The snapshot is sent back on the action named in the request, here test.reply, which the
        // receiver above listens for.
        assertTrue(host.runUntil(() -> replies.size() == 1, 5000));
        assertEquals("Free", replies.get(0).getString("currentMode"));
        // pet_0 describes the first pet; the check only needs its name field.
        assertTrue(replies.get(0).getString("pet_0").contains("name:Coco"));

        // an event played on all pets
        List<String> events = PetEvents.track().events;
        command(host, "cmd", "event", "eventName", "shake");
        assertTrue(events.toString(), host.runUntil(() -> events.contains("shake"), 5000));

        // a uiCmd: the menu opens the room again
        command(host, "uiCmd", "menu");
        // The menu has to start a new MainActivity, not bring back the original room instance.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.top() != room, 5000));
    }

    static void command(AppHost host, String... extras) {
        Intent intent = new Intent("com.qualavik.mylittlepet.EXT_COMMAND");
        // Extras come in name, value pairs: ("cmd","snapshot","action","test.reply") gives
        // cmd=snapshot and action=test.reply, and an odd count throws at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        host.app.sendBroadcast(intent);
        host.run(300);
    }

    /** showBalloon of a scenario action that has no balloons shows none, and the pets stay. */
    @Test
    public void showBalloonOfAnActionWithoutBalloonsLeavesThePets() {
        host.register("Coco", null);
        HomePets.goHome(host);
        // The indices are sent as strings, like every other extra built by command.
        command(host, "cmd", "showBalloon", "scenarioId", "1", "actionIndex", "0", "balloonIndex", "0");
        assertTrue(HomePets.shown());
    }
}
