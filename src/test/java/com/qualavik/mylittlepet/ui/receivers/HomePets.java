package com.qualavik.mylittlepet.ui.receivers;

import android.view.View;
import android.view.WindowManagerGlobal;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.pet.PetControl;

/** The registered app's pets on the home screen. */
final class HomePets {
    private HomePets() {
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
