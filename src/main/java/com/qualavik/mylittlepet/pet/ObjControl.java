/*
 * Runs a pet's behaviour as a view control: events become scenarios, scenarios are lists of
 * ScenarioActions, and each step is resolved to an ObjAction whose frames are shown one by one.
 * playNewScenarioByEvent looks up a scenario in objResource and passes it to playScenario.
 * restartScenario and advanceScenarioAction walk the steps. playAction sets up the chosen action,
 * and for move or run actions picks a destination from the step's PositionMode. Frames advance
 * through a chain: startDelay, then onCommandCompleted, then onDelayFinished, then playActionFrame
 * again. A separate actionTimer ends a step after its duration. Events that arrive before
 * objResource is loaded are stored and replayed by resetScenario. Overlap and bind links are kept
 * on both controls involved.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.StringUtil;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.pet.ObjAction.AnimationType;
import com.qualavik.mylittlepet.pet.ObjAction.PositionMode;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjControl extends ObjControlBase {
	/**
	 * Static, so shared by every pet control: a three-slot ring of recent Near-mode destinations
	 * that placePointNearScenario keeps new targets away from; recentPointIndex is the next slot
	 * to overwrite.
	 */
	static Point[] recentPoints = new Point[3];
	static int recentPointIndex = 0;
	/**
	 * When set, broadcastEvent reuses this single intent for every event and overwrites its extras
	 * each time.
	 */
	static Intent trackIntent = null;

	/**
	 * Callbacks come from startScenario, from playAction's default animation branch, and from
	 * playNewScenarioByEvent when no scenario matches.
	 */
	public interface ScenarioListener {
		void onObjPlayNewScenario(ObjControl objCtl, Scenario sc);
		void onObjPlayNewAction(ObjControl objCtl, ObjAction action);
		void onObjHasNoScenario(ObjControl objCtl, String event);
	}

	protected ScenarioListener scenarioListener;
	
	/**
	 * Index into currentScenario.getActions(); restartScenario sets it to -1 so the next increment
	 * lands on 0, which triggers startScenario.
	 */
	protected int actionIndex;

	protected ScenarioAction currentScenarioAction;
	protected Scenario currentScenario;

	/**
	 * Set by stopPlay; cleared by startPlay and initializeIfReady. While it is set, no frame delay
	 * or action timer is started, so playback halts after the current step.
	 */
	protected boolean playStopped;
	protected boolean positionLocked;
	protected boolean allowTapReset;
	/**
	 * Lets a return to VISIBLE restart play only when the stop came from the window going GONE,
	 * not from an explicit stopPlay.
	 */
	protected boolean stoppedByVisibility;
	/**
	 * Stays true only while every played scenario can apply "start" or "lock"; while it is true,
	 * checkOverlappedControl does nothing.
	 */
	protected boolean firstScenario = true;
	protected boolean fromUserInput;
	/**
	 * Value of isMoving for the previous action; playAction uses it to decide whether a direction
	 * change plays the "t" turn frames.
	 */
	protected boolean wasMoving;
	protected boolean isMoving;

	// 현재 이미지가 1픽셀 너비(숨김)인지 여부
	boolean spriteHidden;

	/**
	 * bindControl and boundBy form a two-way link: setBindControl sets both, and
	 * releaseBindControl clears both after sending "unbind".
	 */
	protected ObjControl bindControl;
	protected ObjControl boundBy;
	/**
	 * Scenario started by a forced or user-input event. While it is non-null, non-forced events
	 * are ignored. It is cleared when its scenario runs out of steps or when a non-forced scenario
	 * plays.
	 */
	protected Scenario userInputScenario;
	protected boolean editingMode;
	/**
	 * Set only in Event mode from the source control. When true, chooseDestination skips clamping
	 * to movableRect and the listener's limit callback.
	 */
	protected boolean targetOverWall;
	protected boolean overWall;
	
	protected long scenarioStartTime;

	/**
	 * -1 means none. Otherwise resetScenario plays only this action, destinations are pinned to
	 * the current position, and reaching a destination never advances the scenario.
	 */
	protected int fixedActionId = -1;

	/**
	 * Duration of the current step. Zero means the step ends when its frames and repeats run out;
	 * any other value starts actionTimer, which ends the step.
	 */
	protected long actionDelay;
	/**
	 * Per-frame timer. actionTimer is the whole-step timer. onCommandCompleted tells them apart by
	 * identity.
	 */
	protected DelayedCommand delayCommand;
	protected DelayedCommand actionTimer;

	/**
	 * Twice the action's own speed. getNextMovePosition multiplies it by the frame duration
	 * divided by 1000 to get the step length.
	 */
	protected float actionSpeed;

	/**
	 * -1 repeats forever; 0 means no repeats remain.
	 */
	protected int repeatCount;
	protected int frameIndex;
	/**
	 * Holds a delayed event; pendingEventName instead holds the first event received before
	 * objResource is loaded.
	 */
	protected PendingEvent pendingEvent;
	protected String pendingEventName;
	protected String[] pendingEventParams;

	/**
	 * Event replayed when a scenario chain ends. resetScenario forces it back to "start" on the
	 * fourth consecutive automatic reset.
	 */
	protected String resetEvent = "start";
	/**
	 * Substituted for the action id "-1" in playActionByIds.
	 */
	protected String placeholderActionId;
	protected String placeholderCategory;

	// 이동 목적지
	protected Point destination = new Point();
	/**
	 * One-shot Event-mode target; resolveMovePosition consumes it and sets it back to null.
	 */
	Point herePoint;
	/**
	 * Control that triggered the latest scenario; Event-mode moves follow its position.
	 */
	ObjControl recentControl = null;

	/**
	 * Offset from recentControl's position to its tap point. Each Event-mode resolution nudges it
	 * by a random amount.
	 */
	protected Point controlOffset = new Point();
	/**
	 * Swipe point stored by playTouchEvent; SwipePoint mode adds it to finalObjPosition.
	 */
	protected Point tapOffset = new Point();
	/**
	 * Kept symmetric by checkOverlappedControl: when A lists B, B lists A.
	 */
	ArrayList<ObjControl> overlappedControls = new ArrayList<>();

	/**
	 * Count of consecutive automatic resets; playScenario sets it back to 0 whenever it receives a
	 * scenario.
	 */
	int resetCount;

	String lastEventName;
	/**
	 * Scenario requested before objResource was loaded; resetScenario plays it once the resource
	 * is present.
	 */
	protected Scenario customScenario;
	/**
	 * Selects which frame set getSubActionFrames returns: "t" for turning, "d" or "u" for mostly
	 * vertical moves, null for the default set.
	 */
	protected String subFrameKey;
	public ObjControl(Context context, boolean isRight) {
		super(context, isRight);
	}

	public ObjControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setTrackIntent(Intent intent) {
		trackIntent = intent;
	}

	/**
	 * Screen-half states compare finalObjPosition with half the background size. For example, with
	 * a width of 1080, x = 539 counts as left and x = 540 counts as right. Other hashes check
	 * facing, overlap, being bound, and time of day; unknown hashes go to the base class.
	 */
	@Override
	protected Boolean checkState(int hashValue) {
		if (hashValue == AppUtils.STATE_HASH_LEFT) {
			int bgWidth = getBGWidth() / 2;
			return (finalObjPosition.x < bgWidth);
		} else if (hashValue == AppUtils.STATE_HASH_RIGHT) {
			int bgWidth = getBGWidth() / 2;
			return (finalObjPosition.x >= bgWidth);
		} else if (hashValue == AppUtils.STATE_HASH_TOP) {
			int bgHeight = getBGHeight() / 2;
			return (finalObjPosition.y < bgHeight);
		} else if (hashValue == AppUtils.STATE_HASH_BOTTOM) {
			int bgHeight = getBGHeight() / 2;
			return (finalObjPosition.y >= bgHeight);
		} else if (hashValue == AppUtils.STATE_HASH_TURN_LEFT) {
			return (petDirection == PetDirection.Left);
		} else if (hashValue == AppUtils.STATE_HASH_TURN_RIGHT) {
			return (petDirection == PetDirection.Right);
		} else if (hashValue == AppUtils.STATE_HASH_OVERLAP) {
			return (overlappedControls.size() > 0);
		} else if (hashValue == AppUtils.STATE_HASH_BIND) {
			return (boundBy != null);
		} else if (hashValue == AppUtils.STATE_HASH_DAY) {
			return isDaytime();
		} else if (hashValue == AppUtils.STATE_HASH_NIGHT) {
			return !isDaytime();
		} else {
			return super.checkState(hashValue);
		}
	}
	
	/**
	 * Cancelling first ensures that only one frame timer exists. Its completion comes back through
	 * onCommandCompleted to onDelayFinished.
	 */
	protected void startDelay(long delay) {
		cancelDelay();
		
		delayCommand = new DelayedCommand(delay);
		delayCommand.setOnCommandResult(this);
		delayCommand.execute();
	}
	
	protected void setTapPosition(Point np) {
		np.set(finalObjPosition.x + tapOffset.x, finalObjPosition.y + tapOffset.y);
	}
	
	/**
	 * Moves y into the opposite vertical half and leaves x unchanged. For example, with bgHeight
	 * 1000, a point at y 300 gets y = 550 + getRandomInt(250); a point at y 600 gets y = 200 +
	 * getRandomInt(250).
	 */
	protected void placePointVertically(Point np, int bgWidth, int bgHeight) {
		boolean topSide = (np.y < (bgHeight / 2));
		if (topSide) {
			np.y = (int) (bgHeight * 0.55f + AppUtils.getRandomInt((int) (bgHeight * 0.25f)));
		} else {
			np.y = (int) (bgHeight * 0.2f + AppUtils.getRandomInt((int) (bgHeight * 0.25f)));
		}
	}
	
	/**
	 * Picks a point inside a box with 1/8 margins, halved toward the requested side. For example,
	 * with bgWidth 800: xInterval is 100 and wInterval is 600; Right gives wInterval 300 and
	 * xInterval 400, so x = 400 + getRandomInt(300). Random mode never reaches this method.
	 */
	protected void placePointOnEdge(Point np, int bgWidth, int bgHeight, PositionMode posMode) {
		int xInterval = bgWidth / 8;
		int yInterval = bgHeight / 8;
		int wInterval = bgWidth - xInterval * 2;
		int hInterval = bgHeight - yInterval * 2;
		switch (posMode) {
		case Left:
			wInterval /= 2;
			break;
		case Right:
			wInterval /= 2;
			xInterval += wInterval;
			break;
		case Top:
			hInterval /= 2;
			break;
		case Bottom:
			hInterval /= 2;
			yInterval += hInterval;
			break;
		}
		
		np.x = xInterval + AppUtils.getRandomInt(wInterval);
		np.y = yInterval + AppUtils.getRandomInt(hInterval);
	}

	/**
	 * Targets the quarter line on the pet's current side, a quarter of the way down. The action's
	 * position is used as a jitter range, not as an offset: rdx 40 adds getRandomInt(40) - 20 to
	 * x.
	 */
	protected void placePointAtActionEdge(Point np, int bgWidth, int bgHeight, ScenarioAction scenarioAction) {
		if (objPosition.x < (bgWidth / 2)) {
			np.x = bgWidth / 4;
		} else {
			np.x = bgWidth * 3 / 4;
		}
		np.y = bgHeight / 4;

		int rdx = scenarioAction.getPosition().x;
		int rdy = scenarioAction.getPosition().y;
		if (rdx > 0) {
			np.x += AppUtils.getRandomInt(rdx) - rdx / 2;
		}
		if (rdy > 0) {
			np.y += AppUtils.getRandomInt(rdy) - rdy / 2;
		}
	}
	
	/**
	 * Picks a point around the screen centre shifted by the scaled action position. The x jitter
	 * is centred; ry only moves the point upward. For example, with bgWidth 720, bx is 500, so rx
	 * lies from -250 up. The result is then clamped to margins of 80 and 100 scaled pixels.
	 */
	protected void placePointNearScenario(Point np, int bgWidth, int bgHeight, ScenarioAction scenarioAction, int tryCnt) {
        int bx = bgWidth * 500 / 720;
        int by = bgHeight * 426 / 1280;
        int rx = AppUtils.getRandomInt(bx) - bx / 2;
		int ry = AppUtils.getRandomInt(by);

		np.x = rx + (int) (bgWidth / 2 + scenarioAction.getPosition().x * baseImageScale);
		np.y = (int) (bgHeight / 2 + scenarioAction.getPosition().y * baseImageScale) - ry;
		
		int offset = (int)(80f * baseImageScale);
		int alignX = bgWidth - offset;
		int yOffset = (int)(100f * baseImageScale);
		int alignY = bgHeight - yOffset;
		
		if (np.x < offset) {
			np.x = offset;
		} else if (np.x > alignX) {
			np.x = alignX;
		}

		if (np.y < yOffset) {
			np.y = yOffset;
		} else if (np.y > alignY) {
			np.y = alignY;
		}
		
		// Up to five attempts: the first empty slot simply records the point. A point within
		// offset pixels of a remembered one is regenerated; with scale 1, that means a squared
		// distance under 6400.
		if (tryCnt < 5) {
			for (int i = 0; i < 3; ++i) {
				Point pt = recentPoints[i];
				if (pt == null) {
					recentPoints[i] = new Point(np.x, np.y);
					recentPointIndex = (i + 1) % 3;
					return;
				}
				int x = np.x - pt.x;
				int y = np.y - pt.y;
				int ar = offset * offset; 
				if ((x * x + y * y) < ar) {
					placePointNearScenario(np, bgWidth, bgHeight, scenarioAction, tryCnt + 1);
					return;
				}
			}
		}
		// When attempts run out or all three points are far enough away, the ring slot at
		// recentPointIndex is overwritten and the index moves on.
		Point pt = recentPoints[recentPointIndex];
		if (pt != null) {
			pt.set(np.x, np.y);
		}
		recentPointIndex = (recentPointIndex + 1) % 3;
	}

	/**
	 * Picks the left or right edge at random, inset by the scaled action x when hasOffset is true.
	 * The vertical drift grows with horizontal travel: going from x 500 to 0 gives dx 100, so y
	 * shifts by up to getRandomInt(100) in a random direction.
	 */
	protected void placePointAtSideEdge(Point np, int bgWidth, int bgHeight, ScenarioAction scenarioAction, boolean hasOffset) {
		// 오른쪽, 왼쪽 벽쪽으로 이동
		boolean xSide = (AppUtils.getRandomInt(2) == 0);
		if (xSide) {
			np.x = (hasOffset) ? (int) (scenarioAction.getPosition().x * baseImageScale) : 0;
		} else {
			np.x = bgWidth - ((hasOffset) ? (int) (scenarioAction.getPosition().x * baseImageScale) : 0);
		}

		int dx = Math.abs(objPosition.x - np.x);
		dx /= 5;
		if (dx > 0) {
			dx = AppUtils.getRandomInt(dx);
		}
		int dy = AppUtils.getRandomInt(2) != 0 ? -dx : dx;
		
		np.y = objPosition.y + dy;

		if (hasOffset) {
			np.y += (int) (scenarioAction.getPosition().y * baseImageScale);
		}

		// 위아래 벽쪽으로 이동하지 않도록 제한
		int topLimit = DisplayUtils.PixelFromDP(75);
		int bottomLimit = DisplayUtils.PixelFromDP(100);
		if (np.y < topLimit) {
			np.y = topLimit;
		} else if (np.y > bgHeight - bottomLimit) {
			np.y = bgHeight - bottomLimit;
		}
	}
	
	/**
	 * Priority order: the one-shot herePoint, then the current position when there is no source
	 * control, then the source control's position plus controlOffset. The jitter is applied to
	 * controlOffset after np is set, so it shows up in the next resolution and in
	 * playActionFrame's chasing, not in this result.
	 */
	protected void resolveMovePosition(Point np, ScenarioAction scenarioAction) {
		// 지정된 위치가 있으면 우선 사용한다.
		if (herePoint != null) {
			np.set(herePoint.x, herePoint.y);
			herePoint = null;
		}
		else if (recentControl == null) {
			np.set(objPosition.x, objPosition.y);
		} else {
			targetOverWall = recentControl.isOverWall();
			Point tappedPoint = recentControl.getObjPosition();
			np.set(tappedPoint.x + controlOffset.x, tappedPoint.y + controlOffset.y);

			int rdx = scenarioAction.getPosition().x;
			int rdy = scenarioAction.getPosition().y;
			if (rdx > 0) {
				controlOffset.x += AppUtils.getRandomInt(rdx) - rdx / 2;
			}
			if (rdy > 0) {
				controlOffset.y += AppUtils.getRandomInt(rdy) - rdy / 2;
			}
		}
	}
	
	/**
	 * Arguments for a delayed playNewScenarioByEvent call, together with the DelayedCommand that
	 * fires it.
	 */
	class PendingEvent {
		public PendingEvent(String eventName, String[] eventParams, boolean forced, ObjControl sourceControl) {
			this.eventName = eventName;
			this.eventParams = eventParams;
			this.forced = forced;
			this.sourceControl = sourceControl;
		}
		
		String eventName;
		String[] eventParams;
		boolean forced;
		ObjControl sourceControl;
		DelayedCommand command;
	}
	
	/**
	 * Only one delayed event can be pending; starting another cancels the first. The callback
	 * reads the field at firing time and then clears it.
	 */
	void startPendingEvent(PendingEvent event, long delay) {
		cancelPendingEvent();
		
		pendingEvent = event;
		pendingEvent.command = new DelayedCommand(delay);
		pendingEvent.command.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				playNewScenarioByEvent(pendingEvent.eventName, pendingEvent.eventParams, pendingEvent.forced, 0, pendingEvent.sourceControl);
				cancelPendingEvent();
			}
		});
		pendingEvent.command.execute();
	}
	
	void cancelPendingEvent() {
		if (pendingEvent != null) {
			pendingEvent.command.cancel();
			pendingEvent = null;
		}
	}

	/**
	 * Also used by playScenario to start every new scenario from its first step.
	 */
	protected void restartScenario() {
		actionIndex = -1;
		advanceScenarioAction();
	}
	
	/**
	 * Main step driver, called on timer expiry, when a move arrives, when frames run out without a
	 * timer, and when an action is rejected. With no scenario, it resets automatically, which
	 * counts against resetCount.
	 */
	protected void advanceScenarioAction() {
		if (currentScenario == null) {
			resetScenario(true);
			return;
		}

		// 벽 쪽으로 이동한 경우 화면 안쪽을 보도록
		if (currentScenarioAction != null && currentScenarioAction.getPositionMode() == PositionMode.ScreenEdge) {
			if (objPosition.x < getBGWidth() / 2) {
				setPetDirection(PetDirection.Right);
			} else {
				setPetDirection(PetDirection.Left);
			}
		}
		
		++actionIndex;

		// Step 0 marks the scenario as not yet completed and applies its states, listener callback
		// and UI command before the first action is chosen.
		if (actionIndex == 0) {
			currentScenario.setCompleted(false);
			startScenario(currentScenario);
		}

		// In desktop mode a stopped control still gets startScenario, but no action is played.
		if (desktopMode && playStopped) {
			return;
		}
		
		ScenarioAction[] actions = currentScenario.getActions();
		int count = actions.length;
		if (actionIndex >= count) {
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_PET, "Scenario Completed!!");
			}
			
			if (userInputScenario != null) {
				userInputScenario = null;
				if (AppLogger.canLog) {
					AppLogger.writeLog(AppLogger.TAG_PET, "User input scenario cleared!! (2)");
				}
			}

			currentScenario.setCompleted(true);
			
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_PET, "Go to next scenario");
			}
			
			// A list holding only "-1" ends the chain and replays the reset event. Any other list
			// is given to objResource to pick the next scenario; if it returns null, playScenario
			// falls back to "eventError".
			String[] nexts = currentScenario.getGoNext(); 
			if (nexts.length == 1 && nexts[0].equals("-1")) {
				resetScenario(false);
			} else {
				// 다음 시나리오를 플레이한다.
				playScenario(objResource.getScenarioByIds(getCurrentActionId(), nexts, this), false, null);
			}
			return;
		}

		currentScenarioAction = actions[actionIndex];
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "Play Scenario Action Index : " + actionIndex + "(" + currentScenarioAction.toString() + ")");
		}
		
		long delay = currentScenarioAction.getDuration();
		String[] actionIds = currentScenarioAction.getActionIds();
		// Categories are tried only when no id matched and play is still running. If both fail,
		// nothing is scheduled from here, so play continues only after a later event or reset.
		if (!playActionByIds(currentScenarioAction, actionIds, delay) && !playStopped) {
			if (StringUtil.isEmpty(currentScenarioAction.getCategory())) {
				if (AppLogger.canLog) {
					AppLogger.writeLog(AppLogger.TAG_PET, "No matching actionId or category : " + currentScenarioAction.toString());
				}
			} else if (!playActionByCategories(currentScenarioAction, currentScenarioAction.getCategory(), delay)) {
				if (AppLogger.canLog) {
					AppLogger.writeLog(AppLogger.TAG_PET, "No Action Categories : " + currentScenarioAction.getCategory());
				}
			}
		}
	}

	/**
	 * With actionDelay 0 no timer is created; playActionFrame then ends the step when repeats run
	 * out.
	 */
	void startActionTimer() {
		cancelActionTimer();
		
		if (actionDelay != 0) {
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_PET, "Start Action Scenario Timer : " + actionDelay);
			}
			
			actionTimer = new DelayedCommand(actionDelay);
			actionTimer.setOnCommandResult(this);
			actionTimer.execute();
		}
	}

	void cancelActionTimer() {
		if (actionTimer != null) {
			actionTimer.cancel();
			actionTimer = null;
		}
	}
	
	/**
	 * With a fixed action, the destination follows every move, so playActionFrame's arrival test
	 * always passes but never advances.
	 */
	@Override
	public void moveObjPosition(Point np, boolean autoDraw) {
		super.moveObjPosition(np, autoDraw);

		// 고정된 액션이면 목적지를 현재 위치로 맞춘다.
		if (fixedActionId != -1) {
			destination.set(objPosition.x, objPosition.y);
		}
	}

    /**
     * Does nothing until the background size is known. posMode stays Random when there is no
     * scenario, and that value is passed on to the limit callback.
     */
    protected void chooseDestination() {
		int bgWidth = getBGWidth();
		int bgHeight = getBGHeight();
		if (bgWidth == 0 || bgHeight == 0) {
			return;
		}
		
		// Cleared here so that only Event mode, through resolveMovePosition, can turn off the
		// clamping below.
		targetOverWall = false;

		PositionMode posMode = PositionMode.Random;
		if (currentScenario == null) {
			// 액션이 없는 경우 모두 임의 위치로 이동.
			randomizeDestination(destination);
		} else {
			posMode = currentScenarioAction.getPositionMode();
			switch (posMode) {
			case Random:
				randomizeDestination(destination);
				break;

			// 벽과의 사이
			case Side:
				placeAwayFromSide(destination, bgWidth, bgHeight);
				break;

			// 화면 안쪽 위치
			case Inner:
				placePointAtActionEdge(destination, bgWidth, bgHeight, currentScenarioAction);
				break;

			// 액션의 위치를 목표로.
			case ScreenBase:
				placeAtActionPosition(destination, bgWidth, bgHeight, currentScenarioAction);
				break;

			// 펫 위치 대비.
			case ObjBase:
				placeRelativeToPet(destination, currentScenarioAction);
				break;

			// 오른쪽, 왼쪽 모서리
			case ScreenEdge:
				placePointAtSideEdge(destination, bgWidth, bgHeight, currentScenarioAction, false);
				break;

			// 위아래 모서리
			case NearEdge:
				placePointVertically(destination, bgWidth, bgHeight);
				break;
				
			// 오른쪽, 왼쪽 모서리 (오프셋 사용)
			case ScreenEdgePlus:
				placePointAtSideEdge(destination, bgWidth, bgHeight, currentScenarioAction, true);
				break;

			// 터치한 위치 (obj)
			case Event:
				resolveMovePosition(destination, currentScenarioAction);
				break;

			// 스와이프 한 위치
			case SwipePoint:
				setTapPosition(destination);
				break;

			case Near:
				placePointNearScenario(destination, bgWidth, bgHeight, currentScenarioAction, 0);
				break;
			
			// 특정 위치 이리저리 오가기
			case Top:
			case Bottom:
			case Left:
			case Right:
				placePointOnEdge(destination, bgWidth, bgHeight, posMode);
				break;
			}
		}

		// Clamping happens first, then the listener may adjust the destination further for the
		// given mode.
		if (!targetOverWall) {
			if (movableRect != null) {
				if (destination.x < movableRect.left) {
					destination.x = movableRect.left;
				} else if (destination.x > movableRect.right) {
					destination.x = movableRect.right;
				}
				if (destination.y < movableRect.top) {
					destination.y = movableRect.top;
				} else if (destination.y > movableRect.bottom) {
					destination.y = movableRect.bottom;
				}
			}

			if (eventListener != null) {
				eventListener.onObjNeedLimitPosition(this, LimitMode.Move, posMode, destination, bgWidth, bgHeight);
			}
		}

		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "Final Destination : " + destination.x + "," + destination.y);
		}
	}
	
	/**
	 * Travel in x is between a third of the movable width and the full width, and travel in y is
	 * up to half of that. For example, with width 900, x = 300 + getRandomInt(600); if x is 450, y
	 * = getRandomInt(225).
	 */
	protected void randomizeDestination(Point np) {
		if (fixedActionId != -1) {
			np.set(objPosition.x, objPosition.y);
		} else {
			boolean isLimited = (petMoveMode == PetMoveMode.Limited);
			int bgWidth = getMovableRight() - getMovableLeft();
			int bgHeight = getMovableBottom() - getMovableTop();
			if (isLimited) {
				// 제한 모드에서는 이동 범위를 위쪽 절반으로 제한한다.
				bgHeight /= 2;
			}

			int x = AppUtils.getRandomInt(bgWidth * 2 / 3) + bgWidth / 3;
			int y = AppUtils.getRandomInt(x / 2);
	
			// A random value above the current coordinate sends the pet forward, so pets near the
			// low edge tend to move toward the larger side.
			float fx = (AppUtils.getRandomInt(bgWidth) > objPosition.x) ? 1 : -1;
			float fy = (AppUtils.getRandomInt(bgHeight) > objPosition.y) ? 1 : -1;
	
			np.x = objPosition.x;
			np.y = objPosition.y;
			
			np.x += fx * x;
			np.y += fy * y;
	
			if (np.x < getMovableLeft() + imageViewWidth) {
				np.x = getMovableLeft() + imageViewWidth;
			} else if (np.x > getMovableRight() - imageViewWidth) {
				np.x = getMovableRight() - imageViewWidth;
			}
	
			// The lower bound uses getMovableBottom, halved in Limited mode, as an absolute
			// coordinate rather than the halved height computed above.
			if (np.y < getMovableTop() + imageViewHeight) {
				np.y = getMovableTop() + imageViewHeight;
			} else {
				bgHeight = getMovableBottom();
				if (isLimited) {
					bgHeight /= 2;
				}
				if (np.y > bgHeight - imageViewHeight) {
					np.y = bgHeight - imageViewHeight;
				}
			}
		}
	}

	/**
	 * Moves horizontally toward the centre and drifts slightly toward the vertical centre. For
	 * example, with bgWidth 1200 and the pet at x 100: dx = 200 + getRandomInt(300), and dy =
	 * getRandomInt(|dx| / 6 + 1), added when the pet is in the top half.
	 */
	protected void placeAwayFromSide(Point np, int bgWidth, int bgHeight) {
		int dx = bgWidth / 2;
		if (objPosition.x < dx) {
			dx = dx / 3 + AppUtils.getRandomInt(dx / 2);
		} else {
			dx = -(dx / 3 + AppUtils.getRandomInt(dx / 2));
		}

		int dy = AppUtils.getRandomInt(Math.abs(dx) / 6 + 1);
		float fx = dx;
		float fy = dy;

		np.x = (int) (objPosition.x + fx);
		if (objPosition.y < bgHeight / 2) {
			np.y = (int) (objPosition.y + fy);
		} else {
			np.y = (int) (objPosition.y - fy);
		}
	}

	/**
	 * The action position is an offset from the screen centre, scaled by baseImageScale.
	 */
	protected void placeAtActionPosition(Point np, int bgWidth, int bgHeight, ScenarioAction scenarioAction) {
		np.x = (int) (bgWidth / 2 + scenarioAction.getPosition().x * baseImageScale);
		np.y = (int) (bgHeight / 2 + scenarioAction.getPosition().y * baseImageScale);
	}

	protected void placeRelativeToPet(Point np, ScenarioAction scenarioAction) {
		np.x = (int) (objPosition.x + scenarioAction.getPosition().x * baseImageScale);
		np.y = (int) (objPosition.y + scenarioAction.getPosition().y * baseImageScale);
	}

	/**
	 * The sound is loaded from the resource's media zip with the step's own delay; then states and
	 * the UI command are applied in that order.
	 */
	protected void applyActionEffects(ScenarioAction scenarioAction, ObjAction actionInfo) {
		String sound = scenarioAction.getSound();
		if (sound != null) {
			SoundManager.getInstance().playSound(objResource.getMediaZipFile(), sound, scenarioAction.getSoundDelay());
		}
		
		// 상태값 변경과 UI 명령 적용
		applyStateString(scenarioAction.getStateAction());
		executeUICommand(scenarioAction.getUiCmd());
	}

	// "*"/"/" : 영구 상태 설정/해제, "+"/"-" : 상태 설정/해제
	protected void applyStateString(String stateAction) {
		if (stateAction == null) {
			return;
		}
		
		for (String state : stateAction.split(",")) {
			if (state.length() == 0) {
				continue;
			}
			switch (state.charAt(0)) {
			case '*':
				setObjPersistentState(state.substring(1), true);
				break;
			case '+':
				setObjState(state.substring(1), true);
				break;
			case '-':
				setObjState(state.substring(1), false);
				break;
			case '/':
				setObjPersistentState(state.substring(1), false);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Parses "name?k=v&k2=v2" into a map with "uiCmd" plus one key per pair. For example,
	 * "open?tab=2&x" gives uiCmd=open and tab=2; "x" is dropped because only pairs that split into
	 * exactly two parts are kept. The map also carries srcObj = this before it is dispatched.
	 */
	public void executeUICommand(String cmd) {
		if (StringUtil.isEmpty(cmd)) {
			return;
		}
		
		HashMap<String, Object> map = new HashMap<>();
		
		int i = cmd.indexOf('?');
		if (i == -1) {
			map.put("uiCmd", cmd);
		} else {
			map.put("uiCmd", cmd.substring(0, i));
			
			String sp[] = cmd.substring(i + 1).split("&");
			if (sp == null) {
				return;
			}
			for (i = 0; i < sp.length; i++) {
				String[] value = sp[i].split("=");
				if (value != null && value.length == 2) {
					map.put(value[0], value[1]);
				}
			}
		}
		
		map.put("srcObj", this);
		EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_PET_UI_COMMAND, map);
	}

	protected boolean playActionByCategory(ScenarioAction scenarioAction, String actionCategory, long delay) {
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "playActionByCategory : " + actionCategory);
		}
		
		ObjAction newAction = objResource.getObjActionByCategory(actionCategory);
		if (newAction != null) {
			playAction(scenarioAction, newAction, delay);
			return true;
		}
		return false;
	}

	/**
	 * With no resource loaded it reports true without playing anything, so callers stop searching.
	 */
	protected boolean playActionById(ScenarioAction scenarioAction, int actionId, long delay) {
		if (objResource != null) {
			ObjAction objAction = objResource.getObjActionById(actionId);
			if (objAction == null) {
				return false;
			}
			playAction(scenarioAction, objAction, delay);
		}
		return true;
	}

	/**
	 * Tries every id once, starting at a random index and wrapping around. For example, ids
	 * {3,5,7} with offset 1 are tried as 5, 7, 3. An unparseable id becomes -2 before lookup.
	 */
	protected boolean playActionByIds(ScenarioAction scenarioAction, String[] actionIds, long delay) {
		if (AppLogger.canLog) {
			Point position = scenarioAction.getPosition();
			if (position != null) {
				AppLogger.writeLog(AppLogger.TAG_PET, "playActionByIds : " + scenarioAction.toString() + ", posMode : " + scenarioAction.getPositionMode().toString() + ", x : " + position.x + ", y : " + position.y);
			} else {
				AppLogger.writeLog(AppLogger.TAG_PET, "playActionByIds : " + scenarioAction.toString() + ", posMode : " + scenarioAction.getPositionMode().toString());
			}
		}
		
		// 액션중 동일한 확률로 고른다.
		int count = actionIds.length;
		int offset = AppUtils.getRandomInt(count);
		for (int i = 0; i < count; ++i) {
			String actionId = actionIds[(i + offset) % count];
			int resolvedId;
			try {
				resolvedId = Integer.valueOf(actionId);
				if (resolvedId == -1 && placeholderActionId != null) {
					resolvedId = Integer.valueOf(placeholderActionId);
				}
			} catch (Throwable e) {
				resolvedId = -2;
			}
			
			if (playActionById(scenarioAction, resolvedId, delay)) {
				return true;
			}
			// Returning true once play has stopped keeps advanceScenarioAction from going on to
			// the category lookup.
			if (playStopped) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same random-start rotation as playActionByIds, applied to the comma-separated category list.
	 */
	protected boolean playActionByCategories(ScenarioAction scenarioAction, String acCategorys, long delay) {
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "playActionByCategories : " + acCategorys);
		}
		
		// 임의의 카테고리부터 차례로 시도한다.
		String[] sp = acCategorys.split(",");
		int count = sp.length;
		int offset = AppUtils.getRandomInt(count);
		for (int i = 0; i < count; ++i) {
			String acCategory = sp[(i + offset) % count];
			if (playActionByCategory(scenarioAction, acCategory, delay)) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * The other control's id is passed as the only parameter, and the event is not forced, so an
	 * active user-input scenario can suppress it.
	 */
	public void addOverlappedControl(ObjControl objCtl, boolean playOverlayScenario, boolean isLeftOverlay) {
		if (editingMode) {
			return;
		}
		
		overlappedControls.add(objCtl);
		if (playOverlayScenario) {
			String[] pas = new String[1];
			pas[0] = objCtl.getObjId();
			playNewScenarioByEvent(isLeftOverlay ? "pickIn" : "overlapIn", pas, false, objCtl);
		}
	}

	/**
	 * The other control's horizontal span is from np.x - w/2 (cx - w) to np.x + w/2 (cx). For
	 * example, this control at x 100 with width 50 spans 75..125; another at 140 with width 20
	 * spans 130..150, so 125 < 130 and they do not overlap. Touching edges count as overlap.
	 */
	public boolean isOverlappedControl(ObjControl objCtl) {
		int leftxCtl = finalObjPosition.x - imageViewWidth / 2;
		int rightxCtl = leftxCtl + imageViewWidth;
		Point np = objCtl.getFinalObjPosition();
		int w = objCtl.getImageViewWidth(); 
		int cx = np.x + w / 2;

		if (!(leftxCtl > cx || rightxCtl < cx - w)) {
			int leftyCtl = finalObjPosition.y - imageViewHeight / 2;
			int downyCtl = leftyCtl + imageViewHeight;
			int h = objCtl.getImageViewHeight(); 
			int cy = np.y + h / 2;

			if (!(leftyCtl > cy || downyCtl < cy - h)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates both lists, but only the other control plays the in/out scenario, because this side
	 * passes false.
	 */
	public void checkOverlappedControl(ObjControl objCtl, boolean isLeftOverlay) {
		if (currentScenario == null || firstScenario || editingMode) {
			return;
		}
		
		if (isOverlappedControl(objCtl)) {
			// 겹친상태 이벤트 발생
			if (overlappedControls.indexOf(objCtl) == -1) {
				addOverlappedControl(objCtl, false, isLeftOverlay);
				objCtl.addOverlappedControl(this, true, isLeftOverlay);
			}
		} else if (overlappedControls.indexOf(objCtl) != -1) {
			// 겹침해제 이벤트 발생
			removeOverlappedControl(objCtl, false);
			objCtl.removeOverlappedControl(this, true);
		}
	}

	/**
	 * Unlike the overlap-in events, "overlapOut" is forced.
	 */
	public void removeOverlappedControl(ObjControl objCtl, boolean playOverlayScenario) {
		if (editingMode) {
			return;
		}
		
		overlappedControls.remove(objCtl);
		if (playOverlayScenario) {
			String[] pas = new String[1];
			pas[0] = objCtl.getObjId();
			playNewScenarioByEvent("overlapOut", pas, true, objCtl);
		}
	}

	/**
	 * Stops both timers and any delayed event, unlinks overlaps, and drops listener and source
	 * references after the base clears its own state.
	 */
	@Override
	public void clearAll(boolean reInit) {
		super.clearAll(reInit);
		clearOverlappedControls();
		cancelDelay();
		cancelActionTimer();
		cancelPendingEvent();
		recentControl = null;
		scenarioListener = null;
	}

	@Override
	protected void updateOverlayLayout() {
		super.updateOverlayLayout();
		
		if (!isDefaultAction) {
			releaseBindControl();
		}
	}

	public void onVoicePlayStarted() {
		playNewScenarioByEvent("playStart", true);
	}

	public void onVoicePlayFinished() {
		playNewScenarioByEvent("playEnd", true);
	}

	public void onVoicePlayFailed() {
		playNewScenarioByEvent("playError", true);
	}

	/**
	 * Each entry is removed from this list before the peer is told. The peer's removal only edits
	 * its own list, so the loop always ends.
	 */
	void clearOverlappedControls() {
		while (overlappedControls.size() > 0) {
			ObjControl objCtl = overlappedControls.get(0);
			overlappedControls.remove(0);
			objCtl.removeOverlappedControl(this, true);
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		stopPlay();
	}

	/**
	 * INVISIBLE neither stops nor restarts play; only GONE and VISIBLE are handled.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		if (visibility == View.GONE) {
			if (!playStopped) {
				stopPlay();
				stoppedByVisibility = true;
			}
		} else if (visibility == View.VISIBLE) {
			if (stoppedByVisibility && playStopped) {
				startPlay();
			}
		}
	}

	/**
	 * A hungry pet reports to eventListener even in editing mode; otherwise the forced scenario
	 * plays, and onPetTouch runs only when the position is not locked.
	 */
	@Override
	protected void onDoubleTapAction() {
		if (isInState(AppUtils.STATE_HASH_HUNGRY)) {
			eventListener.onObjHungryEvent(this, "doubleTap", null);
		} else if (!editingMode && canPlayDoubleTap()) {
			playNewScenarioByEvent("doubleTap", true);
			if (!positionLocked) {
				onPetTouch();
			}
		}
	}

	/**
	 * The tap scenario plays even when the position is locked; only onPetTap is skipped unless
	 * allowTapReset is set.
	 */
	@Override
	protected void onSingleTapAction() {
		// 밥먹어야 하는 상태체크.
		if (isInState(AppUtils.STATE_HASH_HUNGRY)) {
			eventListener.onObjHungryEvent(this, "tap", null);
		} else if (!editingMode) {
			playNewScenarioByEvent("tap", true);
			
			if (positionLocked && !allowTapReset) return;

			onPetTap();
		}
	}

	public boolean canPlayDoubleTap() {
		return true;
	}

	/**
	 * onPetPick runs even in editing mode; only the scenario is suppressed.
	 */
	@Override
	protected void onDragStart() {
		if (!editingMode) {
			playNewScenarioByEvent("pick", true);
		}
		onPetPick();
	}

	/**
	 * Maps the tracked touch type to an event name. Swipe types also pass the swipe point so
	 * SwipePoint mode can target it, and Tap reuses the single-tap handling.
	 */
	@Override
	protected void onPetStart() {
		if (isInState(AppUtils.STATE_HASH_HUNGRY)) {
			eventListener.onObjHungryEvent(this, "petting", null);
		} else {
			if (!editingMode) {
				switch (touchTracker.getTouchType()) {
				case Circle:
				case Circle2:
				case Circle3:
					playTouchEvent("circle", null);
					break;
				case FastestSwipe:
					playTouchEvent("fastestSwipe", touchTracker.getSwipePoint());
					break;
				case FastPetting:
					playTouchEvent("fastPetting", null);
					break;
				case FastSwipe:
					playTouchEvent("fastSwipe", touchTracker.getSwipePoint());
					break;
				case Petting:
					playTouchEvent("startPetting", null);
					break;
				case Tap:
					onSingleTapAction();
					break;
				case SlowSwipe:
					playTouchEvent("swipe", touchTracker.getSwipePoint());
					break;
				}
			}
		}
	}

	/**
	 * If the image top ends above the screen, the pet is pushed down by the overshoot. For
	 * example, finalObjPosition.y 30 with height 100 gives temp -20, so objPosition.y grows by 20.
	 */
	@Override
	protected void onDragEnd() {
		if (!editingMode) {
			playNewScenarioByEvent("drop", true);
		}

		onPetDrop();

		// 화면 위로 벗어난 경우 위치를 보정한다.
		int temp = finalObjPosition.y - imageViewHeight / 2;
		if (temp < 0) {
			moveObjPosition(new Point(objPosition.x, objPosition.y - temp), true);
		}
	}

	/**
	 * Hook called with the new hidden flag whenever the shown bitmap switches between one pixel
	 * wide and normal.
	 */
	protected void onPlayFlagChanged(boolean defaultAction) {
	}

	@Override
	protected void initializeIfReady() {
		super.initializeIfReady();

		playStopped = false;
		resetScenario(false);
	}

	/**
	 * Scenario states are set even when play is stopped; the scenario's own state string and UI
	 * command are skipped in that case.
	 */
	protected void startScenario(Scenario currentScenario) {
		for (String state : currentScenario.getScenarioStates()) {
			setObjState(state, true);			
		}
		
		if (scenarioListener != null) {
			scenarioListener.onObjPlayNewScenario(this, this.currentScenario);
		}

		if (!playStopped) {
			applyStateString(currentScenario.getStateAction());
			executeUICommand(currentScenario.getUICmd());
		}
	}

	/**
	 * Clears the states of the currentScenario field, so playScenario calls it before replacing
	 * that field.
	 */
	protected void endScenario(Scenario scenario, long playTime) {
		for (String state : currentScenario.getScenarioStates()) {
			setObjState(state, false);
		}
	}
	
	/**
	 * A null scenario resets automatically when nothing is playing; otherwise it raises
	 * "eventError". playNewScenarioByEvent stops the chain when "eventError" itself has no
	 * scenario.
	 */
	protected void playScenario(Scenario scenario, boolean playByInput, ObjControl sourceControl) {
		fromUserInput = playByInput;
		if (scenario == null) {
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_PET, "playNewScenario : Empty");
			}
			
			if (currentScenario == null) {
				resetScenario(true);
			} else {
				playNewScenarioByEvent("eventError", false, sourceControl);
			}
		} else {
			// 시나리오를 찾았으므로 재시도 횟수 초기화.
			resetCount = 0;

			if (firstScenario) {
				firstScenario = scenario.canApplyEvent("start") || scenario.canApplyEvent("lock");
			}
			
			// Only another control becomes the move target; the offset is from its position to
			// where it was tapped, or zero when it has no tap point.
			if (sourceControl != null && sourceControl != this) {
				recentControl = sourceControl;
				Point tapPoint = recentControl.getTapPoint();
				Point sourcePos = recentControl.getObjPosition();
				if (tapPoint != null) {
					controlOffset.set(tapPoint.x - sourcePos.x, tapPoint.y - sourcePos.y);
				} else {
					controlOffset.set(0, 0);
				}
			}

			long now = System.currentTimeMillis();
			if (currentScenario != null) {
				endScenario(currentScenario, now - scenarioStartTime);
			}
			scenarioStartTime = now;
			
			currentScenario = scenario;
			
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_PET, "New Scenario - " + scenario.toString());
			}
			
			if (sourceControl != null && scenario.isBindScenario()) {
				setBindControl(sourceControl);
			}

			restartScenario();			
		}
	}

	/**
	 * objAction and actionDelay are replaced before the check, so a rejected move action still
	 * becomes current while the scenario skips to its next step.
	 */
	protected void playAction(ScenarioAction scenarioAction, ObjAction action, long delay) {
		actionDelay = delay;
		objAction = action;
		
		mirrored = false;
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "New Action : " + objAction.toString());
		}
		
		if (!canPlayAction(action)) {
			if (AppLogger.canLog) {
				AppLogger.writeLog(AppLogger.TAG_PET, "Ignore Action : " + action.toString());
			}
			advanceScenarioAction();
			return;
		}

		if (scenarioAction != null) {
			String dir = scenarioAction.getDirection();
			if (dir != null) {
				if ("l".compareToIgnoreCase(dir) == 0) {
					setPetDirection(PetDirection.Left);
				} else if ("r".compareToIgnoreCase(dir) == 0) {
					setPetDirection(PetDirection.Right);
				}
			}
			widthScale = scenarioAction.getScaleX();
			heightScale = scenarioAction.getScaleY();

			// Actions in the "event" category fix the scale and claim the scenario as the
			// user-input scenario if none is set.
			scaleBaseOnly = objAction.isCategory("event");
			fixedScaleMode = scaleBaseOnly || currentScenario.canApplyEvent("visit");
			
			if (scaleBaseOnly && userInputScenario == null) {
				userInputScenario = currentScenario;
				if (AppLogger.canLog) {
					AppLogger.writeLog(AppLogger.TAG_PET, "User input scenario applied(2) : " + currentScenario);
				}
			}
			
			applyActionEffects(scenarioAction, objAction);
			// Playing effects can run UI commands or state changes that stop play, so nothing more
			// is started then.
			if (playStopped) {
				return;
			}
		} else {
			fixedScaleMode = false;
			scaleBaseOnly = false;
		}

		// 이동, 달리기 카테고리의 경우는 목적지까지 이동한다.
		isMoving = (objAction.isCategory("move") || objAction.isCategory("run"));
		if (isMoving) {
			actionSpeed = objAction.getActionSpeed() * 2.0f;
			chooseDestination();

			if (destination.x != objPosition.x) {
				PetDirection direction = destination.x > objPosition.x ? PetDirection.Right : PetDirection.Left; 
				if (direction != petDirection) {
					// When turning during a move, and the action has "t" frames, the turn frames
					// play first; playActionFrame stays in place while mirrored.
					if (wasMoving && objAction.hasSubFrames("t")) {
						mirrored = true;
					}
					setPetDirection(direction);
				}
			}
		}
		wasMoving = isMoving;

		// 반복회수와 프레임 번호 설정 후 첫번째 프레임 플레이
		repeatCount = objAction.getRepeatCount();
		frameIndex = -1;
		playActionFrame();

		// 액션의 animation type에 따라 처리
		AnimationType animationType = objAction.getAnimationType();
		// There is only a default branch, so every animation type notifies the listener and, while
		// playing, starts the step timer and updates the hidden flag.
		switch (animationType) {
		default:
			if (scenarioListener != null) {
				scenarioListener.onObjPlayNewAction(this, objAction);
			}
			
			if (!playStopped) {
				startActionTimer();
				
				// 1픽셀 너비 이미지는 숨김 상태로 취급
				boolean hideMode = (currentBitmap != null && currentBitmap.getWidth() == 1);
				if (hideMode != spriteHidden) {
					spriteHidden = hideMode;
					onPlayFlagChanged(spriteHidden);
				}
			}
			break;
		}
	}

	/**
	 * For moves, the first call picks the frame set: turn frames, or vertical ones when dx is 0 or
	 * less than 3 × dy. For example, dx 50 and dy 20 gives 50 < 60, so "d" or "u". On later calls,
	 * arriving or zero speed ends the step unless a fixed action is set.
	 */
	protected void playActionFrame() {
		if (isMoving) {
			if (frameIndex == -1) {
				if (mirrored) {
					if (AppLogger.canLog) {
						AppLogger.writeLog(AppLogger.TAG_PET, String.format("Play Turn Action"));
					}
					subFrameKey = "t";
				} else {
					// 이동 이벤트에 의해서 실행된 경우 이동 목표가 계속 바뀌므로..
					if (currentScenarioAction != null && currentScenarioAction.getPositionMode() == PositionMode.Event && recentControl != null) {
						Point tappedPoint = recentControl.getObjPosition();
						destination.set(tappedPoint.x + controlOffset.x, tappedPoint.y + controlOffset.y);
		
						if (eventListener != null && !targetOverWall) {
							eventListener.onObjNeedLimitPosition(this, LimitMode.Move, PositionMode.Event, destination, getBGWidth(), getBGHeight());
						}
					}
					
					int dx = Math.abs(destination.x - objPosition.x);
					int dy = Math.abs(destination.y - objPosition.y);
					
					if (dx == 0 || dx < dy * 3) {
						if (destination.y > objPosition.y) {
							subFrameKey = "d";
						} else {
							subFrameKey = "u";
						}
					} else {
						subFrameKey = null;
					}
				}
			} else {
				if ((objPosition.x == destination.x && objPosition.y == destination.y) || actionSpeed == 0) {
					// 목적지 도착한 경우. 다음 동작을 진행한다.
					if (fixedActionId == -1) {
						if (AppLogger.canLog) {
							AppLogger.writeLog(AppLogger.TAG_PET,
								String.format("Move Finished : %d,%d(%d,%d) - %.1f", objPosition.x, objPosition.y, destination.x, destination.y, actionSpeed));
						}
						advanceScenarioAction();
						return;
					}
				}
			}
		}
		
		ActionFrame frames[] = objAction.getSubActionFrames(subFrameKey);
		++frameIndex;
		if (frameIndex >= frames.length) {
			if (mirrored) {
				mirrored = false;
			}
			// 반복회수 처리
			if (repeatCount == 0) {
				// With a step timer running, frameIndex is moved back to the last frame and no
				// delay is started, so that frame stays up until actionTimer advances the
				// scenario.
				if (actionDelay == 0) {
					advanceScenarioAction();
				} else {
					--frameIndex; 
					if (AppLogger.canLog) {
						AppLogger.writeLog(AppLogger.TAG_PET, "Wait Scenario Action Timer");
					}
				}
			} else {
				if (repeatCount != -1) {
					--repeatCount;
				}
				// The minus one makes the recursive call's increment land exactly on the return
				// frame.
				frameIndex = objAction.getReturnFrame() - 1;
				playActionFrame();
			}
		} else {
			currentFrame = frames[frameIndex];

			// extraHeight counts skipped frames and extraWidth counts shown ones; the last frame
			// is counted as skipped but still shown.
			boolean skipMode = shouldSkipFrame();
			if (skipMode) {
				++extraHeight;
				// 마지막 프레임은 건너뛰지 않는다.
				if (frameIndex == frames.length - 1) {
					skipMode = false;
				}
			}
			if (!skipMode) {
				++extraWidth;

				// The very first frame in desktop mode is drawn fully transparent.
				if (desktopModeInitial) {
					desktopModeInitial = false;
					objImageView.setAlpha(0);
				} else {
					objImageView.setAlpha(currentFrame.getAlpha() * viewAlpha); 
				}
				objImageView.setPivotX(imageViewWidth * currentFrame.getPivot().x);
				objImageView.setPivotY(imageViewHeight * currentFrame.getPivot().y);
				objImageView.setRotation(currentFrame.getRotateAngle());

				showActionFrame(objAction, currentFrame);

				if (isMoving && !mirrored) {
					moveObjPosition(getNextMovePosition(), true);
				} else {
					moveObjPosition(objPosition, false);
				}
			}

			// The next frame is scheduled even for a skipped frame, using that frame's duration.
			if (!playStopped) {
				startDelay(currentFrame.getDuration());
			}
		}
	}

	/**
	 * Compares squared distances. For example, duration 100 ms, speed 200 and scale 1 give a step
	 * of 20. With remaining (60, 80), the distance is 100, so the point moves by (12, 16). When
	 * the step covers the rest, destination itself is returned, and the arrival test passes on the
	 * next frame.
	 */
	protected Point getNextMovePosition() {
		int dx = destination.x - objPosition.x;
		int dy = destination.y - objPosition.y;

		float distanceMoved = currentFrame.getDuration() * (actionSpeed * applyScaleX(currentFrame.getScaleX())) / 1000f;
		distanceMoved *= distanceMoved;
		float distanceRemained = dx * dx + dy * dy;

		if (distanceMoved >= distanceRemained) {
			// 목적지 도착
			return destination;
		}

		float stepDistance = (float) Math.sqrt(distanceMoved != 0f ? distanceMoved : 1f);
		float finalDistance = (float) Math.sqrt(distanceRemained);

		Point np = new Point(objPosition);
		np.x += (int) (dx * stepDistance / finalDistance);
		np.y += (int) (dy * stepDistance / finalDistance);

		return np;
	}

	protected String getCurrentActionId() {
		return objAction != null ? ("" + objAction.getActionId()) : null;
	}
	
	/**
	 * Skips while the share of skipped frames is below the rate. For example, with rate 30, 2
	 * skipped and 8 shown give 20% < 30, so the frame is skipped. The first frame can never be
	 * skipped, because the total is then zero.
	 */
	protected boolean shouldSkipFrame() {
		if (frameSkipRate > 0) {
			int totalFrames = extraWidth + extraHeight;
			if (totalFrames > 0 && 100f * extraHeight / totalFrames < frameSkipRate) {
				return true;
			}
		}
		return false;
	}
	
	public void refreshViewAlpha() {
		if (objImageView != null && currentFrame != null) {
			objImageView.setAlpha(currentFrame.getAlpha() * viewAlpha);
		}
	}
	
	/**
	 * Recomputes the view size from the bitmap and the frame's scales, then repositions so the new
	 * size takes effect.
	 */
	public void refreshViewScale() {
		if (currentBitmap != null && currentFrame != null) {
			imageViewWidth = (int)(currentBitmap.getWidth() * applyScaleX(currentFrame.getScaleX()));
			imageViewHeight = (int)(currentBitmap.getHeight() * applyScaleY(currentFrame.getScaleY()));
			moveObjPosition(objPosition, true);
		}
	}
	public void releaseBindControl() {
		if (bindControl != null) {
			// 연결이 해제된다는 이벤트 발생.
			bindControl.playNewScenarioByEvent("unbind", true);

			bindControl.boundBy = null;
			bindControl = null;
		}		
	}

	public void reloadCurrentFrame() {
		if (objAction != null && currentFrame != null) {
			showActionFrame(objAction, currentFrame);
		}
	}
	
	/**
	 * Automatic resets are counted: the fourth in a row switches resetEvent to "start", and from
	 * the fifth on nothing happens until playScenario clears the count. Afterward the priority is:
	 * fixed action, stored custom scenario, event stored while loading, then resetEvent.
	 */
	public void resetScenario(boolean autoReset) {
		if (autoReset) {
			++resetCount;
			if (resetCount > 4) {
				return;
			} else if (resetCount > 3) {
				resetEvent = "start";
			}
		}
		
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "resetScenario");
		}
		if (objResource == null) {
			// 기다려야 한다.
			return;
		}

		// 고정 액션이 지정되어 있으면 그 액션만 플레이.
		if (fixedActionId != -1) {
			// A fixed action plays with no scenario step and no timer, so it loops through its own
			// repeats.
			playActionById(null, fixedActionId, 0);
		} else if (customScenario != null) {
			Scenario scenario = customScenario;
			customScenario = null;
			playNewCustomScenario(scenario);
		} else if (pendingEventName != null) {
			String evtName = pendingEventName;
			String[] evtParams = pendingEventParams;
			
			pendingEventName = null;
			pendingEventParams = null;
			playNewScenarioByEvent(evtName, evtParams, true, null); 
		} else {
			playNewScenarioByEvent(resetEvent, true);		
		}
	}
	
	public void playNewCustomScenario(Scenario scenario) {
		if (objResource == null) {
			customScenario = scenario;
		} else {
			playScenario(scenario, true, null);			
		}
	}
	
	/**
	 * Falls back to "startPetting" when the resource has no scenario for this gesture; the swipe
	 * point is stored only when its own scenario exists.
	 */
	void playTouchEvent(String action, Point touchPos) {
		if (objResource.hasScenario(action)) {
			if (touchPos != null) {
				tapOffset.set(touchPos.x, touchPos.y);
			}
			playNewScenarioByEvent(action, true);
		} else {
			playNewScenarioByEvent("startPetting", true);
		}
		
		onPetPetting();
	}

	/**
	 * 새로운 시나리오 플레이. 기본적인 이벤트 시나리오는 이 함수 사용.
	 * 누가 이 이벤트를 발생시켰는지 알아야할 경우.
	 * @param event
	 * @param forceScenario
	 * @param sourceControl null이면 자신의 이벤트에 의한 것으로 간주한다.(현재 타겟팅된 오브젝트 대비로 좌표 지정시 특별취급)
	 */
	public void playNewScenarioByEvent(String event, boolean forceScenario, ObjControl sourceControl) {
		if ("modeChange".equals(event)) {
			// 현재 시나리오가 없거나 전화, 친구방문 중이면 모드 변경 이벤트 무시.
			if (currentScenario == null || currentScenario.canApplyEvent("calling") || currentScenario.canApplyEvent("friendCall")) {
				return;
			}
		}
		
		// Records the name only outside automatic reset retries, so resetEvent replays do not
		// overwrite it.
		if (resetCount == 0) {
			lastEventName = event;
		}
		playNewScenarioByEvent(event, null, forceScenario, sourceControl);
	}
	
	public void playNewScenarioByEvent(String eventName, String[] eventParams, boolean forceScenario, ObjControl sourceControl) {
		playNewScenarioByEvent(eventName, eventParams, forceScenario, 0, sourceControl);
	}

	/**
	 * Adds the event, its parameters and the pet's name (empty when the resource is not loaded) to
	 * the shared intent and sends it as a broadcast.
	 */
	void broadcastEvent(String eventName, String[] eventParams) {
		if (trackIntent != null) {
			trackIntent.putExtra("event", eventName);
			trackIntent.putExtra("eventParams", eventParams);
			if (objResource != null) {
				trackIntent.putExtra("petName", objResource.getObjInfo().getName());
			} else {
				trackIntent.putExtra("petName", "");
			}
			getContext().sendBroadcast(trackIntent);
		}		
	}
	
	/**
	 * Central dispatcher. "speech" is always announced first. A positive delay defers the whole
	 * call. Before the resource loads, only the first event is kept and broadcast. After loading,
	 * the forced flag or any of tap, startPetting, feed, pick or drop overrides an active
	 * user-input scenario; other events are ignored while one is active.
	 */
	public void playNewScenarioByEvent(String eventName, String[] eventParams, boolean forceScenario, long delay, ObjControl sourceControl) {
		if ("speech".equals(eventName)) {
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_EVSTART_SPEECH, this);
		}
		if (delay > 0) {
			startPendingEvent(new PendingEvent(eventName, eventParams, forceScenario, sourceControl), delay);
		} else {
			if (AppLogger.canLog) {
				if (eventParams == null) {
					AppLogger.writeLog(AppLogger.TAG_PET, "playNewScenarioByEvent : " + eventName);
				} else {
					String eventLog = "playNewScenarioByEvent : " + eventName + ", params : ";
					for (int i = 0; i < eventParams.length; i++) {
						eventLog += (i == 0) ? eventParams[i] : ("," + eventParams[i]);
					}
					AppLogger.writeLog(AppLogger.TAG_PET, eventLog);
				}
			}
			
			if (objResource == null) {
				if (pendingEventName == null) {
					pendingEventName = eventName;
					pendingEventParams = eventParams;
					
					// 이벤트 정보를 브로드캐스트한다.
					broadcastEvent(eventName, eventParams);						
				}
			} else {
				// 이벤트 정보를 브로드캐스트한다.
				broadcastEvent(eventName, eventParams);
				
				boolean applyForForced = false;
				if (forceScenario
						|| "tap".equals(eventName)
						|| "startPetting".equals(eventName)
						|| "feed".equals(eventName)
						|| "pick".equals(eventName)
						|| "drop".equals(eventName)) {
					applyForForced = true;
				}
				
				if (applyForForced || userInputScenario == null) {
	
					ObjResource objRes = objResource;
					Scenario scenario = objRes.getScenarioByEvent(getCurrentActionId(), eventName, eventParams, this);
					// Stops here when "eventError" has no scenario; otherwise playScenario would
					// raise "eventError" again.
					if (scenario == null && "eventError".equals(eventName)) {
						if (AppLogger.canLog) {
							AppLogger.writeLog(AppLogger.TAG_PET, "No eventError Scenario!!");
						}
						if (scenarioListener != null) {
							scenarioListener.onObjHasNoScenario(this, eventName);
						}
					} else {
						if (scenario != null && scenario.canIgnore(this)) {
							scenario = null;
						}
						// fromUserInput gets forceScenario, not the widened applyForForced, so a
						// tap sent with forceScenario false plays as non-user input yet still
						// becomes userInputScenario.
						playScenario(scenario, forceScenario, sourceControl);
	
						if (scenario == null) {
							if (scenarioListener != null) {
								scenarioListener.onObjHasNoScenario(this, eventName);
							}
						} else if (applyForForced) {
							userInputScenario = scenario;
							if (AppLogger.canLog) {
								AppLogger.writeLog(AppLogger.TAG_PET, "User input scenario applied : " + userInputScenario);
							}
						} else {
							// 유저의 조작에 의한 시나리오가 아니므로 클리어.
							if (AppLogger.canLog) {
								AppLogger.writeLog(AppLogger.TAG_PET, "User input scenario cleared!! (1)");
							}
							userInputScenario = null;
						}
					}
				} else {
					if (AppLogger.canLog) {
						AppLogger.writeLog(AppLogger.TAG_PET, "Event ignored by current user input event scenario : " + eventName);
					}
				}
			}
		}
	}

	/**
	 * Move and run actions are refused only when the pet cannot move and no fixed action is set.
	 */
	protected boolean canPlayAction(ObjAction action) {
		if (canMove || fixedActionId != -1) {
			return true;
		}
		
		if (action.isCategory("move") || action.isCategory("run")) {
			// 움직이지 말아야 할 때 이동액션 불가.
			return false;
		}
		return true;
	}

	public void playScenarioById(String scenarioId) {
		if (objResource != null) {
			Scenario scenario = objResource.getScenarioById(scenarioId);
			if (scenario == null) {
				if (AppLogger.canLog) {
					AppLogger.writeLog(AppLogger.TAG_PET, "playScenarioById : Empty");
				}
			} else {
				playScenario(scenario, false, null);
			}
		}
	}

	/**
	 * Resetting the destination keeps a resumed move from heading to a stale target.
	 */
	public void startPlay() {
		if (playStopped) {
			stoppedByVisibility = false;
			playStopped = false;

			destination.set(objPosition.x, objPosition.y);
			
			resetScenario(false);
		}
	}
	
	/**
	 * Clears scenario states and cancels both timers; the scenario itself stays current for a
	 * later startPlay.
	 */
	public void stopPlay() {
		if (currentScenario != null) {
			long now = System.currentTimeMillis();
			endScenario(currentScenario, now - scenarioStartTime);
		}

		playStopped = true;

		cancelDelay();
		cancelActionTimer();
	}

	/**
	 * A frame timer that fires after the view was detached tears the control down instead of
	 * drawing.
	 */
	protected void onDelayFinished() {
		if (!attachedToWindow) {
			clearAll(true);
		} else {
			playActionFrame();
		}
	}

	protected void cancelDelay() {
		if (delayCommand != null) {
			delayCommand.cancel();
			delayCommand = null;
		}
	}

	protected void onActionTimerFinished() {
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "handleScenarioActionTimer!!");
		}

		advanceScenarioAction();
	}

	/**
	 * Daytime covers local hours 6 through 17.
	 */
	protected boolean isDaytime() {
		Time today = new Time();
		today.setToNow();
		return (today.hour >= 6 && today.hour < 18);
	}

	/**
	 * Matching by identity means a cancelled and replaced timer can never be confused with the
	 * current one.
	 */
	@Override
	public void onCommandCompleted(Command cmd) {
		if (cmd == delayCommand) {
			onDelayFinished();
		} else if (cmd == actionTimer) {
			onActionTimerFinished();
		}
		
		super.onCommandCompleted(cmd);
	}

	/**
	 * If the resource arrives before the background has a width, delivery is retried through a
	 * short DelayedCommand, again each time, until a width exists or play stops.
	 */
	@Override
	public void onObjResourceResult(ObjResource newResource) {
		if (newResource == null || desktopMode || getBGWidth() != 0) {
			super.onObjResourceResult(newResource);
		} else {
			// 펫의 데이터가 스크린 크기 이전에 먼저 로딩되는 경우 필요한 조치.
			DelayedCommand cmd = new DelayedCommand(2);
			cmd.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command cmd) {
					if (!playStopped) {
						ObjResource newResource = (ObjResource) cmd.getData();
						onObjResourceResult(newResource);
					}
				}
			});
			
			cmd.setData(newResource);
			cmd.execute();
		}
	}

	public Scenario getCurrentScenario() {
		return currentScenario;
	}

	public boolean isOverWall() {
		return overWall;
	}

	public void setOverWall(boolean overWall) {
		this.overWall = overWall;
	}

	@Override
	public void setPetMoveMode(PetMoveMode petMoveMode, boolean force) {
		super.setPetMoveMode(petMoveMode, force);
		if (AppLogger.canLog) {
			AppLogger.writeLog(AppLogger.TAG_PET, "setPetMoveMode : " + petMoveMode + ", " + objAction);
		}
	}

	public void setResetEvent(String eventName) {
		this.resetEvent = eventName;
	}
	
	public void setPlaceholderAction(String actionId, String category) {
		this.placeholderActionId = actionId;
		this.placeholderCategory = category;  
	}

	public void setObjScenarioEvent(ScenarioListener scenarioListener) {
		this.scenarioListener = scenarioListener;
	}

	public boolean isMoveOrRunning() {
		return isMoving;
	}

	public boolean isLeftSide() {
		return finalObjPosition.x < getBGWidth() / 2;
	}

	public boolean isTopSide() {
		return finalObjPosition.y < getBGHeight() / 2;
	}

	public boolean isPlayStopped() {
		return playStopped;
	}

	public void setEditingMode(boolean editingMode) {
		this.editingMode = editingMode;
	}

	public void setFixedActionId(int fixedActionId) {
		this.fixedActionId = fixedActionId;
	}

	public int getFixedActionId() {
		return fixedActionId;
	}

	public void setHerePoint(Point herePoint) {
		this.herePoint = herePoint;
	}

	/**
	 * Events fire only when the flag changes: "fenceIn" on entry and "fenceOut" on exit, both
	 * forced.
	 */
	public void setInDockingArea(boolean inDockingArea) {
		if (this.inDockingArea != inDockingArea) {
			this.inDockingArea = inDockingArea;
			if (this.inDockingArea) {
				playNewScenarioByEvent("fenceIn", true);
			} else {
				playNewScenarioByEvent("fenceOut", true);
			}
		}
	}

	public ObjControl getBindControl() {
		return bindControl;
	}

	/**
	 * Sets the reverse link on the argument, so it must not be null.
	 */
	public void setBindControl(ObjControl bindControl) {
		this.bindControl = bindControl;
		bindControl.boundBy = this;
	}

	public int getOverlappedControlCount() {
		return overlappedControls.size();
	}

	public ObjControl getOverlappedControl(int index) {
		return overlappedControls.get(index);
	}

	/**
	 * A source control that has stopped playing is dropped and reported as null.
	 */
	public ObjControl getRecentControl() {
		if (recentControl != null && recentControl.isPlayStopped()) {
			recentControl = null;
		}
		return recentControl;
	}

	public void playNewScenarioByEvent(String eventName, boolean forceScenario) {
		playNewScenarioByEvent(eventName, forceScenario, null);
	}
}
