/*
 * Queues earned hearts, stores them on disk and sends their total to the SetHeart API after a
 * quiet period. addHeart appends to pendingHearts, and syncCount arms a five-minute DelayedCommand
 * that restarts on each call. When it fires, syncHearts posts the batch, and onCommandCompleted
 * either removes the sent entries or schedules an alarm broadcast with exponential backoff.
 * pendingRequest and countTimer together keep only one send or wait active at a time. Alongside
 * this, per-pet daily counts per heart type live in todayHeartMap, loaded from a second file and
 * replaced from server "heartCnt" strings.
 */
package com.qualavik.mylittlepet.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import app.util.AppLogger;
import app.util.FileUtils;
import app.util.DateFormatter;
import app.util.JsonUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.TodayHeartInfo;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartManager implements Command.CommandListener {
	static HeartManager instance = null;
	public static HeartManager getInstance() {
		if(instance == null)
			instance = new HeartManager();
		return instance;
	}
	
	public HeartManager()
	{
		pendingHearts = new ArrayList<AddHeartInfo>();
		todayHeartMap = new HashMap<String, TodayHeartInfo>();
	}
	
	/**
	 * Non-null only while a SetHeart request is in flight; syncCount refuses to arm a new timer
	 * during that time.
	 */
	ServerRequest pendingRequest;
	/**
	 * The pending five-minute wait before a send; null when no wait is armed or once it has fired.
	 */
	DelayedCommand countTimer;
	/**
	 * Delay used for the next scheduled retry alarm; init and each successful sync reset it to
	 * syncDelay.
	 */
	long retryDelay;
	int retryCount;
	/**
	 * Time of the newest heart the server is known to have applied; stored together with the
	 * pending list and replaced from "lastTime" or "heartTime" in server replies.
	 */
	long myHeartTime;
	final long syncDelay = 300000;			// 5 minutes
	final long maxSyncDelay = 3600000;		// max. 60 minutes delay
	ArrayList<AddHeartInfo> pendingHearts;
	/**
	 * Position k in a slash-separated "heartCnt" string is the count for heartTypes[k], so this
	 * order must match the server's field order.
	 */
	final String[] heartTypes = { "lock", "emotion", "tap", "drop", "pet", "voice", "toy1", "toy2", "toy3",
			"deco1", "deco2", "feed", "adopt", "hello", "first" };
	final int heartTypeCount = heartTypes.length;
	/**
	 * Keyed by petUid + "_" + heartType, for example "p1_tap".
	 */
	HashMap<String, TodayHeartInfo> todayHeartMap;
	boolean networkTestMode;

	////////////////////////////////////////////////////////
	// persistence for pending heart sending
	String getHeartInfoPath(Context context)
	{
		return context.getFilesDir() + "/AddHeartInfos.dat";
	}
	
	void savePendingHearts()
	{
		Context context = AppEnvironment.getInstance().getContext();
		Bundle bundle = new Bundle();
		// The whole pending list is written each time, so the file always mirrors the in-memory
		// queue at the moment of saving.
		bundle.putParcelableArray("pendingInfo", pendingHearts.toArray(new AddHeartInfo[0]));
		bundle.putLong("myHeartTime", myHeartTime);
		
		FileUtils.saveBundleToFile(bundle, getHeartInfoPath(context));

		if(AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_HEART, "Save Heart Time : " + myHeartTime);
			for(AddHeartInfo info : pendingHearts) {
				AppLogger.writeLog(AppLogger.TAG_HEART, "Save Heart Info : " + info.toString());
			}
		}
	}
	
	/**
	 * The heart always enters the queue and today's count, but only when bCount is true is the
	 * queue written to disk and the send timer armed. With false, the heart stays in memory until
	 * some later save or sync.
	 */
	public void addHeart(AddHeartInfo heartInfo, boolean bCount)
	{
		pendingHearts.add(heartInfo);
		// getTodayHeartInfo creates a zero entry on a miss, so the first heart of a type for a pet
		// is still counted.
		TodayHeartInfo todayInfo = getTodayHeartInfo(heartInfo.getTargetUid(), heartInfo.getType());
		if(todayInfo != null)
			todayInfo.addTodayCount(heartInfo.getHeart());
		if(bCount) {
			savePendingHearts();
			syncCount();
		}
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_HEART_ADDED, heartInfo);
		
		if(AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_HEART, "Heart Added : " + heartInfo.toString());
		}
	}
	
	/////////////////////////////////////////////////
	// Today's heart count info.
	String getTodayHeartPath(Context context)
	{
		return context.getFilesDir() + "/TDHeartInfo.dat";
	}
	
	void saveTodayHearts()
	{
		Context context = AppEnvironment.getInstance().getContext();
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("todayHeartInfo", todayHeartMap.values().toArray(new TodayHeartInfo[0]));
		
		FileUtils.saveBundleToFile(bundle, getTodayHeartPath(context));
	}
	
	void syncHearts()
	{
		// An empty queue or a required app update ends the call without scheduling any retry.
		if(pendingHearts.size() == 0) return;
		if(ServerRequest.isNeedAppUpdate()) return;
		
		pendingRequest = new ServerRequest(AppEnvironment.getInstance().getContext(), AppUtils.getAPIUrl("SetHeart"));
		
		if(AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_HEART, "Sync Heart");
		}
		
		// Example: three pending hearts worth 1, 2 and 3 with times t1, t2, t3 give total 6 and
		// time t3. lastTime is the last list entry's time, not the largest one.
		int totalCount = 0;
		long lastTime = 0;
		ArrayList<AddHeartInfo> syncTargets = new ArrayList<AddHeartInfo>();
		for(int i=0,size=pendingHearts.size();i<size;i++) {
			AddHeartInfo info = pendingHearts.get(i);
			lastTime = info.getTime();
			syncTargets.add(info);
			totalCount += info.getHeart();
		}
		
		pendingRequest.addPostBodyVariable("total", "" + totalCount);
		pendingRequest.addPostBodyVariable("time", "" + lastTime);
		pendingRequest.setOnCommandResult(this);
		// The exact objects sent are attached so that success removes only them; hearts added
		// while the request is in flight stay queued.
		pendingRequest.setData(syncTargets);
		pendingRequest.execute();
	}
	
	void scheduleSyncRetry()
	{
		// The alarm time uses the delay from before it is grown, so the first failure waits 5
		// minutes and later failures wait longer.
		long reservedTime = System.currentTimeMillis() + retryDelay;
		
		if(AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_HEART, "Sync Reserved Time : " + DateFormatter.getDateTimeString(reservedTime));
		}
		
		retryCount++;
		// Trace: retryCount 1 gives 300,000 * 2 = 10 minutes, 2 gives 20 minutes, 3 gives 40
		// minutes, and 4 gives 80 minutes, which the next line caps at 60.
		retryDelay = (int) (syncDelay * (Math.pow(2,retryCount)));
		if(retryDelay > maxSyncDelay) retryDelay = maxSyncDelay;	// max 60 minutes
		
		// Set 2 hours later when the server is under maintenance.
		if(ServerRequest.isMaintenanceAPI(AppUtils.getAPIUrl("SetHeart"))) {
			// 2 * 60 * 60 * 1000 = 7,200,000 ms. This sets both this alarm and the base for the
			// next one.
			retryDelay = 2 * 60 * 60 * 1000; 
			reservedTime = System.currentTimeMillis() + retryDelay;
		}
		
		Context context = AppEnvironment.getInstance().getContext();
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "syncHeart");

		// A fixed request code, the same intent and FLAG_UPDATE_CURRENT yield the same
		// PendingIntent, so a new set() replaces any retry alarm already waiting rather than
		// adding another.
		int requestCode = 16;
		PendingIntent operation = PendingIntent.getBroadcast(context,
				requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC is not a wakeup alarm, so a sleeping device receives it only once it wakes.
		am.set(AlarmManager.RTC, reservedTime, operation);
	}
	
	/**
	 * Sums the heart values of the entries rather than counting entries, so two entries worth 3
	 * and 2 give 5.
	 */
	public int getPendingHeartCount()
	{
		int total = 0;
		for(AddHeartInfo info : pendingHearts) {
			total += info.getHeart();
		}
		return total;
	}
	
	/**
	 * A lookup miss stores a new zero-count entry stamped with the current server time. That entry
	 * reaches disk only at the next saveTodayHearts.
	 */
	public TodayHeartInfo getTodayHeartInfo(String petUid, String heartType) {
		String key = petUid + "_" + heartType;
		TodayHeartInfo result = todayHeartMap.get(key);
		
		if(result == null) {
			result = new TodayHeartInfo(petUid, heartType, 0, ServerTime.getCurrentServerTime());
			todayHeartMap.put(key, result);
		}
		return result;
	}
	
	public long increaseCurrentHeartTime()
	{
		return ++myHeartTime;
	}

	/**
	 * Clears memory and then rebuilds from the two files. A read error stops loading that file
	 * silently, keeping whatever entries were already added. The final syncCount arms a send for
	 * any hearts restored from disk.
	 */
	public void init()
	{
		pendingHearts.clear();
		todayHeartMap.clear();
		
		retryDelay = syncDelay;
		myHeartTime = 0;
		retryCount = 0;
		
		Context context = AppEnvironment.getInstance().getContext();
		Bundle bundle = FileUtils.readBundleFromFile(AddHeartInfo.class.getClassLoader(), getHeartInfoPath(context));
		if(bundle != null) {
			try {
				Parcelable[] infos = bundle.getParcelableArray("pendingInfo");
				if(infos != null) {
					for(Parcelable info : infos) {
						pendingHearts.add((AddHeartInfo) info);
						if(AppLogger.canLog) {
							AppLogger.writeLog(AppLogger.TAG_HEART, "Loaded Heart : " + info.toString());
						}
					}
				}
				myHeartTime = bundle.getLong("myHeartTime", 0);
			} catch(Throwable e) {}
		}
		
		bundle = FileUtils.readBundleFromFile(TodayHeartInfo.class.getClassLoader(), getTodayHeartPath(context));
		if(bundle != null) {
			try {
				Parcelable[] infos = bundle.getParcelableArray("todayHeartInfo");
				if(infos != null) {
					for(Parcelable info : infos) {
						TodayHeartInfo todayInfo = (TodayHeartInfo) info;
						todayHeartMap.put(todayInfo.getPetUid() + "_" + todayInfo.getHeartType(), todayInfo);
					}
				}
			} catch(Throwable e) {}
		}
		
		// Without this call, hearts reloaded after a restart would wait until the next addHeart to
		// be sent.
		syncCount();
	}
	
	/**
	 * Cancels the in-flight request and the timer before deleting files, so neither can act on the
	 * old account's queue. Each path is also deleted with "_" appended, and init then reloads into
	 * an empty state because the files are gone.
	 */
	public void logout()
	{
		if(pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}
		
		if(countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}

		Context context = AppEnvironment.getInstance().getContext();
		String path = getHeartInfoPath(context);
		FileUtils.deleteFile(path);
		FileUtils.deleteFile(path + "_");
		
		path = getTodayHeartPath(context);
		FileUtils.deleteFile(path);
		FileUtils.deleteFile(path + "_");

		init();
	}

	@Override
	public void onCommandCompleted(Command command) {
		// Cleared first so that the syncCount call at the end of the success path is not blocked.
		pendingRequest = null;
		ServerRequest request = (ServerRequest) command;
		JSONObject jsonResult = request.getBody();

		// in network test mode the result is always treated as a failure
		if(networkTestMode || command.getErrorCode() != 0 || jsonResult == null) {
			if(AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_HEART, "Sync Failed");
			}
			scheduleSyncRetry();
			return;
		}

		JSONObject bodyObject = ((ServerRequest)command).getBody();
		long oldCount = ProfileManager.getProfile().getHeart();
		// Falls back to the current profile count when the reply has no "myHeart".
		long newCount = JsonUtils.getJsonLong(bodyObject, "myHeart", ProfileManager.getProfile().getHeart());

		// A success resets the backoff, so the next failure starts again at 5 minutes.
		retryCount = 0;
		retryDelay = syncDelay;
		
		for(AddHeartInfo info : (ArrayList<AddHeartInfo>) request.getData()) {
			pendingHearts.remove(info);
		}

		ProfileManager.getProfile().setHeart(newCount);
		
		myHeartTime = JsonUtils.getJsonLong(jsonResult, "lastTime", myHeartTime);
		// setLoginData also calls updateHeartTimeInfo, which drops any remaining pending hearts
		// whose time is at or before the reply's "heartTime".
		ProfileManager.getInstance().setLoginData(bodyObject, false);
		
		// Writes the queue after it has been trimmed of the sent entries.
		savePendingHearts();

		long dbCount = ProfileManager.getProfile().getHeart();
		if(AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_HEART, "Sync Succeeded - OldCount : " + oldCount + ", New Count : " + dbCount);
		}
		
		ExclamationManager.getInstance().resetExclamation(ExclamationData.Kind.CollectHeart);		

		// 만약 전송하는 시점에 다른 하트가 생성되었으면 다시 시작
		syncCount();
	}

	public void setNetworkTesting(boolean flag)
	{
		networkTestMode = flag;
		Context context = AppEnvironment.getInstance().getContext();
		Toast.makeText(context, "Heart Test : " + (flag ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each call cancels and restarts the five-minute wait, so hearts added less than five minutes
	 * apart keep pushing the send back. An empty queue or an active request leaves any existing
	 * timer untouched.
	 */
	public void syncCount() {
		if(pendingRequest != null) return;
		if(pendingHearts.size() == 0) return;
		if (countTimer != null) countTimer.cancel();
		
		countTimer = new DelayedCommand(syncDelay);
		countTimer.setOnCommandResult(new Command.CommandListener() {

			@Override
			public void onCommandCompleted(Command command) {
				// Cleared before sending so a later syncCount does not cancel a timer that has
				// already finished.
				countTimer = null;
				syncHearts();
			}
		});
		countTimer.execute();
	}

	/**
	 * An empty "heartCnt" becomes fifteen zeros ("0/0/.../0"), which resets every type. Example:
	 * "3/0/1" sets lock=3, emotion=0, tap=1 and leaves the other twelve types of that pet
	 * untouched. A non-numeric field makes Integer.valueOf throw NumberFormatException.
	 */
	public void updateBestFriendTodayHeartInfo(JSONObject bodyObject, boolean bSave)
	{
		JSONArray list = JsonUtils.getJsonArray(bodyObject, "pets");
		for(int i=0,count=list.length();i<count;i++)
		{
			JSONObject pet = JsonUtils.getJsonObject(list, i);
			String petUid = JsonUtils.getJsonString(pet, "petUid");
			String values = JsonUtils.getJsonString(pet, "heartCnt");
			if(StringUtil.isEmpty(values)) {
				values = "0"; 
				for(int k=0;k<heartTypeCount-1;k++) {
					values += "/0";
				}
			}
			
			String[] heartsList = values.split("\\/");
			int max = heartsList.length;
			// The server gives seconds; multiplying by 1000 gives milliseconds, so 5 becomes 5000.
			long lastModDate = JsonUtils.getJsonLong(pet, "lastModDate", 0) * 1000;
			
			// Fields beyond the fifteen known types are ignored, and a shorter string updates only
			// the leading types.
			for(int k=0;k<max && k<heartTypeCount;k++)
			{
				String heartType = heartTypes[k];
				int cnt = Integer.valueOf(heartsList[k]);
				
				TodayHeartInfo info = new TodayHeartInfo(petUid, heartType, cnt, lastModDate);
				todayHeartMap.put(petUid + "_" + heartType, info);
			}
		}

		if(bSave)
			saveTodayHearts();
	}

	/**
	 * Treats "heartTime" as the newest heart the server has applied and drops pending hearts at or
	 * before it. Example: pending times 5, 8 and 12 with heartTime 8 leave only 12. A missing key
	 * reads as 0 and drops nothing.
	 */
	public void updateHeartTimeInfo(JSONObject jsonResult) {
		long heartTime = JsonUtils.getJsonLong(jsonResult, "heartTime", 0);
		boolean isChanged = false;
		// Walks backwards so that removing by index does not shift entries not yet checked.
		for(int i=pendingHearts.size()-1;i>=0;i--) {
			AddHeartInfo info = pendingHearts.get(i);
			if(info.getTime() <= heartTime) {
				isChanged = true;
				pendingHearts.remove(i);
				if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_HEART, "Ignore already applied heart : " + info.toString());
			}
		}
		
		// When entries were dropped, myHeartTime takes heartTime even if heartTime is lower than
		// the current value.
		if(isChanged || myHeartTime < heartTime) {
			myHeartTime = heartTime;
			if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_HEART, "New Heart Time : " + heartTime);
			savePendingHearts();
		}
	}

	/**
	 * Same parsing as updateBestFriendTodayHeartInfo, but it takes the pet array directly and
	 * always saves.
	 */
	public void updatePetHeartInfo(JSONArray list)
	{
		int petCount = list.length();
		for(int idx = 0; idx < petCount; idx++) {
			JSONObject pet = JsonUtils.getJsonObject(list, idx);
			String petUid = JsonUtils.getJsonString(pet, "petUid");
			String values = JsonUtils.getJsonString(pet, "heartCnt");
			if(StringUtil.isEmpty(values)) {
				values = "0"; 
				for(int k=0;k<heartTypeCount-1;k++) {
					values += "/0";
				}
			}

			String[] heartsList = values.split("\\/");
			int max = heartsList.length;
			long lastModDate = JsonUtils.getJsonLong(pet, "lastModDate", 0) * 1000;
			
			for(int i=0;i<max && i<heartTypeCount;i++)
			{
				String heartType = heartTypes[i];
				int cnt = Integer.valueOf(heartsList[i]);
				TodayHeartInfo info = new TodayHeartInfo(petUid, heartType, cnt, lastModDate);
				todayHeartMap.put(petUid + "_" + heartType, info);
			}
		}		
		saveTodayHearts();
	}
	
}
