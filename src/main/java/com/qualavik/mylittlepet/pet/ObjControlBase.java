/*
 * Shows one animated pet object and turns touches into taps, double taps, drags and petting.
 * Outside desktop mode it is an ordinary child view that holds its image view. In desktop mode the
 * image view sits in a separate system window managed through WindowManager, and the background
 * size comes from the service's display size. Touch handlers use long-press and double-tap
 * DelayedCommand timers to classify each gesture, then call the abstract hooks and an
 * ObjControlEventListener. moveObjPosition turns a base point into a final point using the frame
 * offset, docking and clamping, and updateLayoutPosition applies it as layout params. The resource
 * is requested when the view is attached or setResInfo runs; its arrival starts initialization and
 * repositions the pet.
 */
package com.qualavik.mylittlepet.pet;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.util.AppLogger;
import app.util.DisplayUtils;
import app.util.PrefsStore;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.StateManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.settings.ViewUtils;

import java.util.HashMap;

/**
 * Subclasses supply the tap, drag and petting-start reactions; this class owns gesture detection,
 * positioning and resource lifetime.
 */
public abstract class ObjControlBase extends FrameLayout
    implements Command.CommandListener, EventDispatcher.EventObserver, ObjImageView.OnNeedBitmapListener, ObjResourceManager.ResourceCallback {
    /**
     * Converted to pixels in initializeIfReady and stored in dpOffset.
     */
    protected final float defaultDpSize = 20.0f;
    /**
     * Multiplied into the amplitude in setViewAmp before the square root, so the default viewScale
     * of sqrt(1.4) matches setViewAmp(1.0).
     */
    protected final float ampFactor = 1.4f;
    /**
     * Read by moveObjPosition for the position mode and offset, and by recalcImageViewSize for the
     * frame scale.
     */
    protected ActionFrame currentFrame;

    protected boolean needCache = true;
    protected Rect cachedRect = new Rect();

    /**
     * Obtained in initViews; it adds and removes the overlay container and updates this view's
     * window layout.
     */
    protected WindowManager windowManager;
    /**
     * When true, the image view is not a child of this layout but lives in overlayContainer inside
     * a system window.
     */
    protected boolean desktopMode;
    protected boolean desktopModeInitial;
    /**
     * Tracks whether the overlay window uses TYPE_PHONE; updateLayoutPosition compares it with the
     * keyguard state to decide when to rebuild the overlay.
     */
    protected boolean isPhoneType;
    protected boolean isPreview;
    /**
     * While true, onAttachedToWindow and cleanupOnDetach skip their resource, observer and overlay
     * work.
     */
    protected boolean temporaryDetach;
    protected boolean overlayAttached;
    protected FrameLayout overlayContainer;

    protected Point objPosition = new Point();					// Base Position
    /**
     * Final position last applied to the layout; moveObjPosition compares against it to skip
     * redundant updates.
     */
    protected Point lastPosition = new Point();
    protected Point finalObjPosition = new Point();			// Final Position (= Base + PositionOffset)
    protected float viewScale = (float) Math.sqrt(1.4f);
    protected float viewAlpha = 1.0f;
    /**
     * widthScale, heightScale and distanceScale are multiplied into applyScaleX/applyScaleY,
     * subject to the scale modes.
     */
    protected float widthScale = 1.0f;
    protected float heightScale = 1.0f;
    protected float distanceScale = 1.0f;
    protected float baseImageScale;					// Scale-up to make pattern-size to dp-size
    /**
     * While dragging, this snaps the final x to the nearer side edge; handleTouchUp moves the base
     * position to that edge and clears the flag.
     */
    protected boolean inDockingArea;
    /**
     * One-shot request, consumed by the next onLayout outside desktop mode, to centre the pet on
     * the background plus the initialCenterX/Y offset.
     */
    protected boolean initialCenter;
    protected int initialCenterX;
    protected int initialCenterY;						// Initial offset from the center
    protected boolean scaleBaseOnly;					// Don't use view & distance scale

    /**
     * Keeps the base, width/height and frame scales but drops viewScale and distanceScale.
     */
    protected boolean fixedScaleMode;
    protected boolean ignorePositionOffset;			// Don't apply the frame's position offset
    protected boolean ignoreFrameScale;				// Don't use frame scale
    protected boolean needAnimateShow;				// need show animation after image view is ready

    protected boolean dragging;
    /**
     * With relativeDrag this starts at objPosition and moves by pointer deltas; otherwise it holds
     * the pointer position itself.
     */
    protected Point touchPoint = new Point();
    /**
     * Last raw pointer position, used to compute per-move deltas in relative drag.
     */
    protected Point dragAnchor = new Point();
    protected boolean touching;
    /**
     * When set, a recognised gesture cancels the touch instead of starting petting, and a touch
     * down does not take the parent's intercept.
     */
    protected boolean blockPetting;
    /**
     * Passed as the touch-blocking flag to the system window params built in updateLayoutPosition.
     */
    protected boolean blockTouch;
    protected boolean relativeDrag;
    /**
     * Starts a drag on the first move event instead of waiting for the long-press timer.
     */
    protected boolean immediateDragging;
    /**
     * Mirrors the last requestDisallowInterceptTouchEvent call; while true, onTouchEvent reports
     * every event as consumed.
     */
    protected boolean disallowIntercept;

    /**
     * Records raw pointer positions and times and classifies them as a tap or another gesture
     * type.
     */
    protected TouchGesture touchTracker = new TouchGesture();
    /**
     * Each timer field is non-null only while its timer is pending; onCommandCompleted matches
     * completions by identity against these fields.
     */
    protected DelayedCommand	longPressTimer;
    protected DelayedCommand	doubleTapTimer;
    protected DelayedCommand	movableRectTimer;
    /**
     * movableRectDelay > 0 makes the movable rectangle expire after that delay;
     * movableRectAutoReset clears it after a tap, a double tap or a drag start.
     */
    protected long movableRectDelay;
    protected boolean movableRectAutoReset;
    /**
     * When non-null, dragging clamps touchPoint inside this rectangle, edges included.
     */
    protected Rect movableRect;
    protected Point tapPoint;

    protected ObjControlEventListener eventListener;
    protected ResourceReadyListener resourceListener;

    protected ObjResource objResource;
    protected ObjAction objAction;
    protected Bitmap currentBitmap;

    protected boolean canMove;
    protected boolean fixedPosition;					// keep the current margins and gravity of the layout

    /**
     * Changing this through setPetMoveMode can re-arm initial centering.
     */
    protected PetMoveMode petMoveMode = PetMoveMode.Free;
    /**
     * Starting facing side is chosen at random with equal odds.
     */
    protected PetDirection petDirection = (AppUtils.getRandomInt(2) == 0 ? PetDirection.Left : PetDirection.Right);
    /**
     * Bounds last pushed to the layout; updateLayoutPosition skips work when nothing differs and
     * no attach/detach is allowed.
     */
    protected Rect layoutBounds = new Rect();
    protected ObjImageView objImageView;

    /**
     * A key being present means the state is on; true marks a persistent state and false a
     * transient one, but getObjState checks only presence.
     */
    protected HashMap<String, Boolean> objStates = new HashMap<String, Boolean>();
    protected boolean supportDoubleTap;
    protected boolean supportScrollContainer;
    protected boolean noTouchSound;
    protected boolean noTapSound;

    /**
     * Controls only whether a touch down starts the long-press timer; immediateDragging can still
     * start a drag on its own.
     */
    protected boolean draggable;
    protected boolean petting;
    /**
     * When false, touch downs are ignored and onTouchEvent falls through to the superclass.
     */
    protected boolean touchable = true;
    /**
     * Set in initializeIfReady from ServerTime in desktop mode, and 0 otherwise.
     */
    protected float frameSkipRate;

    /**
     * Inverts which pet direction counts as matching the bitmap's drawn orientation.
     */
    protected boolean mirrored;

    /**
     * 50dp in pixels; the lower bound for the overlay size of non-default actions.
     */
    protected int minimumSize;
    /**
     * imageViewWidth/Height are the drawn sprite size; overlayWidth/Height size the desktop window
     * when no touch is active.
     */
    protected int imageViewWidth;
    protected int imageViewHeight;
    protected int overlayWidth;
    protected int overlayHeight;
    /**
     * Set when a new frame changes the sprite size; makes the next moveObjPosition apply layout
     * and call requestLayout, then it is cleared.
     */
    protected boolean sizeChanged;
    protected int extraWidth;
    protected int extraHeight;

    protected boolean attachedToWindow;
    protected boolean isInitialized;
    protected boolean isDefaultAction;

    protected float dpOffset;

    protected String objId, resType;
    /**
     * Ensures only one outstanding request to ObjResourceManager; it is reset only by
     * releaseObjResource.
     */
    protected boolean resourceRequested;

    /**
     * Read once in initViews; when true, newly built controls get a translucent green background
     * showing their touch area.
     */
    public static boolean SHOW_TOUCH_REGION = false;

    /**
     * The XML-inflated form is always non-desktop.
     */
    public ObjControlBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        desktopMode = false;
        initViews();
    }

    public ObjControlBase(Context context, boolean desktopMode) {
        super(context);
        this.desktopMode = desktopMode;
        this.desktopModeInitial = desktopMode;
        initViews();
    }

    public boolean getBlockTouch() {
        return blockTouch;
    }

    /**
     * Raw mode gives screen coordinates; otherwise the view-local x is shifted into parent
     * coordinates, e.g. getX 10 with getLeft 200 gives 210.
     */
    protected float getEventX(MotionEvent event, boolean isRaw) {
        return isRaw ? event.getRawX() : (event.getX() + getLeft());
    }

    protected float getEventY(MotionEvent event, boolean isRaw) {
        return isRaw ? event.getRawY() : (event.getY() + getTop());
    }

    /**
     * Returns null for state hashes it does not handle, so callers can tell "unknown" from false;
     * only the no-touch-today state is handled here.
     */
    protected Boolean checkState(int stateHash)
    {
        if (stateHash == AppUtils.STATE_HASH_NO_TOUCH) {
            return ProfileManager.getUserActionData().hasNoPetTouchToday();
        }

        return null;
    }

    public boolean isInState(int stateHash) {
        return Boolean.TRUE.equals(checkState(stateHash));
    }

    /**
     * "g_" keys go to the global StateManager; other keys are on if present in objStates,
     * otherwise checkState is asked using the key's hashCode.
     */
    public boolean getObjState(String key) {
        boolean ret = false;
        if (key.startsWith("g_")) {
            ret = StateManager.getInstance().getGlobalState(key);
        } else {
            int hash = key.hashCode();
            ret = objStates.containsKey(key);
            if (!ret) {
                Boolean hasNoTouch = checkState(hash);
                if (hasNoTouch != null) ret = hasNoTouch;
            }
        }
        return ret;
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }

    public boolean isDragging() {
        return dragging;
    }

    public Point getObjPosition() {
        return objPosition;
    }

    public String getObjId() {
        return objId;
    }

    public ObjResource getObjResource() {
        return objResource;
    }

    /**
     * Persistent local states are stored with the value true; "g_" keys go to the global
     * persistent store.
     */
    public void setObjPersistentState(String key, boolean on) {
        if (key.startsWith("g_")) {
            StateManager.getInstance().setGlobalPersistentState(key, on);
        } else {
            if (on) {
                objStates.put(key, true);
                if(AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_STATE, "Persistent State Added : " + key);
                }
            } else {
                objStates.remove(key);
                if(AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_STATE, "Persistent State Removed : " + key);
                }
            }
        }
    }

    /**
     * Transient local states are stored with the value false; to getObjState they look the same as
     * persistent ones.
     */
    public void setObjState(String key, boolean on) {
        if (key.startsWith("g_")) {
            StateManager.getInstance().setGlobalState(key, on);
        } else if (on) {
            objStates.put(key, false);
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_STATE, "State Added : " + key);
            }
        } else {
            objStates.remove(key);
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_STATE, "State Removed : " + key);
            }
        }
    }

    /**
     * Runs the touch-up path with no event; it does nothing unless a touch is active, and
     * otherwise it ends a drag or petting or finishes tap detection.
     */
    public void stopDragging() {
        handleTouchUp(null);
    }

    protected void resetInitialized() {
        isInitialized = false;
    }

    /**
     * The overlay is torn down and rebuilt with temporaryDetach set, so any attach or detach
     * callback that runs in between skips the resource and observer work.
     */
    protected void handleDisplayModeChange() {
        if (AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "handleOverlayModeChange");
        }
        temporaryDetach = true;
        detachOverlay();
        attachOverlay();
        temporaryDetach = false;
    }

    /**
     * Subclasses may override this and isLockedMode; when either returns true outside preview, the
     * sprite fills the background at position 0,0.
     */
    protected boolean isFullScreenMode() {
        return false;
    }

    protected boolean isLockedMode() {
        return false;
    }

    /**
     * Default actions use the exact sprite size for the overlay; others are clamped, e.g. w=30
     * with minimumSize 150 gives imageViewWidth 30 but overlayWidth 150.
     */
    void setImageViewSize(int w, int h, boolean isDefault) {
        if (!isPreview && (isFullScreenMode() || isLockedMode())) {
            w = getBGWidth();
            h = getBGHeight();
        }

        imageViewWidth = w;
        imageViewHeight = h;
        if (isDefault) {
            overlayWidth = w;
            overlayHeight = h;
        } else {
            overlayWidth = (w < minimumSize ? minimumSize : w);
            overlayHeight = (h < minimumSize ? minimumSize : h);
        }
    }

    protected void handleTouchDown(MotionEvent e) {
        if (touchable == false) return;

        // Stored as true and removed again on touch up or cancel.
        objStates.put("touch", true);

        // Ends any petting left over from an earlier touch before a new one begins.
        stopPetting();

        float evX = getEventX(e, desktopMode);
        float evY = getEventY(e, desktopMode);

        if (!blockPetting) {
            requestDisallowIntercept(true);
        }

        touching = true;

        // Raw coordinates are always used for gesture analysis so classification does not depend
        // on the mode.
        touchTracker.touchStart((int) e.getRawX(), (int) e.getRawY(), e.getEventTime());

        // The raw anchor is taken even for absolute drags because only relative drags read it
        // later.
        dragAnchor.set((int) getEventX(e, true), (int) getEventY(e, true));
        if (relativeDrag) {
            touchPoint.set(objPosition.x, objPosition.y);
        } else {
            touchPoint.set((int) evX, (int) evY);
        }

        if (draggable) {
            if (!immediateDragging) {
                startLongPressTimer();
            }
        }

        // touching is now true, so in desktop mode the window grows to the full background and
        // receives the whole gesture; onMeasure matches that size.
        updateLayoutPosition(finalObjPosition.x, finalObjPosition.y, true);
        requestLayout();
    }

    /**
     * Falls back to the previous bitmap when the frame's bitmap can't be loaded, and logs only
     * when neither exists.
     */
    protected void showActionFrame(ObjAction action, ActionFrame frame) {
        boolean isSingleFrame = (action.getFrames().length == 1);
        Bitmap bmp = objResource.getBitmapForFrame(frame);
        if (bmp == null) bmp = currentBitmap;
        if (bmp == null) {
            AppLogger.writeLog(AppLogger.TAG_RES, "Can't load bitmap : actionId-" + action.getActionId() + ", Filename : " + frame.getFilename());
        } else {
            // The first bitmap ever shown forces a layout move, because no position has been
            // applied yet.
            boolean needMove = (currentBitmap == null);
            currentBitmap = bmp;

            // True when the facing matches the sprite's drawn side, taking mirrored into account;
            // the image view uses it to decide on flipping.
            boolean dirMatched = (mirrored ? (petDirection == PetDirection.Left) : (petDirection == PetDirection.Right));
            objImageView.setPatternScale(baseImageScale);
            objImageView.setImageBitmap(bmp, dirMatched, false, false);

            // Example: a 100-px-wide bitmap with baseImageScale 1.5, frame scale 1, widthScale 1,
            // viewScale about 1.183 and distanceScale 1 gives about 177 px.
            int w = (int) (bmp.getWidth() * applyScaleX(frame.getScaleX()));
            int h = (int) (bmp.getHeight() * applyScaleY(frame.getScaleY()));

            sizeChanged = (w != imageViewWidth) || (h != imageViewHeight);

            // Action id 0 is the default action; switching into or out of it resizes the overlay
            // container between 1x1 and full screen.
            boolean isDefaultAction = (action.getActionId() == 0);
            if (isDefaultAction != this.isDefaultAction) {
                this.isDefaultAction = isDefaultAction;
                updateOverlayLayout();
            }
            setImageViewSize(w, h, isDefaultAction);
            moveObjPosition(objPosition, needMove);

            // A show animation requested before the view was ready runs once, on the first
            // displayed frame.
            if(needAnimateShow)
            {
                needAnimateShow = false;
                animateShow();
            }
        }
    }

    /**
     * The gesture type itself is not used: any non-None result starts petting unless petting is
     * blocked, in which case the touch is cancelled.
     */
    protected void handleTouchResult(TouchGesture.TouchType result) {
        if (!petting) {
            if (blockPetting) {
                handleTouchCancel(null);
            } else {
                if(AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_PET, "Start Petting!!");
                }
                cancelLongPressTimer();
                cancelDoubleTapTimer();
                petting = true;
                onPetStart();
                if(eventListener != null) {
                    eventListener.onObjStartPetting(this, touchPoint);
                }
            }
        }
    }

    /**
     * Feeds moves to the tracker only until petting starts; after that, moves are ignored.
     */
    void handlePettingMove(MotionEvent e) {
        if (!petting) {
            TouchGesture.TouchType result = touchTracker.touchMove((int) e.getRawX(), (int) e.getRawY(), e.getEventTime());
            if (result != TouchGesture.TouchType.None) {
                handleTouchResult(result);
            }
        }
    }

    /**
     * A cancel during a drag goes through touch up so drag-end callbacks still run; otherwise the
     * touch is reset with no tap or gesture result.
     */
    protected void handleTouchCancel(MotionEvent e) {
        if (dragging) {
            handleTouchUp(e);
        } else if (touching) {
            touching = false;

            objStates.remove("touch");

            cancelLongPressTimer();
            cancelDoubleTapTimer();
            requestDisallowIntercept(false);
            updateLayoutPosition(finalObjPosition.x, finalObjPosition.y, true);
            requestLayout();
        }
    }

    protected void handleTouchUp(MotionEvent e) {
        if(!touching) return;

        touching = false;
        // This runs after touching is cleared, so the forced layout shrinks the desktop window
        // back from full background to sprite size.
        moveObjPosition(objPosition, true);
        requestLayout();

        requestDisallowIntercept(false);

        objStates.remove("touch");

        cancelLongPressTimer();

        if (dragging || immediateDragging) {
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PET, "Eng Dragging!!");
            }
            dragging = false;

            // Example: background width 1080, sprite width 200, x 300 is below 540, so the pet
            // snaps to x 100.
            if (inDockingArea) {
                if (objPosition.x < getBGWidth() / 2) {
                    moveObjPosition(new Point(imageViewWidth / 2, objPosition.y), true);
                } else {
                    moveObjPosition(new Point(getBGWidth() - imageViewWidth / 2, objPosition.y), true);
                }
                inDockingArea = false;
            }
            onDragEnd();
            if(eventListener != null) {
                eventListener.onObjEndDragging(this, touchPoint);
            }
        } else if (petting) {
            stopPetting();
        } else {
            // A tap while the double-tap timer is pending is a double tap; otherwise it either
            // waits for a possible second tap or fires as a single tap at once.
            TouchGesture.TouchType result = touchTracker.touchEnd();
            if (result == TouchGesture.TouchType.Tap) {
                if (doubleTapTimer != null) {
                    handleDoubleTap();
                } else {
                    if (supportDoubleTap) {
                        startDoubleTapTimer();
                    } else {
                        handleSingleTap();
                    }
                }
            } else {
                // Non-tap gestures start and immediately end petting, so listeners see a start/end
                // pair.
                handleTouchResult(result);
                stopPetting();
            }
        }
    }

    /**
     * Relative mode moves touchPoint by the raw pointer delta, e.g. anchor (100,100) to (130,90)
     * offsets it by (30,-10); absolute mode takes the event position.
     */
    protected void handleTouchDrag(MotionEvent e) {
        if (relativeDrag) {
            int x = (int) getEventX(e, true);
            int y = (int) getEventY(e, true);
            touchPoint.offset(x - dragAnchor.x, y - dragAnchor.y);
            dragAnchor.set(x, y);
        } else {
            int x = (int) getEventX(e, desktopMode);
            int y = (int) getEventY(e, desktopMode);
            touchPoint.set(x, y);
        }

        if (movableRect != null) {
            if (touchPoint.x < movableRect.left) {
                touchPoint.x = movableRect.left;
            } else if (touchPoint.x > movableRect.right) {
                touchPoint.x = movableRect.right;
            }
            if (touchPoint.y < movableRect.top) {
                touchPoint.y = movableRect.top;
            } else if (touchPoint.y > movableRect.bottom) {
                touchPoint.y = movableRect.bottom;
            }
        }

        // The same touchPoint object is passed, so the listener can change it in place before it
        // is applied.
        if(eventListener != null) {
            eventListener.onObjNeedLimitPosition(this, LimitMode.Dragging, ObjAction.PositionMode.ObjBase, touchPoint, getBGWidth(), getBGHeight());
        }
        moveObjPosition(touchPoint, false);
    }

    /**
     * Moves are routed by state: an active drag follows the pointer, immediate mode tries to start
     * a drag, and anything else goes to gesture analysis.
     */
    protected void handleTouchMove(MotionEvent e) {
        if (touching) {
            if (dragging) {
                handleTouchDrag(e);
            } else if (immediateDragging) {
                handleDragStart();
            } else {
                handlePettingMove(e);
            }
        }
    }

    /**
     * Restarting cancels any pending timer first, so at most one of each timer is live; the same
     * pattern is used for the long-press and double-tap timers.
     */
    protected void startMovableRectTimer() {
        cancelMovableRectTimer();
        movableRectTimer = new DelayedCommand(movableRectDelay);
        movableRectTimer.setOnCommandResult(this);
        movableRectTimer.execute();
    }

    protected void cancelMovableRectTimer() {
        if (movableRectTimer != null) {
            movableRectTimer.cancel();
            movableRectTimer = null;
        }
    }

    protected void startLongPressTimer() {
        cancelLongPressTimer();
        // Uses the system long-press timeout, so a drag starts after the same hold time as a
        // platform long press.
        long duration = ViewConfiguration.getLongPressTimeout();
        longPressTimer = new DelayedCommand(duration);
        longPressTimer.setOnCommandResult(this);
        longPressTimer.execute();
    }

    protected void cancelLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
    }

    protected void startDoubleTapTimer() {
        cancelDoubleTapTimer();
        // Uses the system double-tap timeout; if it expires first, onCommandCompleted treats the
        // tap as a single tap.
        long duration = ViewConfiguration.getDoubleTapTimeout();
        doubleTapTimer = new DelayedCommand(duration);
        doubleTapTimer.setOnCommandResult(this);
        doubleTapTimer.execute();
    }

    protected void cancelDoubleTapTimer() {
        if (doubleTapTimer != null) {
            doubleTapTimer.cancel();
            doubleTapTimer = null;
        }
    }

    /**
     * Records the tap point, clears the pending timer and an auto-reset movable rect, then calls
     * the subclass hook before the listener.
     */
    protected void handleDoubleTap() {
        setTapPoint(touchPoint.x, touchPoint.y);

        cancelDoubleTapTimer();
        if (movableRectAutoReset) {
            setMovableRect(null, 0, false);
        }
        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "Double Tap!!");
        }
        onDoubleTapAction();
        if (eventListener != null) {
            eventListener.onObjDoubleTapped(this, touchPoint);
        }
    }

    /**
     * Reached either straight from touch up or when the double-tap timer expires; desktop mode
     * also vibrates for 50 ms.
     */
    protected void handleSingleTap() {
        if (desktopMode) {
            Vibrator vibe = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if( null != vibe )
                vibe.vibrate( 50 );
        }

        setTapPoint(touchPoint.x, touchPoint.y);

        cancelDoubleTapTimer();
        if (movableRectAutoReset) {
            setMovableRect(null, 0, false);
        }
        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "Single Tap!!");
        }
        onSingleTapAction();
        if(eventListener != null) {
            eventListener.onObjSingleTapped(this, touchPoint);
        }
    }

    /**
     * Called from the long-press timer and, in immediate mode, from move events; a drag starts
     * only if the touch history still classifies as a tap.
     */
    protected void handleDragStart() {
        TouchGesture.TouchType result = touchTracker.analyzeTouchList(true, false);
        if (result == TouchGesture.TouchType.Tap) {
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PET, "Start Dragging!!");
            }
            dragging = true;
            cancelLongPressTimer();
            onDragStart();
            if (movableRectAutoReset) {
                setMovableRect(null, 0, false);
            }
            requestDisallowIntercept(true);
            if(eventListener != null) {
                eventListener.onObjStartDragging(this, objPosition);
            }
            // With relativeDrag, touchPoint is still the base position, so the pet does not jump;
            // otherwise it jumps to the pointer.
            moveObjPosition(touchPoint, false);
        } else {
            cancelLongPressTimer();
        }
    }

    /**
     * baseImageScale is density / 2, e.g. density 3.0 gives 1.5; in desktop mode the image view is
     * attached later by attachOverlay instead of being added here.
     */
    protected void initViews() {
        minimumSize = DisplayUtils.PixelFromDP(50);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        baseImageScale = density / 2.0f;

        objImageView = new ObjImageView(getContext());
        objImageView.setListener(this);
        if (desktopMode == false) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(objImageView, layoutParams);
        }

        if (SHOW_TOUCH_REGION) {
            setBackgroundColor(0x4000FF00);
        }
	}

    /**
     * Empty hooks that subclasses may override.
     */
    protected void onPetTap() {
    }

    protected void onObjResourceLoadCompleted() {
    }

    protected void onStateChanged() {
    }

    protected void onPetTouch() {
    }

    protected void onPetPick() {
    }

    protected void onPetDrop() {
    }

    protected void onPetPetting() {
    }

    /**
     * Hands the resource back to the manager with the same type, id and callback it was requested
     * with, and drops the cached bitmap.
     */
    protected void releaseObjResource() {
        if (resourceRequested) {
            ObjResourceManager.getInstance().releaseObjResource(resType, objId, this);
            objResource = null;
            resourceRequested = false;
            currentBitmap = null;
        }
    }

    /**
     * Stops all timers, forces re-initialization, releases the resource and drops both listeners,
     * so no callback reaches old listeners afterwards.
     */
    public void clearAll(boolean releaseRes) {
        cancelLongPressTimer();
        cancelDoubleTapTimer();
        cancelMovableRectTimer();
        resetInitialized();
        releaseObjResource();

        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_STATE, "Clear All");
        }

        eventListener = null;
        resourceListener = null;

        requestDisallowIntercept(false);
    }

    /**
     * Clears the image view's bitmap before releasing the resource that supplied it.
     */
    public void destroy() {
        objImageView.setImageBitmap(null, false, false, false);
        clearAll(true);
    }

    /**
     * overlayAttached is cleared even when removeView throws, so the next layout update attaches a
     * new overlay.
     */
    protected void detachOverlay() {
        if (desktopMode && overlayAttached) {
            try {
                windowManager.removeView(overlayContainer);
            } catch (Throwable e) {
                e.printStackTrace();
                if(AppLogger.canLog) {
                    AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "detachObjImageView - Exception : " + e.toString());
                }
            }
            overlayAttached = false;
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "detachObjImageView - Detached");
            }
        }
    }

    /**
     * Builds a new full-screen overlay window holding the image view; the window type actually
     * chosen is fed back into isPhoneType.
     */
    protected void attachOverlay() {
        WindowManager.LayoutParams params = ViewUtils.getSystemWindowLayoutParams(0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, isPhoneType);
        isPhoneType = (params.type == WindowManager.LayoutParams.TYPE_PHONE);
        params.gravity = (Gravity.LEFT | Gravity.TOP);
        overlayAttached = true;
        // An Android view can have only one parent, so the image view is taken out of any previous
        // container before being added to the new one.
        if (overlayContainer != null) {
            overlayContainer.removeView(objImageView);
        }
        overlayContainer = new FrameLayout(getContext());

        // Added at size 0,0; updateLayoutPosition later sets its real size and margins.
        LayoutParams layoutParams = new LayoutParams(0, 0);
        overlayContainer.addView(objImageView, layoutParams);

        // If the window can't be added, overlayAttached goes back to false so later layout updates
        // try again.
        try {
            windowManager.addView(overlayContainer, params);
        } catch (Throwable e) {
            overlayAttached = false;
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "attachObjImageView - Exception : " + e.toString());
            }
        }
        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "attachObjImageView - isTypePhone : " + isPhoneType);
        }
    }

    public void changeBaseImageScale(float scale) {
        baseImageScale = scale;
    }

    public void setTouchable(boolean b) {
        touchable = b;
    }

    public void setNeedCache(boolean b) {
        needCache = b;
    }

    /**
     * Resets the offsets so the pet lands exactly at the background centre.
     */
    public void setInitialCenter(boolean enable) {
        this.initialCenter = enable;
        initialCenterX = initialCenterY = 0;
    }

    public void setInitialCenter(boolean enable, int offsetX, int offsetY) {
        this.initialCenter = enable;
        initialCenterX = offsetX;
        initialCenterY = offsetY;
    }

    public void setIsTypePhone(boolean value) {
        isPhoneType = value;
    }

    public void setTemporaryDetach(boolean value) {
        temporaryDetach = value;
    }

    public void setDistanceScale(float distScale) {
        distanceScale = distScale;
    }

    public void setIsPreview(boolean value) {
        isPreview = value;
    }

    /**
     * Requests the resource only if setResInfo already supplied an id, and listens for pet state
     * changes that affect the flee setting.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!temporaryDetach) {
            attachedToWindow = true;
            if (objId != null) {
                requestResource(resType, objId);
            }
            EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PET_STATE_CHANGED, this);
        }
    }

    /**
     * Reverses onAttachedToWindow: removes the overlay, clears state and resources, and stops
     * observing events.
     */
    void cleanupOnDetach(){
        if(!temporaryDetach) {
            detachOverlay();
            attachedToWindow = false;
            clearAll(false);
            EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PET_STATE_CHANGED, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cleanupOnDetach();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Action 0 is ACTION_DOWN; every down and every event during a touch is intercepted, so
        // children never handle gestures themselves.
        int action = (e.getAction() & MotionEvent.ACTION_MASK);

        if (action == 0 || touching) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // In desktop mode, positioning is done entirely through window params.
        if (desktopMode) {
            // do nothing
        } else {
            // Centring waits for layout because the background size comes from the parent, which
            // reports 0 until it is laid out.
            if (initialCenter) {
                initialCenter = false;
                moveObjPosition(new Point(getBGWidth() / 2 + initialCenterX, getBGHeight() / 2 + initialCenterY), false);
            }

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A desktop touch spans the whole background so moves outside the sprite still arrive;
        // otherwise the window or view uses the overlay or sprite size.
        if (touching && desktopMode) {
            setMeasuredDimension(getBGWidth(), getBGHeight());
        } else if (desktopMode) {
            setMeasuredDimension(overlayWidth, overlayHeight);
        } else {
            setMeasuredDimension(imageViewWidth, imageViewHeight);
        }

    }

    /**
     * Callers may call this repeatedly; only the first call after a release reaches the manager.
     */
    protected void requestResource(String resType, String objId) {
        if (resourceRequested == false) {
            resourceRequested = true;
            ObjResourceManager.getInstance().requestObjResource(getContext(), resType, objId, this);
        }
    }

    /**
     * Outside desktop mode the size comes from the parent view and is 0 when there is no parent.
     */
    protected int getBGWidth() {
        if (desktopMode) {
            return PetService.lastDisplaySize.x;
        } else {
            ViewParent vg = getParent();
            return vg == null ? 0 : ((View) vg).getWidth();
        }
    }

    protected int getBGHeight() {
        if (desktopMode) {
            return PetService.lastDisplaySize.y;
        } else {
            ViewParent vg = getParent();
            return vg == null ? 0 : ((View) vg).getHeight();
        }
    }

    /**
     * Without a movable rect, the movable area is the whole background from 0,0.
     */
    protected int getMovableLeft() {
        return movableRect != null ? movableRect.left : 0;
    }

    protected int getMovableTop() {
        return movableRect != null ? movableRect.top : 0;
    }

    protected int getMovableRight() {
        return movableRect != null ? movableRect.right : getBGWidth();
    }

    protected int getMovableBottom() {
        return movableRect != null ? movableRect.bottom : getBGHeight();
    }

    /**
     * The rectangle is centred on the final (offset) position and has the sprite's size.
     */
    public void getObjHitRect(Rect rect) {
        Point position = finalObjPosition;
        int left = position.x - imageViewWidth / 2;
        int top = position.y - imageViewHeight / 2;

        rect.set(left, top, left + imageViewWidth, top + imageViewHeight);
    }

    public void setObjControlEvent(ObjControlEventListener listener) {
        eventListener = listener;
    }

    public void setObjResourceEvent(ResourceReadyListener listener) {
        resourceListener = listener;
    }

    /**
     * Three modes: base scale only, base plus width scale, or everything including the view and
     * distance scales; ignoreFrameScale replaces the frame's own scale with 1.
     */
    float applyScaleX(float scaleX) {
        if (ignoreFrameScale) {
            scaleX = 1.0f;
        }
        if (scaleBaseOnly) {
            return baseImageScale * scaleX;
        } else if (fixedScaleMode) {
            return baseImageScale * widthScale * scaleX;
        } else {
            return baseImageScale * widthScale * scaleX * viewScale * distanceScale;
        }
    }

    float applyScaleY(float scaleY) {
        if (ignoreFrameScale) {
            scaleY = 1.0f;
        }
        if (scaleBaseOnly) {
            return baseImageScale * scaleY;
        } else if (fixedScaleMode) {
            return baseImageScale * heightScale * scaleY;
        } else {
            return baseImageScale * heightScale * scaleY * viewScale * distanceScale;
        }
    }

    /**
     * Sets the base and final positions to p, then moves the final one for the frame's position
     * mode and offset, applies drag limits, and updates the layout only when something changed.
     */
    public void moveObjPosition(Point p, boolean forceMove) {
        objPosition.set(p.x, p.y);
        finalObjPosition.set(p.x, p.y);

        if (ignorePositionOffset == false && currentFrame != null) {
            switch (currentFrame.getPositionMode()) {
                // With supportScrollContainer, the centre is the display centre expressed in the
                // parent's coordinates, so a scrolled parent still centres the pet on screen.
                case ScreenBase: {
                    int centerX = getBGWidth() / 2;
                    if (supportScrollContainer) {
                        View v = (View) getParent();
                        if (v != null) {
                            int[] xy = {0, 0};

                            v.getLocationInWindow(xy);
                            centerX = DisplayUtils.getDisplayWidth(false) / 2 - xy[0];
                        }
                    }
                    finalObjPosition.x = centerX;
                    finalObjPosition.y = getBGHeight() / 2;
                    break;
                }
                // Random mode picks a fresh final point on every call, independent of p.
                case Random:
                    finalObjPosition.x = AppUtils.getRandomInt(getBGWidth());
                    finalObjPosition.y = AppUtils.getRandomInt(getBGHeight());
                    break;
                default:
                    break;
            }
            // Example: offset x 10 scaled by 1.5 gives 15; when the facing matches, x moves left
            // by 15, otherwise right by 15.
            PointF pos = currentFrame.getPosition();
            if (pos != null) {
                float x = pos.x * applyScaleX(currentFrame.getScaleX());
                float y = pos.y * applyScaleY(currentFrame.getScaleY());
                boolean dirMatch = (mirrored ? (petDirection == PetDirection.Left) : (petDirection == PetDirection.Right));
                if (dirMatch == false) {
                    finalObjPosition.x += (int) x;
                } else {
                    finalObjPosition.x -= (int) x;
                }
                finalObjPosition.y += (int) y;
            }
        }

        // During a drag, docking snaps x to an edge, and y is kept at least half the sprite height
        // so the sprite's top stays on screen.
        if (dragging) {
            if (inDockingArea) {
                if (objPosition.x < getBGWidth() / 2) {
                    finalObjPosition.x = imageViewWidth / 2;
                } else {
                    finalObjPosition.x = getBGWidth() - (imageViewWidth / 2);
                }
            }
            if (finalObjPosition.y < imageViewHeight / 2) {
                finalObjPosition.y = imageViewHeight / 2;
            }
        }
        // The listener receives the requested base point p, not the final position.
        if (forceMove || sizeChanged || finalObjPosition.x != lastPosition.x || finalObjPosition.y != lastPosition.y) {
            updateLayoutPosition(finalObjPosition.x, finalObjPosition.y, true);
            if (sizeChanged) {
                requestLayout();
            }
            sizeChanged = false;
            lastPosition.set(finalObjPosition.x, finalObjPosition.y);
            if(eventListener != null) {
                eventListener.onObjMoved(this, p);
            }
        }
    }

    /**
     * Converts a centre point into top-left layout params; in desktop mode it also sizes and
     * places the system window, and it returns whether params were applied.
     */
    protected boolean updateLayoutPosition(int centerX, int centerY, boolean allowAttachDetach) {
        boolean changed = false;

        // The local flag is true when the keyguard is off; a change while the overlay is attached
        // rebuilds it and forces this update.
        boolean isPhoneType = !PetService.lastKeyguardOn;

        if (desktopMode && overlayAttached) {
            if (isPhoneType != this.isPhoneType) {
                this.isPhoneType = isPhoneType;
                handleDisplayModeChange();
                allowAttachDetach = true;
            }
        }

        int left = centerX - imageViewWidth / 2;
        int top = centerY - imageViewHeight / 2;

        if (!isPreview) {
            if (isFullScreenMode()) {
                left = top = 0;
            }
            if (isLockedMode()) {
                left = top = 0;
            }
        }

        // allowAttachDetach forces the update even if the bounds are unchanged, e.g. after the
        // overlay was rebuilt.
        if (allowAttachDetach ||
                (layoutBounds.left != left || layoutBounds.top != top ||
                        layoutBounds.width() != imageViewWidth ||
                        layoutBounds.height() != imageViewHeight)) {
            layoutBounds.set(left, top, left + imageViewWidth, top + imageViewHeight);

            LayoutParams layoutParams = new LayoutParams(imageViewWidth, imageViewHeight);
            layoutParams.setMargins(left, top, 0, 0);
            if (desktopMode) {
                // Re-attaches the overlay if an earlier attach failed or it was detached.
                if (overlayAttached == false) attachOverlay();

                objImageView.setLayoutParams(layoutParams);

                // While touching, the window covers the whole background at 0,0; otherwise it is
                // overlay-sized and centred on the pet.
                WindowManager.LayoutParams params = touching ?
                        ViewUtils.getSystemWindowLayoutParams(0, 0, getBGWidth(), getBGHeight(), blockTouch, true) :
                        ViewUtils.getSystemWindowLayoutParams(centerX - overlayWidth / 2, centerY - overlayHeight / 2, overlayWidth, overlayHeight, blockTouch, true);

                // Window update failures are ignored; layoutBounds is already updated, so the next
                // update is skipped unless something changes or allowAttachDetach is set.
                try {
                    windowManager.updateViewLayout(this, params);
                } catch (Throwable e) {
                    // do nothing
                }
            } else {
                // fixedPosition keeps the existing margins and gravity, so only the size follows
                // the sprite.
                if (fixedPosition) {
                    LayoutParams layoutParams2 = (LayoutParams) getLayoutParams();
                    if (layoutParams2 != null) {
                        layoutParams.setMargins(layoutParams2.leftMargin, layoutParams2.topMargin, layoutParams2.rightMargin, layoutParams2.bottomMargin);
                        layoutParams.gravity = layoutParams2.gravity;
                    }
                }
                setLayoutParams(layoutParams);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * currentFrame is read without a null check here, so it must be set whenever currentBitmap is.
     */
    public void recalcImageViewSize() {
        if (currentBitmap != null) {
            int width = (int) (currentBitmap.getWidth() * applyScaleX(currentFrame.getScaleX()));
            int height = (int) (currentBitmap.getHeight() * applyScaleY(currentFrame.getScaleY()));

            setImageViewSize(width, height, isDefaultAction);
            moveObjPosition(objPosition, true);
        }
    }

    public PetMoveMode getPetMoveMode() {
        return petMoveMode;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise willChange decides whether the next
     * layout re-centres the pet, with zero offset.
     */
    public void setPetMoveMode(PetMoveMode mode, boolean willChange) {
        if (petMoveMode != mode) {
            petMoveMode = mode;
            setInitialCenter(willChange);
        }
    }

    public void setCanMove(boolean value) {
        canMove = value;
    }

    public PetDirection getPetDirection() {
        return petDirection;
    }

    public void setPetDirection(PetDirection direction) {
        petDirection = direction;
        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_PET, "Change Pet Direction : " + direction);
        }
    }

    public void setFixedPosition(boolean b) {
        fixedPosition = b;
    }

    public void setIgnorePositionOffset(boolean b) {
        ignorePositionOffset = b;
    }

    public void setIgnoreFrameScale(boolean b) {
        ignoreFrameScale = b;
    }

    public float getBaseImageScale() {
        return baseImageScale;
    }

    public void setRelativeDrag(boolean enable) {
        relativeDrag = enable;
    }

    public void setImmediateDraggingEnabled(boolean immediate) {
        immediateDragging = immediate;
    }

    public Point getFinalObjPosition() {
        return finalObjPosition;
    }

    public void setTapPoint(int x, int y) {
        tapPoint = new Point(x, y);
    }

    public Point getTapPoint() {
        return tapPoint;
    }

    /**
     * A positive delay starts a timer that clears the rect; clearAfterTap clears it on a tap, a
     * double tap or a drag start.
     */
    public void setMovableRect(Rect rect, long delay, boolean clearAfterTap) {
        movableRect = rect;
        movableRectDelay = delay;
        movableRectAutoReset = clearAfterTap;

        cancelMovableRectTimer();
        if (movableRect != null && delay > 0) {
            startMovableRectTimer();
        }
    }

    public void setViewScale(float scale) {
        viewScale = scale;
    }

    /**
     * Example: amp 1 gives sqrt(1.4), about 1.183; amp 2 gives sqrt(2.8), about 1.673.
     */
    public void setViewAmp(float amp) {
        viewScale = (float) Math.sqrt(amp * ampFactor);
    }

    public float getViewScale() {
        return this.viewScale;
    }

    public void setViewAlpha(float alpha) {
        viewAlpha = alpha;
    }

    public void setSupportDoubleTap(boolean b) {
        supportDoubleTap = b;
    }

    public void setSupportScrollContainer(boolean b) {
        supportScrollContainer = b;
    }

    /**
     * The request is skipped if one is already outstanding, even if the id changed, until the
     * resource is released.
     */
    public void setResInfo(String resType, String id) {
        this.resType = resType;
        objId = id;
        requestResource(resType, id);
    }

    public boolean getInDockingArea() {
        return inDockingArea;
    }

    public int getImageViewWidth() {
        return imageViewWidth;
    }

    public int getImageViewHeight() {
        return imageViewHeight;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public void setBlockPetting(boolean blockPetting) {
        this.blockPetting = blockPetting;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setNeedAnimateShow(boolean needAnimateShow) {
        this.needAnimateShow = needAnimateShow;
    }

    public interface ObjControlEventListener {
        public void onObjStartDragging(ObjControlBase control, Point position);

        public void onObjEndDragging(ObjControlBase control, Point position);

        public void onObjStartPetting(ObjControlBase control, Point position);

        public void onObjEndPetting(ObjControlBase control, Point position);

        public void onObjSingleTapped(ObjControlBase control, Point position);

        public void onObjDoubleTapped(ObjControlBase control, Point position);

        public void onObjMoved(ObjControlBase control, Point position);

        public void onObjNeedLimitPosition(ObjControlBase control, LimitMode mode, ObjAction.PositionMode basePos, Point position, int bgWidth, int bgHeight);

        public void onObjHungryEvent(ObjControlBase control, String posAction, String posHungry);
    }

    public interface ResourceReadyListener {
        public void onObjResourceReady(ObjControlBase control);
    }


    public void setNoTouchSound(boolean b) {
        noTouchSound = b;
    }

    public void setNoTapSound(boolean b) {
        noTapSound = b;
    }

    /**
     * The flag is stored so onTouchEvent can keep consuming events for as long as the parent's
     * intercept is blocked.
     */
    protected void requestDisallowIntercept(boolean disallow) {
        requestDisallowInterceptTouchEvent(disallow);
        disallowIntercept = disallow;
    }

    /****************** Command.CommandListener ******************/

    @Override
    public void onCommandCompleted(Command command) {
        // Each timer is matched by identity; every path it leads to cancels and nulls that timer's
        // field. Long press starts a drag, the movable-rect timer clears the rect, and double-tap
        // expiry counts as a single tap.
        if (command == longPressTimer) {
            handleDragStart();
        } else if (command == movableRectTimer) {
            setMovableRect(null, 0, false);
        } else if (command == doubleTapTimer) {
            handleSingleTap();
        }
    }

    /****************** ObjImageView.OnNeedBitmapListener ******************/

    @Override
    public Bitmap onNeedObjImageBitmap() {
        // Returns a bitmap only once a frame, an action and a resource are all present; otherwise
        // it returns null.
        if (currentFrame != null && objAction != null && objResource != null) {
            return objResource.getBitmapForFrame(currentFrame);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Exceptions from the gesture handlers are logged and swallowed, so a failure doesn't
        // propagate out of touch dispatch.
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    handleTouchDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    handleTouchUp(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleTouchMove(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handleTouchCancel(event);
                    break;
            }
        } catch (Throwable r) {
            AppLogger.writeLog(AppLogger.TAG_TEMP, "error = " + r.getMessage());
        }
        // During a touch or a blocked intercept the event is consumed; an idle touchable view
        // returns false, and a non-touchable one defers to the superclass.
        return (disallowIntercept || touching) ? true : (touchable ? false : super.onTouchEvent(event));
    }

    /**
     * Clearing the initialized flag first makes every new resource run initialization again.
     */
    protected void setObjResource(ObjResource resource) {
        objResource = resource;
        resetInitialized();
        initializeIfReady();
    }

    /**************** ObjResourceManager.ResourceCallback *******************/

    @Override
    public void onObjResourceResult(ObjResource resource) {
        // A null result is ignored; otherwise the resource is installed before the listener is
        // told, and the pet is then repositioned with the new data.
        if (resource != null) {
            if (AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PET, "Object Resource Ready - resType : " + resource.getResType() + ", objId : " + resource.getObjInfo().getObjId());
            }
            setObjResource(resource);
            if (resourceListener != null) {
                resourceListener.onObjResourceReady(this);
            }
            moveObjPosition(objPosition, false);
        }
    }

    /**
     * Runs once per resource: it applies the flee setting and sets dpOffset and the frame skip
     * rate.
     */
    protected void initializeIfReady() {
        if (!isInitialized && objResource != null) {
            checkFleeState();
            isInitialized = true;
            dpOffset = DisplayUtils.PixelFromDP(defaultDpSize);
            frameSkipRate = desktopMode ? ServerTime.getFrameSkipRate() : 0.0f;
        }
    }

    public void checkFleeState() {
        // Missing config counts as "1"; the "stay" and "not_stay" states are kept mutually
        // exclusive and stored as persistent.
        String flee = PrefsStore.getConfigString(getContext(), "setting.home.flee", "1");

        if("1".equals(flee)) {
            objStates.remove("stay");
            objStates.put("not_stay", true);
        } else {
            objStates.put("stay", true);
            objStates.remove("not_stay");
        }
    }

    protected void updateOverlayLayout() {
        if (desktopMode && overlayContainer != null) {
            // The default action shrinks the overlay container to 1x1; any other action makes it
            // full screen.
            WindowManager.LayoutParams layoutParams = ViewUtils.getSystemWindowLayoutParams(0, 0, (isDefaultAction ?
                    1 : WindowManager.LayoutParams.MATCH_PARENT), (isDefaultAction ?
                    1 : WindowManager.LayoutParams.MATCH_PARENT), true, isPhoneType);
            layoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
            windowManager.updateViewLayout(overlayContainer, layoutParams);
        }
    }

    /****************** EventObserver ******************/

    @Override
    public void onEventDispatched(int which, Object param) {
        // A pet state change re-reads the flee setting; other events are ignored.
        switch (which) {
            case AppUtils.EVTID_PET_STATE_CHANGED:
                checkFleeState();
                break;
            default:
                break;
        }
    }

    protected abstract void onDoubleTapAction();

    protected abstract void onSingleTapAction();

    protected abstract void onDragStart();

    protected abstract void onDragEnd();

    protected abstract void onPetStart();

    /**
     * Does nothing if petting is not active, so it is safe to call at every touch down and touch
     * up.
     */
    protected void stopPetting() {
        if (petting) {
            if(AppLogger.canLog) {
                AppLogger.writeLog(AppLogger.TAG_PET, "Stop Petting!!");
            }
            petting = false;
            if (eventListener != null) {
                eventListener.onObjEndPetting(this, touchPoint);
            }
        }
    }

    /**
     * Dragging is the mode passed when a drag asks the listener to limit the position.
     */
    public enum LimitMode {Dragging, Move}

    public enum PetMoveMode {Free, Limited}

    public enum PetDirection {Left, Right}

    /**
     * Only in desktop mode: grows the sprite from half to full size over 500 ms, pivoting on its
     * bottom centre, e.g. progress 0.5 gives scale 0.75; if there is no image view yet, the
     * animation waits for the next frame.
     */
    public void animateShow()
    {
        if(!desktopMode) return;
        if(objImageView == null) {
            needAnimateShow = true;
            return;
        }

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(500L);
        animator.addUpdateListener(new ViewUtils.TaggedAnimatorUpdateListener(null) {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (objImageView == null) return;
                float value = (float) animation.getAnimatedValue();

                float scale = 0.5f + (value * 0.5f);

                objImageView.setPivotX(objImageView.getWidth() / 2);
                objImageView.setScaleX(scale);
                objImageView.setPivotY(objImageView.getHeight());
                objImageView.setScaleY(scale);
            }
        });
        animator.setTarget(objImageView);
        animator.setFloatValues(0, 1);
        animator.start();
    }

    /**
     * Shrinks the sprite from full to half size over 500 ms, then dispatches EVTID_HIDE_PET; it
     * does not hide the view itself.
     */
    public void animateHide()
    {
        if(!desktopMode) return;
        if(objImageView == null) return;

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(500L);
        animator.addUpdateListener(new ViewUtils.TaggedAnimatorUpdateListener(null) {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (objImageView == null) return;
                float value = (float) animation.getAnimatedValue();

                float scale = 1.0f - (value * 0.5f);

                objImageView.setPivotX(objImageView.getWidth() / 2);
                objImageView.setScaleX(scale);
                objImageView.setPivotY(objImageView.getHeight());
                objImageView.setScaleY(scale);
            }
        });
        animator.addListener(new ViewUtils.TaggedAnimatorListener(null) {
            @Override
            public void onAnimationEnd(Animator animation) {
                EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_HIDE_PET, null);
            }
        });
        animator.setTarget(objImageView);
        animator.setFloatValues(0, 1);
        animator.start();
    }
}
