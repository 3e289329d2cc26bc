/*
 * Draws a two-segment tick inside the view's padding. setChecked stores the state and invalidates,
 * so onDraw repaints in the matching colour.
 */
package com.igaworks.adpopcorn.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.igaworks.adpopcorn.style.ThemeColors;

/**
 * Check mark of a list row: drawn in the point colour when checked, light grey otherwise.
 */
public class CheckMarkView extends View {

	private boolean checked = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public CheckMarkView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		paint.setColor(checked ? ThemeColors.getColor(0) : 0xFFDEE2E6);
		// The stroke is one eighth of the inner width but never under 2 px: a 40 px wide area gets
		// a 5 px stroke, an 8 px one gets 2 px.
		paint.setStrokeWidth(Math.max(2f, width / 8f));
		path.reset();
		// Every point is a fraction of the padded box, so the tick keeps its shape at any size.
		path.moveTo(left, top + height * 0.55f);
		path.lineTo(left + width * 0.38f, top + height * 0.9f);
		path.lineTo(left + width, top + height * 0.15f);
		canvas.drawPath(path, paint);
	}
}
