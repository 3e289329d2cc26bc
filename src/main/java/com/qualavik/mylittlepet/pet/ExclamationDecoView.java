/*
 * Shows an animated exclamation mark centred just above the pet. One constructor takes an
 * InteractiveLog and then arms an expiry timer in buildContent(). The timer reports to
 * BalloonManager and hides the view ten minutes after the log's time. The other constructor takes
 * ExclamationData and text and arms no timer. A tap on the image calls showPopup(), and hide()
 * cancels any pending timer before the base cleanup.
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
import com.qualavik.mylittlepet.core.BalloonManager;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.m.R;

public class ExclamationDecoView extends DecoViewBase {
    ImageView imageView;
    Point viewSize;
    ExclamationData data;
    InteractiveLog interactiveLog;
    String text;
    DelayedCommand timer;


    public ExclamationDecoView(Context context, boolean overlay, DecoControl control, InteractiveLog log) {
        super(context, overlay, control);

        this.interactiveLog = log;
    }

    public ExclamationDecoView(Context context, boolean overlay, DecoControl control, ExclamationData data, String text) {
        super(context, overlay, control);

        this.data = data;
        this.text = text;
    }

    /**
     * Cancels first so that at most one timer is pending. Delay = log time + 600000 ms − now; e.g.
     * a log from 2 minutes ago gives 480000 ms, and an already expired log is clamped to 1 ms so
     * that expiry fires almost at once.
     */
    void startExpireTimer() {
        if (interactiveLog != null) {
            cancelTimer();
            long now = System.currentTimeMillis();
            long delay = (interactiveLog.getTime() + 10*60*1000) - now;
            if (delay <= 0) {
                delay = 1;
            }

            timer = new DelayedCommand(delay);

            timer.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    expire(false);
                }
            });

            timer.execute();
        }
    }

    /**
     * maybeReinteract is only passed through to BalloonManager; the timer path passes false, and
     * hide() still runs without a log.
     */
    void expire(boolean maybeReinteract) {
        if (interactiveLog != null) {
            BalloonManager.getInstance().expireCurrentBalloon(interactiveLog, maybeReinteract);
        }
        hide();
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected boolean buildContent() {
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.anim_exclamation);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        // Starts the frame animation of the drawable; the cast assumes that the resource is an
        // animation list.
        AnimationDrawable frameAnim = (AnimationDrawable) imageView.getDrawable();
        if (frameAnim != null) {
            frameAnim.start();
        }
        addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Measured once and reused by calcDecoViewBounds() and onMeasure(), so this view keeps the
        // image's natural size.
        this.viewSize = DisplayUtils.getViewSize(imageView);
        startExpireTimer();
        return true;
    }

    @Override
    public Rect calcDecoViewBounds(int displayWidth, int displayHeight) {
        Rect ctrlBounds = control.getDecoControlBounds();
        // Centres the view horizontally on the pet with its bottom edge on the pet's top; e.g. pet
        // centerX 300 and top 500 with a 40x60 view give (280,440,320,500).
        int x = ctrlBounds.centerX() - viewSize.x/2;
        int y = ctrlBounds.top - viewSize.y;
        bounds.set(x, y, x+viewSize.x, y+viewSize.y);
        return bounds;
    }

    @Override
    public View getContentView() {
        return imageView;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.Exclamation;
    }

    @Override
    public void hide() {
        cancelTimer();
        super.hide();
    }

    /**
     * Always reports clickable, whatever setClickable was given.
     */
    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isTouchable() {
        return true;
    }

    public boolean isInteractive() {
        return interactiveLog != null;
    }

    /**
     * Ignores the parent's measure specs and always uses the size measured in buildContent().
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewSize.x, viewSize.y);
    }

    public void showPopup() {
    }
}
