/*
 * Contract a PopupView uses to join and leave its owner's popup stack and to reach the owning
 * Activity.
 */
package com.qualavik.mylittlepet.ui.popup;

import android.app.Activity;

public interface PopupHost {
    void dismissAllPopupView();
    void dismissPopupView(PopupView pv);
    boolean dismissTopPopupView();
    boolean hasPopupView();
    void addPopupView(PopupView pv);
    PopupView getLoadingPopupView();
    Activity getActivity();
}
