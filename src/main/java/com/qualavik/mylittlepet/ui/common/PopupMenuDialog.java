/*
 * Provides a full-screen translucent menu dialog whose subclasses build the content in
 * createContentView, called afresh on every show. Clicks reach onClick: the view with id popup_bg
 * cancels, and any other view's id becomes the action passed to the listener before the dialog
 * closes. onDismiss reports a cancel only when no item was chosen, then drops the listener.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;

public abstract class PopupMenuDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
	public interface PopupMenuListener {
		void onPetPoupMenuAction(int action);
		void onCancelPetPopupMenu();
	}
	
	protected int tag;
	protected Object data;
	protected PopupMenuListener listener;
	
	protected View contentView;
	/**
	 * Id of the clicked menu view still waiting to be delivered; 0 means no action.
	 */
	protected int pendingAction;
	/**
	 * Once set by an item click, onDismiss no longer reports a cancel.
	 */
	protected boolean itemChosen;
	
	public PopupMenuDialog(Context context, PopupMenuListener _listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		listener = _listener;
		setOnDismissListener(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}
	
	abstract protected View createContentView();
	
	protected View inflateView(int resId, ViewGroup parent) {
		return ViewUtils.safeInflate(getContext(), resId, parent);
	}
	
	protected void finishWithAction() {
		// The listener is called before dismiss because onDismiss clears the listener reference.
		if(pendingAction!=0) {
			listener.onPetPoupMenuAction(pendingAction);
			pendingAction = 0;
		}
		dismiss();
	}
	
	public void setTag(int _tag) {
		tag = _tag;
	}
	
	public int getTag() {
		return tag;
	}
	
	public void setData(Object _data) {
		data = _data;
	}
	
	public Object getData() {
		return data;
	}
	
    @Override
    public void onClick(View v) {
    	int id = v.getId();
    	switch(id) {
    	case R.id.popup_bg:
    		// Unhooking the background stops a second tap from running the cancel path again while
    		// the dialog closes.
    		v.setOnClickListener(null);
    		pendingAction = 0;
    		finishWithAction();
    		break;
    		
    	default:
    		itemChosen = true;
    		pendingAction = id;
    		finishWithAction();
    		break;
    	}
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		setOnDismissListener(null);
		if(itemChosen==false&&listener!=null) {
			listener.onCancelPetPopupMenu();
		}
		listener = null;
	}
	
	@Override
	public void show() {
		contentView = createContentView();
		setContentView(contentView);
		
		super.show();
	}	
}
