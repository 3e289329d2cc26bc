/*
 * Shows a short-lived voice-mode notice as system overlay windows drawn over other apps. The
 * static show() checks the draw-over-apps permission, reuses or creates the single instance, sets
 * the mode and restarts a fade. The first call adds two windows: a message window that ignores
 * touches and a small touchable window placed over it. When the latest fade ends, both windows are
 * removed and the instance is cleared, so the next show() builds everything again.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.popup.VoiceCommandPopup;
import app.util.AppUtils;
import app.util.DisplayUtils;

public class SpeechNotiOverlay {

    /**
     * Held from the first show() until the latest fade ends; null means no overlay windows are
     * attached.
     */
    static SpeechNotiOverlay instance = null;

    /**
     * True selects the start-of-voice text and shows the guide button and tap area; false selects
     * the finish text and hides both.
     */
    boolean voiceStart;
    View notiView;
    View tapArea;

    /**
     * Does nothing without overlay permission. Repeated calls while the notice is up reuse the
     * same windows and only restart the fade.
     */
    public static void show(boolean voiceStart) {
        Context context = AppEnvironment.getInstance().getContext();
        if (AppUtils.checkCanDrawOverlays(context)) {
            if(instance == null) {
                instance = new SpeechNotiOverlay();
            }
            instance.setVoiceMode(voiceStart);
        }
    }

    /**
     * Runs once per instance while notiView is null and adds both windows to the WindowManager.
     * updateText is called last because it touches tapArea, which must exist by then.
     */
    void createViews() {
        instance = this;
        Context context = AppEnvironment.getInstance().getContext();
        notiView = ViewUtils.safeInflate(context, R.layout.view_speech_noti, null);
        int w = DisplayUtils.PixelFromDP(320);

        int top = DisplayUtils.PixelFromDP(65);
        // FLAG_NOT_TOUCHABLE passes touches through the message window to whatever lies below, so
        // only the separate tapArea window takes clicks.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                w, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = top;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(notiView, params);

        // separate touchable window over the guide button area
        tapArea = new View(context);
        int sz = DisplayUtils.PixelFromDP(65);
        // With CENTER_HORIZONTAL gravity, x is an offset from the center, so shifting by (w-sz)/2
        // puts the square's right edge on the message window's right edge. At 1 px per dp, x =
        // (320-65)/2 = 127, the square spans about 95..160 from the center and the message spans
        // -160..160. Using the same y aligns their tops.
        int x = (w-sz)/2;
        params = new WindowManager.LayoutParams(
                sz, sz,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.x = x;
        params.y = top;
        wm.addView(tapArea, params);
        tapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVoiceDialog();
            }
        });

        updateText();
    }

    /**
     * The first call builds the windows; later calls only refresh the text and visibility. Both
     * paths then restart the fade.
     */
    void setVoiceMode(boolean voiceStart) {
        this.voiceStart = voiceStart;
        if(notiView == null) {
            createViews();
        }
        else {
            updateText();
        }
        startAnimation();
    }

    void updateText() {
        if(voiceStart) {
            ViewUtils.setTextView(notiView, R.id.text_message, notiView.getContext().getString(R.string.home_ui_start_voice));
        }
        else {
            ViewUtils.setTextView(notiView, R.id.text_message, notiView.getContext().getString(R.string.home_ui_finish_voice));
        }
        notiView.findViewById(R.id.btn_voice_guide).setVisibility(voiceStart ? View.VISIBLE : View.GONE);
        tapArea.setVisibility(voiceStart ? View.VISIBLE : View.INVISIBLE);
    }

    void openVoiceDialog() {
        VoiceCommandPopup popup = new VoiceCommandPopup(AppEnvironment.getInstance().getContext());
        popup.show();
    }

    /**
     * Both alphas run in one set: fade in over 200 ms, hold, then fade out from 1500 ms to 1700
     * ms. fillAfter leaves the view at alpha 0, and the end of the set triggers window removal.
     */
    AnimationSet createFadeAnimation() {
        AnimationSet animGroup = new AnimationSet(true);
        AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
        alphaIn.setDuration(200);
        alphaIn.setFillAfter(true);
        animGroup.addAnimation(alphaIn);

        AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
        alphaOut.setStartOffset(1500);
        alphaOut.setDuration(200);
        alphaOut.setFillAfter(true);
        animGroup.addAnimation(alphaOut);

        return animGroup;
    }

    /**
     * Replaced on every startAnimation, so the end callback of an earlier animation sees a
     * different listener here and does nothing.
     */
    ViewUtils.CallbackAnimationListener endListener;
    public void startAnimation() {
        // Animates the first child of the layout root rather than the window itself; the cast
        // requires the inflated root to be a FrameLayout.
        View targetView = ((FrameLayout)notiView).getChildAt(0);
        targetView.clearAnimation();

        endListener = new ViewUtils.CallbackAnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                // only the latest animation removes the overlay windows
                if(endListener == this) {
                    WindowManager wm = (WindowManager) notiView.getContext().getSystemService(Context.WINDOW_SERVICE);
                    // Removal failures are ignored so the fields below are still cleared and a
                    // later show() starts fresh.
                    try {
                        wm.removeView(notiView);
                        wm.removeView(tapArea);
                    } catch (Throwable ex) {
                    }
                    notiView = null;
                    tapArea = null;
                    instance = null;
                }
            }
        };

        AnimationSet animSet = createFadeAnimation();
        animSet.setAnimationListener(endListener);
        targetView.startAnimation(animSet);
    }
}
