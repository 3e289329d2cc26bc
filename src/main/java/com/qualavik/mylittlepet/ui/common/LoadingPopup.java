/*
 * Shows a modal loading indicator: a translucent dark full-screen layer with a centered label
 * drawn over a loading image that rocks back and forth. getContentView builds the views, records
 * the label in animatedView and starts the first half-swing. swingLeft and swingRight then restart
 * each other from their animation-end callbacks for as long as animatedView is non-null. dismiss
 * clears the animation and nulls the field, which ends that chain before the popup itself is
 * removed.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import app.util.DisplayUtils;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.popup.PopupHost;
import com.qualavik.mylittlepet.ui.popup.PopupView;

public class LoadingPopup extends PopupView {
	/**
	 * Default label text; the four-argument constructor replaces it, and getContentView reads it
	 * only when the views are built.
	 */
	String message = "Loading...";
	/**
	 * Non-null only while the content is showing; both swing methods return without starting a new
	 * animation once it is null.
	 */
	View animatedView;
	
	public LoadingPopup(Context context, PopupHost host, boolean cancellable) {
		super(context, host);
		setCancellable(cancellable);
	}
	
	public LoadingPopup(Context context, PopupHost host, boolean cancellable, String msg) {
		super(context, host);
		setCancellable(cancellable);
		message = msg;
	}
	
	// swingLeft and swingRight hand over to each other until the popup is dismissed
	void swingLeft(final View v) {
		if(animatedView==null) return;
		
		// Rotates from +10 to -10 degrees about the view's own center over 500 ms, so one full
		// rock (left then right) takes one second.
		RotateAnimation ra = new RotateAnimation(10, -10, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(500);
		
		ra.setAnimationListener(new ViewUtils.CallbackAnimationListener(v) {
			public void onAnimationEnd(Animation anim) {
				// Casts the listener's callback back to a View and starts the opposite half-swing
				// on it.
				swingRight((View)callback);
			}
		});
		v.startAnimation(ra);
	}
	

	void swingRight(final View v) {
		if(animatedView==null) return;
		
		RotateAnimation ra = new RotateAnimation(-10, 10, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(500);
		
		ra.setAnimationListener(new ViewUtils.CallbackAnimationListener(v) {
			public void onAnimationEnd(Animation anim) {
				swingLeft((View)callback);
			}
		});
		v.startAnimation(ra);
	}
	
	
	@Override
	protected void hideKeyboard() {}
	
	@Override
	public void dismiss() {
		if(animatedView!=null) {
			animatedView.clearAnimation();
			animatedView = null;
		}
		super.dismiss();
	}
	
	@Override
	protected View getContentView() {
		FrameLayout bg = new FrameLayout(getContext());
		// Alpha 102 of 255 is about 40% opaque black; making the layer clickable lets it consume
		// taps so views underneath cannot be touched.
		bg.setBackgroundColor(Color.argb(102, 0, 0, 0));
		bg.setClickable(true);
		
		CustomFontTextView tv = new CustomFontTextView(getContext());
		tv.setText(message);
		tv.setBackgroundResource(R.drawable.img_loading);
		tv.setTextColor(Color.parseColor("#ffffff"));
		tv.setTextSize(9);
		// The text sits at the bottom edge of the loading image, lifted by 12dp of bottom padding.
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		tv.setPadding(0, 0, 0, DisplayUtils.PixelFromDP(12));
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		bg.addView(tv, params);

		animatedView = tv;
		// Starts the swing chain as soon as the views exist.
		swingRight(tv);
		
		return bg;
	}	
}
