/*
 * Collectible heart shown above the pet that plays a bounce animation until it expires or is
 * tapped. setHeartCount() records the reward and an expiry time on the elapsedRealtime clock, and
 * starts a 500 ms check loop. onCommandCompleted() runs each check: it hides the heart once the
 * time is up, fades it during the last five seconds, and otherwise schedules the next check. A tap
 * adds the heart through HeartManager, switches to a touch animation and hides the view one second
 * later. A static list holds the hearts currently attached to a window so they can be counted by
 * type.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import app.util.DisplayUtils;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.m.R;

import java.util.ArrayList;

public class HeartDecoView extends DecoViewBase implements Command.CommandListener {
    protected ImageView imageView;
    protected Point viewSize;
    /**
     * bounceTimer drives the expiry checks; touchTimer delays hide() after a tap; hide() cancels
     * both.
     */
    protected DelayedCommand bounceTimer, touchTimer;
    AddHeartInfo heartInfo = null;
    /**
     * Fade level used during the last five seconds; getContentAlpha() overrides it with 0 while
     * the pet is hidden.
     */
    protected float contentAlpha = 1.0f;
    /**
     * Absolute time on the SystemClock.elapsedRealtime() clock, in milliseconds.
     */
    protected long expireTime;

    protected int heartCount;
    /**
     * Shared by all instances and kept up to date by the attach and detach callbacks, not by
     * show() or hide().
     */
    static ArrayList<HeartDecoView> showingHearts = new ArrayList<>();

    /**
     * Counts the attached hearts whose info type equals heartType; each listed view needs
     * heartInfo set by setHeartCount(), and heartType must not be null.
     */
    public static int getShowingHeart(String heartType) {
        int sum = 0;
        for (HeartDecoView view : showingHearts) {
            if (heartType.equals(view.getHeartInfo().getType())) {
                sum++;
            }
        }
        return sum;
    }

    public HeartDecoView(Context context, boolean overlay, DecoControl control) {
        super(context, overlay, control);
    }

    /**
     * Schedules the next expiry check in 500 ms; cancelling first keeps at most one check pending.
     */
    void startBounce() {
        cancelTimer();
        bounceTimer = new DelayedCommand(500);
        bounceTimer.setOnCommandResult(this);
        bounceTimer.execute();
    }

    void cancelTimer() {
        if (bounceTimer != null) {
            bounceTimer.cancel();
            bounceTimer = null;
        }
    }

    @Override
    protected boolean buildContent() {
        imageView = new ImageView(getContext());
        addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        imageView.setImageResource(R.drawable.heart_bounce_anim);
        AnimationDrawable frameAnim = (AnimationDrawable) imageView.getDrawable();
        frameAnim.start();

        viewSize = DisplayUtils.getViewSize(imageView);
        // Sounds are played only for in-layout hearts, never for overlay windows.
        if (!overlay) {
            SoundManager.getInstance().playSound(null, "[heart_show.ogg]", 0);
        }
        // Turns off the system click sound because the tap plays its own sound.
        imageView.setSoundEffectsEnabled(false);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the image stops further clicks, so a second tap during the one-second
                // touch animation cannot add the heart again.
                imageView.setEnabled(false);
                if (!overlay) {
                    SoundManager.getInstance().playSound(null, "[heart_vanish.ogg]", 0);
                }
                HeartManager.getInstance().addHeart(heartInfo, true);
                startTouchAnimation();
            }
        });
        return true;
    }

    @Override
    public Rect calcDecoViewBounds(int displayWidth, int displayHeight) {
        // displayWidth, displayHeight 값은 사용하지 않음
        Rect ctrlBounds = control.getDecoControlBounds();
        // Same placement as the exclamation mark: centred on the pet with the heart's bottom edge
        // on the pet's top.
        int left = ctrlBounds.centerX() - viewSize.x/2;
        int bottom = ctrlBounds.top - viewSize.y;
        bounds.set(left, bottom, left + viewSize.x, bottom + viewSize.y);
        return bounds;
    }

    void startTouchAnimation() {
        // Stops the expiry checks so that a fade or an early hide cannot interrupt the touch
        // animation, and restores full opacity unless the pet is hidden.
        cancelTimer();
        contentAlpha = 1;
        imageView.setAlpha(getContentAlpha());
        imageView.setImageResource(R.drawable.heart_touch_anim);
        AnimationDrawable frameAnim = (AnimationDrawable) imageView.getDrawable();
        frameAnim.start();

        touchTimer = new DelayedCommand(1000);
        touchTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                hide();
            }
        });
        touchTimer.execute();
    }

    protected float getContentAlpha() {
        return hiddenPet ?  0 : contentAlpha;
    }

    @Override
    public View getContentView() {
        return imageView;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.Heart;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public AddHeartInfo getHeartInfo() {
        return heartInfo;
    }

    @Override
    public void hide() {
        cancelTimer();
        if (touchTimer != null) {
            touchTimer.cancel();
            touchTimer = null;
        }
        super.hide();
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showingHearts.add(this);
    }

    @Override
    public void onCommandCompleted(Command command) {
        cancelTimer();

        // Remaining milliseconds until expireTime; zero or less hides the heart right away.
        long remainTime = expireTime - SystemClock.elapsedRealtime();
        if (remainTime <= 0) {
            hide();
        }
        else {
            if (remainTime < 5000) {
                // 5초 이하
                contentAlpha = 0.5f*remainTime/5000;
                imageView.setAlpha(getContentAlpha());
            }
            startBounce();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        showingHearts.remove(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewSize.x, viewSize.y);
    }

    /**
     * expireTime 0 means use ttl from now, and ttl 0 defaults to 30000 ms; e.g. elapsedRealtime
     * 100000 with both values 0 gives expireTime 130000. A non-zero expireTime must be on the
     * elapsedRealtime clock, and the checks start immediately.
     */
    public void setHeartCount(String heartType, int count, String targetDeviceId, String targetUid, long ttl, long expireTime, String targetPetId) {
        heartCount = count;
        heartInfo = new AddHeartInfo(count, heartType, targetDeviceId, targetUid, targetPetId);

        if (expireTime == 0) {
            if (ttl == 0) {
                ttl = 30000;
            }
            this.expireTime = SystemClock.elapsedRealtime() + ttl;
        }
        else {
            this.expireTime = expireTime;
        }
        startBounce();
    }
}
