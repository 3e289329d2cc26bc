/*
 * Shows a small microphone error icon centred just below the control's bounds, which hides itself
 * five seconds after buildContent runs; it takes no clicks or touches and cancels its timer when
 * detached.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import app.util.DisplayUtils;
import com.qualavik.mylittlepet.m.R;

// 음성 인식 실패를 보여주는 아이콘 뷰
public class SpeechErrorView extends DecoViewBase {

	Point viewSize;
	int bottomMargin;
	
	ImageView errorIcon;
	
	// 표시된 후 몇 초 뒤에 사라지는 타이머
	DelayedCommand hideTimer;
	
	public SpeechErrorView(Context context, boolean isBackground, DecoControl control) {
		super(context, isBackground, control);
		
		bottomMargin = DisplayUtils.PixelFromDP(5);
	}
	
	void startHideTimer() {
		// Cancels any pending timer first, so repeated calls leave only the newest one running.
		cancelHideTimer();
		
		hideTimer = new DelayedCommand(5000);
		hideTimer.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				SpeechErrorView.this.hide();
			}
		});
		hideTimer.execute();
	}
	
	void cancelHideTimer() {
		if(hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	@Override
	protected boolean buildContent() {
		errorIcon = new ImageView(getContext());
		errorIcon.setImageResource(R.drawable.small_mic_error);
		
		addView(errorIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		// The icon size is read once here and reused by calcDecoViewBounds and onMeasure.
		viewSize = DisplayUtils.getViewSize(errorIcon);
		
		// 타이머 시작
		startHideTimer();
		return true;
	}
	
	@Override
	public Rect calcDecoViewBounds(int petViewWidth, int petViewHeight) {
		Rect controlBounds = control.getDecoControlBounds();
		int left = controlBounds.centerX() - viewSize.x/2;
		// The top is the control's bottom plus 5dp; for example, a control bottom of 400 with a 10
		// px margin puts the icon's top at 410, and its left is centerX minus half the icon width.
		int top = controlBounds.bottom + bottomMargin;
		bounds.set(left, top, left + viewSize.x, top + viewSize.y);
		return bounds;
	}
	
	@Override
	public View getContentView() {
		return errorIcon;
	}
	
	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.SpeechError;
	}
	@Override
	public boolean isClickable() {
		return false;
	}
	@Override
	public boolean isTouchable() {
		return false;
	}
	@Override
	protected void onDetach() {
		super.onDetach();
		cancelHideTimer();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the icon size measured in buildContent, which must have run before this view is
		// measured.
		setMeasuredDimension(viewSize.x, viewSize.y);
	}

}
