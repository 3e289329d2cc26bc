/*
 * Shows a popup that asks for one line of text and reports the result through an
 * AlertEditListener, passing back the request code and extra object the caller attached. Input
 * settings such as the maximum length, input type, an extra filter and a text watcher live in
 * static fields that the caller sets just before showing. getContentView reads and resets them, so
 * each setting applies to one dialog. OK stays disabled while the text is empty unless setCanEmpty
 * allowed that. A close without a button press counts as a cancel.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DialogHelper;
import app.util.SimpleTextWatcher;
import app.util.StringUtil;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.popup.PopupHost;
import com.qualavik.mylittlepet.ui.popup.PopupView;

public class EditDialogView extends PopupView implements View.OnClickListener {
	Button okButton, cancelButton;
	String message, okText, cancelText, descText, initialText, hint;
	
	DialogHelper.AlertEditListener callback;
	Object additionalInfo;
	int requestCode;
	/**
	 * Default 8; getContentView turns it into a LengthFilter and then sets it back to 8.
	 */
	static int maxTextLength = 8;
	/**
	 * Static and replaced by each getContentView, so getEditText returns the field of the most
	 * recently built dialog.
	 */
	static EditText editText;
	static int inputType = 0;
	static InputFilter editInputFilter = null;
	static TextWatcher textWatcher = null;
	
	boolean answered;
	/**
	 * Unlike the other static settings this one is not reset, so it stays in effect for later
	 * dialogs until changed.
	 */
	static boolean canEmpty = false;
	
	public EditDialogView(Context context, PopupHost host, boolean cancellable, String message) {
		super(context, host);
		setCancellable(cancellable);
		this.message = message;
	}
	
	public static void setEditInputFilter(InputFilter filter) {
		editInputFilter = filter;
	}
	
	public static void setMaxTextLength(int len) {
		maxTextLength = len;
	}
	
	public static void setInputType(int type) {
		inputType = type;
	}
	
	public static EditText getEditText() {
		return editText;
	}
	
	public static void setTextWatcher(TextWatcher tw) {
		textWatcher = tw;
	}
	
	public void setEditInfo(String desc, String initialText, String hint, DialogHelper.AlertEditListener callback, String okText, String cancelText) {
		this.descText = desc;
		this.initialText = initialText;
		this.hint = hint;
		this.callback = callback;
		this.okText = okText;
		this.cancelText = cancelText;
	}
	
	public void setAdditionalInfo(int requestCode, Object obj) {
		this.requestCode = requestCode;
		this.additionalInfo = obj;
	}

	public static void setCanEmpty(boolean canEmpty) {
		EditDialogView.canEmpty = canEmpty;
	}

	/**
	 * answered is set before dismiss so dismiss closes directly; the text is then read from the
	 * static field after the popup has closed.
	 */
	void onOkClicked() {
		answered = true;
		hideKeyboard(editText);
		dismiss();
		if( callback != null ) {
			callback.onAlertEditResult(requestCode, additionalInfo, editText.getText().toString());
		}
	}
	void hideKeyboard(EditText editText) {
		InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	void onCancelClicked() {
		answered = true;
		hideKeyboard(editText);
		dismiss();
		if( callback != null )
			callback.onAlertEditCancelled(requestCode, additionalInfo);
	}

	void updateOkButtonState() {
		// Example: with canEmpty false, empty text disables OK and "a" enables it.
		boolean enabled = canEmpty || (editText.getText().length() > 0);
		okButton.setEnabled(enabled);
	}
	
	/**
	 * After the popup is shown, focus moves to the input and the soft keyboard is requested.
	 */
	public void show() {
		super.show();
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * With no answer yet, the close goes to onCancelClicked, which marks the dialog answered and
	 * calls back here.
	 */
	public void dismiss() {
		if( answered ) 
			super.dismiss();
		else 
			onCancelClicked();
	}


	protected View getContentView() {
		View root = inflateLayout(R.layout.popup_custom_edit_dialog);
		
		TextView messageText = (TextView) root.findViewById(R.id.text_message);
		messageText.setText(Html.fromHtml(message.replace("\n", "<BR/>")));
		
		if( descText == null ) {
			root.findViewById(R.id.text_desc).setVisibility(View.GONE);
		} else {
			TextView description = (TextView) root.findViewById(R.id.text_desc);
			description.setText(Html.fromHtml(descText.replace("\n", "<BR/>")));
		}
		okButton = (Button) root.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		if( okText != null )
			okButton.setText(okText);

		cancelButton = (Button) root.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		if( cancelText != null )
			cancelButton.setText(cancelText);
		
		editText = (EditText)root.findViewById(R.id.edit_input);		
		editText.setSingleLine();
		editText.setText(initialText);
		// Selects the whole initial text so that typing replaces it.
		if( !StringUtil.isEmpty(initialText) )
			editText.setSelection(0, initialText.length());
		editText.setHint(hint);
		// Zero means unset; any other value is applied and then cleared.
		if( inputType != 0 ) {
			editText.setInputType(inputType);
			inputType = 0;
		}
		
		editText.addTextChangedListener(new SimpleTextWatcher() {
			public void afterTextChanged(Editable s) {
				String string = s.toString();
				// setText fires this watcher again, so leading spaces are removed one per pass: "
				// ab" becomes " ab" and then "ab".
				if (string.startsWith(" ")) {
					editText.setText(string.substring(1));	// removes space in front.
				}
				updateOkButtonState();
			}
		});
		// The length filter is always first; the array has a second slot only when a caller set an
		// extra filter, which is then cleared.
		InputFilter[] filters = new InputFilter[(editInputFilter != null) ? 2 : 1];
		filters[0] = new InputFilter.LengthFilter(maxTextLength);
		maxTextLength = 8;
		if( editInputFilter != null ) {
			filters[1] = editInputFilter;
			editInputFilter = null;
		}
		editText.setFilters(filters);
		if( textWatcher != null ) {
			editText.addTextChangedListener(textWatcher);
			textWatcher = null;
		}
		// Sets the starting enabled state, because the watcher runs only on later changes.
		updateOkButtonState();
		return root;
	}

	public void handleBackgroundCancel() {
		if( cancellable )
			onCancelClicked();
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_ok:
			onOkClicked();
			break;
		case R.id.btn_cancel:
			onCancelClicked();
			break;
		}
	}
}
