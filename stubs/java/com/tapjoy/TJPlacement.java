// Plain stand-in for the Tapjoy SDK's TJPlacement: a request always finds content (onRequestSuccess, then
// onContentReady); showContent opens the content screen (TJContentStandInActivity), which shows it and closes it
// at once (onContentShow, then onContentDismiss). Listeners are called on the main thread.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final Context context;
    final TJPlacementListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean contentAvailable;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void requestContent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                contentAvailable = true;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void showContent() {
        contentAvailable = false;
        TJContentStandInActivity.placement = this;
        Intent intent = new Intent(context, TJContentStandInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
