/*
 * Loads a pet or item resource (its info, its actions and its scenarios) either by parsing
 * info.json and scenario.json from zip files or from Bundle cache files written after such a
 * parse. It also keeps a media zip open so frame images can be decoded on demand. Scenario lookup
 * first gathers candidates by event or by id. It then narrows them through time, package, mode,
 * event-param, state and pre-action filters, running each filter only when some candidate carries
 * that constraint, and picks one survivor at random. The load methods must succeed before any
 * lookup, because the actions and scenarios arrays start out null.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.BitmapCache;
import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.JsonUtils;

public class ObjResource {
	
	/**
	 * Chooses the info class in loadInfoFromZip: "pet" builds PetInfo and "item" builds ItemInfo.
	 * A "pet" resource must also have a myroom scenario when scenarios come from the cache.
	 */
	String resType;
	ObjInfo info;
	ObjAction[] actions;
	/**
	 * Rebuilt together with the actions array by each info loader. When two actions share an id,
	 * the later one wins in this map, but both stay in the array.
	 */
	HashMap<Integer, ObjAction> actionsById = new HashMap<>();
	/**
	 * Rebuilt together with scenarios by each scenario loader, keyed by scenario id, and used by
	 * getScenarioByIds and getScenarioById.
	 */
	HashMap<String, Scenario> scenariosById = new HashMap<>();
	Scenario[] scenarios;
	/**
	 * Holds the path of the zip that images come from. loadResourceFromZip sets it to an empty
	 * string, so its error messages end in "()".
	 */
	String mediaPath;
	/**
	 * Stays open after a successful load so that getBitmapForFrame can read images/ entries. It is
	 * closed and nulled only by release().
	 */
	ZipFile mediaZip;
	/**
	 * Reset to false and recomputed on every scenario load, whether from the zip or from the
	 * cache.
	 */
	boolean hasDoubleTap;
	
	/**
	 * Synchronized together with getLastError, so error text written during a load is read under
	 * the same lock.
	 */
	public synchronized void setLastError(String s) {
		lastError = s;
	}
	String lastError;
	
	public ObjResource(String resType) {
		this.resType = resType;
	}
	
	/**
	 * Any dot counts as an extension. For example "walk_01" becomes "walk_01.png", while
	 * "walk.jpg" is returned unchanged.
	 */
	String toImageFileName(String filename) {
		if (filename.contains("."))
			return filename;
		
		return filename + ".png";
	}
	
	/**
	 * Keeps the scenarios whose state applies to ctrl. If none match, it falls back to the ones
	 * marked as default-state. Example: A matches and B is default gives [A]; nothing matches and
	 * B is default gives [B]; no match and no default gives an empty list. The other filter
	 * methods follow the same three-way rule.
	 */
	ArrayList<Scenario> filterScenariosByState(ObjControl ctrl, ArrayList<Scenario> _scenarios) {
		int count = _scenarios.size();
		ArrayList<Scenario> result = new ArrayList<>();
		ArrayList<Scenario> defaultScenarios = new ArrayList<>();
		
		for (Scenario scenario : _scenarios) {
			if (scenario.canApplyState(ctrl)) {
				result.add(scenario);
				
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by State - action : " + scenario.toString());
			} else if (scenario.isDefaultState()) {
				defaultScenarios.add(scenario);
			}
		}
		if (result.size() == 0) {
			if (defaultScenarios.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Scenario");
				return result;
			}
				
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Scenario");
			return defaultScenarios;
		}
		return result;
	}
	
	/**
	 * The mode string is built by the caller from the control's move mode and its canMove flag. A
	 * non-matching scenario survives only through isDefaultApplyModes, and only when nothing
	 * matches.
	 */
	ArrayList<Scenario> filterScenariosByMode(String mode, ArrayList<Scenario> _scenarios) {
		int count = _scenarios.size();
		ArrayList<Scenario> result = new ArrayList<>();
		ArrayList<Scenario> defaultScenarios = new ArrayList<>();
		
		for (Scenario scenario : _scenarios) {
			if (scenario.canApplyMode(mode)) {
				result.add(scenario);
				
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by Mode " + mode + " - action : " + scenario.toString());
			} else if (scenario.isDefaultApplyModes()) {
				defaultScenarios.add(scenario);
			}
		}
		if (result.size() == 0) {
			if (defaultScenarios.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Scenario");
				return result;
			}
				
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Scenario");
			return defaultScenarios;
		}
		return result;
	}
	
	/**
	 * A null package name disables this filter and returns the very same list instance unchanged.
	 */
	ArrayList<Scenario> filterScenariosByPackage(String packageName, ArrayList<Scenario> _scenarios) {
		if (packageName == null)
			return _scenarios;
		
		// filter by package name
		int count = _scenarios.size();
		ArrayList<Scenario> result = new ArrayList<>();
		ArrayList<Scenario> defaultScenarios = new ArrayList<>();
		
		for (Scenario scenario : _scenarios) {
			if (scenario.canApplyPackage(packageName)) {
				result.add(scenario);
				
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by package " + packageName + " - " + scenario.toString());
			} else if (scenario.isDefaultPackages()) {
				defaultScenarios.add(scenario);
			}
		}
		if (result.size() == 0) {
			if (defaultScenarios.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Scenario");
				return result;
			}
				
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Scenario");
			return defaultScenarios;
		}
		return result;
	}
	
	/**
	 * Called only from getScenarioByEvent, and only when the event params are non-null.
	 */
	ArrayList<Scenario> filterScenariosByEventsParam(String[] eventsParams, ArrayList<Scenario> _scenarios) {
		ArrayList<Scenario> result = new ArrayList<>();
		ArrayList<Scenario> defaultScenarios = new ArrayList<>();
		
		for (Scenario scenario : _scenarios) {
			if (scenario.canApplyEventsParams(eventsParams)) {
				result.add(scenario);
				
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by eventsParam - " + scenario.toString());
			} else if (scenario.isDefaultEventsParam()) {
				defaultScenarios.add(scenario);
			}
		}
		if (result.size() == 0) {
			if (defaultScenarios.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Scenario");
				return result;
			}
				
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Scenario");
			return defaultScenarios;
		}
		return result;
	}
	
	/**
	 * With no current action id, nothing can be compared, so the input list is returned as is.
	 */
	ArrayList<Scenario> filterScenariosByPreActions(String curActionId, ArrayList<Scenario> _scenarios) {
		if (curActionId == null)
			return _scenarios;
		
		int count = _scenarios.size();
		ArrayList<Scenario> result = new ArrayList<>();
		ArrayList<Scenario> defaultScenarios = new ArrayList<>();
		
		for (Scenario scenario : _scenarios) {
			if (scenario.canApplyPreActions(curActionId)) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by pre-action Id : " + curActionId + " - " + scenario.toString());
				result.add(scenario);
			} else if (scenario.isDefaultPreActions()) {
				defaultScenarios.add(scenario);
			}
		}
		if (result.size() == 0) {
			if (defaultScenarios.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Scenario");
				return result;
			}
				
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Scenario");
			return defaultScenarios;
		}
		return result;
	}
	
	/**
	 * ts is the current time range string supplied by AppEnvironment. Scenarios without a matching
	 * range survive only as defaults.
	 */
	ArrayList<Scenario> filterScenariosByTime(String ts, ArrayList<Scenario> _scenarios) {
		ArrayList<Scenario> result = new ArrayList<>(20);
		ArrayList<Scenario> defaultScenarios = new ArrayList<>();
		
		for (Scenario scenario : _scenarios) {
			if (scenario.canApplyTime(ts)) {
				result.add(scenario);
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by time " + ts + " - " + scenario.toString());
			} else if (scenario.isDefaultApplyTime()) {
				defaultScenarios.add(scenario);
			}
		}
		
		if (result.size() == 0) {
			if (defaultScenarios.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Scenario");
				return result;
			}
				
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Scenario");
			return defaultScenarios;
		}
		return result;
	}
	
	/**
	 * Throws if info.json is missing or cannot be parsed. Info must be built before the actions,
	 * because each ObjAction is constructed with the object id taken from info.
	 */
	void loadInfoFromZip(ZipFile zf) throws Throwable {
		JSONObject action = null;
		JSONArray ja;
		String name;
		
		JSONObject jo = JsonUtils.parseJSONStringFromZipFile(zf, "info.json");
		if (jo == null)
			throw new Exception("Invalid Info Zip File!!");

		try {
			if ("pet".equals(resType))
				info = new PetInfo(jo);
			else if ("item".equals(resType))
				info = new ItemInfo(jo);

			ja = JsonUtils.getJsonArray(jo, "actions");
			int c = ja.length();
			
			// The map is cleared and the array replaced before parsing, so ids left over from an
			// earlier load cannot mix with the new actions.
			actionsById.clear();
			actions = new ObjAction[c];
			for (int i = 0; i < c; i++) {
				action = ja.getJSONObject(i);
				ObjAction ac = new ObjAction(info.getObjId(), action);
				
				actions[i] = ac;
				actionsById.put(ac.getActionId(), ac);
			}
		} catch (JSONException e) {
			if (info == null)
				throw new Exception("Parse Info Error - PetInfo");
			
			if (action == null)
				throw e;
			
			name = JsonUtils.getJsonString(action, "name");
			throw new Exception(String.format("Parse Info Error - name : %s, error : %s", name, e.getMessage()));
		}
	}
	
	/**
	 * Checks the entry with getEntry before parsing, so a zip without scenario.json fails with the
	 * same message as an unparsable one.
	 */
	void loadScenariosFromZip(ZipFile zf) throws Throwable {
		Scenario scenario = null;
		JSONObject scenarioJson = null;
		JSONArray ja;
		String sid;
		
		
		JSONObject jo = null;
		if (null != zf.getEntry("scenario.json"))
			jo = JsonUtils.parseJSONStringFromZipFile(zf, "scenario.json");
		
		if (jo == null)
			throw new Exception("Invalid Scenario Zip File!!");
		
		hasDoubleTap = false;
		try {
			ja = jo.getJSONArray("scenarios");
			int c = ja.length();

			scenarios = new Scenario[c];
			scenariosById.clear();
			for (int i = 0; i < c; i++) {
				scenarioJson = ja.getJSONObject(i);
				scenario = new Scenario(scenarioJson);
				scenarios[i] = scenario;
				scenariosById.put(scenario.getScenarioId(), scenario);
				
				// Sets the flag once when any scenario reacts to the doubleTap event;
				// hasDoubleTapScenario reports it.
				if (!hasDoubleTap && scenario.canApplyEvent("doubleTap"))
					hasDoubleTap = true;
			}
		} catch (JSONException e) {
			// scenarioJson holds the last object fetched, so the sid in the message is that of the
			// scenario whose parse failed.
			if (scenarioJson == null)
				throw new Exception("Parse Scenario Error - No Valid Scenario Info");
			
			sid = JsonUtils.getJsonString(scenarioJson, "sid");
			throw new Exception(String.format("Parse Scenario Error - sid : %s, error : %s", sid, e.getMessage()));
		}
	}
	
	public ZipFile getMediaZipFile() { 
		return mediaZip;
	}
	
	public ObjInfo getObjInfo() {
		return info;
	}

	/**
	 * Returns a new array on every call, holding the matching actions in declaration order, or an
	 * empty array when none match.
	 */
	public ObjAction[] getActionsByType(ObjAction.ActionType type) {
		ObjAction[] ret;
		ArrayList<ObjAction> selected = new ArrayList<>();
		
		for (ObjAction action : actions) {
			if (action.getActionType() == type)
				selected.add(action);
		}
		ret = selected.toArray(new ObjAction[0]);
		return ret;
	}
	
	/**
	 * Appends to the caller's list without clearing it, so the returned array also contains
	 * whatever the list already held.
	 */
	public ObjAction[] getActionsByType(ObjAction.ActionType type, ArrayList<ObjAction> resultList) {
		for (ObjAction action : actions) {
			if (action.getActionType() == type)
				resultList.add(action);
		}
		return resultList.toArray(new ObjAction[0]);
	}
	
	public ObjAction[] getObjActions() {
		return actions;
	}
	
	public Bitmap getBitmapForFrame(ActionFrame frame) {
		Bitmap b = null;
		boolean hasExtrafile = false && (frame.getFilename().indexOf('.') < 0);
		if (!hasExtrafile)
			b = BitmapCache.getInstance().getCache(frame.getResKey());
		
		if (b == null) {
			String image = "images/" + toImageFileName(frame.getFilename());
			try {
				b = BitmapUtils.createBitmapFromZipFile(mediaZip, image);
			} catch (Throwable e) {
				// try again
				BitmapCache.getInstance().clearCache();
				try {
					b = BitmapUtils.createBitmapFromZipFile(mediaZip, image);
				} catch (Throwable e1) {
				}
			}
			// Only successful decodes are cached, so a failed frame is attempted again on its next
			// request.
			if (b != null)
				BitmapCache.getInstance().addCache(frame.getResKey(), b);
			
			if (!hasExtrafile)
				return b;
		}
		return b;
	}
	
	/**
	 * Returns a cached bitmap's size directly. Otherwise it asks BitmapUtils for the size from the
	 * zip entry, and the boolean reports whether retSize was filled.
	 */
	public boolean getBitmapSizeForFrame(ActionFrame frame, Point retSize) {
		boolean ret = false;
		
		Bitmap b = BitmapCache.getInstance().getCache(frame.getResKey());
		if (b != null) {
			retSize.set(b.getWidth(), b.getHeight());
			ret = true;
		} else {
			String image = "images/" + toImageFileName(frame.getFilename());
			ret = BitmapUtils.createBitmapSizeFromZipFile(mediaZip, image, retSize);
		}
		
		return ret;
	}

	public synchronized String getLastError() {
		return lastError;
	}

	public String getResType() {
		return resType;
	}
	
	/**
	 * Returns every scenario that reacts to the event id, in declaration order, as an array that
	 * may be empty.
	 */
	public Scenario[] searchScenario(String id) {
		ArrayList<Scenario> found = new ArrayList<>();
		
		for (Scenario scenario : scenarios) {
			if (scenario.canApplyEvent(id))
				found.add(scenario);
		}
		return found.toArray(new Scenario[0]);
	}
	
	/**
	 * With excludeEventParam set, scenarios for which isDefaultEventsParam is true are skipped.
	 * The cache loader calls this with false to check that the required events exist.
	 */
	public ArrayList<Scenario> getScenariosByEvents(String id, boolean excludeEventParam) {
		ArrayList<Scenario> found = new ArrayList<>();
		
		for (Scenario scenario : scenarios) {
			if (scenario.canApplyEvent(id)) {
				if (excludeEventParam && scenario.isDefaultEventsParam())
					continue;
				found.add(scenario);
			}
		}
		
		return found;
	}
	
	/**
	 * Stops at the first scenario that reacts to the event.
	 */
	public boolean hasScenario(String id) {
		boolean found = false;
		for (Scenario scenario : scenarios) {
			if (scenario.canApplyEvent(id)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Picks uniformly at random among all actions in the category, or returns null when none
	 * belong to it.
	 */
	public ObjAction getObjActionByCategory(String category) {
		ArrayList<ObjAction> found = new ArrayList<>();

		for (ObjAction action : actions) {
			if (action.isCategory(category))
				found.add(action);
		}
		
		int c = found.size();
		if (c == 0)
			return null;
		
		return found.get(AppUtils.getRandomInt(c));
	}
	
	public ObjAction getObjActionById(int actionId) {
		return actionsById.get(actionId);
	}
	
	public Scenario getScenarioById(String sid) {
		return scenariosById.get(sid);
	}
	
	/**
	 * Resolves ids through the map and skips unknown ones. A repeated id is added again, which
	 * weights the random pick: ["a","a","b"] with no filtering chooses a two times in three. An
	 * empty ids array, or one where no id resolves, returns null.
	 */
	public Scenario getScenarioByIds(String curActionId, String[] ids, ObjControl ctrl) {
		if (ids.length == 0)
			return null;
		
		ArrayList<Scenario> found = new ArrayList<>();
		Scenario sc = null;
		boolean hasTimeConstraint = false;
		boolean hasPackageConstraint = false;
		boolean hasModeConstraint = false;
		boolean hasStateConstriant = false;
		boolean hasPreActionsConstraint = false;
		
		for (String id : ids) {
			// A repeat of the id just resolved reuses sc without another map lookup. Its
			// constraint flags were already recorded the first time.
			if (sc != null && id.equals(sc.getScenarioId())) {
				found.add(sc);
				continue;
			}
			
			sc = scenariosById.get(id);
			if (sc == null)
				continue;
			
			found.add(sc);
			if (!hasTimeConstraint && sc.hasTimeConstraints())
				hasTimeConstraint = true;
			
			if (!hasPackageConstraint && sc.hasPackageConstraints())
				hasPackageConstraint = true;
			
			if (!hasModeConstraint && sc.hasModeConstraints())
				hasModeConstraint = true;
			
			if (!hasPreActionsConstraint && sc.hasPreActionsConstraints())
				hasPreActionsConstraint = true;
			
			if (!hasStateConstriant && sc.hasStateConstraints())
				hasStateConstriant = true;
		}
		if (found.size() == 0)
			return null;
		
		// Filters run in the order time, package, mode, state, pre-action, each narrowing the
		// output of the previous one. Because each filter can fall back to defaults, a scenario
		// may survive without strictly matching every constraint.
		if (hasTimeConstraint) {
			String ts = AppEnvironment.getInstance().getCurrentTimeRange();
			found = filterScenariosByTime(ts, found);
		}
		
		if (hasPackageConstraint) {
			String packageName = PetService.getCurrentPackagename();
			found = filterScenariosByPackage(packageName, found);
		}
		
		if (hasModeConstraint) {
			String mode = AppUtils.getModeString(ctrl.getPetMoveMode(), ctrl.canMove);
			found = filterScenariosByMode(mode, found);
		}
		
		if (hasStateConstriant) {
			found = filterScenariosByState(ctrl, found);
		}
		
		if (hasPreActionsConstraint) {
			found = filterScenariosByPreActions(curActionId, found);
		}
		
		int c = found.size();
		if (c == 0)
			return null;
		
		return found.get(AppUtils.getRandomInt(c));
	}

	/**
	 * Collects every scenario that reacts to the event and records which kinds of constraint any
	 * of them declares. It then narrows the list as getScenarioByIds does, adding the event-param
	 * filter, and picks one at random. It returns null when the event has no scenarios or when the
	 * filters leave none.
	 */
	public Scenario getScenarioByEvent(String curActionId, String event, String[] eventParams, ObjControl ctrl) {
		ArrayList<Scenario> found = new ArrayList<>();
		boolean hasTimeConstraint = false;
		boolean hasPackageConstraint = false;
		boolean hasModeConstraint = false;
		boolean hasEventParamConstraint = false;
		boolean hasStateConstriant = false;
		boolean hasPreActionsConstraint = false;
		
		for (Scenario scenario : scenarios) {
			if (scenario.canApplyEvent(event)) {
				found.add(scenario);
	
				if (!hasTimeConstraint && scenario.hasTimeConstraints())
					hasTimeConstraint = true;
				
				if (!hasPackageConstraint && scenario.hasPackageConstraints())
					hasPackageConstraint = true;
				
				if (!hasModeConstraint && scenario.hasModeConstraints())
					hasModeConstraint = true;
				
				if (!hasPreActionsConstraint && scenario.hasPreActionsConstraints())
					hasPreActionsConstraint = true;
				
				if (!hasEventParamConstraint && scenario.hasEventsParamConstraints())
					hasEventParamConstraint = true;

				if (!hasStateConstriant && scenario.hasStateConstraints())
					hasStateConstriant = true;
			}
		}
		
		if (found.size() == 0)
			return null;
		
		
		if (hasTimeConstraint) {
			String ts = AppEnvironment.getInstance().getCurrentTimeRange();
			found = filterScenariosByTime(ts, found);
		}
		
		if (hasPackageConstraint) {
			String packageName = PetService.getCurrentPackagename();
			found = filterScenariosByPackage(packageName, found);
		}
		
		if (hasModeConstraint) {
			String mode = AppUtils.getModeString(ctrl.getPetMoveMode(), ctrl.canMove);
			found = filterScenariosByMode(mode, found);
		}
		
		// Null eventParams skips this filter even when some scenario declares an event-param
		// constraint.
		if (hasEventParamConstraint && eventParams != null) {
			found = filterScenariosByEventsParam(eventParams, found);
		}
		
		if (hasStateConstriant) {
			found = filterScenariosByState(ctrl, found);
		}
		
		if (hasPreActionsConstraint) {
			found = filterScenariosByPreActions(curActionId, found);
		}
		
		int c = found.size();
		if (c == 0)
			return null;
		
		return found.get(AppUtils.getRandomInt(c));
	}
	
	/**
	 * The Parcel is recycled whether or not reading succeeded. A null bundle from a read failure
	 * makes this return false, so the caller falls back to parsing the zip.
	 */
	boolean loadInfoFromCacheBytes(byte[] data, String fileName) {
		Bundle bundle = null;
		Parcel p = Parcel.obtain();
		try {
			bundle = FileUtils.readBundleFromMemory(getClass().getClassLoader(), p, data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (p != null)
			p.recycle();
		
		if (bundle == null)
			return false;
		
		try {
			int version = bundle.getInt("ve");
			// Accepts only version 10, the value saveInfoToCache writes under "ve".
			if (version != 10) {
				AppLogger.writeLog(AppLogger.TAG_RES, "loadInfoFromCacheFile : Invalid Version " + fileName);
				return false;
			}
			
			info = bundle.getParcelable("oi");
			
			// The map is cleared before the count check. A cache that fails later therefore leaves
			// a partly rebuilt state, which the zip parse that follows in the callers replaces.
			actionsById.clear();
			int count = bundle.getInt("oa_c");
			// A zero action count counts as an invalid cache. A cache written while actions was
			// null therefore always triggers a reparse.
			if (count == 0)
				return false;
			
			actions = new ObjAction[count];
			for (int i = 0; i < count; i++) {
				ObjAction action =  bundle.getParcelable("oa_" + i);
				if (action == null)
					return false;
				
				actions[i] = action;
				actionsById.put(action.getActionId(), action);
			}
			
			AppLogger.writeLog(AppLogger.TAG_RES, "loadInfoFromCacheFile : Succeeded " + fileName);
			return true;
		} catch (Throwable e) {
			AppLogger.writeLog(AppLogger.TAG_RES, "loadInfoFromCacheFile : Failed " + fileName);
			return false;
		}
	}
	
	/**
	 * A missing or unreadable cache file returns false without touching the current state.
	 */
	boolean loadInfoFromCacheFile(String fileName) {
		byte[] data = FileUtils.readFromFile(fileName);
		if (data == null)
			return false;
		
		return loadInfoFromCacheBytes(data, fileName);
	}
	
	/**
	 * Writes the version under "ve", the info under "oi", the action count under "oa_c" and each
	 * action under "oa_<i>". These are exactly the keys loadInfoFromCacheBytes reads back.
	 */
	void saveInfoToCache(String fileName) {
		Bundle bundle = new Bundle();
		
		bundle.putInt("ve", 10);
		bundle.putParcelable("oi", info);
		
		int count = actions == null ? 0 : actions.length;
		bundle.putInt("oa_c", count);
		for (int i = 0; i < count; i++) {
			ObjAction action = actions[i];
			bundle.putParcelable("oa_" + i, action);
		}
		
		FileUtils.saveBundleToFile(bundle, fileName);
		
		return;
	}
	
	/**
	 * Mirrors loadInfoFromCacheBytes for scenarios under the keys "sc_c" and "sc_<i>". Any
	 * exception inside the try, including the required-event checks below, makes it return false.
	 */
	boolean loadScenarioFromCacheBytes(byte[]data, String fileName) {
		Bundle bundle = null;
		Parcel p = Parcel.obtain();
		try {
			bundle = FileUtils.readBundleFromMemory(getClass().getClassLoader(), p, data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (p != null)
			p.recycle();
		
		if (bundle == null)
			return false;
		
		try {
			int version = bundle.getInt("ve");
			if (version != 10) {
				AppLogger.writeLog(AppLogger.TAG_RES, "loadScenarioFromCacheFile : Invalid Version " + fileName);
				return false;
			}
			int count = bundle.getInt("sc_c");
			if (count == 0)
				return false;
			
			scenariosById.clear();
			hasDoubleTap = false;
			scenarios = new Scenario[count];
			for (int i = 0; i < count; i++) {
				Scenario scenario =  bundle.getParcelable("sc_" + i);
				if (scenario == null)
					return false;
				
				scenarios[i] = scenario;
				scenariosById.put(scenario.getScenarioId(), scenario);
				if (!hasDoubleTap && scenario.canApplyEvent("doubleTap"))
					hasDoubleTap = true;
			}
			
			/**
			 * 필수 이벤트 확인!!
			 */
			// 무조건 start 이벤트는 있어야 한다.
			if (getScenariosByEvents("start", false).size() == 0)
				throw new Exception("No Start Scenario");

			if ("pet".equals(resType)) {
				// pet 은 myroom scenario가 있어야 한다.
				if (getScenariosByEvents("myroom", false).size() == 0)
					throw new Exception("No Myroom Scenario");
			}
			
			AppLogger.writeLog(AppLogger.TAG_RES, "loadScenarioFromCacheFile : Succeeded " + fileName);
			return true;
		} catch (Throwable e) {
			AppLogger.writeLog(AppLogger.TAG_RES, "loadScenarioFromCacheFile : Failed " + fileName);
			return false;
		}
	}
	
	/**
	 * Returns false when the file cannot be read, which callers treat as a cache miss.
	 */
	boolean loadScenarioFromCacheFile(String fileName) {
		byte[] data = FileUtils.readFromFile(fileName);
		if (data == null)
			return false;
		
		return loadScenarioFromCacheBytes(data, fileName);
	}
	
	/**
	 * Uses the same version key and value as the info cache. A null scenarios array is saved with
	 * a count of zero, which the loader rejects.
	 */
	void saveScenarioToCache(String fileName) {
		Bundle bundle = new Bundle();
		
		bundle.putInt("ve", 10);
		
		int count = scenarios == null ? 0 : scenarios.length;
		bundle.putInt("sc_c", count);
		for (int i = 0; i < count; i++) {
			Scenario action = scenarios[i];
			bundle.putParcelable("sc_" + i, action);
		}
		
		FileUtils.saveBundleToFile(bundle, fileName);
		
		return;
	}

	/**
	 * The single zip must hold both info.json and scenario.json. On success that same zip is kept
	 * as mediaZip and stays open until release(). error records which stage failed, for
	 * setLastError.
	 */
	public boolean loadResourceFromZip(ZipFile zf) {
		boolean ret = true;
		String error = null;
		mediaPath = "";
		
		try {
			try {
				loadInfoFromZip(zf);
			} catch (Throwable e) {
				error = String.format("Parse Info Error : %s(%s)", e.toString(), mediaPath);
				throw e;
			}
			
			try {
				loadScenariosFromZip(zf);
			} catch (Throwable e) {
				error = String.format("Parse Scenario Error : %s(%s)", e.toString(), mediaPath);
				throw e;
			}
			
			// 이미지는 zip 에서 직접 load 한다.
			mediaZip = zf;
		} catch (Throwable e) {
			e.printStackTrace();

			release();
			setLastError(error);
			ret = false;
		}
		
		// A load that finishes without setting info still fails here, with "Invalid Info File!!".
		if (ret) {
			if (getObjInfo() == null) {
				setLastError("Invalid Info File!!");
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Info and scenarios come from separate zips, each first tried from "<path>.cache". On a miss
	 * the zip is parsed, closed and the cache rewritten. fastCheckOnly skips reading the cache, so
	 * the zip is always parsed and the cache refreshed, and the media zip is not opened. A null
	 * path skips its step.
	 */
	public boolean loadResource(String infoPath, String scenarioPath, String path, boolean fastCheckOnly) {
		boolean ret = true;
		ZipFile zf;
		long lastTime = System.currentTimeMillis();
		long elapsed;
		String error = null;
		
		mediaPath = path;
		
		try {
			if (infoPath != null) {
				if (AppLogger.canLog)				
					AppLogger.writeLog(AppLogger.TAG_RES, "Load Info Resource : " + infoPath);
				
				if (!FileUtils.fileExists(infoPath)) {
					error = "No Info File : " + infoPath;
					throw new Exception(error);
				}
		
				// Short-circuit evaluation means that with fastCheckOnly set the cache file is
				// never read.
				if (fastCheckOnly || !loadInfoFromCacheFile(infoPath + ".cache")) {
					if (!fastCheckOnly) {
						elapsed = System.currentTimeMillis() - lastTime;
						lastTime += elapsed;
						if (AppLogger.canLog)
							AppLogger.writeLog(AppLogger.TAG_RES, "Check Info Cache Time : " + elapsed + "ms");
					}
					
					error = "Load Info Zip Error : " + infoPath;
					zf = new ZipFile(infoPath);
					try {
						loadInfoFromZip(zf);
					} catch (Throwable e) {
						error = String.format("Parse Info Error : %s(%s)", e.toString(), infoPath);
						// Closes the zip before rethrowing, because the outer catch only releases
						// mediaZip.
						FileUtils.safeCloseZipFile(zf);
						throw e;
					}

					elapsed = System.currentTimeMillis() - lastTime;
					lastTime += elapsed;
					
					// The info is fully held in memory at this point, so the info zip is not
					// needed any longer.
					zf.close();
					
					// error is set before each risky step, so the outer catch reports the stage
					// that actually failed.
					error = "Save Info Cache Error : " + infoPath;
					saveInfoToCache(infoPath + ".cache");
					
					if (AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_RES, "Action Loaded : " + elapsed + "ms");
					
				}
			} else {
				if (AppLogger.canLog)				
					AppLogger.writeLog(AppLogger.TAG_RES, "Skip Load Info Resource : " + infoPath);
			}
			
			if (scenarioPath != null) {
				if (AppLogger.canLog)				
					AppLogger.writeLog(AppLogger.TAG_RES, "Load Scenario Resource : " + scenarioPath);
				
				if (!FileUtils.fileExists(scenarioPath)) {
					error = "No Scenario File : " + scenarioPath;
					throw new Exception(error);
				}
		
				if (fastCheckOnly || !loadScenarioFromCacheFile(scenarioPath + ".cache")) {
					if (!fastCheckOnly) {
						elapsed = System.currentTimeMillis() - lastTime;
						lastTime += elapsed;
						if (AppLogger.canLog)
							AppLogger.writeLog(AppLogger.TAG_RES, "Check Scenario Cache Time : " + elapsed + "ms");
					}
					error = "Load Scenario Zip Error : " + scenarioPath;
					zf = new ZipFile(scenarioPath);
					try {
						loadScenariosFromZip(zf);
					} catch (Throwable e) {
						error = String.format("Parse Scenario Error : %s(%s)", e.toString(), scenarioPath);
						FileUtils.safeCloseZipFile(zf);
						throw e;
					}

					elapsed = System.currentTimeMillis() - lastTime;
					lastTime += elapsed;
					
					zf.close();
					
					error = "Save Scenario Cache Error : " + scenarioPath;
					saveScenarioToCache(scenarioPath + ".cache");
					
					if (AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_RES, "Scenario Loaded : " + elapsed + "ms");
					
				}
			} else {
				if (AppLogger.canLog)				
					AppLogger.writeLog(AppLogger.TAG_RES, "Skip Load Info Resource : " + scenarioPath);
			}
			
			// The media zip is opened last and kept open for frame decoding. fastCheckOnly leaves
			// it unopened.
			if (!fastCheckOnly && path != null) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_RES, "Load Media Resource : " + infoPath);
				
				mediaZip = new ZipFile(mediaPath);
				
				// 이미지는 zip 에서 직접 load 한다.
				
				
				elapsed = System.currentTimeMillis() - lastTime;
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_RES, "Resource Files Opened : " + elapsed + "ms");
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
			
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_RES, "Resource Load Failed!! : " + ObjResourceManager.getInstance().getLastError());

			// Closes any media zip opened before the failure and stores the stage-specific error
			// text.
			release();
			setLastError(error);
			ret = false;
		}
		
		if (ret) {
			if (getObjInfo() == null) {
				setLastError("Invalid Info File!!");
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Nulls mediaZip after closing it, so this object no longer hands out a closed zip through
	 * getMediaZipFile.
	 */
	public void release() {
		FileUtils.safeCloseZipFile(mediaZip);
		
		// release 할 때 image cache를 clear 하지 않는다.
		
		mediaZip = null;
	}

	/**
	 * A single zip holds info, scenarios and images, with caches at "<path>_i.cache" and
	 * "<path>_s.cache". The zip is opened first as mediaZip and is used for parsing as well as for
	 * later image reads, so it is never closed here on success.
	 */
	public boolean loadSingleResource(String path, boolean fastCheckOnly) {
		boolean ret = true;
		long lastTime = System.currentTimeMillis();
		long elapsed;
		String error = null;
		
		mediaPath = path;
		
		String infoCachePath = path + "_i.cache";
		String scenarioCachePath = path + "_s.cache";
		
		try {
			error = "Load Info Zip Error : " + path;
			mediaZip = new ZipFile(path);
			
			// As in loadResource, fastCheckOnly bypasses the cache and forces a parse of the zip,
			// followed by a rewrite of the cache.
			if (fastCheckOnly || !loadInfoFromCacheFile(infoCachePath)) {
				if (!fastCheckOnly) {
					elapsed = System.currentTimeMillis() - lastTime;
					lastTime += elapsed;
					if (AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_RES, "Check Info Cache Time : " + elapsed + "ms");
				}
				
				try {
					loadInfoFromZip(mediaZip);
				} catch (Throwable e) {
					error = String.format("Parse Info Error : %s(%s)", e.toString(), path);
					throw e;
				}
	
				elapsed = System.currentTimeMillis() - lastTime;
				lastTime += elapsed;
				
				error = "Save Info Cache Error : " + path;
				saveInfoToCache(infoCachePath);
				
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_RES, "Action Loaded : " + elapsed + "ms");
				
			}
	
			if (fastCheckOnly || !loadScenarioFromCacheFile(scenarioCachePath)) {
				if (!fastCheckOnly) {
					elapsed = System.currentTimeMillis() - lastTime;
					lastTime += elapsed;
					if (AppLogger.canLog)
						AppLogger.writeLog(AppLogger.TAG_RES, "Check Scenario Cache Time : " + elapsed + "ms");
				}
				
				try {
					loadScenariosFromZip(mediaZip);
				} catch (Throwable e) {
					error = String.format("Parse Scenario Error : %s(%s)", e.toString(), path);
				}

				elapsed = System.currentTimeMillis() - lastTime;
				
				error = "Save Scenario Cache Error : " + path;
				saveScenarioToCache(scenarioCachePath);
				
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_RES, "Scenario Loaded : " + elapsed + "ms");
				
			}
		
		} catch (Throwable e) {
			e.printStackTrace();
			
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_RES, "Resource Load Failed!! : " + ObjResourceManager.getInstance().getLastError());

			// release() closes the mediaZip opened at the start of this method.
			release();
			setLastError(error);
			ret = false;
		}
		
		if (ret) {
			if (getObjInfo() == null) {
				setLastError("Invalid Info File!!");
				ret = false;
			}
		}
		
		return ret;
		
	}

	/**
	 * Reflects the most recent scenario load and is false until one has run.
	 */
	public boolean hasDoubleTapScenario() {
		return hasDoubleTap;
	}
}
