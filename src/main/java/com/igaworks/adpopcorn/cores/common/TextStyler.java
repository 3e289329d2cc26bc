package com.igaworks.adpopcorn.cores.common;

import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Applies the SDK's text styles, and the labels and colours of the offer types.
 */
public class TextStyler {

	/**
	 * Sets text, size (design units times scale, in pixels), typeface and style, colour, line
	 * limit (0 unlimited, 1 single line), ellipsizing and fake bold. Text holding tags is shown as
	 * HTML, with its line breaks kept. The seventh argument is not used.
	 */
	public static void applyStyle(TextView view, String text, int size, int style, int color, Typeface typeface, int unused, int maxLines, TextUtils.TruncateAt ellipsize, boolean bold, double scale) {
		if (text == null)
			text = "";
		if (text.indexOf('<') >= 0)
			view.setText(Html.fromHtml(text.replace("\n", "<br>")));
		else
			view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (size * scale));
		view.setTypeface(typeface, style);
		view.setTextColor(color);
		if (maxLines == 1)
			view.setSingleLine();
		else if (maxLines > 1)
			view.setMaxLines(maxLines);
		if (ellipsize != null)
			view.setEllipsize(ellipsize);
		view.getPaint().setFakeBoldText(bold);
	}

	/**
	 * Pill colour of an offer type; the types are the ones the offer card treats apart (16 video,
	 * 10 run an installed app, 7 and 23 actions, 25 joining), any other type is an install.
	 */
	public static int getTypeColor(int partiTypeCode) {
		switch (partiTypeCode) {
		case 16:
			return 0xFFFF6766;
		case 10:
			return 0xFF20C997;
		case 7:
		case 23:
			return 0xFFFCC419;
		case 25:
			return 0xFF845EF7;
		default:
			return 0xFF1DB7FF;
		}
	}

	/**
	 * Short label of an offer type, in the settings' language.
	 */
	public static String getTypeLabel(SdkSettings settings, int partiTypeCode) {
		switch (partiTypeCode) {
		case 16:
			return settings.typeVideoText;
		case 10:
			return settings.typeRunText;
		case 7:
		case 23:
			return settings.typeActionText;
		case 25:
			return settings.typeJoinText;
		default:
			return settings.typeInstallText;
		}
	}
}
