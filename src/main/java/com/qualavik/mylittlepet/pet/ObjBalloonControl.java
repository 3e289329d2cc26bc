/*
 * Picks, shows, delays and hides speech balloons above a pet view. When an action's effects are
 * applied, showBalloonForAction narrows that action's balloons by action id, then by move mode and
 * hour. It then picks one at random and rolls against its percentage before calling showBalloon.
 * showBalloon either schedules a delayed retry through pendingBalloonCommand, or builds a balloon
 * deco view, starts a hide timer from the balloon duration and dispatches show events; hideBalloon
 * reverses this and clears currentBalloon. In desktop mode the static activeControl marks which
 * instance may show balloons, and an Intent-driven notification balloon blocks ordinary balloons
 * until it is hidden.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.qualavik.mylittlepet.facedeco.Contact;
import com.qualavik.mylittlepet.facedeco.ContactCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.SpeechController;
import com.qualavik.mylittlepet.core.StateManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.receivers.BatteryReceiver;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.util.AppLogger;
import app.util.StringUtil;

import java.util.ArrayList;

abstract public class ObjBalloonControl extends ObjSpeechControl implements PetBalloonView.BalloonTagDecoder
{
	/**
	 * The balloon deco view on screen, or null; it is reset to null when view creation fails, the
	 * view reports its removal, or clearAll runs.
	 */
	protected BalloonDecoViewBase balloonView;
	/**
	 * Set before resources are checked, so a balloon requested while objResource is null is kept
	 * here and replayed by onObjResourceResult.
	 */
	protected PetBalloon currentBalloon;
	/**
	 * True while an Intent-driven info balloon is up; while set, showBalloon drops balloons,
	 * tryActivate refuses, and onPlayFlagChanged leaves the deco in place.
	 */
	protected boolean hasNewNotification;

	/**
	 * Multiplier on each balloon's percent chance in showBalloonForAction; 1.0 keeps the chance as
	 * is, 0 suppresses every randomly rolled balloon.
	 */
	protected float extBalloonPossibility = 1.0f;
	protected boolean highPriorityBalloon;
	
	/**
	 * Delay timer for a balloon whose delay is above zero; its data is the waiting balloon, and it
	 * is nulled once it fires or is cancelled.
	 */
	protected DelayedCommand pendingBalloonCommand;
	protected DelayedCommand hideTimerCommand;

	public ObjBalloonControl(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public ObjBalloonControl(Context context, boolean desktopMode) {
		super(context, desktopMode);
	}
	
	protected void onBalloonTap() {
	}

	protected void onPopupRequest() {
	}

	protected void onPlayPet() {
	}

	/**
	 * Shared by all instances; in desktop mode the holder is the control allowed to show balloons.
	 */
	static ObjBalloonControl activeControl = null;

	protected boolean balloonActive; 			//  풍선보이기 허용상태  
		
	/**
	 * Keeps balloons whose time ranges accept the hour; only if none do, falls back to balloons
	 * flagged as default for time ranges, and returns an empty list if there are none of those
	 * either. With A accepting the hour and B only a default, the result is [A]; with no balloon
	 * accepting it, [B].
	 */
	ArrayList<PetBalloon> filterByTimeRanges(ArrayList<PetBalloon> inputBalloons, int hour) {
		ArrayList<PetBalloon> result = new ArrayList<PetBalloon>();
		ArrayList<PetBalloon> defaultResult = new ArrayList<PetBalloon>();
		
		for (PetBalloon balloon : inputBalloons) {
			if (balloon.canApplyTimeRanges(hour)) {
				result.add(balloon);
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by timeRanges " + hour + " - balloon : " + balloon.toString());
			} else if (balloon.isDefaultApplyTimeRanges()) {
				defaultResult.add(balloon);
			}
		}
		if (result.size() == 0) {
			if (defaultResult.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Balloon");
			} else {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Balloon");
				result=defaultResult;
			}
		}		
		return result;		
	}
	
	/**
	 * Same rule as filterByTimeRanges, using the mode string: matching balloons win, otherwise the
	 * mode defaults, otherwise an empty list.
	 */
	ArrayList<PetBalloon> filterByModes(ArrayList<PetBalloon> inputBalloons, String mode) {
		ArrayList<PetBalloon> result = new ArrayList<PetBalloon>();
		ArrayList<PetBalloon> defaultResult = new ArrayList<PetBalloon>();
		
		for (PetBalloon balloon : inputBalloons) {
			if (balloon.canApplyMode(mode)) {
				result.add(balloon);
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Select by Mode " + mode + " - balloon : " + balloon.toString());
			} else if (balloon.isDefaultApplyModes()) {
				defaultResult.add(balloon);
			}
		}
		if (result.size() == 0) {
			if (defaultResult.size() == 0) {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "No Default Balloon");
			} else {
				if (AppLogger.canLog)
					AppLogger.writeLog(AppLogger.TAG_PET, "Apply Default Balloon");
				result=defaultResult;
			}
		}
		
		return result;		
	}
	
	/**
	 * Clears the shared holder only when this instance holds it, so another control's claim is
	 * left untouched.
	 */
	protected void releaseActive() {
		balloonActive = false;
		if (activeControl == this)
			activeControl = null;
	}
	
	/**
	 * A null argument cancels whatever is waiting; a specific balloon cancels the timer only if it
	 * is the one waiting.
	 */
	protected void cancelPendingBalloon(PetBalloon balloon) {
		if (pendingBalloonCommand != null) {
			if (balloon == null || balloon == pendingBalloonCommand.getData()) {
				pendingBalloonCommand.cancel();
				pendingBalloonCommand = null;
			}
		}
	}

	protected void showBalloonForAction(ScenarioAction action, ObjAction lastAction) {
		PetBalloon[] balloons = action.getBalloons();
		
		if (balloons == null) return;
		
		ArrayList<PetBalloon> balloonList = new ArrayList<PetBalloon>();
		String actionId = "" + lastAction.getActionId();
		boolean hasModeFilters = false, hasTimeFilters = false;

		for (PetBalloon balloon : balloons) {
			String ba = balloon.getActionIds();
			// A balloon whose action ids are "-1" is matched against placeholderActionId instead;
			// an empty id string matches every action.
			if ("-1".equals(ba)) {
				ba = placeholderActionId;
			}
			if (StringUtil.isEmpty(ba) || StringUtil.containsString(ba, actionId, 0)) {
				balloonList.add(balloon);
				if (!hasModeFilters && balloon.hasModesConstraints())
					hasModeFilters = true;
				if (!hasTimeFilters && balloon.hasTimeRangesConstraints())
					hasTimeFilters = true;
			}
		}
		// Each filter runs only when some candidate declares that kind of constraint; otherwise
		// the list passes through unchanged.
		if (hasModeFilters) 
			balloonList = filterByModes(balloonList, AppUtils.getModeString(petMoveMode, canMove));
		if (hasTimeFilters)
			balloonList = filterByTimeRanges(balloonList, AppEnvironment.getInstance().getCurrentHourTime().hour);
		
		int nBalloons = balloonList.size();
		
		if (nBalloons == 0) return;
				
		int index = AppUtils.getRandomInt(nBalloons);
		PetBalloon balloon = balloonList.get(index);
		
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_PET, "Selected Balloon : " + balloon.toString()); 
		
		// Scales the percent to a roll out of 10000: percent 25 with extBalloonPossibility 0.5
		// gives n = 1250, and the balloon shows only when the value from getRandomInt(10000) is
		// below 1250.
		int n = (int) (balloon.getPercent()*100*extBalloonPossibility);
		int r = AppUtils.getRandomInt(10000);
		if (r < n) {
			showBalloon(balloon, highPriorityBalloon);
		}
	}
	
	@Override
	protected void onPlayFlagChanged(boolean playFlag) {
		super.onPlayFlagChanged(playFlag);
		// Starting play hides an ordinary balloon without marking it completed, so no scenario
		// states are recorded.
		if (playFlag && balloonView != null) {
			if (!hasNewNotification) {
				// newNoti 상태가 적용되어 있는 상태에서는 남아있는 balloon 데코를 삭제하지 않는다. 
				hideBalloon(null, false);
			}
		}
	}
	
	void cancelHideTimer() {
		if (hideTimerCommand != null) {
			hideTimerCommand.cancel();
			hideTimerCommand=null;
		}
	}
	
	/**
	 * Replaces any running timer; when it fires, onCommandCompleted hides the balloon only if it
	 * is still the current one.
	 */
	void startHideTimer(PetBalloon balloon) {
		cancelHideTimer();
		hideTimerCommand = new DelayedCommand(balloon.getDuration());
		hideTimerCommand.setOnCommandResult(this);
		hideTimerCommand.setData(balloon);
		hideTimerCommand.execute();	
	}

	@Override
	public void clearAll(boolean keepState) {
		super.clearAll(keepState);
		
		// The deco views themselves are hidden or dropped by the ObjDecoControl clearAll in the
		// super chain; here only the active slot and the reference are let go.
		releaseActive();
		balloonView = null;
	}
	
	@Override
	protected void applyActionEffects(ScenarioAction action, ObjAction lastAction) {
		super.applyActionEffects(action, lastAction);
		showBalloonForAction(action, lastAction);
	}
	
	/**
	 * Outside desktop mode this always succeeds. In desktop mode it fails while a notification
	 * balloon is up; otherwise it succeeds when no control is active, or when force takes the slot
	 * from the current holder.
	 */
	protected boolean tryActivate(boolean force) {
		if (!this.desktopMode) {
			// Desktop 이 아니면 항상 active 임 
			balloonActive = true;
			return true;
		}
		if (hasNewNotification) {
			return false;
		}
		if (activeControl == null || force) {
			activeControl = this;
			balloonActive = true;
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onSingleTapAction() {
		super.onSingleTapAction();
		// While a balloon is shown, a tap goes to its view after the base tap handling.
		if (hasBalloonView()) {
			getCurrentBalloonDecoView().handlePetClick();
			return;
		}
	}
	
	@Override
	public String decodeBalloonTag(String tag) {
    	String result = null;
    	if ("sms_name".equals(tag)) {
    		Contact contact = ContactCommand.getLastSMSContact();
    		if (contact != null)
    			result = contact.displayName;
    	} else if ("call_name".equals(tag)) {
    		Contact contact = ContactCommand.getLastCallContact();
    		if (contact != null)
    			result = contact.displayName;
    	} else if (tag.equals("pet_message")) {
    		result = placeholderCategory;
    	} else if ("contact".equals(tag)) {
    		result = currentContactName; 
    	} else if ("battery".equals(tag)) {
    		result = BatteryReceiver.currentLevel + "%"; 
    	} else if ("speech".equals(tag)) {
    		String[] spTalks = SpeechController.getInstance().getLastRecognizedTexts();
    		if (spTalks == null || spTalks.length==0) 
    			result = null;
    		else
    			result = spTalks[0]; 
    	} else if ("date".equals(tag)) {
    		Time time = new Time();
			time.set(ServerTime.getCurrentServerTime());
			result = String.format(AppUtils.getResString(R.string.pet_ui_date_format), 
					StringUtil.getMonthStr(time.month), 
					Integer.toString(time.monthDay));
    	} else if ("time".equals(tag)) {
    		Time time = new Time();
			time.set(ServerTime.getCurrentServerTime());
			// 12-hour clock: hours 0 and 12 both show as 12, and 15 shows as 3.
			int hour = time.hour % 12;
			if (hour == 0) hour = 12;
			result = String.format(AppUtils.getResString(R.string.pet_ui_time_format), 
					hour,
					time.minute);
    	} else if ("weekday".equals(tag)) {
    		Time time = new Time();
			time.set(ServerTime.getCurrentServerTime());
			result = weekdayNames[time.weekDay];
    	}
    	
    	return result;
	}

	@Override
	public void notifyEventDecoView(DecoViewBase view, String event, int data) {
		super.notifyEventDecoView(view, event, data);
		
		// A "hideBalloon" event from any deco view hides the current balloon as completed.
		if ("hideBalloon".equals(event)) {
			hideBalloon(currentBalloon, true);
		}
	}
	
	@Override
	public void notifyRemoveDecoView(DecoViewBase view) {
		super.notifyRemoveDecoView(view);
		// Only the removal of this control's own balloon view clears the reference; other deco
		// views leaving do not.
		if (balloonView == view) {
			balloonView = null;
		}
	}

	/**
	 * Split from a comma-separated resource and indexed by Time.weekDay (0 is Sunday), so it needs
	 * seven entries starting with Sunday.
	 */
	String weekdayNames[] = AppUtils.getResString(R.string.pet_ui_weekdays).split(",");

	public PetBalloon getCurrentBalloon() {
		return currentBalloon;
	}
	
	public DecoViewBase getCurrentBalloonDecoView() {
		return balloonView;
	}

	public boolean hasBalloonView() {
		return balloonView != null;
	}

	/**
	 * Cancels the pending balloon (only the matching one when a balloon is given) even when
	 * nothing is on screen. With a view present it ends the notification state, hides the view,
	 * stops the hide timer, stamps the hide time, dispatches the hide event and clears
	 * currentBalloon.
	 */
	public void hideBalloon(PetBalloon balloon, boolean completed) {
		cancelPendingBalloon(balloon);
		if (balloonView == null)
			return;

		if (hasNewNotification) {
			setObjState("newNoti", false);
			hasNewNotification = false;
		}
		
		// Only a completed balloon on a freely moving pet records the view's scenario states
		// against the current hour.
		if (completed && petMoveMode == ObjControlBase.PetMoveMode.Free) {
			String[] states = balloonView.getScenarioStates();
			if (states != null) {
				StateManager.getInstance().updateTimeStates(getContext(), states, 
						AppEnvironment.getInstance().getCurrentHourTime());
			}
		}
		
		balloonView.hide();
		cancelHideTimer();
		
		if (currentBalloon != null)
			currentBalloon.setHideTime(ServerTime.getCurrentServerTime());

		// balloon hidden
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_HIDE_BALLOON, this);
		
		currentBalloon = null;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only desktop-mode controls listen for data balloon events; onDetachedFromWindow removes
		// the same registration.
		if (desktopMode) {
			EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_DATA_BALLOON, this);
		}
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// Only the hide timer is handled here; every other command goes to the superclass. The
		// identity check keeps a stale timer from closing a newer balloon.
		if (hideTimerCommand == command) {
			PetBalloon b = (PetBalloon) hideTimerCommand.getData();
			if (currentBalloon == b) {
				hideBalloon(b,true);
			}
		} else {
			super.onCommandCompleted(command);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (desktopMode) {
			EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_DATA_BALLOON, this);
		}
		// A temporary detach keeps the balloon; a real detach hides it.
		if (!temporaryDetach)
			hideBalloon(null, false);
	}
	
	@Override
	public void onObjResourceResult(ObjResource resource) {
		super.onObjResourceResult(resource);
		// Replays a balloon that was queued while objResource was still null.
		if (resource != null && currentBalloon != null) {
			showBalloon(currentBalloon, false);
		}
	}
	
	public void setExtBalloonPossibility(float value) {
		this.extBalloonPossibility = value;
	}
	
	/**
	 * When the delay ends, the balloon is shown with checkDelay false so its delay is not applied
	 * a second time, and without high priority.
	 */
	protected void setPendingBallon(final PetBalloon balloon) {
		pendingBalloonCommand = new DelayedCommand(balloon.getDelay());
		pendingBalloonCommand.setData(balloon);
		pendingBalloonCommand.setOnCommandResult(new Command.CommandListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				pendingBalloonCommand = null;
				showBalloon((PetBalloon)command.getData(), false, false);
			}
		});
		pendingBalloonCommand.execute();
	}
	
	/**
	 * Replaces any balloon with an info view built from the intent. Only a valid view sets the
	 * notification flag and state and plays the "newNoti" scenario, which blocks ordinary balloons
	 * until hideBalloon.
	 */
	public void showBalloon(Intent intent) {
		hideBalloon(null, false);
		balloonView = new InfoBalloonDecoView(this.getContext(), desktopMode, this, intent, this);
		balloonView.show(getBGWidth(), getBGHeight());
		if (!balloonView.isValidBaloon()) {
			balloonView = null;
			return;
		}
		hasNewNotification = true;
		setObjState("newNoti", true);
		playNewScenarioByEvent("newNoti", true, null);
	}

	public void showBalloon(PetBalloon balloon, boolean high_priority) {
		showBalloon(balloon, high_priority, true);
	}
	
	/**
	 * The check order matters: any waiting balloon is cancelled first, so a newer request always
	 * replaces it. Then come the delay, the notification block, and the rule that a non-priority
	 * ordinary balloon never replaces a visible one. Last are activation (data balloons force it)
	 * and pet image visibility.
	 */
	public void showBalloon(PetBalloon balloon, boolean high_priority, boolean checkDelay) {
		cancelPendingBalloon(null);
		if (checkDelay && balloon.getDelay()>0) {
			setPendingBallon(balloon);
			return;
		}
		// 새로운 이벤트 등의 이유로 풍선이 감춰진 상태에서는, 이전 풍선이 나타나지 않게 한다.
		if (hasNewNotification)
			return;
		
		boolean infoBalloon = balloon.isDataBalloon();
		
		if (!high_priority && balloonView != null && !infoBalloon) {
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Balloon Ignored(2) : " + balloon.toString());
			return;
		}
		if (!balloonActive) {
			if (!tryActivate(infoBalloon)) {
				return;
			}
		}
		if (objImageView.getVisibility() != View.VISIBLE) {
			return;
		}

		currentBalloon = balloon;
		
		if (objResource == null) {
			if (AppLogger.canLog)
				AppLogger.writeLog(AppLogger.TAG_PET, "Pending " + balloon.toString());
			return;
		}

		// If building or showing the view throws, no view is kept, no timer starts and no events
		// fire; currentBalloon stays set.
		try {
			if (balloonView != null) {
				balloonView.hide();
			}
			if (balloon.isDataBalloon()) {
				balloonView = new InfoBalloonDecoView(this.getContext(), desktopMode, this, balloon, this);
				if (currentScenario!= null) {
					String[] states = currentScenario.getStates();
					balloonView.setScenarioStates(states);
				}
			} else {
				balloonView = new BalloonDecoView(this.getContext(), desktopMode, this, balloon, this);
			}
			balloonView.show(getBGWidth(), getBGHeight());
			if (!balloonView.isValidBaloon()) {
				balloonView = null;
				return;
			}
		} catch (Exception e) {
			balloonView = null;
			return;
		}
		// The hide timer and show events follow only a valid view.
		startHideTimer(balloon);
		balloon.setShowTime(ServerTime.getCurrentServerTime());
			
		// balloon shown
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_SHOW_BALLOON, this);
		if (AppLogger.canLog)
			AppLogger.writeLog(AppLogger.TAG_PET, balloon.toString());
		
		if (infoBalloon) {
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_DATA_BALLOON, this);
		}
	}
	
	/**
	 * Needs objResource loaded. An unknown scenario or an index past the array end does nothing;
	 * high priority lets it replace an ordinary balloon already on screen.
	 */
	public void showBalloon(String scenarioId, int actionId, int balloonId) {
		Scenario s= objResource.getScenarioById(scenarioId);
		if (s!=null) {
			ScenarioAction[] actions = s.getActions();
			if (actionId<actions.length) {
				PetBalloon[] balloons = actions[actionId].getBalloons();
				if (balloons != null && balloonId < balloons.length) {
					showBalloon(balloons[balloonId], true);
				}
			}
		}			
	}
}
