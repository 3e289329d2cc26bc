/*
 * Countdown label under the pet that shows the pet's remaining in-date time as mm:ss. Every 200
 * ms, tick() subtracts the elapsed time from petInfo's in-date unless the control is hiding,
 * stores it back, updates the text and re-positions the label because its width can change. When
 * the time reaches zero it dispatches EVTID_PET_LEFT with the control and schedules no further
 * ticks. The timer starts in buildContent() and is cancelled in onDetach().
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.util.DisplayUtils;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;

public class InDateDecoView extends DecoViewBase implements Command.CommandListener {
    int margin;
    View view;
    UserPetInfo petInfo;
    DelayedCommand timer;

    long lastTickTime;
    Point viewSize;
    boolean isMine;
    /**
     * Last display size given to calcDecoViewBounds(), kept so that tick() can call
     * updatePosition() without it.
     */
    int x, y;

    public InDateDecoView(Context context, boolean overlay, DecoControl control, UserPetInfo petInfo, boolean isMine) {
        super(context, overlay, control);
        this.petInfo = petInfo;
        this.isMine = isMine;
        this.margin = DisplayUtils.PixelFromDP(5);
    }

    /**
     * Negative times show as 00:00, and minutes are not wrapped into hours; e.g. 125900 ms → 125 s
     * → "02:05", and 3600000 ms → "60:00".
     */
    String formatRemainTime(long time) {
        if (time < 0) {
            time = 0;
        }
        time /= 1000;
        long min = time/60;
        long sec = time - 60*min;
        return String.format("%02d:%02d", min, sec);
    }

    void startTimer() {
        cancelTimer();
        timer = new DelayedCommand(200);
        timer.setOnCommandResult(this);
        timer.execute();
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected boolean buildContent() {
        if (isMine) {
            view = inflateView(R.layout.view_in_date);
        }
        else {
            view = inflateView(R.layout.view_in_date_friend);
            if (petInfo != null) {
                try {
                    // Only a VisitingPetInfo carries a profile image; any failure, including a
                    // failed cast, is swallowed and the layout's default image is left in place.
                    String profileUrl = ((VisitingPetInfo)petInfo).getImageUrl();
                    if (profileUrl != null) {
                        ViewUtils.setPhotoImageView(view, R.id.iv_profile, profileUrl);
                    }
                } catch (Throwable ex) {}
            }
        }
        addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        ViewUtils.setTextView(view, R.id.text_remain_time, "00:00");
        viewSize = DisplayUtils.getViewSize(view);
        // Starting point for the elapsed-time subtraction in the first tick.
        lastTickTime = SystemClock.elapsedRealtime();

        startTimer();
        return true;
    }

    @Override
    public Rect calcDecoViewBounds(int displayWidth, int displayHeight) {
        this.x = displayWidth;
        this.y = displayHeight;
        Rect ctrlBounds = control.getDecoControlBounds();
        int left = ctrlBounds.centerX() - viewSize.x/2;
        // Placed below the pet, horizontally centred, with a 5 dp gap.
        int bottom = ctrlBounds.bottom + margin;

        bounds.set(left, bottom, viewSize.x + left, viewSize.y + bottom);
        return bounds;
    }

    void tick() {
        if (view == null) {
            return;
        }

        // While the pet is hiding, no time is subtracted, but lastTickTime still moves forward so
        // that the paused span is never charged later.
        boolean stopTimer = control.isDecoControlHidingAction();
        long indate = petInfo.getIndate();

        long now = SystemClock.elapsedRealtime();
        if (!stopTimer) {
            // e.g. in-date 60000 ms with 210 ms since the last tick leaves 59790 ms, clamped at 0.
            long tickTime = now - lastTickTime;
            indate -= tickTime;
            if (indate < 0) {
                indate = 0;
            }
        }

        lastTickTime = now;
        petInfo.setInDate(indate);

        ViewUtils.setTextView(view, R.id.text_remain_time, formatRemainTime(indate));
        viewSize = DisplayUtils.getViewSize(view);
        updatePosition(x, y);

        // At zero no new timer is started, so the event is dispatched once per countdown.
        if (indate <= 0) {
            EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PET_LEFT, control);
        } else {
            startTimer();
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        cancelTimer();
    }

    @Override
    public View getContentView() {
        return view;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.InDate;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    /**
     * Not touchable, so in overlay mode the window lets touches pass through to whatever is below
     * it.
     */
    @Override
    public boolean isTouchable() {
        return false;
    }

    @Override
    public void onCommandCompleted(Command command) {
        tick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewSize.x, viewSize.y);
    }
}
