/*
 * Shows a full-window dialog that lists completed campaigns (date, title, reward) fetched from a
 * server and, when plusLock is set, a gauge panel under the list. onCreate dims the window, then
 * initResources creates the drawables, config and request manager, and buildLayout builds the
 * header and body views. With plusLock, requestGauge runs first and its response, parsed by
 * parseGauge, always chains requestHistory; otherwise requestHistory runs directly.
 * onNetResponseListener routes each reply by request id. parseHistory refills the shared items
 * list, calls updateGauge and refreshes the adapter. A progress dialog covers each request, and an
 * error dialog offers to send the request again.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.AssetBitmaps;
import com.igaworks.adpopcorn.cores.ParamHandler;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.cores.model.HistoryItem;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager;
import com.igaworks.adpopcorn.style.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog passes itself as the response listener to every request it sends, so all server
 * replies come back through onNetResponseListener.
 */
public class CampaignHistoryDialog extends Dialog implements HttpRequestManager.ResponseListener {

	/**
	 * Raw list of HistoryItem objects. The same instance is handed to HistoryAdapter in buildBody,
	 * so it is cleared and refilled in place and never reassigned after the adapter exists.
	 */
	private ArrayList items;
	private LinearLayout rootLayout;
	private Context context;
	private HttpRequestManager requester;
	private SdkSettings config;
	private boolean plusLock;
	private boolean tablet;
	/**
	 * Set true only when a gauge reply has Result true. Together with plusLock it decides whether
	 * updateGauge shows the gauge panel or hides it.
	 */
	private boolean gaugeReady;
	/**
	 * The gauge views are created only when plusLock is true and stay null otherwise. updateGauge
	 * checks plusLock before it touches them.
	 */
	private LinearLayout gaugeLayout, gaugeBody;
	private TextView rewardText, percentText;
	private LinearLayout gaugeTrack, gaugeFill;
	private ImageView gaugeIcon;
	/**
	 * Gauge value from the server, used as a percentage. updateGauge multiplies it into the fill
	 * width and prints it as "N%". It keeps its last value if a later reply lacks the key.
	 */
	private int gauge = 0;
	/**
	 * Reward text shown beside the gauge. Its length picks the font size in updateGauge.
	 */
	private String maxReward = "";
	private TextView footerView;
	private GradientDrawable boxDrawable;
	private GradientDrawable gaugeFillDrawable;
	private GradientDrawable borderDrawable;

	private ListView historyList;
	private HistoryAdapter adapter;
	/**
	 * At most one progress dialog exists at a time: showProgress dismisses any previous one, and
	 * dismissProgress nulls the field.
	 */
	private DialogUtils.ProgressDialog progressDialog;
	private DialogUtils.OfferDetailDialog alertDialog;
	private int themeResId;
	private double scaleW;
	private double scaleH;
	private ParamHandler paramHandler;
	private boolean fullScreen;

	public CampaignHistoryDialog(Context context, int themeResId, boolean plusLock, boolean tablet, SdkSettings config, double scaleW, double scaleH,
			boolean fullScreen) {
		super(context, themeResId);
		this.context = context;
		this.themeResId = themeResId;
		this.plusLock = plusLock;
		this.tablet = tablet;
		this.config = config;

		this.scaleW = ScreenMetrics.getWidthScale();
		this.scaleH = ScreenMetrics.getHeightScale();

		this.fullScreen = fullScreen;
	}

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		// The window dims everything behind the dialog at 90 percent.
		WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams();
		layoutparams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutparams.dimAmount = .9f;

		getWindow().setAttributes(layoutparams);

		// initResources must run before buildLayout, because buildBody uses borderDrawable and
		// boxDrawable. Both must run before any request, since the requests use requester and
		// paramHandler and their replies write into the views.
		initResources();
		buildLayout();

