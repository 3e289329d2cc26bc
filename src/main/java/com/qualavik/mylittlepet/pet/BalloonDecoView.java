package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.view.View;

import app.event.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.app.R;

public class BalloonDecoView extends BalloonDecoView2 {

	public BalloonDecoView(Context context, boolean preview, DecoView.DecoControl control, PetBalloon balloon, PetBalloonView.BalloonTagDecoder decoder) {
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
		if (control == null) return;
		PetControl petControl = (PetControl)control.getDecoControlView();
		if (petControl.isInState(AppUtils.STATE_HASH_HUNGRY)) EventDispatcher.getInstance().dispatchEvent(86, petControl);
	}
	
	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public DecoView.DecoViewType getDecoViewType() {
		return DecoView.DecoViewType.Balloon;
	}

	@Override
	public boolean isTouchable() {
		return true;
	}
}
