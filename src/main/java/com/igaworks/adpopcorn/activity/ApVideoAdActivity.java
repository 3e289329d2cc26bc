package com.igaworks.adpopcorn.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.igaworks.adpopcorn.activity.dialog.VideoCampaignDialog;
import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.model.Campaign;

/**
 * Landscape player of a video campaign: rebuilds the campaign from the intent extras AppConfig
 * put in and shows it in a full-screen VideoCampaignDialog. Closing the dialog ends the show and
 * the activity.
 */
public class ApVideoAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Campaign campaign = new Campaign();
		campaign.setKey(intent.getStringExtra("cKey"));
		campaign.setAuth(intent.getStringExtra("ptid"));
		campaign.setAverageRating(intent.getDoubleExtra("averageRating", 0));
		campaign.setLandscapeImageURL(intent.getStringExtra("landscapeImageURL"));
		campaign.setClickAction(intent.getStringExtra("clickAction"));
		campaign.setDesc(intent.getStringExtra("campaignDescription"));
		campaign.setIconImageURL(intent.getStringExtra("iconImageURL"));
		campaign.setTitle(intent.getStringExtra("campaignName"));
		campaign.setNumberOfDownloads(intent.getStringExtra("numberOfDownloads"));
		campaign.setRedirectURL(intent.getStringExtra("redirectURL"));
		campaign.setVideoURL(intent.getStringExtra("videoURL"));
		campaign.setAdType(intent.getIntExtra("ADType", 0));
		campaign.setAutoRedirect(intent.getBooleanExtra("AutoRedirect", false));
		campaign.setReward(intent.getStringExtra("rewardName"));

		ScreenMetrics.init(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		VideoCampaignDialog dialog = new VideoCampaignDialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
				dm.widthPixels, campaign, SdkSettings.getInstance(this));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The portrait dialog reports its close through AppConfig's dismiss listener; this
				// path has to report it here.
				AppConfig.getInstance(ApVideoAdActivity.this).onVideoAdClosed();
				finish();
			}
		});
		dialog.show();
	}
}
