/*
 * Static helpers that build, show and dismiss the app's dialogs, with every method called directly
 * on the class. The alert, confirm, edit and loading-popup variants are built on a BaseActivity
 * and its popupController. The "system" variants need only a Context: they subclass
 * PopupMenuDialog inline, or use a ProgressDialog. Overloads fill in defaults and funnel into one
 * full-argument method per kind. The one shared state is the static systemProgressDialog, which
 * showSystemProgress fills and hideSystemProgress clears, so at most one system progress dialog is
 * tracked at a time.
 */
package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.common.AlertDialogView;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.CustomFontButton;
import com.qualavik.mylittlepet.ui.common.EditDialogView;
import com.qualavik.mylittlepet.ui.common.LoadingPopup;
import com.qualavik.mylittlepet.ui.common.PopupMenuDialog;

import java.util.HashMap;

public class DialogHelper {
	/**
	 * Callbacks for the edit dialog. Both receive the requestCode and data that showAlertEdit
	 * hands to the view through setAdditionalInfo.
	 */
	public interface AlertEditListener {
		void onAlertEditCancelled(int requestCode, Object data);
		void onAlertEditResult(int requestCode, Object data, String value);
	}
	
	public static void hideProgress(BaseActivity act) {
		LoadingPopup loadingPopup = (LoadingPopup) act.getLoadingPopupView();
		if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Hide Progress : " + act.toString());
		// No popup means nothing to dismiss. Any Throwable from dismiss is logged and swallowed,
		// so hiding progress never throws to the caller.
		if (loadingPopup != null)
			try {
				loadingPopup.dismiss();
			} catch (Throwable e) {
				if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "hideProgress - error : " + e);
				e.printStackTrace();
			}
	}

	/**
	 * Holds the progress dialog from the last showSystemProgress until hideSystemProgress runs.
	 * While it is non-null, showSystemProgress reuses it.
	 */
	static ProgressDialog systemProgressDialog;

	public static void hideSystemProgress() {
		if (systemProgressDialog != null) {
			if (systemProgressDialog.isShowing())
				systemProgressDialog.dismiss();
			// Cleared even when the dialog was no longer showing, so the next showSystemProgress
			// builds a fresh dialog.
			systemProgressDialog = null;
		}
	}
	
	public static boolean isShowing(BaseActivity act) {
		LoadingPopup loadingPopup = (LoadingPopup) act.getLoadingPopupView();
		// Reports true whenever the activity returns a loading popup view. Nothing else about the
		// popup is checked.
		if (loadingPopup != null) {
			return true;
		}
		return false;
	}
	
	public static AlertDialogView showAlertConfirm(BaseActivity act, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Short form: cancelable, with null OK and Cancel strings passed through to the view.
		return showAlertConfirm(act, true, msg, null, null, okListener, cancelListener);
	}

	public static AlertDialogView showAlertConfirm(BaseActivity act, boolean cancelable, String msg, int okResId, int cancelResId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		return showAlertConfirm(act, cancelable, msg, AppUtils.getResString(okResId), AppUtils.getResString(cancelResId), okListener, cancelListener);
	}

	public static AlertDialogView showAlertConfirm(BaseActivity act, boolean cancelable, String msg, String okString, String cancelString, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialogView view = new AlertDialogView(act, act.popupController, cancelable, msg);
		view.setOKButton(okString, okListener);
		view.setCancelButton(cancelString, cancelListener);
		// Confirm dialogs use non-centred text, while the OK-only alerts below centre it.
		view.setCenterAlignment(false);
		view.show();
		return view;
	}
	
	public static ViewGroup showAlertEdit(BaseActivity act, String msg, String descText, String initialText, String hint, AlertEditListener listener) {
		// Short form: request code 0, null data, and null OK and Cancel texts.
		return showAlertEdit(act, msg, descText, initialText, hint, listener, 0, null, null, null);
	}

	public static EditDialogView showAlertEdit(BaseActivity act, String msg, String descText, String initialText, String hint,
			AlertEditListener listener, int requestCode, Object data, String okText, String cancelText) {
		EditDialogView view = new EditDialogView(act, act.popupController, true, msg);
		view.setEditInfo(descText, initialText, hint, listener, okText, cancelText);
		// The request code and data travel with the view so the AlertEditListener callbacks can
		// receive them.
		view.setAdditionalInfo(requestCode, data);
		view.show();
		return view;
	}
	
	public static AlertDialogView showAlertOK(BaseActivity act, String msg) {
		return showAlertOK(act, true, msg, null, null);
	}
	
	public static AlertDialogView showAlertOK(BaseActivity act, String msg, DialogInterface.OnClickListener okListener) {
		return showAlertOK(act, true, msg, null, okListener);
	}
	
	public static AlertDialogView showAlertOK(BaseActivity act, boolean cancelable, String msg, int okResId, DialogInterface.OnClickListener okListener) {
		AlertDialogView view = new AlertDialogView(act, act.popupController, cancelable, msg);
		// The resource id is resolved to a string here. The overload below takes the string
		// directly, and the two are otherwise identical.
		view.setOKButton(AppUtils.getResString(okResId), okListener);
		view.setCenterAlignment(true);
		view.show();
		return view;
	}

	public static AlertDialogView showAlertOK(BaseActivity act, boolean cancelable, String msg, String okString, DialogInterface.OnClickListener okListener) {
		AlertDialogView view = new AlertDialogView(act, act.popupController, cancelable, msg);
		view.setOKButton(okString, okListener);
		view.setCenterAlignment(true);
		view.show();
		return view;
	}
	
	public static LoadingPopup showProgress(BaseActivity act) {
		return showProgress(act, null);
	}
	
	public static LoadingPopup showProgress(BaseActivity act, String msg) {
		if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Show Progress : " + act.toString());
		LoadingPopup loadingPopup = (LoadingPopup) act.getLoadingPopupView();
		// An existing popup is returned as is, so a second call neither creates another popup nor
		// applies the new message. For example, showProgress(act, "Saving") while a popup is up
		// returns that same popup unchanged.
		if (loadingPopup == null) {
			// A null msg picks the constructor without a message argument.
			if (msg == null)
				loadingPopup = new LoadingPopup(act, act.popupController, false);
			else
				loadingPopup = new LoadingPopup(act, act.popupController, false, msg);
			loadingPopup.show();
		}
		return loadingPopup;
	}

	public static Dialog showSystemAlert(Context context, String message) {
		PopupMenuDialog dialog = new PopupMenuDialog(context, null) {

			@Override
			protected View createContentView() {
				// The message arrives through setData below rather than a captured variable, so
				// the cast must match what was stored.
				String msg = (String) getData();
				View view = ViewUtils.safeInflate(getContext(), R.layout.popup_custom_dialog, null);
				ViewUtils.setTextView(view, R.id.text_message, msg);

				// INVISIBLE hides the cancel button but keeps its layout space, unlike GONE in the
				// overloads below.
				view.findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.btn_cancel).setSoundEffectsEnabled(false);

				View btn = view.findViewById(R.id.btn_ok);
				btn.setTag(this);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The OK button only closes the dialog, and this variant takes no
						// callback.
						dismiss();
					}
				});
				return view;
			}

		};
		dialog.setData(message);
		dialog.show();
		return dialog;
	}

	public static Dialog showSystemAlert(Context context, String message, DialogInterface.OnClickListener okListener) {
		// Uses the common OK string resource as the button label.
		return showSystemAlert(context, message, AppUtils.getResString(R.string.common_button_ok), okListener);
	}

	public static Dialog showSystemAlert(Context context, String message, String okString, DialogInterface.OnClickListener okListener) {
		// Message, label and listener are packed into one map under fixed keys. createContentView
		// and the click handler read them back through getData, so keys here and there must match
		// exactly.
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("message", message);
		dataMap.put("okListener", okListener);
		dataMap.put("okString", okString);

		PopupMenuDialog dialog = new PopupMenuDialog(context, null) {

			@Override
			protected View createContentView() {
				HashMap<String, Object> dataMap = (HashMap<String, Object>)getData();
				String msg = (String) dataMap.get("message");
				View view = ViewUtils.safeInflate(getContext(), R.layout.popup_custom_dialog, null);
				ViewUtils.setTextView(view, R.id.text_message, msg);

				CustomFontButton okButton = view.findViewById(R.id.btn_ok);
				okButton.setText((String)dataMap.get("okString"));

				okButton.setTag(this);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the listener runs. The listener then
						// receives a null DialogInterface and 0 as the button index, so it must
						// not rely on either argument.
						dismiss();
						// The listener is looked up from the dialog's current data at click time,
						// not when the view was built.
						HashMap<String, Object> curMap = (HashMap<String, Object>)getData();
						DialogInterface.OnClickListener okListener = (DialogInterface.OnClickListener)curMap.get("okListener");
						if (okListener != null) {
							okListener.onClick(null, 0);
						}
					}
				});
				// GONE removes the cancel button from layout entirely, leaving OK as the only
				// action.
				view.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
				return view;
			}

		};
		dialog.setData(dataMap);
		dialog.show();
		return dialog;
	}

	public static Dialog showSystemConfirm(Context context, String message, String okString, String cancelString,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// Same key-based map scheme as showSystemAlert, with a second label and listener for the
		// cancel button.
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("message", message);
		dataMap.put("okString", okString);
		dataMap.put("cancelString", cancelString);
		dataMap.put("okListener", okListener);
		dataMap.put("cancelListener", cancelListener);

		PopupMenuDialog dialog = new PopupMenuDialog(context, null) {

			@Override
			protected View createContentView() {
				HashMap<String, Object> dataMap = (HashMap<String, Object>)getData();
				String msg = (String) dataMap.get("message");
				View view = ViewUtils.safeInflate(getContext(), R.layout.popup_custom_dialog, null);
				ViewUtils.setTextView(view, R.id.text_message, msg);

				CustomFontButton okButton = view.findViewById(R.id.btn_ok);
				okButton.setText((String)dataMap.get("okString"));
				okButton.setTag(this);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both buttons dismiss first and then call their own listener, if
						// non-null, with a null dialog and 0. The callback alone tells OK from
						// Cancel.
						dismiss();
						HashMap<String,Object> curData = (HashMap<String,Object>)getData();
						DialogInterface.OnClickListener dialogListener = (DialogInterface.OnClickListener)curData.get("okListener");
						if (dialogListener != null) {
							dialogListener.onClick(null, 0);
						}
					}
				});
				CustomFontButton btnCancel = view.findViewById(R.id.btn_cancel);
				btnCancel.setText((String)dataMap.get("cancelString"));
				btnCancel.setTag(this);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						HashMap<String,Object> curData = (HashMap<String,Object>)getData();
						// Fetched under "cancelListener". A null value just closes the dialog.
						DialogInterface.OnClickListener dialogListener = (DialogInterface.OnClickListener)curData.get("cancelListener");
						if (dialogListener != null) {
							dialogListener.onClick(null, 0);
						}
					}
				});
				return view;
			}

		};
		dialog.setData(dataMap);
		dialog.show();
		return dialog;
	}

	public static ProgressDialog showSystemProgress(Context context, String title, String msg) {
		ProgressDialog dialog;
		// An already tracked dialog is returned unchanged, and the new title and msg are ignored
		// until hideSystemProgress clears it.
		if (systemProgressDialog != null) {
			dialog = systemProgressDialog;
		} else {
			dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			// Not cancelable, so it stays up until hideSystemProgress dismisses it.
			dialog.setCancelable(false);
			// Sets the window type to the system-alert layer before show, so the dialog is shown
			// as a system-level window rather than one tied to an activity.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
			// Stored only after show returns, so hideSystemProgress and later calls see this
			// instance.
			systemProgressDialog = dialog;
		}
		return dialog;
	}

}
