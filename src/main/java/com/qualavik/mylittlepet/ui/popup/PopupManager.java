/*
 * Keeps the Activity's PopupView overlays as a stack in popups, with the last one added on top.
 * add attaches a view full-screen to the Activity content. A view leaves the list through
 * dismissPopupView, which PopupView.dismiss calls.
 */
package com.qualavik.mylittlepet.ui.popup;

import android.widget.FrameLayout;

import app.util.GarbageCollector;

import com.qualavik.mylittlepet.ui.common.LoadingPopup;

import java.util.ArrayList;

public abstract class PopupManager implements PopupHost {

    protected ArrayList<PopupView> popups = new ArrayList<>();

    public void addPopupView(PopupView pv) {
        pv.setFitsSystemWindows(true);
        getActivity().addContentView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popups.add(pv);
    }
    public void dismissAllPopupView() {
        // Walks from top to bottom; each cancel may remove its own entry, and going downward keeps
        // the lower indices valid.
        for(int i=popups.size()-1; i>=0; i--) {
            popups.get(i).handleBackgroundCancel();
        }
        // Empties the list even if some view's cancel left its entry in place.
        popups.clear();
    }
    public void dismissPopupView(PopupView pv) {
        GarbageCollector.getInstance().addGarbageView(pv);
        popups.remove(pv);
    }

    public boolean dismissTopPopupView() {
        int size = popups.size();
        if ( size == 0 ) {
            return false;
        }

        popups.get(size-1).handleBackgroundCancel();
        return true;
    }

    public PopupView getLoadingPopupView() {
        // Scans from bottom to top and returns the first LoadingPopup, or null when none is open.
        for(PopupView p: popups) {
            if ( p instanceof LoadingPopup ) {
                return p;
            }
        }
        return null;
    }

    public boolean hasPopupView() {
        return popups.size()>0;
    }

    public boolean isCancellable() {
        int size = popups.size();
        if ( size == 0 ) {
            return false;
        }
        // Only the top popup decides; an empty stack counts as not cancellable.
        return popups.get(size-1).isCancellable();
    }
}
