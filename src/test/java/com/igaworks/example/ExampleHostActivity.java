/*
 * Builds, in code, one screen that hosts the ad library: a status line, six buttons and a
 * scrolling list of offer cards. onCreate configures the AppConfig singleton with the app key and
 * user before any button can act, and each button then calls one library entry point. Loading and
 * showing share the showVideo button's enabled state: it turns on when a video is ready and off
 * when a show starts or loading fails. The views are public fields, so a test can press the
 * buttons and read the status line and the cards.
 */
package com.igaworks.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.adpopcorn.activity.card.OfferCardView;
import com.igaworks.adpopcorn.activity.dialog.CampaignHistoryDialog;
import com.igaworks.adpopcorn.activity.dialog.DialogUtils;
import com.igaworks.adpopcorn.activity.dialog.PlusLockHelpDialog;
import com.igaworks.adpopcorn.activity.dialog.SupportDialog;
import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager;
import com.igaworks.adpopcorn.cores.common.APVideoError;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.model.AdItem;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.adpopcorn.cores.parser.CampaignParser;
import com.igaworks.adpopcorn.interfaces.IAPLoadVideoAdEventListener;
import com.igaworks.adpopcorn.interfaces.IAPShowVideoAdEventListener;

import java.util.List;

/**
 * The host app's part of the bundled ad library (the README's library example): one screen whose buttons open each
 * job of the library through its own entry points. The app key would normally come from the manifest meta-data
 * igaworks_app_key; the user's number (usn) is the host's own user id.
 */
public class ExampleHostActivity extends Activity {
    /**
     * Given to updateSettings in onCreate; AdPopcornTest's open passes the same value.
     */
    public static final String APP_KEY = "100001";
    public static final String USER = "example-user";

    /**
     * Public so a test can press them with performClick and check showVideo's enabled state.
     */
    public Button loadVideo, showVideo, history, support, plusLockHelp, offerwall;
    public TextView status;
    public LinearLayout cards;
    private AppConfig adpopcorn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured before the buttons exist, so no request can go out without the app key and
        // user number.
        adpopcorn = AppConfig.getInstance(this);
        adpopcorn.updateSettings("igaworks_app_key", APP_KEY);
        adpopcorn.setUsn(USER);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        screen.addView(status);
        loadVideo = button(screen, "Load video ad", v -> loadVideoAd());
        showVideo = button(screen, "Show video ad", v -> showVideoAd());
        // Stays disabled until the load listener reports a ready video, so show is never pressed
        // with nothing loaded.
        showVideo.setEnabled(false);
        history = button(screen, "Participation history", v -> new CampaignHistoryDialog(this, DialogUtils.resolveTheme(this),
                true, false, SdkSettings.getInstance(this), 0, 0, false).show());
        support = button(screen, "Customer support", v -> new SupportDialog(this, DialogUtils.resolveTheme(this),
                false, false, SdkSettings.getInstance(this), 0, 0, false).show());
        plusLockHelp = button(screen, "PlusLock help", v -> new PlusLockHelpDialog(this, DialogUtils.resolveTheme(this),
                false, confirm -> status.setText("PlusLock help confirmed")).show());
        offerwall = button(screen, "Offers", v -> requestOffers(1));
        // Only the cards scroll; the status line and buttons stay at the top.
        ScrollView scroll = new ScrollView(this);
        cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(cards);
        screen.addView(scroll);
        setContentView(screen);
    }

    private Button button(LinearLayout parent, String text, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(onClick);
        parent.addView(b);
        return b;
    }

    private void loadVideoAd() {
        adpopcorn.loadVideoAd(this, new IAPLoadVideoAdEventListener() {
            @Override
            public void OnLoadVideoAdSuccess() {
                // also called after each show while another loaded video is ready
                status.setText("Video ad ready");
                showVideo.setEnabled(true);
            }

            @Override
            public void OnLoadVideoAdFailure(APVideoError error) {
                status.setText("No video ad: " + error.getErrorCode() + " " + error.getErrorMessage());
                // A failed load disables show again, even if an earlier load had enabled it.
                showVideo.setEnabled(false);
            }
        });
    }

    private void showVideoAd() {
        // Disabled as the show starts; only OnLoadVideoAdSuccess enables it again, which the
        // library also calls when the next loaded video is ready.
        showVideo.setEnabled(false);
        adpopcorn.showVideoAd(this, new IAPShowVideoAdEventListener() {
            @Override
            public void OnShowVideoAdSuccess() {
            }

            @Override
            public void OnShowVideoAdFailure(APVideoError error) {
                status.setText("Video ad failed: " + error.getErrorCode() + " " + error.getErrorMessage());
            }

            @Override
            public void OnVideoAdClose() {
                status.setText("Video ad closed");
            }
        });
    }

    private void requestOffers(int page) {
        new HttpRequestManager(this).requestOfferwall(false, this, page, USER, new HttpRequestManager.ResponseListener() {
            @Override
            public void onNetResponseListener(int requestType, NetResponse response) {
                // Cleared first so each reply replaces the earlier page's cards rather than adding
                // to them.
                cards.removeAllViews();
                List<?> offers = CampaignParser.parseCampaigns(ExampleHostActivity.this, response.getBody());
                // parseCampaigns gives null for an error result or a list it rejects; the cards
                // then stay cleared and only the status changes.
                if (offers == null) {
                    status.setText("No offers");
                    return;
                }
                for (Object offer : offers) {
                    OfferCardView card = OfferCardView.createForList(ExampleHostActivity.this, true, false, false);
                    card.bind(card, ExampleHostActivity.this, (AdItem) offer, true);
                    cards.addView(card);
                }
                // totalPageIdx is a static field that the parse just above set from this reply.
                status.setText("Offers page " + page + " of " + CampaignParser.totalPageIdx);
            }
        });
    }
}
