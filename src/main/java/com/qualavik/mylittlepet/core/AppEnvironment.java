/*
 * Process-wide singleton that holds the app's context, display scale, device token, RAM size and a
 * list of installed-app labels, and keeps track of the current hour. init must run first because
 * nearly every other method reads the stored context. During init it reads RAM and saved
 * preferences, starts a background scan that maps launcher labels to package names, and arms an
 * hourly timer. The timer re-enters updateCurrentHour a little after each full hour, which updates
 * the time range and dispatches an event when the hour changes. Instance-state save and restore
 * are passed on to ServerTime, and analytics calls go to Firebase and the Facebook events logger.
 */
package com.qualavik.mylittlepet.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppUtils;
import app.util.DisplayUtils;
import app.util.PrefsStore;
import app.util.StringUtil;
import app.command.BackgroundCommand;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

public class AppEnvironment {

	public static final long LOW_MEMORY_SIZE = 2000000L;

	/**
	 * Created lazily by getInstance with no locking, so the first call should happen on one
	 * thread.
	 */
	static AppEnvironment instance= null;

	final FileHeader fileHeader = new FileHeader(true, 106, 95895822);
	Context context;
	Random random;
	Activity lastActivity;
	boolean importantActivityResumed;
	ArrayList<Activity> activities = new ArrayList<>();
	long totalRamSize;
	String deviceToken;
	/**
	 * Screen width divided by a 720-pixel reference width, set in init; for example, a
	 * 1080-pixel-wide display gives 1.5.
	 */
	float pixelScale;
	boolean restored;
	
	/**
	 * Last time passed to updateCurrentHour; its day and hour are compared on the next call to
	 * detect an hour change.
	 */
	Time currentHourTime;
	String currentTimeRange;
	/**
	 * Pending hourly callback; it is null before the first schedule and briefly while the callback
	 * runs, which makes updateCurrentHour reschedule.
	 */
	DelayedCommand timer;
	/**
	 * Last day a DAU event was reported, loaded from preferences in init so that only one report
	 * is sent per day across restarts.
	 */
	Time dauReportTime;
	HashMap<Object, Tracker> trackers = new HashMap<>();
	/**
	 * Pairs of lowercase app label and package name; this list stays empty until the background
	 * scan finishes, so lookups before then return null.
	 */
	ArrayList<Pair<String, String>> knownAppPackages = new ArrayList<>();

	public static AppEnvironment getInstance() {
		if (instance == null)
			instance = new AppEnvironment();
		
		return instance;
	}

	/**
	 * With pixelScale 1.5, 300 pixels becomes 200 vp.
	 */
	public float PixelToVP(float pixel) {
		return pixel / pixelScale;
	}
	
	public float VpToPixel(float vp) {
		return vp * pixelScale;
	}
	
	void scanInstalledApps() {
		// The scan queries the package manager on a background command so app startup does not
		// wait for it.
		BackgroundCommand cmd = new BackgroundCommand() {
			@Override
			public void handleCommand() {
				ArrayList<Pair<String, String>> appInfo = new ArrayList<>();
				// The list is attached as the command's data before it is filled, and the
				// completion listener reads it back from there.
				setData(appInfo);

				PackageManager packageManager = context.getPackageManager();
				Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
	            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
	            
	            List<ResolveInfo> list = packageManager.queryIntentActivities(launchIntent, 0);
	            ArrayList<ResolveInfo> appList = new ArrayList<ResolveInfo>(list);

	            int n = appList.size();
	            for (int i = 0; i < n; i++) {
	            	ResolveInfo info = appList.get(i);
	            	String appPackage = info.activityInfo.packageName;
	            	String appName = info.loadLabel(packageManager).toString();
	                // Labels are reduced to their local-language part and lowercased, and empty
	                // results are dropped, so every stored label is lowercase and non-empty.
	                if (appName != null) {
	                	appName = StringUtil.extractLocalString(appName);
	                	appName = appName.toLowerCase();
	                	if (appName.length() > 0)
	                		appInfo.add(new Pair<String, String>(appName, appPackage));
		            }
	            }
	            
        		// The fixed labels are checked after the launcher entries, and only packages that
        		// are actually installed are added. Some packages are listed under two different
        		// labels so either label matches.
        		addIfInstalled(appInfo, new Pair<String, String>("네이버", "com.nhn.android.search"));
        		addIfInstalled(appInfo, new Pair<String, String>("밴드", "com.nhn.android.band"));
        		addIfInstalled(appInfo, new Pair<String, String>("인스타그램", "com.instagram.android"));
        		addIfInstalled(appInfo, new Pair<String, String>("페이스북", "com.facebook.katana"));
        		addIfInstalled(appInfo, new Pair<String, String>("구글", "com.google.android.googlequicksearchbox"));
        		addIfInstalled(appInfo, new Pair<String, String>("유튜브", "com.google.android.youtube"));
        		addIfInstalled(appInfo, new Pair<String, String>("페이스북메신저", "com.facebook.orca"));
        		addIfInstalled(appInfo, new Pair<String, String>("요기요", "com.fineapp.yogiyo"));
        		addIfInstalled(appInfo, new Pair<String, String>("요기오", "com.fineapp.yogiyo"));
        		addIfInstalled(appInfo, new Pair<String, String>("배달통", "stonykids.baedaltong.season2"));
        		addIfInstalled(appInfo, new Pair<String, String>("배달의민족", "com.sampleapp"));
        		addIfInstalled(appInfo, new Pair<String, String>("티몬", "com.tmon"));
        		addIfInstalled(appInfo, new Pair<String, String>("위메프", "com.wemakeprice"));
        		addIfInstalled(appInfo, new Pair<String, String>("위매프", "com.wemakeprice"));
        		addIfInstalled(appInfo, new Pair<String, String>("라인", "jp.naver.line.android"));
        		addIfInstalled(appInfo, new Pair<String, String>("피키캐스트", "sixclk.newpiki"));
        		addIfInstalled(appInfo, new Pair<String, String>("피키케스트", "sixclk.newpiki"));
        		addIfInstalled(appInfo, new Pair<String, String>("빙글", "com.vingle.android"));
        		addIfInstalled(appInfo, new Pair<String, String>("아프리카티비", "kr.co.nowcom.mobile.afreeca"));
        		addIfInstalled(appInfo, new Pair<String, String>("아프리카티브이", "kr.co.nowcom.mobile.afreeca"));
        		addIfInstalled(appInfo, new Pair<String, String>("푹", "kr.co.captv.pooqV2"));
        		addIfInstalled(appInfo, new Pair<String, String>("브이", "com.naver.vapp"));
        		addIfInstalled(appInfo, new Pair<String, String>("크롬", "com.android.chrome"));

			}

		};

		cmd.setOnCommandResult(new Command.CommandListener() {
			@Override public void onCommandCompleted(Command cmd) {
				// Replaces the whole list in one step, so readers see either the old list or the
				// finished new one.
				knownAppPackages = (ArrayList<Pair<String, String>>)cmd.getData();
			}
		});

		cmd.execute();
	}
	
