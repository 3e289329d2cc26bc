/*
 * Abstract base for decorations drawn next to a pet, either as a separate system window through
 * WindowManager or as a child of the FrameLayout that holds the pet's own view. show() has the
 * subclass build its content, compute bounds in pixels and then attaches the view with layout
 * params built from those bounds before notifying the DecoControl. updatePosition() recomputes the
 * bounds and reapplies the params, and hide() detaches the view, notifies the control and then
 * drops it. windowManager is set only by show() on the overlay path, so changeOverlayMode() and
 * the overlay branch of updatePosition() depend on show() having succeeded first.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.AppUtils;
import app.util.GarbageCollector;
import com.qualavik.mylittlepet.settings.ViewUtils;

public abstract class DecoViewBase extends FrameLayout {
    /**
     * Reported by getDecoViewType() so callers can tell decorations apart; the subclasses shown
     * here return Exclamation, Heart, InDate and InfoBalloon.
     */
    public enum DecoViewType {
        Balloon,
        InfoBalloon,
        TodayGift,
        InDate,
        Heart,
        Sticker,
        SmallGift,
        SpeechOn,
        SpeechPlay,
        SpeechError,
        Exclamation,
        PhotoBalloon,
    }

    /**
     * Host that supplies the pet's geometry and state; hide() sets it to null, so a second hide()
     * skips removal and notification.
     */
    protected DecoControl control;
    protected WindowManager windowManager;
    /**
     * Fixed at construction and chooses window hosting versus in-layout hosting; overlayMode,
     * copied from the control, only changes the last flag of the window params.
     */
    protected boolean overlay;
    protected boolean overlayMode;
    /**
     * Filled by calcDecoViewBounds() and read by both layout-param builders, so it must be
     * computed before either is used.
     */
    protected Rect bounds = new Rect();
    protected boolean hiddenPet;

    public abstract DecoViewType getDecoViewType();
    public abstract boolean isTouchable();
    protected abstract boolean buildContent();
    public abstract Rect calcDecoViewBounds(int displayWidth, int displayHeight);
    public abstract View getContentView();
    /**
     * Contract with the pet's controller: the decoration reads the pet's bounds, view, scale and
     * state from it, and reports being added, removed or an event back to it.
     */
    public interface DecoControl {
        Rect getDecoControlBounds();
        ObjControlBase.PetDirection getDecoControlDirection();
        View getDecoControlView();
        float getDecoControlViewScale();
        boolean isDecoControlHidingAction();
        boolean isDecoControlOverlayMode();
        boolean isDecoControlLeftSide();
        void notifyAddDecoView(DecoViewBase view);
        void notifyEventDecoView(DecoViewBase view, String eventName, int arg);
        void notifyRemoveDecoView(DecoViewBase view);
    }

    /**
     * control must not be null here because its overlay mode is read right away.
     */
    public DecoViewBase(Context context, boolean overlay, DecoControl control) {
        super(context);
        this.overlay = overlay;
        this.control = control;
        this.overlayMode = control.isDecoControlOverlayMode();
    }

    /**
     * Inflates with no parent, so the root's XML layout params are ignored and the caller supplies
     * its own; after an OutOfMemoryError it tries once more, and a second error propagates.
     */
    protected View inflateView(int resId) {
        View layout = null;
        try {
            layout = LayoutInflater.from(getContext()).inflate(resId, null);
        } catch (OutOfMemoryError ex) {
            layout = LayoutInflater.from(getContext()).inflate(resId, null);
        }
        return layout;
    }

    /**
     * The window is removed and added again so that params built with the new overlayMode take
     * effect; this relies on windowManager, which only the overlay path of show() sets.
     */
    public void changeOverlayMode(boolean newMode) {
        if (newMode != overlayMode) {
            overlayMode = newMode;
            windowManager.removeView(this);
            windowManager.addView(this, createWindowLayoutParams());
        }
    }

    protected void onDetach() {
    }

    /**
     * Places the view inside the parent FrameLayout with top-left margins; e.g. bounds
     * (100,40,160,100) give a 60x60 view with left margin 100 and top margin 40.
     */
    protected FrameLayout.LayoutParams createFrameLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                bounds.width(), bounds.height()
        );
        params.setMargins(bounds.left, bounds.top, 0, 0);
        return params;
    }

    /**
     * Makes the content fully transparent while the pet image is hidden; subclasses may override
     * this to add their own fading.
     */
    protected float getContentAlpha() {
        return hiddenPet ? 0.0f : 1.0f;
    }

    public void handlePetClick() {
    }

    /**
     * Removal from the window swallows any error, such as the view not being attached; a
     * non-overlay view is handed to GarbageCollector instead of being removed here. onDetach() and
     * the clearing of windowManager run on every call, even when control is already null.
     */
    public void hide() {
        if (control != null) {
            if (overlay) {
                try {
                    windowManager.removeView(this);
                } catch (Throwable ex) {}
            }
            else {
                GarbageCollector.getInstance().addGarbageView(this);
            }
            control.notifyRemoveDecoView(this);
            control = null;
        }
        onDetach();
        windowManager = null;
    }

    protected WindowManager.LayoutParams createWindowLayoutParams() {
        // A decoration that is not touchable gets a window that lets touches pass through, and the
        // last flag is the inverse of overlayMode.
        boolean flagPass = !isTouchable();
        return ViewUtils.getSystemWindowLayoutParams(
                bounds.left, bounds.top,
                bounds.width(), bounds.height(),
                flagPass, !overlayMode
        );
    }

    /**
     * Keeps the flag so that later calls to getContentAlpha() respect it, and applies the alpha at
     * once if content exists.
     */
    public void onApplyHiddenPetImage(ObjDecoControl ctrl, boolean hidden) {
        hiddenPet = hidden;
        View v = getContentView();
        if (v != null) {
            v.setAlpha(getContentAlpha());
        }
    }

    /**
     * Order matters: content is built first because calcDecoViewBounds() needs its size. The
     * method returns false without attaching when building fails or overlay drawing is not
     * permitted, and the control is notified only on success.
     */
    public boolean show(int displayWidth, int displayHeight) {
        if (isTouchable()) {
            this.setClickable(true);
        }
        if (!buildContent()) {
            return false;
        }

        calcDecoViewBounds(displayWidth, displayHeight);
        if (overlay) {
            if (!AppUtils.checkCanDrawOverlays(getContext())) {
                return false; // overlay 지원이 안될 경우
            }

            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(this, createWindowLayoutParams());
        } else {
            // Joins the same FrameLayout as the pet view, so bounds are in that parent's
            // coordinates.
            FrameLayout parent = (FrameLayout) control.getDecoControlView().getParent();
            parent.addView(this, createFrameLayoutParams());
        }
        control.notifyAddDecoView(this);
        return true;
    }

    /**
     * Recomputes bounds from the current pet position and pushes them to whichever host show()
     * used.
     */
    public void updatePosition(int displayWidth, int displayHeight) {
        calcDecoViewBounds(displayWidth, displayHeight);
        if (overlay) {
            windowManager.updateViewLayout(this, createWindowLayoutParams());
        }
        else {
            setLayoutParams(createFrameLayoutParams());
        }
    }
}
