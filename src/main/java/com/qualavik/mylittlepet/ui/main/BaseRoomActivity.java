/*
 * Base of the room screens: the room's views (root, background photo, pet container), the pet
 * controls built from the pet infos, and the hooks a room overrides. The subclass sets its layout
 * and calls handleOnCreate, which finds the views, shows the background and builds the pets.
 * The end of a user data load is handed on to onRoomRefreshed.
 */
package com.qualavik.mylittlepet.ui.main;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.UICommandListener;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseRoomActivity extends BaseActivity implements EventDispatcher.EventObserver, UICommandListener,
        ObjControlBase.ObjControlEventListener, ObjControlBase.ResourceReadyListener {
    protected View rootView;
    protected ViewGroup petContainer;
    protected ImageView roomBackgroundView;
    protected ArrayList<PetControl> petControls = new ArrayList<>();
    protected UserPetInfo[] petInfos;
    protected boolean roomReady;
    protected Bitmap roomBitmap;

    protected boolean usesCustomTitle() { return false; }
    protected String getRoomName() { return null; }
    protected boolean hasPetShadow() { return false; }
    protected float getPetScale() { return 1.0f; }
    protected boolean isPopupEnabled() { return false; }
    protected boolean shouldLoadBackground() { return false; }

    /**
     * Called after the subclass has set its layout.
     */
    protected void handleOnCreate(Bundle savedInstanceState) {
        rootView = findViewById(R.id.layer_room);
        petContainer = findViewById(R.id.layer_pets);
        roomBackgroundView = findViewById(R.id.iv_room_bg);

        initViews();

        if (shouldLoadBackground()) {
            loadRoomBitmap(roomBitmap);
        }
        roomReady = true;
        reloadPets();

        // pet UI commands (ObjControl.executeUICommand)
        EventDispatcher.getInstance().registerObserver(AppUtils.EVTID_PET_UI_COMMAND, this);
    }

    protected void initViews() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (roomReady) {
            onRoomStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().unregisterObserver(AppUtils.EVTID_PET_UI_COMMAND, this);
    }

    // 사용자 데이터 로드가 끝나면 방을 갱신한다
    @Override
    protected void onDataLoadFinished(boolean success) {
        onRoomRefreshed(success);
    }

    // the refreshed pet infos go to the room's pets (their names, rename chances, feed times)
    protected void onRoomRefreshed(boolean success) {
        if (success && roomReady)
            reloadPets();
    }

    protected void onRoomStart() {
    }

    protected void reloadPets() {
        petInfos = ProfileManager.getPets().getMyPetInfos();
        createPetControls(petInfos);
    }

    protected void createPetControls(UserPetInfo[] infos) {
        petContainer.removeAllViews();
        petControls.clear();
        if (infos == null)
            return;

        for (UserPetInfo info : infos) {
            PetControl control = new PetControl(this, false);
            control.setUserPetInfo(info);
            control.setIsRoomControl(true);
            control.setObjControlEvent(this);
            control.setObjResourceEvent(this);
            control.setViewScale(getPetScale());
            control.setInitialCenter(true);
            petContainer.addView(control);
            petControls.add(control);
            control.setResInfo("pet", info.getPetId());
        }
    }

    protected PetControl getPetControl() {
        return petControls.isEmpty() ? null : petControls.get(0);
    }

    protected void loadRoomBitmap(Bitmap bm) {
        roomBackgroundView.setImageBitmap(bm);
    }

    protected void refreshRoomStatus() {
    }

    protected void toggleMode() {
    }

    /**
     * Pet UI commands of the room's own pets; PetService handles those of the home screen pets.
     */
    protected void handleUiEvent(HashMap<String, Object> params) {
        ObjControl control = (ObjControl)params.get("srcObj");
        if (control == null || control.isDesktopMode()) return;

        if ("addHeart".equals(params.get("uiCmd"))) {
            ((PetControl)control).addHeart((String)params.get("type"));
        }
    }

    @Override
    public void onEventDispatched(int eventId, Object param) {
    }

    @Override
    public void onUICommand(int cmd, Object param, int param1, int param2) {
    }

    @Override
    public void onObjStartDragging(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjEndDragging(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjStartPetting(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjEndPetting(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjSingleTapped(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjDoubleTapped(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjMoved(ObjControlBase obj, Point point) {
    }
    @Override
    public void onObjNeedLimitPosition(ObjControlBase obj, ObjControlBase.LimitMode mode, ObjAction.PositionMode basePos, Point point, int bgWidth, int bgHeight) {
    }
    @Override
    public void onObjHungryEvent(ObjControlBase obj, String eventName, String eventType) {
    }
    @Override
    public void onObjResourceReady(ObjControlBase obj) {
    }
}
