/*
 * Holds one settings row: its type, preference key, texts, current value as a string and the names
 * of the string arrays that give its choices. Constructors differ only in which fields they set;
 * those taking int ids resolve title and description through AppUtils.getResString at once, and
 * the single-argument ones build Header rows. For multi-choice rows, value holds the chosen values
 * joined by commas and updateHashMap derives valueHashMap from it.
 */
package com.qualavik.mylittlepet.settings;

import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppUtils;

import java.util.HashMap;

public class SettingItem {
	/**
	 * Ordinals double as list view types in the adapter, so adding a constant adds a view type.
	 */
	public enum ItemType {Header, List, MultiList, CheckBox, Button, Custom }
	
	public ItemType itemType;
	public String key;
	public String title;
	public String description;
	/**
	 * Current value; checkbox rows use "1" or "0", multi-choice rows a comma-joined list of
	 * values.
	 */
	public String value;
	/**
	 * Name of the string array of display labels; resValueId names the array of stored values at
	 * the same indexes.
	 */
	public String resId;
	public String resValueId;
	/**
	 * Chosen values as keys, each mapped to true; replaced from value by updateHashMap.
	 */
	public HashMap<String, Boolean> valueHashMap;
	/**
	 * When set, value is loaded from and saved to preferences under key.
	 */
	public boolean isPref;
	/**
	 * Lets the adapter overlay the row with the view from createMaskView.
	 */
	public boolean useMaskView;
	/**
	 * Key of another item whose value is blanked when this item's single choice changes.
	 */
	public String clearKey;
	
	public SettingItem(String title) {
		itemType =ItemType.Header;
		this.title = title;
	}
	
	public SettingItem(ItemType itemType, String key, String title, String desc, String value) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description =  desc;
		this.value = value;
	}
	public SettingItem(ItemType itemType, String key, final String title, String desc, String value, String resId, String resValueId) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description =  desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
	}
	public SettingItem(ItemType itemType, String key, final String title, String desc, String value, String resId, String resValueId, boolean isPref) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description =  desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
	}
	public SettingItem(ItemType itemType, String key, String title, String desc, String value, String resId, String resValueId, boolean isPref, String clearKey) {
		this.itemType = itemType;
		this.key = key;
		this.title = title;
		this.description =  desc;
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
		this.clearKey = clearKey;
	}
	public SettingItem(ItemType itemType, String key, int titleId, int desc, String value, boolean isPref) {
		this.itemType = itemType;
		this.key = key;
		this.title = AppUtils.getResString(titleId);
		this.description =  AppUtils.getResString(desc);
		this.value = value;
		this.isPref = isPref;
	}
	public SettingItem(ItemType itemType, String key, int titleId, int desc, String value) {
		this.itemType = itemType;
		this.key = key;
		this.title = AppUtils.getResString(titleId);
		this.description =  AppUtils.getResString(desc);
		this.value = value;
	}
	
	public SettingItem(ItemType itemType, String key, int titleId, int descId, String value, String resId, String resValueId, boolean isPref) {
		this.itemType = itemType;
		this.key = key;
		this.title = AppUtils.getResString(titleId);
		this.description =  AppUtils.getResString(descId);
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
	}
	public SettingItem(ItemType itemType, String key, int titleId, int descId, String value, String resId, String resValueId, boolean isPref, boolean useMaskView) {
		this.itemType = itemType;
		this.key = key;
		this.title = AppUtils.getResString(titleId);
		this.description =  AppUtils.getResString(descId);
		this.value = value;
		this.resId = resId;
		this.resValueId = resValueId;
		this.isPref = isPref;
		this.useMaskView = useMaskView;
	}
	public SettingItem(int titleId) {
		itemType =ItemType.Header;
		this.title = AppUtils.getResString(titleId);
	}
	
	/**
	 * Always replaces the map with a new one: value "a,b" gives keys a and b, repeated values
	 * collapse to one key, and an empty value gives an empty map.
	 */
	public void updateHashMap() {
		valueHashMap = new HashMap<String, Boolean>();
		if (!StringUtil.isEmpty(value)) {
			String[] saValues = value.split(",");
			for (int i = 0; i < saValues.length; i++) {
				valueHashMap.put(saValues[i], true);
			}
		}
	}
	
}
