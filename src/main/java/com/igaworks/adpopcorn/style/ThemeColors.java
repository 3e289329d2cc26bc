package com.igaworks.adpopcorn.style;

/**
 * Colours of the SDK's screens. The point colour fills pills and buttons and tints icons; index
 * 0 is the only theme.
 */
public class ThemeColors {

	private static final int[] POINT_COLORS = { 0xFF1DB7FF };

	/**
	 * Text colour on a point-coloured background.
	 */
	public static int textColorOn = 0xFFFFFFFF;

	public static int getColor(int index) {
		return POINT_COLORS[index >= 0 && index < POINT_COLORS.length ? index : 0];
	}

	/**
	 * The point colour as "#rrggbb".
	 */
	public static String getColorCode(int index) {
		return String.format("#%06x", getColor(index) & 0xFFFFFF);
	}

	/**
	 * False: pills are filled with the point colour and written white; true swaps that to an
	 * outlined pill written in the point colour.
	 */
	public static boolean isInvertedLabelStyle() {
		return false;
	}

	/**
	 * Dark bar behind the white titles of the CS and history dialogs.
	 */
	public static int getTitleBarColor() {
		return 0xFF343A40;
	}

	/**
	 * The colour as "#aarrggbb".
	 */
	public static String toHex(int argb) {
		return String.format("#%08x", argb);
	}
}
