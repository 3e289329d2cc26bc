package com.igaworks.adpopcorn.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short message shown as a styled toast: white text on a dark rounded box.
 */
public class MessageDialog {

	private Context context;

	public MessageDialog(Context context) {
		this.context = context;
	}

	/**
	 * Shows the message for the toast duration given, sized by scale, at the gravity given
	 * (Gravity.BOTTOM or Gravity.CENTER).
	 */
	public void showMessage(String message, int duration, double scale, int gravity) {
		TextView text = new TextView(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xE6343A40);
		background.setCornerRadius((float) (10 * scale));
		text.setBackgroundDrawable(background);
		text.setPadding((int) (30 * scale), (int) (20 * scale), (int) (30 * scale), (int) (20 * scale));
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (26 * scale));
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setText(message);

		Toast toast = new Toast(context);
		toast.setView(text);
		toast.setDuration(duration);
		toast.setGravity(gravity, 0, gravity == Gravity.BOTTOM ? (int) (120 * scale) : 0);
		toast.show();
	}
}
