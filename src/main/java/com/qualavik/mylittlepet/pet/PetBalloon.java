/*
 * Holds one speech balloon for the pet: its type, Korean and English texts, timing, trigger
 * percent, and optional action, mode and hour filters. It can be built from a JSON entry, from
 * direct values or from a Parcel. The text shown is picked by the static balloonLang key, which
 * initBalloonLang or setBalloonLang changes for every balloon at once. A balloon whose text in the
 * current language starts with a [DATA_ marker is flagged as a data balloon when it is built.
 * Callers stamp showTime and hideTime to measure how long it was visible, and use the canApply
 * methods to check the current mode and hour.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import app.util.JsonUtils;
import app.util.PrefsStore;
import app.util.StringUtil;
import com.qualavik.mylittlepet.data.TaggedData;

public class PetBalloon extends TaggedData implements Parcelable {
	public static final int TAG_GUIDE = 1;

	public	enum BalloonType {
		None,
		General,
		Noti
	}
	BalloonType balloonType;
	HashMap<String, String> balloonTexts = new HashMap<String, String>();

	/**
	 * Shared by all instances; only the keys "kr" and "en" are ever filled in balloonTexts, so any
	 * other value makes getBalloonText return null.
	 */
	static String balloonLang = "kr";
	/**
	 * Computed once at construction from the language current at that moment; a later
	 * setBalloonLang does not recompute it.
	 */
	boolean dataBalloon;

	long showTime;
	long hideTime;
	long duration;
	long delay;
	float percent;

	String actionIds;
	String modes;
	String timeRanges;

	public static final Creator CREATOR = new Creator() {
		public PetBalloon createFromParcel(Parcel source) {
			return new PetBalloon(source);
		}

		public PetBalloon[] newArray(int size) {
			return new PetBalloon[size];
		}
	};	

	public PetBalloon(JSONObject jsonInfo) {
		try {
			// A missing key gives ordinal 0, which is None; an out-of-range ordinal such as 7
			// throws ArrayIndexOutOfBoundsException, and the catch below turns it into General.
			balloonType = BalloonType.values()[JsonUtils.getJsonInt(jsonInfo, "balloonType", 0)];
		}
		catch(Throwable e) {
			balloonType = BalloonType.General;
		}
		// Each language prefers its own key and falls back to the shared "balloon" key, so JSON
		// with only "balloon" fills both entries with the same text.
		String balloonStr = JsonUtils.getJsonString(jsonInfo, "balloon_kr");
		if (balloonStr == null) {
			balloonStr = JsonUtils.getJsonString(jsonInfo, "balloon");
		}
		balloonTexts.put("kr", balloonStr);
		balloonStr = JsonUtils.getJsonString(jsonInfo, "balloon_en");
		if (balloonStr == null) {
			balloonStr = JsonUtils.getJsonString(jsonInfo, "balloon");
		}
		balloonTexts.put("en", balloonStr);

		dataBalloon = isDataBalloonText(balloonTexts.get(balloonLang));

		duration = JsonUtils.getJsonLong(jsonInfo, "balloonDuration", 0);
		delay = JsonUtils.getJsonLong(jsonInfo, "balloonDelay", 0);
		percent = JsonUtils.getJsonFloat(jsonInfo, "balloonPercent", 0);
		actionIds = JsonUtils.getJsonString(jsonInfo, "targetActions");
		modes = JsonUtils.getJsonString(jsonInfo, "balloonModes");
		timeRanges = JsonUtils.getJsonString(jsonInfo, "balloonTimes");
	}

	public PetBalloon(BalloonType type, String balloonText, String balloonText2, long duration, long delay, int tag, Object data) {
		this.balloonType = type;
		this.duration = duration;
		this.delay = delay;
		this.tag = tag;
		this.data = data;
		balloonTexts.put("en", balloonText2);
		balloonTexts.put("kr", balloonText);

		dataBalloon = isDataBalloonText(balloonTexts.get(balloonLang));
	}	

	public static String getBalloonLang() {
		return balloonLang;
	}

	public static void initBalloonLang(Context context) {
		// default language
		String deviceLang = Locale.getDefault().getCountry().toLowerCase();
		deviceLang = deviceLang.equals("kr") ? "kr" : "en";

		balloonLang = PrefsStore.getStrValue(context, "setting.home.language", deviceLang);
	}	

	public static void setBalloonLang(String newLang) {
		balloonLang = newLang;
	}	

	public PetBalloon(Parcel source) {
		readFromParcel(source);
	}	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; showTime, hideTime, tag and
	 * data are not part of the parcel.
	 */
	void readFromParcel(Parcel source) {
		try {
			balloonType = BalloonType.values()[source.readInt()];
		}
		catch(Throwable e) {
			balloonType = BalloonType.General;
		}
		balloonTexts.put("kr", source.readString());
		balloonTexts.put("en", source.readString());
		duration = source.readLong();
		percent = source.readFloat();
		actionIds = source.readString();
		modes = source.readString();
		timeRanges = source.readString();
		delay = source.readLong();

		dataBalloon = isDataBalloonText(balloonTexts.get(balloonLang));
	}	

	/**
	 * Null gives false; only a prefix match on one of the six markers counts, so a marker later in
	 * the string does not make a data balloon.
	 */
	boolean isDataBalloonText(String str) {
		if (str != null) {
			if ( str.startsWith("[DATA_NEWS") ||
					str.startsWith("[DATA_WEATHER") ||
					str.startsWith("[DATA_PET") ||
					str.startsWith("[DATA_HELP") ||
					str.startsWith("[DATA_FORTUNE") ||
					str.startsWith("[DATA_SAYING")) {
				return true;
			}		
		}		

		return false;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(balloonType.ordinal());
		dest.writeString(balloonTexts.get("kr"));
		dest.writeString(balloonTexts.get("en"));
		dest.writeLong(duration);
		dest.writeFloat(percent);
		dest.writeString(actionIds);
		dest.writeString(modes);
		dest.writeString(timeRanges);
		dest.writeLong(delay);
	}

	public BalloonType getBalloonType() {
		return balloonType;
	}

	public String getBalloonText() {
		return balloonTexts.get(balloonLang);
	}

	public boolean isDataBalloon() {
		return dataBalloon;
	}

	public long getDuration() {
		return duration;
	}

	public long getDelay() {
		return delay;
	}

	public float getPercent() {
		return percent;
	}

	/**
	 * Gives zero when neither time was set, since both fields start at 0, and a negative value if
	 * only setShowTime was called.
	 */
	public long getShowDuration() {
		return (hideTime - showTime);
	}

	public void setShowTime(long time) {
		showTime = time;
	}

	public void setHideTime(long time) {
		hideTime = time;
	}

	public boolean hasModesConstraints() {
		return !StringUtil.isEmpty(modes);
	}

	public boolean hasTimeRangesConstraints() {
		return !StringUtil.isEmpty(timeRanges);
	}

	/**
	 * canApplyMode returns false for empty modes, so an unconstrained balloon, empty or the
	 * literal "all", is recognised only through this method.
	 */
	public boolean isDefaultApplyModes() {
		return StringUtil.isEmpty(modes) || modes.equals("all");
	}

	public boolean isDefaultApplyTimeRanges() {
		return StringUtil.isEmpty(timeRanges);
	}


	/**
	 * modes 필드에 name값이 포함되어 있는지 여부를 체크해서 리턴합니다.
	 */
	public boolean canApplyMode(String name) {
		return !StringUtil.isEmpty(modes) ? StringUtil.containsString(modes, name, 0) : false;
	}

	/**
	 * timeRanges 필드에 현재시간값이 포함 되는지 체크합니다.
	 * 
	 * @param hours : 0~23 값입니다.
	 */
	public boolean canApplyTimeRanges(int hours) {
		// With no ranges every hour passes; otherwise the comma-separated entries are tried in
		// order and the first match returns true.
		if (!StringUtil.isEmpty(timeRanges)) {
			String[] timeRange = timeRanges.split(",");
			String[] timeOption;
			int startTime, endTime;
			for (int i = 0; i < timeRange.length; i++) {
				timeOption = timeRange[i].split("-");

				// A non-numeric entry makes Integer.valueOf throw NumberFormatException out of
				// this method.
				startTime = Integer.valueOf(timeOption[0]);

				// A single number such as "9" covers just that hour.
				endTime = (timeOption.length > 1) ? Integer.valueOf(timeOption[1]) : startTime;
				// A range that wraps midnight is extended past 24: "22-2" becomes 22..26, so hour
				// 1 matches through the hours + 24 test (25) and hour 23 through the plain test.
				if (startTime > endTime) endTime += 24;

				if ((hours >= startTime && hours <= endTime) || (hours + 24 >= startTime && hours + 24 <= endTime)) {
					return true;
				}
			}
			return false;
		}

		return true;
	}

	public String getActionIds() {
		return actionIds;
	}

	public String toString() {

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("BalloonType : ").append(balloonType.toString());
		strBuf.append(", Text : ").append(balloonTexts.get(balloonLang));
		strBuf.append(", Duration : ").append(duration);
		strBuf.append(", Delay : ").append(delay);
		strBuf.append(", Actions : ").append(actionIds);
		strBuf.append(", Modes : ").append(modes);
		strBuf.append(", TimeRanges : ").append(timeRanges);

		return strBuf.toString();
	}	

}
