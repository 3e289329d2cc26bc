package com.qualavik.mylittlepet.ui.receivers;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.PetControl;

import java.util.ArrayList;
import java.util.List;

/** The registered app's pets on the home screen, and the events they play as the app's event tracking reports them. */
final class HomePets {
    private HomePets() {
    }

    /**
     * The events the pets play, in order. The app's tracking (ObjControl.setTrackIntent, which the command channel's
     * "trackEvent" sets) puts each event into one Intent and broadcasts it; Robolectric hands receivers that same
     * object later, after the next event may have replaced the extra, so the event is recorded as the app puts it.
     */
    static List<String> track() {
        List<String> events = new ArrayList<>();
        ObjControl.setTrackIntent(new Intent("test.pet.event") {
            @Override
            public Intent putExtra(String name, String value) {
                if ("event".equals(name))
                    events.add(value);
                return super.putExtra(name, value);
            }
        });
        return events;
    }

    /** The person leaves the room for the home screen, where the pets come out in their own windows. */
    static void goHome(AppHost host) {
        host.stack.get(host.stack.size() - 1).pause().stop();
        host.runUntil(HomePets::shown, 10000);
    }

    static boolean shown() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews())
            if (view instanceof PetControl)
                return true;
        return false;
    }
}
