/*
 * FrameLayout that passes each size change to an optional listener after the base handling. The
 * listener is dropped on detach, so a view attached to a window again must have it set again to
 * keep reporting.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeCheckFrameLayout extends FrameLayout {
	public interface OnSizeChangedListener {
		void onLayoutSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	OnSizeChangedListener sizeChangedListener;
	public SizeCheckFrameLayout(Context context) {
		super(context);
	}
	
	public SizeCheckFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		sizeChangedListener = null;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Receives the new and old sizes; on the first layout the old ones are 0.
		if( sizeChangedListener != null )
			sizeChangedListener.onLayoutSizeChanged(w, h, oldw, oldh);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		sizeChangedListener = listener;
	}

}
