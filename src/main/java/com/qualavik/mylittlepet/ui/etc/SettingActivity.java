/*
 * Shows the settings screen: SettingItems listed through an anonymous SettingAdapter subclass,
 * with custom rows for the account, app version and Facebook link. onCreate drops the usage-access
 * row below Lollipop, seeds the language row with the current balloon language, then builds the
 * views. Value changes are routed by item key to the pet service, ServerTime, StateManager or
 * PetBalloon. Tapping the nickname opens an edit dialog whose text is sent as a SetPetName
 * request; onCommandCompleted hides progress and routes replies by request tag. onResume redraws
 * the rows on every resume except the first.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.command.Command;
import app.command.EventDispatcher;
import app.command.ServerRequest;

import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.PrefsStore;

import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.StateManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.settings.SettingAdapter;
import com.qualavik.mylittlepet.settings.SettingItem;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Command.CommandListener {
	ListView listView;
	SettingAdapter adapter;

	/**
	 * Tags set on server requests so onCommandCompleted can route each reply to its handler.
	 */
	final int requestCodeNickname = 1;
	final int requestCodeLogout = 3;
	/**
	 * Lets onResume skip its refresh on the first resume, right after onCreate has built the
	 * adapter.
	 */
	boolean firstResume = true;

	/**
	 * The key strings here are what findItemByKey, onItemValueChanged, getView and onItemClick
	 * compare against, so renaming one silently disables those branches.
	 */
	SettingItem[] allItems = new SettingItem[] {
			new SettingItem(SettingItem.ItemType.Custom, "account", R.string.setting_section_my_profile, 0, null), 
			new SettingItem(SettingItem.ItemType.List, "setting.home.language", R.string.setting_item_language, 0, "kr", "balloon_lang", "balloon_lang_value", true),
			new SettingItem(SettingItem.ItemType.List, "setting.home.visible_pet", R.string.setting_item_show_pet, R.string.setting_item_show_pet_desc, "1", "pet_visible", "pet_visible_value", true), 
			new SettingItem(SettingItem.ItemType.CheckBox, "setting.home.enable_touch_pet", R.string.setting_item_touch_pet, R.string.setting_item_touch_pet_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.List, "setting.home.battery.rate", R.string.setting_item_save_mode, R.string.setting_item_save_mode_desc, "0", "battery_usage", "battery_usage_value", true), 
			new SettingItem(SettingItem.ItemType.Button, "setting.app.accessibility", R.string.setting_item_usage_access, R.string.setting_item_usage_access_desc, "", null, null, false), 
			new SettingItem(SettingItem.ItemType.Custom, "setting.app.version", R.string.setting_item_version, 0, "", null, null, false), 
			new SettingItem(SettingItem.ItemType.Custom, "facebook", R.string.etc_url_facebook, 0, "", null, null, true),
	};
	
	/**
	 * Shares the allItems array unless onCreate filters it; either way it holds the same
	 * SettingItem objects, so a value set through findItemByKey appears in the list.
	 */
	SettingItem[] visibleItems = allItems;
	
	String languageCode = "kr";
	
	/**
	 * Linear search over allItems rather than visibleItems; returns null when no key matches.
	 */
	SettingItem findItemByKey(String key) {
		for(SettingItem item : allItems) {
			if(key.equals(item.key)) return item;
		}
		return null;
	}
	
	void initViews() {
		findViewById(R.id.btn_close).setOnClickListener(this);

		adapter = new SettingAdapter(this, visibleItems) {
			@Override
			protected void onItemValueChanged(SettingItem item) {
				String key = item.key;
				// Both keys refresh the pet service's notification; only pet visibility is also
				// passed on to ServerTime.
				if("setting.home.visible_pet".equals(key)||"setting.home.enable_touch_pet".equals(key)) {
					if("setting.home.visible_pet".equals(key)) ServerTime.setHomePetVisible(item.value);
					
					PetService.startService(SettingActivity.this, "pet.action.update.notification");
				} else if("setting.sensor.use_sensor".equals(key)) {
					EventDispatcher.getInstance().dispatchEvent(23, null);
				} else if("setting.home.battery.rate".equals(key)) {
					ServerTime.updateBatteryUsage();
				} else if("setting.home.use.fence".equals(key)) {
					StateManager.getInstance().updateTimeStateEnable();
				} else if("setting.home.language".equals(key)) {
					// The chosen language is applied to balloons, kept in languageCode and saved
					// to preferences under the item's key.
					PetBalloon.setBalloonLang(item.value);
					languageCode = item.value;
					PrefsStore.setStrValue(getContext(), "setting.home.language", languageCode);
				}
			}
			
			public String[] getListItemStrings(SettingItem item, boolean isCode) {
				return super.getListItemStrings(item, isCode);
			}
			
			public View getView(int position, View view, ViewGroup parent) {
				SettingItem item = getItem(position);
				// Account, version and Facebook rows get their own layouts; every other item uses
				// the adapter's default row.
				if("account".equals(item.key)) {
					view = inflateView(R.layout.row_config_account, parent);
					fillAccountRow(view);
				} else if("setting.app.version".equals(item.key)) {
					view = inflateView(R.layout.row_config_version, parent);
					bindVersionRow(view);
				} else if("facebook".equals(item.key)) {
					view = inflateView(R.layout.row_config_facebook, parent);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.executeUrl(SettingActivity.this, getString(R.string.etc_url_facebook));
						}
					});
				} else {
					view = super.getView(position, view, parent);
				}
				
				return view;
			}
		};
		
		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		int pad = DisplayUtils.PixelFromDP(16);
		TextView tv = new TextView(this);
		tv.setText(R.string.app_copyright);
		tv.setTextColor(0xff5d4545);
		tv.setTextSize(11);
		tv.setPadding(pad, pad, pad, pad);
		listView.addFooterView(tv);
	}
	
	void fillAccountRow(View view) {
		TextView tv = (TextView)view.findViewById(R.id.text_acccount_nickname);  
		// Shows the first pet's name, so at least one pet must exist; tapping the name reaches
		// onClick, which opens the edit dialog.
		tv.setText(ProfileManager.getPets().getMyPetInfos()[0].getName());
		tv.setOnClickListener(this);
		
        PetInfo pi = ObjResourceManager.getInstance().loadPetInfo(this, getString(R.string.pet_id));
        ViewUtils.setTextView(view, R.id.tv_pet_type, pi.getName());
        ViewUtils.setTextView(view, R.id.tv_pet_desc, pi.getDesc());
	      
        // Falls back to an empty string when no email has been stored.
        ViewUtils.setTextView(view, R.id.tv_email, PrefsStore.getConfigString(this, "setting.home.email", ""));
	}

	@Override
	protected void onDataLoadFinished(boolean isDataChanged) {
		super.onDataLoadFinished(isDataChanged);
		// adapter is still null if data finishes loading before initViews has run.
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected String getScreenName() {
		return "settings";
	}
	
	void bindVersionRow(View view) {
		String version = AppUtils.getAppVersion(this);
		ViewUtils.setTextView(view, R.id.tv_row_value, version);
	}
	
	void onNicknameResult(ServerRequest req) {
		// A nonzero error code leaves the profile untouched and shows the server's message.
		if(req.getErrorCode()!=0) {
			DialogHelper.showAlertOK(this, req.getErrorMsg());
			return;
		}

		// The response body replaces the login data, and the refresh redraws the account row with
		// the new name.
		ProfileManager.getInstance().setLoginData(req.getBody(), false);
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	void startHelperService() {
		PetService.startService(getApplicationContext(), "pet.action.start.helper");
	}
	
	void onLogoutResult(ServerRequest req) {
		// Even on error the user is logged out once they dismiss the alert, so both paths end in
		// logoutAndRestart.
		if(req.getErrorCode()!=0) {
			DialogHelper.showAlertOK(this, req.getErrorMsg(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logoutAndRestart();
				}
			});
			return;
		}
		logoutAndRestart();
	}
	
	void updateNickname(String nickname) {
		// Names longer than 8 characters are cut, so "Buttercups" (10 characters) is sent as
		// "Buttercu"; null passes through unchanged.
		if(nickname!=null&&nickname.length()>8) {
			nickname = nickname.substring(0, 8);
		}

		// The progress dialog stays up until onCommandCompleted hides it.
		DialogHelper.showProgress(this);
        ServerRequest req = new ServerRequest(this, com.qualavik.mylittlepet.core.AppUtils.getAPIUrl("SetPetName"));
        req.setTag(requestCodeNickname);
        req.setData(nickname);
        req.setOnCommandResult(this);
        req.addPostBodyVariable("name", nickname);
        req.addPostBodyVariable("petUid", ProfileManager.getPets().getMyPetInfos()[0].getObjId());
        req.execute();
	}
	
	void showNicknameDialog() {
		DialogHelper.showAlertEdit(this, getString(R.string.setting_alert_edit_nickname), getString(R.string.setting_alert_edit_nickname_desc), "", "", 
				new DialogHelper.AlertEditListener() {
			@Override
			public void onAlertEditResult(int which, Object data, String text) {
				// Leading and trailing spaces are removed before updateNickname applies its length
				// limit.
				text = text.trim();
				updateNickname(text);
			}
			
			@Override
			public void onAlertEditCancelled(int which, Object data) {
				
			}
		});
	}
	
	void logoutAndRestart() {
		ProfileManager.getInstance().logout();
		finish();
		MainActivity.startMainMenu(this, null);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_close:
			finish();
			break;
			
		case R.id.text_acccount_nickname:
			showNicknameDialog();
			break;
		}
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		// Hides progress first so it closes on every outcome; when handleError returns true the
		// base class has dealt with the reply and routing stops.
		DialogHelper.hideProgress(this);
		if(handleError((ServerRequest)cmd) == true) return;
		
		switch(cmd.getTag()) {
		case requestCodeNickname:
			onNicknameResult((ServerRequest)cmd);
			break;
			
		case requestCodeLogout:
			onLogoutResult((ServerRequest)cmd);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below Lollipop the usage-access row is left out of the visible list; allItems still
		// contains it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<SettingItem> filtered = new ArrayList<>();
			for(SettingItem item : allItems) {
				if("setting.app.accessibility".equals(item.key)) continue;
				filtered.add(item);
			}
			visibleItems = filtered.toArray(new SettingItem[0]);
		}

		// Seeds the language row with the current balloon language before the adapter is built;
		// relies on that key existing, since findItemByKey returns null otherwise.
		findItemByKey("setting.home.language").value = PetBalloon.getBalloonLang();
		
		setContentView(R.layout.activity_setting);
		
		initViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// positions past the listed items belong to the footer
		if(position>=visibleItems.length) return;
		
		SettingItem item = adapter.getItem(position);
		// The version row only displays information and takes no action.
		if(item.key.equals("setting.app.version")) {
			return;
		}

		if(item.key.equals("facebook")) {
			AppUtils.executeUrl(this, getString(R.string.etc_url_facebook));
			return;
		} else if(item.key.equals("setting.app.accessibility")) {
			startHelperService();
			return;
		}
		
		// List and MultiList items open a chooser dialog; other item types do nothing here.
		switch(item.itemType) {
		case List:
			adapter.showListItemDialog(this, item);
			break;
		case MultiList:
			adapter.showMultiListItemDialog(this, item);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(firstResume==true) {
			firstResume = false;
		} else {
			// Later resumes redraw the rows so values changed while this screen was hidden are
			// shown.
			adapter.notifyDataSetChanged();
		}
	}
}
