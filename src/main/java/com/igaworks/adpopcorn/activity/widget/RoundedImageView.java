/*
 * Clips an ImageView's drawing to a rounded rectangle the size of the view; FIT_XY stretches the
 * image to fill it.
 */
package com.igaworks.adpopcorn.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView clipped to a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {

	private float cornerRadius;
	private Path clipPath = new Path();
	private RectF bounds = new RectF();

	public RoundedImageView(Context context, int cornerRadius) {
		super(context);
		this.cornerRadius = cornerRadius;
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The clip is rebuilt on every draw from the current size, so resizing needs no extra
		// call; save and restore keep the clip from reaching later drawing.
		bounds.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
