package com.qualavik.mylittlepet.ui.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.PetControl;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/**
 * The phone's home screen around the app's pets, as a person and the system meet them: the app registered, the room
 * left with the home button, the pets' overlay windows, touches on them, the app that comes to the front (as the
 * usage-stats service reports it). The events the pets play are recorded by com.qualavik.mylittlepet.PetEvents.
 */
class HomeScreen {
    final AppHost host;

    HomeScreen(AppHost host) {
        this.host = host;
    }

    /** Registers a pet, leaves the room with the home button and waits for the pet to play on the home screen. */
    HomeScreen start() {
        host.register("Coco", null);
        pressHome();
        return this;
    }

    /** The home button: the app's screen goes to the background and the pet comes out and starts playing. */
    void pressHome() {
        ActivityController<? extends Activity> top = host.stack.get(host.stack.size() - 1);
        top.pause().stop();
        host.runUntil(() -> pet() != null && pet().getCurrentScenario() != null, 10000);
    }

    /** Goes back to the app's room, left with pressHome. */
    void openRoom() {
        host.stack.get(host.stack.size() - 1).restart().resume();
        host.run(1000);
    }

    /** The app's external command broadcast (com.qualavik.mylittlepet.EXT_COMMAND) with the given extras. */
    void command(String... extras) {
        Intent intent = new Intent("com.qualavik.mylittlepet.EXT_COMMAND");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        host.app.sendBroadcast(intent);
        host.run(300);
    }

    /** The app the usage-stats service reports in front from now on. */
    void foreground(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) host.app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** The first pet window on screen, or null. */
    static PetControl pet() {
        List<PetControl> pets = windows(PetControl.class);
        return pets.isEmpty() ? null : pets.get(0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> windows(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (cls.isInstance(v))
                out.add((T) v);
        return out;
    }

    /** The window views holding a view with the given id. */
    static List<View> windowsWith(int id) {
        List<View> out = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v.findViewById(id) != null)
                out.add(v);
        return out;
    }

    /** The touch events go to the pet's window view as the window manager hands them on, raw = screen position. */
    void tap(PetControl pet) {
        Point p = new Point(pet.getObjPosition());
        long t = SystemClock.uptimeMillis();
        touch(pet, t, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(pet, t + 60, MotionEvent.ACTION_UP, p.x, p.y);
    }

    void doubleTap(PetControl pet) {
        Point p = new Point(pet.getObjPosition());
        long t = SystemClock.uptimeMillis();
        touch(pet, t, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(pet, t + 60, MotionEvent.ACTION_UP, p.x, p.y);
        touch(pet, t + 120, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(pet, t + 180, MotionEvent.ACTION_UP, p.x, p.y);
    }

    /** A straight stroke to the right, dx pixels in steps of 20 ms. */
    void swipe(PetControl pet, int dx, int steps) {
        Point p = new Point(pet.getObjPosition());
        long t = SystemClock.uptimeMillis();
        touch(pet, t, MotionEvent.ACTION_DOWN, p.x, p.y);
        for (int i = 1; i <= steps; i++)
            touch(pet, t + i * 20, MotionEvent.ACTION_MOVE, p.x + dx * i / steps, p.y);
        touch(pet, t + steps * 20 + 20, MotionEvent.ACTION_UP, p.x + dx, p.y);
    }

    /** Strokes back and forth over the pet. */
    void stroke(PetControl pet) {
        Point p = new Point(pet.getObjPosition());
        long t = SystemClock.uptimeMillis();
        touch(pet, t, MotionEvent.ACTION_DOWN, p.x, p.y);
        for (int i = 1; i <= 12; i++)
            touch(pet, t + i * 20, MotionEvent.ACTION_MOVE, p.x + (i % 2 == 1 ? 60 : -60), p.y);
        touch(pet, t + 260, MotionEvent.ACTION_UP, p.x, p.y);
    }

    /** One turn around the pet. */
    void circle(PetControl pet) {
        Point p = new Point(pet.getObjPosition());
        long t = SystemClock.uptimeMillis();
        int r = 80;
        touch(pet, t, MotionEvent.ACTION_DOWN, p.x + r, p.y);
        for (int i = 1; i <= 24; i++)
            touch(pet, t + i * 20, MotionEvent.ACTION_MOVE, (int) (p.x + r * Math.cos(i * Math.PI / 12)),
                    (int) (p.y + r * Math.sin(i * Math.PI / 12)));
        touch(pet, t + 500, MotionEvent.ACTION_UP, p.x + r, p.y);
    }

    /** Presses on the pet until it is picked up, moves it to (x, y) and lets it go. */
    void drag(PetControl pet, int x, int y) {
        Point p = new Point(pet.getObjPosition());
        touch(pet, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, p.x, p.y);
        host.run(800);
        long t = SystemClock.uptimeMillis();
        for (int i = 1; i <= 10; i++)
            touch(pet, t + i * 20, MotionEvent.ACTION_MOVE, p.x + (x - p.x) * i / 10, p.y + (y - p.y) * i / 10);
        touch(pet, t + 220, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(View view, long time, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Clicks the view with the given id in the first window that has it. */
    static boolean click(int id) {
        for (View root : windowsWith(id)) {
            View v = root.findViewById(id);
            if (v.isShown())
                return v.performClick();
        }
        return false;
    }

    /** The title of the guide popup on screen, or null. */
    static String guideTitle() {
        for (View root : windowsWith(R.id.tv_title)) {
            View v = root.findViewById(R.id.tv_title);
            if (v.isShown() && root.findViewById(R.id.btn_close) != null)
                return ((TextView) v).getText().toString();
        }
        return null;
    }

    /** Closes the guide popup on screen. */
    void closeGuide() {
        click(R.id.btn_close);
        host.run(300);
    }

    /** The visible texts under root, joined by "|". */
    static String texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join("|", out);
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
