/*
 * Drives photo picking from the in-app album selector or the camera for one activity, and hands
 * the resulting URI strings to an OnPhotoLoadedListener. Each take method records the mode,
 * request code and listener, and sets capturing. It starts the picker only when storage
 * permissions are held; otherwise it asks for them, and handleOnRequestPermissionsResult later
 * re-runs the take method matching the recorded mode. handleOnActivityResult consumes the matching
 * result and clears the state. The activity must forward its create, save-state, permission and
 * activity-result callbacks so that a pick in progress survives recreation under the PLL_ keys.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class PhotoPicker {

    protected boolean capturing;
    protected boolean multiple, fromCamera;
    protected ArrayList<String> captureUris;
    protected int requestCode, maxCount;
    OnPhotoLoadedListener listener;

    /**
     * Lets a caller check a saved state Bundle for a pick in progress; a null Bundle or one
     * without the key gives false.
     */
    public static boolean isCapturing(Bundle b) {
        return (b != null && b.containsKey("PLL_isCapturing")) ? b.getBoolean("PLL_isCapturing") : false;
    }
    void handleResultIntent(Intent d) {
        // 카메라 촬영 시에는 captureUris가 미리 채워져 있음
        if (captureUris.size() == 0) {
            // Album picks return either an array of URIs under PSA_Result or, failing that, a
            // single URI as the intent's data. A missing data URI leaves the list empty.
            Parcelable[] uris = d.getParcelableArrayExtra("PSA_Result");
            if (uris == null) {
                Uri uri = d.getData();
                if (uri != null)
                    captureUris.add(uri.toString());
            }
            else {
                for (Parcelable p : uris) {
                    captureUris.add(((Uri) p).toString());
                }
            }
        }
        if (listener != null) {
            // Original ids come only from the PSA_ResultOrgId extra, so an intent without it, or
            // no intent at all, gives null.
            listener.onPhotoLoaded(captureUris.toArray(new String[0]), d != null ? d.getStringArrayExtra("PSA_ResultOrgId") : null);
        }
    }
    /**
     * Before Android M, permissions are granted at install time, so this returns true there. From
     * M on, it requests only the first missing permission and returns false, and the caller
     * retries once the permission result arrives.
     */
    boolean checkStoragePermission(BaseActivity activity) {
        boolean rv = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = getMissingPermissions();
            if (permission != null) {
                activity.requestPermission(permission[0], R.string.etc_permission_storage, AppUtils.REQ_REQ_STORAGE_PERMISSION);
                rv = false;
            }
        }
        return rv;
    }
    /**
     * Returns null, not an empty array, when both read and write storage are granted.
     */
    String[] getMissingPermissions() {
        Context context = AppEnvironment.getInstance().getContext();
        ArrayList<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perms.size() == 0 ? null : perms.toArray(new String[0]);
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        boolean rv = false;
        // Only a result carrying the stored request code while a pick is in progress is consumed;
        // false lets the activity handle other results. A cancelled result clears the state
        // without calling the listener.
        if (capturing && requestCode == this.requestCode) {
            capturing = false;
            if (resultCode == Activity.RESULT_OK)
                handleResultIntent(data);
            captureUris = null;
            rv = true;
        }
        return rv;
    }

    public void handleOnCreate(Bundle savedInstanceState, OnPhotoLoadedListener listener) {
        // Restores what handleOnSaveInstanceState wrote, but only when a pick was in progress. The
        // listener is not saved, so the caller must pass it in again here.
        if (savedInstanceState != null && savedInstanceState.containsKey("PLL_isCapturing")) {
            capturing = savedInstanceState.getBoolean("PLL_isCapturing");
            if (capturing) {
                this.listener = listener;
                multiple = savedInstanceState.getBoolean("PLL_isMultiple");
                fromCamera = savedInstanceState.getBoolean("PLL_fromCamera");
                requestCode = savedInstanceState.getInt("PLL_reqCode");
                captureUris = savedInstanceState.getStringArrayList("PLL_captureUris");
                requestCode = savedInstanceState.getInt("PLL_reqCode");
                maxCount = savedInstanceState.getInt("PLL_maxCount");
            }
        }
    }
    public boolean handleOnRequestPermissionsResult(BaseActivity activity,
                                                    int requestCode, String[] permissions, int[] grantResults) {
        boolean res = false;
        // If storage access is still missing after the first permission was granted,
        // checkStoragePermission asks for the next one. With read and write both missing, read is
        // requested first, then write on this second pass.
        if (requestCode == AppUtils.REQ_REQ_STORAGE_PERMISSION && capturing) {
            String[] missingPermissions = getMissingPermissions();
            if (missingPermissions != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    checkStoragePermission(activity);
                else
                    Toast.makeText(activity, activity.getString(R.string.myroom_alert_insufficient_storage), Toast.LENGTH_LONG).show();
            }
            else {
                // With every permission now held, the recorded mode chooses which take method to
                // run again, using the stored listener and maxCount.
                if (fromCamera)
                    takePhotoFromCamera(activity, requestCode, listener);
                else if (multiple)
                    takeMultiplePhotoFromAlbum(activity, requestCode, listener, maxCount);
                else
                    takeSinglePhotoFromAlbum(activity, requestCode, listener);
            }
            res = true;
        }
        return res;
    }

    public void handleOnSaveInstanceState(Bundle outState) {
        // Nothing is saved when no pick is in progress, which is how isCapturing and
        // handleOnCreate tell that nothing needs restoring.
        if (capturing) {
            outState.putBoolean("PLL_isCapturing", capturing);
            outState.putBoolean("PLL_isMultiple", multiple);
            outState.putBoolean("PLL_fromCamera", fromCamera);
            outState.putStringArrayList("PLL_captureUris", captureUris);
            outState.putInt("PLL_reqCode", requestCode);
            outState.putInt("PLL_maxCount", maxCount);
        }
    }

    public void takeMultiplePhotoFromAlbum(BaseActivity activity, final int requestCode, final OnPhotoLoadedListener listener, int maxCount) {

        capturing = true;
        multiple = true;
        fromCamera = false;
        this.requestCode = requestCode;
        this.listener = listener;
        this.maxCount = maxCount;
        if (checkStoragePermission(activity)) {
            captureUris = new ArrayList<>();
            Intent intent = new Intent(activity, PhotoSelectorActivity.class);
            intent.putExtra("maxCount", maxCount);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void takePhotoFromCamera(BaseActivity activity, final int requestCode, final OnPhotoLoadedListener listener) {
        capturing = true;
        this.requestCode = requestCode;
        this.listener = listener;
        this.fromCamera = true;
        this.multiple  = false;
        if (checkStoragePermission(activity)) {
            captureUris = new ArrayList<>();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes directly to this new file. Its URI is recorded in advance, so
            // handleResultIntent ignores the intent's contents.
            String path = AppUtils.getNewExternalPhotoFilename(true);
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(path));
            }
            else {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
            }
            captureUris.add(uri.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", true);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void takeSinglePhotoFromAlbum(BaseActivity activity, final int requestCode, final OnPhotoLoadedListener listener) {

        capturing = true;
        multiple = fromCamera = false;
        this.requestCode = requestCode;
        this.listener = listener;
        if (checkStoragePermission(activity)) {
            captureUris = new ArrayList<>();
            activity.startActivityForResult(new Intent(activity, PhotoSelectorActivity.class), requestCode);
        }
    }

    public interface OnPhotoLoadedListener {
        void onPhotoLoaded(String[] imgPaths, String[] origIds);
    }

}
