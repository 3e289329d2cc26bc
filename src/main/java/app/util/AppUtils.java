/*
 * Static helpers for an Android app: hex and AES text encoding with a per-install key kept in
 * preferences, permission checks, finding the foreground app and the home launcher, screen and
 * keyguard state, and starting URL or email intents. System services are fetched lazily from the
 * first Context passed in and cached in static fields for later calls. Foreground detection starts
 * at getForegroundAppPackagename, which sets activityManager and then reads usage events on API
 * 21+, falling back to the running-task API. "UK" is returned whenever no package can be found.
 * encryptAESString and decryptAESString pair up: UTF-8 text becomes lowercase hex ciphertext and
 * back.
 */
package app.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.qualavik.mylittlepet.facedeco.LauncherRegistry;

public class AppUtils {
    /**
     * Lazily cached system services; each is filled on first use by whichever method needs it and
     * then shared by every later call.
     */
    static ActivityManager activityManager = null;
    static PackageManager packageManager = null;
    static PowerManager powerManager = null;
    static KeyguardManager keyguardManager = null;
    /**
     * Home launcher package resolved by isLauncherComponent, reused until launcherExpiry, which is
     * measured in the caller's currentTime units.
     */
    static String launcherPackage = null;
    static long launcherExpiry = 0;
    /**
     * Reflective handle to RunningAppProcessInfo.processState, looked up once and reused.
     */
    static Field processStateField = null;

    /**
     * Latest package seen moving to the foreground in usage events; it keeps its value across
     * queries that contain no such event.
     */
    static String lastForegroundPackage = "UK";
    /**
     * Usage stats service plus one event object that is reused for every read; eventsLoaded
     * records whether the last query returned events.
     */
    static UsageStatsManager usageStatsManager;
    static UsageEvents.Event usageEvent;
    static boolean eventsLoaded;
    /**
     * retryCount counts down the calls left before another usage query after an empty one;
     * lastEventTime is the newest event timestamp read, used as the start of the next query.
     */
    static long retryCount, lastEventTime;
    /**
     * Set once the usage stats service is unavailable; from then on every call goes straight to
     * the task API.
     */
    static boolean useTaskApi;

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, with a leading zero
     * when needed, so {0x0A, 0xFF} becomes "0aff" and the output is twice the input length.
     */
    static String bytesToHex(byte[] data) {
        int len = data.length;

        StringBuffer buffer = new StringBuffer(len*2);
        for (int i=0; i<len; i++) {
            String hexString = Integer.toHexString(data[i] & 0xff);
            if (hexString.length() == 1) {
                buffer.append("0");
                buffer.append(hexString);
            } else {
                buffer.append(hexString);
            }
        }

        return buffer.toString();
    }

