/*
 * Holds one help entry (uid, sequence number, title, link and registration time), built from a
 * server JSON object or restored from a Parcel in a fixed field order.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormatter;
import app.util.JsonUtils;

import org.json.JSONObject;

public class HelpItem implements Parcelable
{
	protected String helpUid;
	protected int seq;
	protected String title;
	protected String link;
	protected long regDate;

	public String getHelpUid()
    {
        return helpUid;
    }

    public int getSeq()
    {
        return seq;
    }

    public String getTitle()
    {
        return title;
    }

    public String getLink()
    {
        return link;
    }

    public long getRegDate()
    {
        return regDate;
    }

    public String getRegDateStr()
    {
        return DateFormatter.getRecentTimeString(regDate);
    }

    public HelpItem(JSONObject jItem)
	{
		helpUid = JsonUtils.getJsonString(jItem, "helpUid");
		seq = JsonUtils.getJsonInt(jItem, "seq", 0);
		title = JsonUtils.getJsonString(jItem, "title");
		link = JsonUtils.getJsonString(jItem, "link");
		// regDate arrives in seconds and is stored in milliseconds, so 1500 becomes 1500000.
		regDate = JsonUtils.getJsonLong(jItem, "regDate", 0) * 1000;
	}

	/**
	 * The unversioned parcel layout must match writeToParcel field by field; adding a field breaks
	 * the reading of parcels written before.
	 */
	protected HelpItem(Parcel in) {
		helpUid = in.readString();
		seq = in.readInt();
		title = in.readString();
		link = in.readString();
		regDate = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(helpUid);
		dest.writeInt(seq);
		dest.writeString(title);
		dest.writeString(link);
		dest.writeLong(regDate);
	}

	public static final Creator<HelpItem> CREATOR = new Creator<HelpItem>() {
		@Override
		public HelpItem createFromParcel(Parcel in) {
			return new HelpItem(in);
		}

		@Override
		public HelpItem[] newArray(int size) {
			return new HelpItem[size];
		}
	};
}
