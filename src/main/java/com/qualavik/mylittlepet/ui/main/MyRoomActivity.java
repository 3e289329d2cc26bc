/*
 * Runs the main room screen: a background photo with a date and place overlay sits behind the
 * user's pets, and setUiMode moves the screen between a pet menu, a voice panel, a photo-only view
 * and a save-photo view by running the old mode's exit step and then the new mode's enter step. A
 * photo comes from the launch intent, a random pick or the album picker; loadPhotoBitmap sets
 * currentPhoto, which updateLocationText and updateDateOverlay then read, so it has to run before
 * them. Capturing hides the pets, copies the capture region and passes it through FaceDecorator;
 * the result is kept in photoBitmap, and the save-photo view saves or shares it. Feeding and
 * renaming are server requests whose callbacks check destroyed before touching views, while
 * pendingRequests keeps the feed button disabled during a feed. An hourly DelayedCommand and
 * EventDispatcher observers drive pet scenarios, the mic animation and profile refreshes.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.ServerRequest;

import app.util.AppLogger;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.JsonUtils;
import app.util.PrefsStore;
import app.util.StringUtil;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.facedeco.FaceDecorator;
import com.qualavik.mylittlepet.facedeco.ReverseGeocodeCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.NotiPopupManager;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.core.SoundManager;
import com.qualavik.mylittlepet.core.SpeechController;
import com.qualavik.mylittlepet.audio.SpeechEngine;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjSpeechControl;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.popup.NoticePopupDialog;
import com.qualavik.mylittlepet.ui.popup.VoiceCommandPopup;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.photo.BGPhotoItem;
import com.qualavik.mylittlepet.ui.photo.PhotoManager;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.photo.SinglePhotoQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRoomActivity extends BaseRoomActivity implements PhotoPicker.OnPhotoLoadedListener {
    /**
     * Each style's ordinal is built into drawable names such as "number_<ordinal>_<digit>", so
     * reordering these values changes which images load. pickRandomDateStyle never picks None at
     * index 0.
     */
    public enum DateStyle {None, Yellow, Rainbow, Blink, TextMonth, Split, Cloud, Pet }

    /**
     * Init is only the starting value. setUiMode has no exit or enter case for it, and initViews
     * moves the screen out of it to PetMenu.
     */
    enum UiMode {Init, PetMenu, Voice, SavePhoto, PhotoOnly}

    /**
     * Changed only inside setUiMode, after the old mode's exit step has run, so exit helpers still
     * see the old value.
     */
    UiMode uiMode = UiMode.Init;
    protected View petMenuLayer, voicePanel, savePhotoLayer;

    /**
     * When true, a saved photo is a capture of the whole save layer with its date and place panel;
     * when false, the bare photoBitmap is saved. Only toggleDateDisplay flips it.
     */
    boolean showDate = true;
    /**
     * Set by recapturePhoto and cleared by onBackPressed and by the capture listener that
     * setUiMode binds. While set, onClickCamera waits 500 ms, FaceDecorator receives the flag, and
     * the location and date overlays outside SavePhoto follow showDate.
     */
    boolean recapturing = false;
    /**
     * Set by resetRoomViews and UICMD_NEED_RELOAD. It is cleared only inside reloadPets once
     * roomReady is true, so a reload asked for too early is retried later.
     */
    protected boolean needsReload;
    /**
     * Set by loadPhotoBitmap before decoding, so it points at the newest photo even when its
     * bitmap failed to load.
     */
    BGPhotoItem currentPhoto;
    /**
     * Feeding requests still in flight. isFeeding looks for data "feeding", and onFeedResult
     * removes each request whatever its outcome.
     */
    ArrayList<Command> pendingRequests = new ArrayList<>();
    /**
     * Copy of the old scene shown during the fade in showScreenshotFlash; the fade-end listener
     * recycles it.
     */
    Bitmap screenshotBitmap = null;
    ImageView screenshotView = null;
    /**
     * Makes the run-count bump and the notice popup happen at most once for each activity
     * instance.
     */
    boolean notiPopupChecked;
    /**
     * The root background turns black only once, on the first pet resource that becomes ready.
     */
    boolean backgroundSet;

    View bottomMenuLayer, timeLocationPanel, cameraPanel;
    View voiceButton, feedButton;
    TextView petNameText, heartCountText, cookieCountText, locationText;
    View petNameLayer, anotherPetsButton, settingsButton;
    ImageView petFaceView;
    FrameLayout timePanelFrame, savePhotoTimePanel;
    View captureButton, albumButton;
    ImageView voiceMicImage;
    TextView recognizedText, savePhotoLocationText;
    View voiceGuideButton, savePhotoLocationPanel;
    /**
     * Path of the last JPEG written by saveRoomPhoto. It is cleared on leaving SavePhoto and on
     * toggling the date, so a later share writes a file that matches what is on screen.
     */
    String savedPhotoPath;
    /**
     * Created for an album pick, or in onCreate when a capture was in progress at state save.
     * Activity results, permission results and state saving go to it first.
     */
    PhotoPicker photoPicker;
    /**
     * Must be set before updateDateOverlay runs with a non-zero date, because a switch on a null
     * enum throws. handleOnCreate sets it before anything draws.
     */
    DateStyle dateStyle;
    /**
     * Decorated capture shown and saved in SavePhoto mode. recycleCapturedBitmap frees it before
     * it is replaced and again in onDestroy.
     */
    Bitmap photoBitmap;
    /**
     * At most one is pending, because scheduleHourTimer cancels the previous timer before creating
     * a new one.
     */
    DelayedCommand hourTimer;
    /**
     * When set, the next registerRoomObservers plays the "camera" scenario once and clears the
     * flag.
     */
    boolean pendingCameraOpen;

    @Override
    protected String getScreenName() {
        return "my_room";
    }

    @Override
    protected boolean usesCustomTitle() {
        return false;
    }
    @Override
    protected String getRoomName() {
        return "myroom";
    }
    @Override
    protected boolean hasPetShadow() {
        return false;
    }
    @Override
    protected float getPetScale() {
        return 1.0f;
    }
    @Override
    protected boolean isPopupEnabled() {
        return false;
    }
    @Override
    protected boolean shouldLoadBackground() {
        return true;
    }
    protected UiMode getDefaultUiMode() { return UiMode.PetMenu; }

    /**
     * Registers the room's event observers; unregisterRoomObservers removes the same nine. The
     * same pass refreshes counts, reloads pets if flagged and restarts the hour timer.
     */
    protected void registerRoomObservers() {
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_RECOGNIZED_TEXT, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SPEECH_START, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SPEECH_STOPPED, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PROFILE_CHANGED, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HEART_ADDED, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PARTIAL_VOICE, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_NEW_NOTIFICATION, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_TOAST_MESSAGE, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HUNGRY_BALLOON_CLICKED, this);
        // uiMode stays Init until initViews calls setUiMode, so this skips the refresh before the
        // name and count views have been looked up.
        if (uiMode != UiMode.Init) {
            refreshPetInfo();
        }
        if (needsReload) {
            reloadPets();
        }
        // Safe to repeat, because scheduleHourTimer first cancels any pending timer.
        scheduleHourTimer();
        if (pendingCameraOpen) {
            pendingCameraOpen = false;
            getPetControl().playNewScenarioByEvent("camera", true, null);
        }
    }
    /**
     * Removes the nine observers added in registerRoomObservers. The five registered in
     * handleOnCreate stay until onDestroy.
     */
    protected void unregisterRoomObservers() {
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_RECOGNIZED_TEXT, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SPEECH_START, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SPEECH_STOPPED, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PROFILE_CHANGED, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HEART_ADDED, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PARTIAL_VOICE, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_NEW_NOTIFICATION, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_TOAST_MESSAGE, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HUNGRY_BALLOON_CLICKED, this);

        // Leaving Voice through setUiMode also stops the speech session, so no recognizer stays
        // open while the observers are gone.
        if (uiMode == UiMode.Voice)
            setUiMode(UiMode.PetMenu, false);
    }

    protected void startPetServiceIfNeeded() {
        if (!PetService.isServiceRunning()) {
            PetService.startService(this, null);
        }
    }

    /**
     * getAlterName 0 means the pet was already renamed and only an alert appears. 2 shows the
     * ten-cookie notice, and any other non-zero value shows the one-chance notice. The pet info is
     * passed as the dialog's extra and comes back in onAlertEditResult.
     */
    void showRenameDialog() {
        if (getPetControl() == null)
            return;

        UserPetInfo petInfo = getPetControl().getUserPetInfo();
        int alterName = petInfo.getAlterName();
        if (alterName == 0) {
            DialogHelper.showAlertOK(this, getString(R.string.myroom_already_renamed));
        } else {
            String infoMsg = String.format(getString(R.string.myroom_alert_input_new_name), petInfo.getName());

            String alterMsg = alterName == 2 ? getString(R.string.myroom_alert_need_10_cookie) :
                    getString(R.string.myroom_alert_one_chance);
            DialogHelper.showAlertEdit(this, infoMsg, alterMsg, "", getString(R.string.myroom_ui_pet_name), new DialogHelper.AlertEditListener() {
                @Override
                public void onAlertEditResult(int reqCode, Object extra, String editText) {
                    // extra is the petInfo passed as the extra argument of showAlertEdit below, so
                    // the rename targets the pet that was current when the dialog opened.
                    renamePet((UserPetInfo)extra, editText);
                }

                @Override
                public void onAlertEditCancelled(int reqCode, Object extra) {}
            }, 0, petInfo, getString(R.string.common_button_modify), getString(R.string.common_button_cancel));
        }
    }

    protected void openAnotherPets() {
        Intent intent = new Intent(this, AnotherPetActivity.class);
        intent.putExtra("petInfo", getPetControl().getUserPetInfo());
        startActivity(intent);
    }

    void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    protected void showPetInfoDialog() {
        VoiceCommandPopup voiceCmd = new VoiceCommandPopup(this);
        voiceCmd.show();
    }

    /**
     * Only the first of the user's pets is shown. The name is dimmed to 0.5 alpha while a rename
     * is still available (getAlterName not 0) and fully opaque once used.
     */
    protected void updateMyPetName() {
        UserPetInfo[] petInfos = ProfileManager.getPets().getMyPetInfos();
        if(petInfos == null || petInfos.length == 0)
            return;

        UserPetInfo petInfo = petInfos[0];
        boolean isNotRenamed = petInfo.getAlterName() != 0;
        petNameText.setText(petInfo.getName());
        petNameText.setAlpha(isNotRenamed ? 0.5f : 1.0f);
    }

    /**
     * Ignored while paused. It drops the pet views and flags a reload, so the pets are rebuilt by
     * reloadPets on the next registerRoomObservers or popup close.
     */
    void resetRoomViews() {
        if (paused)
            return;

        setUiMode(getDefaultUiMode(), false);
        needsReload = true;
        petContainer.removeAllViews();
        petControls.clear();
    }

    /**
     * Snapshots the capture region into iv_screenshot and fades it out over 700 ms. Callers run it
     * just before loadRoomBitmap, so the old scene fades away over the new background.
     */
    void showScreenshotFlash() {
        screenshotView = findViewById(R.id.iv_screenshot);
        View capRegion = findViewById(R.id.layer_capture_region);

        capRegion.setDrawingCacheEnabled(true);
        try {
            screenshotBitmap = capRegion.getDrawingCache();
            screenshotBitmap = Bitmap.createBitmap(screenshotBitmap);
            screenshotView.setImageBitmap(screenshotBitmap);

            // The listener recycles the snapshot only after the fade ends, so the bitmap stays
            // valid while it is on screen.
            ViewUtils.fadeOutView(screenshotView, 700, 0, new ViewUtils.OnViewAnimationEndListener() {
                @Override
                public void onViewAnimationEnd() {
                    screenshotView.clearAnimation();
                    screenshotView.setImageBitmap(null);
                    screenshotBitmap.recycle();
                }
            });
        } catch (Exception e) {
            screenshotView.setImageBitmap(null);
        }
        capRegion.setDrawingCacheEnabled(false);
    }

    /**
     * Enabled only when at least one pet exists and no feeding request is pending; shown at half
     * alpha when disabled. Example: one pet and a pending feed gives disabled at 0.5.
     */
    void updateFeedButtonState() {
        if (feedButton != null) {
            boolean enabled = !petControls.isEmpty() && !isFeeding();
            feedButton.setEnabled(enabled);
            feedButton.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Linear scan of pendingRequests for a request whose data is "feeding", as set by
     * requestFeeding.
     */
    protected boolean isFeeding() {
        boolean res = false;
        for(Command cmd: pendingRequests) {
            if("feeding".equals(cmd.getData())) {
                res = true;
                break;
            }
        }
        return res;
    }

    protected void refreshPetInfo() {
        updateHeartAndCookie();
        updateMyPetName();
    }
    /**
     * A negative cookie count stands for unlimited cookies: the unlimited label shows and the plus
     * icon is removed. A count of zero or more is shown as a comma-grouped number with the plus
     * icon.
     */
    protected void updateHeartAndCookie() {
        if (heartCountText != null) {
            heartCountText.setText(ProfileManager.getProfile().getHeartCountString());
            int cookieCount = ProfileManager.getProfile().getCookieCount();
            if (cookieCount < 0) {
                cookieCountText.setText(getString(R.string.myroom_ui_cookie_unlimited));
                ViewUtils.setTextViewDrawable(this, cookieCountText, 0, false);
            } else {
                cookieCountText.setText(StringUtil.getCommaNumber(cookieCount));
                ViewUtils.setTextViewDrawable(this, cookieCountText, R.drawable.img_myroom_plus, false);
            }
        }
    }

    /**
     * Hides the menu and every pet and clears their decoration views, so captureRoomPhoto copies
     * the capture region without them.
     */
    void hidePets() {
        petMenuLayer.setVisibility(View.INVISIBLE);
        for (PetControl pet : petControls) {
            pet.clearAllDecoViews();
            pet.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Reverses hidePets and re-applies the location text for the current mode.
     */
    void showPets() {
        for (PetControl pet : petControls) {
            pet.setVisibility(View.VISIBLE);
        }
        petMenuLayer.setVisibility(View.VISIBLE);
        updateLocationText();
    }
    /**
     * Copies the capture region's drawing cache with pets hidden and runs FaceDecorator on the
     * copy in the background. On completion it hides the progress shown by onClickCamera, frees
     * the old photoBitmap, stores the result and enters SavePhoto. If the cache is null, the pets
     * are shown again and no capture happens.
     */
    void captureRoomPhoto() {
        hidePets();

        View capRegion = findViewById(R.id.layer_capture_region);

        capRegion.setDrawingCacheEnabled(true);
        Bitmap bm = capRegion.getDrawingCache();
        if (bm != null) {
            DialogHelper.showProgress(this);
            // A mutable ARGB_8888 copy is needed because the drawing cache is disabled at the end
            // of this method, before the decorator finishes.
            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
            FaceDecorator decorator = new FaceDecorator(bm, recapturing);
            decorator.setData(bm);
            decorator.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    FaceDecorator deco = (FaceDecorator)cmd;
                    // After destroy no view is touched, and the decorated bitmap is recycled so it
                    // is not left unreleased.
                    if (!destroyed) {
                        DialogHelper.hideProgress(MyRoomActivity.this);
                        recycleCapturedBitmap();
                        photoBitmap = deco.getBitmap();
                        setUiMode(UiMode.SavePhoto, false);
                    } else {
                        deco.getBitmap().recycle();
                    }
                }
            });
            decorator.execute();
        } else {
            // Balances the showProgress in onClickCamera when there is nothing to capture.
            DialogHelper.hideProgress(this);
            showPets();
        }
        capRegion.setDrawingCacheEnabled(false);
    }

    void recycleCapturedBitmap() {
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it runs the old mode's exit step, stops
     * speech if leaving Voice, stores the mode, runs the new enter step, then redraws the overlays
     * and rebinds two listeners.
     */
    protected void setUiMode(final UiMode mode, boolean animate) {
        if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "SetUIMode : " + mode.toString());
        if (uiMode == mode) return;

        // 마이크 권한 체크
        if (mode == UiMode.Voice && Build.VERSION.SDK_INT >= 23 && (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)) {
            requestPermission("android.permission.RECORD_AUDIO", R.string.etc_permission_audio, AppUtils.REQ_REQ_RECORD_PERMISSION);
            return;
        }

        // Init has no case, so leaving the starting mode has nothing to undo.
        switch (uiMode) {
            case SavePhoto:
                exitSavePhoto(animate);
                break;
            case Voice:
                exitVoice(animate);
                break;
            case PetMenu:
                exitPetMenu(animate);
                break;
            case PhotoOnly:
                exitPhotoOnly(animate);
                break;
        }

        // Still reads the old mode here, because uiMode is assigned only on the next line.
        if (uiMode == UiMode.Voice) {
            SpeechController.getInstance().stopSession(getPetControl(), false);
        }
        this.uiMode = mode;


        switch (mode) {
            case SavePhoto:
                enterSavePhoto(animate);
                break;
            case Voice:
                enterVoice(animate);
                // The recognizer session starts only after the voice panel is visible.
                SpeechController.getInstance().startSession(this, getPetControl(), SpeechEngine.SpeechType.Recognizer, true);
                AppEnvironment.getInstance().trackScreenView("speech");
                break;
            case PetMenu:
                enterPetMenu(animate);
                break;
            case PhotoOnly:
                enterPhotoOnly(animate);
                break;
        }

        updateLocationText();
        updateDateOverlay();

        // Runs after every enter step. The capture listener bound here replaces the one from
        // enterPetMenu and also clears recapturing, so any later capture click starts a fresh
        // capture.
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapLocation();
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recapturing = false;
                onClickCamera();
            }
        });

    }
    /**
     * PhotoOnly has no own views. Since exitPetMenu hides the menu layer, this mode leaves just
     * the background and the pets.
     */
    void enterPhotoOnly(boolean animate) {
    }
    void exitPhotoOnly(boolean animate) {
    }

    /**
     * Shows the menu layer and, when animating, moves its three panels with the same offsets
     * exitPetMenu uses. It also binds every menu button. onRoomStart calls it directly when the
     * mode is already PetMenu.
     */
    protected void enterPetMenu(boolean animate) {
        petMenuLayer.setVisibility(View.VISIBLE);
        if (animate) {
            ViewUtils.moveAndHideView(true, bottomMenuLayer, 0, 0.5f);
            ViewUtils.moveAndHideView(true, timeLocationPanel, 0, -0.5f);
            ViewUtils.moveAndHideView(true, cameraPanel, 0.5f, 0);
        }

        updateLocationText();
        updateDateOverlay();

        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapLocation();
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCamera();
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotoFromAlbum();
            }
        });
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUiMode(UiMode.Voice, true);
            }
        });
        petNameLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        cookieCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cookie count opens the charge screen only for a count of zero or
                // more; unlimited (negative) counts do nothing.
                if (ProfileManager.getProfile().getCookieCount() >= 0) {
                    openCharge(null);
                }
            }
        });
        feedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means a paid feed: feedPet then checks the cookie count.
                feedPet(false);
            }
        });
        anotherPetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAnotherPets();
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }
    /**
     * When animating, the layer is hidden only in the bottom menu's animation-end callback, so it
     * stays visible while the panels slide out.
     */
    protected void exitPetMenu(boolean animate) {
        if (animate) {
            ViewUtils.moveAndHideView(false, timeLocationPanel, 0, -0.5f);
            ViewUtils.moveAndHideView(false, cameraPanel, 0.5f, 0);
            ViewUtils.moveAndHideView(false, bottomMenuLayer, 0, 0.5f, new ViewUtils.OnViewAnimationEndListener() {
                @Override
                public void onViewAnimationEnd() {
                    timeLocationPanel.clearAnimation();
                    bottomMenuLayer.clearAnimation();
                    cameraPanel.clearAnimation();
                    petMenuLayer.setVisibility(View.GONE);
                }
            });
        } else {
            petMenuLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the captured photo and its buttons, then redraws the overlays against the save layer's
     * own views, because uiMode is already SavePhoto.
     */
    protected void enterSavePhoto(boolean animate) {
        savePhotoLayer.setVisibility(View.VISIBLE);
        showCapturedPhoto();
        updateLocationText();
        updateDateOverlay();
    }
    protected void exitSavePhoto(boolean animate) {
        if (animate) {
            ViewUtils.moveAndHideView(false, savePhotoLayer, 0.5f, 0, new ViewUtils.OnViewAnimationEndListener() {
                @Override
                public void onViewAnimationEnd() {
                    savePhotoLayer.clearAnimation();
                    savePhotoLayer.setVisibility(View.GONE);
                }
            });
        } else {
            savePhotoLayer.setVisibility(View.GONE);
        }
        // Clears the saved path so the next SavePhoto visit writes a new file before sharing.
        savedPhotoPath = null;
    }

    /**
     * recognizedText stays hidden until the first speech text arrives through showVoiceScenario.
     */
    void enterVoice(boolean animate) {
        voicePanel.setVisibility(View.VISIBLE);
        if (animate) {
            ViewUtils.moveAndHideView(true, voicePanel, 0, 0.5f);
        }
        recognizedText.setVisibility(View.INVISIBLE);

        voiceGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPetInfoDialog();
            }
        });
    }
    void exitVoice(boolean animate) {
        if (animate) {
            ViewUtils.moveAndHideView(false, voicePanel, 0, 0.5f, new ViewUtils.OnViewAnimationEndListener() {
                @Override
                public void onViewAnimationEnd() {
                    voicePanel.clearAnimation();
                    voicePanel.setVisibility(View.GONE);
                }
            });

        } else {
            voicePanel.setVisibility(View.GONE);
        }
    }

    /**
     * The photo picker handles its own results first. Request 34 is the charge screen started by
     * openCharge, and a successful return whose purpose is "feeding" feeds the pets for free.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (photoPicker != null && photoPicker.handleOnActivityResult(requestCode, resultCode, intent))
            return;

        if (requestCode == 34 && resultCode == RESULT_OK && intent != null) {
            if ("feeding".equals(intent.getStringExtra("purpose"))) {
                feedPet(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * An open popup is dismissed first. Voice returns to the menu. SavePhoto clears recapturing,
     * shows the pets, returns to the menu and switches the date back on if it was turned off. Any
     * other mode falls back to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (tryDismissPopupView())
            return;

        if (uiMode == UiMode.Voice) {
            setUiMode(UiMode.PetMenu, true);
        } else if (uiMode == UiMode.SavePhoto) {
            this.recapturing = false;
            showPets();
            setUiMode(UiMode.PetMenu, true);
            // toggleDateDisplay flips the flag, so calling it only when false leaves showDate true
            // for the next capture.
            if (!showDate) {
                toggleDateDisplay();
            }
        }
        else
            super.onBackPressed();
    }

    /**
     * Shows the progress dialog that captureRoomPhoto later hides. A recapture waits 500 ms
     * through a DelayedCommand before capturing, a first capture runs at once.
     */
    public void onClickCamera() {
        DialogHelper.showProgress(this);
        if (!recapturing) {
            captureRoomPhoto();
        } else {
            DelayedCommand delayCmd = new DelayedCommand(500L);
            delayCmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    captureRoomPhoto();
                }
            });
            delayCmd.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a picker capture was running when the state was saved, a new picker is built from
        // that state so the coming activity result still reaches it.
        if (PhotoPicker.isCapturing(savedInstanceState)) {
            photoPicker = new PhotoPicker();
            photoPicker.handleOnCreate(savedInstanceState, this);
        }
    }

    /**
     * Unregisters the five observers registered in handleOnCreate, stops the hour timer so it
     * cannot fire into a dead activity, and frees the captured bitmap.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_SCREEN_OFF, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_NEW_ROOM, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_LAST_SPEECH_SESSION, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_EVSTART_SPEECH, this);
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_HUNGRY_MODE, this);

        cancelHourTimer();

        recycleCapturedBitmap();
    }

    /**
     * Each event's param has its own type: a PetControl, a String, a list of partial voice
     * results, a Boolean hungry flag, an ObjSpeechControl or a HashMap. Each case casts param to
     * the type it expects.
     */
    @Override
    public void onEventDispatched(int eventId, Object param) {
        switch(eventId) {
        case AppUtils.EVTID_HUNGRY_BALLOON_CLICKED:
            // Balloons from pets in desktop mode are ignored here.
            if (!((PetControl)param).isDesktopMode())
                feedPet(false);
            break;
        case AppUtils.EVTID_SPEECH_START:
            if (recognizedText != null) {
                recognizedText.clearAnimation();
                recognizedText.setVisibility(View.INVISIBLE);
            }
            setMicAnimation(true, false);
            break;
        case AppUtils.EVTID_SPEECH_STOPPED:
            setMicAnimation(false, false);
            break;
        case AppUtils.EVTID_RECOGNIZED_TEXT:
            showVoiceScenario((String)param);
            break;
        case AppUtils.EVTID_PROFILE_CHANGED:
            refreshPetInfo();
            break;
        case AppUtils.EVTID_PARTIAL_VOICE:
            setMicAnimation(true, true);
            ArrayList<String> arr = (ArrayList<String>)param;
            // Only the first partial candidate is shown; a list with no items would throw on
            // get(0).
            showVoiceScenario(arr.get(0));
            break;
        case AppUtils.EVTID_HEART_ADDED:
            refreshPetInfo();
            break;
        case AppUtils.EVTID_HUNGRY_MODE:
            // The voice button is hidden while hungry mode is on and shown again when it ends.
            voiceButton.setVisibility(((Boolean)param) ? View.INVISIBLE : View.VISIBLE);
            break;
        case AppUtils.EVTID_TOAST_MESSAGE:
            showToast((String)param);
            break;
        case AppUtils.EVTID_LAST_SPEECH_SESSION:
            setUiMode(UiMode.PetMenu, true);
            break;
        case AppUtils.EVTID_SCREEN_OFF:
            resetRoomViews();
            break;
        case AppUtils.EVTID_EVSTART_SPEECH:
            scheduleVoiceStart((ObjSpeechControl)param);
            break;
        case AppUtils.EVTID_PET_UI_COMMAND:
            handleUiEvent((HashMap)param);
            break;
        }
    }

    /**
     * animated=true loads an animation drawable and starts it; found selects the variant used for
     * partial results. animated=false shows the first static frame.
     */
    protected void setMicAnimation(boolean animated, boolean found) {
        if (animated) {
            voiceMicImage.setImageResource(found ? R.drawable.mic_found_anim2 : R.drawable.mic_anim2);
            AnimationDrawable drawable = (AnimationDrawable)voiceMicImage.getDrawable();
            if (drawable != null && animated) {
                drawable.start();
            }
        } else {
            voiceMicImage.setImageResource(R.drawable.img_mic_anim2_1);
        }
    }

    /**
     * Closing a popup runs a reload flagged earlier, while UICMD_NEED_RELOAD only sets the flag.
     */
    @Override
    public void onUICommand(int cmd, Object param, int param1, int param2) {
        switch (cmd) {
        case AppUtils.UICMD_CLOSE_POPUP:
            if (needsReload) {
                reloadPets();
            }
            break;
        case AppUtils.UICMD_NEED_RELOAD:
            needsReload = true;
            break;
        }
    }

    /**
     * Does nothing until roomReady; needsReload then stays true and a later call retries.
     */
    @Override
    protected void reloadPets() {
        if (roomReady) {
            needsReload = false;
            if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "reloadRoomControls");
            petInfos = ProfileManager.getPets().getMyPetInfos();
            createPetControls(petInfos);
        }
    }

    /**
     * Double taps on a pet switch between PetMenu and PhotoOnly; from Voice or SavePhoto they go
     * back to PetMenu.
     */
    @Override
    public void onObjDoubleTapped(ObjControlBase obj, Point point) {
        if (obj instanceof PetControl) {
            if (uiMode == UiMode.PetMenu) {
                setUiMode(UiMode.PhotoOnly, true);
            } else {
                setUiMode(UiMode.PetMenu, true);
            }
        }
    }
    /**
     * Same toggle as a double tap, so either tap kind flips the menu.
     */
    @Override
    public void onObjSingleTapped(ObjControlBase obj, Point point) {
        if (obj instanceof PetControl) {
            if (uiMode == UiMode.PetMenu) {
                setUiMode(UiMode.PhotoOnly, true);
            } else {
                setUiMode(UiMode.PetMenu, true);
            }
        }
    }
    /**
     * Tap or double-tap events from a hungry pet start a paid feed; other event names are ignored.
     */
    @Override
    public void onObjHungryEvent(ObjControlBase obj, String eventName, String eventType) {
        if (eventName.equals("tap") || eventName.equals("doubleTap")) {
            feedPet(false);
        }
    }
    @Override
    public void onObjStartDragging(ObjControlBase obj, Point point) {
        super.onObjStartDragging(obj, point);
    }
    @Override
    public void onObjEndDragging(ObjControlBase obj, Point point) {
        super.onObjEndDragging(obj, point);
    }
    @Override
    public void onObjResourceReady(ObjControlBase obj) {
        // Double taps are turned on only for resources that define a double-tap scenario.
        obj.setSupportDoubleTap(obj.getObjResource().hasDoubleTapScenario());

        // set background color
        if (!backgroundSet) {
            backgroundSet = true;
            rootView.setBackgroundColor(Color.BLACK);
        }
    }
    /**
     * After the base toggle, PetMenu and PhotoOnly swap, Voice returns to PetMenu, and SavePhoto
     * is left as it is.
     */
    @Override
    protected void toggleMode() {
        super.toggleMode();
        if (uiMode == UiMode.PetMenu) {
            setUiMode(UiMode.PhotoOnly, true);
        } else if (uiMode == UiMode.PhotoOnly) {
            setUiMode(UiMode.PetMenu, true);
        } else if (uiMode == UiMode.Voice) {
            setUiMode(UiMode.PetMenu, true);
        }
    }

    // ================================== For Feeding ===================================

    protected void feedPet(boolean freeFeed) {
        // freeFeed or unlimited (negative) cookies only play the animation. Otherwise at most one
        // cookie per pet is requested: 5 cookies and 2 pets request 2, 1 cookie and 3 pets request
        // 1. Zero cookies opens the charge screen with purpose "feeding".
        int cookieCount = ProfileManager.getProfile().getCookieCount();
        if (freeFeed || cookieCount < 0) {
            playFeedAnimation(0);
        }
        else if (cookieCount > 0) {
            int petCount = petControls.size();
            requestFeeding(cookieCount >= petCount ? petCount : cookieCount);
        } else {
            openCharge("feeding");
        }
    }
    /**
     * The request joins pendingRequests before it runs, so updateFeedButtonState below disables
     * the button. The data "feeding" marks it for isFeeding, and the tag keeps the count for
     * onFeedResult.
     */
    protected void requestFeeding(int cookieCount) {
        ServerRequest req = new ServerRequest(this, AppUtils.getAPIUrl("FeedingPet"));
        pendingRequests.add(req);
        req.addPostBodyVariable("petUid", getPetControl().getUserPetInfo().getObjId());
        req.addPostBodyVariable("cookie", ""+cookieCount);
        req.setData("feeding");
        req.setTag(cookieCount);
        req.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (!destroyed) {
                    onFeedResult((ServerRequest) command);
                }
            }
        });
        req.execute();
        updateFeedButtonState();
    }
    /**
     * The request leaves pendingRequests first, on success or error, so the button re-enables
     * either way. On success the server body replaces the profile data before the counts are
     * redrawn.
     */
    protected void onFeedResult(ServerRequest req) {
        pendingRequests.remove(req);
        if (req.getErrorCode() == 0) {
            int usedCount = req.getTag();
            JSONObject body = req.getBody();
            ProfileManager.getInstance().setLoginData(body, false);

            playFeedAnimation(usedCount);
            refreshPetInfo();
        } else {
            DialogHelper.showAlertOK(this, req.getErrorMsg());
        }
        updateFeedButtonState();
    }
    /**
     * Starts each pet's feed scenario 500 ms after the previous one: with three pets at 0, 500 and
     * 1000 ms. Pets whose id is "-1" get no feed-time update. A non-zero count shows the floating
     * cookie label and is tracked.
     */
    void playFeedAnimation(int cookieCount) {
        long delay = 0;
        for(PetControl pet: petControls) {
            pet.playNewScenarioByEvent("feed", null, true, delay, null);
            if (!pet.getUserPetInfo().getObjId().equals("-1")) {
                ProfileManager.getPets().getMyPetInfos()[0].updateFeedTime(ServerTime.getCurrentServerTime());
                pet.getUserPetInfo().updateFeedTime(ServerTime.getCurrentServerTime());
            }
            delay += 500L;
        }
        if (cookieCount > 0) {
            showMinusCookie(cookieCount);
            AppEnvironment.getInstance().trackCookieEvent("feed", cookieCount);
        }
        AppEnvironment.getInstance().trackScreenView("feed_at_myroom");
        refreshRoomStatus();
    }
    /**
     * Shows "-n" and, over 1000 ms with deceleration, fades it from 1.0 to 0.2 alpha while moving
     * it up 1.5 times its own height. It then hides the label and plays the cookie sound.
     */
    void showMinusCookie(int cookie) {
        TextView tv = (TextView)findViewById(R.id.tv_minus_n);
        tv.setText("-" + cookie);
        tv.setVisibility(View.VISIBLE);

        AnimationSet aniSet = new AnimationSet(true);
        aniSet.setDuration(1000);
        aniSet.setInterpolator(new DecelerateInterpolator());

        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.2f);
        aa.setDuration(1000);
        aniSet.addAnimation(aa);

        aa.setAnimationListener(new ViewUtils.CallbackAnimationListener(tv) {
            @Override
            public void onAnimationEnd(Animation animation) {
                View tv = (View)this.callback;
                tv.clearAnimation();
                tv.setVisibility(View.INVISIBLE);
            }
        });

        TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1.5f);
        ta.setDuration(1000);
        aniSet.addAnimation(ta);
        tv.startAnimation(aniSet);

        SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
    }

    // ================================== For rename ===================================

    void renamePet(UserPetInfo petInfo, String newName) {
        // The new name is kept as request data so onRenameResult can apply it locally when the
        // server sends no pet list.
        DialogHelper.showProgress(this);
        ServerRequest req = new ServerRequest(this, AppUtils.getAPIUrl("SetPetName"));
        req.setData(newName);
        req.addPostBodyVariable("petUid", petInfo.getObjId());
        req.addPostBodyVariable("name", newName);
        req.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The progress dialog is hidden even after destroy; only the result handling is
                // skipped.
                DialogHelper.hideProgress(MyRoomActivity.this);
                if (!destroyed) {
                    onRenameResult((ServerRequest) command);
                }
            }
        });
        req.execute();
    }

    /**
     * When the body has a "pets" array, the whole login data is applied from it. Otherwise the
     * current pet is renamed locally and the pet list saved to file. Both paths then redraw the
     * name and re-bind the current pet.
     */
    void onRenameResult(ServerRequest req) {
        if (req.getErrorCode() == 0) {
            JSONObject body = req.getBody();
            JSONArray pets = JsonUtils.getJsonArray(body, "pets");
            if (pets == null) {
                getPetControl().getUserPetInfo().renamePet((String)req.getData());
                ProfileManager.getPets().saveToFile(this);
            } else {
                ProfileManager.getInstance().setLoginData(body, false);
            }
            refreshPetInfo();

            refreshCurrentPet();
            DialogHelper.showAlertOK(this, getString(R.string.myroom_renamed));
            AppEnvironment.getInstance().trackScreenView("rename");
        } else {
            DialogHelper.showAlertOK(this, req.getErrorMsg());
        }
    }
    /**
     * Looks the current pet up again by id, so the control holds the pet info now kept by
     * ProfileManager and the label shows its updated name.
     */
    void refreshCurrentPet() {
        UserPetInfo currPetInfo = getPetControl().getUserPetInfo();
        String currPetId = currPetInfo.getObjId();

        UserPetInfo petInfo = ProfileManager.getPets().findMyPetInfoFromPetUid(currPetId);
        getPetControl().setUserPetInfo(petInfo);

        petNameText.setText(petInfo.getName());
    }

    /**
     * Request code 34 is the one onActivityResult checks. purpose is null for a plain cookie tap
     * and "feeding" when feeding ran out of cookies.
     */
    void openCharge(String paramString) {
        Intent intent = new Intent(this, MammaChargeActivity.class);
        intent.putExtra("purpose", paramString);
        startActivityForResult(intent, 34);
    }

    @Override
    protected void onRoomRefreshed(boolean backFromOtherActivity) {
        super.onRoomRefreshed(backFromOtherActivity);
        refreshPetInfo();
    }

    @Override
    protected void onRoomStart() {
        super.onRoomStart();

        // When a start photo loads, the old scene fades out, a new date style is picked and the
        // overlays redraw. With no photo the room keeps its current background.
        Bitmap lastPhoto = loadInitialPhoto();
        if (lastPhoto != null) {
            showScreenshotFlash();
            pickRandomDateStyle();
            loadRoomBitmap(lastPhoto);
            updateLocationText();
            updateDateOverlay();
        }

        // If the mode is already PetMenu, setUiMode would return early, so enterPetMenu is called
        // directly to run the entry animation and bind the buttons.
        if (uiMode != UiMode.PetMenu)
            setUiMode(UiMode.PetMenu, true);
        else
            enterPetMenu(true);

    }

    /**
     * An "albumItem" extra is used once and then removed, so later calls fall back to a random
     * photo from PhotoManager. The result is null when no photo exists or decoding fails.
     */
    Bitmap loadInitialPhoto() {
        Bitmap bm = null;
        Intent intent = this.getIntent();
        BGPhotoItem photoItem = intent.getParcelableExtra("albumItem");
        if (photoItem == null)  {
            BGPhotoItem randomPhoto = PhotoManager.getInstance().selectRandomPhoto();
            bm = randomPhoto == null ? null : loadPhotoBitmap(randomPhoto);
        } else {
            getIntent().removeExtra("albumItem");
            bm = loadPhotoBitmap(photoItem);
        }
        return bm;
    }

    /**
     * SavePhoto writes to the save layer's label and hides it when there is no address. A
     * recapture preview shows the menu label only while showDate is true. Otherwise the label
     * shows whenever an address is known.
     */
    void updateLocationText() {
        String location = currentPhoto == null ? null :
                currentPhoto.getAddressFeature();
        if (uiMode == UiMode.SavePhoto) {
            savePhotoLocationText.setText(location);
            savePhotoLocationText.setVisibility(location == null ? View.INVISIBLE : View.VISIBLE);
        } else if (recapturing) {
            locationText.setText(location);
            locationText.setVisibility(showDate ? View.VISIBLE : View.INVISIBLE);
        } else {
            locationText.setText(location);
            locationText.setVisibility(location == null ? View.INVISIBLE : View.VISIBLE);
        }
    }
    /**
     * A taken date of 0 hides the panel, including when there is no photo. Outside SavePhoto
     * during a recapture, showDate false forces 0. Basic styles use a 10 dp top margin, Cloud 15
     * dp, and TextMonth draws the month image instead.
     */
    void updateDateOverlay() {
        long takenDate = currentPhoto == null ? 0 : currentPhoto.getTakenDate();
        FrameLayout timePanel = uiMode == UiMode.SavePhoto ? savePhotoTimePanel : timePanelFrame;
        if (uiMode != UiMode.SavePhoto && recapturing) {
            takenDate = showDate ? takenDate : 0;
        }

        timePanel.setVisibility(takenDate == 0 ? View.INVISIBLE : View.VISIBLE);
        if (takenDate == 0) {
            return;
        }

        Time time = new Time();
        time.set(takenDate);

        // None is never picked by pickRandomDateStyle and has no case here.
        switch (dateStyle) {
            case Pet:
                showBasicDate(time, dateStyle, DisplayUtils.PixelFromDP(10));
                break;
            case Yellow:
            case Rainbow:
            case Split:
            case Blink:
                showBasicDate(time, dateStyle, DisplayUtils.PixelFromDP(10));
                break;
            case TextMonth:
                showMonthDate(time, dateStyle);
                break;
            case Cloud:
                showBasicDate(time, dateStyle, DisplayUtils.PixelFromDP(15));
                break;
        }
    }

    void pickRandomDateStyle() {
        // With eight values this passes 7 to getRandomInt; adding one skips index 0 (None) as long
        // as the random value is never negative.
        dateStyle = DateStyle.values()[AppUtils.getRandomInt(DateStyle.values().length - 1) + 1];
    }

    // fires one second after the next full hour
    void scheduleHourTimer() {
        cancelHourTimer();
        Time time = new Time();
        time.setToNow();
        long now = time.toMillis(true);
        // Truncates to the start of the current hour and then adds one hour. At 14:25:30 that
        // gives 15:00:00, so the delay is 2070 s + 1 s, that is 2,071,000 ms.
        time.set(0, 0, time.hour, time.monthDay, time.month, time.year);
        time.set(time.toMillis(true) + 3600000L);
        long delay = time.toMillis(true) - now + 1000L;
        hourTimer = new DelayedCommand(delay);
        hourTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                onHourChanged();
            }
        });
        hourTimer.execute();
    }

    void cancelHourTimer() {
        if (hourTimer != null) {
            hourTimer.cancel();
            hourTimer = null;
        }
    }

    /**
     * Sends each playing ObjControl in the pet container an "hourChange" event whose parameter is
     * weekday and hour. Wednesday at 15:00 gives "3_15", since Time counts weekDay from 0 for
     * Sunday. It then schedules the next hour.
     */
    void onHourChanged() {
        if (petContainer != null) {
            Time time = new Time();
            time.setToNow();
            String[] params = {time.weekDay + "_" + time.hour};
            int childCount = petContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = petContainer.getChildAt(i);
                if (child instanceof ObjControl) {
                    ObjControl control = (ObjControl) child;
                    // Controls whose playback is stopped are skipped.
                    if (!control.isPlayStopped()) {
                        control.playNewScenarioByEvent("hourChange", params, true, null);
                    }
                }
            }
        }
        scheduleHourTimer();
    }

    /**
     * Runs once per activity: it adds one to the stored run count and, if notices are available,
     * shows them in a dialog. The dismiss callback calls it again, but notiPopupChecked is already
     * true, so that call returns false.
     */
    boolean showNotiPopup() {
        boolean res = false;
        if (!notiPopupChecked) {
            long longVal = PrefsStore.getConfigLong(this, "app.info.run_count", 0);
            longVal++;
            PrefsStore.setConfigLong(this, "app.info.run_count", longVal);

            notiPopupChecked = true;
            NotiPopupData[] availList = NotiPopupManager.getInstance().getAvailNotiPopup();
            if (availList.length != 0) {
                NoticePopupDialog alert = new NoticePopupDialog(this, availList);
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showNotiPopupsIfNeeded();
                    }
                });
                alert.show();
                res = true;
            }
        }
        return res;
    }
    boolean showNotiPopupsIfNeeded() {
        return showNotiPopup();
    }

    @Override
    protected void handleOnCreate(Bundle savedInstanceState) {
        if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "handleOnCreate");
        // The layout, start bitmap and date style are set before the base setup runs; the room
        // observers come after it.
        setContentView(R.layout.activity_new_my_room);

        roomBitmap = loadInitialPhoto();
        pickRandomDateStyle();

        super.handleOnCreate(savedInstanceState);

        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_SCREEN_OFF, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_NEW_ROOM, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_LAST_SPEECH_SESSION, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_EVSTART_SPEECH, this);
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_HUNGRY_MODE, this);

        startPetServiceIfNeeded();
        showNotiPopupsIfNeeded();

    }

    /**
     * Waits 3000 ms and then starts a recognizer session for the control that sent the event.
     */
    void scheduleVoiceStart(final ObjSpeechControl control) {
        DelayedCommand delayCmd = new DelayedCommand(3000L);
        delayCmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                startVoiceRecognition(control);
            }
        });
        delayCmd.execute();
    }

    void startVoiceRecognition(ObjSpeechControl control) {
        SpeechController.getInstance().startSession(this, control, SpeechEngine.SpeechType.Recognizer, false);
    }

    void showVoiceScenario(String scenario) {
        String petName = getPetControl().getUserPetInfo().getName();
        // Replaces both the localized pet-name placeholder and the literal "[PET_NAME]" with the
        // current pet's name before showing the text.
        String newScenario = scenario.replace(getString(R.string.etc_voice_scenario_pet_name), petName).replace("[PET_NAME]", petName);
        recognizedText.setText(newScenario);
        recognizedText.setVisibility(View.VISIBLE);
    }
    void showToast(String msg) {
        TextView toastText = (TextView)findViewById(R.id.tv_toast_message);
        toastText.setText(msg);
        toastText.setVisibility(View.VISIBLE);

        // The message is shown and then faded out and hidden by ViewUtils with the two 1000 ms
        // values.
        ViewUtils.fadeOutAndHideView(toastText, 1000L, 1000L);
    }

    /**
     * Looks up views and hides the three mode layers before setUiMode(PetMenu) shows the menu;
     * that call also moves uiMode out of Init.
     */
    @Override
    protected void initViews() {
        super.initViews();

        if (AppLogger.canLog) AppLogger.writeLog(AppLogger.TAG_LIFECYCLE, "handleOnCreate");

        petMenuLayer = findViewById(R.id.layer_pet_menu);
        petMenuLayer.setVisibility(View.GONE);
        voicePanel = findViewById(R.id.layer_voice_panel);
        voicePanel.setVisibility(View.GONE);
        savePhotoLayer = findViewById(R.id.layer_save_photo);
        savePhotoLayer.setVisibility(View.GONE);

        // petMenuLayer
        {
            voiceButton = petMenuLayer.findViewById(R.id.btn_voice);
            bottomMenuLayer = petMenuLayer.findViewById(R.id.layer_bottom_menu);
            petFaceView = petMenuLayer.findViewById(R.id.iv_pet_face);
            petNameText = petMenuLayer.findViewById(R.id.tv_pet_name);
            petNameLayer = petMenuLayer.findViewById(R.id.layer_pet_name);
            heartCountText = petMenuLayer.findViewById(R.id.tv_heart_count);
            cookieCountText = petMenuLayer.findViewById(R.id.tv_cookie_count);
            feedButton = petMenuLayer.findViewById(R.id.btn_feed);

            anotherPetsButton = petMenuLayer.findViewById(R.id.btn_another_pets);
            settingsButton = petMenuLayer.findViewById(R.id.btn_settings);

            timeLocationPanel = petMenuLayer.findViewById(R.id.time_location_panel);
            locationText = petMenuLayer.findViewById(R.id.tv_location);
            timePanelFrame = petMenuLayer.findViewById(R.id.view_time_panel);
            cameraPanel = petMenuLayer.findViewById(R.id.layer_camera_panel);
            captureButton = petMenuLayer.findViewById(R.id.btn_capture);
            albumButton = petMenuLayer.findViewById(R.id.btn_album);
        }

        // voice
        {
            voiceMicImage = voicePanel.findViewById(R.id.btn_voice_mic);
            recognizedText = voicePanel.findViewById(R.id.tv_recognized_text);
            voiceGuideButton = voicePanel.findViewById(R.id.btn_voice_guide);
        }

        // savePhotoView
        {
            // These ids also exist inside petMenuLayer, so they are looked up within
            // savePhotoLayer to get the save view's own copies.
            savePhotoLocationPanel = savePhotoLayer.findViewById(R.id.time_location_panel);
            savePhotoLocationText = savePhotoLayer.findViewById(R.id.tv_location);
            savePhotoTimePanel = savePhotoLayer.findViewById(R.id.view_time_panel);
        }

        // The cookie label stays hidden until showMinusCookie shows it.
        TextView testButton = findViewById(R.id.tv_minus_n);
        testButton.setVisibility(View.GONE);

        setUiMode(UiMode.PetMenu, false);

        loadUserData(true);
    }

    void openMapLocation() {
        if (currentPhoto != null) {
            // Locale.US keeps a dot as the decimal mark: 37.5 and 127.0 become
            // "geo:37.500000,127.000000".
            Uri mUri = android.net.Uri.parse(String.format(Locale.US, "geo:%f,%f", currentPhoto.getLatitude(), currentPhoto.getLongitude()));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                // The map app is launched only if that package can handle the intent; any
                // exception is printed.
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets currentPhoto before decoding, then decodes the file with BitmapUtils passing 1024. A
     * latitude of 0 counts as no location. A missing address is looked up by reverse geocoding,
     * and a result arriving after currentPhoto has moved to another photo is dropped.
     */
    Bitmap loadPhotoBitmap(final BGPhotoItem photoItem) {
        Bitmap bm;
        this.currentPhoto = photoItem;
        Uri uri = Uri.fromFile(new File(photoItem.getImagePath()));
        bm = BitmapUtils.decodeBitmapFromUri(this, uri, 1024);

        if (bm == null) {
            // A failed decode returns null and skips the address lookup.
            bm = null;
        } else if (currentPhoto.getLatitude() != 0 && currentPhoto.getAddressFeature() == null) {
            ReverseGeocodeCommand getLocCmd = new ReverseGeocodeCommand(currentPhoto.getLatitude(), currentPhoto.getLongitude());
            getLocCmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if (currentPhoto == photoItem) {
                        onLocationResolved((ReverseGeocodeCommand)command);
                    }
                }
            });
            getLocCmd.execute();
        }
        return bm;
    }
    void pickPhotoFromAlbum() {
        photoPicker = new PhotoPicker();
        // Request code 37 is handled by photoPicker through onActivityResult and
        // onRequestPermissionsResult.
        photoPicker.takeSinglePhotoFromAlbum(this, 37, this);
    }

    @Override
    public void onPhotoLoaded(String[] photoPaths, String[] photoIds) {
        // Only the first photo id is used. It is queried for a full BGPhotoItem and then shown
        // through the same steps as onRoomStart.
        if (photoIds != null && photoIds.length != 0) {
            DialogHelper.showProgress(this);
            SinglePhotoQuery query = new SinglePhotoQuery(photoIds[0]);
            query.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if (!destroyed) {
                        DialogHelper.hideProgress(MyRoomActivity.this);
                        BGPhotoItem photo = ((SinglePhotoQuery)command).getResult();
                        Bitmap bm = loadPhotoBitmap(photo);
                        if (bm != null) {
                            showScreenshotFlash();
                            pickRandomDateStyle();
                            loadRoomBitmap(bm);
                            updateLocationText();
                            updateDateOverlay();
                        }
                    }
                }
            });
            query.execute();
        }
    }

    /**
     * Returns to the bare room without animation, marks the capture as a recapture and starts it;
     * onClickCamera waits 500 ms before copying the screen.
     */
    void recapturePhoto() {
        setUiMode(UiMode.PhotoOnly, false);
        this.recapturing = true;
        onClickCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String []permissions, int []grantResults) {
        // Picker permission results are handled first. A granted RECORD_AUDIO retries entering
        // Voice, a denial leaves the mode unchanged, and other codes go to the base class.
        if (photoPicker != null && photoPicker.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults))
            return;

        if (requestCode == AppUtils.REQ_REQ_RECORD_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUiMode(UiMode.Voice, true);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the picker keep its capture state so onCreate can rebuild it after recreation.
        if (photoPicker != null) {
            photoPicker.handleOnSaveInstanceState(outState);
        }

    }

    /**
     * Draws a month image and two day digits into the active mode's panel. March in TextMonth
     * (ordinal 4) loads "number_4_month_3", and day 7 loads digits 0 and 7.
     */
    void showMonthDate(Time time, DateStyle style) {
        FrameLayout timePanel = (uiMode == UiMode.SavePhoto) ? savePhotoTimePanel: timePanelFrame;
        timePanel.removeAllViews();
        Context context = this;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_date_text_month, timePanel, false);
        timePanel.addView(rootView);

        int int_month = time.month + 1;
        ImageView monthImage = rootView.findViewById(R.id.iv_month);
        int resId = getResources().getIdentifier("number_" + style.ordinal() + "_month_" + int_month, "drawable", this.getPackageName());
        monthImage.setImageResource(resId);

        int day = time.monthDay;
        int int_day1 = day / 10;
        ImageView dayImage1 = rootView.findViewById(R.id.iv_number_day_1);
        dayImage1.setImageResource(getDigitDrawableId(style, int_day1));

        ImageView dayImage2 = rootView.findViewById(R.id.iv_number_day_2);
        dayImage2.setImageResource(getDigitDrawableId(style, day - int_day1 * 10));
    }

    /**
     * Draws the date as single-digit images with the given top margin. For 2019-09-25: year10=201,
     * year100=20, so the year digits are 2, 0, 1 and 9; the month digits are 0 and 9; the day
     * digits are 2 and 5.
     */
    void showBasicDate(Time time, DateStyle style, int py) {
        FrameLayout timePanel = (uiMode == UiMode.SavePhoto) ? savePhotoTimePanel: timePanelFrame;
        timePanel.removeAllViews();
        Context context = this;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_date_basic, timePanel, false);
        timePanel.addView(rootView);

        View numberLayer = rootView.findViewById(R.id.layer_numbers);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) numberLayer.getLayoutParams();
        params.setMargins(0, py, 0, 0);
        numberLayer.setLayoutParams(params);
        int year = time.year;
        int year10 = year / 10;
        int year100 = year10 / 10;
        int year1 = year100 / 10;
        int year2 = year100 - year1 * 10;
        int year3 = year10 - year100 * 10;
        int year4 = year - year10 * 10;
        ImageView yearImage1 = rootView.findViewById(R.id.iv_number_year_1);
        yearImage1.setImageResource(getDigitDrawableId(style, year1));

        ImageView yearImage2 = rootView.findViewById(R.id.iv_number_year_2);
        yearImage2.setImageResource(getDigitDrawableId(style, year2));

        ImageView yearImage3 = rootView.findViewById(R.id.iv_number_year_3);
        yearImage3.setImageResource(getDigitDrawableId(style, year3));

        ImageView yearImage4 = rootView.findViewById(R.id.iv_number_year_4);
        yearImage4.setImageResource(getDigitDrawableId(style, year4));

        int month = time.month + 1;
        int month1 = month / 10;
        int month2 = month - month1 * 10;
        ImageView monthImage1 = rootView.findViewById(R.id.iv_number_month_1);
        monthImage1.setImageResource(getDigitDrawableId(style, month1));

        ImageView monthImage2 = rootView.findViewById(R.id.iv_number_month_2);
        monthImage2.setImageResource(getDigitDrawableId(style, month2));

        int day = time.monthDay;
        int day1 = day / 10;
        int day2 = day - day1 * 10;
        ImageView dayImage1 = rootView.findViewById(R.id.iv_number_day_1);
        dayImage1.setImageResource(getDigitDrawableId(style, day1));

        ImageView dayImage2 = rootView.findViewById(R.id.iv_number_day_2);
        dayImage2.setImageResource(getDigitDrawableId(style, day2));

        // getIdentifier returns 0 when no resource matches, so the bottom background is set only
        // for styles that have one.
        int dateBgId = getDigitDrawableId(style, -2);
        if (dateBgId != 0) {
            ((ImageView)rootView.findViewById(R.id.iv_date_bg)).setImageResource(dateBgId);
        }
        int dotId = getDigitDrawableId(style, -1);
        ((ImageView)rootView.findViewById(R.id.iv_dot_1)).setImageResource(dotId);
        ((ImageView)rootView.findViewById(R.id.iv_dot_2)).setImageResource(dotId);
    }

    /**
     * -1 selects the style's dot image, -2 its bottom background, and any other value a digit:
     * Rainbow (ordinal 2) and 7 gives "number_2_7".
     */
    int getDigitDrawableId(DateStyle style, int digit) {
        return digit == -1 ? getResources().getIdentifier("number_" + style.ordinal() + "_dot", "drawable", this.getPackageName()) :
                digit == -2 ? getResources().getIdentifier("number_" + style.ordinal() + "_bottom", "drawable", this.getPackageName()) :
                        getResources().getIdentifier("number_" + style.ordinal() + "_" + digit, "drawable", this.getPackageName());
    }

    /**
     * Only a successful lookup stores the place name; on error the address stays null and the
     * location label stays hidden.
     */
    void onLocationResolved(ReverseGeocodeCommand cmd) {
        if (cmd.getErrorCode() == 0) {
            currentPhoto.setAddressFeature(cmd.getPlaceName());
            updateLocationText();
        }
    }

    /**
     * Puts the decorated capture in the save view and binds recapture, save, share and date-toggle
     * buttons. It re-reads the save layer's panel views each time it runs.
     */
    void showCapturedPhoto() {
        ImageView iv = savePhotoLayer.findViewById(R.id.iv_captured);
        iv.setImageBitmap(photoBitmap);
        iv.setClickable(true);

        savePhotoLayer.findViewById(R.id.btn_re_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recapturePhoto();
            }
        });
        savePhotoLayer.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRoomPhoto(true);
            }
        });
        savePhotoLayer.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });

        savePhotoLayer.findViewById(R.id.btn_show_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDateDisplay();
            }
        });
        savePhotoLocationPanel = savePhotoLayer.findViewById(R.id.time_location_panel);
        savePhotoLocationText = savePhotoLayer.findViewById(R.id.tv_location);
        savePhotoTimePanel = savePhotoLayer.findViewById(R.id.view_time_panel);
    }
    void sharePhoto() {
        // Reuses the file already saved for this capture. Otherwise the photo is saved without an
        // alert, and nothing is shared if saving fails.
        String photoPath = this.savedPhotoPath;
        if (photoPath == null) {
            photoPath = saveRoomPhoto(false);
        }
        if (photoPath != null) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpg");
                // Below API 24 a file URI is shared directly; from 24 on a content URI comes from
                // FileProvider with the authority "<package>.provider".
                if (Build.VERSION.SDK_INT < 24) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(photoPath)));
                } else {
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(photoPath)));

                }
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.common_button_share)));
            } catch(Throwable t) {
            }
        }
    }

    /**
     * Flips showDate, shows or hides the save view's date and place panel and recolours the
     * button. savedPhotoPath is dropped because the last saved file no longer matches the screen.
     */
    void toggleDateDisplay() {
        this.showDate = !this.showDate;
        savePhotoLocationPanel.setVisibility(showDate ? View.VISIBLE : View.GONE);
        TextView btn_show_date = (TextView)savePhotoLayer.findViewById(R.id.btn_show_date);
        btn_show_date.setTextColor(showDate ? 0xFFFFCE55 : 0xFFFFFFFF);
        savedPhotoPath = null;
    }
    /**
     * With showDate, the save layer's root is captured while its bottom button panel is hidden;
     * without it, the bare photoBitmap is used. The JPEG is written at quality 100 and announced
     * to the media scanner. Returns the path, or null if nothing was saved.
     */
    String saveRoomPhoto(boolean showAlert) {
        String path = AppUtils.getNewExternalPhotoFilename(false, ".jpg");

        View rootView = null;
        Bitmap bm;
        if (showDate) {
            savePhotoLayer.findViewById(R.id.layer_bottom_panel).setVisibility(View.GONE);
            rootView = savePhotoLayer.findViewById(R.id.root_view);
            rootView.setDrawingCacheEnabled(true);
            bm = rootView.getDrawingCache();
            // The panel is shown again right after the drawing cache is read, so the buttons are
            // missing only from the captured image.
            savePhotoLayer.findViewById(R.id.layer_bottom_panel).setVisibility(View.VISIBLE);
        } else {
            bm = photoBitmap;
        }
        // A null capture counts as a failed save and returns null without touching savedPhotoPath.
        boolean saved = bm == null ? false : BitmapUtils.saveBitmapToJpg(bm, path, 100);
        if (rootView != null) {
            rootView.setDrawingCacheEnabled(false);
        }

        if (saved) {
            Uri contentUri = Uri.fromFile(new File(path));
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            if (showAlert)
                DialogHelper.showAlertOK(this, getString(R.string.photo_alert_saved));
            savedPhotoPath = path;
            return path;
        } else {
            return null;
        }
    }
}