    /**
     * Reads the string two characters at a time; an odd trailing character is dropped because the
     * length is halved with integer division, so "0aff" gives {10, -1}.
     */
    static byte[] hexToBytes(String str) {
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            String subHex = str.substring(i * 2, i * 2 + 2);
            buffer[i] = (byte) hexPairToInt(subHex);
        }
        return buffer;
    }

    /**
     * Digits map to 0-9 and any other character is taken as an offset from 'a' plus 10; the first
     * character is weighted by 16, so "ff" gives 15*16+15 = 255.
     */
    private static int hexPairToInt(String hexPair) {
        int ch = hexPair.charAt(0);
        int value = (ch >= '0' && ch <= '9') ? (ch - '0') * 16 : (ch - 'a' + 10) * 16;
        ch = hexPair.charAt(1);
        value += (ch >= '0' && ch <= '9') ? (ch - '0') : (ch - 'a' + 10);
        return value;
    }

    /**
     * Settings.canDrawOverlays exists only from API 23; on older versions this reports true.
     */
    public static boolean checkCanDrawOverlays(android.content.Context context) {
        return (Build.VERSION.SDK_INT < 23)? true : Settings.canDrawOverlays(context);
    }

    /**
     * Same version split as checkCanDrawOverlays, but checks SYSTEM_ALERT_WINDOW as a normal
     * permission.
     */
    public static boolean checkHasSystemAlertPermission(android.content.Context context) {
        return (Build.VERSION.SDK_INT < 23)? true : context.checkSelfPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads this app's usage-stats app-op mode by uid; MODE_DEFAULT defers to the
     * PACKAGE_USAGE_STATS permission check, any other mode counts only if it is MODE_ALLOWED, and
     * any exception yields false.
     */
    public static boolean checkUsageStatOn(android.content.Context context) {
        try {
            android.content.pm.PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);

            return (mode == AppOpsManager.MODE_DEFAULT) ? (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED) : (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * AES/CBC with PKCS5 padding, using a block-size IV array that is never filled, just like
     * encryptAES, so output from encryptAES with the same key decrypts here. Returns null on any
     * failure, including a wrong key or bad padding.
     */
    public static byte[] decryptAES(byte[] key, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            return cipher.doFinal(bytes);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Null or empty input gives "". A null from decryptAES makes the String constructor throw,
     * which is caught, so failures also return "".
     */
    public static String decryptAESString(Context context, String str) {
        if (str == null || str.length() == 0) return "";

        try {
            byte[] bytes = hexToBytes(str);
            byte[] resultBytes = decryptAES(getKeyBytes(context), bytes);
            return new String(resultBytes, "utf-8");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return "";
    }

    /**
     * Padding rounds the output up to the next whole 16-byte block: 5 input bytes give 16, and 16
     * bytes give 32.
     */
    public static byte[] encryptAES(byte[] key, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec(new byte[blockSize]);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
            return cipher.doFinal(bytes);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Ciphertext is returned as hex, so a 5-character ASCII string yields 32 hex characters. If
     * encryption returns null, bytesToHex throws and the catch returns "".
     */
    public static String encryptAESString(Context context, String str) {
        if (str == null || str.length() == 0) return "";

        try {
            byte[] bytes = str.getBytes("utf-8");
            byte[] resultBytes = encryptAES(getKeyBytes(context), bytes);
            return bytesToHex(resultBytes);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return "";
    }

    /**
     * Defaults to FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
     * non-Activity context.
     */
    public static boolean executeUrl(Context context, String urlString) {
        return executeUrl(context, urlString, true);
    }

    public static boolean executeUrl(Context context, String urlString, boolean newTask) {
        boolean result = false;

        if (urlString != null) {
            if (urlString.startsWith("https://www.facebook.com/") && isAppInstalled(context, "com.facebook.katana")) {
                try {
                    urlString = "fb://facewebmodal/f?href=" + URLEncoder.encode(urlString, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (newTask) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse(urlString));

            String packageName = null;
            if (packageName != null) {
                intent.setPackage(null);
            }

            // Result is true only if startActivity did not throw, for example when no activity
            // handles the URI.
            try {
                context.startActivity(intent);
                result = true;
            } catch (Throwable t) {
            }
        }

        return result;
    }

    // Application Version 얻기
    public static String getAppVersion(Context context) {
        // Stays "1.0" only if the package lookup throws.
        String strVersion = "1.0";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            strVersion = info.versionName;
        } catch (Exception e) {
        }

        return strVersion;
    }

    /**
     * Keeps a rolling scan of usage events: the first query covers the last hour, and later ones
     * start 1 ms before the newest event already read. After an empty query, calls skip querying
     * and use the task API while retryCount counts down: 3 becomes 2 on that call, then 1 and 0 on
     * the next two, and the call after that queries again.
     */
    public static String getForegroundAppPackageNameByAppUsage(Context context, long currentTime) {
        // Once the usage service has proved unavailable, this check skips all usage-event work.
        if (useTaskApi) return getForegroundPackageNameByTaskAPI(context);

        // New way
        if (usageStatsManager == null) {
            try {
                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            } catch (Throwable t) {
            }

            if (usageStatsManager == null) {
                useTaskApi = true;
                return getForegroundPackageNameByTaskAPI(context);
            }

            usageEvent = new UsageEvents.Event();
        }

        if (eventsLoaded || retryCount <= 0) {
            retryCount = 3;
            // 3600000 ms is one hour. Subtracting 1 makes the window include the event at
            // lastEventTime again, so the current foreground package is re-read.
            long begin = lastEventTime == 0 ? (currentTime - 3600000) : (lastEventTime - 1);
            UsageEvents events = usageStatsManager.queryEvents(begin, currentTime);

            // Every event advances lastEventTime, but only MOVE_TO_FOREGROUND events change the
            // package.
            if (events.hasNextEvent()) {
                while (events.getNextEvent(usageEvent)) {
                    if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastForegroundPackage = usageEvent.getPackageName();
                    }

                    lastEventTime = usageEvent.getTimeStamp();
                }

                eventsLoaded = true;
                return lastForegroundPackage;

            } else if (lastEventTime > 0) {
                // An empty window after earlier events clears the scan state and re-queries the
                // full last hour. Because lastEventTime is then 0, this branch cannot recurse a
                // second time.
                lastEventTime = 0;
                retryCount = 0;
                return getForegroundAppPackageNameByAppUsage(context, currentTime);
            }
        }

        // Reached when querying is skipped or an hour-long query is also empty.
        eventsLoaded = false;
        retryCount--;
        return getForegroundPackageNameByTaskAPI(context);
    }

    public static String getForegroundAppPackagename(Context context, long currentTime) {
        // This must run before either lookup, because getForegroundPackageNameByTaskAPI uses
        // activityManager without checking it.
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        String foregroundPackageName;
        if (Build.VERSION.SDK_INT >= 21) {
            foregroundPackageName = getForegroundAppPackageNameByAppUsage(context, currentTime);
        } else {
            foregroundPackageName = getForegroundPackageNameByTaskAPI(context);
        }

        return foregroundPackageName;
    }

    // Returns the package of the top task's base activity, or the package installer's package when it is on top
    public static String getForegroundPackageNameByTaskAPI(Context context) {
        String result = "UK";

        // Asks only for the single top task.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (taskInfo != null && taskInfo.size() != 0) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo != null && "com.android.packageinstaller".equals(componentInfo.getPackageName())) {
                result = componentInfo.getPackageName();
            } else {
                componentInfo = taskInfo.get(0).baseActivity;
                if (componentInfo == null) {
                    result = "UK";
                } else {
                    result = componentInfo.getPackageName();
                    if (result == null) result = "UK";
                }
            }
        }

        return result;
    }

    /**
     * The key is stored as hex under this preference. The first call generates a random 128-bit
     * AES key and saves it, and later calls decode the saved one; if the stored value changes,
     * earlier ciphertext can no longer be decrypted. If key generation fails, null is returned and
     * nothing is stored.
     */
    @SuppressLint("TrulyRandom")
    public static byte[] getKeyBytes(Context context) {
        String keyString = PrefsStore.getStrValue(context, "MonsterHunterK", null);
        byte[] aesKey;

        if (keyString == null) {
            aesKey = null;
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");

                SecureRandom secureRandom = new SecureRandom();
                keyGen.init(128, secureRandom);

                SecretKey aKey = keyGen.generateKey();
                aesKey = aKey.getEncoded();

                PrefsStore.setStrValue(context, "MonsterHunterK", bytesToHex(aesKey));

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else {
            aesKey = hexToBytes(keyString);
        }

        return aesKey;
    }

    /**
     * Returns the first package of the first process that has foreground importance or higher,
     * reason code 0, and a processState of 2 read by reflection. It returns "UK" if there is no
     * such process, the process has no packages, or any call or reflection step throws.
     */
    public static String getLollipopForegroundAppPackageName(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        try {
            if (processStateField == null) processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");

            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&      // 100
                        processInfo.importanceReasonCode == 0 &&                                                        // ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN
                        processStateField.getInt(processInfo) == 2) {                                                   // ActivityManager.RunningAppProcessInfo.PROCESS_STATE_TOP

                    if (processInfo.pkgList != null && processInfo.pkgList.length > 0) {
                        return processInfo.pkgList[0];
                    }
                    return "UK";
                }
            }

            return "UK";
        } catch (Throwable t) {
            return "UK";
        }
    }

    /**
     * MD5 of the UTF-8 bytes, written as 32 lowercase hex characters; returns "" if MD5 is
     * unavailable.
     */
    public static String getMD5String(String mdString) {
        byte[] bytes = null;
        try {
            bytes = mdString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);
            for (int i = 0; i < digest.length; i++) {
                result = result + String.format("%02x", digest[i]);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns "" when no running process has the given pid.
     */
    public static String getProcessNameByPID(Context context, int pid) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : runningApps){
            if(info.pid == pid) return info.processName;
        }

        return "";
    }

    /**
     * A NameNotFoundException means the package is not installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0 );
            return (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the class name of the top task's top activity contains this app's package name.
     */
    public static boolean isAppRunning(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        ActivityManager.RunningTaskInfo taskInfo = activityManager.getRunningTasks(1).get(0);
        return taskInfo.topActivity.getClassName().contains(context.getPackageName());
    }

    /**
     * Reports whether input is restricted by the keyguard, which is true on a locked screen.
     */
    public static boolean isKeyguardOn(Context context) {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * "KG", "UK" and "PM" always count as the launcher. If the registry map is set, it alone
     * decides. Otherwise the resolved home activity's package is cached for 5000 time units:
     * resolved at 10000, it is reused for calls up to and including 15000.
     */
    public static boolean isLauncherComponent(Context context, String activityPackageName, long currentTime) {
        if ("KG".equals(activityPackageName) || "UK".equals(activityPackageName) || "PM".equals(activityPackageName)) return true;

        if (LauncherRegistry.launcherMap != null)
            return LauncherRegistry.launcherMap.containsKey(activityPackageName);

        if (launcherPackage != null && currentTime <= launcherExpiry) return activityPackageName.equals(launcherPackage);

        if (packageManager == null) packageManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ActivityInfo activityInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        launcherPackage = activityInfo.packageName;
        launcherExpiry = currentTime + 5000;

        return activityPackageName.equals(launcherPackage);
    }

    /**
     * isInteractive is used from API 20 onward, and the older isScreenOn below that.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isScreenOn(Context context) {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        return (Build.VERSION.SDK_INT >= 20)? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    /**
     * The message/rfc822 type limits the chooser to email apps. If no app can handle it, a toast
     * is shown and false is returned.
     */
    public static boolean sendEmail(Context activityContext, String addressString, String subject, String content) {
        boolean result = true;
        String addresses[] = { addressString };

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, addresses);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, content);

        try {
            activityContext.startActivity(Intent.createChooser(email, "이메일 보내기"));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(activityContext, "이메일 클라이언트가 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }
}
