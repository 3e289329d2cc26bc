/*
 * Item metadata built on ObjInfo, adding a category derived from the item id prefix, an optional
 * extra string and an optional URI parameter. These are carried through both JSON construction and
 * parcelling. This class's own parcel write does not include the category; it is recomputed from
 * objId on each read.
 */
package com.qualavik.mylittlepet.pet;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import app.util.JsonUtils;

public class ItemInfo extends ObjInfo {
	public static enum ItemCategory {
		None, Wallpaper, Floor, WallDeco, FloorDeco, PetItem
	}
	
	ItemCategory	category;
	String extra;
	Uri 	param;
	
	public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
		public ItemInfo createFromParcel(Parcel in) {
			return new ItemInfo(in);
		}

		public ItemInfo[] newArray(int size) {
			return new ItemInfo[size];
		}
	};
	
	/**
	 * Matches on the first two characters: "1402" gives FloorDeco, and any other prefix, including
	 * "16", gives None. A null id throws.
	 */
	public static ItemCategory getItemCategoryFromUid(String itemId) {
		if(itemId.startsWith("11"))
			return ItemCategory.Wallpaper;
		if(itemId.startsWith("12"))
			return ItemCategory.Floor;
		if(itemId.startsWith("13"))
			return ItemCategory.WallDeco;
		if(itemId.startsWith("14"))
			return ItemCategory.FloorDeco;
		if(itemId.startsWith("15"))
			return ItemCategory.PetItem;

		return ItemCategory.None;
	}

	/**
	 * Returns a display label for each category, with the fallback label used for None.
	 */
	public static String getItemCategoryName(ItemCategory category) {
		switch(category) {
			case Wallpaper:
				return "벽";
			case Floor:
				return "바닥";
			case WallDeco:
				return "벽장식";
			case FloorDeco:
				return "바닥장식";
			case PetItem:
				return "펫용품";
		}
		return "기타";
	}

	public ItemInfo(Parcel in) {
		super(in);
	}

	public ItemInfo(JSONObject jo) {
		super(jo);
		
		category = getItemCategoryFromUid(objId);
		
		extra = JsonUtils.getJsonString(jo, "extra", null);
		String sParam = JsonUtils.getJsonString(jo, "param", null);
		// An empty extra is normalised to null, so callers only need to test for null.
		if(extra != null && extra.length() == 0)
			extra = null;
		if(sParam != null && sParam.length() > 0) {
			param = Uri.parse("http://" + sParam);
		}
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		extra = in.readString();
		
		category = getItemCategoryFromUid(objId);
		String sParam = in.readString();
		if(sParam != null && sParam.length() > 0) {
			param = Uri.parse(sParam);
		}
	}

	public String getExtra() {
		return extra;
	}
	public ItemCategory getItemCategory() {
		return category;
	}
	public Uri getParam() {
		return param;
	}
	public void setParam(Uri param) {
		this.param = param;
	}
	@Override
	public String targetType() {
		// Uses the enum ordinal as text; for example, Floor gives "2".
		return "" + category.ordinal();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(extra);
		if(param == null)
			out.writeString(null);
		else
			out.writeString(param.toString());
	}
}
