/*
 * Builds a one-time guide popup for a single GuideBalloonManager.GuideType. createContentView
 * picks a title and a description for that type and hides any text view left without text. It also
 * calls setCanShowGuide with false for the type as soon as the view is built. Clicks go through
 * onClick: the close button finishes the dialog, and for the Speech guide alone it first sends the
 * btn_start_speech action to the listener. Only the MainMenu guide replaces the close button with
 * a next-step button.
 */
package com.qualavik.mylittlepet.ui.popup;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.GuideBalloonManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.qualavik.mylittlepet.ui.common.PopupMenuDialog;

public class GuidePopup extends PopupMenuDialog {

    enum Step { Start, Step1, Step2 };
    Step step = Step.Start;
    /**
     * Set at construction and read both when the view is built and when close is pressed, so it
     * decides the texts and the close action.
     */
    GuideBalloonManager.GuideType guideType;

    public GuidePopup(Context context, PopupMenuListener listener, GuideBalloonManager.GuideType guideType) {
        super(context, listener);
        this.guideType = guideType;
    }

    @Override
    protected View createContentView() {
        // btn_close is wired here so every guide type can close, except MainMenu, which hides it
        // below.
        contentView = inflateView(R.layout.popup_guide_frame, null);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);

        String title = null, desc = null;
        // A type with no case here leaves title and desc null, and the visibility lines below then
        // hide both text views.
        switch (guideType) {
            case SingleTap:
                title = AppUtils.getResString(R.string.popup_ui_guide_tap);
                desc = AppUtils.getResString(R.string.popup_ui_guide_tap_desc);
                break;
            case DoubleTap:
                title = AppUtils.getResString(R.string.popup_ui_guide_double_tap);
                desc = AppUtils.getResString(R.string.popup_ui_guide_double_tap_desc);
                break;
            case Petting:
                title = AppUtils.getResString(R.string.popup_ui_guide_petting);
                desc = AppUtils.getResString(R.string.popup_ui_guide_petting_desc);
                break;
            case Speech:
                title = AppUtils.getResString(R.string.popup_ui_guide_voice);
                desc = AppUtils.getResString(R.string.popup_ui_guide_voice_desc);
                break;
            case Dragging:
                title = AppUtils.getResString(R.string.popup_ui_guide_drag);
                desc = AppUtils.getResString(R.string.popup_ui_guide_drag_desc);
                break;
            case MainMenu:
                title = AppUtils.getResString(R.string.popup_ui_guide_menu);
                desc = AppUtils.getResString(R.string.popup_ui_guide_menu_desc);
                // Only here is btn_next_step shown and wired, so onClick's btn_next_step branch
                // can be reached only for MainMenu.
                contentView.findViewById(R.id.btn_close).setVisibility(View.GONE);
                contentView.findViewById(R.id.btn_next_step).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.btn_next_step).setOnClickListener(this);
                break;
            case NoPet:
                title = AppUtils.getResString(R.string.popup_ui_guide_no_pet);
                desc = AppUtils.getResString(R.string.popup_ui_guide_no_pet_desc);
                break;
        }

        ViewUtils.setTextView(contentView, R.id.tv_title, title);
        contentView.findViewById(R.id.tv_title).setVisibility(title == null ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.tv_desc).setVisibility(desc == null ? View.GONE : View.VISIBLE);
        ViewUtils.setTextView(contentView, R.id.tv_desc, desc);

        // The flag is cleared while the view is being built, before any tap, so it stays false
        // however the popup is closed later.
        GuideBalloonManager.getInstance().setCanShowGuide(getContext(), guideType, false);
        return contentView;
    }

    void nextStep() {
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_close:
                // With no listener the close button still finishes the popup; only the speech
                // action is skipped.
                if ( listener != null ) {
                    switch (guideType) {
                        case Speech:
                            // For Speech the listener gets btn_start_speech before
                            // finishWithAction, so closing this guide hands off to that action.
                            listener.onPetPoupMenuAction(R.id.btn_start_speech);
                            break;
                    }
                }
                finishWithAction();
                break;
            case R.id.btn_next_step:
                nextStep();
                break;
            default:
                // Other ids fall through to PopupMenuDialog's own click handling.
                super.onClick(view);
        }
    }
}
