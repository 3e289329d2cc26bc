package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.igaworks.adpopcorn.cores.c.HttpRequestManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images on background threads, keeps them in a memory cache and delivers them on the
 * main thread; also caches video files on storage.
 */
public class ImageLoader {

	public interface BitmapCallback {
		void onLoaded(Bitmap bitmap);
	}

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Loads the image decoded down to about width x height. The callback gets the bitmap, or null
	 * when loading failed; without a callback the bitmap is set on target. A null or empty url
	 * does nothing.
	 */
	public static void loadImage(Context context, final String url, final ImageView target, final int width, final int height, final BitmapCallback callback) {
		if (url == null || url.length() == 0)
			return;
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			deliver(cached, target, callback);
			return;
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					download(url, buffer);
					byte[] data = buffer.toByteArray();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					int sample = 1;
					while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
						sample *= 2;
					options = new BitmapFactory.Options();
					options.inSampleSize = sample;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					if (bitmap != null)
						memoryCache.put(url, bitmap);
				} catch (Exception e) {
					Logger.log(null, "IGAW_QA", "loadImage failed : " + url, 3);
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					public void run() {
						deliver(result, target, callback);
					}
				});
			}
		}.start();
	}

	/**
	 * Path of the file cacheFile stored for this url, or null when there is none yet. Videos and
	 * other files share the one cache folder, so isVideo does not change the lookup.
	 */
	public static String getCachedPath(Context context, String url, boolean isVideo) {
		File file = getCacheFile(context, url);
		return file.exists() && file.length() > 0 ? file.getAbsolutePath() : null;
	}

	/**
	 * Downloads the url into the cache folder in the background. The file gets its final name only
	 * when the download is complete.
	 */
	public static void cacheFile(final Context context, final String url) {
		if (url == null || url.length() == 0)
			return;
		new Thread() {
			public void run() {
				File file = getCacheFile(context, url);
				File part = new File(file.getPath() + ".part");
				try {
					OutputStream out = new FileOutputStream(part);
					try {
						download(url, out);
					} finally {
						out.close();
					}
					part.renameTo(file);
				} catch (Exception e) {
					part.delete();
				}
			}
		}.start();
	}

	private static void deliver(Bitmap bitmap, ImageView target, BitmapCallback callback) {
		if (callback != null)
			callback.onLoaded(bitmap);
		else if (target != null && bitmap != null)
			target.setImageBitmap(bitmap);
	}

	private static File getCacheFile(Context context, String url) {
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		dir = new File(dir, "adpopcorn");
		dir.mkdirs();
		return new File(dir, Integer.toHexString(url.hashCode()));
	}

	private static void download(String url, OutputStream out) throws Exception {
		// With AppConfig.serverBaseUrl set, files (such as the fixed help images) come from that server too.
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpRequestManager.toServerUrl(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			in.close();
		} finally {
			conn.disconnect();
		}
	}
}
