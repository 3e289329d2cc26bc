/*
 * Screen metric helpers that work from a Context and WindowManager stored by init, which must run
 * before any method that uses them. Width and height are cached in portrait order, with the
 * smaller side as width and the larger as height, so rotation does not change them. Passing force
 * returns the raw current size and leaves the cache untouched. The rest converts between dp and
 * pixels, reads status bar and action bar heights, measures views and checks the locale.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

// Display 관련
public class DisplayUtils {
    // DP, PIXEL 변환
    static Context appContext;
    /**
     * Set only by init.
     */
    static WindowManager windowManager;

    // Screen Orientation 에 따라 잘못된 값이 오는 걸 방지하기 위해 조정해 둔다
    static int cachedWidth = 0;
    /**
     * Zero means not cached yet; only non-forced size calls fill the cache.
     */
    static int cachedHeight = 0;

    /**
     * Divides by screen density, so 300 px at density 2.0 gives 150 dp.
     */
    public static float DPFromPixel(int pixel) {
        float scale = appContext.getResources().getDisplayMetrics().density;
        return pixel / scale;
    }

    /**
     * The cast truncates: 10.5 dp at density 1.5 gives 15.75, stored as 15 px.
     */
    public static int PixelFromDP(float dp) {
        float scale = appContext.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Uses the support action bar's current height. If that is 0, for example before layout, it
     * falls back to the theme's actionBarSize converted to pixels, and stays 0 if the attribute
     * does not resolve.
     */
    public static int getActionBarHeight(android.support.v7.app.AppCompatActivity activity) {
        int height = activity.getSupportActionBar().getHeight();
        if (height == 0) {
            TypedValue typedValue = new TypedValue();

            if (Build.VERSION.SDK_INT >= 11) {
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                    height = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
                }
            } else {
                if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                    height = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
                }
            }
        }

        return height;
    }

    /**
     * When not forced, returns and caches the larger side: a landscape 1920x1080 display caches
     * 1920 as the height. If getSize throws, the deprecated getWidth and getHeight are used
     * instead.
     */
    @TargetApi(13)
    public static int getDisplayHeight(boolean force) {
        if (!force && cachedHeight != 0) return cachedHeight;

        Point size = new Point();
        Display display = windowManager.getDefaultDisplay();

        try {
            display.getSize(size);
        } catch (Throwable t) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        if (!force) {
            if (size.x > size.y) {
                cachedHeight = size.x;
                return size.x;
            }
            cachedHeight = size.y;
        }
        return size.y;
    }

    /**
     * The cache is used only when both sides are set. Otherwise sides are swapped so x ≤ y,
     * turning 2400x1080 into 1080x2400 before it is cached.
     */
    @TargetApi(13)
    public static Point getDisplaySize(boolean force) {
        Point size = new Point();
        if (!force && cachedWidth != 0 && cachedHeight != 0) {
            size.x = cachedWidth;
            size.y = cachedHeight;
            return size;
        }
        Display display = windowManager.getDefaultDisplay();

        try {
            display.getSize(size);
        } catch (Throwable t) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        if (!force) {
            if (size.x > size.y) {
                int t = size.x;
                size.x = size.y;
                size.y = t;
            }

            cachedWidth = size.x;
            cachedHeight = size.y;
        }
        return size;
    }

    /**
     * Fills the caller's Point with the raw current size, with no swapping or caching.
     */
    @TargetApi(13)
    public static void getDisplaySize(Point size) {
        Display display = windowManager.getDefaultDisplay();

        try {
            display.getSize(size);
        } catch (Throwable t) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
    }

    /**
     * Mirror of getDisplayHeight that caches the smaller side as the width.
     */
    @TargetApi(13)
    public static int getDisplayWidth(boolean force) {
        if (!force && cachedWidth != 0) return cachedWidth;

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (Throwable t) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        if (!force) {
            if (size.x > size.y) {
                cachedWidth = size.y;
                return size.y;
            }
            cachedWidth = size.x;
        }
        return size.x;
    }

    /**
     * Status bar height from the system dimen resource on API 19 and up, otherwise 0; also 0 if
     * the resource is not found.
     */
    public static int getPopupThemePaddingTop() {
        if (Build.VERSION.SDK_INT >= 19)
        {
            int result = 0;
            int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
            {
                result = appContext.getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        }

        return 0;
    }

    /**
     * Same resource lookup with no version check.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * AT_MOST 100000 on both axes leaves the view practically unconstrained; the view keeps these
     * measurements afterward.
     */
    public static Point getViewSize(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Every method here except getActionBarHeight, getViewSize, isAboveKikat and isKorean relies
     * on these fields.
     */
    public static void init(Context context) {
        appContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static boolean isAboveKikat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Compares only the language code with "ko", so any Korean locale matches whatever its
     * country.
     */
    public static boolean isKorean(Context context) {
        return (Locale.KOREAN.toString()).equals(context.getResources().getConfiguration().locale.getLanguage());
    }
}
