package com.qualavik.mylittlepet;

import android.content.Intent;

import com.qualavik.mylittlepet.pet.ObjControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The events the pets play, in order, with their parameters, through the app's event tracking (ObjControl's track
 * intent, which PetService's test command "trackEvent" sets): the app puts each event into one Intent and broadcasts
 * it, and Robolectric hands receivers that same object later, after a next event may have replaced the extras, so
 * each event is recorded as the app puts it in.
 */
public class PetEvents {
    public final List<String> events = new ArrayList<>();
    public final List<String[]> eventParams = new ArrayList<>();

    /** Starts recording the events of every pet, in the room and on the home screen. */
    public static PetEvents track() {
        PetEvents tracker = new PetEvents();
        ObjControl.setTrackIntent(new Intent("test.pet.event") {
            String event;

            @Override
            public Intent putExtra(String name, String value) {
                if ("event".equals(name))
                    event = value;
                return super.putExtra(name, value);
            }

            @Override
            public Intent putExtra(String name, String[] value) {
                if ("eventParams".equals(name)) {
                    tracker.events.add(event);
                    tracker.eventParams.add(value);
                }
                return super.putExtra(name, value);
            }
        });
        return tracker;
    }

    /** The events played since the last call, without "start", which a pet plays each time a scenario ends. */
    public String played() {
        List<String> out = new ArrayList<>(events);
        out.removeIf("start"::equals);
        events.clear();
        eventParams.clear();
        return out.toString();
    }

    /** The parameters the first recorded play of the event carried, as text; null if it was not played. */
    public String paramsOf(String event) {
        int i = events.indexOf(event);
        return i < 0 ? null : Arrays.toString(eventParams.get(i));
    }

    /** Each event played, as "event" or "event param,param". */
    public List<String> withParams() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < events.size(); i++)
            out.add(events.get(i) + (eventParams.get(i) == null ? "" : " " + String.join(",", eventParams.get(i))));
        return out;
    }
}
