/*
 * Base overlay whose subclass supplies the content through getContentView. show hides the soft
 * keyboard, adds that content full-size and registers the view with its PopupHost. dismiss works
 * once per show: it sends the close command, asks the host to drop the view, then releases host,
 * listener and content. When cancellable, a tap on the content itself goes through
 * handleBackgroundCancel, which subclasses can override.
 */
package com.qualavik.mylittlepet.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import app.util.GarbageCollector;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.core.UICommandListener;
import com.qualavik.mylittlepet.settings.ViewUtils;

abstract public class PopupView extends FrameLayout {

    protected PopupHost host;
    protected UICommandListener uiCommandListener;
    protected View contentView;
    protected boolean dismissed;
    /**
     * Never cleared, so each instance sends at most one close command, even if it is shown again.
     */
    protected boolean closeNotified;
    protected boolean cancellable = true;
    /**
     * Passed as the int argument of the close command.
     */
    protected int commandArg;

    public PopupView(Context context, PopupHost host) {
        super(context);
        this.host = host;
    }

    abstract protected View getContentView();

    protected View inflateLayout(int id) {
        return ViewUtils.safeInflate(getContext(), id, null);
    }

    public void setUiCommandListener(UICommandListener listener) {
        uiCommandListener = listener;
    }

    protected void sendCommand(int command, Object arg, int anotherArg) {
        sendCommand(command, arg, anotherArg, 0);
    }

    /**
     * Commands are dropped while no listener is set, including after dismiss clears it.
     */
    protected void sendCommand(int command, Object arg, int anotherArg, int dataArg) {
        if ( uiCommandListener != null ) {
            uiCommandListener.onUICommand(command, arg, anotherArg, dataArg);
        }
    }

    protected void hideKeyboard() {
        if ( host != null ) {
            Activity activity = host.getActivity();
            if (activity != null) {
                // Uses the focused view's window token; with no focused view nothing is hidden.
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    public void show() {
        hideKeyboard();

        dismissed = false;
        if ( contentView != null ) {
            // Removing the previous content lets show run again without stacking two content
            // views.
            removeView(contentView);
        }
        contentView = getContentView();
        // Clickable content consumes taps, so they do not reach views behind the overlay.
        contentView.setClickable(true);
        // The flag is read only here, so calling setCancellable after show does not add or remove
        // the tap listener.
        if (cancellable) {
            contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackgroundCancel();
                }
            });
        }
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // host must be non-null here; dismiss sets it to null.
        host.addPopupView(this);
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    protected void sendCloseCommand() {
        if ( !closeNotified) {
            closeNotified = true;
            sendCommand(AppUtils.UICMD_CLOSE_POPUP, this, commandArg);
        }
    }

    public void dismiss() {
        if ( !dismissed ) {
            // Sent before uiCommandListener is cleared below, which is what lets it reach the
            // listener.
            sendCloseCommand();
            dismissed = true;

            host.dismissPopupView(this);
            host = null;
            uiCommandListener = null;
            if ( contentView != null ) {
                GarbageCollector.getInstance().addGarbageView(contentView);
                contentView = null;
            }
        }
    }

    public void handleBackgroundCancel() {
        dismiss();
    }

}
