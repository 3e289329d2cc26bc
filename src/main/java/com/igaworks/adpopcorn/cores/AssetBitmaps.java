package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Loads the SDK's images, which are PNG files on the class path (com/igaworks/adpopcorn/res/).
 * Every call decodes a new bitmap, so a caller may drop or recycle its copy.
 */
public class AssetBitmaps {

	/**
	 * Returns the decoded image at the class path, or null when it is missing or unreadable.
	 */
	public static Bitmap loadBitmap(Context context, String path) {
		InputStream in = null;
		try {
			in = AssetBitmaps.class.getClassLoader().getResourceAsStream(path);
			if (in == null)
				return null;
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
