/*
 * Formats millisecond timestamps for display and compares them by calendar day, using the default
 * time zone and calendar.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormatter {

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    public static String getDateTimeString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(millis);
    }

    public static boolean isSameDay(long t1, long t2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(t2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    // 최근 시각 표시 ("just now", "N min ago", "N h ago", "N days ago", 그 외 날짜)
    public static String getRecentTimeString(long millis) {
        // Minutes are truncated by integer division: 90 min gives "1 h ago" and 3000 min gives "2
        // days ago". A time in the future gives a negative count and so "just now".
        long diffMin = (System.currentTimeMillis() - millis) / 60000;
        if (diffMin < 1)
            return "just now";
        if (diffMin < 60)
            return diffMin + " min ago";
        if (diffMin < 24 * 60)
            return (diffMin / 60) + " h ago";
        if (diffMin < 7 * 24 * 60)
            return (diffMin / (24 * 60)) + " days ago";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(millis);
    }
}
