package com.qualavik.mylittlepet.videoad;

import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import app.command.Command;
import app.command.DelayedCommand;

import java.util.Hashtable;

/**
 * Shows a rewarded video through the Tapjoy SDK inside the VideoAdBase run lifecycle. init
 * connects; a successful connection, or a start after one, either requests a placement or shows
 * one already loaded. A loaded placement is kept in the placement field, and each show immediately
 * requests the next one, so a later start can display content without waiting. The requesting flag
 * allows one content request at a time, and the SDK callbacks end a run through finish or
 * finishDelayed.
 */
public class TapjoyVideoAd extends VideoAdBase implements TJPlacementListener {

    String placementName;
    boolean connected;
    /**
     * Connection outcome; both stay false while the connect call is pending, in which case start
     * only waits for onConnectSuccess.
     */
    boolean connectFailed;

    boolean requesting;
    TJPlacement placement;
    DelayedCommand retryTimer;

    public TapjoyVideoAd(String placementName) {
        super();
        this.placementName = placementName;
    }

    void cancelRetryTimer() {
        if(retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Shows a cached placement after a 10L DelayedCommand; the command clears its own reference
     * before calling showIfReady.
     */
    void scheduleShow() {
        cancelRetryTimer();
        retryTimer = new DelayedCommand(10L);
        retryTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                retryTimer = null;
                showIfReady();
            }
        });
        retryTimer.execute();
    }


    @Override
    public String getName() {
        return "Tapjoy";
    }

    @Override
    public void init(BaseActivity activity, String userTag) {
        this.userTag = userTag;
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        Tapjoy.connect(activity, activity.getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                connected = true;
                connectFailed = false;
                requestOrShow();
            }

            @Override
            public void onConnectFailure() {
                connectFailed = true;
                if(running)
                    finishDelayed(false);
            }
        });
    }

    @Override
    public void start(BaseActivity activity, VideoAdResultListener listener) {
        super.start(activity, listener);
        if(connected) {
            requestOrShow();
        }
        else if(connectFailed)
            init(activity, userTag);
    }

    public void close() {
        super.close();
        cancelRetryTimer();
    }

    /**
     * Returns false when no run is active. A loaded placement is shown and the run finishes as a
     * success; either way fresh content is then requested, which the requesting flag turns into a
     * no-op if a request is pending.
     */
    boolean showIfReady() {
        if(!running)
            return false;

        if(placement != null) {
            placement.showContent();
            placement = null;
            finish(true, false);
        }

        requestContent();
        return true;
    }

    void requestOrShow() {
        if(placement != null) {
            if (running)
                scheduleShow();
        }
        else {
            requestContent();
        }
    }

    void requestContent() {
        if(requesting)
            return;
        requesting = true;
        // The user id is built by getAdUserId from the member id, the time offset and the optional
        // tag.
        Tapjoy.setUserID(getAdUserId());
        TJPlacement tjPlacement = new TJPlacement(AppEnvironment.getInstance().getContext(), placementName, this);
        tjPlacement.requestContent();
    }

    /**
     * No reference is kept, so close cannot cancel this command; showIfReady's running check
     * covers a run that ended meanwhile.
     */
    void scheduleShowCheck() {
        DelayedCommand cmd = new DelayedCommand(1L);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                showIfReady();
            }
        });
        cmd.execute();
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // With content available, requesting stays true until onContentReady delivers the
        // placement.
        if(tjPlacement.isContentAvailable()) {
        }
        else {
            requesting = false;
            if (running && !finished) {
                // No content: finishDelayed(true) ends the run as a failure with showAlert true,
                // because finishDelayed's flag only becomes showAlert.
                finishDelayed(true);
            }
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        requesting = false;
        if(running && !finished) {
            finishDelayed(false);
        }
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        requesting = false;
        // The placement is stored even when no run is active, so the next start finds it and shows
        // it through requestOrShow.
        placement = tjPlacement;

        if(!finished && running) {
            scheduleShowCheck();
        }
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest actionRequest, String s) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest actionRequest, String s, int i) {
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {

    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        // Dismissal dispatches the ad-closed event through notifyNeedRefresh.
        notifyNeedRefresh();
    }

    @Override
    protected void finish(boolean success, boolean showAlert) {
        // Clearing requesting on finish lets showIfReady's follow-up requestContent go ahead
        // instead of being skipped.
        requesting = false;
        super.finish(success, showAlert);
    }
}
