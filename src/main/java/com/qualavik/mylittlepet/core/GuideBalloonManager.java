/*
 * Decides when the first-use guide balloons for tap, petting and drag may appear, and shows them.
 * Per-guide flags and last-shown times are stored in preferences under keys built from the enum
 * ordinal, so the enum order must stay stable. A two-hour cooldown is measured with ServerTime,
 * and the time of a guide is recorded when a balloon event reports that the guide balloon stayed
 * visible long enough. The singleton registers for the show and hide balloon events when it is
 * first created.
 */
package com.qualavik.mylittlepet.core;

import android.content.Context;
import android.graphics.Point;

import app.util.DisplayUtils;
import app.util.PrefsStore;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;

public class GuideBalloonManager implements EventDispatcher.EventObserver {
	static GuideBalloonManager instance = null;
	/**
	 * Ordinals are part of the preference key names, so reordering or inserting values would move
	 * saved settings to a different guide.
	 */
	public static enum GuideType { SingleTap, Petting, Dragging, MainMenu, Speech, NoPet, DoubleTap };
	
	PetControl currentPetControl;
	
	public static GuideBalloonManager getInstance() {
		if (instance == null)
			instance = new GuideBalloonManager();
		
		return instance;
	}
	
	/**
	 * Registration happens once, on the first getInstance call, so events dispatched before that
	 * are not received.
	 */
	GuideBalloonManager() {
		EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SHOW_BALLOON, this);
		EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HIDE_BALLOON, this);
	}
	
	void onGuideTapEvent(PetControl petControl) {
		PetBalloon balloon = petControl.getCurrentBalloon();
		if (balloon == null || balloon.getTag() != PetBalloon.TAG_GUIDE)
			return;
	}
	
	/**
	 * Only guide-tagged balloons shown for more than 3 seconds start the cooldown, so a balloon
	 * dismissed quickly can appear again without waiting two hours.
	 */
	void onGuideBalloonShown(PetControl petControl) {
		PetBalloon balloon = petControl.getCurrentBalloon();
		if (balloon == null || balloon.getTag() != PetBalloon.TAG_GUIDE)
			return;
		
		if (balloon.getShowDuration() > 3000) {
			GuideType guideType = (GuideType)balloon.getData();
			Context context = AppEnvironment.getInstance().getContext();
			setGuideBalloonTime(context, guideType);
		}
	}
	
	/**
	 * Defaults to true, so a guide stays enabled until setCanShowGuide turns it off.
	 */
	public boolean canShowGuide(Context context, GuideType guideType) {
		return PrefsStore.getConfigBool(context, "Guide_" + guideType.ordinal() + "_CanShow", true);
	}
	
	public boolean canShowGuideBalloon(Context context, GuideType guideType) {
		// Only SingleTap, Petting and Dragging come before MainMenu, so every other type returns
		// false here.
		if (guideType.ordinal() >= GuideType.MainMenu.ordinal())
			return false;

		if (!canShowGuide(context, guideType))
			return false;
		
		String settingKeyName = "Guide_" + guideType.ordinal() + "_LastBalloonTime";
		
		boolean canShow = false;
		long currentTime = ServerTime.getCurrentServerTime();
		// The current time is used as the default, so a guide with no saved time compares equal
		// and is handled as the first check.
		long lastBalloonTime = PrefsStore.getConfigLong(context, settingKeyName, currentTime);
		
		// Example: with a saved time t, a check at t + 7,200,001 ms may show the balloon, and any
		// check at or before t + 7,200,000 ms may not.
		if (currentTime > lastBalloonTime + 7200000) // 2 hour
			canShow = true;
		else if (currentTime == lastBalloonTime) { // first time
			// The first check saves the current time and returns false, so a guide can first
			// appear two hours after it was first considered.
			PrefsStore.setConfigLong(context, settingKeyName, currentTime);
		}
		return canShow;
	}
	
	public PetControl getCurrentPetControl() {
		return currentPetControl;
	}
	
	/**
	 * Types without a case, including MainMenu, return an empty string.
	 */
	public String getGuideBalloonMessage(GuideType guideType, boolean isEnglish) {
		String text = "";
		switch (guideType) {
			case SingleTap:
				text = AppUtils.getResString(isEnglish ? R.string.tutorial_ui_guide_tap_en : R.string.tutorial_ui_guide_tap_kr);
				break;
			case Petting:
				text = AppUtils.getResString(isEnglish ? R.string.tutorial_ui_guide_petting_en : R.string.tutorial_ui_guide_petting_kr);
				break;
			case Dragging:
				text = AppUtils.getResString(isEnglish ? R.string.tutorial_ui_guide_drag_en : R.string.tutorial_ui_guide_drag_kr);
				break;
			case MainMenu:
				break;
		}
		return text;
	}
	
	/**
	 * The show event goes to onGuideTapEvent, and the hide event goes to onGuideBalloonShown,
	 * which is where the cooldown is recorded.
	 */
	@Override public void onEventDispatched(int eventId, Object data) {
		switch (eventId) {
			case AppUtils.EVTID_SHOW_BALLOON:
				onGuideTapEvent((PetControl)data);
				break;
			case AppUtils.EVTID_HIDE_BALLOON:
				onGuideBalloonShown((PetControl)data);
				break;
		}
	}

	public void setCanShowGuide(Context context, GuideType guideType, boolean canShowGuide) {
		PrefsStore.setConfigBool(context, "Guide_" + guideType.ordinal() + "_CanShow", canShowGuide);
	}
	
	public void setCurrentPetControl(PetControl currentPetControl) {
		this.currentPetControl = currentPetControl;
	}
	
	/**
	 * Uses the server clock, the same one canShowGuideBalloon compares against.
	 */
	public void setGuideBalloonTime(Context context, GuideType guideType) {
		long currentTime = ServerTime.getCurrentServerTime();
		
		String settingKeyName = "Guide_" + guideType.ordinal() + "_LastBalloonTime";
		PrefsStore.setConfigLong(context, settingKeyName, currentTime);
	}
	
	/**
	 * Moves the pet to the center of the display and then shows a 5-second guide balloon in both
	 * Korean and English.
	 */
	public void showGuideBalloon(PetControl petControl, GuideType guideType) {

		Point size = DisplayUtils.getDisplaySize(true);
		Point targetPos = new Point();
		targetPos.set(size.x / 2, size.y / 2);

		petControl.setInitialCenter(true);
		petControl.moveObjPosition(targetPos, false);
		
		String message = getGuideBalloonMessage(guideType, false);
		String messageEn = getGuideBalloonMessage(guideType, true);
		// The guide type is stored as the balloon's data so that onGuideBalloonShown can find
		// which guide to time.
		PetBalloon balloon = new PetBalloon(PetBalloon.BalloonType.General, message, messageEn, 5000, 0, PetBalloon.TAG_GUIDE, guideType);
		petControl.showBalloon(balloon, false);
	}
}
