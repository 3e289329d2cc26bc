/*
 * Requests one runtime permission on behalf of other screens, reading the permission name and an
 * explanation message from the launching intent. If the system says a rationale should be shown,
 * the message appears in an OK alert and the request follows the tap; otherwise the request is
 * made at once. When the answer arrives, the activity sets its result, broadcasts an event
 * carrying the permission name and finishes.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.util.DialogHelper;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class PermissionRequestActivity extends BaseActivity {
	@TargetApi(Build.VERSION_CODES.M)
	void requestPermission2() {
		String perm = getIntent().getStringExtra("permission");
		// Asks for the single permission from the extras; the answer comes back to
		// onRequestPermissionsResult under this same request code.
		requestPermissions(new String[] { perm }, AppUtils.REQ_REQ_CUSTOM_PERMISSION);
	}
	
	@Override
	protected String getScreenName() {
		return "req_permission";
	}
	
    @TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String perm = getIntent().getStringExtra("permission");
		if(shouldShowRequestPermissionRationale(perm)) {
			String msg = getIntent().getStringExtra("message");
			DialogHelper.showAlertOK(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermission2();
				}
			});
		} else {
			requestPermission2();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==AppUtils.REQ_REQ_CUSTOM_PERMISSION) {
			// Grant results are empty when the request is interrupted, so only an explicit grant
			// sets RESULT_OK; otherwise the default canceled result stays. The event below is
			// dispatched in both cases.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) setResult(Activity.RESULT_OK);
			
			EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_REQ_VOC_PERMISSION_RESULT, getIntent().getStringExtra("permission"));
			finish();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	

}
