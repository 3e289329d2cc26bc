/*
 * Holds one named action of an object: its main frame sequence, optional keyed alternative frame
 * sequences, repeat settings and an animation type. It is built either from a JSON action object,
 * creating an ActionFrame per frame entry with the action's frameDuration as each frame's default,
 * or restored from a Parcel. JSON stores the type, repeat frame, animation type and default frame
 * as 1-based numbers, which the constructor converts to 0-based values; the parcel stores the
 * converted values. getSubActionFrames picks a frame sequence by key and falls back to the main
 * frames.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.JsonUtils;
import app.util.StringUtil;

public class ObjAction implements Parcelable {
	public static enum ActionType {
		Hidden, General;
	}
	public static enum PositionMode {
		ObjBase, ScreenBase, Random, ScreenEdge, Side, Near, Top, Bottom, Left, Right, Inner, Event, ScreenEdgePlus, SwipePoint, NearEdge;
	}
	
	public static enum AnimationType {
		None, Breathing;
	}
	int	actionId;
	ActionType	actionType;
	String  name;
	String	category;
	String data;
	int	repeatCount;
	int returnFrame;
	ActionFrame[] frames;
	/**
	 * Sub frame keys, in the order they are declared in the JSON.
	 */
	String[] mSubFrames;
	/**
	 * Maps each sub frame key to its frames; stays null when the action declares none.
	 */
	HashMap<String, ActionFrame[]> subFrames;
	long defaultFrameDuration;
	AnimationType animationType;
	int defaultFrameIndex;
	
	public static final Parcelable.Creator<ObjAction> CREATOR = new Parcelable.Creator<ObjAction>() {
		public ObjAction createFromParcel(Parcel in) {
			return new ObjAction(in);
		}

		public ObjAction[] newArray(int size) {
			return new ObjAction[size];
		}
	};
	
	public ObjAction(Parcel in) {
		readFromParcel(in);
	}
	
	public ObjAction(String keyPrefix, JSONObject jo) throws Throwable {
		actionId = jo.getInt("actionId");
	    try {
	    	// With no "type" key the default 1 maps to index 0, which is Hidden. A value of 2
	    	// gives General, and anything outside 1..2 falls back to Hidden.
	    	actionType = ActionType.values()[JsonUtils.getJsonInt(jo, "type", 1) - 1];
	    } catch (Throwable e) {
	    	actionType = ActionType.Hidden;
	    }
	    name = JsonUtils.getJsonString(jo, "name", "");
	    category = JsonUtils.getJsonString(jo, "category", "");
	    repeatCount = JsonUtils.getJsonInt(jo, "repeat", 0);
	    // For example, "repeatFrame": 3 gives returnFrame 2, and an omitted key gives 0.
	    returnFrame = JsonUtils.getJsonInt(jo, "repeatFrame", 1) - 1;
	    data = JsonUtils.getJsonString(jo, "actionData", null);
	    // This is 0 when absent. It is passed to each frame as the duration that frame uses when
	    // it has none of its own.
	    defaultFrameDuration = JsonUtils.getJsonLong(jo, "frameDuration", 0);
	    
	    // A missing "frames" array throws, so every action built from JSON has a main frame list,
	    // possibly empty.
	    JSONArray ja = jo.getJSONArray("frames");
	    int numFrame = ja.length();
	    frames = new ActionFrame[numFrame];
	    for(int i=0; i<numFrame; i++) {
	    	JSONObject joFrame = ja.getJSONObject(i);
	    	frames[i] = new ActionFrame(keyPrefix, joFrame, defaultFrameDuration);
	    }
	    
	    // Comma-separated sub frame keys, each with its own "frames_<key>" array
	    String sFrames = JsonUtils.getJsonString(jo, "subFrames");
	    if(!StringUtil.isEmpty(sFrames)) {
	    	// For example, "walk,run" yields keys "walk" and "run", read from "frames_walk" and
	    	// "frames_run". Keys are not trimmed, so "walk, run" would look up "frames_ run".
	    	mSubFrames = sFrames.split(",");
	    	subFrames = new HashMap<String, ActionFrame[]>();
	    	for(int i=0; i<mSubFrames.length; i++) {
	    		JSONArray sja = JsonUtils.getJsonArray(jo, "frames_" + mSubFrames[i]);
	    		numFrame = sja.length();
	    		ActionFrame[] subFrame = new ActionFrame[numFrame];
	    		for(int k=0; k<numFrame; k++) {
	    			JSONObject joFrame = sja.getJSONObject(k);
	    			subFrame[k] = new ActionFrame(keyPrefix, joFrame, defaultFrameDuration);
	    		}
	    		subFrames.put(mSubFrames[i], subFrame);
	    	}
	    }
	    
	    try {
	    	// The default of 1 gives None; 2 gives Breathing; anything else falls back to None.
	    	animationType = AnimationType.values()[JsonUtils.getJsonInt(jo, "animationType", 1) - 1];
	    } catch (Throwable e) {
	    	animationType = AnimationType.None;
	    }

	    // Stored 1-based in JSON; an omitted key gives index 0.
	    defaultFrameIndex = JsonUtils.getJsonInt(jo, "defaultFrame", 1) - 1;
	}

	/**
	 * Must read in writeToParcel's order, where name comes before actionId, unlike the JSON
	 * reading order.
	 */
	void readFromParcel(Parcel in) {
	    name = in.readString();
	    actionId = in.readInt();
	    try {
	    	actionType = ActionType.values()[in.readInt()];
	    } catch (Throwable e) {
	    	actionType = ActionType.Hidden;
	    }
	    category = in.readString();
	    repeatCount = in.readInt();
	    returnFrame = in.readInt();
	    data = in.readString();
	    
	    int numFrames = in.readInt(); 
	    // The array is sized from the written count before readTypedArray fills it, since that
	    // call expects an array of the original length.
	    frames = new ActionFrame[numFrames];
	    if(numFrames > 0)
	    	in.readTypedArray(frames, ActionFrame.CREATOR);

	    // i is declared here for the sub frame loop below.
	    int numSubFrames = in.readInt(), i;
	    if(numSubFrames > 0) {
	    	mSubFrames = new String[numSubFrames]; 
	    	in.readStringArray(mSubFrames);
	    }
	    
	    defaultFrameDuration = in.readLong();
	    try {
	    	animationType = AnimationType.values()[in.readInt()];
	    } catch (Throwable e) {
	    	animationType = AnimationType.None;
	    }
	    
	    // Each sub frame entry consists of its key, its frame count and the typed frame array.
	    int nSubActionCount = in.readInt();
	    if(nSubActionCount > 0) {
	    	subFrames = new HashMap<String, ActionFrame[]>();
	    	for(i=0; i<nSubActionCount; i++) {
	    		String key = in.readString();
	    		int frameCount = in.readInt();
	    		ActionFrame[] subFrame = new ActionFrame[frameCount];
	    		in.readTypedArray(subFrame, ActionFrame.CREATOR);
	    		subFrames.put(key, subFrame);
	    	}
	    }
	    
	    defaultFrameIndex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getActionData() {
		return data;
	}

	public int getActionId() {
		return actionId;
	}

	public float getActionSpeed() {
		// Parses the action data as a float, so "120" gives 120.0; null or non-numeric data gives
		// 50.
		try {
			return Float.valueOf(getActionData());
		} catch(Exception e) {
			return 50.0f;
		}
	}

	public ActionType getActionType() {
		return actionType;
	}

	public AnimationType getAnimationType() {
		return animationType;
	}

	public long getDefaultFrameDuration() {
		return defaultFrameDuration;
	}

	public int getDefaultFrameIndex() {
		return defaultFrameIndex;
	}

	public ActionFrame[] getFrames() {
		return frames;
	}

	public String getName() {
		return name;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public int getReturnFrame() {
		return returnFrame;
	}

	/**
	 * Returns the frames stored for the key, or the main frames when there are no sub frames or
	 * the key is unknown.
	 */
	public ActionFrame[] getSubActionFrames(String level) {
		ActionFrame[] subFrame;
		if(subFrames == null)
			subFrame = getFrames();
		else {
			subFrame = subFrames.get(level);
			if(subFrame == null)
				subFrame = frames;
		}
		return subFrame;
	}

	public String[] getSubFrames() {
		return mSubFrames;
	}
	
	public boolean hasSubFrames(String level) {
		if(subFrames == null)
			return false;
		return subFrames.containsKey(level);
	}

	/**
	 * Delegates matching against the category string to StringUtil.containsString, starting at
	 * index 0.
	 */
	public boolean isCategory(String check) {
	    return StringUtil.containsString(category, check, 0);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id : ").append(actionId).append(", name : ").append(name).append(", category : ").append(category)
		  .append(", repeat : ").append(repeatCount).append(", data : ").append(data);
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	    out.writeString(name);
	    out.writeInt(actionId);
	    out.writeInt(actionType.ordinal());
	    out.writeString(category);
	    out.writeInt(repeatCount);
	    out.writeInt(returnFrame);
	    out.writeString(data);
	    
	    // A null frame array or key array is written as a count of 0. It comes back as an empty
	    // frames array and a null key list respectively.
	    int numFrames = (frames == null) ? 0 : frames.length;
	    out.writeInt(numFrames);
	    if(numFrames > 0)
	    	out.writeTypedArray(frames, 0);
	    
	    int numSubFrames = (mSubFrames == null) ? 0 : mSubFrames.length;
	    out.writeInt(numSubFrames);
	    if(numSubFrames > 0)
	    	out.writeStringArray(mSubFrames);
	    out.writeLong(defaultFrameDuration);
	    out.writeInt(animationType.ordinal());
	    
	    // Writes the key, count and frames for each entry. Iteration order does not matter, since
	    // readFromParcel puts the entries back into a map by key.
	    int nSubActionCount = (subFrames == null) ? 0 : subFrames.size();
	    out.writeInt(nSubActionCount);
	    if(nSubActionCount > 0) {
	    	for(String key : subFrames.keySet()) {
	    		out.writeString(key);
	    		ActionFrame[] subFrame = subFrames.get(key); 
	    		out.writeInt(subFrame.length);
	    		out.writeTypedArray(subFrame, 0);
	    	}
	    }

	    out.writeInt(defaultFrameIndex);
	}
}
