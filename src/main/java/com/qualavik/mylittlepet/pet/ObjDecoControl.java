/*
 * Keeps the list of deco views attached to a pet view and pushes pet changes to them. Deco views
 * add and remove themselves through notifyAddDecoView and notifyRemoveDecoView. They read the
 * pet's bounds, direction, scale, side and overlay mode through the DecoControl getters. Display
 * mode, play flag and position changes are sent to every view in the list.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ObjDecoControl extends ObjControl implements DecoViewBase.DecoControl {

    protected Rect decoBounds = new Rect();
	protected ArrayList<DecoViewBase> decoViews = new ArrayList<DecoViewBase>();
	
	public ObjDecoControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ObjDecoControl(Context context, boolean desktopMode) {
		super(context, desktopMode);
	}
	
	@Override
	protected void handleDisplayModeChange() {
		super.handleDisplayModeChange();
		
		// apply overlay mode
		for (DecoViewBase decoView : decoViews) {
			// Overlay mode is on for every display type that is not a phone.
			decoView.changeOverlayMode(!isPhoneType);
		}
	}
	
	@Override
	protected void onPlayFlagChanged(boolean playFlag) {
		super.onPlayFlagChanged(playFlag);
		for (DecoViewBase decoView : decoViews) {
			decoView.onApplyHiddenPetImage(this, playFlag);
		}
	}
	
	@Override
	public void clearAll(boolean keepState) {
		super.clearAll(keepState);
		// In desktop mode, or when state is kept, each view is hidden; otherwise the list is only
		// emptied and the views are not told.
		if (desktopMode || keepState) {
			clearAllDecoViews();
		} else {
			decoViews.clear();
		}		
	}
	
	public void clearAllDecoViews() {
		// hide() removes the view from the list through notifyRemoveDecoView
		while (decoViews.size()>0) {
			// Each pass takes index 0, so the loop ends only when hide removes that view from the
			// list.
			DecoViewBase decoView = decoViews.get(0);
			decoView.hide();
		}
	}
    
    @Override
    public Rect getDecoControlBounds() {
        // Returns the same reused Rect on every call; a caller that keeps the bounds must copy
        // them.
        getObjHitRect(decoBounds);
        return decoBounds;
    }

	@Override
	public View getDecoControlView() {
		return this;
	}
	
	@Override
	public ObjControlBase.PetDirection getDecoControlDirection() {
		return getPetDirection();
	}
	
	@Override
	public float getDecoControlViewScale() {
		return getViewScale();
	}
	
	@Override
	public boolean isDecoControlHidingAction() {
		return isDefaultAction;
	}
	
	@Override
	public boolean isDecoControlLeftSide() {
		return isLeftSide();
	}
	
	@Override
	public boolean isDecoControlOverlayMode() {
		return !isPhoneType;
	}	

	@Override
	public void moveObjPosition(Point pos, boolean lockOrd) {
		super.moveObjPosition(pos, lockOrd);
		for (DecoViewBase decoView : decoViews) {
			decoView.updatePosition(getBGWidth(),getBGHeight());
		}
	}
	
	@Override
	public void notifyAddDecoView(DecoViewBase view) {
		decoViews.add(view);
	}

	@Override
	public void notifyEventDecoView(DecoViewBase view, String event, int data) {
		// do nothing
	}

	@Override
	public void notifyRemoveDecoView(DecoViewBase view) {
		decoViews.remove(view);		
	}

}
