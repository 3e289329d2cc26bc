/*
 * Shows a popup alert with an HTML message and optional OK and Cancel buttons, and reports the
 * outcome through DialogInterface listeners. Callers set the buttons and alignment before the
 * content is built, because getContentView reads those fields when it inflates the layout. Every
 * close goes through dismiss, which turns a close without a button press into a cancel, so a
 * listener learns how the dialog ended. Two static flags act as one-shot settings for the next
 * dialog whose content is built.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.popup.PopupHost;
import com.qualavik.mylittlepet.ui.popup.PopupView;

public class AlertDialogView extends PopupView implements View.OnClickListener {
	/**
	 * One-shot switch: the next getContentView copies it into centerAligned and clears it, so it
	 * affects only that one dialog.
	 */
	public static boolean temporaryCenterAlignment;
	/**
	 * One-shot switch that the next getContentView reads and clears; that dialog then gets a
	 * left-aligned OK button.
	 */
	public static boolean temporaryOkButtonLeftAlign;
	String message, okText, cancelText;
	DialogInterface.OnClickListener okListener, cancelListener;
	/**
	 * Set before each dismiss call so the second pass through dismiss reaches super.dismiss
	 * instead of looping back into onCancelClicked.
	 */
	boolean buttonPressed;
	Button okButton, cancelButton;
	boolean hasOkButton, hasCancelButton;
	boolean centerAligned;

	public AlertDialogView(Context context, PopupHost host, boolean cancellable, String message) {
		super(context, host);
		setCancellable(cancellable);
		this.message = message;
	}

	public void setCenterAlignment(boolean align) {
		centerAligned = align;
	}

	public void setOKButton(String text, DialogInterface.OnClickListener listener) {
		okText = text;
		okListener = listener;
		hasOkButton = true;
	}

	public void setCancelButton(String text, DialogInterface.OnClickListener listener) {
		cancelText = text;
		cancelListener = listener;
		hasCancelButton = true;
	}

	void onCancelClicked() {
		if( cancelListener != null )
			cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		buttonPressed = true;
		dismiss();
	}

	/**
	 * Reports through the OK listener only: true gives BUTTON_POSITIVE and false gives
	 * BUTTON_NEGATIVE, which handleBackgroundCancel uses when there is no cancel button.
	 */
	void dismissWithResult(boolean result) {
		if( okListener != null )
			okListener.onClick(null, result ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		buttonPressed = true;
		dismiss();
	}

	/**
	 * A close without a button press, for example one started by the popup host, becomes a cancel:
	 * onCancelClicked notifies the cancel listener, marks the press and calls back here to really
	 * close.
	 */
	public void dismiss() {
		if( buttonPressed ) 
			super.dismiss();
		else 
			onCancelClicked();
	}


	protected View getContentView() {
		View root = inflateLayout(R.layout.popup_custom_dialog);

		TextView messageText = (TextView) root.findViewById(R.id.text_message);
		// Newlines become <BR/> because Html.fromHtml otherwise folds them into plain whitespace.
		messageText.setText(Html.fromHtml(message.replace("\n", "<BR/>")));
		if( temporaryCenterAlignment ) {
			centerAligned = true;
			temporaryCenterAlignment = false;
		}
		if( centerAligned ) {
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		okButton = (Button) root.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		okButton.setVisibility(hasOkButton ? View.VISIBLE : View.GONE);
		// When a label is given, the button under btn_ok_test receives the same label as the real
		// OK button.
		if( okText != null ) {
			okButton.setText(okText);
			((Button) root.findViewById(R.id.btn_ok_test)).setText(okText);
		}
		if( temporaryOkButtonLeftAlign ) {
			temporaryOkButtonLeftAlign = false;
			((FrameLayout.LayoutParams)okButton.getLayoutParams()).gravity = Gravity.LEFT;
		}

		cancelButton = (Button) root.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.btn_cancel_test_left).setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.btn_cancel_test_right).setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
		if( cancelText != null ) {
			cancelButton.setText(cancelText);
			((Button) root.findViewById(R.id.btn_cancel_test_left)).setText(cancelText);
			((Button) root.findViewById(R.id.btn_cancel_test_right)).setText(cancelText);
		}

		return root;
	}

	/**
	 * The cancel button takes priority; with only an OK button the OK listener hears
	 * BUTTON_NEGATIVE; with neither button a background tap does nothing.
	 */
	public void handleBackgroundCancel() {
		if( !cancellable ) return;
		if( hasCancelButton ) 
			onCancelClicked();
		else if( hasOkButton )
			dismissWithResult(false);
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_ok:
			dismissWithResult(true);
			break;
		case R.id.btn_cancel:
			onCancelClicked();
			break;
		}
	}
}
