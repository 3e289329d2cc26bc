/*
 * Describes one scenario for the pet: filters on mode, app package, event, event parameter, time,
 * preceding actions and object states, plus the actions to run, the ids of next steps, and an
 * optional state action and UI command. It is built from a JSON entry or a Parcel. In both paths
 * empty strings become null, and in the JSON path the word "all" does too, so a null field marks
 * that filter as unset. The canApply, has and isDefault methods let a caller test each filter
 * against the current situation. canApplyEventsParams also records which parameter matched; that
 * value and the completed flag do not travel through the Parcel.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonUtils;
import app.util.StringUtil;
import com.qualavik.mylittlepet.core.AppUtils;

public class Scenario implements Parcelable {
	String scenarioId;
	String name;
	String modes;
	String packages;
	String events;
	String eventsParam;
	String applyTime;
	/**
	 * Set only by a successful canApplyEventsParams and not cleared by a failed one, so it can
	 * still hold the parameter from an earlier match.
	 */
	String selectedEventParam;
	String	preActions;

	String[] goNext;
	String[] states;
	String[]	ignoreStates;
	String[] scenarioStates;
	float		ignorePercent;
	String	stateAction;
	String	uiCmd;

	ScenarioAction[]	actions;

	boolean	completed;

	public static final Creator CREATOR = new Creator() {
		public Scenario createFromParcel(Parcel source) {
			return new Scenario(source);
		}

		public Scenario[] newArray(int size) {
			return new Scenario[size];
		}
	};	

	public Scenario(JSONObject jsonInfo) throws JSONException {
		String field;

		scenarioId = jsonInfo.getString("sid");
		// Names this scenario in the manager's last error before parsing; an exception thrown
		// while parsing below leaves it set, while a full parse clears it at the end.
		ObjResourceManager.getInstance().setLastError("Scenario : " + scenarioId);
		name = JsonUtils.getJsonString(jsonInfo, "name");

		field = JsonUtils.getJsonString(jsonInfo, "goNext", null);
		this.goNext = StringUtil.getStringArrayForCommadString(field);

		field = JsonUtils.getJsonString(jsonInfo, "modes");
		// The literal "all" and an empty string both mean unrestricted and are stored as null;
		// packages, events, eventsParam and applyTime follow the same rule.
		if (field != null && (field.equals("all") || field.length() == 0)) {
			field = null;
		}
		modes = field;

		field = JsonUtils.getJsonString(jsonInfo, "packages");
		if (field != null && (field.equals("all") || field.length() == 0)) {
			field = null;
		}
		packages = field;

		field = JsonUtils.getJsonString(jsonInfo, "events");
		if (field != null && (field.equals("all") || field.length() == 0)) {
			field = null;
		}
		events = field;


		field = JsonUtils.getJsonString(jsonInfo, "eventsParam");
		if (field != null && (field.equals("all") || field.length() == 0)) {
			field = null;
		}
		eventsParam = field;

		field = JsonUtils.getJsonString(jsonInfo, "applyTime");
		if (field != null && (field.equals("all") || field.length() == 0)) {
			field = null;
		}
		applyTime = field;

		field = JsonUtils.getJsonString(jsonInfo, "states");
		this.states = StringUtil.getStringArrayForCommadString(field);

		field = JsonUtils.getJsonString(jsonInfo, "ignore");
		this.ignoreStates = StringUtil.getStringArrayForCommadString(field);

		ignorePercent = JsonUtils.getJsonFloat(jsonInfo, "ignorePercent", 0);

		field = JsonUtils.getJsonString(jsonInfo, "stateAction");
		// stateAction and uiCmd keep the word "all" as a real value; only an empty string becomes
		// null.
		if (field != null && field.length() == 0) {
			field = null;
		}
		stateAction = field;

		field = JsonUtils.getJsonString(jsonInfo, "uiCmd");
		if (field != null && field.length() == 0) {
			field = null;
		}
		uiCmd = field;

		// 동작 정보 파싱
		JSONArray array = JsonUtils.getJsonArray(jsonInfo, "actions");
		// A missing actions array yields an empty array rather than null, so getActions can be
		// iterated directly.
		if(array != null) {
			int count = array.length();
			this.actions = new ScenarioAction[count];
			for(int i = 0; i < count; i++) {
				this.actions[i] = new ScenarioAction(JsonUtils.getJsonObject(array, i));
			}
		}
		else {
			this.actions = new ScenarioAction[0];
		}

		// pre-action 정보 파싱
		this.preActions = JsonUtils.getJsonString(jsonInfo, "preActions");
		if(this.preActions != null && this.preActions.length() == 0) this.preActions = null;

		field = JsonUtils.getJsonString(jsonInfo, "scenarioStates");
		this.scenarioStates = StringUtil.getStringArrayForCommadString(field);	


		ObjResourceManager.getInstance().setLastError(null);
	}	

	public Scenario(Parcel source) {
		readFromParcel(source);
	}	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in exactly the order writeToParcel writes, which differs from the JSON key order;
	 * only empty strings are nulled here, because "all" was already dropped when the JSON was
	 * parsed.
	 */
	void readFromParcel(Parcel source) {
		this.scenarioId = source.readString();
		this.name = source.readString();
		this.modes = source.readString();
		if(this.modes != null && this.modes.length() == 0) this.modes =null;
		this.packages = source.readString();
		if(this.packages != null && this.packages.length() == 0) this.packages =null;
		this.events = source.readString();
		if(this.events != null && this.events.length() == 0) this.events =null;
		this.eventsParam = source.readString();
		if(this.eventsParam != null && this.eventsParam.length() == 0) this.eventsParam =null;
		this.applyTime = source.readString();
		if(this.applyTime != null && this.applyTime.length() == 0) this.applyTime =null;
		this.goNext = StringUtil.getStringArrayForCommadString(source.readString());

		// 동작 정보 파싱
		int count = source.readInt();
		this.actions = new ScenarioAction[count];
		if(count > 0) {
			source.readTypedArray(actions, ScenarioAction.CREATOR);
		}

		// pre-action 정보 파싱
		this.preActions = source.readString();
		if(this.preActions != null && this.preActions.length() == 0) this.preActions = null;

		this.states = StringUtil.getStringArrayForCommadString(source.readString());
		this.ignoreStates = StringUtil.getStringArrayForCommadString(source.readString());

		this.scenarioStates = StringUtil.getStringArrayForCommadString(source.readString());

		this.stateAction = source.readString();
		if(this.stateAction != null && this.stateAction.length() == 0) this.stateAction = null;

		this.uiCmd = source.readString();
		if(this.uiCmd != null && this.uiCmd.length() == 0) this.uiCmd = null;

		this.ignorePercent = source.readFloat();
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.scenarioId);
		dest.writeString(this.name);
		dest.writeString(this.modes);
		dest.writeString(this.packages);
		dest.writeString(this.events);
		dest.writeString(this.eventsParam);
		dest.writeString(this.applyTime);
		dest.writeString(StringUtil.getCommaStringForArray(this.goNext));

		// A null actions array is written as count 0 and read back as an empty array.
		int count = (actions==null)?0:actions.length;
		dest.writeInt(count);
		if(count > 0) {
			dest.writeTypedArray(actions, 0);
		}

		dest.writeString(this.preActions);

		dest.writeString(StringUtil.getCommaStringForArray(states));
		dest.writeString(StringUtil.getCommaStringForArray(ignoreStates));
		dest.writeString(StringUtil.getCommaStringForArray(scenarioStates));

		dest.writeString(stateAction);
		dest.writeString(uiCmd);
		dest.writeFloat(ignorePercent);
	}

	/**
	 * Plain substring test: modes "walk_run" accepts both "walk" and "run"; null modes accept any
	 * name.
	 */
	public boolean canApplyMode(String name) {
		return (this.modes == null ? true : (this.modes.indexOf(name)==-1?false:true));
	}

	/**
	 * Unlike the mode, package and time filters, an unset events field matches nothing.
	 */
	public boolean canApplyEvent(String name) {
		if(this.events != null) {
			return StringUtil.containsString(this.events, name, 0);
		}

		return false;
	}

	/**
	 * Accepts two formats. Without a leading ":", each param is tested in order with
	 * StringUtil.containsString and the first hit wins. With a leading ":", the value is split on
	 * commas; parts starting with ":" are regular expressions that must match a whole param, and
	 * other parts must equal it. Parts are tried in order, so the earliest part decides:
	 * ":\d+,home" with params {"home","42"} selects "42" through the first part. A comma inside a
	 * regex splits it into separate parts.
	 */
	public boolean canApplyEventsParams(String[] params) {
		if(this.eventsParam != null) {
			if(!this.eventsParam.startsWith(":")) {
				for(int i = 0; i < params.length; i++) {
					if(StringUtil.containsString(this.eventsParam, params[i], 0)) {
						this.selectedEventParam = params[i];
						return true;
					}
				}
			}
			else {
				// regex
				String[] parts = this.eventsParam.split(",");
				int maxP = parts.length;
				int maxE = params.length;
				for(int i = 0; i < maxP; i++) {
					for(int j = 0; j < maxE; j++) {
						String part = parts[i];
						if(part.startsWith(":")) {
							// An invalid expression throws PatternSyntaxException from
							// Pattern.compile.
							Pattern pattern = Pattern.compile(part.substring(1));
							Matcher matcher = pattern.matcher(params[j]);
							if(matcher.matches()) {
								this.selectedEventParam = params[j];
								return true;
							}
						}
						else if(part.equals(params[j])) {
							this.selectedEventParam = params[j];
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	public boolean canApplyTime(String name) {
		return (this.applyTime == null ? true : (this.applyTime.indexOf(name)==-1?false:true));
	}

	public boolean canApplyPackage(String name) {
		return (this.packages == null ? true : StringUtil.containsString(this.packages, name, 0));
	}

	/**
	 * Unset preActions match nothing, as with events.
	 */
	public boolean canApplyPreActions(String actions) {
		if(this.preActions != null) {
			return StringUtil.containsString(this.preActions, actions, 0);
		}

		return false;
	}	

	public boolean hasStateConstraints() {
		return (this.states.length > 0);
	}

	/**
	 * Every listed state must be true on the control; an empty list returns false, so
	 * isDefaultState covers the unconstrained case.
	 */
	public boolean canApplyState(ObjControl control) {
		int stateCount = this.states.length;
		if(stateCount == 0) return false;
		for(int i = 0; i < stateCount; i++) {
			if(!control.getObjState(this.states[i])) return false;
		}
		return true;
	}

	public boolean isDefaultState() {
		return this.states.length == 0;
	}

	public boolean canIgnore(ObjControl control) {
		// The random skip comes first: with ignorePercent 30, a draw of 12 from
		// AppUtils.getRandomInt(100) ignores the scenario outright, while a draw of 50 falls
		// through to the state test. A value of zero disables the draw.
		if(this.ignorePercent == 0 || !(AppUtils.getRandomInt(100) < this.ignorePercent)) {
			// Here one true ignore state is enough, the opposite of canApplyState, which needs all
			// of them.
			int stateCount = this.ignoreStates.length;
			if(stateCount == 0) return false;
			for(int i = 0; i < stateCount; i++) {
				if(control.getObjState(this.ignoreStates[i])) return true;
			}

			return false;
		}

		return true;
	}

	public boolean hasEventsParamConstraints() {
		return (this.eventsParam != null);
	}
	
	public boolean isDefaultEventsParam() {
		return (this.eventsParam == null);
	}	

	public boolean hasModeConstraints() {
		return (this.modes != null);
	}

	public boolean isDefaultApplyModes() {
		return (this.modes == null);
	}	

	public boolean hasTimeConstraints() {
		return (this.applyTime != null);
	}

	public boolean isDefaultApplyTime() {
		return (this.applyTime == null);
	}

	public boolean hasPackageConstraints() {
		return (this.packages != null);
	}

	public boolean isDefaultPackages() {
		return (this.packages == null);
	}

	public boolean hasPreActionsConstraints() {
		return (this.preActions != null);
	}

	public boolean isDefaultPreActions() {
		return (this.preActions == null);
	}

	/**
	 * Any events value containing "bind_" marks a bind scenario.
	 */
	public	boolean	isBindScenario() {
		return this.events != null && this.events.indexOf("bind_")!=-1;
	}	

	public String[] getGoNext() {
		return this.goNext;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public ScenarioAction[] getActions() {
		return actions;
	}

	public String getSelectedEventParam() {
		return selectedEventParam;
	}

	public String getScenarioId() {
		return scenarioId;
	}

	public String[] getStates() {
		return this.states;
	}

	public String getStateAction() {
		return stateAction;
	}

	public String getUICmd() {
		return uiCmd;
	}

	public String getName() {
		return this.name;
	}

	public String[] getScenarioStates() {
		return scenarioStates;
	}

	/**
	 * Only filters that are set are listed, and actions are joined with "|".
	 */
	public String toString() {
		String str = "id : " + this.scenarioId;
		if(!StringUtil.isEmpty(name)) str += (", name : " + this.name);
		if(this.events != null) str += (", events : " + this.events);
		if(this.eventsParam != null) str += (", eventsParam : " + this.eventsParam);
		if(this.modes != null) str += (", applyModes : " + this.modes);
		if(this.applyTime != null) str += (", time : " + this.applyTime);
		if(this.preActions != null) str += (", preActions : " + this.preActions);
		if(this.states.length > 0) str += (", state : " + StringUtil.getCommaStringForArray(this.states));
		if(this.ignoreStates.length > 0) str += (", ignore : " + StringUtil.getCommaStringForArray(this.ignoreStates));
		if(this.goNext.length > 0) str += (", goNext : " + StringUtil.getCommaStringForArray(this.goNext));
		if(this.actions != null && actions.length > 0) {
			str += ", actions : ";
			for(int i = 0; i < actions.length; i++) {
				ScenarioAction action = actions[i];
				if(i == 0) {
					str += action.toString();
				}
				else {
					str += ("|" + action.toString());
				}
			}
		}
		if(this.packages != null) str += (", package : " + packages);
		if(this.scenarioStates.length > 0) str += (", scenarioState : " + StringUtil.getCommaStringForArray(this.scenarioStates));
		if(this.stateAction != null) str += (", stateAction : " + this.stateAction);
		if(this.uiCmd != null) str += (", uiCmd : " + this.uiCmd);

		return str;
	}	

}
