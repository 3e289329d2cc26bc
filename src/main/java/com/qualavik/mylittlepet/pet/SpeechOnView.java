/*
 * Shows a looping "speech on" animation just below the bounds that its DecoControl reports, as a
 * decoration that takes no touches or clicks. One static instance is reused. getInstance discards
 * it when the Context changes and otherwise gives it the new overlay flag and control through
 * updateArguments. buildContent creates the image once and records its size. onMeasure and
 * calcDecoViewBounds both read that size, so buildContent has to run before either of them.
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

import app.util.DisplayUtils;

import com.qualavik.mylittlepet.m.R;

public class SpeechOnView extends DecoViewBase {
    static SpeechOnView instance;

    int marginPx = DisplayUtils.PixelFromDP(5);
    ImageView speechImage;
    Point size;

    protected SpeechOnView(Context context, boolean overlay, DecoControl control) {
        super(context, overlay, control);
    }

    /**
     * When the cached view belongs to another Context, it is hidden (if it has a control) and
     * dropped, so a view is never reused across Contexts. A surviving instance keeps its image and
     * only gets the new arguments.
     */
    public static SpeechOnView getInstance(Context context, boolean overlay, DecoControl control) {
        if ( instance != null && instance.getContext() != context ) {
            if ( instance.control != null ) {
                instance.hide();
            }
            instance = null;
        }
        if ( instance == null ) {
            instance = new SpeechOnView(context, overlay, control);
        } else {
            instance.updateArguments(overlay, control);
        }
        return instance;
    }

    /**
     * Hides the view while it still belongs to the previous control, and only then replaces the
     * overlay flag and the control.
     */
    void updateArguments(boolean overlay, DecoControl control) {
        if ( this.control != null ) {
            hide();
        }
        this.overlay = overlay;
        this.control = control;
    }

    @Override
    protected boolean buildContent() {
        // The null check lets repeated builds of the shared instance keep its single image instead
        // of adding another child each time.
        if ( speechImage == null ) {
            speechImage = new ImageView(getContext());
            speechImage.setImageResource(R.drawable.anim_speech_on);
            addView(speechImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            size = DisplayUtils.getViewSize(speechImage);
            // Starting is wrapped because the drawable might not be an AnimationDrawable; any
            // failure leaves a still image.
            try {
                ((AnimationDrawable) speechImage.getDrawable()).start();
            } catch (Throwable ignored) {
            }
        }
        return true;
    }

    @Override
    public Rect calcDecoViewBounds(int w, int h) {
        Rect rc = control.getDecoControlBounds();
        // Centres the image under the control and places it marginPx (5 dp) below the bottom edge.
        // For example, control bounds 100..300 with bottom 400 and a 60x40 image give left 170 and
        // top 400 plus the margin.
        int l = rc.centerX() - (size.x/2);
        int t = rc.bottom + marginPx;

        bounds.set(l, t, l + size.x, t + size.y);
        return bounds;
    }

    @Override
    protected void onDetach() {
        super.onDetach();
    }

    @Override
    public View getContentView() {
        return speechImage;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.SpeechOn;
    }

    @Override
    public boolean isTouchable() { return false; }
    @Override
    public boolean isClickable() { return false; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the cached image size whatever the parent's specs are; size is null until
        // buildContent has run.
        setMeasuredDimension(size.x, size.y);
    }
}
