/*
 * Caches daily news JSON and persists it with its timestamps as a Bundle in news.dat under the app
 * files directory. init restores that state, updateNewsInfo replaces the data, schedules the next
 * daily fetch and saves at once, and getNewsText picks one entry for a key. logout zeroes the
 * scheduled time and saves it, while the cached news stays.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.StringUtil;
import com.qualavik.mylittlepet.m.R;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsManager {
	JSONObject newsInfo;
	long newsTime;
	long nextDailyDataTime;
	static NewsManager instance;

	public static NewsManager getInstance()
	{
		if (instance == null)
			instance = new NewsManager();
		return instance;
	}
	
	public void init(Context ctx)
	{
		// newsTime is restored only when the stored JSON parses, while nextDailyDataTime is read
		// in either case; Bundle.getLong gives 0 for a missing key.
		Bundle b = FileUtils.readBundleFromFile( this.getClass().getClassLoader(), getNewsFilePath(ctx));
		if (b != null) {
			newsInfo = JsonUtils.parseJSONString(b.getString("newsInfo"));
			if (newsInfo != null)
				newsTime = b.getLong("newsTime");
			nextDailyDataTime = b.getLong("nextDailyDataTime");
		}
	}
	
	void saveState(Context ctx)
	{
		Bundle b = new Bundle();
		if (newsInfo != null)
			b.putString("newsInfo", newsInfo.toString());
		b.putLong("newsTime", newsTime);
		b.putLong("nextDailyDataTime", nextDailyDataTime);
		FileUtils.saveBundleToFile(b, getNewsFilePath(ctx));
	}
	
	public boolean hasNewsInfo()
	{
		return (newsInfo != null);
	}
	
	String getNewsFilePath(Context ctx)
	{
		return ctx.getFilesDir() + "/news.dat";
	}
	
	public JSONArray getNewsList(String key)
	{
		// The key is lowercased, so "Fortune" reads the "fortune" array; null comes back when
		// nothing is cached or the key is absent.
		return newsInfo == null ? null : JsonUtils.getJsonArray(newsInfo, key.toLowerCase());
	}
	
	public String getNewsText(String key)
	{
		// Weather keys return a fixed resource string without looking at the cached data.
		if (key.startsWith("weather")) {
			return AppUtils.getResString(R.string.home_ui_current_weather);
		}
		
		JSONArray newslist = getNewsList(key);
		if (newslist == null)
			return null;

		int index = 0;
		int cnt = newslist.length();
		index = AppUtils.getRandomInt(cnt);
		// Seeding with the date and member uid gives the same start index for a member all day,
		// unlike the per-call random pick for other keys. With no items, cnt is 0, getRandomInt
		// returns 0 and the loop below never runs, giving null.
		if (cnt > 0 && ("fortune".equals(key) || "saying".equals(key) || key.startsWith("pet"))) {
			// 날짜와 회원 ID로 시드를 정해 하루 동안 같은 항목을 고름
			Time t = new Time();
			t.setToNow();
			long rand = t.year * 1237 + t.month * 5032 + t.monthDay * 1337;
			String strUid = ProfileManager.getInstance().getMemberUid();
			if (strUid != null) {
				rand += Long.valueOf(strUid).longValue();
			}
			Random rnd = new Random(rand);
			index = rnd.nextInt(cnt);
		}
				
		String today = null;
		// Walks every item once, wrapping from the start index; with cnt 4 and index 2 it checks
		// 2, 3, 0, 1. An item without beginDate is returned at once. Otherwise today must lie
		// within beginDate and endDate, both inclusive, and a missing endDate means open-ended.
		// Fixed-width yyyyMMdd strings compare in the same order as the dates they spell.
		for (int i = 0; i < cnt; i++) {
			JSONObject jso = JsonUtils.getJsonObject(newslist, (index + i) % cnt);
			String begin = JsonUtils.getJsonString(jso, "beginDate");
			if (StringUtil.isEmpty(begin))
				return JsonUtils.getJsonString(jso, "text");
			
			if (today == null) {
				Time t = new Time();
				t.setToNow();
				today = String.format("%04d%02d%02d", t.year, (t.month + 1), t.monthDay);
			}
			if (today.compareTo(begin) >= 0) {
				String end = JsonUtils.getJsonString(jso, "endDate");
				if (end == null || today.compareTo(end) <= 0)
					return JsonUtils.getJsonString(jso, "text");
			}
		}
		return null;
	}
	
	public long updateNewsInfo(JSONObject newsinfo)
	{
		// 내일 0시 1분 + 최대 5시간 이내의 임의 시간
		long now = ServerTime.getCurrentServerTime();
		Time t = new Time();
		t.set(now);
		t.set(0, 1, 0, t.monthDay, t.month, t.year);	// 0시 1분
		t.normalize(true);
		// Tomorrow at 00:01 local time, plus a random offset of 0 to 17999999 ms.
		nextDailyDataTime = t.toMillis(true) + 86400000L;
		nextDailyDataTime += AppUtils.getRandomInt(18000000);
		
		newsTime = JsonUtils.getJsonLong(newsinfo, "updateDate", 0);
		JSONObject data = JsonUtils.getJsonObject(newsinfo, "data");
		// When the response has no data object, the previous news list stays in place, but
		// newsTime is still overwritten, falling back to 0.
		if (data != null)
			newsInfo = data;
		Context ctx = AppEnvironment.getInstance().getContext();
		saveState(ctx);
		
		return nextDailyDataTime;
	}

	public void logout(Context ctx)
	{
		nextDailyDataTime = 0;
		saveState(ctx);
	}

	public long getNewsTime() {
		return newsTime;
	}

	public long getNextDailyDataTime() {
		return nextDailyDataTime;
	}
}
