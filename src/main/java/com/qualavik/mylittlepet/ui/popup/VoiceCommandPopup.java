/*
 * Shows a voice command popup with no menu listener; the close button and popup_bg both dismiss
 * it.
 */
package com.qualavik.mylittlepet.ui.popup;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.PopupMenuDialog;

public class VoiceCommandPopup extends PopupMenuDialog implements View.OnClickListener {

    public VoiceCommandPopup(Context context) {
        super(context, null);
    }

    @Override
    protected View createContentView() {
        contentView = inflateView(R.layout.popup_voice_command, null);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
        // Wiring popup_bg as well makes a tap on it close the popup the same way as the close
        // button.
        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_close:
            case R.id.popup_bg:
                dismiss();
                break;
        }
    }
}
