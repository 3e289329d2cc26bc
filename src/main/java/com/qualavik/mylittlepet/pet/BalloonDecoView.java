/*
 * Speech balloon for a pet, placed at an absolute position and both clickable and touchable. Once
 * the balloon is ready it picks a left- or right-pointing background from the pet's direction. A
 * tap sends a hungry-balloon event when the owning pet control is in the hungry state.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.view.View;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;

public class BalloonDecoView extends BalloonDecoViewBase {

	public BalloonDecoView(Context context, boolean preview, DecoViewBase.DecoControl control, PetBalloon balloon, PetBalloonView.BalloonTagDecoder decoder) {
		super(context, preview, control, balloon, decoder);
	}

	@Override
	protected boolean usesAbsolutePosition() {
		return true;
	}
	
	@Override
	protected void onBalloonReady() {
		if (direction == ObjControlBase.PetDirection.Left) {
			contentView.setBackgroundResource(R.drawable.bg_balloon_left);
		} else {
			contentView.setBackgroundResource(R.drawable.bg_balloon);
		}
	}
	
	@Override
	protected boolean buildContent() {
		// The click listener is attached only when the base class reports it built the content;
		// otherwise false is passed on and no listener is set.
		if (super.buildContent()) {
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 배고픈 상태면 click 시 event 를 보낸다
					feedIfHungry();
				}
			});
			return true;
		}
		return false;
	}
	
	void feedIfHungry() {
		// With no control there is no pet to check, so a tap does nothing; the control's view is
		// cast to PetControl.
		if (control == null) return;
		PetControl petControl = (PetControl)control.getDecoControlView();
		if (petControl.isInState(AppUtils.STATE_HASH_HUNGRY)) EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_HUNGRY_BALLOON_CLICKED, petControl);
	}
	
	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public DecoViewBase.DecoViewType getDecoViewType() {
		return DecoViewBase.DecoViewType.Balloon;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}
}
