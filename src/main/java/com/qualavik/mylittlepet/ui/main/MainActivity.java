/*
 * Gates the main room UI behind a chain of startup checks and offers static helpers that launch
 * this activity. Each onResume calls continueStartup, which checks overlay permission, storage
 * permission, the device id and the raw data, in that order. A check that must wait returns false,
 * and its completion path (a dialog, a permission result, a delayed retry or a server reply) leads
 * back into the chain. Once an account exists and its login data is loaded, loginReady is set, the
 * deferred creation work runs with the saved state, and room observers are registered on each
 * resume and dropped on each pause.
 */
package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import device.DeviceIds;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.ServerRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.JsonUtils;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.RawDataManager;
import com.qualavik.mylittlepet.core.UICommandListener;
import com.qualavik.mylittlepet.notification.PushNotifier;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.photo.PhotoManager;

import org.json.JSONObject;

public class MainActivity extends MyRoomActivity implements UICommandListener {
    /**
     * Static flag set true at the end of onResume and false in onPause, readable without a
     * reference to the activity.
     */
    public static boolean mainActivityIsResumed = false;

    /**
     * Copies every push extra into the new intent as a string via toString and tags it with
     * notiType GCM. NEW_TASK with CLEAR_TASK makes this activity the root of a fresh task.
     */
    public static Intent getIntentFromNoti(Context context, Intent data) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(data != null) {
            Bundle bundle = data.getExtras();
            for (String key : bundle.keySet()) {
                String value = bundle.get(key) != null ? bundle.get(key).toString() : null;
                if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "Push Noti Data - " + key + " : " + value);
                intent.putExtra(key, value);
            }
            intent.putExtra("notiType", "GCM");
        }
        return intent;
    }

    public static Intent getMainMenuIntent(Context context, String menu) {
        Intent intent = new Intent(context, MainActivity.class);
        if(menu != null) {
            intent.putExtra("menu", menu);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Unlike the intent builders above, this adds no task flags and hands the intent to
     * AppEnvironment to start. A null context falls back to the application-level context.
     */
    public static void startMainMenu(Context context, String menu) {
        if(context == null) context = AppEnvironment.getInstance().getContext();
        Intent intent = new Intent(context, MainActivity.class);
        if(menu != null) {
            intent.putExtra("menu", menu);
        }
        AppEnvironment.getInstance().startMainActivity(intent);
    }

    public static void startPetDetail(Context context, String petId) {
        if(context == null) context = AppEnvironment.getInstance().getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("menu", "petDetail");
        intent.putExtra("petId", petId);
        AppEnvironment.getInstance().startMainActivity(intent);
    }

    boolean checkRawData() {
        if(AppLogger.canLog) AppLogger.writeLog("checkRawData");
        int curVer = RawDataManager.getInstance().getDataVersion();
        // Fetches raw data when the launching intent carries needUpdate "1" or no data version is
        // stored yet. The reply is preset from the JSON built below, whose version is one above
        // the current one; for example, curVer 0 gives "1.1". Returning false halts startup until
        // onRawDataResult resumes it.
        if("1".equals(getIntent().getStringExtra("needUpdate")) || curVer <= 0) {
            DialogHelper.showProgress(this);
            ++curVer;
            String version = "{\"errorCode\" : 0,\"errorMsg\" : \"OK\", \"version\" : \"1." + curVer + "\", \"body\" : {}}";
            JSONObject dummyRes = JsonUtils.parseJSONString(version);
            ServerRequest req = new ServerRequest(this, com.qualavik.mylittlepet.core.AppUtils.getAPIUrl("VirtualRawData"));
            req.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // The reply may arrive after the activity is destroyed, so it touches the UI
                    // only while the activity is alive.
                    if(!destroyed) {
                        DialogHelper.hideProgress(MainActivity.this);
                        onRawDataResult((ServerRequest) command);
                    }
                }
            });
            req.setTestResultData(dummyRes);
            req.execute();
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Hands off to the registration screen and closes this activity, which ends the startup chain
     * here.
     */
    void showRegisterPopup() {
        registerPending = true;
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "showRegisterPopup");
        startActivity(new Intent(this, StartPetActivity.class));
        finish();
    }

    /**
     * Set once, when the main UI first activates. Before that, room refresh results drive startup
     * instead of the normal room handling.
     */
    boolean loginReady;
    boolean registerPending;

    /**
     * Before loginReady, the refresh comes from loadUserData during startup. A failure offers
     * retry, which reloads, or exit; a success re-enters continueStartup, which checks
     * isLoginDataReady again.
     */
    @Override
    protected void onRoomRefreshed(boolean success) {
        if(loginReady) {
            super.onRoomRefreshed(success);
        }
        else {
            if(!success) {
                DialogHelper.showAlertConfirm(this, true, lastErrorResult.getErrorMsg(),
                        getString(R.string.common_button_retry),
                        getString(R.string.common_button_exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which){
                                loadUserData(true);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which){
                                finish();
                            }
                        });
            }
            else {
                continueStartup();
            }
        }
    }

    void onRawDataResult(ServerRequest req) {
        DialogHelper.hideProgress(this);
        // A true result from handleError means the base class already dealt with the failure, so
        // nothing more is shown here. Retry reruns the whole chain, including checkRawData.
        if(!handleError(req)) {
            if (req.getErrorCode() != 0) {
                DialogHelper.showAlertConfirm(this, true, req.getErrorMsg(),
                        R.string.common_button_retry,
                        R.string.common_button_exit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                continueStartup();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            } else {
                getIntent().removeExtra("needUpdate");
                continueStartup();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Return from the overlay settings screen opened in checkOverlayPermission; if the
            // permission is still missing, the activity closes.
            case 15:
                if(!AppUtils.checkCanDrawOverlays(this)) {
                    finish();
                }
                else {
                    registerPending = false;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Creation state held back until the main UI activates in continueStartup, then cleared so
     * handleOnCreate receives it only once.
     */
    Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        if(AppLogger.canLog) {
            AppLogger.writeLog(String.format("MainActivity Flags : %x", getIntent().getFlags()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainActivityIsResumed = false;
        if(loginReady) {
            unregisterRoomObservers();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // Request from checkStoragePermission. A grant syncs the photo database before the
            // base handling; denial, an empty result or an exception closes the activity.
            case 33:
                try {
                    if (grantResults != null && grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PhotoManager.getInstance().synchronizePhotoDB();
                    } else {
                        // non-granted..
                        finish();
                        return;
                    }
                }
                catch(Exception ex) {
                    finish();
                    return;
                }
                // granted: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    boolean permissionSkipped;
    boolean overlayAlertShowing;

    /**
     * The badge reset and pet hiding run on every resume, even while startup is still waiting on a
     * check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PushNotifier.setBadgeCount(0);
        continueStartup();

        mainActivityIsResumed = true;
        PetService.hideAllPets(true);
        PushNotifier.scheduleAppNoti(this, true);
    }

    /**
     * Order matters: each check returns false once it has started a wait, and the remaining checks
     * are skipped until a later call. After loginReady, a call only re-registers room observers,
     * matching the unregister in onPause.
     */
    void continueStartup() {
        if(!checkOverlayPermission()) return;
        if(!checkStoragePermission()) return;
        if(!ensureUdid()) return;
        if(!checkRawData()) return;

        if(loginReady) {
            registerRoomObservers();
        }
        else if(!ProfileManager.getInstance().hasAccount()) {
            showRegisterPopup();
        } else if(!ProfileManager.getInstance().isLoginDataReady()) {
            loadUserData(true);
        } else {
            // main UI activation
            loginReady = true;
            handleOnCreate(savedState);
            savedState = null;
            registerRoomObservers();
        }
    }

    boolean checkOverlayPermission() {
        // While the alert is open or permissionSkipped is set, the chain stops here without
        // polling again.
        if(overlayAlertShowing || permissionSkipped) return false;

        if(!AppUtils.checkCanDrawOverlays(this)) {
            // the permission may be reported late, so poll it for a while
            long begin = SystemClock.elapsedRealtime();
            // Blocks for up to 3000 ms, checking every 50 ms, which is about 60 checks before the
            // alert is shown.
            while (SystemClock.elapsedRealtime() < begin + 3000) {
                if (AppUtils.checkCanDrawOverlays(this)) {
                    break;
                }
                SystemClock.sleep(50);
            }
            if(!AppUtils.checkCanDrawOverlays(this)) {
                // no permission : show alert dialog for Overlay permission
                overlayAlertShowing = true;
                // OK opens the system overlay settings for this package with request code 15,
                // which onActivityResult handles; any failure starting that screen is ignored.
                DialogHelper.showAlertOK(this, true,
                        getString(R.string.etc_alert_permission_window),
                        getString(R.string.common_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overlayAlertShowing = false;
                                try {
                                    if (!AppUtils.checkCanDrawOverlays(MainActivity.this)) {
                                        registerPending = true;
                                    }
                                    startActivityForResult(new Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName())), 15);
                                }
                                catch(Throwable ex){}
                            }
                        });
                return false;
            }
        }

        return true;
    }

    boolean checkStoragePermission() {
        // Runtime permission requests exist only from Android 6.0 (API 23), so older versions
        // always pass. The answer arrives in onRequestPermissionsResult with code 33.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
            if(checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{perm}, 33);
                return false;
            }
        }
        return true;
    }

    boolean ensureUdid() {
        String udid = DeviceIds.getOpenUDID();
        if(AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "checkUdid : " + udid);
        // Retries through a DelayedCommand and shows progress until a non-null id comes back, then
        // resumes the startup chain.
        if(udid == null) { // wait briefly and check again
            DialogHelper.showProgress(this);
            DelayedCommand cmd = new DelayedCommand(10);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    if(!destroyed) {
                        DialogHelper.hideProgress(MainActivity.this);
                        if(ensureUdid()) continueStartup();
                    }
                }
            });
            cmd.execute();
            return false;
        }
        return true;
    }
}
