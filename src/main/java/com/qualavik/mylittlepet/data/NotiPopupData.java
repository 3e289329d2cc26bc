/*
 * Describes one popup notice, built from a server JSON object, from an Intent's extras, or as the
 * built-in helper notice by the no-argument constructor, and passed between components as a
 * Parcel. isAvailable decides whether to show it now from its show window and the block flags the
 * caller sets, while isExpired checks only the window's end. A notice whose uid equals HELPER_UID
 * gets resource strings for its message, detail and button text, and its own availability and link
 * rules.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormatter;
import app.util.JsonUtils;
import app.util.PrefsStore;
import app.util.StringUtil;
import app.util.SystemUtils;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.home.PetService;

import org.json.JSONObject;

public class NotiPopupData implements Parcelable {
	/**
	 * Uid that marks the helper notice; the helper constructor also stores it as that notice's
	 * url.
	 */
	public static String HELPER_UID = "helper";
	protected String noticeUid;
	protected String type;
	protected String title;
	protected String message;
	protected String imageUrl;
	protected String target;
	protected String url;
	protected long beginDate;
	protected long endDate;
	protected long showBeginDate;
	protected long showEndDate;
	protected long regDate;
	protected long blockShowDate;
	protected boolean blockForever;
	
	/**
	 * Builds the helper notice: its dates are -1, which isExpired treats as never expiring, and
	 * its message stays null because getMessage returns a resource string for it.
	 */
	public NotiPopupData() {
		noticeUid = HELPER_UID;
		type = "N";
		title = "";
		message = null;
		imageUrl = "res:/" + R.drawable.img_noti_helper;
		target = "3";
		url = HELPER_UID;
		beginDate = -1L;
		endDate = -1L;
		showBeginDate = -1L;
		showEndDate = -1L;
		regDate = -1L;
		blockShowDate = 0L;
		blockForever = false;
	}

	public NotiPopupData(JSONObject jobj) {
		noticeUid = JsonUtils.getJsonString(jobj, "noticeUid");
		type = JsonUtils.getJsonString(jobj, "type");
		title = JsonUtils.getJsonString(jobj, "title");
		message = JsonUtils.getJsonString(jobj, "message");
		imageUrl = JsonUtils.getJsonString(jobj, "imageUrl");
		target = JsonUtils.getJsonString(jobj, "target");
		url = JsonUtils.getJsonString(jobj, "url");
		// Server times are in seconds and are stored in milliseconds; a missing showEndDate gives
		// 0, so the notice counts as expired and never passes the window check.
		beginDate = JsonUtils.getJsonLong(jobj, "beginDate", 0L) * 1000L;
		endDate = JsonUtils.getJsonLong(jobj, "endDate", 0L) * 1000L;
		showBeginDate = JsonUtils.getJsonLong(jobj, "showBeginDate", 0L) * 1000L;
		showEndDate = JsonUtils.getJsonLong(jobj, "showEndDate", 0L) * 1000L;
		regDate = JsonUtils.getJsonLong(jobj, "regDate", 0L) * 1000L;
		// Block state is never read from the server; the caller sets it through the setters.
		blockShowDate = 0L;
		blockForever = false;
	}

	public NotiPopupData(Intent i) {
		// The Intent carries the uid under feedUid rather than noticeUid; dates are seconds
		// converted to milliseconds, with a missing extra giving 0.
		noticeUid = i.getStringExtra("feedUid");
		type = i.getStringExtra("type");
		title = i.getStringExtra("title");
		message = i.getStringExtra("message");
		imageUrl = i.getStringExtra("imageUrl");
		target = i.getStringExtra("target");
		url = i.getStringExtra("url");
		beginDate = i.getLongExtra("beginDate", 0L) * 1000L;
		endDate = i.getLongExtra("endDate", 0L) * 1000L;
		showBeginDate = i.getLongExtra("showBeginDate", 0L) * 1000L;
		showEndDate = i.getLongExtra("showEndDate", 0L) * 1000L;
		regDate = i.getLongExtra("regDate", 0L) * 1000L;
		blockShowDate = 0L;
		blockForever = false;
	}

	@Override
	public int describeContents() { return 0; }

	/**
	 * The helper notice starts PetService with its helper action; any other notice opens its url,
	 * and nothing happens when the url is empty.
	 */
	public void executeLink(Context context) {
		if (HELPER_UID.equals(noticeUid)) {
        	PetService.startService(context, "pet.action.start.helper");	
		} else if (!StringUtil.isEmpty(url)) {
			SystemUtils.executeUrl(context, url);
		}
	}

	public long getBeginDate() { return beginDate; }

	public boolean getBlockForever() { return blockForever; }

	public long getBlockShowDate() { return blockShowDate; }

	public String getDetailDesc() {
		if (HELPER_UID.equals(noticeUid))
			return AppUtils.getResString(R.string.noti_ui_helper_desc);
		return null;
	}

	public long getEndDate() { return endDate; }

	public String getImageUrl() { return imageUrl; }

	public String getLinkButtonName() {
		if (HELPER_UID.equals(noticeUid))
			return AppUtils.getResString(R.string.noti_ui_link_shortcut_helper);
		else
			return AppUtils.getResString(R.string.noti_ui_link_shortcut);
	}
	public String getMessage() {
		if (HELPER_UID.equals(noticeUid))
			return AppUtils.getResString(R.string.setting_item_usage_access_desc);
		else
			return message;
	}

	public String getNoticeUid() { return noticeUid; }

	public long getRegDate() { return regDate; }

	public long getShowBeginDate() { return showBeginDate; }

	public long getShowEndDate() { return showEndDate; }

	public String getTarget() { return target; }

	public String getTitle() {
		return title;
	}

	public String getType() { return type; }

	public String getUrl() { return url; }

	/**
	 * The helper notice shows only on Lollipop or later while usage-stat access is off, and only
	 * when the stored run count is exactly 3; returning true resets that count to 0, so a repeat
	 * call returns false until the count reaches 3 again.
	 */
	public boolean isAvailable() {
		boolean result = false;
		if (HELPER_UID.equals(noticeUid)) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
					!SystemUtils.checkUsageStatOn(AppEnvironment.getInstance().getContext())) {
				if (PrefsStore.getConfigLong(AppEnvironment.getInstance().getContext(), "app.info.run_count", 0L) == 3L) {
					result = true;
					PrefsStore.setConfigLong(AppEnvironment.getInstance().getContext(), "app.info.run_count", 0L);
				}
			}
		} else {
			long now = System.currentTimeMillis();
			if (blockForever) {
				result = false;
			} else if ((blockShowDate == 0) || !DateFormatter.isSameDay(now, blockShowDate)) {
				if ((now >= showBeginDate) && (now <= showEndDate)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * The -1 end from the helper constructor means it never expires; other notices expire once the
	 * current time passes showEndDate.
	 */
	public boolean isExpired() {
		return (showEndDate == -1L) ? false : (System.currentTimeMillis() > showEndDate);
	}

	public void setBlockForever(boolean blockForever) { this.blockForever = blockForever; }

	public void setBlockShowDate(long blockShowDate) { this.blockShowDate = blockShowDate; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A format version of 1 goes first; every field after it must keep the same order here and
		// in the Parcel constructor.
		dest.writeInt(1);
		dest.writeString(noticeUid);
		dest.writeString(type);
		dest.writeString(title);
		dest.writeString(message);
		dest.writeString(imageUrl);
		dest.writeString(target);
		dest.writeString(url);
		dest.writeLong(beginDate);
		dest.writeLong(endDate);
		dest.writeLong(showBeginDate);
		dest.writeLong(showEndDate);
		dest.writeLong(regDate);
		dest.writeLong(blockShowDate);
		dest.writeInt(blockForever ? 1 : 0);
	}


	protected NotiPopupData(Parcel src) {
		// parcel format version, not used when reading
		src.readInt();
		noticeUid = src.readString();
		type = src.readString();
		title = src.readString();
		message = src.readString();
		imageUrl = src.readString();
		target = src.readString();
		url = src.readString();
		beginDate = src.readLong();
		endDate = src.readLong();
		showBeginDate = src.readLong();
		showEndDate = src.readLong();
		regDate = src.readLong();
		blockShowDate = src.readLong();
		blockForever = src.readInt() == 1;
	}

	public static final Creator<NotiPopupData> CREATOR = new Creator<NotiPopupData>() {
		@Override
		public NotiPopupData createFromParcel(Parcel in) {
			return new NotiPopupData(in);
		}

		@Override
		public NotiPopupData[] newArray(int size) {
			return new NotiPopupData[size];
		}
	};
}