	void addIfInstalled(ArrayList<Pair<String, String>> appInfo, Pair<String, String> appName) {
		if (AppUtils.isAppInstalled(context, appName.second))
			appInfo.add(appName);
	}
	
	/**
	 * Sends at most one DAU event per day, and only when ProfileManager reports an account. Only
	 * the day of the month is compared, and dauReportTime must already be set by init.
	 */
	public void checkReportDAU() {
		if (ProfileManager.getInstance().hasAccount()) {
			Time now = new Time();
			now.setToNow();
			if (now.monthDay != dauReportTime.monthDay) {
				trackScreenView("DAU");
                AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
                appEventsLogger.logEvent("DAU");
				dauReportTime = now;
				// Saved so the once-per-day check survives a process restart.
				PrefsStore.setConfigLong(context, "LastDAUReportDate", now.toMillis(true));
			}
		}
	}
	
	public Context getContext() {
		return context;
	}
	
	public Time getCurrentHourTime() {
		return currentHourTime;
	}

	public String getCurrentTimeRange() {
		return currentTimeRange;
	}
	
	public float getDensity() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}
	
	public String getDeviceToken() {
		return deviceToken;
	}
	
	public String getLangType() {
		return isEnglishVersion() ? "en" : "ko";
	}
	
	public Activity getLastActivity() {
		return lastActivity;
	}
	
	/**
	 * Returns the package for the first stored label that appears inside appName and is more than
	 * half its length. For example, the label "chrome" (6 characters) matches "open chrome" (11
	 * characters) because 12 > 11, but does not match "open chrome now" (15 characters). The match
	 * is case-sensitive against lowercase labels, and launcher entries are checked before the
	 * fixed ones.
	 */
	public String getPackageNameForAppName(String appName) {
		int n = knownAppPackages.size();
		for (int i = 0; i < n; i++) {
			Pair<String, String> appInfo = knownAppPackages.get(i);
			if (appName.contains(appInfo.first)) {
				if (appInfo.first.length() * 2 > appName.length())
					return appInfo.second;
			}
		}
		return null;
	}

	/**
	 * Reads the first line of /proc/meminfo (MemTotal, in kB) and keeps the last run of digits on
	 * it. It returns 0 if the file cannot be read.
	 */
	public long getTotalRAM() {
		long Actual = 0;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();

			Actual = (long) Double.parseDouble(value);
		} catch (IOException ex) {
		}
		return Actual;
	}

	public long getTotalRamSize() {
		return totalRamSize;
	}
	
	/**
	 * Expects the app version to have at least three dot-separated integers. For version "1.2.3"
	 * and data version 45, the result is "1203.45", because the build number is padded to two
	 * digits.
	 */
	public String getVersion() {
		String ver = AppUtils.getAppVersion(context);
		String[] v = ver.split("\\.");
		int major = Integer.valueOf(v[0]);
		int minor = Integer.valueOf(v[1]);
		int build = Integer.valueOf(v[2]);
		
		int data = RawDataManager.getInstance().getDataVersion();
		return String.format(Locale.getDefault(), "%d%d%02d.%d", major, minor, build, data);
	}
	
	/**
	 * The context is stored first because scanInstalledApps and the preference reads use it. The
	 * final updateCurrentHour call arms the first hourly timer.
	 */
	public void init(Context context) {
		this.context = context;
		this.totalRamSize = getTotalRAM();
		this.deviceToken = PrefsStore.getConfigString(context, "deviceToken", null);
		random = new Random(System.currentTimeMillis());

		pixelScale = (float)DisplayUtils.getDisplayWidth(false) / 720f;
		dauReportTime= new Time();
		// When no report has been saved yet, the value defaults to 0, so the first check on any
		// day reports.
		dauReportTime.set(PrefsStore.getConfigLong(context, "LastDAUReportDate", 0));
		dauReportTime.normalize(true);

		scanInstalledApps();

		Time now = new Time();
		now.setToNow();
		updateCurrentHour(now);

	}

	/**
	 * Any default language other than Korean counts as English.
	 */
	public boolean isEnglishVersion() {
		return !"ko".equals(Locale.getDefault().getLanguage());
	}

	public boolean isImportantActivityResumed() {
		return importantActivityResumed;
	}
	
	public boolean isLowMemory() {
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    return mi.lowMemory;
	}
	
	public boolean isRestored() {
		return restored;
	}
	
	public void restoreInstanceState(Bundle savedInstanceState) {
		// Only the first non-null bundle is applied, so later recreations do not overwrite the
		// server clock again.
		if (!restored && savedInstanceState != null) {
			restored = true;
			ServerTime.restoreInstanceState(savedInstanceState);
		}
	}

	public void saveInstanceState(Bundle outState) {
		ServerTime.saveInstanceState(outState);
	}
	
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
		PrefsStore.setConfigString(context, "deviceToken", this.deviceToken);
	}
	
	public void setLastActivity(BaseActivity lastActivity) {
		this.lastActivity = lastActivity;
	}
	
	public void startMainActivity(Intent intent) {
		// NEW_TASK together with CLEAR_TASK removes the existing task, so the started activity
		// becomes the new root.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (lastActivity != null) {
			lastActivity.startActivity(intent);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}

	public void trackCookieEvent(String cookieType, int cost) {
		// Any failure inside the events logger is swallowed so that a purchase flow is not
		// interrupted by analytics.
		try {
            Bundle parameters = new Bundle();
            parameters.putString("fb_content_type", "product");
            parameters.putString("fb_content_id", cookieType);

            AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
            // The cost is logged as the event value, and the cookie type is logged as the content
            // id.
            appEventsLogger.logEvent("fb_mobile_spent_credits", (float) cost, parameters);

        } catch (Throwable t) {
        }
	}
	
	public void trackScreenView(String screen) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(screen, null);
	}

	/**
	 * On the first call nothing counts as changed, but the timer is null, so the range is set and
	 * the timer is armed without dispatching.
	 */
	public void updateCurrentHour(Time now) {
		boolean isChanged = false;
		if (currentHourTime != null) {
			if (currentHourTime.monthDay != now.monthDay || currentHourTime.hour != now.hour)
				isChanged = true;
		}
		
		currentHourTime = now;
		if (isChanged || timer == null) {
			// Hours 6 through 11 are morning, 12 through 22 are afternoon, and 23 plus 0 through 5
			// are night.
			if (now.hour >= 6 && now.hour < 12)
				currentTimeRange = "morning";
			else if (now.hour >= 12 && now.hour < 23)
				currentTimeRange = "afternoon";
			else
				currentTimeRange = "night";
				

			// fires 2 seconds after the next full hour
			long interval = (60 * 60 * 1000 - (now.minute * 60 + now.second) * 1000) + 2000;
			// Cancelling first prevents two timers from running when this is called from outside
			// the timer callback.
			if (timer != null)
				timer.cancel();

			timer = new DelayedCommand(interval);
			timer.setOnCommandResult(new Command.CommandListener() {
				@Override public void onCommandCompleted(Command cmd) {
					// The timer is cleared before re-entering, so the nested call always
					// reschedules, even if the hour has not yet changed.
					timer = null;
					Time now = new Time();
					now.setToNow();
					updateCurrentHour(now);
				}
			});
			timer.execute();
		}
		if (isChanged) {
			// Event 40 is dispatched only on a real day or hour change, and it carries the new
			// time.
			EventDispatcher.getInstance().dispatchEvent(40, currentHourTime);
		}
	}
	
	private static class FileHeader {
	    public final boolean mIsMain;
	    public final int mFileVersion;
	    public final long mFileSize;

	    FileHeader(boolean isMain, int fileVersion, long fileSize) {
	        mIsMain = isMain;
	        mFileVersion = fileVersion;
	        mFileSize = fileSize;
	    }
	}
}
