/*
 * Describes one step a pet performs in scenario mode: the actions or action category to run, how
 * and where to move, how long, which balloons to show, scale, sound, state action, UI command and
 * facing direction. It is built from JSON, and input with neither action ids nor a category is
 * rejected. It travels as a Parcelable whose layout starts with a version tag, so older parcels
 * without one can still be read. getDuration draws a random length when a range is set.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppLogger;
import app.util.JsonUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Scenario mode 에서 Pet 의 행동 
public class ScenarioAction implements Parcelable {
	/**
	 * The comma-separated actionId (or actionNo) split into ids; empty when absent.
	 */
	String[] actionIds;			// ObjAction id
	String category;			// action category
	ObjAction.PositionMode posMode;	// 이동 방식
	Point position;				// 이동할 위치 (posMode 에 따라 달라짐)
	String targetType;			// 목표물 종류
	long duration;				// Action 유지시간
	PetBalloon[] balloons;		// pet 이 표시할 말풍선들
	float scaleX = 1.0f;		// 적용할 scale 값 (1.0 이 normal)
	float scaleY = 1.0f;
	String sound;				// 재생할 사운드
	long soundDelay;			// 사운드 재생 delay
	String stateAction;			// state action
	/**
	 * Either "min" or "min-max", for example "1000-3000".
	 */
	String durationRange;		// duration 범위(min-max 형태)
	String uiCmd;				// UI 명령어
	String direction;			// 보고있는 방향

	
	public ScenarioAction(JSONObject json) throws JSONException {
		// action id, category 둘중 하나가 있어야 한다
		String actionId = JsonUtils.getJsonString(json, "actionId");
		if (actionId == null) {
			actionId = JsonUtils.getJsonString(json, "actionNo");
		}
		this.actionIds = StringUtil.isEmpty(actionId) ? new String[0] : actionId.split(",");
		this.category = JsonUtils.getJsonString(json, "category");
		if (actionIds.length == 0 && StringUtil.isEmpty(category)) throw new JSONException("Invalid JSON Format!!");
		
		try {
			// JSON posMode is 1-based, so 1 maps to the first PositionMode; the default maps to
			// Random, and an out-of-range value throws and falls back to Random.
			posMode = ObjAction.PositionMode.values()[JsonUtils.getJsonInt(json, "posMode", ObjAction.PositionMode.Random.ordinal() + 1)-1];
		} catch (Throwable e) {
			posMode = ObjAction.PositionMode.Random;
		}
		position = JsonUtils.getJsonPoint(json, "pos", null);
		// Object- and screen-based modes need a pos to move to, so a missing pos fails the parse.
		if (posMode == ObjAction.PositionMode.ObjBase || posMode == ObjAction.PositionMode.ScreenBase) {
			if (position == null) throw new JSONException("Invalid JSON Format!!");
		}
		targetType = JsonUtils.getJsonString(json, "targetType");
		duration = JsonUtils.getJsonLong(json, "duration", 0);
		JSONArray balloonsArray = JsonUtils.getJsonArray(json, "balloons");
		int nBalloons = (balloonsArray != null) ? balloonsArray.length() : 0;
		if (nBalloons > 0) {
			balloons = new PetBalloon[nBalloons];
			for(int i=0; i<balloonsArray.length(); i++) {
				JSONObject balloonJson = JsonUtils.getJsonObject(balloonsArray, i);
				balloons[i] = new PetBalloon(balloonJson);
			}
		}
		this.scaleX = JsonUtils.getJsonFloat(json, "scaleX", 1.0f);
		this.scaleY = JsonUtils.getJsonFloat(json, "scaleY", 1.0f);
		validateScale();
			
		sound = JsonUtils.getJsonString(json, "sound", null);
		soundDelay = JsonUtils.getJsonLong(json, "soundDelay", 0);
		
		stateAction = JsonUtils.getJsonString(json, "stateAction");
		// Empty strings become null, so later null checks mean 'not set'.
		if (stateAction != null && stateAction.length()==0) stateAction = null;
		durationRange = JsonUtils.getJsonString(json, "durationRange", null);
		if (durationRange != null && durationRange.length() == 0) durationRange = null;
		uiCmd  = JsonUtils.getJsonString(json, "uiCmd", null);
		
		direction = JsonUtils.getJsonString(json, "direction", null);
		if (direction != null && direction.length()==0) direction = null;
	}
	
	/**
	 * Scale outside 0..10 on either axis throws ArithmeticException from the division, so
	 * construction or unparceling fails after logging.
	 */
	void validateScale(){
		if (scaleX < 0 || scaleX > 10 || scaleY < 0 || scaleY > 10) {
			// 잘못된 scale 값이면 의도적으로 exception 을 발생시킨다
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Scale Error!!");
			int i = 10 / 0;
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "" + i);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The version tag comes first; readFromParcel uses a leading 'v' to tell this layout from
		// older ones that began with the action id.
		dest.writeString("v2");
		
		// toString() joins actionIds with commas, so the ids travel as one string and are split
		// again on read.
		dest.writeString(this.toString());
		dest.writeString(this.category);
		// Written as the 0-based ordinal, unlike the 1-based JSON value.
		dest.writeInt(this.posMode.ordinal());
		// A flag byte marks whether x and y follow.
		if (position == null) {
			dest.writeByte((byte)0);
		} else {
			dest.writeByte((byte)1);
			dest.writeInt(position.x);
			dest.writeInt(position.y);
		}
		dest.writeString(this.targetType);
		dest.writeLong(duration);
		int nBalloons = (balloons == null) ? 0 : balloons.length;
		dest.writeInt(nBalloons);
		// The count is written first, so a null or empty array writes no typed array; the reader
		// checks the count the same way.
		if (nBalloons > 0) dest.writeTypedArray(balloons, 0);
		dest.writeFloat(scaleX);
		dest.writeFloat(scaleY);
		dest.writeString(sound);
		dest.writeLong(soundDelay);
		dest.writeString(stateAction);
		dest.writeString(durationRange);
		dest.writeString(uiCmd);
		dest.writeString(direction);
	}
	
	void readFromParcel(Parcel in) {
		String version = in.readString();
		String actionId = version;
		// Old layouts have no version string, so the first string read is the action id itself.
		if (version != null && version.startsWith("v")) {
			actionId = in.readString();
		} else {
			version = null;
		}
		actionIds = StringUtil.isEmpty(actionId) ? new String[0] : actionId.split(",");
		this.category = in.readString();
		try {
			posMode = ObjAction.PositionMode.values()[in.readInt()];
		} catch (Throwable e) {
			posMode = ObjAction.PositionMode.Random;
		}
		if (in.readByte() == 0) {
			position = null;
		} else {
			position = new Point();
			position.x = in.readInt();
			position.y = in.readInt();
		}
		this.targetType = in.readString();
		this.duration = in.readLong();
		int nBalloons = in.readInt();
		if (nBalloons > 0) {
			balloons = new PetBalloon[nBalloons];
			in.readTypedArray(balloons, PetBalloon.CREATOR);
		}
		scaleX = in.readFloat();
		scaleY = in.readFloat();
		validateScale();
		
		sound = in.readString();
		soundDelay = in.readLong();
		// stateAction exists only in versioned layouts and durationRange only from v2 on; reads
		// must follow writeToParcel's order exactly.
		if (version != null) {
			stateAction = in.readString();
			// The version number after the 'v', so "v2" gives 2.
			int ver = Integer.valueOf(version.substring(1));
			if (ver >= 2) {
				durationRange = in.readString();
			}
		}
		uiCmd = in.readString();
		direction = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ScenarioAction createFromParcel(Parcel in) {
			return new ScenarioAction(in);
		}

		@Override
		public ScenarioAction[] newArray(int size) {
			return new ScenarioAction[size];
		}
	};

	public ScenarioAction(Parcel in) {
		readFromParcel(in);
	}
	public String[] getActionIds() {
		return actionIds;
	}

	public PetBalloon[] getBalloons() {
		return balloons;
	}

	public String getCategory() {
		return category;
	}
	
	
	public String getDetails(ObjResource res) {
		StringBuilder sb = new StringBuilder();
		sb.append("actionIds-");
		if (this.actionIds != null && this.actionIds.length > 0) {
			for(int i=0; i<this.actionIds.length; i++) {
				// Each id must parse as an integer and resolve to an action in res for its name to
				// be shown.
				ObjAction act = res.getObjActionById(Integer.valueOf(this.actionIds[i]));
				if (i > 0) sb.append(',');
				sb.append(this.actionIds[i]).append('(').append(act.getName()).append(')');
			}
		}
		sb.append(", category-").append(category);
		sb.append(", posMode-").append(posMode.ordinal() + "(" + posMode.toString() + ")");
		sb.append(", scale-").append(scaleX + "x" + scaleY);
		sb.append(", duration-").append(duration);
		sb.append(", range-").append(durationRange);
		sb.append(", sound-").append(sound);
		sb.append(", balloons-[");
		if (this.balloons != null) {
			for(int i=0; i<balloons.length; i++) {
				sb.append("\n--[").append(i).append("] ").append(balloons[i].toString());
			};
		}
		sb.append(']');
		sb.append(", stateAction-").append(stateAction);
		sb.append(", uiCmd-").append(uiCmd);
		sb.append(", direction-").append(direction);
		return sb.toString();
	}
	
	public String getDirection() {
		return direction;
	}

	// duration range 가 설정된 경우 그범위 내에서 random duration 생성
	public long getDuration() {
		long ret = duration;
		if (durationRange != null) {
			// "1000-3000" gives 1000 plus AppUtils.getRandomInt(2000); a single "500" gives 500
			// plus getRandomInt(0).
			String[] strs = durationRange.split("-");
			long min = Long.valueOf(strs[0]);
			long max = (strs.length == 1) ? min : Long.valueOf(strs[1]);
			ret = min + AppUtils.getRandomInt((int)(max - min));
		}
		return ret;
	}

	public Point getPosition() {
		return position;
	}
	
	public ObjAction.PositionMode getPositionMode() {
		return posMode;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public String getSound() {
		return sound;
	}
	public long getSoundDelay() {
		return soundDelay;
	}
	
	public String getStateAction() {
		return stateAction;
	}
	public String getTargetItemType() {
		return targetType;
	}

	public String getUiCmd() {
		return uiCmd;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<actionIds.length; i++) {
			if (i != 0) sb.append(',');
			sb.append(actionIds[i]);
		}
		return sb.toString(); 
	}
	
}
