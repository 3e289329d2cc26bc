/*
 * Binds an array of SettingItem rows to a list, drawing a row layout chosen by item type and
 * editing values through checkboxes and dialogs. Items marked isPref take their value from
 * PrefsStore when the adapter is built, and write it back whenever a checkbox, text, single-choice
 * or multi-choice dialog changes it. The dialog methods keep the item being edited in
 * selectedItem, and for multi-choice also its value array in multiListStrings, so click handlers
 * act on the last dialog opened. After each change the list is refreshed and onItemValueChanged
 * lets a subclass react, while createMaskView lets a subclass overlay a row.
 */
package com.qualavik.mylittlepet.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.PrefsStore;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;

import java.util.HashMap;
import java.util.Iterator;

public class SettingAdapter  extends ArrayAdapter<SettingItem> implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Item of the dialog opened last; every dialog click handler reads it, so opening another
	 * dialog retargets them.
	 */
	SettingItem selectedItem;
	/**
	 * Value strings of the multi-choice dialog's item, indexed like its checkboxes, so a click
	 * index maps to the key toggled in valueHashMap.
	 */
	String[] multiListStrings;
	Activity activity;
	public SettingAdapter(Context context, SettingItem[] items) {
		super(context, 0, items);
		for (int i = 0; i < items.length; i++) {
			SettingItem s = items[i];
			if (s.isPref) {
				// A stored preference wins; the value given at construction is only the default
				// when nothing is saved under key.
				s.value = PrefsStore.getConfigString(context, s.key, s.value);
			}
		}
	}
	
	View createRowView(int layoutId, ViewGroup parent) {
		return ViewUtils.safeInflate(getContext(), layoutId, parent);	
	}
	/**
	 * Returns null here, which hides the mask layer even for rows with useMaskView; a subclass
	 * returns a view to cover the row.
	 */
	protected View createMaskView(SettingItem item) {
		return null;
	}
	/**
	 * Empty hook, called after a value has changed and been stored.
	 */
	protected void onItemValueChanged(SettingItem item) {
		
	}
	
	@Override
	public int getItemViewType(int position) {
		// Ordinals run from 0 to one less than getViewTypeCount, so a recycled convertView always
		// comes from a row of the same type and layout.
		return getItem(position).itemType.ordinal();
	}
	
	/**
	 * Looks up a string-array resource by name: resValueId gives stored values, resId gives
	 * display labels, matched by index. Returns null when the name is not a defined array.
	 */
	public String[] getListItemStrings(SettingItem item, boolean valueString) {
		String packageName = getContext().getPackageName();
		int resId;
		if (valueString) {
			resId = getContext().getResources().getIdentifier(item.resValueId, "array", packageName);
		}
		else {
			resId = getContext().getResources().getIdentifier(item.resId, "array", packageName);	
		}
		
		if (resId == 0) return null;
		return getContext().getResources().getStringArray(resId);
	}
	/**
	 * Returns the first index whose value equals selectedValue, or defIndex when none does; values
	 * {"s","m","l"} with "m" give 1.
	 */
	public int getListSelectedIndex(String[] sValues, String selectedValue, int defIndex) {
		for (int i = 0; i < sValues.length; i++) {
			if (selectedValue.equals(sValues[i])) return i;
		}		
		return defIndex;
	}
	/**
	 * One flag per value, true when that value is a key of selectedValues; null entries stay
	 * false.
	 */
	public boolean[] getListSelectedIndexes(String[] sValues, HashMap<String,Boolean> selectedValues) {
		boolean[] ret = new boolean[sValues.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = false;
			if (sValues[i] != null && selectedValues.containsKey(sValues[i])) ret[i] = true;
				
		}		
		return ret;
	}
	
	
	
	// 속성목록을 보여주는 View를 리턴한다.
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View viewCell = convertView;		
		SettingItem item = getItem(position);
		
		switch(item.itemType) {
		case Header:
			if (viewCell == null) {
				viewCell = createRowView(R.layout.row_config_header, parent);				
			}
			// Hides the top spacer for the first header so the list does not open with a gap.
			viewCell.findViewById(R.id.view_top_margin).setVisibility(position==0 ? View.GONE : View.VISIBLE);
			break;
		case List:
			if (viewCell == null) {
	            viewCell = createRowView(R.layout.row_config_listitem, parent);
			}
			TextView tvValue = (TextView)viewCell.findViewById(R.id.tv_row_value);			
			String sValue = AppUtils.getResString(R.string.setting_ui_none);
			if (!StringUtil.isEmpty(item.resId)) {
				String[]saValues = getListItemStrings(item, true);
				// Maps the stored value to its label by index across the two arrays: values
				// {"0","1"} with labels {"Off","On"} and value "1" show "On"; a value not in the
				// array shows the none text.
				int idx = getListSelectedIndex(saValues, item.value, -1);			
				sValue = idx==-1 ? AppUtils.getResString(R.string.setting_ui_none) : getListItemStrings(item, false)[idx];	
			}
			else if (!StringUtil.isEmpty( item.value)) {
				// Rows without arrays show the raw value, such as text set by the edit dialog.
				sValue = item.value;
			}
			tvValue.setText(sValue);
			viewCell.findViewById(R.id.tv_row_desc).setVisibility(StringUtil.isEmpty(item.description) ?  View.GONE : View.VISIBLE);
			((TextView)viewCell.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
			break;
		case MultiList:
			if (viewCell == null) {
				viewCell = createRowView(R.layout.row_config_listitem, parent);
			}
			TextView tvListValue = (TextView)viewCell.findViewById(R.id.tv_row_value);
			String[] sItemValues = getListItemStrings(item, true);
			String[] sItems = getListItemStrings(item, false);
			// Rebuilds valueHashMap from the comma-joined value so the summary, and a later
			// multi-choice dialog, match what is stored.
			item.updateHashMap();
			boolean[] bCB = getListSelectedIndexes(sItemValues, item.valueHashMap);
			int selectedCount = 0;
			String sSelectedValue = "";		// 처음 선택된 항목을 표시해준다
			// Counts checked entries in array order and keeps the first label; with three checked,
			// that label and 2 go into the summary format.
			for (int i = 0; i < bCB.length; i++) {				
				if (bCB[i]) {
					if (selectedCount == 0) {
						sSelectedValue =  sItems[i];	
					}
					selectedCount++;
				}
			}
			if (selectedCount == 0) {
				tvListValue.setText(AppUtils.getResString(R.string.setting_ui_none));	
			}
			else if (selectedCount == 1) {
				tvListValue.setText(sSelectedValue);	
			}
			else {
				tvListValue.setText(String.format(AppUtils.getResString(R.string.setting_ui_selected_info), sSelectedValue, selectedCount-1));
			}
			
			((TextView)viewCell.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
			break;
		case CheckBox:
			if (viewCell == null) {
				viewCell = createRowView(R.layout.row_config_checkbox, parent);				
			}			
			CheckBox checkBox = (CheckBox)viewCell.findViewById(R.id.check_value);
			// The listener is removed before setChecked so rebinding a recycled checkbox does not
			// fire onCheckedChanged for the previous item and rewrite its value.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked("1".equals(item.value));
			checkBox.setOnCheckedChangeListener(this);
			// The tag carries the item to onCheckedChanged, since one listener serves every
			// checkbox row.
			checkBox.setTag(item);
			((TextView)viewCell.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
			break;
		case Button:
			if (viewCell == null) {
				viewCell = createRowView(R.layout.row_config_button, parent);								
			}			
			viewCell.findViewById(R.id.tv_row_desc).setVisibility(StringUtil.isEmpty(item.description) ? View.GONE : View.VISIBLE);
			((TextView)viewCell.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
			break;
		case Custom:
			break;
		}
		((TextView)viewCell.findViewById(R.id.tv_row_title)).setText(item.title);
		// Rows whose layout has a mask layer get it shown or hidden on every bind, clearing views
		// left by a recycled row.
		FrameLayout layerLayout = ((FrameLayout)viewCell.findViewById(R.id.layer_mask_view));
		if (layerLayout != null) {
			if (item.useMaskView) {
				View maskView = createMaskView(item);
				if (maskView != null) {
					layerLayout.removeAllViews();
					layerLayout.setVisibility(View.VISIBLE);
					layerLayout.addView(maskView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
				else {
					layerLayout.setVisibility(View.GONE);
				}
			}
			else {
				layerLayout.setVisibility(View.GONE);	
			}
		}
		return viewCell;
	}
	
	// 항목 종류에 따라 선택 가능 여부를 돌려준다.
	@Override
	public boolean isEnabled(int position) {
		SettingItem item = getItem(position);
		boolean ret = true;
		switch(item.itemType) {
		case Header:
			ret = false;
			break;
		case List:
			break;
		case MultiList:
			break;
		case CheckBox:
			// Check Box의 경우 현재 체크는 OnCheckedChanged에 의해서 이루어지고 있으므로 
			// 사용자가 실수로 선택하도록 하지 않도록 이벤트를 막는다
			ret = false;
			break;
		case Button:
			break;
		case Custom:
			ret = false;
			break;
		}
		return ret;
	}
	
	@Override
	public int getViewTypeCount() {
		// One view type per enum constant, matching the ordinals from getItemViewType.
		return SettingItem.ItemType.values().length;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SettingItem item = (SettingItem)buttonView.getTag(); 
		String sOldValue = item.value;
		// Checkbox values are stored as "1" or "0"; nothing is written or announced when the state
		// already matches.
		String sNewValue = isChecked ? "1" : "0";
		if (!sNewValue.equals(sOldValue)) {
			item.value = sNewValue;
			if (item.isPref) {
				PrefsStore.setConfigString(getContext(), item.key,  item.value);	
			}
			onItemValueChanged(item);
		}
	}
	
	public void showEditListItemDialog(Activity activity, SettingItem item) {
		this.selectedItem = item;
		
		FrameLayout layout = new FrameLayout(activity);
		final EditText editText = new EditText(activity);
		editText.setHint(item.title);
		editText.setText(item.value);
		// Selects the whole current text so typing replaces it.
		editText.setSelection(0, item.value.length());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( 
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margin of 10dp on every side, converted to pixels for the screen density.
        int dp10 = DisplayUtils.PixelFromDP(10.0F);
        params.setMargins(dp10, dp10, dp10, dp10);		
		layout.addView(editText, params);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(item.title);
		builder.setView(layout);
		builder.setNegativeButton(AppUtils.getResString(R.string.common_button_cancel), null);
		builder.setPositiveButton(AppUtils.getResString(R.string.common_button_ok), new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int which) {
				String sValue = editText.getText().toString();
				if (!sValue.equals(selectedItem.value)) {
					selectedItem.value = sValue;
					if (selectedItem.isPref) {
						PrefsStore.setConfigString(getContext(), selectedItem.key,  selectedItem.value);
					}
					notifyDataSetChanged();
					onItemValueChanged(selectedItem);
				}
				}});
		builder.show();
		
	}
	/**
	 * Opens a single-choice dialog with the current value's entry checked, or none when the value
	 * matches no entry; returns false without a dialog when the label array does not exist.
	 */
	public boolean showListItemDialog(Activity activity, SettingItem item){
		selectedItem = item;
		this.activity = activity;
		boolean ret = false;
		String[] saItems = getListItemStrings(item, false);		// 리스트에 표시되는 스트링
		if (saItems != null) {
			String[]saValues = getListItemStrings(item, true);
			int sel = getListSelectedIndex(saValues, item.value,-1);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(item.title);
			builder.setNegativeButton(AppUtils.getResString(R.string.common_button_cancel), null);
			
			builder.setSingleChoiceItems(saItems, sel, new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					String sOldValue = selectedItem.value;
					// The tapped label's index picks the value at the same index in the values
					// array.
					String sNewValue = getListItemStrings(selectedItem, true)[which];
					// 현재 선택된 항목과 같은 것을 선택한 경우 그대로 리턴
					if (sNewValue.equals(sOldValue)) {
						dialog.dismiss();
					}
					else {
						selectedItem.value = sNewValue;
						if (selectedItem.isPref) {
							PrefsStore.setConfigString(getContext(), selectedItem.key,  selectedItem.value);
						}
						notifyDataSetChanged();
						dialog.dismiss();
						// After a change, blanks the first item whose key equals clearKey, in
						// memory and in preferences, so a dependent setting is reset.
						if (!StringUtil.isEmpty(selectedItem.clearKey)) {
							int count = getCount();
							for (int i = 0; i < count; i++) {
								SettingItem s = getItem(i);
								if (selectedItem.clearKey.equals(s.key)) {
									s.value = "";
									if (s.isPref) {
										PrefsStore.setConfigString(getContext(), s.key, s.value);
									}
									break;
								}
							}
						}
						notifyDataSetChanged();
					
						onItemValueChanged(selectedItem);
					}
				}});
				
			builder.show();
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * Opens a checkbox dialog whose ticks edit selectedItem.valueHashMap in place; the map must
	 * already exist through updateHashMap, as getView does for MultiList rows. Returns false
	 * without a dialog when the label array does not exist.
	 */
	public boolean showMultiListItemDialog(Activity activity, SettingItem item){
		selectedItem = item;
		this.activity = activity;
		
		boolean ret = false;
		String[] saItems = getListItemStrings(item, false);
		if (saItems != null) {
			multiListStrings = getListItemStrings(item, true);
			boolean[] bCB = getListSelectedIndexes(multiListStrings, item.valueHashMap);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(item.title);
			builder.setNegativeButton(AppUtils.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					// Cancel discards the ticks by rebuilding the map from the unchanged value.
					selectedItem.updateHashMap();
				}
			});
			builder.setPositiveButton(AppUtils.getResString(R.string.common_button_ok), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					// Joins the checked keys with commas in HashMap iteration order, which need
					// not match the array order; ticks on "a" and "c" store "a,c" or "c,a".
					Iterator<String> it = selectedItem.valueHashMap.keySet().iterator();
					StringBuffer sb = new StringBuffer(8192);
					while(it.hasNext()) {
						if (sb.length() != 0) sb.append(',');
						sb.append(it.next());
					}
					String sNewValue = sb.toString();
					if (!sNewValue.equals(selectedItem.value)) {
						selectedItem.value = sNewValue;
						if (selectedItem.isPref) {
							PrefsStore.setConfigString(getContext(), selectedItem.key,  selectedItem.value);
						}
						notifyDataSetChanged();
						onItemValueChanged(selectedItem);
					}
				}
			});
			builder.setMultiChoiceItems(saItems, bCB, new DialogInterface.OnMultiChoiceClickListener() {
	
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Toggles by key presence rather than by isChecked; this stays in step with
					// the dialog because both start from the same flags.
					String s = multiListStrings[which];
					if (selectedItem.valueHashMap.containsKey(s)) {
						selectedItem.valueHashMap.remove(s);
					}
					else {
						selectedItem.valueHashMap.put(s, true);
					}
					
				}
			});
			builder.show();
			ret = true;
		}		
		return ret;
	}	
}
