package com.igaworks.adpopcorn.cores.common;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scale factors from the SDK's design sizes to device pixels. The design screen is 720 x 1280 in
 * portrait and 1280 x 720 in landscape.
 */
public class ScreenMetrics {

	private static double widthScale = 0;
	private static double heightScale = 0;

	/**
	 * Measures the activity's display.
	 */
	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		setScales(dm);
	}

	/**
	 * Before init has run, the scales come from the system display metrics.
	 */
	public static double getWidthScale() {
		if (widthScale <= 0)
			setScales(Resources.getSystem().getDisplayMetrics());
		return widthScale;
	}

	public static double getHeightScale() {
		if (heightScale <= 0)
			setScales(Resources.getSystem().getDisplayMetrics());
		return heightScale;
	}

	private static void setScales(DisplayMetrics dm) {
		boolean landscape = dm.widthPixels > dm.heightPixels;
		widthScale = dm.widthPixels / (landscape ? 1280.0 : 720.0);
		heightScale = dm.heightPixels / (landscape ? 720.0 : 1280.0);
	}
}