		// When plusLock is set, only the gauge is requested here. parseGauge then requests the
		// history, so the list always loads after the gauge.
		if (this.plusLock)
			requestGauge();
		else
			requestHistory();
	}

	/**
	 * config is fetched again from LanguageResources.getInstance, so the instance passed to the
	 * constructor is replaced here. gaugeReady is reset so the gauge stays hidden until a
	 * successful gauge reply.
	 */
	private void initResources() {

		this.config = SdkSettings.getInstance(this.context);

		if (this.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// White rectangle with a 2-pixel translucent black stroke, used as the gauge body's
		// background.
		borderDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFFFFFFF });
		borderDrawable.setShape(GradientDrawable.RECTANGLE);
		borderDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		borderDrawable.setStroke(2, Color.parseColor("#33000000"));

		// White box with a thin grey border, drawn as the empty gauge track.
		boxDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFFFFF, 0xFFFFFFFF });
		boxDrawable.setShape(GradientDrawable.RECTANGLE);
		boxDrawable.setCornerRadius(1);
		boxDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		boxDrawable.setStroke(1, Color.parseColor("#ced4da"));

		// Solid fill for the gauge bar. It is applied only in updateGauge, so the fill stays blank
		// until gauge data arrives.
		gaugeFillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF1DB7FF, 0xFF1DB7FF });
		gaugeFillDrawable.setShape(GradientDrawable.RECTANGLE);
		gaugeFillDrawable.setCornerRadius(1);
		gaugeFillDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		paramHandler = AppConfig.getInstance(this.context).getConfig();
		requester = new HttpRequestManager(context);

		gaugeReady = false;
	}

	private void buildLayout() {
		// The root stacks the header above the body. The body matches its parent's height, so it
		// takes the rest of the window below the header.
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(buildHeader());
		rootLayout.addView(buildBody());

		setContentView(rootLayout);
	}

	/**
	 * The header bar is 96 units high, scaled by scaleH. It holds a centred title and a close
	 * button on the right.
	 */
	private RelativeLayout buildHeader() {
		RelativeLayout header = new RelativeLayout(context);
		header.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (96 * scaleH)));

		header.setBackgroundColor(ThemeColors.getTitleBarColor());

		TextView title = new TextView(context);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		title.setLayoutParams(titleParams);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scaleH));
		title.setText(config.titleText);
		title.setTypeface(Typeface.DEFAULT);
		title.setTextColor(Color.WHITE);

		header.addView(title);

		ImageView closeButton = new ImageView(context);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int) (28 * scaleW), (int) (28 * scaleW));
		closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeParams.rightMargin = (int) (25 * scaleW);
		closeButton.setLayoutParams(closeParams);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

		// If the icon cannot be loaded, the button keeps no image but still takes its 28-unit
		// square and still closes the dialog when tapped.
		Bitmap closeIcon = AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/ic_close.png");
		if (closeIcon != null) {
			closeButton.setImageBitmap(closeIcon);
		}

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses only this dialog. Requests already sent still deliver to
				// onNetResponseListener.
				CampaignHistoryDialog.this.dismiss();
			}
		});

		header.addView(closeButton);

		return header;
	}

	/**
	 * Builds the column header row, the history list and, with plusLock, the gauge panel. The
	 * three column widths (phone 216/298/166, tablet 315/556/315, each scaled by scaleW) must stay
	 * equal to the container widths in HistoryAdapter.getView, or the rows will not line up under
	 * the headers.
	 */
	private LinearLayout buildBody() {
		LinearLayout body = new LinearLayout(context);
		body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		body.setOrientation(LinearLayout.VERTICAL);
		body.setBackgroundColor(Color.WHITE);
		body.setGravity(Gravity.CENTER_HORIZONTAL);

		body.setFocusable(true);
		body.setFocusableInTouchMode(true);

		body.setPadding((int) (17 * scaleW), 0, (int) (17 * scaleW), 0);

		LinearLayout tableHeader = new LinearLayout(context);
		LinearLayout.LayoutParams tableHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * scaleH));

		if (tablet)
			tableHeaderParams.topMargin = (int) (17 * scaleH);
		else
			tableHeaderParams.topMargin = (int) (15 * scaleH);

		tableHeader.setLayoutParams(tableHeaderParams);
		tableHeader.setOrientation(LinearLayout.HORIZONTAL);
		tableHeader.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView dateHeader = new TextView(context);
		LinearLayout.LayoutParams dateHeaderParams;

		if (tablet)
			dateHeaderParams = new LinearLayout.LayoutParams((int) (315 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
		else
			dateHeaderParams = new LinearLayout.LayoutParams((int) (216 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);

		dateHeaderParams.rightMargin = (int) (5 * scaleW);
		dateHeader.setLayoutParams(dateHeaderParams);

		dateHeader.setGravity(Gravity.CENTER);
		TextStyler.applyStyle(dateHeader, config.dateHeaderText, 24, 0, Color.parseColor("#212529"), null, 0, 0, TextUtils.TruncateAt.END, false, scaleH);
		dateHeader.setBackgroundColor(Color.parseColor("#f1f3f5"));

		tableHeader.addView(dateHeader);

		TextView titleHeader = new TextView(context);

		LinearLayout.LayoutParams titleHeaderParams;

		if (tablet)
			titleHeaderParams = new LinearLayout.LayoutParams((int) (556 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
		else
			titleHeaderParams = new LinearLayout.LayoutParams((int) (298 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);

		titleHeaderParams.rightMargin = (int) (5 * scaleW);

		titleHeader.setLayoutParams(titleHeaderParams);

		titleHeader.setGravity(Gravity.CENTER);
		TextStyler.applyStyle(titleHeader, config.titleHeaderText, 24, 0, Color.parseColor("#212529"), null, 0, 0, TextUtils.TruncateAt.END, false, scaleH);
		titleHeader.setBackgroundColor(Color.parseColor("#f1f3f5"));

		tableHeader.addView(titleHeader);

		TextView rewardHeader = new TextView(context);

		if (tablet)
			rewardHeader.setLayoutParams(new LinearLayout.LayoutParams((int) (315 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT));
		else
			rewardHeader.setLayoutParams(new LinearLayout.LayoutParams((int) (166 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT));

		rewardHeader.setGravity(Gravity.CENTER);
		TextStyler.applyStyle(rewardHeader, config.rewardHeaderText, 24, 0, Color.parseColor("#212529"), null, 0, 0, TextUtils.TruncateAt.END, false, scaleH);
		rewardHeader.setBackgroundColor(Color.parseColor("#f1f3f5"));

		tableHeader.addView(rewardHeader);

		body.addView(tableHeader);

		// Created here and shared with the adapter below. parseHistory fills it later.
		items = new ArrayList();

		historyList = new ListView(context);
		// Zero height with weight 1 lets the list take all the space between the column header and
		// the gauge panel, so the gauge stays pinned at the bottom.
		historyList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		adapter = new HistoryAdapter(context, items);
		historyList.setAdapter(adapter);
		// A transparent 1-pixel divider leaves a one-pixel gap between rows. The transparent
		// selector removes the press highlight.
		historyList.setDivider(new ColorDrawable(0x00000000));
		historyList.setDividerHeight(1);
		historyList.setSelector(new ColorDrawable(0x00000000));
		// The footer's text is set only in parseHistory: an empty-history message when no items
		// came back, otherwise the usual footer text.
		footerView = new TextView(this.context);

		AbsListView.LayoutParams footerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		footerView.setPadding(0, (int) (32 * scaleH), 0, (int) (25 * scaleH));
		footerView.setLayoutParams(footerLayoutParams);
		footerView.setGravity(Gravity.CENTER);
		historyList.addFooterView(footerView);
		body.addView(historyList);

		// The gauge panel is built only in plusLock mode. It starts INVISIBLE, so it keeps its
		// space until updateGauge shows it or sets it to GONE.
		if (plusLock) {
			gaugeLayout = new LinearLayout(context);
			LinearLayout.LayoutParams gaugeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			gaugeLayoutParams.bottomMargin = (int) (17 * scaleH);

			gaugeLayout.setLayoutParams(gaugeLayoutParams);
			gaugeLayout.setOrientation(LinearLayout.VERTICAL);
			gaugeLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			LinearLayout gaugeTitle = new LinearLayout(context);
			LinearLayout.LayoutParams gaugeTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * scaleH));
			gaugeTitleParams.bottomMargin = (int) (23 * scaleH);
			gaugeTitle.setLayoutParams(gaugeTitleParams);
			gaugeTitle.setOrientation(LinearLayout.HORIZONTAL);

			ImageView gaugeBar = new ImageView(context);
			// The vertical accent bar is a fixed 3 pixels wide and is not scaled.
			LinearLayout.LayoutParams gaugeBarParams = new LinearLayout.LayoutParams(3, (int) (30 * scaleH));
			gaugeBarParams.rightMargin = (int) (8 * scaleW);
			gaugeBarParams.leftMargin = (int) (9 * scaleW);
			gaugeBarParams.gravity = Gravity.CENTER;
			gaugeBar.setLayoutParams(gaugeBarParams);
			gaugeBar.setBackgroundColor(Color.parseColor(ThemeColors.toHex(0xFF1DB6FE)));

			gaugeTitle.addView(gaugeBar);

			TextView gaugeTitleText = new TextView(context);
			LinearLayout.LayoutParams gaugeTitleTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			gaugeTitleTextParams.gravity = Gravity.CENTER;
			gaugeTitleTextParams.rightMargin = (int) (10 * scaleW);
			gaugeTitleText.setLayoutParams(gaugeTitleTextParams);
			gaugeTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (25 * scaleH));
			gaugeTitleText.setTypeface(Typeface.DEFAULT);
			gaugeTitleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			gaugeTitleText.setTextColor(Color.parseColor("#212529"));
			gaugeTitleText.setIncludeFontPadding(false);

			gaugeTitleText.setText(config.gaugeTitle);

			gaugeTitle.addView(gaugeTitleText);

			gaugeLayout.addView(gaugeTitle);

			gaugeBody = new LinearLayout(context);

			LinearLayout.LayoutParams gaugeBodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (122 * scaleH));

			gaugeBody.setLayoutParams(gaugeBodyParams);
			gaugeBody.setPadding((int) (25 * scaleW), 0, (int) (25 * scaleW), 0);
			gaugeBody.setOrientation(LinearLayout.HORIZONTAL);
			gaugeBody.setGravity(Gravity.CENTER);
			gaugeBody.setBackgroundDrawable(borderDrawable);

			gaugeIcon = new ImageView(context);
			gaugeIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (92 * scaleH), (int) (85 * scaleH)));

			gaugeBody.addView(gaugeIcon);

			LinearLayout status = new LinearLayout(context);
			LinearLayout.LayoutParams statusParams;

			if (tablet) {
				statusParams = new LinearLayout.LayoutParams((int) (930 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
				statusParams.setMargins((int) (23 * scaleW), 0, (int) (13 * scaleW), 0);
			} else {
				statusParams = new LinearLayout.LayoutParams((int) (432 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
				statusParams.setMargins((int) (14 * scaleW), 0, (int) (8 * scaleW), 0);
			}

			status.setLayoutParams(statusParams);
			status.setOrientation(LinearLayout.VERTICAL);

			gaugeBody.addView(status);

			// The FrameLayout stacks three children in the same area: the bordered track, the fill
			// on top of it, and the percentage text over both.
			FrameLayout bar = new FrameLayout(context);

			LinearLayout.LayoutParams barParams;

			if (tablet)
				barParams = new LinearLayout.LayoutParams((int) (930 * scaleW), (int) (35 * scaleH));
			else
				barParams = new LinearLayout.LayoutParams((int) (432 * scaleW), (int) (35 * scaleH));

			barParams.topMargin = (int) (27 * scaleH);
			barParams.bottomMargin = (int) (12 * scaleH);

			bar.setLayoutParams(barParams);

			gaugeTrack = new LinearLayout(context);
			if (tablet)
				gaugeTrack.setLayoutParams(new FrameLayout.LayoutParams((int) (930 * scaleW), (int) (35 * scaleH)));
			else
				gaugeTrack.setLayoutParams(new FrameLayout.LayoutParams((int) (432 * scaleW), (int) (35 * scaleH)));
			gaugeTrack.setBackgroundDrawable(boxDrawable);

			bar.addView(gaugeTrack);

			gaugeFill = new LinearLayout(context);

			FrameLayout.LayoutParams gaugeFillParams;

			// The fill is 6 units narrower and 8 units shorter than the track, and has a 3-unit
			// left margin and vertical centring, so it sits inside the track's border. These full
			// widths (924 and 426) equal updateGauge's width at a gauge of 100.
			if (tablet)
				gaugeFillParams = new FrameLayout.LayoutParams((int) (924 * scaleW), (int) (27 * scaleH));
			else
				gaugeFillParams = new FrameLayout.LayoutParams((int) (426 * scaleW), (int) (27 * scaleH));

			gaugeFillParams.gravity = Gravity.CENTER_VERTICAL;
			gaugeFillParams.leftMargin = (int) (3 * scaleW);
			gaugeFill.setLayoutParams(gaugeFillParams);

			bar.addView(gaugeFill);

			percentText = new TextView(context);

			if (tablet)
				percentText.setLayoutParams(new FrameLayout.LayoutParams((int) (930 * scaleW), (int) (35 * scaleH)));
			else
				percentText.setLayoutParams(new FrameLayout.LayoutParams((int) (432 * scaleW), (int) (35 * scaleH)));

			percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24 * scaleH));
			percentText.setTypeface(Typeface.DEFAULT);
			percentText.setGravity(Gravity.CENTER);
			percentText.setTextColor(Color.parseColor("#212529"));

			bar.addView(percentText);

			status.addView(bar);

			TextView hint = new TextView(context);

			LinearLayout.LayoutParams hintParams;

			if (tablet)
				hintParams = new LinearLayout.LayoutParams((int) (930 * scaleW), ViewGroup.LayoutParams.WRAP_CONTENT);
			else
				hintParams = new LinearLayout.LayoutParams((int) (432 * scaleW), ViewGroup.LayoutParams.WRAP_CONTENT);

			hint.setLayoutParams(hintParams);

			hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16 * scaleH));
			hint.setTypeface(Typeface.DEFAULT);
			hint.setGravity(Gravity.CENTER);
			hint.setTextColor(Color.parseColor("#495057"));
			hint.setIncludeFontPadding(false);

			hint.setText(config.gaugeHint);

			status.addView(hint);

			rewardText = new TextView(context);

			// Zero width with weight 1 gives the reward text whatever width is left in gaugeBody
			// after the icon and the status column.
			LinearLayout.LayoutParams rewardParams = new LinearLayout.LayoutParams(0, (int) (35 * scaleH), 1);
			rewardParams.topMargin = (int) (27 * scaleH);
			rewardParams.gravity = Gravity.TOP;
			rewardText.setLayoutParams(rewardParams);

			rewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24 * scaleH));
			rewardText.setTypeface(Typeface.DEFAULT);
			rewardText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			rewardText.setIncludeFontPadding(false);
			rewardText.setTextColor(Color.parseColor("#212529"));

			gaugeBody.addView(rewardText);

			gaugeLayout.addView(gaugeBody);

			body.addView(gaugeLayout);

			gaugeLayout.setVisibility(View.INVISIBLE);
		}

		return body;
	}

	/**
	 * Accepts the history only when the body is non-empty, Result is true and CompletedCampaigns
	 * is present and not null. Every other case, including a JSON parse failure, shows the error
	 * dialog. Campaign entries missing Title, Date or Reward get an empty string for that field
	 * instead of failing.
	 */
	private void parseHistory(NetResponse response) {
		dismissProgress();
		try {
			if (response == null || response.getBody() == null || response.getBody().length() <= 0) {
				showErrorDialog();
				return;
			}
			JSONObject json = new JSONObject(response.getBody());
			if (json.getBoolean("Result") && json.has("CompletedCampaigns") && !json.isNull("CompletedCampaigns")) {
				JSONArray completedCampaigns = json.getJSONArray("CompletedCampaigns");

				// Cleared in place rather than replaced, because the adapter reads this same list
				// instance.
				if (items != null)
					items.clear();

				for (int i = 0; i < completedCampaigns.length(); i++) {
					JSONObject campaign = completedCampaigns.getJSONObject(i);

					String title = "";
					if (campaign.has("Title") && !campaign.isNull("Title"))
						title = campaign.getString("Title");

					String date = "";
					if (campaign.has("Date") && !campaign.isNull("Date"))
						date = campaign.getString("Date");

					String reward = "";
					if (campaign.has("Reward") && !campaign.isNull("Reward"))
						reward = campaign.getString("Reward");

					HistoryItem item = new HistoryItem();
					item.setTitle(title);
					item.setDate(date);
					item.setReward(reward);

					items.add(item);

				}

				// The gauge is drawn here, after the gauge reply has already set gaugeReady, gauge
				// and maxReward, so the panel appears together with the list.
				updateGauge();

				if (tablet && items != null) {
					items.size();
				}
				// Tells the ListView to call getCount and getView again over the refilled list.
				adapter.notifyDataSetChanged();

				// Zero campaigns shows the empty-history message in the footer. Any other count
				// shows the usual footer text.
				if (items != null && items.size() == 0)
					TextStyler.applyStyle(footerView, config.emptyHistoryText, 23, 0, Color.parseColor("#adb5bd"), null, 0, 0, TextUtils.TruncateAt.END, false, scaleH);
				else
					TextStyler.applyStyle(footerView, config.historyFooterText, 23, 0, Color.parseColor("#adb5bd"), null, 0, 0, TextUtils.TruncateAt.END, false, scaleH);

			} else {
				showErrorDialog();
			}

		} catch (Exception e) {
			dismissProgress();
			showErrorDialog();
		}
	}

	/**
	 * Stores the gauge state only. Whatever the outcome, it then calls requestHistory, and
	 * updateGauge decides later whether to show the panel. A null or empty body leaves gaugeReady
	 * unchanged, and it is false since initResources. A parse failure forces it to false, so the
	 * panel ends up GONE.
	 */
	private void parseGauge(NetResponse response) {
		try {

			if (response != null && response.getBody() != null && response.getBody().length() > 0) {

				JSONObject json = new JSONObject(response.getBody());

				boolean result = json.getBoolean("Result");

				if (result) {
					gaugeReady = true;

					if (json.has("Gauge") && !json.isNull("Gauge"))
						gauge = json.getInt("Gauge");

					if (json.has("MaxGaugeReward") && !json.isNull("MaxGaugeReward"))
						maxReward = json.getString("MaxGaugeReward");
				} else {
					gaugeReady = false;
				}

			}

		} catch (Exception e) {
			dismissProgress();
			gaugeReady = false;
		}
		// the history list is loaded after the gauge in either case
		requestHistory();
	}

	/**
	 * Shows a non-cancelable progress dialog, then posts the app key, usn, adid and the device's
	 * language code as JSON with request id 8. onNetResponseListener maps that id to parseHistory.
	 * AppConfig.useStagingServer picks the endpoint. If building or sending the request throws,
	 * the progress is closed and no error dialog is shown.
	 */
	private void requestHistory() {
		try {
			this.showProgress(false);

			Locale sysLocale = Locale.getDefault();

			JSONObject body = new JSONObject();

			body.put("app_key", this.paramHandler.getAppKey());
			body.put("usn", this.paramHandler.getUsn());
			body.put("adid", this.paramHandler.getAdId());
			body.put("language", sysLocale.getLanguage());

			// request id 8: campaign history
			if (AppConfig.useStagingServer)
				requester.requestJson(8,
				"https://api-staging.example/ap/v3/sdk/media/MediaService.svc/campaignhistory", body, this);
			else
				requester.requestJson(8,

				"https://api.example/ap/v3/sdk/media/MediaService.svc/campaignhistory", body, this);
		} catch (Exception e) {
			dismissProgress();
		}

	}

	/**
	 * Same payload as requestHistory, sent with request id 20, which onNetResponseListener maps to
	 * parseGauge. A failure here only closes the progress, so the history is never requested.
	 */
	private void requestGauge() {
		try {

			this.showProgress(false);

			Locale sysLocale = Locale.getDefault();

			JSONObject body = new JSONObject();

			body.put("app_key", paramHandler.getAppKey());
			body.put("usn", this.paramHandler.getUsn());
			body.put("adid", this.paramHandler.getAdId());
			body.put("language", sysLocale.getLanguage());

			// request id 20: PlusLock gauge
			if (AppConfig.useStagingServer)
				requester.requestJson(20, "https://api-staging.example/ap/v3/sdk/pluslock/pluslockservice.svc/pluslockgauge",
						body, this);
			else
				requester.requestJson(20, "https://api.example/ap/v3/sdk/pluslock/pluslockservice.svc/pluslockgauge", body, this);

		} catch (Exception e) {
			this.dismissProgress();
		}

	}

	/**
	 * Nulling the field after dismissing makes repeated calls harmless. onNetResponseListener and
	 * parseHistory both call this for the same reply.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the panel only when plusLock and gaugeReady are both true; otherwise an existing panel
	 * becomes GONE and gives its space to the list. Any exception is swallowed, so a failed update
	 * leaves the views as they were.
	 */
	private void updateGauge() {
		try {

			if (plusLock && gaugeReady) {
				gaugeLayout.setVisibility(View.VISIBLE);

				if (rewardText != null) {
					if (maxReward != null && maxReward.length() != 0) {
						// Long rewards get a smaller font. Seven or more characters use 15 units;
						// five or six, such as "10,000", use 20; shorter text keeps the 24 set in
						// buildBody.
						if (maxReward.length() >= 7)
							rewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (15 * scaleH));
						else if (maxReward.length() >= 5)
							rewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * scaleH));
					} else {
						rewardText.setText("");
					}

					rewardText.setText(maxReward);

				}

				if (percentText != null) {
					percentText.setText(gauge + "%");
				}

				if (gaugeFill != null) {

					FrameLayout.LayoutParams gaugeFillParams;

					// The fill width grows linearly with gauge. For example, a tablet at 30
					// percent gives 9.24 × 30 = 277 × scaleW, and 100 reaches the full 924 inner
					// width.
					if (tablet)
						gaugeFillParams = new FrameLayout.LayoutParams((int) (9.24 * gauge * scaleW), (int) (27 * scaleH));
					else
						gaugeFillParams = new FrameLayout.LayoutParams((int) (4.26 * gauge * scaleW), (int) (27 * scaleH));

					gaugeFillParams.gravity = Gravity.CENTER_VERTICAL;
					gaugeFillParams.leftMargin = (int) (3 * scaleW);
					gaugeFill.setLayoutParams(gaugeFillParams);
					// The fill's background is applied only here, so before the first successful
					// update the fill area draws nothing over the track.
					gaugeFill.setBackgroundDrawable(gaugeFillDrawable);
				}

				Bitmap plusLockImage = AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/ic_pluslock.png");
				if (plusLockImage != null) {
					gaugeIcon.setImageBitmap(plusLockImage);
				}
			} else if (gaugeLayout != null) {
				gaugeLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes any earlier error dialog first, so only one is on screen. The dialog is
	 * non-cancelable, so it closes only through one of its two buttons.
	 */
	private void showErrorDialog() {
		try {
			dismissErrorDialog();
			String errorMessage = config.errorMessage;
			String title = config.errorTitle;
			String retryText = config.retryText;
			String closeText = config.closeText;
			alertDialog = new DialogUtils.OfferDetailDialog(context, themeResId, title, errorMessage, 0.4f, closeText, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This listener only closes the error dialog and leaves the history dialog as
					// it is.
					dismissErrorDialog();

				}
			}, retryText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This listener sends the starting request again: the gauge when plusLock is
					// set, which then chains the history again. Then it closes the error dialog.
					if (plusLock)
						requestGauge();
					else
						requestHistory();
					dismissErrorDialog();
				}
			}, tablet, null);

			alertDialog.setCancelable(false);
			alertDialog.show();
		} catch (Exception e) {
		}

	}

	private void dismissErrorDialog() {
		// The reference is cleared only when the dialog was still showing. Otherwise it is left in
		// place, and showErrorDialog overwrites it.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Binds the shared items list to three-column rows whose widths mirror the column headers
	 * built in buildBody.
	 */
	private class HistoryAdapter extends BaseAdapter {

		private List items;
		private Context context;

		public HistoryAdapter(Context context, List items) {
			this.context = context;
			this.items = items;

		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows only its footer.
			return (items == null) ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			LinearLayout row = null;
			TextView date = null;
			TextView title = null;
			TextView reward = null;

			if (v == null) {
				row = new LinearLayout(context);
				row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (50 * scaleH)));
				row.setGravity(Gravity.CENTER);
				row.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout dateContainer = new LinearLayout(context);
				LinearLayout.LayoutParams dateContainerParams;

				if (tablet)
					dateContainerParams = new LinearLayout.LayoutParams((int) (315 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
				else
					dateContainerParams = new LinearLayout.LayoutParams((int) (216 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);

				dateContainerParams.rightMargin = (int) (5 * scaleW);
				dateContainer.setLayoutParams(dateContainerParams);
				dateContainer.setGravity(Gravity.CENTER);
				dateContainer.setOrientation(LinearLayout.VERTICAL);

				date = new TextView(context);

				if (tablet)
					date.setLayoutParams(new LinearLayout.LayoutParams((int) (284 * scaleW), 0, 1));
				else
					date.setLayoutParams(new LinearLayout.LayoutParams((int) (180 * scaleW), 0, 1));

				date.setGravity(Gravity.CENTER);
				// The id lets a recycled row find this view again through findViewById(0) in the
				// else branch below.
				date.setId(0);

				ImageView dateVSplitter = new ImageView(context);
				// A one-pixel line under each cell acts as that cell's bottom rule.
				dateVSplitter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				dateVSplitter.setBackgroundColor(Color.parseColor("#dee2e6"));

				dateContainer.addView(date);
				dateContainer.addView(dateVSplitter);

				row.addView(dateContainer);

				LinearLayout titleContainer = new LinearLayout(context);

				LinearLayout.LayoutParams titleContainerParams;

				if (tablet)
					titleContainerParams = new LinearLayout.LayoutParams((int) (556 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
				else
					titleContainerParams = new LinearLayout.LayoutParams((int) (298 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);

				titleContainerParams.rightMargin = (int) (5 * scaleW);
				titleContainer.setLayoutParams(titleContainerParams);
				titleContainer.setGravity(Gravity.CENTER);
				titleContainer.setOrientation(LinearLayout.VERTICAL);

				title = new TextView(context);

				LinearLayout.LayoutParams titleParams;

				if (tablet)
					titleParams = new LinearLayout.LayoutParams((int) (527 * scaleW), 0, 1);
				else
					titleParams = new LinearLayout.LayoutParams((int) (260 * scaleW), 0, 1);

				titleParams.rightMargin = (int) (5 * scaleW);
				title.setLayoutParams(titleParams);

				title.setGravity(Gravity.CENTER);
				title.setId(1);
				ImageView titleVSplitter = new ImageView(context);
				titleVSplitter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				titleVSplitter.setBackgroundColor(Color.parseColor("#e9e9e9"));

				titleContainer.addView(title);
				titleContainer.addView(titleVSplitter);

				row.addView(titleContainer);

				LinearLayout rewardContainer = new LinearLayout(context);
				LinearLayout.LayoutParams rewardContainerParams;

				if (tablet)
					rewardContainerParams = new LinearLayout.LayoutParams((int) (315 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);
				else
					rewardContainerParams = new LinearLayout.LayoutParams((int) (166 * scaleW), ViewGroup.LayoutParams.MATCH_PARENT);

				rewardContainerParams.rightMargin = (int) (5 * scaleW);
				rewardContainer.setLayoutParams(rewardContainerParams);
				rewardContainer.setGravity(Gravity.CENTER);
				rewardContainer.setOrientation(LinearLayout.VERTICAL);

				reward = new TextView(context);

				if (tablet)
					reward.setLayoutParams(new LinearLayout.LayoutParams((int) (284 * scaleW), 0, 1));
				else
					reward.setLayoutParams(new LinearLayout.LayoutParams((int) (128 * scaleW), 0, 1));

				reward.setGravity(Gravity.CENTER);
				reward.setId(2);
				ImageView rewardVSplitter = new ImageView(context);
				rewardVSplitter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				rewardVSplitter.setBackgroundColor(Color.parseColor("#e9e9e9"));

				rewardContainer.addView(reward);
				rewardContainer.addView(rewardVSplitter);

				row.addView(rewardContainer);
			} else {
				// Recycled views are always rows built by this method, so the cast to LinearLayout
				// holds.
				row = (LinearLayout) v;
				date = (TextView) row.findViewById(0);
				title = (TextView) row.findViewById(1);
				reward = (TextView) row.findViewById(2);
			}

			TextStyler.applyStyle(date, ((HistoryItem) (items.get(position))).getDate(), 20, 0, Color.parseColor("#495057"), null, 0, 1, TextUtils.TruncateAt.END, false, scaleH);
			TextStyler.applyStyle(title, ((HistoryItem) (items.get(position))).getTitle(), 20, 0, Color.parseColor("#495057"), null, 0, 1, TextUtils.TruncateAt.END, false, scaleH);
			TextStyler.applyStyle(reward, ((HistoryItem) (items.get(position))).getReward(), 20, 0, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TextUtils.TruncateAt.END, false, scaleH);

			return row;

		}
	}

	/**
	 * The dialog's context must be an Activity. Otherwise the cast throws, the exception is
	 * printed, and no progress is shown. It also shows nothing while the activity is finishing, so
	 * no window is added for an activity that is going away.
	 */
	public void showProgress(boolean showCancel) {
		try {
			this.dismissProgress();
			Activity act = (Activity) context;

			if (act.isFinishing())
				return;

			progressDialog = new DialogUtils.ProgressDialog(this.context, DialogUtils.resolveTheme(context));

			progressDialog.setCancelable(showCancel);
			progressDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the progress dialog first, then routes by request id: 8 goes to parseHistory and 20
	 * to parseGauge. Other ids are ignored, and any exception from the parsers is swallowed here.
	 */
	@Override
	public void onNetResponseListener(int what, NetResponse response) {
		try {

			this.dismissProgress();
			if (what == 8) {
				parseHistory(response);
			} else if (what == 20) {
				parseGauge(response);
			}

		} catch (Exception e) {
		}

	}
}
