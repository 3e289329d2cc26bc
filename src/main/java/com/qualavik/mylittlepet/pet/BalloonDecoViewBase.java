package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util.DisplayUtils;

public abstract class BalloonDecoViewBase extends DecoViewBase {
    static int minTop = 0;
    View contentView;
    Point viewSize;
    PetBalloon balloon;
    String[] scenarioStates;
    float balloonAlpha = 1.0f;
    ObjControlBase.PetDirection direction;
    PetBalloonView.BalloonTagDecoder listener;

    protected abstract boolean usesAbsolutePosition();

    public BalloonDecoViewBase(Context context, boolean overlay, DecoControl control, PetBalloon balloon, PetBalloonView.BalloonTagDecoder listener) {
        super(context, overlay, control);
        if (minTop == 0) {
            minTop = DisplayUtils.PixelFromDP(25);
        }
        this.balloon = balloon;
        this.listener = listener;
    }

    @Override
    protected boolean buildContent() {
        PetBalloonView balloonView = new PetBalloonView(getContext());
        if (!balloonView.parsePetBalloonText(balloon.getBalloonText(), listener)) {
            contentView = null;
            return false;
        }

        this.contentView = balloonView;
        direction = control.getDecoControlDirection();
        this.onBalloonReady();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        addView(this.contentView, params);
        this.viewSize = DisplayUtils.getViewSize(this);
        return true;
    }

    protected void onBalloonReady() {
    }

    @Override
    public Rect calcDecoViewBounds(int displayWidth, int displayHeight) {
        int viewWidth = viewSize.x;
        int viewHeight = viewSize.y;
        Rect ctrlBounds = control.getDecoControlBounds();
        bounds.set(0, 0, viewSize.x, viewSize.y);

        if (usesAbsolutePosition()) {
            float viewRatio = control.getDecoControlViewScale();
            int margin = (int) (20 * viewRatio);
            int top = ctrlBounds.top - viewHeight + (int) (30*viewRatio);
            if (top < minTop) {
                margin = 0;
                top = minTop;
            }
            if (direction == ObjControlBase.PetDirection.Right) {
                bounds.offset(ctrlBounds.right - margin, top);
            } else {
                bounds.offset(ctrlBounds.left - viewWidth + margin, top);
            }
        } else {
            bounds.offset(ctrlBounds.centerX() - viewWidth /2, ctrlBounds.top - viewHeight);
        }

        if (!overlay) {
            if (bounds.left < 0) {
                bounds.offset(-bounds.left, 0);
            } else if (bounds.left + viewWidth > displayWidth) {
                bounds.set(displayWidth - viewWidth, bounds.top, displayWidth, bounds.bottom);
            }
        } else {
            // display 를 벗어나는 경우, 풍선 통채로 안보이게
            setBalloonAlpha((bounds.left >= 0) && (bounds.left + viewWidth <= displayWidth) ? 1 : 0);
        }
        return bounds;
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public String[] getScenarioStates() {
        return scenarioStates;
    }

    public boolean isValidBaloon() {
        return contentView != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            setMeasuredDimension(viewSize.x, viewSize.y);
        }
    }

    public void setBalloonAlpha(float ratio) {
        if (balloonAlpha != ratio && contentView != null) {
            balloonAlpha = ratio;
            contentView.setAlpha(balloonAlpha);
        }
    }

    public void setScenarioStates(String[] states) {
        scenarioStates = states;
    }
}
