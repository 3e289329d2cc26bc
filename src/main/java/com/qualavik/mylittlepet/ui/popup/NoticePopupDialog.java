/*
 * Shows an array of NotiPopupData notices one at a time in a themed dialog, stepping through them
 * with currentIndex. onCreate sets the layout and calls setupButtons, whose showNext call shows
 * the first notice. Each notice fills either the helper layer or the banner layer, chosen by
 * comparing its UID with HELPER_UID, and the other layer is hidden. Closing by button or by Back
 * goes through closeCurrent, which records blocks with NotiPopupManager and moves on. After the
 * last notice the dialog dismisses itself. A tap on the banner image or the link button runs the
 * current notice's link.
 */
package com.qualavik.mylittlepet.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.NotiPopupManager;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.settings.ViewUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class NoticePopupDialog extends Dialog  implements View.OnClickListener {

    NotiPopupData[] notices;
    /**
     * Starts at -1 so that the first showNext moves to index 0.
     */
    int currentIndex = -1;

    public NoticePopupDialog(Context context, NotiPopupData[] list) {
        super(context, R.style.PopupTheme);
        this.notices = list;
        // The screen view is tracked when the dialog is constructed, not when it is shown.
        AppEnvironment.getInstance().trackScreenView("popup_notice");
    }

    /**
     * Maps a type code to a label; any code other than "E" or "P", null included, gets the general
     * notice label.
     */
    String typeLabel(String type) {
        if ( "E".equals(type) )
            return getContext().getString(R.string.noti_ui_type_event);
        if ( "P".equals(type) )
            return getContext().getString(R.string.noti_ui_type_petpark);
        return getContext().getString(R.string.noti_ui_type_noti);
    }

    int iconFor(String type) {
        if ( "E".equals(type) )
            return R.drawable.bg_btn_noti_type_noti;
        if ( "P".equals(type) )
            return R.drawable.bg_btn_noti_type_noti;
        return R.drawable.bg_btn_noti_type_noti;
    }

    /**
     * Returns a fixed ARGB text color per type code, with the same fallback rule as typeLabel.
     */
    int colorFor(String type) {
        if ( "E".equals(type) )
            return 0xFFF55998;
        if ( "P".equals(type) )
            return 0xFFFFCE55;
        return 0xFFF8941F;
    }

    /**
     * Example: with two notices the index goes -1→0, 0→1, then 1→2, which equals the length and
     * dismisses; an empty array dismisses on the first call.
     */
    void showNext() {
        currentIndex++;

        if (currentIndex>=notices.length ) {
            dismiss();
        }
        else {
            showCurrent();
        }
    }

    void showCurrent() {
        NotiPopupData noti = notices[currentIndex];
        // The close button inside popup_bg is wired again for each notice and leads to
        // closeCurrent.
        findViewById(R.id.popup_bg).findViewById(R.id.btn_close).setOnClickListener(this);
        if ( noti.getNoticeUid().equals(NotiPopupData.HELPER_UID)) {
            showHelperLayer();
        }
        else {
            showNoticeLayer();
        }
    }

    void showHelperLayer() {
        NotiPopupData noti = notices[currentIndex];
        View layer = findViewById(R.id.layer_helper_frame);
        layer.setVisibility(View.VISIBLE);
        findViewById(R.id.layer_noti_frame).setVisibility(View.GONE);

        String message = noti.getMessage();
        boolean isNull = StringUtil.isEmpty(message);
        if (isNull) {
            layer.findViewById(R.id.tv_message).setVisibility(View.GONE);
        }
        else {
            layer.findViewById(R.id.tv_message).setVisibility(View.VISIBLE);
        }

        ViewUtils.setTextView(layer, R.id.tv_message, message);
        ViewUtils.setPhotoImageView(layer, R.id.iv_noti_image, noti.getImageUrl());
        ((TextView)layer.findViewById(R.id.btn_link)).setOnClickListener(this);
        String detailDesc = noti.getDetailDesc();
        isNull = StringUtil.isEmpty(detailDesc);
        // tv_detail_desc is looked up in the whole dialog, not inside the helper layer.
        TextView textDesc = (TextView) findViewById(R.id.tv_detail_desc);
        if (!isNull) {
            textDesc.setText(detailDesc);
            textDesc.setVisibility(View.VISIBLE);
        }
        else {
            textDesc.setVisibility(View.GONE);
        }
    }

    void showNoticeLayer() {
        NotiPopupData noti = notices[currentIndex];
        View layer = findViewById(R.id.layer_noti_frame);
        layer.setVisibility(View.VISIBLE);
        findViewById(R.id.layer_helper_frame).setVisibility(View.GONE);

        String title = noti.getTitle();
        ViewUtils.setTextView(layer, R.id.tv_banner_title, title);
        String url = noti.getImageUrl();

        int displayWidth = DisplayUtils.getDisplayWidth(false);
        // Width is the display width minus 27 dp, and the height keeps a 354:720 ratio. Example:
        // with a display 1080 px wide where 27 dp is 81 px, the width is 999 and the height is
        // 354*999/720 = 491 by integer division.
        int imageWidth = displayWidth - DisplayUtils.PixelFromDP(20+3+4);
        int imageHeight = (354*imageWidth)/720;
        SimpleDraweeView iv = (SimpleDraweeView)layer.findViewById(R.id.iv_noti_banner);
        // The height is fixed in pixels, while the width matches the parent.
        iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
        ViewUtils.setPhotoImageView(iv, url);
        iv.setOnClickListener(this);

        String type = typeLabel(noti.getType());
        TextView typeView = (TextView) layer.findViewById(R.id.tv_noti_type);
        typeView.setText(type);
        typeView.setBackgroundResource(iconFor(noti.getType()));
        typeView.setTextColor(colorFor(noti.getType()));

        ((CheckBox) findViewById(R.id.btn_noti_close_today)).setChecked(false);
    }

    void closeCurrent() {
        // blockToday is recorded for every closed notice, helper ones included. blockForever is
        // added only for a non-helper notice whose checkbox is ticked.
        NotiPopupData noti = notices[currentIndex];
        NotiPopupManager.getInstance().blockToday(noti);

        if ( !noti.getNoticeUid().equals(NotiPopupData.HELPER_UID)) {
            CheckBox cb = (CheckBox) findViewById(R.id.btn_noti_close_today);
            // showNoticeLayer unticks this box for each notice, so a tick applies only to the
            // notice being closed.
            if (cb.isChecked()) {
                NotiPopupManager.getInstance().blockForever(noti);
            }
        }

        // Advancing last keeps currentIndex on the closed notice while its blocks are recorded.
        showNext();
    }

    void openLink() {
        NotiPopupData noti = notices[currentIndex];
        // Uses the notice at currentIndex, so a link tap opens the one on screen.
        noti.executeLink(getContext());
    }

    void setupButtons() {
        // Both close buttons are wired before showNext, which may show the first notice or dismiss
        // right away.
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_noti_close).setOnClickListener(this);

        showNext();
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close buttons: it closes only the current notice and shows the next
        // one.
        closeCurrent();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_close:
            case R.id.btn_noti_close:
                closeCurrent();
                break;
            case R.id.iv_noti_banner:
            case R.id.btn_link:
                openLink();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The layout must be set before setupButtons, because the lookups there and in the show
        // methods search it.
        setContentView(R.layout.popup_notification);
        setupButtons();
    }

    @Override
    public void show() {
        super.show();
    }
}
