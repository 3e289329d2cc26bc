/*
 * Describes one animation frame of an object action: which image to show, for how long, and the
 * position, opacity, scale, rotation and pivot to draw it with. Frames are built either from a
 * JSON frame object, where missing optional keys fall back to defaults, or from a Parcel written
 * by writeToParcel. Both paths run validateScale, so no frame can be constructed with a scale
 * outside 0 to 10. The parcel read order must mirror the write order field by field.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import app.util.AppLogger;
import app.util.JsonUtils;

public class ActionFrame implements Parcelable {
	long duration;
	String filename;
	ObjAction.PositionMode	positionMode;

	PointF 	position;
	float 	alpha;
	float 	scaleX;
	float 	scaleY;
	float 	rotateAngle;
	PointF 	pivot;
	String 	resKey;
	boolean 	usePattern;

	public static final Parcelable.Creator<ActionFrame> CREATOR = new Parcelable.Creator<ActionFrame>() {
		public ActionFrame createFromParcel(Parcel in) {
			return new ActionFrame(in);
		}

		public ActionFrame[] newArray(int size) {
			return new ActionFrame[size];
		}
	};
	
	public ActionFrame(Parcel in) {
		readFromParcel(in);
	}

	public ActionFrame(String keyPrefix, JSONObject jo, long defaultDuration) throws Throwable {
		// The duration falls back to the action-wide default passed in when the frame has no
		// duration of its own.
		duration = JsonUtils.getJsonLong(jo,	"duration", defaultDuration);
		filename = jo.getString("filename");
		
		// posMode is 1-based in the JSON data
		try {
			positionMode = ObjAction.PositionMode.values()[jo.getInt("posMode") - 1];
		} catch (Throwable e) {
			// A missing, non-numeric or out-of-range posMode, such as 0 or 16, falls back to
			// ObjBase.
			positionMode = ObjAction.PositionMode.ObjBase;
		}
		position = JsonUtils.getJsonPointF(jo, "pos", new PointF(0.0f, 0.0f));
		alpha = (float) jo.getDouble("alpha");
		// A single "scale" key takes precedence over separate axes: {"scale": 2} gives scaleX =
		// scaleY = 2 even if scaleX is also present.
		if(jo.has("scale")) {
			scaleX = scaleY = JsonUtils.getJsonFloat(jo, "scale", 1.0f);
		} else {
			scaleX = JsonUtils.getJsonFloat(jo, "scaleX", 1.0f);
			scaleY = JsonUtils.getJsonFloat(jo, "scaleY", 1.0f);
		}
		validateScale();
		
		rotateAngle = (float) jo.getDouble("rotate");
		pivot = JsonUtils.getJsonPointF(jo, "pivot", new PointF(0.5f, 0.5f));
		// The resource key is the caller's prefix joined directly to the filename, with no
		// separator added.
		resKey = keyPrefix + filename;
		
		String usePatternValue = JsonUtils.getJsonString(jo,	"pattern", null);
		// Only the exact string "1" enables the pattern; an absent key, "0" or "true" all leave it
		// false.
		usePattern = "1".equals(usePatternValue);
	}

	/**
	 * The bounds are inclusive, so 0 and 10 pass. A value such as 10.5 or -0.1 logs an error and
	 * then aborts the caller with an ArithmeticException.
	 */
	void validateScale() {
		if(scaleX < 0 || scaleX > 10 || scaleY < 0 || scaleY > 10) {
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Scale Error!!");
			// Deliberately throws an ArithmeticException on an out-of-range scale
			int n = 10 / 0;
			AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, ""+n);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public float getAlpha() {
		return alpha;
	}

	public long getDuration() {
		return duration;
	}
	public String getFilename() {
		return filename;
	}
	public PointF getPivot() {
		return pivot;
	}
	public PointF getPosition() {
		return position;
	}
	public ObjAction.PositionMode getPositionMode() {
		return positionMode;
	}
	public String getResKey() {
		return resKey;
	}
	public float getRotateAngle() {
		return rotateAngle;
	}
	public float getScaleX() {
		return scaleX;
	}
	public float getScaleY() {
		return scaleY;
	}
	public boolean getUsePattern() {
		return usePattern;
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Unlike the JSON path, the
	 * position mode here is the 0-based ordinal.
	 */
	public void readFromParcel(Parcel in) {
		duration = in.readLong();
		filename = in.readString();
		
		try {
			positionMode = ObjAction.PositionMode.values()[in.readInt()];
		} catch (Throwable e) {
			positionMode = ObjAction.PositionMode.ObjBase;
		}
		// A flag byte of 1 means two floats follow. Any other value leaves the point null and
		// consumes no coordinates.
		position = (in.readByte() == 1) ? new PointF() : null;
		if(position != null) {
			position.x = in.readFloat();
			position.y = in.readFloat();
		}
		
		alpha = in.readFloat();
		scaleX = in.readFloat();
		scaleY = in.readFloat();
		validateScale();
		
		rotateAngle = in.readFloat();
		pivot = (in.readByte() == 1) ? new PointF() : null;
		if(pivot != null) {
			pivot.x = in.readFloat();
			pivot.y = in.readFloat();
		}
		
		resKey = in.readString();
		usePattern = (in.readInt() == 1);
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLong(duration);
		out.writeString(filename);
		out.writeInt(positionMode.ordinal());
		if(position == null) {
			out.writeByte((byte)0);
		} else {
			out.writeByte((byte)1);
			out.writeFloat(position.x);
			out.writeFloat(position.y);
		}
		
		out.writeFloat(alpha);
		out.writeFloat(scaleX);
		out.writeFloat(scaleY);
		
		out.writeFloat(rotateAngle);
		if(pivot == null) {
			out.writeByte((byte)0);
		} else {
			out.writeByte((byte)1);
			out.writeFloat(pivot.x);
			out.writeFloat(pivot.y);
		}
		
		out.writeString(resKey);
		out.writeInt(usePattern ? 1 : 0);
	}
}
