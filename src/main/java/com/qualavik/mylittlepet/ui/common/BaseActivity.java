/*
 * Base for the app's activities: it logs lifecycle steps, keeps the shared AppEnvironment informed
 * of the current activity and saved state, and owns a PopupManager for popups inside the activity.
 * A back press first tries to close the top popup. loadUserData fetches the user's data through
 * requestUserData and shows a progress dialog around it. handleError can consume some server error
 * codes; otherwise the result reaches onDataLoadFinished, which subclasses override along with
 * isErrorHandledLocally and shouldShowProgress.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppLogger;
import app.util.DialogHelper;

import app.command.Command;
import app.command.ServerRequest;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.BitmapCache;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.popup.PopupManager;
import com.qualavik.mylittlepet.ui.popup.PopupView;

abstract public class BaseActivity extends FragmentActivity {

	/**
	 * Static, so only the first user-data request in the process sends isFirst=Y; later activities
	 * send nothing for it.
	 */
	static boolean isFirstLaunch = true;
	
	protected boolean destroyed;
	/**
	 * Starts true and is false only between onResume and onPause.
	 */
	protected boolean paused = true;
	/**
	 * Guards requestUserData so that overlapping calls send only one request; it is cleared when
	 * that request's result arrives.
	 */
	protected boolean userDataRequestInFlight;
	protected ServerRequest lastErrorResult;

	public BaseActivity() {
	}

	protected View inflateView(int resId, ViewGroup vg) {
		return ViewUtils.safeInflate(getLayoutInflater(), resId, vg);
	}
	abstract protected String getScreenName();

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapCache.getInstance().clearCache();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Clears the bitmap cache up front when AppEnvironment reports total RAM below 2000000 or
		// a low-memory state.
		if( AppEnvironment.getInstance().getTotalRAM() < 2000000 ||
				AppEnvironment.getInstance().isLowMemory() )
			BitmapCache.getInstance().clearCache();
		if( AppLogger.canLog ) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "onCreate : "+this+" - "+savedInstanceState);
		// Restores AppEnvironment's shared state from the bundle that onSaveInstanceState filled.
		AppEnvironment.getInstance().restoreInstanceState(savedInstanceState);
		
		AppEnvironment.getInstance().trackScreenView(getScreenName());
	}

	protected void onPause() {
		super.onPause();
		paused = true;
		if( AppLogger.canLog ) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "onPause : "+this);
	}
	
	protected void onResume() {
		super.onResume();
		paused = false;
		if( AppLogger.canLog ) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "onResume : "+this);
		AppEnvironment.getInstance().setLastActivity(this);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( AppLogger.canLog ) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, getClass().getSimpleName() +" onSaveInstanceState");
		AppEnvironment.getInstance().saveInstanceState(outState);
	}
	
	protected void onDestroy() {
		if( AppLogger.canLog ) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "onDestroy : "+this);
		// The popups belong to this activity, so they are closed before it goes away.
		popupController.dismissAllPopupView();
		destroyed = true;
		// Clears the shared reference only if no newer activity has already replaced it in its own
		// onResume.
		if( AppEnvironment.getInstance().getLastActivity() == this )
			AppEnvironment.getInstance().setLastActivity(null);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
		
	public PopupManager popupController = new PopupManager() {
		@Override
		public Activity getActivity() {
			return BaseActivity.this;
		}		
	};
	
	protected void onDataLoadFinished(boolean success) {}
	protected boolean isErrorHandledLocally() { return false; }
	public PopupView getLoadingPopupView() {
		return popupController == null ? null : popupController.getLoadingPopupView();
	}
	
	/**
	 * Returns true when the error is consumed here, which makes requestUserData skip
	 * onDataLoadFinished. Code 97 shows a non-cancellable alert whose button opens the store page.
	 * Code 98 shows one whose button finishes the activity. Any other code returns false.
	 */
	protected boolean handleError(ServerRequest result) {
		int errorCode = result.getErrorCode();
		if( errorCode == 97 ) {
			DialogHelper.showAlertOK(BaseActivity.this, false, result.getErrorMsg(), R.string.common_button_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openMarket();
				}
			});
			return true;
		} else if( errorCode == 98 ) {
			DialogHelper.showAlertOK(BaseActivity.this, false, result.getErrorMsg(), R.string.common_button_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return true;
		}
		return false;
	}
	
	protected void openMarket() {
		// The activity finishes only if the store intent was started; openUrl catches any failure
		// and returns false.
		if( openUrl("market://details?id="+getPackageName()) )
			finish();
	}
	
	protected boolean openUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			return true;
		} catch(Throwable t) {
		}
		return false;
	}
	
	public boolean tryDismissPopupView() {
		// Returns true whenever a popup is showing, even a non-cancellable one that stays open, so
		// onBackPressed then leaves the activity in place.
		if( popupController.hasPopupView()) {
			if( popupController.isCancellable() )
				popupController.dismissTopPopupView();
			return true;
		} 
		return false;
	}
	
	public void onBackPressed() {
		if(!tryDismissPopupView() )
			super.onBackPressed();
	}

	public void setContentView(int id) {
		// If setting the layout throws, the bitmap cache is cleared and a GC is requested before
		// one retry; a second failure propagates.
		try {
			super.setContentView(id);
		} catch(Throwable t) {
			BitmapCache.getInstance().clearCache();
			System.gc();
			super.setContentView(id);
		}
	}
	
	/**
	 * Returns false below API 23 so the caller can go on without a runtime request. On 23 and
	 * above, when a rationale should be shown, an OK alert with the msgId text comes first and its
	 * button makes the request; otherwise the request is made at once.
	 */
	public boolean requestPermission(final String permission, int msgId, final int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean shouldShow = shouldShowRequestPermissionRationale(permission);
			if (shouldShow) {
				DialogHelper.showAlertOK(this, getString(msgId), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(Build.VERSION.SDK_INT >= 23)
							requestPermissions(new String[]{permission},requestCode);
					}
				});
			} else {
				requestPermissions(new String[]{permission}, requestCode);
			}
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean shouldShowProgress() { return true;}
	/**
	 * Without an account there is nothing to fetch, so the load counts as an immediate success.
	 */
	protected void loadUserData(boolean loadDecorationOnly) {
		if (!ProfileManager.getInstance().hasAccount()) {
			onDataLoadFinished(true);
		} else {
			if (shouldShowProgress()) {
				if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "showProgress-requestUserAllData");
				DialogHelper.showProgress(this);
			}
			requestUserData();
		}
	}

	void requestUserData() {
		if( !userDataRequestInFlight) {
			userDataRequestInFlight = true;
			final ServerRequest req = new ServerRequest(this, AppUtils.getAPIUrl("GetUserData"));
			if (isFirstLaunch) {
				req.addPostBodyVariable("isFirst", "Y");
				isFirstLaunch = false;
			}
			req.setOnCommandResult(new Command.CommandListener() {
				public void onCommandCompleted(Command command) {
					// Cleared first so a later loadUserData can start a new request even when this
					// result ends in an error dialog.
					userDataRequestInFlight = false;
					ServerRequest result = (ServerRequest)command;
					// Hides the progress shown in loadUserData; the two stay paired while
					// shouldShowProgress returns the same value at both calls.
					if (shouldShowProgress()) {
						if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "hideProgress-requestUserAllData");
						DialogHelper.hideProgress(BaseActivity.this);
					}
					int error = command.getErrorCode();
					if (error == 0) {
						ProfileManager.getInstance().setLoginData(result.getBody(), false);
					} else {
						// Kept so a subclass can inspect the failure, for example in its
						// onDataLoadFinished(false).
						lastErrorResult = result;
						// Subclasses that handle errors themselves skip the shared error dialogs
						// and always get onDataLoadFinished.
						if (!BaseActivity.this.isErrorHandledLocally()) {
							if (BaseActivity.this.handleError(result)) return;
						}
					}
					// The response can arrive after onDestroy, so a destroyed activity gets no
					// callback.
					if (!destroyed) {
						onDataLoadFinished(error == 0);
					}
				}
			});
			req.execute();
		}
	}
}
