/*
 * Shows a rewarded video campaign in a dialog: it copies campaign data into fields, builds its
 * whole view tree in code, loads the video after a short delay, and once playback completes posts
 * a signed completion request whose JSON reply decides which message appears. onCreate fixes the
 * order: initFields runs first because buildView reads its scales, flags and URLs, then buildView
 * creates the video view that loadVideo and the player listeners use. Shared flags carry the
 * playback state: videoCompleted and freeAd unlock the action button and plain closing, while
 * alreadyParticipated stops a second completion request. At most one alert is open at a time,
 * since the four alert helpers each call dismissAlert first. onStop stops playback, cancels the
 * countdown and recycles the views.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.igaworks.util.RecycleUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.igaworks.adpopcorn.activity.widget.MessageDialog;
import com.igaworks.adpopcorn.cores.AssetBitmaps;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager;
import com.igaworks.adpopcorn.cores.common.CryptoUtils;
import com.igaworks.adpopcorn.cores.common.ImageLoader;
import com.igaworks.adpopcorn.cores.common.Logger;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.model.Campaign;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.adpopcorn.style.ThemeColors;

/**
 * Dialog that plays one campaign's video and also receives the completion request's reply through
 * onNetResponseListener.
 */
public class VideoCampaignDialog extends Dialog
  implements HttpRequestManager.ResponseListener
{
  private final String LOG_TAG = "APVideoCampaignDialog";
  private LinearLayout replayLayout;
  private LinearLayout loadingLayout;
  /**
   * Self-rescheduling countdown Runnable. onStop nulls it so a pending run stops rescheduling
   * itself.
   */
  private Runnable countdownTask;
  private FixedVideoView videoView;
  private ImageView actionIcon;
  private TextView actionText;
  private ProgressBar progressBar;
  private TextView timeText;
  private String campaignKey;
  private String authToken;
  private String title;
  private String description;
  private String iconUrl;
  private String redirectUrl;
  private String videoUrl;
  private String clickUrl;
  private String thumbnailUrl;
  private int campaignType;
  private boolean autoLanding;
  private int screenWidth;
  private ImageView thumbnailView;
  private boolean hasNoVideo;
  private boolean hasThumbnail = false;
  /**
   * Resume point in milliseconds for onPrepared. initFields sets it to -1, and only a value
   * strictly between 0 and the duration triggers a seek.
   */
  private int seekPosition;
  private String completeUrl;
  private double widthScale;
  private double heightScale;
  private int themeResId = 0;
  private int videoDuration;
  /**
   * The single alert currently owned by this dialog, or null. dismissAlert closes it and clears
   * the field.
   */
  private DialogUtils.OfferDetailDialog alertDialog;
  private Context context;
  private HttpRequestManager networkRequester;
  private Campaign campaign;
  private SdkSettings resources;
  /**
   * Once true, finishing the video no longer sends a completion request; only the auto-landing
   * redirect may still run.
   */
  private boolean alreadyParticipated;
  private boolean videoCompleted;
  /**
   * True when the campaign has no auth token. The action button and closing are then unlocked from
   * the start, and the user guide texts are hidden.
   */
  private boolean freeAd;
  /**
   * Counts stream retries in the player error listener. Only the first error re-sets the URI;
   * later errors show the error dialog.
   */
  private int retryCount;

  public VideoCampaignDialog(Context context, int themeResId, int screenWidth, Campaign campaign, SdkSettings resources)
  {
    // Only stores its arguments. Campaign data is not read until onCreate calls initFields.
    super(context, themeResId);
    this.autoLanding = false;

    this.context = context;
    this.themeResId = themeResId;
    this.screenWidth = screenWidth;
    this.campaign = campaign;
    this.resources = resources;
  }

  /**
   * Handles the completion reply, always hiding the loading layer first. A timeout, a null reply,
   * an empty body, an unparseable body and any unlisted result code all lead to the retry dialog.
   * A success or result code 2000 marks the reward as taken, opens the redirect URL and closes the
   * dialog when auto landing is on, then shows a toast-style message. Codes 999 and 1000 mark it
   * taken and show the server's own message.
   */
  private void handleResponse(NetResponse netResponse) {
    hideLoading();

    if ((netResponse != null) && (netResponse.isTimeout()))
    {
      // A timeout is checked before the body, so a timed-out reply is never parsed.
      showRetryDialog();
    }
    else if ((netResponse != null) && (netResponse.getBody().length() > 0))
    {
      try {
        Logger.log(this.context, "APVideoCampaignDialog", "return string = " + netResponse.getBody(), 3);
        JSONObject jsonObject = new JSONObject(netResponse.getBody());
        boolean isResultSuccess = jsonObject.getBoolean("Result");
        int resultCode = jsonObject.getInt("ResultCode");
        String resultMsg = jsonObject.getString("ResultMsg");

        if (isResultSuccess)
        {
          // Set before anything else in this branch, so a failure inside the message step cannot
          // cause a second request on replay.
          this.alreadyParticipated = true;

          if ((this.campaign != null) && (this.autoLanding)) {
            openBrowser(this.campaign.getRedirectUrl());
            dismiss();
          }

          try
          {
            String promotionMsg = this.campaign.getRewardName();
            if ((promotionMsg != null) && (promotionMsg.length() > 0)) {
              // The reward name fills the placeholder of the format string. A null or empty name
              // shows no message, and any failure here is ignored.
              String showMsg = String.format(this.resources.rewardCompleteFormat, new Object[] { promotionMsg });
              new MessageDialog(this.context).showMessage(showMsg, 1, this.heightScale, 80);
            }
          } catch (Exception e) {
          }
        }
        else if (resultCode == 2000)
        {
          // Treated like a success, but with the "already completed" message and no reward name.
          this.alreadyParticipated = true;

          if ((this.campaign != null) && (this.autoLanding)) {
            openBrowser(this.campaign.getRedirectUrl());
            dismiss();
          }

          try
          {
            new MessageDialog(this.context).showMessage(this.resources.alreadyCompletedMessage, 1, this.heightScale, 80);
          } catch (Exception e) {
          }
        }
        else if ((resultCode == 999) || (resultCode == 1000)) {
          this.alreadyParticipated = true;
          // The server's ResultMsg is shown as is. The dialog stays open, because this alert's
          // button only closes the alert.
          showMessageDialog(this.resources.noticeTitle, resultMsg);
        }
        else
        {
          showRetryDialog();
        }
      }
      catch (JSONException e)
      {
        showRetryDialog();
        e.printStackTrace();
      }
    } else {
      showRetryDialog();
    }
  }

  private void showErrorDialog(String errorMsg) {
    try {
      dismissAlert();

      String title = this.resources.alertTitle;
      String message = errorMsg;
      String buttonText = this.resources.confirmText;

      // The confirm button closes both the alert and this dialog. Being non-cancelable, the alert
      // can only be left through that button.
      this.alertDialog = new DialogUtils.OfferDetailDialog(this.context, this.themeResId, title, message, 0.9F, buttonText, new View.OnClickListener()
      {
        public void onClick(View v) {
          VideoCampaignDialog.this.dismissAlert();
          VideoCampaignDialog.this.dismiss();
        }
      }
      , true, null);

      this.alertDialog.setCancelable(false);
      this.alertDialog.show();
    }
    catch (Exception e)
    {
    }
  }

  private void showMessageDialog(String title, String message) {
    try {
      dismissAlert();

      String buttonText = this.resources.confirmText;

      // Unlike showErrorDialog, the button only closes the alert and leaves the video dialog open.
      this.alertDialog = new DialogUtils.OfferDetailDialog(this.context, this.themeResId, title, message, 0.9F, buttonText, new View.OnClickListener()
      {
        public void onClick(View v) {
          VideoCampaignDialog.this.dismissAlert();
        }
      }
      , true, null);

      this.alertDialog.setCancelable(false);
      this.alertDialog.show();
    }
    catch (Exception e)
    {
    }
  }

  private boolean hasPermission(Context context, String permission) {
    boolean hasPermission = false;
    try {
      // Asks the package manager about this app's own package. Only a result of 0 counts as
      // granted, and any exception gives false.
      int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
      if (res == 0)
        hasPermission = true;
      else {
        hasPermission = false;
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return hasPermission;
  }

  private void openBrowser(String url) {
    try {
      Logger.log(this.context, "APVideoCampaignDialog", "landingByBrowser url = " + url, 3);
      // Failures such as a malformed URL or no activity to handle the intent are swallowed, so
      // callers go on (for example to dismiss) either way.
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
      intent.addFlags(603979776);
      this.context.startActivity(intent);
    }
    catch (Exception e)
    {
    }
  }

  private void initFields() {
    // The scales come from ScreenMetrics and size every margin, font and icon built later in
    // buildView.
    this.widthScale = ScreenMetrics.getWidthScale();
    this.heightScale = ScreenMetrics.getHeightScale();
    this.campaignKey = this.campaign.getCampaignKey();
    this.authToken = this.campaign.getAuthToken();
    this.description = this.campaign.getDescription();
    this.iconUrl = this.campaign.getIconUrl();
    this.title = this.campaign.getTitle();
    this.redirectUrl = this.campaign.getRedirectUrl();
    this.videoUrl = this.campaign.getVideoUrl();
    this.clickUrl = this.campaign.getClickAction();
    this.campaignType = this.campaign.getAdType();
    this.thumbnailUrl = this.campaign.getLandscapeImageUrl();
    this.autoLanding = this.campaign.isAutoRedirect();
    // The seek position starts at -1, which onPrepared's range check ignores.
    this.seekPosition = -1;
    this.retryCount = 0;
    this.freeAd = false;

    // An empty video URL only sets hasNoVideo, which loadVideo acts on. On API levels below 14,
    // https in the URL is rewritten to http.
    if ((this.videoUrl == null) || (this.videoUrl.length() < 1)) {
      this.hasNoVideo = true;
    } else if (Build.VERSION.SDK_INT < 14)
    {
      if (this.videoUrl.contains("https://")) {
        this.videoUrl = this.videoUrl.replace("https://", "http://");
      }
    }

    if ((this.thumbnailUrl == null) || (this.thumbnailUrl.length() < 1)) {
      this.hasThumbnail = false;
    } else {
      this.hasThumbnail = true;
    }

    // Without an auth token there is no reward to claim
    if ((this.authToken == null) || (this.authToken.length() < 1)) {
      // Marking the reward as taken here keeps onCompletion from calling sendCompletion with an
      // empty token.
      this.alreadyParticipated = true;
      this.freeAd = true;
    }

    // The requester is created once and kept across calls, so retries reuse it.
    if (this.networkRequester == null) {
      this.networkRequester = new HttpRequestManager(this.context);
    }

    // The static staging switch picks which completion endpoint sendCompletion posts to.
    if (com.igaworks.adpopcorn.cores.AppConfig.useStagingServer)
      this.completeUrl = "https://rpi-staging.reward-api.example/ap/v3/cmm/conversion/conversionservice.svc/completerewardvideocampaign";
    else
      this.completeUrl = "https://rpi.reward-api.example/ap/v3/cmm/conversion/conversionservice.svc/completerewardvideocampaign";
  }

  private void loadVideo()
  {
    try
    {
      // hasNoVideo causes a dismiss here, but the method still continues to the loading steps
      // below.
      if (this.hasNoVideo) {
        dismiss();
      }

      // With write-storage permission a cached copy is preferred. On a cache miss, caching of the
      // URL starts and playback streams the URL meanwhile. Without the permission the URL is
      // always streamed.
      if (hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String loadPath = ImageLoader.getCachedPath(this.context, this.videoUrl, true);

        if (loadPath != null) {
          Logger.log(this.context, "APVideoCampaignDialog", "isLocalFileExist path : " + loadPath, 3);
          this.videoView.setVideoPath(loadPath);
        } else {
          Logger.log(this.context, "APVideoCampaignDialog", "isLocalFileExist : FALSE", 3);

          ImageLoader.cacheFile(this.context, this.videoUrl);
          this.videoView.setVideoURI(Uri.parse(this.videoUrl));
        }
      } else {
        Logger.log(this.context, "APVideoCampaignDialog", "checkPermission : FALSE", 3);

        Uri uri = Uri.parse(this.videoUrl);
        this.videoView.setVideoURI(uri);
      }
    } catch (Exception e) {
    }
  }

  // Updates the remaining time label and the progress bar every 100 ms
  private void startProgressTimer() {
    // The old Runnable is dropped so that only the new one keeps a live reference in
    // countdownTask.
    if (this.countdownTask != null) {
      this.countdownTask = null;
    }

    this.countdownTask = new Runnable()
    {
      public void run() {
        try {
          if (VideoCampaignDialog.this.timeText == null)
            return;

          // Remaining whole seconds come from duration minus current position in milliseconds. For
          // example, 95000 − 30000 = 65000 gives 65 s, shown as 01:05.
          int time = (VideoCampaignDialog.this.videoDuration - VideoCampaignDialog.this.videoView.getCurrentPosition()) / 1000;
          int mins = time / 60;
          int secs = time % 60;

          String showTime = String.format("%02d:%02d", new Object[] { Integer.valueOf(mins), Integer.valueOf(secs) });
          // timerCheck drives both whether the label shows the real time and whether the task
          // posts itself again 100 ms later.
          int timerCheck = (VideoCampaignDialog.this.videoDuration - time) / 1000;
          if ((timerCheck > 0) && (time > 0)) {
            VideoCampaignDialog.this.timeText.setText(showTime + "");
            VideoCampaignDialog.this.progressBar.setProgress(VideoCampaignDialog.this.videoView.getCurrentPosition());
          }
          else {
            VideoCampaignDialog.this.timeText.setText("00:00");
          }

          // The bar follows the player position whenever it has moved past 0, even when the label
          // shows 00:00.
          if (VideoCampaignDialog.this.videoView.getCurrentPosition() > 0) {
            VideoCampaignDialog.this.progressBar.setProgress(VideoCampaignDialog.this.videoView.getCurrentPosition());
          }

          if ((VideoCampaignDialog.this.countdownTask != null) && (timerCheck > 0))
            VideoCampaignDialog.this.timeText.postDelayed(VideoCampaignDialog.this.countdownTask, 100L);
        }
        catch (Exception e)
        {
        }
      }
    };
    this.countdownTask.run();
  }

  /**
   * Builds a FrameLayout whose children stack in the order added: the content column, the
   * thumbnail, the replay overlay and, last and on top, the full-size loading layer. Fields
   * assigned here (videoView, progressBar, actionIcon, actionText, timeText, thumbnailView,
   * replayLayout, loadingLayout) are used by the listeners and helpers, so they are null until
   * this runs.
   */
  private View buildView()
  {
    FrameLayout contentHolder = new FrameLayout(this.context);
    LinearLayout contentLayout = new LinearLayout(this.context);
    final ImageView iconImageView = new ImageView(this.context);
    LinearLayout headerLayout = new LinearLayout(this.context);
    LinearLayout titleLayout = null;
    ImageView closeBtn = null;
    TextView textBottomOfVideo = null;
    LinearLayout replayButtonColumn = new LinearLayout(this.context);
    LinearLayout landingButtonColumn = new LinearLayout(this.context);
    ImageView replayIcon = new ImageView(this.context);
    ImageView landingIcon = new ImageView(this.context);
    TextView replayText = new TextView(this.context);
    TextView landingText = new TextView(this.context);
    ImageView timeIcon = null;
    LinearLayout actionLayout = new LinearLayout(this.context);
    TextView textUserGuide1 = null;

    contentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    contentLayout.setOrientation(1);

    contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    headerLayout.setOrientation(0);
    // The header height is scaled by widthScale, but its top and bottom margins are scaled by
    // heightScale. Together they set the offset used below for the thumbnail and the replay
    // overlay.
    LinearLayout.LayoutParams headerparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(100.0D * this.widthScale));

    headerparams.topMargin = ((int)(40.0D * this.heightScale));
    headerparams.bottomMargin = ((int)(17.0D * this.heightScale));
    headerparams.leftMargin = ((int)(40.0D * this.widthScale));
    headerparams.rightMargin = ((int)(40.0D * this.widthScale));

    headerLayout.setLayoutParams(headerparams);
    headerLayout.setGravity(17);

    contentLayout.addView(headerLayout);

    LinearLayout.LayoutParams imageparams = new LinearLayout.LayoutParams((int)(100.0D * this.widthScale), (int)(100.0D * this.widthScale));

    imageparams.rightMargin = ((int)(25.0D * this.widthScale));

    iconImageView.setLayoutParams(imageparams);

    iconImageView.setScaleType(ImageView.ScaleType.FIT_XY);

    // The icon loads asynchronously, and a null bitmap leaves the view empty.
    ImageLoader.loadImage(this.context, this.iconUrl, iconImageView, (int)(100.0D * this.widthScale), (int)(100.0D * this.widthScale), new ImageLoader.BitmapCallback()
    {
      public void onLoaded(Bitmap bitmap) {
        if (bitmap != null)
          iconImageView.setImageBitmap(bitmap);
      }
    });
    headerLayout.addView(iconImageView);

    titleLayout = new LinearLayout(this.context);
    titleLayout.setOrientation(1);

    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, (int)(100.0D * this.heightScale), 1.0F);

    titleParams.rightMargin = ((int)(25.0D * this.widthScale));

    titleLayout.setLayoutParams(titleParams);
    titleLayout.setGravity(17);

    TextView titleText = new TextView(this.context);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);

    titleText.setLayoutParams(textParams);
    titleText.setText(this.title);
    titleText.setSingleLine();
    titleText.setTextSize(0, (int)(32.0D * this.heightScale));
    titleText.setTypeface(Typeface.SANS_SERIF, 1);
    titleText.setGravity(16);
    titleText.setTextColor(Color.parseColor("#ffffff"));

    TextView descText = new TextView(this.context);
    LinearLayout.LayoutParams descparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);

    descText.setLayoutParams(descparams);
    descText.setText(this.description);
    descText.setSingleLine();
    descText.setTextSize(0, (int)(28.0D * this.heightScale));
    descText.setTypeface(Typeface.SANS_SERIF, 1);
    descText.setGravity(16);
    descText.setTextColor(Color.parseColor("#ffffff"));

    titleLayout.addView(titleText);
    titleLayout.addView(descText);

    headerLayout.addView(titleLayout);

    closeBtn = new ImageView(this.context);
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams((int)(50.0D * this.widthScale), (int)(50.0D * this.widthScale));

    closeParams.gravity = 48;

    closeBtn.setLayoutParams(closeParams);

    closeBtn.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/ic_close.png"));
    closeBtn.setColorFilter(Color.parseColor(ThemeColors.getColorCode(0)), PorterDuff.Mode.MULTIPLY);

    closeBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The close button goes through onBackPressed, so it follows the same exit-confirmation
        // rule as the back key.
        VideoCampaignDialog.this.onBackPressed();
      }
    });
    headerLayout.addView(closeBtn);

    // The video view is given the screen width and a 16:9-style height from getVideoHeight, which
    // FixedVideoView then enforces when measuring.
    this.videoView = new FixedVideoView(this.context, this.screenWidth, getVideoHeight());
    LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(this.screenWidth, getVideoHeight());

    this.videoView.setLayoutParams(videoParams);
    this.videoView.setZOrderOnTop(true);
    this.videoView.setBackgroundColor(-16777216);

    this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
    	// On prepare, the action controls are dimmed unless the video is already done or the ad is
    	// free. The duration becomes the progress maximum, any valid resume position is applied,
    	// the thumbnail is hidden, and playback and the countdown begin.
    	hideLoading();

    	if ((!VideoCampaignDialog.this.videoCompleted) && (!VideoCampaignDialog.this.freeAd))
    	{
          VideoCampaignDialog.this.actionText.setTextColor(Color.parseColor("#80ffffff"));
          VideoCampaignDialog.this.actionIcon.setColorFilter(-2130706433, PorterDuff.Mode.MULTIPLY);
    	}
    	VideoCampaignDialog.this.videoDuration = VideoCampaignDialog.this.videoView.getDuration();
    	VideoCampaignDialog.this.progressBar.setMax(VideoCampaignDialog.this.videoDuration);

    	if ((VideoCampaignDialog.this.seekPosition > 0) && (VideoCampaignDialog.this.seekPosition < VideoCampaignDialog.this.videoDuration)) {
    	  VideoCampaignDialog.this.videoView.seekTo(VideoCampaignDialog.this.seekPosition);
    	}

    	VideoCampaignDialog.this.thumbnailView.setVisibility(4);
    	VideoCampaignDialog.this.videoView.start();
    	VideoCampaignDialog.this.startProgressTimer();
      }
    });
    this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
    	try {
    	  Logger.log(VideoCampaignDialog.this.context, "APVideoCampaignDialog", "onCompletion", 3);
          VideoCampaignDialog.this.dismissAlert();
          // Finishing the video unlocks the action button. The request is only sent when the
          // reward has not been taken yet; otherwise only the auto-landing redirect may run.
          // Either way the thumbnail and replay overlay replace the video.
          VideoCampaignDialog.this.videoCompleted = true;
          VideoCampaignDialog.this.progressBar.setProgress(VideoCampaignDialog.this.videoDuration);
          VideoCampaignDialog.this.actionText.setTextColor(Color.parseColor("#ffffff"));
          VideoCampaignDialog.this.actionIcon.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);

          if (VideoCampaignDialog.this.alreadyParticipated) {
            Logger.log(VideoCampaignDialog.this.context, "APVideoCampaignDialog", "Free Ad or already participated", 3);

            if ((VideoCampaignDialog.this.campaign != null) && (VideoCampaignDialog.this.autoLanding))
              VideoCampaignDialog.this.openBrowser(VideoCampaignDialog.this.campaign.getRedirectUrl());
    	  }
          else {
            VideoCampaignDialog.this.showLoading();
            VideoCampaignDialog.this.sendCompletion();
          }

          VideoCampaignDialog.this.videoView.setVisibility(4);
          VideoCampaignDialog.this.thumbnailView.setVisibility(0);
          VideoCampaignDialog.this.replayLayout.setVisibility(0);
    	}
        catch (Exception e)
    	{
    	  VideoCampaignDialog.this.hideLoading();
    	}
      }
    });
    this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.log(VideoCampaignDialog.this.context, "APVideoCampaignDialog", "onError : what : " + what + ", extra : " + extra, 3);

        String errorMsg = VideoCampaignDialog.this.resources.videoErrorMessage;

        VideoCampaignDialog.this.hideLoading();

        // The extra code picks the message text. Codes not listed, including -1007, fall back to
        // the general video error message.
        if (extra == -1004)
          errorMsg = VideoCampaignDialog.this.resources.videoIoErrorMessage;
        else if (extra == -1007)
          errorMsg = VideoCampaignDialog.this.resources.videoErrorMessage;
        else if (extra == -1010)
          errorMsg = VideoCampaignDialog.this.resources.videoUnsupportedMessage;
        else if (extra == -110)
          errorMsg = VideoCampaignDialog.this.resources.videoTimeoutMessage;
        else {
          errorMsg = VideoCampaignDialog.this.resources.videoErrorMessage;
        }
        try
        {
          // Retry the stream once before showing the error
          if (VideoCampaignDialog.this.retryCount < 1) {
            // The first error re-sets the same URI, which makes the player prepare again. The
            // second error shows the error dialog, which closes this dialog when confirmed.
            VideoCampaignDialog.this.retryCount += 1;

            Uri uri = Uri.parse(VideoCampaignDialog.this.videoUrl);
            VideoCampaignDialog.this.videoView.setVideoURI(uri);
          } else {
            VideoCampaignDialog.this.showErrorDialog(errorMsg);
          }
        } catch (Exception e) {
          VideoCampaignDialog.this.showErrorDialog(errorMsg);
        }
        // Returning true marks the error as handled, so the player does not also call the
        // completion listener, and no reward request follows an error.
        return true;
      }
    });
    contentLayout.addView(this.videoView);

    this.progressBar = new ProgressBar(this.context, null, 16842872);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(10.0D * this.heightScale));

    this.progressBar.setLayoutParams(progressParams);

    this.progressBar.setBackgroundColor(-1);
    // The custom drawable replaces the default bar drawable. The bar's white background sits
    // behind its layers.
    this.progressBar.setProgressDrawable(createProgressDrawable());
    this.progressBar.setProgress(0);
    contentLayout.addView(this.progressBar);

    actionLayout.setOrientation(0);
    actionLayout.setGravity(16);
    LinearLayout.LayoutParams actionparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(100.0D * this.heightScale));

    actionparams.leftMargin = ((int)(40.0D * this.widthScale));
    actionparams.rightMargin = ((int)(40.0D * this.widthScale));
    actionparams.topMargin = ((int)(17.0D * this.heightScale));

    actionLayout.setLayoutParams(actionparams);

    this.actionIcon = new ImageView(this.context);
    LinearLayout.LayoutParams actionIconParams = new LinearLayout.LayoutParams((int)(100.0D * this.widthScale), (int)(100.0D * this.widthScale));

    this.actionIcon.setLayoutParams(actionIconParams);
    this.actionIcon.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        VideoCampaignDialog.this.onActionClick();
      }
    });
    this.actionText = new TextView(this.context);
    LinearLayout.LayoutParams actionTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);

    this.actionText.setLayoutParams(actionTextParams);
    this.actionText.setTextColor(Color.parseColor("#ffffff"));
    this.actionText.setGravity(16);
    this.actionText.setTextSize(0, (int)(32.0D * this.heightScale));
    this.actionText.setTypeface(Typeface.SANS_SERIF, 0);
    this.actionText.setGravity(16);
    this.actionText.setTextColor(Color.parseColor("#ffffff"));
    this.actionText.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        VideoCampaignDialog.this.onActionClick();
      }
    });
    // Campaign type 1 gets the install icon and text, and any other type gets the link icon and
    // text. A non-empty click URL then swaps in the link text but keeps the icon chosen here.
    if (this.campaignType == 1) {
      this.actionIcon.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/down_icon.png"));
      this.actionText.setText(this.resources.installButtonText);
    }
    else {
      this.actionIcon.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/link_icon.png"));
      this.actionText.setText(this.resources.linkButtonText);
    }

    if ((this.clickUrl != null) && (this.clickUrl.length() > 0)) {
      this.actionText.setText(this.resources.linkButtonText);
    }

    timeIcon = new ImageView(this.context);
    timeIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(100.0D * this.widthScale), (int)(100.0D * this.widthScale)));

    timeIcon.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/time_icon.png"));

    timeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
    this.timeText = new TextView(this.context);
    this.timeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

    this.timeText.setTextColor(Color.parseColor(ThemeColors.getColorCode(0)));
    this.timeText.setGravity(16);
    this.timeText.setTextSize(0, (int)(30.0D * this.heightScale));
    this.timeText.setTypeface(Typeface.SANS_SERIF, 0);

    actionLayout.addView(this.actionIcon);
    actionLayout.addView(this.actionText);
    actionLayout.addView(timeIcon);
    actionLayout.addView(this.timeText);

    contentLayout.addView(actionLayout);

    LinearLayout layoutLine = new LinearLayout(this.context);
    layoutLine.setOrientation(0);
    layoutLine.setGravity(16);
    LinearLayout.LayoutParams actionLinepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(2.0D * this.heightScale));

    actionLinepParams.leftMargin = ((int)(40.0D * this.widthScale));
    actionLinepParams.rightMargin = ((int)(40.0D * this.widthScale));
    actionLinepParams.bottomMargin = ((int)(40.0D * this.heightScale));

    layoutLine.setLayoutParams(actionLinepParams);

    layoutLine.setBackgroundColor(Color.parseColor("#1affffff"));
    contentLayout.addView(layoutLine);

    textUserGuide1 = new TextView(this.context);
    LinearLayout.LayoutParams tgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    tgParams.leftMargin = ((int)(40.0D * this.widthScale));
    tgParams.rightMargin = ((int)(40.0D * this.widthScale));
    tgParams.bottomMargin = ((int)(40.0D * this.heightScale));

    textUserGuide1.setLayoutParams(tgParams);
    textUserGuide1.setTextColor(Color.parseColor(ThemeColors.getColorCode(0)));
    textUserGuide1.setGravity(16);
    textUserGuide1.setTextSize(0, (int)(32.0D * this.heightScale));
    textUserGuide1.setTypeface(Typeface.SANS_SERIF, 0);
    textUserGuide1.setText(this.resources.userGuideText1);

    // Free ads hide both user guide texts with GONE, so they take no space in the column.
    if (this.freeAd) {
      textUserGuide1.setVisibility(8);
    }
    contentLayout.addView(textUserGuide1);

    TextView textUserGuide2 = new TextView(this.context);
    LinearLayout.LayoutParams tg2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    tg2Params.leftMargin = ((int)(40.0D * this.widthScale));
    tg2Params.rightMargin = ((int)(25.0D * this.widthScale));

    textUserGuide2.setLayoutParams(tg2Params);
    textUserGuide2.setTextColor(Color.parseColor("#ffffff"));
    textUserGuide2.setGravity(16);
    textUserGuide2.setTextSize(0, (int)(26.0D * this.heightScale));
    textUserGuide2.setTypeface(Typeface.SANS_SERIF, 0);
    textUserGuide2.setText(this.resources.userGuideText2);

    if (this.freeAd) {
      textUserGuide2.setVisibility(8);
    }

    contentLayout.addView(textUserGuide2);

    textBottomOfVideo = new TextView(this.context);
    LinearLayout.LayoutParams textBottomOfVideoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    textBottomOfVideoParams.leftMargin = ((int)(40.0D * this.widthScale));
    textBottomOfVideoParams.rightMargin = ((int)(25.0D * this.widthScale));

    textBottomOfVideo.setLayoutParams(textBottomOfVideoParams);
    textBottomOfVideo.setTextColor(Color.parseColor("#ffffff"));
    textBottomOfVideo.setGravity(16);
    textBottomOfVideo.setTextSize(0, (int)(26.0D * this.heightScale));
    textBottomOfVideo.setTypeface(Typeface.SANS_SERIF, 0);
    textBottomOfVideo.setText(this.resources.videoBottomText);

    contentLayout.addView(textBottomOfVideo);

    contentHolder.addView(contentLayout);

    this.thumbnailView = new ImageView(this.context);
    FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(this.screenWidth, getThumbnailHeight());

    thumbParams.gravity = 48;
    // The offset equals the header height (100 × widthScale) plus its 40 + 17 heightScale margins.
    // This places the thumbnail exactly over the video view, which comes right after the header in
    // the column.
    thumbParams.topMargin = ((int)(100.0D * this.widthScale) + (int)(57.0D * this.heightScale));

    this.thumbnailView.setLayoutParams(thumbParams);

    this.thumbnailView.setScaleType(ImageView.ScaleType.FIT_START);
    this.thumbnailView.setBackgroundColor(-16777216);

    this.thumbnailView.setVisibility(4);

    if (this.hasThumbnail) {
      // The thumbnail is only fetched when initFields found a non-empty landscape image URL. It
      // stays INVISIBLE until onCompletion shows it.
      ImageLoader.loadImage(this.context, this.thumbnailUrl, this.thumbnailView, (int)(100.0D * this.widthScale), (int)(100.0D * this.widthScale), new ImageLoader.BitmapCallback()
      {
        public void onLoaded(Bitmap bitmap) {
          if (bitmap != null)
            VideoCampaignDialog.this.thumbnailView.setImageBitmap(bitmap);
        }
      });
    }
    contentHolder.addView(this.thumbnailView);

    this.replayLayout = new LinearLayout(this.context);
    FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(this.screenWidth, getVideoHeight());

    newParams.gravity = 48;
    // Uses the same offset as the thumbnail, but the video height, so the translucent overlay
    // covers the whole video area.
    newParams.topMargin = ((int)(100.0D * this.widthScale) + (int)(57.0D * this.heightScale));

    this.replayLayout.setLayoutParams(newParams);

    this.replayLayout.setOrientation(0);
    this.replayLayout.setGravity(17);
    this.replayLayout.setBackgroundColor(Color.parseColor("#b3000000"));
    this.replayLayout.setVisibility(8);

    replayButtonColumn.setLayoutParams(new LinearLayout.LayoutParams((int)(98.0D * this.widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams replayColumnParams = (LinearLayout.LayoutParams)replayButtonColumn.getLayoutParams();
    replayColumnParams.rightMargin = ((int)(52.0D * this.widthScale));

    replayButtonColumn.setOrientation(1);
    replayButtonColumn.setGravity(17);

    replayIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(98.0D * this.widthScale), (int)(98.0D * this.widthScale)));

    LinearLayout.LayoutParams replayParams = (LinearLayout.LayoutParams)replayIcon.getLayoutParams();
    replayParams.bottomMargin = ((int)(6.0D * this.heightScale));
    replayIcon.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/mov_re_btn.png"));

    replayIcon.setOnClickListener(new View.OnClickListener()
    {
      // Replay only swaps visibility back to the video view. It does not restart playback or reset
      // videoCompleted.
      public void onClick(View v) {
        try {
          VideoCampaignDialog.this.videoView.setVisibility(0);
          VideoCampaignDialog.this.replayLayout.setVisibility(4);
          VideoCampaignDialog.this.thumbnailView.setVisibility(4);
        }
        catch (Exception e)
        {
        }
      }
    });
    replayText.setTextSize(0, (int)(24.0D * this.heightScale));
    replayText.setTypeface(Typeface.SANS_SERIF, 0);
    replayText.setLayoutParams(new LinearLayout.LayoutParams((int)(98.0D * this.widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

    replayText.setGravity(17);
    replayText.setTextColor(Color.parseColor("#ffffff"));
    replayText.setText(this.resources.replayText);

    replayButtonColumn.addView(replayIcon);
    replayButtonColumn.addView(replayText);

    landingButtonColumn.setLayoutParams(new LinearLayout.LayoutParams((int)(98.0D * this.widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

    landingButtonColumn.setOrientation(1);
    landingButtonColumn.setGravity(17);

    landingIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(98.0D * this.widthScale), (int)(98.0D * this.widthScale)));

    LinearLayout.LayoutParams landingParams = (LinearLayout.LayoutParams)landingIcon.getLayoutParams();
    landingParams.bottomMargin = ((int)(6.0D * this.heightScale));

    landingIcon.setOnClickListener(new View.OnClickListener()
    {
      // Opens the campaign's redirect URL while leaving this dialog open, unlike onActionClick,
      // which dismisses it.
      public void onClick(View v) {
        try {
          Logger.log(VideoCampaignDialog.this.context, "APVideoCampaignDialog", "landingByBrowser url = " + VideoCampaignDialog.this.campaign.getRedirectUrl(), 3);
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(VideoCampaignDialog.this.campaign.getRedirectUrl()));
          intent.addFlags(603979776);
          VideoCampaignDialog.this.context.startActivity(intent);
        }
        catch (Exception e)
        {
        }
      }
    });
    landingText.setTextSize(0, (int)(24.0D * this.heightScale));
    landingText.setTypeface(Typeface.SANS_SERIF, 0);
    landingText.setLayoutParams(new LinearLayout.LayoutParams((int)(98.0D * this.widthScale), LinearLayout.LayoutParams.WRAP_CONTENT));

    landingText.setGravity(17);
    landingText.setTextColor(Color.parseColor("#fc2800"));

    landingButtonColumn.addView(landingIcon);
    landingButtonColumn.addView(landingText);

    // Same type-1 rule as the action row: install artwork and text for type 1, link artwork and
    // text otherwise.
    if (this.campaignType == 1) {
      landingIcon.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/mov_down_btn.png"));
      landingText.setText(this.resources.replayInstallText);
    } else {
      landingIcon.setImageBitmap(AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/mov_link_btn.png"));

      landingText.setText(this.resources.replayLinkText);
    }

    this.replayLayout.addView(replayButtonColumn);
    this.replayLayout.addView(landingButtonColumn);

    contentHolder.addView(this.replayLayout);

    this.loadingLayout = new LinearLayout(this.context);

    FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    this.loadingLayout.setLayoutParams(loadingLayoutParams);
    this.loadingLayout.setOrientation(0);
    this.loadingLayout.setGravity(17);

    // Spinner tinted with the theme color. Its layer starts visible and covers everything until
    // hideLoading runs.
    ProgressBar loadingBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
    loadingBar.setLayoutParams(new FrameLayout.LayoutParams((int)(100.0D * this.widthScale), (int)(100.0D * this.widthScale)));

    loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(ThemeColors.getColorCode(0)), PorterDuff.Mode.MULTIPLY);

    this.loadingLayout.addView(loadingBar);

    contentHolder.addView(this.loadingLayout);

    return contentHolder;
  }

  /**
   * Before the video has finished, unless the ad is free, the user only gets the watch-to-end
   * message. Afterwards the redirect URL opens and the dialog closes. Any exception also closes
   * the dialog.
   */
  private void onActionClick()
  {
    try
    {
      if ((this.videoCompleted) || (this.freeAd)) {
        Logger.log(this.context, "APVideoCampaignDialog", "clickLandingBtn redirectURL = " + this.redirectUrl, 3);
        Intent intentRedirectBrowser = new Intent("android.intent.action.VIEW", Uri.parse(this.redirectUrl));
        intentRedirectBrowser.addFlags(603979776);
        this.context.startActivity(intentRedirectBrowser);

        dismiss();
      } else {
        new MessageDialog(this.context).showMessage(this.resources.watchToEndMessage, 1, this.heightScale, 80);
      }
    }
    catch (Exception e)
    {
      dismiss();
    }
  }

  private int getVideoHeight() {
    // Scales the width by 405/720. For example, a width of 1080 gives 1080 / 720 × 405 = 607.5,
    // truncated to 607.
    return (int)(this.screenWidth / 720.0D * 405.0D);
  }

  private int getThumbnailHeight() {
    // Scales the width by 376/720, so a width of 1080 gives 564. That is shorter than the video's
    // 607, and the thumbnail is top-aligned within that area.
    return (int)(this.screenWidth / 720.0D * 376.0D);
  }

  private void hideLoading() {
    try {
      // Wrapped in try because this can run before buildView has created loadingLayout, or after
      // teardown.
      this.loadingLayout.setVisibility(8);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void dismissAlert() {
    // Null-safe and idempotent. The field is cleared even when the alert was not showing.
    if ((this.alertDialog != null) && (this.alertDialog.isShowing()))
      this.alertDialog.dismiss();
    this.alertDialog = null;
  }

  private void showRetryDialog() {
    try {
      dismissAlert();

      String title = this.resources.noticeTitle;
      String description = this.resources.networkRetryMessage;
      String firstButtonText = this.resources.cancelText;
      String secondButtonText = this.resources.retryText;

      // Cancel only closes the alert. Retry shows the loading layer and sends the completion
      // request again, whose reply comes back to handleResponse.
      this.alertDialog = new DialogUtils.OfferDetailDialog(this.context, this.themeResId, title, description, 0.9F, firstButtonText, new View.OnClickListener()
      {
        public void onClick(View v) {
          VideoCampaignDialog.this.dismissAlert();
        }
      }
      , secondButtonText, new View.OnClickListener()
      {
        public void onClick(View v) {
          VideoCampaignDialog.this.dismissAlert();
          VideoCampaignDialog.this.showLoading();
          VideoCampaignDialog.this.sendCompletion();
        }
      }
      , true, null);

      this.alertDialog.setCancelable(false);
      this.alertDialog.show();
    }
    catch (Exception e)
    {
    }
  }

  private void showExitDialog() {
    try {
      dismissAlert();

      String title = this.resources.alertTitle;
      String description = this.resources.exitConfirmMessage;
      String firstButtonText = this.resources.continueText;
      String secondButtonText = this.resources.exitText;

      // Continue closes only the alert. Exit closes the alert and this dialog.
      this.alertDialog = new DialogUtils.OfferDetailDialog(this.context, this.themeResId, title, description, 0.9F, firstButtonText, new View.OnClickListener()
      {
        public void onClick(View v) {
          VideoCampaignDialog.this.dismissAlert();
        }
      }
      , secondButtonText, new View.OnClickListener()
      {
        public void onClick(View v) {
          VideoCampaignDialog.this.dismissAlert();
          VideoCampaignDialog.this.dismiss();
        }
      }
      , true, null);

      this.alertDialog.setCancelable(false);
      this.alertDialog.show();
    }
    catch (Exception e)
    {
    }
  }

  private void sendCompletion() {
    try {
      JSONObject requestData = new JSONObject();
      // The body carries the auth token, the network name and a signature built from the campaign
      // key and auth token.
      requestData.put("auth", this.authToken);
      requestData.put("network", CryptoUtils.getNetworkName(this.context));
      requestData.put("sign", CryptoUtils.makeSignature(this.campaignKey, this.authToken));

      // Request type 11 is the tag that onNetResponseListener uses to route the reply to
      // handleResponse.
      this.networkRequester.requestJson(11, this.completeUrl, requestData, this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void showLoading() {
    try {
      this.loadingLayout.setVisibility(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds three horizontally clipped layers: two white and one in the theme color. ProgressBar
   * looks layers up by id, so ids must list one id per layer in the same order as drawables.
   */
  public Drawable createProgressDrawable()
  {
    Drawable[] drawables = new Drawable[3];
    int[] ids = { 16908288, 16908303, 16908301 };

    for (int i = 0; i < drawables.length; i++) {
      if (i == 0)
      {
        ShapeDrawable bgdraw = new ShapeDrawable();
        bgdraw.getPaint().setColor(-1);
        ClipDrawable clip = new ClipDrawable(bgdraw, 3, 1);
        drawables[i] = clip;
      }
      else if (i == 1)
      {
        ShapeDrawable pdraw = new ShapeDrawable();
        pdraw.getPaint().setColor(-1);
        ClipDrawable clip = new ClipDrawable(pdraw, 3, 1);
        drawables[i] = clip;
      }
      else if (i == 2) {
        ShapeDrawable sdraw = new ShapeDrawable();
        sdraw.getPaint().setColor(Color.parseColor(ThemeColors.getColorCode(0)));
        ClipDrawable clip = new ClipDrawable(sdraw, 3, 1);
        drawables[i] = clip;
      }
    }

    LayerDrawable proDraw = new LayerDrawable(drawables);
    for (int i = 0; i < drawables.length; i++) {
      proDraw.setId(i, ids[i]);
    }

    return proDraw;
  }

  public void onBackPressed()
  {
    // Free ads and finished videos close at once. Otherwise the exit confirmation appears.
    if ((this.videoCompleted) || (this.freeAd))
      dismiss();
    else
      showExitDialog();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    // These attributes replace the window's attributes with a heavily dimmed background.
    windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    windowParams.dimAmount = 0.9F;
    getWindow().setAttributes(windowParams);

    initFields();
    setContentView(buildView());

    // Loading starts 500 ms after the view is set. The posted Runnable uses videoView, which
    // buildView has just created.
    this.videoView.postDelayed(new Runnable()
    {
      public void run() {
        VideoCampaignDialog.this.showLoading();
        VideoCampaignDialog.this.loadVideo();
      }
    }, 500L);
  }

  public void onNetResponseListener(int requestType, NetResponse netResponse)
  {
    // Only request type 11 is handled. Any other type is ignored.
    switch (requestType) {
    case 11:
      handleResponse(netResponse);
    }
  }

  public void onStop() {
    super.onStop();

    // Views are recycled before playback stops. The video view field is then nulled, so the dialog
    // cannot play again after stopping.
    RecycleUtils.recursiveRecycle(getWindow().getDecorView());

    hideLoading();

    if (this.videoView != null) {
      this.videoView.stopPlayback();
      this.videoView = null;
    }

    if (this.timeText != null) {
      // Removing the pending callback and nulling the task together stop the 100 ms countdown
      // loop.
      this.timeText.removeCallbacks(this.countdownTask);
    }

    if (this.countdownTask != null)
      this.countdownTask = null;
  }

  // VideoView that measures to a fixed size when one was given
  public class FixedVideoView extends VideoView {
    private int fixedWidth;
    private int fixedHeight;
    private boolean sizeFixed = false;

    /**
     * The only constructor always sets sizeFixed, so measuring uses the size given here.
     */
    public FixedVideoView(Context context, int w, int h) {
      super(context, null);

      this.fixedWidth = w;
      this.fixedHeight = h;
      this.sizeFixed = true;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      // super.onMeasure runs first, then its result is overwritten with the fixed size, ignoring
      // the parent's measure specs.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      if (this.sizeFixed) {
        setMeasuredDimension(this.fixedWidth, this.fixedHeight);
      } else {
        WindowManager wm = (WindowManager)getContext().getSystemService("window");

        Display display = wm.getDefaultDisplay();

        setMeasuredDimension(display.getWidth(), display.getHeight());
      }
    }
  }
}
