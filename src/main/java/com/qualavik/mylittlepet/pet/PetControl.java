/*
 * Drives one pet view on top of the generic balloon control. It binds a UserPetInfo, saves the
 * pet's true states and heart cool times to a per-pet file, and in home mode saves its position
 * relative to the screen. addHeart grants a heart only after passing a heart table check, a random
 * roll, the cool time and a daily cap, then shows a HeartDecoView; each heart balloon is mirrored
 * into the static pendingHeartInfos map so a rebuilt control for the same pet can restore it once
 * its resource loads. Exclamation, photo, speech, in-date and heart balloons each live in one
 * field, cleared when the view reports removal through notifyRemoveDecoView.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ExclamationManager;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.core.SpeechController;
import com.qualavik.mylittlepet.core.StateManager;
import com.qualavik.mylittlepet.data.AddHeartInfo;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.HeartTable;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.data.PetHeartCoolTime;
import com.qualavik.mylittlepet.data.PetSnapshot;
import com.qualavik.mylittlepet.data.TodayHeartInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.photo.BGPhotoItem;
import com.qualavik.mylittlepet.ui.photo.PhotoManager;

import app.command.EventDispatcher;
import app.util.AppLogger;
import app.util.FileUtils;
import app.util.PrefsStore;
import app.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class PetControl extends ObjBalloonControl {
	
	/**
	 * Keyed by pet object id and shared by every instance: an entry is put when a heart balloon is
	 * added, taken once in onObjResourceResult, and removed when the balloon is removed, so an
	 * unclaimed heart outlives the control until its expire time.
	 */
	static HashMap<String, AddHeartInfo> pendingHeartInfos = new HashMap<String, AddHeartInfo>();

	protected UserPetInfo userPetInfo;
	protected boolean inDateView;
	protected InDateDecoView inDateBalloon;
	protected HeartDecoView heartBalloon;
	protected ExclamationDecoView exclamationBalloon;
	/**
	 * Starts false, so addHeart and the pending-heart restore do nothing until
	 * setCanReceiveHeart(true) is called.
	 */
	protected boolean canReceiveHeart = false;
	/**
	 * Saved instead of the current y ratio while the pet holds the fence state, so the stored
	 * position stays on its fence row; loadHomePetSetting clamps it to 0.1..0.9.
	 */
	protected float lastFenceRY;	// 울타리 사이에 있을 때의 rx, ry
	protected boolean isRoomControl;
	/**
	 * Filled lazily by canFly; null means not yet computed, and once set it is never recomputed.
	 */
	protected Boolean canFlyCache;
	protected PhotoBalloonView photoBalloon;
	protected DecoViewBase speechBalloon;


	public PetControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PetControl(Context context, boolean isHome) {
		super(context, isHome);
	}

	public void setUserPetInfo(UserPetInfo value) {
		// Setting the info reloads states and cool times from that pet's file at once, replacing
		// whatever objStates held.
		userPetInfo = value;
		loadPetState();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only home controls listen for event 24, and detaching unregisters under the same
		// condition, so registration stays balanced.
		if (desktopMode)
			EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_USER_PRESENT, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (desktopMode)
			EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_USER_PRESENT, this);
	}
	
	@Override
	public void onEventDispatched(int eventId, Object param) {
		switch (eventId) {
		case AppUtils.EVTID_USER_PRESENT:
			updateLayoutPosition(finalObjPosition.x, finalObjPosition.y, true);
			break;
		default:
			super.onEventDispatched(eventId, param);
		}
	}

	@Override
	protected void onBalloonTap() {
		// While an exclamation is shown, tapping the balloon opens its popup instead of running
		// the default balloon handling.
		if (exclamationBalloon != null) {
			exclamationBalloon.showPopup();
		}
		else {
			super.onBalloonTap();
		}
	}

	@Override
	protected void onPetTap() {
		// Feedback sounds play only outside the home view; touch, pick, drop and petting use the
		// same guard.
		if (!desktopMode)
			SoundManager.getInstance().playSound(null, "[pet_tap.ogg]", 0);
	}
	@Override
	protected void onPetTouch() {
		if (!desktopMode)
			SoundManager.getInstance().playSound(null, "[pet_tap.ogg]", 0);
	}

	@Override
	protected void onPetPick() {
		if (!desktopMode)
			SoundManager.getInstance().playSound(null, "[pet_pick.ogg]", 0);
	}
	@Override
	protected void onPetDrop() {
		if (!desktopMode)
			SoundManager.getInstance().playSound(null,  "[pet_drop.ogg]",  0);
	}

	@Override
	protected void onPetPetting() {
		if (!desktopMode)
			SoundManager.getInstance().playSound(null, "[pet_petting.ogg]", 0);
	}

	@Override
	protected void onPopupRequest() {
		if (exclamationBalloon != null) {
			exclamationBalloon.showPopup();
		} else {
			super.onPopupRequest();
		}
	}
	
	public void showInDateView(boolean shown) {
		// The flag is stored first so showInDateBalloon, also called when the resource finishes
		// loading, can still create the balloon if resources were not ready yet.
		inDateView = shown;
		if (inDateView)
			showInDateBalloon();
		else if (inDateBalloon != null)
			inDateBalloon.hide();
	}

	protected void showInDateBalloon() {
		// Creates at most one balloon, and only with the flag on and a ready resource, so repeated
		// calls do nothing and a late resource load fills it in.
		if (inDateView && objResource != null && isInitialized && inDateBalloon == null) {
			inDateBalloon = new InDateDecoView(getContext(), desktopMode, this, getUserPetInfo(), isMyPet());
			inDateBalloon.show(getBGWidth(), getBGHeight());
		}
	}
	void hideSpeechBalloon() {
		if (speechBalloon != null) {
			// Nulling after hide stops the field from pointing at a dismissed view.
			speechBalloon.hide();
			speechBalloon = null;
		}
	}

	@Override
	public void hideSpeechUI() {
		if (desktopMode)
			hideSpeechBalloon();
	}

	@Override
	public void showSpeechErrorUI() {
		// Unlike the play and start views, the error view is shown in any mode.
		hideSpeechBalloon();
		speechBalloon = new SpeechErrorView(getContext(), desktopMode, this);
		speechBalloon.show(getBGWidth(), getBGHeight());
	}

	@Override
	public void showSpeechPlayUI() {
		if (desktopMode) {
			hideSpeechBalloon();
			speechBalloon = new SpeechPlayView(getContext(), desktopMode, this);
			speechBalloon.show(getBGWidth(), getBGHeight());
		}
	}

	@Override
	public void showSpeechStartUI() {
		if (desktopMode) {
			// If the listening view is already up, repeated start calls keep it rather than
			// recreating it.
			if (speechBalloon != null && speechBalloon instanceof SpeechOnView)
				return;
			hideSpeechBalloon();
			speechBalloon = SpeechOnView.getInstance(getContext(), desktopMode, this);
			speechBalloon.show(getBGWidth(), getBGHeight());
		}
	}

	@Override
	protected void playScenario(Scenario sc, boolean startFromHome, ObjControl callee) {
		// With scenario history on, a snapshot of the scenario, wall-clock time and pet info is
		// dispatched as event 37 before playing.
		if (AppUtils.IS_SCENARIO_HISTORY_ON && sc != null) {
			PetSnapshot ps = new PetSnapshot();
			ps.scenario = sc;
			ps.time = System.currentTimeMillis();
			ps.petInfo = (objResource == null ? null : (PetInfo)objResource.info);
			
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SCENARIO_HISTORY, ps);
		}
		
		// Active status is released and, outside home or when started from home, taken again
		// before the base class plays the scenario.
		releaseActive();
		if (!desktopMode || startFromHome)
			tryActivate(true);
		super.playScenario(sc, startFromHome, callee);
	}

	@Override
	protected Boolean checkState(int stateHash) {
		// ret stays null only when neither the base class nor StateManager knows the hash, meaning
		// the state is unknown.
		Boolean ret = null;
		if (stateHash == AppUtils.STATE_HASH_HUNGRY) {
			// Pets without info and visiting pets are never hungry.
			if (userPetInfo == null)
				ret = false;
			else if (userPetInfo instanceof VisitingPetInfo) // 친구펫에는 배고픔/배부름 개념이 없다.
				ret = false;
			else {
				// At home a pending new photo suppresses hunger.
				if (desktopMode && PhotoManager.getInstance().checkNewPhoto())
					return false;
				
				long hungryTime = ServerTime.getCurrentServerTime() - userPetInfo.getLastFeedTime();
	
				// Hungry means more than 8 hours (28,800,000 ms) since the last feed on server
				// time; fed 9 hours ago gives 32,400,000, so true, and event 88 is dispatched on
				// every successful check.
				ret = (hungryTime > (8 * 3600L * 1000L)); // 3600 secs per hour
				if (ret)
					EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_HUNGRY_MODE, true);
			}
		} 
		else if (stateHash == AppUtils.STATE_HASH_PHOTOINFO_TIME) {
			// The photo date and place states only test whether the preference exists, with 0 and
			// null as the absent markers.
			long photoDate = PrefsStore.getLongValue(getContext(), "BGFileDate", 0);
			ret = (photoDate != 0);
		}
		else if (stateHash == AppUtils.STATE_HASH_PHOTOINFO_PLACE) {
			String photoPlace = PrefsStore.getStrValue(getContext(), "BGFilePlace", null);
			ret = (photoPlace != null);
		}
		else if (stateHash == AppUtils.STATE_HASH_HOME) {
			ret = desktopMode;
		}
		else if (stateHash == AppUtils.STATE_HASH_ROOM) {
			ret = isRoomControl;
		}
		else {
			// Unhandled hashes go to the base class first, then to the realtime check in
			// StateManager.
			ret = super.checkState(stateHash);
			if (ret == null)
				ret = StateManager.getInstance().checkRealtimeState(stateHash);
		}
		return ret;
	}
	
	/**
	 * Keeps the pet at the same fraction of the screen when the view size changes, then applies
	 * delta.
	 */
	public void updateRotation(Point delta, Point oldViewSize, Point newViewSize) {
		// screen의 크기가 변했을 때 size를 갱신해주고
		// d의 x, y 좌표의 비율에 맞춰 delta를 계산해준다.
		float rx = (float)destination.x / oldViewSize.x;
		// Example: offset x 300 in a 600-wide view gives rx 0.5, so in a 1000-wide view the offset
		// becomes 500; the cast to int drops fractions.
		float ry = (float)destination.y / oldViewSize.y;
		int xx = (int) (rx * newViewSize.x);
		int yy = (int) (ry * newViewSize.y);

		destination.x = xx;
		destination.y = yy;
		moveObjPosition(delta, true);
	}

	public void addHeart(String type) {
		// Hearts are granted only after setCanReceiveHeart(true).
		if (!canReceiveHeart)
			return;
		
		// Missing pet info also stops here, since later steps need its id.
		if (userPetInfo == null || heartBalloon != null || exclamationBalloon != null)	// 이미 말풍선이 있는 경우, 중복처리 방지
			return;

		if (desktopMode && checkState(AppUtils.STATE_HASH_HUNGRY))
			return;
		
		HeartTable ht = RawDataManager.getInstance().getHeartTable(type);
		if (ht == null) {
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_HEART, String.format("No Heart Table!! : %s", type));
			return;
		}
		
		// Every table lookup below uses the grade index derived from objId.
		int index = RawDataManager.getInstance().getPetGradeIndex(objId);
		float rate = ht.getRate(index);
		int heart = ht.getHeartCount(index);
		int ran = AppUtils.getRandomInt(100);
		long duration = ht.getDuration(index);
		// A roll above rate fails; with rate 30, a roll of 31 returns with no heart.
		if (heart == 0 || ran > rate)	// 받을 하트가 0이거나 실패한 경우
			return;
		
		HeartManager hm = HeartManager.getInstance();
		TodayHeartInfo th = hm.getTodayHeartInfo(userPetInfo.getObjId(), type);
		
		if (th == null) {	// 이럴리가 없겠지만  
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_HEART, String.format("No Today Heart Info"));
			return;
		}
		
		long coolTime = ht.getCoolTime(index);
		int todayHeart = th.getTodayHeart();
		// Hearts already on screen for this type count toward the daily cap, together with those
		// received today.
		int showingHeart = HeartDecoView.getShowingHeart(type);
		long now = System.currentTimeMillis();

		// now is wall-clock millis, the same clock notifyRemoveDecoView uses when it records
		// receipt.
		if (userPetInfo.canReceiveHeart(type, coolTime, now) == false)	// cooltime 내인경우
			return;
		
		int max = ht.getMaxHeart(index);
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_HEART, String.format("Today Heart Count : %d / %d", todayHeart, max));

		if (max != -1) {	// 일일 최고 맥스가 -1이면 제한 없음
			// Example: max 10, todayHeart 7, showingHeart 2 and heart 3 give 12 > 10, so heart
			// becomes 1; with todayHeart 8 it becomes 0 and the next check returns.
			if ((todayHeart + heart + showingHeart) > max)		// 제한이 있는 경우 제한 이하로만 더해준다.
				heart = max - todayHeart - showingHeart;			
		
			if (heart <= 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_HEART, String.format("Max Reached!!"));
				return;
			}
		}
		
		// Granting an adopt heart clears the new-adoption flag.
		if ("adopt".equals(type))
			userPetInfo.setNewAdopted(false);

		// Any regular balloon is hidden first so the heart balloon is shown alone.
		hideBalloon(null, false);
		
		heartBalloon = new HeartDecoView(getContext(), desktopMode, this);
		// A fresh heart passes the table duration and 0 as expire time; a restored one passes 0
		// duration and its saved expire time.
		heartBalloon.setHeartCount(type, heart, objId, userPetInfo.getObjId(), duration, 0, userPetInfo.getFriendUid());
		heartBalloon.show(getBGWidth(), getBGHeight());
	}
	
	@Override
	public void onObjResourceResult(ObjResource res) {
		super.onObjResourceResult(res);
		// showInDateBalloon waits for resource readiness, so it is tried again here.
		showInDateBalloon();

		// A pending heart is restored only under addHeart's conditions, with no heart balloon
		// already shown and the view attached.
		if (!desktopMode && canReceiveHeart && userPetInfo != null && heartBalloon == null && getParent() != null) {
			AddHeartInfo info = pendingHeartInfos.get(userPetInfo.getObjId());
			if (info != null) {
				// The entry is removed before the expiry check, so an expired entry is thrown
				// away.
				pendingHeartInfos.remove(userPetInfo.getObjId());
				long expireTime = info.getExpireTime();
				// The expire time is compared with elapsedRealtime, the time since boot, not with
				// wall-clock time.
				if (SystemClock.elapsedRealtime() < expireTime) {
					heartBalloon = new HeartDecoView(getContext(), desktopMode, this);
					heartBalloon.setHeartCount(info.getType(), info.getHeart(), objId, userPetInfo.getObjId(), 0, info.getExpireTime(), 
							userPetInfo.getFriendUid());
					heartBalloon.show(getBGWidth(), getBGHeight());
				}
			}
		}
	}

	@Override
	public void notifyAddDecoView(DecoViewBase bv) {
		super.notifyAddDecoView(bv);
		
		// The entry overwrites any earlier one for the same pet id.
		if (bv == heartBalloon) {	// heartBalloon의 정보를 저장해 놓는다.
			AddHeartInfo info = heartBalloon.getHeartInfo();
			info.setExprieTime(heartBalloon.getExpireTime());
			pendingHeartInfos.put(userPetInfo.getObjId(), info);
		}
	}

	@Override
	public void notifyRemoveDecoView(DecoViewBase bv) {
		super.notifyRemoveDecoView(bv);
		
		if (photoBalloon == bv) {
			photoBalloon = null;
			// Removing a photo or exclamation balloon clears hasNewNotification, which the photo
			// and exclamation paths set.
			hasNewNotification = false;
		}
		else if (exclamationBalloon == bv) {
			exclamationBalloon = null;
			hasNewNotification = false;
		}
		else if (speechBalloon == bv) {
			speechBalloon = null;
		}
		else if (bv == inDateBalloon)
			inDateBalloon = null;

		else if (bv == heartBalloon) {
			// A removed heart balloon counts as received: its pending entry is dropped, the
			// receipt time and the grade's cool time are recorded, and the state file is rewritten
			// so the cool time survives a restart.
			pendingHeartInfos.remove(userPetInfo.getObjId());

			String type = heartBalloon.getHeartInfo().getType();
			HeartTable ht = RawDataManager.getInstance().getHeartTable(type);
			int index = RawDataManager.getInstance().getPetGradeIndex(objId);
			long coolTime = ht.getCoolTime(index);
			userPetInfo.setHeartReceived(heartBalloon.getHeartInfo().getType(), System.currentTimeMillis(), coolTime);

			heartBalloon = null;
			savePetState();
		}
	}

	@Override
	public void clearAll(boolean all) {
		if (currentScenario != null) {
			// The elapsed time of the running scenario (now minus its start) is recorded before
			// everything is cleared.
			long remainTime = System.currentTimeMillis() - scenarioStartTime;
			endScenario(currentScenario, remainTime);
		}
		
		super.clearAll(all);
		inDateBalloon = null;

		// The heart reference is dropped without recording receipt, and pendingHeartInfos is not
		// touched here, but the state file is still saved.
		if (heartBalloon != null) {
			heartBalloon = null;
			savePetState();
		}
		
		hideSpeechBalloon();
	}
	
	public void clearAllSpecialNotiViews() {
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_DECO, "clearAllSpecialNotiViews : " + objId);
		
		// Only the exclamation balloon counts as a special notification view.
		if (exclamationBalloon != null) {
			exclamationBalloon.hide();
		}
	}

	public boolean showPhotoBalloon(BGPhotoItem item) {
		// At most one photo balloon exists; false comes back if one is showing, outside home, or
		// if show fails.
		if (photoBalloon != null)
			return false;
		
		if (desktopMode) {
			try {
				photoBalloon = new PhotoBalloonView(getContext(), desktopMode, this, item);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			if (photoBalloon.show(getBGWidth(), getBGHeight()))
			{
				// On success the photo scenario plays and hasNewNotification is set;
				// notifyRemoveDecoView clears it when the balloon goes.
				playNewScenarioByEvent("photo", true, null);
				setBlockPetBalloon(true);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	public void setBlockPetBalloon(boolean state) {
		// The same flag is set by the exclamation paths and cleared by notifyRemoveDecoView.
		hasNewNotification = state;
	}

	public void setCanReceiveHeart(boolean value) {
		canReceiveHeart = value;
	}
	
	public void setIsRoomControl(boolean isRoom) {
		isRoomControl = isRoom;
	}
	
	protected String getPetStateDataFilename() {
		// Both data files sit in the app files directory, named by pet id, and need userPetInfo to
		// be non-null.
		return getContext().getFilesDir() + "/PetState_" + userPetInfo.getObjId() + ".dat";
	}
	
	protected String getHomeSettingDataFilename() {
		return getContext().getFilesDir() + "/Pet_" + userPetInfo.getObjId() + ".dat";
	}
	public void loadPetState() {
		// 펫이 가진 state들을 읽어들인다.
		if (userPetInfo == null)
			return;
		// States are cleared before reading, so with no file the pet keeps only what
		// checkFleeState sets, and cool times are not updated.
		objStates.clear();
		checkFleeState();	// fleeState는 파일에 안써있으므로, 강제 측정 필요
		
		Bundle bundle = FileUtils.readBundleFromFile(getContext().getClassLoader(), getPetStateDataFilename());
		if (bundle == null)
			return;

		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_STATE, "Load States");
		
		// Only keys are read: savePetState writes only true states, so a key being present means
		// on.
		Bundle b = bundle.getBundle("state");
		if (b != null) {
			for(String key : b.keySet()) {
				objStates.put(key, true);
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_STATE, "Load State : key - " + key);
			}
		}
		
		// The Parcelable array is copied one element at a time into the typed array; if the key is
		// missing, null goes to updateLastHeartTimes.
		Parcelable[] temp = bundle.getParcelableArray("coolTimes");
		PetHeartCoolTime[] coolTimes = null;
		if (temp != null) {
			coolTimes = new PetHeartCoolTime[temp.length];
			for (int i = 0; i < coolTimes.length; i++)
				coolTimes[i] = (PetHeartCoolTime) temp[i];
		}
		
		// 아기펫 - 성장펫 상태간 조정
		if (objStates.containsKey("chick"))
			objStates.remove("egg");	// 단일 상태 강제 유지를 위해 egg 삭제
		
		userPetInfo.updateLastHeartTimes(coolTimes);
	}

	public void savePetState() {
		// 펫 상태를 파일로 저장한다.
		if (userPetInfo == null)
			return;

		Bundle root = new Bundle();
		Bundle s = null;
		// Only states whose value is true are written, and the state bundle stays null when none
		// are.
		Iterator<String> it = objStates.keySet().iterator();
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_STATE, "Save States");
		while (it.hasNext()) {
			String key = it.next();
			boolean b = objStates.get(key);
			if (b == false)
				continue;
			if (s == null)
				s = new Bundle();
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_STATE, "Save State : key - " + key);

			s.putBoolean(key, true);
		}
		// A null state bundle is stored as it is; loadPetState checks for null when reading.
		root.putBundle("state", s);
		Parcelable[] coolTimes = userPetInfo.getLastHeartTimes();
		root.putParcelableArray("coolTimes", coolTimes);

		FileUtils.saveBundleToFile(root, getPetStateDataFilename());
	}

	public void loadHomePetSetting() {
		if (!desktopMode || userPetInfo == null)
			return;
		Bundle bundle = FileUtils.readBundleFromFile(getContext().getClassLoader(), getHomeSettingDataFilename());
		if (bundle != null) {
			int w = getBGWidth();
			int h = getBGHeight();

			// A missing key falls back to a random spot: 200 plus getRandomInt(600) over 1000, so
			// a roll of 300 gives x 0.5.
			float rx = bundle.getFloat("x", (float)(200 + AppUtils.getRandomInt(600)) / 1000);
			float ry = bundle.getFloat("y", (float)(250 + AppUtils.getRandomInt(500)) / 1000);
			// x is clamped to 0..1 and y to 0.1..0.9; a saved y of 0.95 becomes 0.9 before scaling
			// by the background height.
			if (rx < 0)
				rx = 0;
			else if (rx > 1)
				rx = 1;
			if (ry < 0.1f)
				ry = 0.1f;
			else if (ry > 0.9f)
				ry = 0.9f;
			// The loaded y ratio also seeds lastFenceRY, so a later save while on the fence reuses
			// it.
			lastFenceRY = ry;
			objPosition.x = (int)((float)w * rx);
			objPosition.y = (int)((float)h * ry);
		}
		else {
			// Without a saved file the pet starts at a random spot built like the defaults above.
			int w = getBGWidth();
			int h = getBGHeight();
			float rx = (float)(200 + AppUtils.getRandomInt(600)) / 1000;
			float ry = (float)(250 + AppUtils.getRandomInt(500)) / 1000;

			if (rx < 0)
				rx = 0;
			else if (rx > 1)
				rx = 1;
			if (ry < 0.1f)
				ry = 0.1f;
			else if (ry > 0.9f)
				ry = 0.9f;
			objPosition.x = (int)((float)w * rx);
			objPosition.y = (int)((float)h * ry);
			lastFenceRY = ry;
		}
	}

	public void removeSavedData() {
		String fn = getHomeSettingDataFilename();
		FileUtils.deleteFile(fn);
		// The underscore-suffixed name next to each file is deleted too.
		FileUtils.deleteFile(fn + "_");
		
		fn = getPetStateDataFilename();
		FileUtils.deleteFile(fn);
		FileUtils.deleteFile(fn + "_");
	}
	public void saveHomePetSetting(boolean snapY, boolean requestFleeFromFence) {
		if (!desktopMode || userPetInfo == null)
			return;

		Bundle root = new Bundle();
		int w = getBGWidth();
		int h = getBGHeight();
		// Position is stored as a fraction of the background size so it carries across screen
		// sizes.
		float rx = (float)objPosition.x / w;
		float ry = (float)objPosition.y / h;

		// snapY moves x, not y, to the nearest side edge: 0.3 goes to 0 and 0.6 goes to 1.
		if (snapY) {
			if (rx < 0.5)
				rx = 0.0f;
			else		
				rx = 1.0f;
		}
		// With a y ratio of exactly 0 no position keys are written and an empty bundle is saved,
		// so the next load picks a random spot.
		if (ry != 0.0f) {
			root.putFloat("x", rx);
			// While on the fence the remembered fence y is kept unless a flee from the fence is
			// requested; otherwise the current y is saved and becomes the new fence y.
			if (!requestFleeFromFence && getObjState("fence")) {
				root.putFloat("y", lastFenceRY);
			}
			else {
				root.putFloat("y", ry);
				lastFenceRY = ry;
			}
		}
		FileUtils.saveBundleToFile(root, getHomeSettingDataFilename());
	}

	public UserPetInfo getUserPetInfo() {
		return userPetInfo;
	}
	public boolean isMyPet() {
		// A pet is mine when the profile's pet list finds its id; with no info the result is
		// false.
		return (userPetInfo == null ? false : ProfileManager.getPets().findMyPetInfoFromPetUid(userPetInfo.getObjId()) != null);
	}
	
	@Override
	public void setObjPersistentState(String state, boolean on) {
		// Every persistent state change rewrites the pet's state file.
		super.setObjPersistentState(state, on);
		savePetState();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The heart balloon follows the pet's visibility, while a regular balloon is hidden
		// whatever the new value.
		if (heartBalloon != null)
			heartBalloon.setVisibility(visibility);
		if (balloonView != null)
			balloonView.hide();
	}

	public String getSnapshot() {
		// Builds a one-line debug string of id, name, uid, position, scenario, action, scales and
		// states, for example id:X-pos:10,20-...-state:a|b.
		StringBuilder sb = new StringBuilder();
		
		sb.append("id:");
		sb.append(objId);
		if (userPetInfo != null) {
			sb.append("-name:");
			sb.append(userPetInfo.getName());
			sb.append("-uid:");
			sb.append(userPetInfo.getObjId());
		}
		sb.append("-pos:");
		sb.append(objPosition.x);
		sb.append(',');
		sb.append(objPosition.y);

		if (currentScenario != null) {
			sb.append("-ScAction:");
			sb.append(currentScenario.getScenarioId());
		}
		if (objAction != null) {
			sb.append("-Act:");
			sb.append(objAction.getActionId());
			sb.append(".");
			sb.append(objAction.getName());
		}
		
		sb.append("-viewScale:");
		sb.append(viewScale);
		sb.append("-viewAlpha:");
		sb.append(viewAlpha);
		sb.append("-actScaleX:");
		sb.append(widthScale);
		sb.append("-actScaleY:");
		sb.append(heightScale);
		sb.append("-distScale:");
		sb.append(distanceScale);
		
        // Every state key is listed, including those mapped to false.
        Iterator<String> it = objStates.keySet().iterator();
        String s = "";
        while (it.hasNext()) {
        	if (s.length() == 0)
        		s = it.next();
        	else
        		s += ("|" + it.next());
        }
		sb.append("-state:");
		sb.append(s);

		return sb.toString();
	}

	@Override
	public String decodeBalloonTag(String tag) {
		String value = null;
		// pet_name uses the user's name for the pet and falls back to the resource's object name.
		if (tag.equals("pet_name")) {
			UserPetInfo pi = getUserPetInfo();
			if (pi == null) {
				ObjInfo oi = objResource.getObjInfo();
				if (oi != null)
					value = oi.getName();
			}
			else
				value = pi.getName();
		}
		else if (tag.equals("pet_date")) {
			// pet_date formats the day count with grouping commas and stays null without pet info.
			UserPetInfo pi = getUserPetInfo();
			if (pi != null)
				value = StringUtil.getCommaNumber(pi.getDay());
		}
		else if (tag.equals("pet_type")) {
			value = ((PetInfo)objResource.getObjInfo()).getName();
		}
		else if (tag.equals("landmark")) {
			value = PrefsStore.getStrValue(getContext(), "BGFilePlace", null);
		}
		else if (tag.equals("photo_gap")) {
			// photo_gap reports only the largest calendar unit that differs between photo time and
			// server time; on the same day it falls back to hours.
			long photoTime = PrefsStore.getLongValue(getContext(), "BGFileDate", 0);
			long nowTime = ServerTime.getCurrentServerTime();
			Time photoDate = new Time();
			Time toDate = new Time();
			photoDate.set(photoTime);
			toDate.set(nowTime);
			// Example: a photo on March 30 checked on April 2 of the same year gives months with n
			// = 1, not 3 days.
			if (photoDate.year != toDate.year) {
				int n = toDate.year - photoDate.year;
				String tformat = getContext().getString(R.string.time_format_years);
				value = String.format(tformat, n);
			}
			else if (photoDate.month != toDate.month) {
				int n = toDate.month - photoDate.month;
				String tformat = getContext().getString(R.string.time_format_months);
				value = String.format(tformat, n);
			}
			else if (photoDate.monthDay != toDate.monthDay) {
				int n = toDate.monthDay - photoDate.monthDay;
				String tformat = getContext().getString(R.string.time_format_days);
				value = String.format(tformat, n);
			}
			else {
				int n = toDate.hour - photoDate.hour;
				String tformat = getContext().getString(R.string.time_format_hours);
				value = String.format(tformat, n);
			}
		}
		else
			value = super.decodeBalloonTag(tag); 
		return value;
	}
	
	public float getLastFenceRY() {
		return lastFenceRY;
	}

	public boolean isWildPet() {
		// Only a visiting pet can be wild, and only when it reports itself as a street pet.
		boolean ret = userPetInfo == null ? false : userPetInfo instanceof VisitingPetInfo;
		if (ret)
			ret = ((VisitingPetInfo)userPetInfo).isStreetPet();
		return ret;
	}

	public boolean canFly() {
		if (canFlyCache == null) {
			// Flying is decided by a fixed list of three type ids.
			canFlyCache = ("1014".equals(objId) || "1021".equals(objId) || "1024".equals(objId));
		}
		return canFlyCache;
	}

	@Override
	public void normalizeRecognizedTexts(String[] texts) {
		// 이름으로 시작하는 단어들 역시 [PET_NAME]으로 인식한다.
		for (int i=0; i<texts.length; i++)
			texts[i] = texts[i].toLowerCase();
		
		// Texts are lowercased even without pet info; the name substitution below relies on that.
		if (userPetInfo == null)
			return;
		String s = AppUtils.formalizePetName(userPetInfo.getName());
		s = s.toLowerCase();
		if (s.length() == 0)
			return;
		// Only the first text that starts with the lowercased formal name is rewritten, and
		// replace swaps every occurrence inside it; the name coco turns cocoa into [PET_NAME]a.
		for (int i=0; i<texts.length; i++) {
			if (texts[i].startsWith(s)) {
				texts[i] = texts[i].replace(s, "[PET_NAME]");
				break;
			}
		}
	}

	public boolean hasExclamation(boolean realInteractive) {
		// True only when an exclamation is shown and its interactive flag equals the argument.
		return (exclamationBalloon != null && realInteractive == exclamationBalloon.isInteractive());
	}
	
	public void showInteractiveBalloon(InteractiveLog log) {
		// An interactive balloon never replaces an existing exclamation, unlike showExclamation,
		// which dismisses the old one.
		if (exclamationBalloon != null) {
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_DECO, "Already have interactive balloon");
			}
			return;
		}

		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_DECO, "showInteractiveBalloon : "+log.toString());
		}
		
        // 음성 인식 세션을 닫는다.
        SpeechController.getInstance().stopSession(this, false);
        
		// 다른 모든 말풍선 닫기
		while (decoViews.size() > 0)
			decoViews.get(0).hide();
		
		// Speech is stopped and other balloons are hidden before the flag is raised and the
		// exclamation balloon and its scenario start.
		hasNewNotification = true;
		exclamationBalloon = new ExclamationDecoView(getContext(), desktopMode, this, log);
		exclamationBalloon.show(getBGWidth(), getBGHeight());
	
		playNewScenarioByEvent("exclamation", true);
	}

	public boolean hasExclamationRes() {
		// Every type except 1021 has exclamation resources.
		return (!"1021".equals(objId));
	}

	public void showExclamation(ExclamationData ex) {
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_DECO, "showExclamation : "+ex.toString());
		}

		if (exclamationBalloon != null) {	// 중복 호출 방지
			// A second call dismisses the current exclamation before building the new one.
			exclamationBalloon.expire(true);
		}
        // 음성 인식 세션을 닫는다.
        SpeechController.getInstance().stopSession(this, false);
        
		// 다른 모든 말풍선 닫기
		while (decoViews.size() > 0)
			decoViews.get(0).hide();
		
		hasNewNotification = true;
		// This form also passes objId, which the interactive-log form does not.
		exclamationBalloon = new ExclamationDecoView(getContext(), desktopMode, this, ex, objId);
		exclamationBalloon.show(getBGWidth(), getBGHeight());
		playNewScenarioByEvent("exclamation", true);
	}
	
	public boolean hasSpecialNotiViews() {
		// Same test as isShowingExclamation.
		if (exclamationBalloon != null)
			return true;
		return false;
	}
	
	public boolean isShowingExclamation() {
		if (exclamationBalloon != null)
			return true;
		return false;
	}

	@Override
	protected void onPlayPet() {
		// With an exclamation shown, play opens its popup; otherwise normal play runs and the
		// PlayPet exclamation is reset.
		if (exclamationBalloon != null)
			exclamationBalloon.showPopup();
		else {
			super.onPlayPet();
			ExclamationManager.getInstance().resetExclamation(ExclamationData.Kind.PlayPet);
		}
	}
}
