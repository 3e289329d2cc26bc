package com.qualavik.mylittlepet.videoad;

import android.content.Intent;

import app.util.DeviceNetwork;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.ServerRequest;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

/**
 * Shared run lifecycle for video ad providers. start marks a run active and arms a timeout that
 * ends it as a failure; subclasses end a run through finish or the deferred finishDelayed. finish
 * reports to the listener once per run, then close clears the activity, the listener and both
 * timers. Because close sets running false, later calls to finish do nothing until the next start.
 */
public abstract class VideoAdBase {
    protected BaseActivity activity;
    protected String userTag;
    protected boolean finished;

    protected VideoAdResultListener listener;
    protected DelayedCommand timeoutTimer;
    protected DelayedCommand closeTimer;
    /**
     * True from start until close; finish and subclasses check it to ignore events outside a run.
     */
    boolean running;

    public interface VideoAdResultListener {
        public void onVideoAdResult(boolean result, boolean showAlert);
    }

    public VideoAdBase() {
    }

    public abstract String getName();
    public abstract void init(BaseActivity activity, String userTag);

    protected void startTimeout() {
        cancelTimeout();

        // A run not finished within 10000L is reported as a failure with no explicit alert.
        timeoutTimer = new DelayedCommand(10000L);
        timeoutTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                finish(false, false);
            }
        });
        timeoutTimer.execute();
    }

    protected void finishDelayed(boolean success) {
        cancelCloseTimer();
        closeTimer = new DelayedCommand(1L);
        // The flag travels as tag 1 or 0 and becomes finish's showAlert argument; the reported
        // result is always failure.
        closeTimer.setTag(success ? 1 : 0);
        closeTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                closeTimer = null;
                finish(false, command.getTag() == 1);
            }
        });
        closeTimer.execute();
    }

    protected void finish(boolean success, boolean showAlert) {
        // Prevents double reporting, for example when the timeout fires after a success already
        // finished the run.
        if(running && !finished) {
            reportResult(success, showAlert);
            if(success) {
                AppEnvironment.getInstance().trackScreenView("video_ad");
            }
            close();
        }
    }
    void reportResult(boolean success, boolean showAlert) {
        if (!success && !showAlert) {
            // A failure with no alert requested shows one only when the device has internet, so
            // offline failures stay silent.
            showAlert = DeviceNetwork.isInternetConnected(AppEnvironment.getInstance().getContext());
        }
        finished = true;
        if (listener != null)
            listener.onVideoAdResult(success, showAlert);
    }

    public void close() {
        // Dropping the activity and listener here means later SDK callbacks cannot reach the
        // caller.
        activity = null;
        listener = null;
        running = false;
        cancelTimeout();
        cancelCloseTimer();
    }

    protected void cancelTimeout() {
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    protected void cancelCloseTimer() {
        if(closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
    }

    public void start(BaseActivity activity, VideoAdResultListener listener) {
        this.activity = activity;
        this.listener = listener;
        running = true;
        finished = false;

        startTimeout();
    }

    /**
     * The tag is set before the two-argument start, so getAdUserId uses it for this run.
     */
    public void start(BaseActivity activity, VideoAdResultListener listener, String userTag) {
        this.userTag = userTag;
        start(activity, listener);
    }

    public void notifyNeedRefresh() {
        EventDispatcher.getInstance().dispatchEvent(AppUtils.EVTID_AD_CLOSED, null);
    }

    public String getAdUserId() {
        if(this.userTag == null)
            return ProfileManager.getInstance().getMemberUid() + "_" + ServerRequest.getTimeOffset();
        return ProfileManager.getInstance().getMemberUid() + "_" + ServerRequest.getTimeOffset() + "_" + userTag;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onPause() {
    }
    public void onResume() {
    }
}
