/*
 * Shows a looping "speech play" animation over the left edge of its DecoControl and hides itself
 * five seconds after each build. It has no shared instance, and buildContent creates a fresh image
 * every time it runs. The auto-hide timer is a DelayedCommand kept in hideTimer. Each build
 * restarts it, and detaching cancels it, so the hide callback does not arrive after the view is
 * gone.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;

import app.util.DisplayUtils;

import com.qualavik.mylittlepet.m.R;

public class SpeechPlayView extends DecoViewBase {
    ImageView speechImage;
    Point size;

    public SpeechPlayView(Context context, boolean overlay, DecoControl control) {
        super(context, overlay, control);
    }

    DelayedCommand hideTimer;

    // Hides the view automatically after 5 seconds
    void startAutoHide() {
        // Cancelling first keeps only one timer pending, so a rebuild restarts the count instead
        // of letting an older timer hide the view early.
        cancelAutoHide();
        hideTimer = new DelayedCommand(5000);
        hideTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                hide();
            }
        });
        hideTimer.execute();
    }

    void cancelAutoHide() {
        if ( hideTimer != null ) {
            // Clearing the field after cancelling makes repeated calls, such as detach after a
            // timer was already cancelled, do nothing.
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    @Override
    protected boolean buildContent() {
        speechImage = new ImageView(getContext());
        speechImage.setImageResource(R.drawable.anim_speech_play);
        addView(speechImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        size = DisplayUtils.getViewSize(speechImage);
        // Wrapped because the drawable might not be an AnimationDrawable; a failure leaves a still
        // image.
        try {
            ((AnimationDrawable) speechImage.getDrawable()).start();
        } catch (Throwable ignored) {
        }

        startAutoHide();
        return true;
    }

    @Override
    public Rect calcDecoViewBounds(int w, int h) {
        Rect rc = control.getDecoControlBounds();
        // Centres the image on the control's left edge and lifts its centre by a fifth of the
        // control's height above the control's middle. For example, left 100, top 200, height 300
        // and a 60x40 image give l = 70 and t = 350 - 60 - 20 = 270.
        int l = rc.left - (size.x/2);
        int t = rc.centerY() - (rc.height()/5) - (size.y/2);

        bounds.set(l, t, l + size.x, t + size.y);
        return bounds;
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        cancelAutoHide();
    }

    @Override
    public View getContentView() {
        return speechImage;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.SpeechPlay;
    }

    @Override
    public boolean isTouchable() { return false; }
    @Override
    public boolean isClickable() { return false; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the size recorded in buildContent, so it requires a build before measuring.
        setMeasuredDimension(size.x, size.y);
    }
}
