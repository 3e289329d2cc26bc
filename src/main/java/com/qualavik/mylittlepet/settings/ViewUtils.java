/*
 * Static helpers for Android views. One group runs view animations (blink, fade, slide, swing) and
 * reports the end through an OnViewAnimationEndListener carried by a CallbackAnimationListener
 * subclass. Another group builds WindowManager layout params for floating windows, and safeInflate
 * retries inflation after clearing the bitmap cache. The remaining setters find a child by id and
 * fill it with an image, photo URI, text or compound drawable. Hide and remove helpers act on the
 * view only when the fade ends: the first sets it INVISIBLE, the second passes it to
 * GarbageCollector.
 */
package com.qualavik.mylittlepet.settings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.GarbageCollector;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.BitmapCache;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The class has no fields, so calls share no state; each helper builds fresh animation objects and
 * starts them on the given view.
 */
public class ViewUtils {
	/**
	 * Package-private type, but public code can still obtain one through
	 * createHideAnimationListener. The view reference is nulled after the first end, so any later
	 * end callback finds null and does nothing.
	 */
	static class HideViewListener implements AnimationListener {
		View view;

		public HideViewListener(View v) {
			this.view = v;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			if (view != null) {
				// The animation is cleared before the view is hidden, so its alpha or offset no
				// longer applies when the view is next shown.
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
				view = null;
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}

	/**
	 * Unlike HideViewListener, this changes no visibility. It passes the view to the
	 * GarbageCollector singleton and then drops its own reference.
	 */
	public static class RemoveViewListener implements AnimationListener {
		View view;

		public RemoveViewListener(View v) {
			this.view = v;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			GarbageCollector.getInstance().addGarbageView(view);
			view = null;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Single no-argument callback used by every animation helper that takes a listener.
	 */
	public static interface OnViewAnimationEndListener {
		public void onViewAnimationEnd();
	}
	/**
	 * Stores an untyped callback that each subclass casts in its own onAnimationEnd. Start and
	 * repeat are no-ops. The no-argument constructor leaves callback null, which is why the
	 * subclasses below check it.
	 */
	abstract static public class CallbackAnimationListener implements AnimationListener {
		protected Object callback;
		
		public CallbackAnimationListener() {}
		public CallbackAnimationListener(Object callback) {
			super();
			this.callback = callback;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	
	/**
	 * Holds an arbitrary target object for the subclass's onAnimationUpdate to use.
	 */
	abstract static public class TaggedAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		protected Object target;
		
		public TaggedAnimatorUpdateListener(Object target) {
			super();
			this.target = target;
		}
	}
	/**
	 * Start, repeat and cancel are no-ops, so subclasses only supply onAnimationEnd and use target
	 * there.
	 */
	abstract static public class TaggedAnimatorListener implements Animator.AnimatorListener {
		protected Object target;
		
		public TaggedAnimatorListener(Object target) {
			super();
			this.target = target;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			
		}
	}
	/**
	 * Carries a tag into an OnViewAnimationEndListener implementation.
	 */
	abstract static public class TaggedAnimationEndListener implements OnViewAnimationEndListener {
		protected Object tag;
		
		public TaggedAnimationEndListener(Object tag) {
			super();
			this.tag = tag;
		}
	}
	
	/**
	 * The two alpha steps run back to back inside one set. For duration 500 and min_alpha 0.0,
	 * alpha goes 1 to 0 over 0–500 ms, then 0 to 1 over 500–1000 ms.
	 */
	static public void blinkView(View v, long duration, final float min_alpha, final OnViewAnimationEndListener listener) {
		long startTime = 0;
		AnimationSet animSet = new AnimationSet(true);

		AlphaAnimation animNA = new AlphaAnimation(1.0f, min_alpha);
		animNA.setDuration(duration);
		animNA.setStartOffset(startTime);
		animSet.addAnimation(animNA);
		// Offsetting the second step by the first step's duration keeps the two fades from
		// overlapping.
		startTime += duration;
		animNA = new AlphaAnimation(min_alpha, 1.0f);
		animNA.setDuration(duration);
		animNA.setStartOffset(startTime);
		animSet.addAnimation(animNA);

		// The end callback is registered on the fade-back step, not on the set.
		animNA.setAnimationListener(new CallbackAnimationListener(listener) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null)
					((OnViewAnimationEndListener)callback).onViewAnimationEnd();
			}
		});
		
		v.startAnimation(animSet);
	}
	
	/**
	 * Defaults to 500 ms per half and a full fade to transparent.
	 */
	static public void blinkView(View v, final OnViewAnimationEndListener listener) {
		blinkView(v, 500, 0.0f, listener);
	}

	static public HideViewListener createHideAnimationListener(View view) {
		return new HideViewListener(view);
	}

	/**
	 * Starts at 0.2 alpha, not 0, with no offset and no callback. Visibility is not changed, so
	 * the view must already be visible.
	 */
	static public void fadeInView(View v, long duration) {
		AlphaAnimation animNA = new AlphaAnimation(0.2f, 1.0f);
		animNA.setDuration(duration);
		v.startAnimation(animNA);
	}

	/**
	 * Fades from fully transparent. During startOffset the view is drawn as it is until the
	 * animation begins.
	 */
	static public void fadeInView(View v, long duration, long startOffset) {
		AlphaAnimation animNA = new AlphaAnimation(0.0f, 1.0f);
		animNA.setDuration(duration);
		animNA.setStartOffset(startOffset);
		v.startAnimation(animNA);
	}
	
	static public void fadeInView(View v, long duration, long startOffset, final OnViewAnimationEndListener listener) {
		AlphaAnimation animNA = new AlphaAnimation(0.0f, 1.0f);
		animNA.setDuration(duration);
		animNA.setStartOffset(startOffset);
		animNA.setAnimationListener(new CallbackAnimationListener(listener) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null)
					((OnViewAnimationEndListener)callback).onViewAnimationEnd();
			}
		});
		v.startAnimation(animNA);
	}

	/**
	 * Visibility becomes INVISIBLE only when the fade ends, through HideViewListener, so the view
	 * stays laid out and visible until then.
	 */
	static public void fadeOutAndHideView(View v, long duration, long startOffset) {
		HideViewListener listener = new HideViewListener(v);
		AlphaAnimation animNA = new AlphaAnimation(1.0f, 0.0f);
		animNA.setDuration(duration);
		animNA.setStartOffset(startOffset);
		animNA.setAnimationListener(listener);
		v.startAnimation(animNA);
	}

	/**
	 * Only the end of the fade hands the view to GarbageCollector; this method itself neither
	 * hides nor detaches it.
	 */
	static public void fadeOutAndRemoveView(View v, long duration, long startOffset) {
		RemoveViewListener listener = new RemoveViewListener(v);
		AlphaAnimation animNA = new AlphaAnimation(1.0f, 0.0f);
		animNA.setDuration(duration);
		animNA.setStartOffset(startOffset);
		animNA.setAnimationListener(listener);
		v.startAnimation(animNA);
	}

	/**
	 * Visibility is left unchanged, so the caller's listener decides what happens after the view
	 * reaches alpha 0. A null listener is allowed.
	 */
	static public void fadeOutView(final View v, long duration, long startOffset, final OnViewAnimationEndListener listener) {
		AlphaAnimation animNA = new AlphaAnimation(1.0f, 0.0f);
		animNA.setStartOffset(startOffset);
		animNA.setDuration(duration);
		animNA.setAnimationListener(new CallbackAnimationListener(listener) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null)
					((OnViewAnimationEndListener)callback).onViewAnimationEnd();
			}
		});
		v.startAnimation(animNA);
	}
	
	/**
	 * Same as the four-argument overload with no start offset.
	 */
	static public void fadeOutView(final View v, long duration, final OnViewAnimationEndListener listener) {
		AlphaAnimation animNA = new AlphaAnimation(1.0f, 0.0f);
		animNA.setDuration(duration);
		animNA.setAnimationListener(new CallbackAnimationListener(listener) {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null)
					((OnViewAnimationEndListener)callback).onViewAnimationEnd();
			}
		});
		v.startAnimation(animNA);
	}

	// The window only receives touches when systemOverlay is set and focused is not
	static public LayoutParams getSystemWindowLayoutParams(int x, int y, int width, int height, boolean focused, boolean systemOverlay) {
		// systemOverlay true selects TYPE_PHONE, false selects TYPE_SYSTEM_OVERLAY.
		// FLAG_NOT_FOCUSABLE is always set, so focused only decides touchability. Example:
		// systemOverlay true and focused false adds 0 instead of FLAG_NOT_TOUCHABLE.
		LayoutParams params = new LayoutParams(width,
				height, systemOverlay ? LayoutParams.TYPE_PHONE : LayoutParams.TYPE_SYSTEM_OVERLAY,
				LayoutParams.FLAG_TRANSLUCENT_STATUS
						| LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| LayoutParams.FLAG_NOT_FOCUSABLE
						| (systemOverlay && !focused ? 0 : LayoutParams.FLAG_NOT_TOUCHABLE)
						, PixelFormat.TRANSLUCENT);
		// With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = x;
		params.y = y;

		return params;
	}

	/**
	 * Same flags and type rules as the overload above, but the window wraps its content instead of
	 * taking an explicit size.
	 */
	static public LayoutParams getSystemWindowLayoutParams(int x, int y, boolean focused, boolean systemOverlay) {
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, systemOverlay ? LayoutParams.TYPE_PHONE : LayoutParams.TYPE_SYSTEM_OVERLAY,
				LayoutParams.FLAG_TRANSLUCENT_STATUS
						| LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| LayoutParams.FLAG_NOT_FOCUSABLE
						| (systemOverlay && !focused ? 0 : LayoutParams.FLAG_NOT_TOUCHABLE)
						, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = x;
		params.y = y;

		return params;
	}

	/**
	 * Defaults to no start offset.
	 */
	static public void moveAndHideView(boolean show, View view, float startDeltaX, float startDeltaY) {
		moveAndHideView(show, view, startDeltaX, startDeltaY, 0);
	}

	/**
	 * Defaults to a 400 ms duration.
	 */
	static public void moveAndHideView(boolean show, View view, float startDeltaX, float startDeltaY, long startOffset) {
		moveAndHideView(show, view, startDeltaX, startDeltaY, startOffset, 400);
	}

	/**
	 * Deltas are fractions of the view's own size. For a 200 px wide view with startDeltaX 1.0,
	 * showing slides in from 200 px right while fading in. Hiding slides out the same way while
	 * fading out, then ends INVISIBLE through the hide listener.
	 */
	static public void moveAndHideView(boolean show, View view, float startDeltaX, float startDeltaY, long startOffset, long duration) {
		AnimationSet animationSet = new AnimationSet(true);

		AlphaAnimation animNA = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
		animNA.setDuration(duration);
		animNA.setStartOffset(startOffset);
		animationSet.addAnimation(animNA);

		TranslateAnimation moveTA = null;
		if (show) {
			// The view is made visible before the animation starts, because an invisible view is
			// not drawn during it.
			view.setVisibility(View.VISIBLE);

			moveTA = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, startDeltaX, Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, startDeltaY, Animation.RELATIVE_TO_SELF, 0);
			moveTA.setInterpolator(new AccelerateInterpolator());
		} else {
			moveTA = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, startDeltaX,
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, startDeltaY);
			moveTA.setInterpolator(new DecelerateInterpolator());
			// Only the hide branch installs HideViewListener, on the slide step rather than on the
			// set.
			moveTA.setAnimationListener(createHideAnimationListener(view));
		}

		moveTA.setDuration(duration);
		moveTA.setStartOffset(startOffset);
		animationSet.addAnimation(moveTA);

		view.startAnimation(animationSet);
	}

	/**
	 * Parameter order differs from the six-argument overload: duration comes before startOffset
	 * here. When hiding, this overload does not set INVISIBLE; the caller's listener must do that
	 * if needed.
	 */
	static public void moveAndHideView(boolean show, View view, float startDeltaX, float startDeltaY, long duration, long startOffset, final OnViewAnimationEndListener listener) {
		AnimationSet animationSet = new AnimationSet(true);

		AlphaAnimation animNA = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
		animNA.setDuration(duration);
		// The alpha change is not kept after the animation ends.
		animNA.setFillAfter(false);
		animNA.setStartOffset(startOffset);
		animationSet.addAnimation(animNA);

		TranslateAnimation moveTA = null;
		if (show) {
			view.setVisibility(View.VISIBLE);

			moveTA = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, startDeltaX, Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, startDeltaY, Animation.RELATIVE_TO_SELF, 0);
			moveTA.setInterpolator(new AccelerateInterpolator());
		} else {
			moveTA = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, startDeltaX,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, startDeltaY);
			moveTA.setInterpolator(new DecelerateInterpolator());
		}
		
		// The callback goes on the slide step, and only when a listener is given.
		if (listener != null) {
			moveTA.setAnimationListener(new CallbackAnimationListener(listener) {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (callback != null)
						((OnViewAnimationEndListener)callback).onViewAnimationEnd();
				}
			});
		}

		moveTA.setDuration(duration);
		moveTA.setStartOffset(startOffset);
		animationSet.addAnimation(moveTA);

		view.startAnimation(animationSet);
	}

	/**
	 * Starts immediately, with no offset.
	 */
	static public void moveAndHideView(boolean show, View view, float startDeltaX, float startDeltaY, long duration, final OnViewAnimationEndListener listener) {
		moveAndHideView(show, view, startDeltaX, startDeltaY, duration, 0, listener);
	}

	/**
	 * Defaults to 400 ms and no offset.
	 */
	static public void moveAndHideView(boolean show, View view, float startDeltaX, float startDeltaY, final OnViewAnimationEndListener listener) {
		moveAndHideView(show, view, startDeltaX, startDeltaY, 400, listener);
	}

	/**
	 * Any Throwable from the first inflate, such as an OutOfMemoryError, triggers one retry after
	 * clearing BitmapCache and requesting GC. A second failure propagates to the caller.
	 * attachToRoot is false, so root only supplies layout params and the result is not added to
	 * it.
	 */
	static public View safeInflate(Context context, int resId, ViewGroup root) {
		View resultView = null;
		try {
			resultView = LayoutInflater.from(context).inflate(resId, root, false);
		} catch (Throwable t) {
			BitmapCache.getInstance().clearCache();
			System.gc();

			resultView = LayoutInflater.from(context).inflate(resId, root, false);
		}

		return resultView;
	}

	/**
	 * Inflate a new view with a {@link LayoutInflater}. If the inflate fails,
	 * free up some memory and try again.
	 */
	static public View safeInflate(LayoutInflater inflater, int resId, ViewGroup root) {

		View result;
		try {
			result = inflater.inflate(resId, root, false);
		} catch (Throwable t) {
			// Clear the image cache, run gc and try again
			BitmapCache.getInstance().clearCache();
			System.gc();

			result = inflater.inflate(resId, root, false);
		}

		return result;
	}

	/**
	 * A missing id is silently skipped. A view with that id that is not an ImageView throws
	 * ClassCastException at the cast.
	 */
	static public void setImageView(Activity owner, int viewId, int resId) {
		ImageView iv = (ImageView) owner.findViewById(viewId);
		if (iv != null)
			iv.setImageResource(resId);
	}
	static public void setImageView(View owner, int viewId, int resId) {
		ImageView iv = (ImageView) owner.findViewById(viewId);
		if (iv != null)
			iv.setImageResource(resId);
	}
	static public void setImageView(View owner, int viewId, Bitmap bm) {
		ImageView iv = (ImageView) owner.findViewById(viewId);
		if (iv != null)
			iv.setImageBitmap(bm);
	}
	
	/**
	 * Missing views are ignored. The found view must be a SimpleDraweeView, or the cast fails.
	 */
	static public void setPhotoImageView(View owner, int viewId, String photoUrl) {
		SimpleDraweeView photoIV = (SimpleDraweeView)owner.findViewById(viewId);
		if (photoIV != null) {
			setPhotoImageView(photoIV, photoUrl);
		}
	}
	/**
	 * A null or empty URL passes a null Uri, which clears the image. photoIV itself must not be
	 * null.
	 */
	static public void setPhotoImageView(SimpleDraweeView photoIV, String photoUrl) {
		Uri photoUri = null;
		if (StringUtil.isEmpty(photoUrl))
			photoIV.setImageURI(photoUri);
		else {
			photoUri = Uri.parse(photoUrl);
			photoIV.setImageURI(photoUri);
		}
	}

	// Swings the view back and forth by restarting with the opposite angle when each pass ends
	static public void setRepeatingRotateAnim(final View v, final float degrees, final long duration, long startTime) {
		// The pivot is the view's centre from DisplayUtils.getViewSize. Each pass goes from
		// -degrees to degrees, and the restart negates degrees. For 15 the passes go -15→15, then
		// 15→-15, and so on. Later passes get startTime 0 and re-read the view size.
		Point vSize = DisplayUtils.getViewSize(v);
		RotateAnimation rotateAnim = new RotateAnimation(-degrees, degrees, vSize.x/2, vSize.y/2);
		rotateAnim.setDuration(duration);
		rotateAnim.setStartTime(startTime);
		rotateAnim.setAnimationListener(new CallbackAnimationListener(v) {
			@Override
			public void onAnimationEnd(Animation animation) {
				setRepeatingRotateAnim((View)callback, -degrees, duration, 0);
			}
		});
		v.startAnimation(rotateAnim);
	}

	/**
	 * Unlike the image setters, there is no null check, so a missing id throws
	 * NullPointerException. Null or empty text sets an empty string.
	 */
	static public void setTextView(Activity owner, int viewId, String text) {
		TextView tv = (TextView) owner.findViewById(viewId);
		if (StringUtil.isEmpty(text))
			tv.setText("");
		else
			tv.setText(text);
	}

	/**
	 * Same as the Activity overload but searches under a View.
	 */
	static public void setTextView(View owner, int viewId, String text) {
		TextView tv = (TextView) owner.findViewById(viewId);
		if (StringUtil.isEmpty(text))
			tv.setText("");
		else
			tv.setText(text);
	}

	/**
	 * drawableId 0 clears all four compound drawables. Bounds are set to the intrinsic size
	 * because setCompoundDrawables uses whatever bounds the drawable has. The drawable goes to the
	 * left or right slot, and the other slots are cleared.
	 */
	static public void setTextViewDrawable(Context context, View owner, int viewId, int drawableId, boolean isLeft) {
		TextView tv = (TextView) owner.findViewById(viewId);
		if (tv != null) {
			if (drawableId == 0)
				tv.setCompoundDrawables(null, null, null, null);
			else {
				Drawable drawable = BitmapUtils.getDrawable(context, drawableId);
				int h = drawable.getIntrinsicHeight();
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), h);
				if (isLeft)
					tv.setCompoundDrawables(drawable, null, null, null);
				else
					tv.setCompoundDrawables(null, null, drawable, null);
			}
		}
	}

	/**
	 * Same as the overload above but takes the TextView directly, so it must not be null.
	 */
	static public void setTextViewDrawable(Context context, TextView tv, int drawableId, boolean isLeft) {
		if (drawableId == 0)
			tv.setCompoundDrawables(null, null, null, null);
		else {
			Drawable drawable = BitmapUtils.getDrawable(context, drawableId);
			int h = drawable.getIntrinsicHeight();
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), h);
			if (isLeft)
				tv.setCompoundDrawables(drawable, null, null, null);
			else
				tv.setCompoundDrawables(null, null, drawable, null);
		}
	}

	/**
	 * A null drawable clears all sides. A non-null one has its bounds overwritten to its intrinsic
	 * size before it is placed.
	 */
	static public void setTextViewDrawable(Context context, TextView tv, Drawable drawable, boolean isLeft) {
		if (drawable == null)
			tv.setCompoundDrawables(null, null, null, null);
		else {
			int h = drawable.getIntrinsicHeight();
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), h);
			if (isLeft)
				tv.setCompoundDrawables(drawable, null, null, null);
			else
				tv.setCompoundDrawables(null, null, drawable, null);
		}
	}

	/**
	 * Vertical counterpart: the drawable goes to the top or bottom slot, and rId 0 clears every
	 * side.
	 */
	static public void setTextViewVerticalDrawable(Context context, TextView tv, int rId, boolean isTop) {
		if (rId == 0)
			tv.setCompoundDrawables(null, null, null, null);
		else {
			Drawable drawable = BitmapUtils.getDrawable(context, rId);
			int drawableH = drawable.getIntrinsicHeight();
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawableH);
			if (isTop)
				tv.setCompoundDrawables(null, drawable, null, null);
			else
				tv.setCompoundDrawables(null, null, null, drawable);
		}
	}
}
