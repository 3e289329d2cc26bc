/*
 * Owns the signed-in user's profile, pet list and user-action data as one shared instance whose
 * sections init fills. setLoginData applies a server reply in a fixed order: server clock,
 * profile, pets, pruning of HeartManager's queue, notices, and then a profile-changed event.
 * logout clears stored preferences and the sections, replaces the shared instance with a freshly
 * initialised one, and then logs out the other managers.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.os.Bundle;

import app.util.AppLogger;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.PrefsStore;
import app.util.StringUtil;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.data.state.PetListSection;
import com.qualavik.mylittlepet.data.state.ProfileSection;
import com.qualavik.mylittlepet.data.state.UserActionSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
	static ProfileManager instance = null;
	public static ProfileManager getInstance()
	{
		if(instance == null)
			instance = new ProfileManager();
		return instance;
	}
	
	/**
	 * Returns the current instance's section, which is null until init has run on that instance.
	 */
	public static PetListSection getPets()
	{
		return ProfileManager.getInstance().pets;
	}
	
	public static ProfileSection getProfile()
	{
		return ProfileManager.getInstance().profile;
	}
	
	public static UserActionSection getUserActionData() {
		return getInstance().userActionData;
	}
	
	ProfileSection profile;
	PetListSection pets;
	UserActionSection userActionData;
	
	public String getMemberUid() {
		String result = profile.getMemberUid();
		// Falls back to the stored "memberUid" preference when the profile has none.
		return result == null ? PrefsStore.getStrValue(AppEnvironment.getInstance().getContext(), "memberUid", null) : result;
	}
	
	public boolean hasAccount() {
		return !StringUtil.isEmpty(getMemberUid());
	}
	
	/**
	 * Profile and pets read from the same login2.dat bundle, while the user-action section is
	 * passed null instead.
	 */
	public void init(Context context)
	{
		// Load Profile and Pet List
		String path = context.getFilesDir() + "/login2.dat";
		Bundle bundle = FileUtils.readBundleFromFile(ProfileManager.class.getClassLoader(), path);
		
		profile = new ProfileSection();
		profile.loadFromFile(context, bundle);

		pets = new PetListSection();
		pets.loadFromFile(context, bundle);

		userActionData = new UserActionSection();
		userActionData.loadFromFile(context, null);
		
		AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "MyProfile Init - memberUid : " + getMemberUid());
		AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "MyProfile Init - isLoginDataReady : " + isLoginDataReady());
	}
	
	public boolean isLoginDataReady() {
		// True only when at least one own pet is loaded.
		return pets.getMyPetInfos() != null && pets.getMyPetInfos().length != 0;
	}
	
	/**
	 * Preferences are cleared first, so the getMemberUid fallback no longer finds the old id. The
	 * other managers log out only after the new instance exists, so they see empty sections.
	 */
	public void logout()
	{
		Context context = AppEnvironment.getInstance().getContext();
		PrefsStore.clearAll(context);
		
		profile.clear(context);
		pets.clear(context);
		userActionData.clear(context);
		
		// Code still holding the old instance keeps its cleared sections; getInstance now returns
		// the new one.
		instance = null;
		getInstance().init(context);

		// logout of the other managers ///////////////////////////////////
		HeartManager.getInstance().logout();

		NotiPopupManager.getInstance().logout();
		ExclamationManager.getInstance().logout(context);
		BalloonManager.getInstance().logout(context);
		NewsCountManager.getInstance().logout(context);
		NewsManager.getInstance().logout(context);
	}

	/**
	 * Overload that passes isLoggedIn as false.
	 */
	public void setLoginData(JSONObject jsonResult, boolean bHomePetListClear) {
		setLoginData(jsonResult, bHomePetListClear, false);
	}
	public void setLoginData(JSONObject jsonResult, boolean bHomePetListClear, boolean isLoggedIn) {
		// A null reply returns without sending the profile-changed event.
		if(jsonResult == null) return;
		
		final Context context = AppEnvironment.getInstance().getContext();
		
		if(jsonResult.has("serverDate"))
			ServerTime.setServerDate(1000 * JsonUtils.getJsonLong(jsonResult, "serverDate", 0));
		
		profile.update(context, jsonResult, isLoggedIn);
		
		JSONArray petList = JsonUtils.getJsonArray(jsonResult, "pets");
		if(petList != null) {
			// The pet array is wrapped under "data" so it can be passed as a JSONObject to
			// pets.update.
			JSONObject infos = new JSONObject();
			try {
				infos.put("data", petList);
			} catch(JSONException e1) {
				e1.printStackTrace();
			}

			pets.update(context, infos, isLoggedIn);
			// Only the home-pet check depends on the flag; the duplicate check runs for every
			// reply that contains "pets".
			if(bHomePetListClear) pets.checkNoHomePetsState();
			pets.checkDuplicated();
		}			

		// Runs whether or not the reply had pets, pruning pending hearts against "heartTime".
		HeartManager.getInstance().updateHeartTimeInfo(jsonResult);

		JSONArray logList = JsonUtils.getJsonArray(jsonResult, "noticeList");
		if(logList != null)
			NotiPopupManager.getInstance().updateNotiList(logList, 0);

		// Sent for every non-null reply, including one with no profile fields.
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PROFILE_CHANGED, null);
	}
	
}
