/*
 * Tracks hour-of-day topics (fortune, weather, news, saying, pet info), each with hour windows in
 * which it may fire once per window per day, and saves each last firing time to TimeState.dat. A
 * topic takes part only if its letter appears in the "setting.balloon.interest" config.
 * Separately, it keeps named global flags: persistent ones (value true) are written to
 * GlobalState.dat, while temporary ones (value false) stay in memory and are dropped by
 * removeAllTempState. init must run before the other calls, since it fills stateMap, sets
 * enablement and restores the saved times.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.util.AppLogger;
import app.util.FileUtils;
import app.util.PrefsStore;

import java.util.HashMap;
import java.util.Iterator;

public class StateManager {
	static StateManager instance;
	/**
	 * Hours run from startHour inclusive to endHour exclusive, so an end of 24 covers hour 23.
	 */
	class TimeRange
	{
		public TimeRange(int start, int end)
		{
			startHour = start;
			endHour = end;
		}
		
		public int startHour;
		public int endHour;
	}

	class StateEntry
	{
		public StateEntry(String n, TimeRange[] r, String valName)
		{
			name = n;
			// checkRealtimeState identifies its trigger by this hash of the name.
			hashCode = n.hashCode();
			timeRanges = r;
			prefValueName = valName;
		}

		public boolean isEnabled;
		public int hashCode;
		public String name;
		public TimeRange[] timeRanges;
		public String prefValueName;
		/**
		 * Null means the state has not fired since the last daily reset.
		 */
		public Time	tLastEvent;
	};
	
	/**
	 * Array order gives priority in checkRealtimeState, and each letter is what the interest
	 * setting must contain.
	 */
	StateEntry[] states = {
		new StateEntry("fortune", new TimeRange[] { new TimeRange(5,24) }, "f"),
		new StateEntry("weather", new TimeRange[] { new TimeRange(7,10), new TimeRange(21,24) }, "w"),
		new StateEntry("news", new TimeRange[] { new TimeRange(8,10), new TimeRange(12,14), new TimeRange(20,22) }, "n"),
		new StateEntry("saying", new TimeRange[] { new TimeRange(14,17) }, "s"),
		new StateEntry("pet_info", new TimeRange[] { new TimeRange(17,22) }, "p"),
	};
	
	/**
	 * A value of true marks a persistent flag and false a temporary one; both count as set.
	 */
	HashMap<String,Boolean>	globalStates = new HashMap<String,Boolean>();
	HashMap<String,StateEntry>	stateMap = new HashMap<String,StateEntry>();
	
	public static StateManager getInstance()
	{
		if(instance == null)
			instance = new StateManager();
		return instance;
	}

	// Time State //////////////////////////////////////////
	String getTimeStatePath(Context context)
	{
		return context.getFilesDir() + "/TimeState.dat";
	}
	
	boolean isInterestEnabled(Context context, StateEntry state)
	{
		// The default enables every state. The check is a plain substring test on the setting
		// text.
		String filter = PrefsStore.getConfigString(context, "setting.balloon.interest", "f,w,n,s,p");
		return filter.contains(state.prefValueName);
	}
	
	/**
	 * On only if the current hour falls in a window and the last event is absent, on another day,
	 * or outside that window. Example for news at hour 12: a last event at 9 the same day gives
	 * on, and one at 13 gives off. Only the first window containing the hour is checked.
	 */
	boolean isTimeStateOn(String stateName, Time currentTime)
	{
		boolean result = false;
		StateEntry state = stateMap.get(stateName);
		if(state == null || !state.isEnabled) return result;
		
		if(state.tLastEvent != null) {
			// The reset clears the time only in memory; the file keeps the old time until
			// updateTimeStates saves again.
			if(state.tLastEvent.monthDay != currentTime.monthDay) {			// Daily Reset - clear last event time
				if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_STATE, "State - DailyReset : " + stateName);
				state.tLastEvent = null;
			}
		}
		
		for(int i=0;i<state.timeRanges.length;i++) {
			TimeRange range = state.timeRanges[i];
			if(currentTime.hour >= range.startHour && currentTime.hour < range.endHour) { 
				if(state.tLastEvent == null
					|| state.tLastEvent.monthDay != currentTime.monthDay
					|| state.tLastEvent.hour < range.startHour
					|| state.tLastEvent.hour >= range.endHour) {
					result = true;
				}
				break;
			}
		}
		
		if(AppLogger.canLog && result) {
			AppLogger.writeLog(AppLogger.TAG_STATE, "State - OnState : " + stateName);
		}
		
		return result;
	}

	// Global State //////////////////////////////////////////
	String getGlobalStatePath(Context context)
	{
		return context.getFilesDir() + "/GlobalState.dat";	
	}
	
	/**
	 * Every key in the file comes back as a persistent flag, and temporary flags vanish because
	 * the map is cleared first.
	 */
	void loadGlobalStates(Context context)
	{
		globalStates.clear();
		Bundle bundle = FileUtils.readBundleFromFile(context.getClassLoader(), getGlobalStatePath(context));
		if(bundle == null) return;
		
		try {
			for(String key : bundle.keySet()) {
				globalStates.put(key, true);
				if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_STATE, "Initial Global State : " + key);
			}
		} catch(Throwable e) {}
	}

	/**
	 * Checks states in array order. If a state listed before the trigger is on, it returns FALSE;
	 * when the trigger is reached, it returns the trigger's own result; if no name matches
	 * triggerHash, it returns null. Example: a news trigger at hour 8 gives FALSE whenever fortune
	 * (5 to 24) has not fired today.
	 */
	public Boolean checkRealtimeState(int triggerHash) {
		Time realtimeCheckTime = AppEnvironment.getInstance().getCurrentHourTime();
		for(int i=0;i<states.length;i++) {
			StateEntry state = states[i];
			if(state.hashCode == triggerHash)
				return isTimeStateOn(state.name, realtimeCheckTime);
			else if(isTimeStateOn(state.name, realtimeCheckTime))
				return Boolean.FALSE;
		}
		return null;
	}
	
	/**
	 * True for both temporary and persistent flags.
	 */
	public boolean getGlobalState(String propName) {
		return globalStates.containsKey(propName);
	}
	
	public void init(Context context)
	{
		Bundle bundle = FileUtils.readBundleFromFile(context.getClassLoader(), getTimeStatePath(context));
		
		for(int i=0;i<states.length;i++) {
			StateEntry state = states[i];
			stateMap.put(state.name, state);
			// Enablement is set before saved times load; updateTimeStateEnable redoes it after the
			// setting changes.
			state.isEnabled = isInterestEnabled(context, state);
		}
		
		if(bundle != null) {
			try {
				for(int i=0;i<states.length;i++) {
					StateEntry state = states[i];
					// A stored 0 or a missing key leaves tLastEvent unchanged.
					long time = bundle.getLong(state.name, 0);
					if(time != 0) {
						state.tLastEvent = new Time();
						state.tLastEvent.set(time);
					}
				}
			} catch(Throwable e) {}
		}
		loadGlobalStates(context);
	}
	
	// reloads the saved global states, dropping the temporary ones
	public void removeAllTempState() {
		loadGlobalStates(AppEnvironment.getInstance().getContext());
	}
	
	/**
	 * Adding a key that is already temporary makes it persistent. The file is then rewritten with
	 * only the true-valued keys, so temporary flags are never saved.
	 */
	public void setGlobalPersistentState(String propName, boolean bAdd)
	{
		if(bAdd)
			globalStates.put(propName, true);
		else
			globalStates.remove(propName);

		Bundle bundle = new Bundle();
		for(Iterator<String> iter=globalStates.keySet().iterator();iter.hasNext();) {
			String key = iter.next();
			boolean bSave = globalStates.get(key);
			if(bSave)
				bundle.putBoolean(key, true);
		}
		
		Context context = AppEnvironment.getInstance().getContext();
		FileUtils.saveBundleToFile(bundle, getGlobalStatePath(context));
	}

	/**
	 * Adding stores false, which turns an existing persistent flag into a temporary one that the
	 * next persistent save leaves out. Removing changes only memory, so removeAllTempState reloads
	 * a removed persistent flag from the file.
	 */
	public void setGlobalState(String propName, boolean bAdd)
	{
		if(bAdd)
			globalStates.put(propName, false);
		else
			globalStates.remove(propName);
	}
	
	public void updateTimeStateEnable()
	{
		Context context = AppEnvironment.getInstance().getContext();
		for(int i=0;i<states.length;i++) {
			StateEntry state = states[i];
			state.isEnabled = isInterestEnabled(context, state);
		}
	}
	
	/**
	 * The parameter states hides the field, which is why the save loop uses this.states. Unknown
	 * names are ignored, and if none match nothing is written. All matched entries share the same
	 * Time object t.
	 */
	public void updateTimeStates(Context context, String[] states, Time t)
	{
		if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_STATE, "State - updateTimeStates");
		if(states == null) return;
		
		boolean tChanged = false;
		for(int i=0;i<states.length;i++) {
			StateEntry state = stateMap.get(states[i]);
			if(state != null) {
				tChanged = true;
				state.tLastEvent = t;
				
				if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_STATE, "State - Updated : " + state.name);
			}
		}
		
		if(!tChanged) return;
		
		Bundle bundle = new Bundle();
		for(int i=0;i<this.states.length;i++) {
			StateEntry state = this.states[i];
			if(state.tLastEvent != null)
				bundle.putLong(state.name, state.tLastEvent.toMillis(true));
		}
		
		FileUtils.saveBundleToFile(bundle, getTimeStatePath(context));
	}

}
