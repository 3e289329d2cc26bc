package com.qualavik.mylittlepet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays the part of the Android system for the app under Robolectric: it launches the launcher activity, starts
 * the activities and services the app asks for, hands activity results back, and runs the main looper while real
 * time passes (for the network). It grants what a person grants when asked: drawing over other apps and storage.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (maps, share, market, ...): there are none here, so they are only recorded. */
    public final List<Intent> external = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The permissions a person grants when the app asks (a test may revoke them first to see the app ask): the storage
     * group, which Android grants whole for the app's targetSdk 25 when any of it is granted.
     */
    static final String[] GRANTED = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ShadowActivity.PermissionsRequest answered;

    public AppHost() {
        shadowOf(app).grantPermissions(GRANTED);
        ShadowSettings.setCanDrawOverlays(true);
        // frames come every 16 ms of looper time, as on a device, so that endless view animations let time pass
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
    }

    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        run(500);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /**
     * The first run as a person does it: launches the app, types the pet name on the registration screen, taps Next
     * through its steps (signing in on the way), then launches the app again and waits for the room.
     * Calls step after each tap, for the start's screenshots; returns the room activity.
     */
    public Activity register(String petName, java.util.function.Consumer<String> step) {
        launch();
        // the registration shows once the raw data has come: wait for it rather than for a fixed time
        runUntil(() -> top() != null && top().findViewById(com.qualavik.mylittlepet.m.R.id.edit_input) != null, 15000);
        Activity screen = top();
        run(300);
        if (step != null)
            step.accept("start-1");
        android.widget.EditText name = (android.widget.EditText) screen.findViewById(com.qualavik.mylittlepet.m.R.id.edit_input);
        name.setText(petName);
        android.widget.TextView balloon = (android.widget.TextView) screen.findViewById(com.qualavik.mylittlepet.m.R.id.tv_balloon);
        for (int i = 0; i < 5 && top() == screen; i++) {
            View next = screen.findViewById(com.qualavik.mylittlepet.m.R.id.btn_next);
            String before = balloon.getText().toString();
            if (next.isShown())
                next.performClick();
            // the next step shows its own text (the sign-in step, once the server has answered)
            runUntil(() -> top() != screen || !balloon.getText().toString().equals(before), 10000);
            run(300);
            if (step != null)
                step.accept("start-" + (i + 2));
        }
        launch();
        runUntil(() -> top() != null && top().findViewById(com.qualavik.mylittlepet.m.R.id.layer_pets) != null
                && ((ViewGroup) top().findViewById(com.qualavik.mylittlepet.m.R.id.layer_pets)).getChildCount() > 0, 15000);
        return top();
    }

    /** Ends what the app runs, as the end of its process would: every activity and service is destroyed. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : services.values())
            c.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about ms of real and looper time, doing the system's part after each step. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or timeoutMs passes; returns whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            run(50);
        }
        return true;
    }

    private void pump() {
        // every start is listed by the application; an activity's own list adds the request code
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(c.get()).getNextStartedActivityForResult()) != null)
                forResult.add(r);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult r : forResult)
                if (r.intent.filterEquals(next)) {
                    requestCode = r.requestCode;
                    forResult.remove(r);
                    break;
                }
            start(next, requestCode);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null)
            startService(service);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing())
                finish(i);
        }
        answerPermissionRequest();
    }

    // the system's permission dialog over the top activity: a request for permissions a person grants is granted
    private void answerPermissionRequest() {
        if (stack.isEmpty())
            return;
        ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        if (asked == null || asked == answered || !java.util.Arrays.asList(GRANTED).containsAll(java.util.Arrays.asList(asked.requestedPermissions)))
            return;
        answered = asked;
        shadowOf(app).grantPermissions(GRANTED);
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_GRANTED);
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause();
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        c.resume();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = resolve(intent);
        if (cls == null) {
            external.add(intent);
            return;
        }
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(requestCode);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        try {
            if (intent.getComponent() == null) {
                android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())
                        && !ri.activityInfo.name.startsWith("com.google.android.gms."))
                    return null;
                return (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
            }
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        boolean wasTop = index == stack.size();
        if (wasTop)
            c.pause().stop();
        c.destroy();
        if (wasTop && !stack.isEmpty()) {
            Activity below = top();
            if (requestCode >= 0)
                shadowOf(below).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void startService(Intent intent) {
        try {
            android.content.pm.ResolveInfo ri = intent.getComponent() != null ? null : app.getPackageManager().resolveService(intent, 0);
            if (intent.getComponent() == null && ri == null) {
                external.add(intent);
                return;
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : ri.serviceInfo.name;
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                c = Robolectric.buildService(cls, intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the visible TextViews (buttons included) in every window, top window last. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            collect(root, out);
        return out;
    }

    /** The texts of the visible TextViews (buttons included) under root. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
