/*
 * Shows a full-screen help dialog on a translucent black backdrop, built entirely in code in
 * either a portrait or a landscape arrangement chosen by a constructor flag. The constructor
 * stores the context, the flag and the confirm listener, and loads texts from the shared config.
 * onCreate then calls initResources, which reads the screen scale factors, builds the rounded
 * button background and picks a header image by device locale. Only after that does one of the two
 * build methods assemble the view tree. Both layouts load two remote images asynchronously,
 * highlight the first "ON" in the notice texts, and dismiss on close or confirm. onStop recycles
 * the whole window's view tree.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.adpopcorn.cores.AssetBitmaps;
import com.igaworks.adpopcorn.cores.common.ImageLoader;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.style.ThemeColors;
import com.igaworks.util.RecycleUtils;

import java.util.Locale;

/**
 * Dialog whose content view is assembled in onCreate rather than inflated, so every size and color
 * is set in the build methods below.
 */
public class PlusLockHelpDialog extends Dialog {
	/**
	 * Must be an Activity, because initResources casts it to one before reading the screen
	 * metrics.
	 */
	private Context context;

	/**
	 * Fixed at construction; onCreate reads it once to pick between the two-column and
	 * single-column layouts.
	 */
	private boolean landscape;
	/**
	 * May be null; it is only invoked from the confirm button, after the dialog has been
	 * dismissed.
	 */
	private View.OnClickListener confirmListener;
	/**
	 * Supplies helpNotice, helpDescription and confirmText, which the build methods read when they
	 * create the text views.
	 */
	private com.igaworks.adpopcorn.cores.common.SdkSettings textConfig;
	
	/**
	 * Per-language header image addresses; initResources copies exactly one of these into
	 * helpImageUrl, with the English one as the fallback.
	 */
	private final String koHelpImageUrl = "https://s3-ap-northeast-1.amazonaws.com/static.adbrix.igaworks.com/pluslock/new_offerwall_help_ko_01.png";
	private final String jaHelpImageUrl = "https://s3-ap-northeast-1.amazonaws.com/static.adbrix.igaworks.com/pluslock/new_offerwall_help_ja_01.png";
	private final String zhCnHelpImageUrlA = "https://s3-ap-northeast-1.amazonaws.com/static.adbrix.igaworks.com/pluslock/new_offerwall_help_ch_01_A.PNG";
	private final String zhCnHelpImageUrlB = "https://s3-ap-northeast-1.amazonaws.com/static.adbrix.igaworks.com/pluslock/new_offerwall_help_ch_01_B.PNG";
	private final String enHelpImageUrl = "https://s3-ap-northeast-1.amazonaws.com/static.adbrix.igaworks.com/pluslock/new_offerwall_help_en_01.png";
	/**
	 * Loaded into helpImage in both layouts whatever the locale, unlike the header image.
	 */
	private final String offerwallHelpImageUrl = "https://s3-ap-northeast-1.amazonaws.com/static.adbrix.igaworks.com/pluslock/offerwall_help_02.png";
	
	/**
	 * Kept as a field so the anonymous load callbacks can reach it; it is reassigned by whichever
	 * build method runs.
	 */
	private ImageView helpImage;
	/**
	 * Empty until initResources runs, so both build methods depend on that call happening first.
	 */
	private String helpImageUrl;
	
	/**
	 * Created once per initResources and set as the background of the confirm button in either
	 * layout.
	 */
	private GradientDrawable buttonBackground;
	
	/**
	 * Multipliers that convert design sizes into device pixels; they stay 0 until initResources
	 * runs, which would make every scaled size 0.
	 */
	private double widthScale;
	private double heightScale;

	/**
	 * Texts are loaded here, so they are ready before onCreate builds the views that read them.
	 */
	public PlusLockHelpDialog(Context context, int theme, boolean landscape, View.OnClickListener confirmListener) {
		super(context, theme);
		this.context = context;
		
		this.landscape = landscape;
		this.confirmListener = confirmListener;
		
		this.textConfig = com.igaworks.adpopcorn.cores.common.SdkSettings.getInstance(context);
		this.textConfig.init();
	}
	
	/**
	 * Prepares everything the build methods read: scale factors, the button background and the
	 * header image address. It must run before buildVerticalLayout or buildHorizontalLayout.
	 */
	private void initResources(){
		// The cast throws ClassCastException if the dialog was created with a non-Activity
		// context.
		ScreenMetrics.init((Activity)this.context);
		this.widthScale = ScreenMetrics.getWidthScale();
		this.heightScale = ScreenMetrics.getHeightScale();
		
		// Radius scales with height; for example, heightScale 1.5 gives (int)60.0 = 60 px.
		int buttonBorderRadius = (int)(40.0 * this.heightScale);
		
		// Both gradient stops use the same theme color, so the drawable paints a solid fill with
		// rounded corners.
		buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{ThemeColors.getColor(0), ThemeColors.getColor(0)});
		buttonBackground.setShape(GradientDrawable.RECTANGLE);
		// Eight values make one x/y radius pair per corner, here all equal, so every corner is
		// rounded identically.
		buttonBackground.setCornerRadii(new float[] {
			buttonBorderRadius, buttonBorderRadius,
			buttonBorderRadius, buttonBorderRadius,
			buttonBorderRadius, buttonBorderRadius,
			buttonBorderRadius, buttonBorderRadius
		});
		buttonBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		Locale locale = Locale.getDefault();
		String localeStr = locale.getLanguage();
		// English is the default whenever none of the language checks below match, for example for
		// "fr".
		this.helpImageUrl = this.enHelpImageUrl;
		// Uses a substring match on the language code, and the null checks guard each branch.
		if(localeStr != null && localeStr.contains("ko")) {
			this.helpImageUrl = this.koHelpImageUrl;
		}else if(localeStr != null && localeStr.contains("ja")) {
			this.helpImageUrl = this.jaHelpImageUrl;
		}else if(localeStr != null && localeStr.contains("zh")) {
			// Only Chinese distinguishes by country: "CN" (any case, after toLowerCase) picks the
			// A image, and any other country, such as "TW", picks B.
			String country = locale.getCountry();
			if(country.toLowerCase().equals("cn")) this.helpImageUrl = this.zhCnHelpImageUrlA;
			else this.helpImageUrl = this.zhCnHelpImageUrlB;
		}
	}
	
	/**
	 * Builds the portrait view as one vertical column. From top to bottom it holds the
	 * toggle-graphic and close-button row, the locale header image, the help image, two notice
	 * texts and the confirm button.
	 */
	private View buildVerticalLayout(){
		LinearLayout container = new LinearLayout(this.context);	//	-1,-1
		container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// ARGB color whose alpha of cc (204 of 255) makes the black backdrop about 80% opaque.
		container.setBackgroundColor(Color.parseColor("#cc000000"));
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		// Horizontal padding only; for example, widthScale 0.75 gives (int)18.75 = 18 px on each
		// side.
		container.setPadding((int)(25 * this.widthScale), 0, (int)(25 * this.widthScale), 0);
		
		LinearLayout firstHlayout = new LinearLayout(this.context);	//	-1, 96
		LinearLayout.LayoutParams firstHlayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(96 * this.heightScale));
		firstHlayoutLp.gravity = Gravity.CENTER_VERTICAL;
		firstHlayout.setLayoutParams(firstHlayoutLp);
		firstHlayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// The frame stacks the toggle image on top of its background image, both anchored to the
		// left of the row.
		FrameLayout pluslockFrameCon = new FrameLayout(this.context);
		LinearLayout.LayoutParams pluslockFrameLp = new LinearLayout.LayoutParams((int)(123*this.widthScale), (int)(56*this.heightScale));
		pluslockFrameLp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		pluslockFrameCon.setLayoutParams(pluslockFrameLp);
		ImageView pluslockOnBg = new ImageView(this.context);
		FrameLayout.LayoutParams pluslockOnBgLp = new FrameLayout.LayoutParams((int)(123*this.widthScale), (int)(56*this.heightScale));
		pluslockOnBg.setLayoutParams(pluslockOnBgLp);
		Bitmap pluslockOnBgBitmap = AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/btn_pluslock_on_bg.png");
		// If the asset bitmap cannot be loaded, the view is still added but shows nothing.
		if(pluslockOnBgBitmap != null) pluslockOnBg.setBackgroundDrawable(new BitmapDrawable(pluslockOnBgBitmap));
		pluslockFrameCon.addView(pluslockOnBg);
		ImageView pluslockOnToggle = new ImageView(this.context);
		FrameLayout.LayoutParams pluslockOnToggleLp = new FrameLayout.LayoutParams((int)(40*this.widthScale), (int)(21*this.heightScale));
		// Offsets the toggle 20 design px from the frame's left edge so it sits inside the
		// background pill.
		pluslockOnToggleLp.leftMargin = (int)(20*this.widthScale);
		pluslockOnToggleLp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		pluslockOnToggle.setLayoutParams(pluslockOnToggleLp);
		Bitmap pluslockOnToggleBitmap = AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/btn_pluslock_on.png");
		if(pluslockOnToggleBitmap != null) {
			pluslockOnToggle.setImageBitmap(pluslockOnToggleBitmap);
			// MULTIPLY tints the toggle bitmap with theme color 0, the same color as the confirm
			// button.
			pluslockOnToggle.setColorFilter(ThemeColors.getColor(0), PorterDuff.Mode.MULTIPLY);
		}
		pluslockFrameCon.addView(pluslockOnToggle);
		firstHlayout.addView(pluslockFrameCon);
		
		ImageView topDummy = new ImageView(this.context);
		// Zero-width spacer with weight 1 that absorbs the leftover width and pushes the close
		// button to the right edge.
		topDummy.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
		firstHlayout.addView(topDummy);
		
		ImageView exitBtn = new ImageView(this.context);
		// Both dimensions use widthScale, so the close button stays square regardless of the
		// aspect ratio.
		LinearLayout.LayoutParams exitBtnLp = new LinearLayout.LayoutParams((int)(40*this.widthScale), (int)(40*this.widthScale));
		exitBtnLp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		exitBtn.setLayoutParams(exitBtnLp);
		Bitmap exitBtnBitmap = AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/ic_close.png");
		if(exitBtnBitmap != null) exitBtn.setBackgroundDrawable(new BitmapDrawable(exitBtnBitmap));
		// The close button only dismisses; unlike confirm, it never calls confirmListener.
		exitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PlusLockHelpDialog.this.dismiss();
			}
		});
		firstHlayout.addView(exitBtn);
		
		container.addView(firstHlayout);
		
		// Declared final so the asynchronous callback can set the bitmap on it once the download
		// finishes.
		final ImageView headerImage = new ImageView(this.context);
		LinearLayout.LayoutParams headerImageLp = new LinearLayout.LayoutParams((int)(590*this.widthScale), (int)(200*this.heightScale));
		headerImageLp.gravity = Gravity.CENTER_HORIZONTAL;
		headerImageLp.bottomMargin = (int)(20 * this.heightScale);
		headerImage.setLayoutParams(headerImageLp);
		// The view is added to the layout right away with its fixed size; the callback fills it
		// later and ignores a null result, leaving the view empty.
		ImageLoader.loadImage(this.context, this.helpImageUrl, headerImage, (int)(590*this.widthScale), (int)(200*this.widthScale), new ImageLoader.BitmapCallback(){
			@Override
			public void onLoaded(Bitmap bitmap) {
				if(bitmap != null) headerImage.setImageBitmap(bitmap);
			}
		});
		container.addView(headerImage);
		
		this.helpImage = new ImageView(this.context);
		LinearLayout.LayoutParams helpImageLp = new LinearLayout.LayoutParams((int)(526*this.widthScale), (int)(603*this.heightScale));
		helpImageLp.gravity = Gravity.CENTER_HORIZONTAL;
		helpImageLp.bottomMargin = (int)(36 * this.heightScale);
		this.helpImage.setLayoutParams(helpImageLp);
		ImageLoader.loadImage(this.context, offerwallHelpImageUrl, this.helpImage, (int)(526*this.widthScale), (int)(603*this.widthScale), new ImageLoader.BitmapCallback(){
			@Override
			public void onLoaded(Bitmap bitmap) {
				if(bitmap != null) PlusLockHelpDialog.this.helpImage.setImageBitmap(bitmap);
			}
		});
		container.addView(this.helpImage);
		
		TextView t1 = new TextView(this.context);
		LinearLayout.LayoutParams t1Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		t1Lp.gravity = Gravity.CENTER_HORIZONTAL;
		t1Lp.bottomMargin = (int) (12 * this.heightScale);
		t1.setLayoutParams(t1Lp);
		t1.setGravity(Gravity.CENTER);
		// Text size is in raw pixels scaled by height; for example, heightScale 1.5 gives 42 px.
		t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(28 * this.heightScale));
		t1.setTextColor(Color.parseColor("#ffffff"));
		String notice1 = this.textConfig.helpNotice;
		t1.setText(notice1);
		// Finds the first, case-sensitive "ON". For example, "Turn ON" gives index 5, so
		// characters 5 to 7 become red and bold.
		int noticeToggleIdx1 = notice1.indexOf("ON", 0);
		if(noticeToggleIdx1 != -1) {
			// The span is built from the text just set on t1, so the indexes found in notice1 line
			// up with it.
			Spannable wordtoSpan1 = new SpannableString(t1.getText());
			wordtoSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6766")), noticeToggleIdx1, noticeToggleIdx1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordtoSpan1.setSpan(new StyleSpan(Typeface.BOLD), noticeToggleIdx1, noticeToggleIdx1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			t1.setText(wordtoSpan1);
		}
		container.addView(t1);
		
		TextView t2 = new TextView(this.context);
		LinearLayout.LayoutParams t2Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		t2Lp.gravity = Gravity.CENTER_HORIZONTAL;
		t2Lp.bottomMargin = (int) (34 * this.heightScale);
		t2.setLayoutParams(t2Lp);
		t2.setGravity(Gravity.CENTER);
		t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20 * this.heightScale));
		t2.setTextColor(Color.parseColor("#ffffff"));
		String notice2 = this.textConfig.helpDescription;
		t2.setText(notice2);
		
		// Here the highlighting is guarded by a null check and a catch-all, so any failure leaves
		// t2 showing the plain text.
		if(notice2 != null) {
			try {
				if(notice2.contains("ON")) {
					int noticeToggleIdx2 = notice2.indexOf("ON", 0);
					Spannable wordtoSpan2 = new SpannableString(t2.getText());
					wordtoSpan2.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6766")), noticeToggleIdx2, noticeToggleIdx2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					wordtoSpan2.setSpan(new StyleSpan(Typeface.BOLD), noticeToggleIdx2, noticeToggleIdx2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					t2.setText(wordtoSpan2);
				}
			} catch (Exception e) { }
		}
		container.addView(t2);
		
		TextView confirm = new TextView(this.context);
		// Fixed 500 by 80 design-px button, centered in the column.
		LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams((int)(500*this.widthScale), (int)(80*this.heightScale));
		confirmLp.gravity = Gravity.CENTER_HORIZONTAL;
		confirm.setLayoutParams(confirmLp);
		confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(30 * this.heightScale));
		confirm.setText(this.textConfig.confirmText);
		confirm.setGravity(Gravity.CENTER);
		confirm.setTextColor(Color.parseColor("#ffffff"));
		confirm.setBackgroundDrawable(this.buttonBackground);
		// Adds FAKE_BOLD_TEXT_FLAG to the existing paint flags rather than replacing them.
		confirm.setPaintFlags(confirm.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		// Soft shadow with radius 2 px, shifted 4 px down, in black at alpha 0x33.
		confirm.setShadowLayer(2, 0, 4, 0x33000000);
		// Dismisses first, then forwards the same clicked view to the optional listener.
		confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PlusLockHelpDialog.this.dismiss();
				if(PlusLockHelpDialog.this.confirmListener != null) PlusLockHelpDialog.this.confirmListener.onClick(v);
			}
		});
		container.addView(confirm);
		
		return container;
	}
	
	/**
	 * Builds the landscape view as two equal columns. The left column holds the toggle graphic,
	 * the header image, both notices and the confirm button; the right holds the close button and
	 * the help image.
	 */
	private LinearLayout buildHorizontalLayout(){
		LinearLayout container = new LinearLayout(this.context);	//	-1,-1
		container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setBackgroundColor(Color.parseColor("#cc000000"));
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setPadding((int)(25 * this.widthScale), 0, (int)(25 * this.widthScale), 0);
		
		LinearLayout firstContainerLayout = new LinearLayout(this.context);	//	W = 0, H = -1, weight = 1
		// Width 0 with weight 1 on both columns splits the container's width evenly between them.
		LinearLayout.LayoutParams firstContainerLayoutLp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		firstContainerLayoutLp.gravity = Gravity.CENTER_VERTICAL;
		firstContainerLayout.setLayoutParams(firstContainerLayoutLp);
		firstContainerLayout.setOrientation(LinearLayout.VERTICAL);
		container.addView(firstContainerLayout);
		
		LinearLayout firstHlayout = new LinearLayout(this.context);	//	-1, 96
		LinearLayout.LayoutParams firstHlayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(96 * this.heightScale));
		firstHlayoutLp.gravity = Gravity.CENTER_VERTICAL;
		firstHlayout.setLayoutParams(firstHlayoutLp);
		firstHlayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout pluslockFrameCon = new FrameLayout(this.context);
		LinearLayout.LayoutParams pluslockFrameLp = new LinearLayout.LayoutParams((int)(123*this.widthScale), (int)(56*this.heightScale));
		pluslockFrameLp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		pluslockFrameCon.setLayoutParams(pluslockFrameLp);
		ImageView pluslockOnBg = new ImageView(this.context);
		FrameLayout.LayoutParams pluslockOnBgLp = new FrameLayout.LayoutParams((int)(123*this.widthScale), (int)(56*this.heightScale));
		pluslockOnBg.setLayoutParams(pluslockOnBgLp);
		Bitmap pluslockOnBgBitmap = AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/btn_pluslock_on_bg.png");
		if(pluslockOnBgBitmap != null) pluslockOnBg.setBackgroundDrawable(new BitmapDrawable(pluslockOnBgBitmap));
		pluslockFrameCon.addView(pluslockOnBg);
		ImageView pluslockOnToggle = new ImageView(this.context);
		FrameLayout.LayoutParams pluslockOnToggleLp = new FrameLayout.LayoutParams((int)(40*this.widthScale), (int)(21*this.heightScale));
		pluslockOnToggleLp.leftMargin = (int)(20*this.widthScale);
		pluslockOnToggleLp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		pluslockOnToggle.setLayoutParams(pluslockOnToggleLp);
		Bitmap pluslockOnToggleBitmap = AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/btn_pluslock_on.png");
		if(pluslockOnToggleBitmap != null) {
			pluslockOnToggle.setImageBitmap(pluslockOnToggleBitmap);
			pluslockOnToggle.setColorFilter(ThemeColors.getColor(0), PorterDuff.Mode.MULTIPLY);
		}
		pluslockFrameCon.addView(pluslockOnToggle);
		firstHlayout.addView(pluslockFrameCon);
		// This row holds only the toggle graphic; in this layout the close button lives in the
		// right column instead.
		firstContainerLayout.addView(firstHlayout);
		
		final ImageView headerImage = new ImageView(this.context);
		LinearLayout.LayoutParams headerImageLp = new LinearLayout.LayoutParams((int)(590*this.widthScale), (int)(200*this.heightScale));
		headerImageLp.gravity = Gravity.CENTER_HORIZONTAL;
		// Uses a larger bottom margin than the portrait layout (80 vs 20 design px) to space the
		// left column vertically.
		headerImageLp.bottomMargin = (int)(80 * this.heightScale);
		headerImage.setLayoutParams(headerImageLp);
		ImageLoader.loadImage(this.context, this.helpImageUrl, headerImage, (int)(590*this.widthScale), (int)(200*this.widthScale), new ImageLoader.BitmapCallback(){
			@Override
			public void onLoaded(Bitmap bitmap) {
				if(bitmap != null) headerImage.setImageBitmap(bitmap);
			}
		});
		firstContainerLayout.addView(headerImage);

		TextView t1 = new TextView(this.context);
		LinearLayout.LayoutParams t1Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		t1Lp.gravity = Gravity.CENTER;
		t1Lp.bottomMargin = (int) (12 * this.heightScale);
		t1.setLayoutParams(t1Lp);
		t1.setGravity(Gravity.CENTER);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(28 * this.heightScale));
		t1.setTextColor(Color.parseColor("#ffffff"));
		String notice1 = this.textConfig.helpNotice;
		t1.setText(notice1);
		int noticeToggleIdx1 = notice1.indexOf("ON", 0);
		if(noticeToggleIdx1 != -1) {
			Spannable wordtoSpan1 = new SpannableString(t1.getText());
			wordtoSpan1.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6766")), noticeToggleIdx1, noticeToggleIdx1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordtoSpan1.setSpan(new StyleSpan(Typeface.BOLD), noticeToggleIdx1, noticeToggleIdx1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			t1.setText(wordtoSpan1);
		}
		firstContainerLayout.addView(t1);
		
		TextView t2 = new TextView(this.context);
		LinearLayout.LayoutParams t2Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		t2Lp.gravity = Gravity.CENTER_HORIZONTAL;
		t2Lp.bottomMargin = (int) (34 * this.heightScale);
		t2.setLayoutParams(t2Lp);
		t2.setGravity(Gravity.CENTER);
		t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20 * this.heightScale));
		t2.setTextColor(Color.parseColor("#ffffff"));
		String notice2 = this.textConfig.helpDescription;
		t2.setText(notice2);
		// Same first-"ON" highlighting as t1, applied to the description text.
		int noticeToggleIdx2 = notice2.indexOf("ON", 0);
		if(noticeToggleIdx2 != -1) {
			Spannable wordtoSpan2 = new SpannableString(t2.getText());
			wordtoSpan2.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6766")), noticeToggleIdx2, noticeToggleIdx2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordtoSpan2.setSpan(new StyleSpan(Typeface.BOLD), noticeToggleIdx2, noticeToggleIdx2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			t2.setText(wordtoSpan2);
		}
		firstContainerLayout.addView(t2);
		
		TextView confirm = new TextView(this.context);
		LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams((int)(500*this.widthScale), (int)(80*this.heightScale));
		confirmLp.gravity = Gravity.CENTER_HORIZONTAL;
		confirm.setLayoutParams(confirmLp);
		confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(30 * this.heightScale));
		confirm.setText(this.textConfig.confirmText);
		confirm.setGravity(Gravity.CENTER);
		confirm.setTextColor(Color.parseColor("#ffffff"));
		confirm.setBackgroundDrawable(this.buttonBackground);
		confirm.setPaintFlags(confirm.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		confirm.setShadowLayer(2, 0, 4, 0x33000000);
		confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PlusLockHelpDialog.this.dismiss();
				if(PlusLockHelpDialog.this.confirmListener != null) PlusLockHelpDialog.this.confirmListener.onClick(v);
			}
		});
		firstContainerLayout.addView(confirm);
		
		// Right-hand column, sharing the width equally with the left one through weight 1.
		LinearLayout secondContainerLayout = new LinearLayout(this.context);	//	W = 0, H = -1, weight = 1
		LinearLayout.LayoutParams secondContainerLayoutLp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		firstContainerLayoutLp.gravity = Gravity.CENTER_VERTICAL;
		secondContainerLayout.setLayoutParams(secondContainerLayoutLp);
		secondContainerLayout.setOrientation(LinearLayout.VERTICAL);
		container.addView(secondContainerLayout);
		
		LinearLayout thirdContainerLayout = new LinearLayout(this.context);	//	W = -1, H = 60, gravity = RIGHT
		LinearLayout.LayoutParams thirdContainerLayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(60 * this.heightScale));
		firstHlayoutLp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		thirdContainerLayout.setLayoutParams(thirdContainerLayoutLp);
		// Right gravity on this row places the close button at the right edge without needing a
		// spacer view.
		thirdContainerLayout.setGravity(Gravity.RIGHT);
		thirdContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView exitBtn = new ImageView(this.context);
		LinearLayout.LayoutParams exitBtnLp = new LinearLayout.LayoutParams((int)(40*this.widthScale), (int)(40*this.widthScale));
		exitBtnLp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		exitBtn.setLayoutParams(exitBtnLp);
		Bitmap exitBtnBitmap = AssetBitmaps.loadBitmap(this.context, "com/igaworks/adpopcorn/res/ic_close.png");
		if(exitBtnBitmap != null) exitBtn.setBackgroundDrawable(new BitmapDrawable(exitBtnBitmap));
		exitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PlusLockHelpDialog.this.dismiss();
			}
		});
		// Dismisses only, just as the close button in the portrait layout does.
		thirdContainerLayout.addView(exitBtn);	//	exit button - right
		
		secondContainerLayout.addView(thirdContainerLayout);
		
		// The help image sits in the right column under the close row, with no bottom margin here.
		this.helpImage = new ImageView(this.context);
		LinearLayout.LayoutParams helpImageLp = new LinearLayout.LayoutParams((int)(526*this.widthScale), (int)(603*this.heightScale));
		helpImageLp.gravity = Gravity.CENTER_HORIZONTAL;
		this.helpImage.setLayoutParams(helpImageLp);
		
		ImageLoader.loadImage(this.context, offerwallHelpImageUrl, this.helpImage, (int)(556*this.widthScale), (int)(593*this.widthScale), new ImageLoader.BitmapCallback(){
			@Override
			public void onLoaded(Bitmap bitmap) {
				if(bitmap != null) PlusLockHelpDialog.this.helpImage.setImageBitmap(bitmap);
			}
		});

		secondContainerLayout.addView(this.helpImage);
		
		
		return container;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initResources();
		
		// The layout is chosen once from the constructor flag; it does not follow later rotation.
		if(this.landscape){
			this.setContentView(this.buildHorizontalLayout());
		}else{
			this.setContentView(this.buildVerticalLayout());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Recycles the views under the decor view once the dialog stops; any exception is
		// swallowed, so stopping never fails because of it.
		try { RecycleUtils.recursiveRecycle(getWindow().getDecorView()); } catch (Exception e) { }
	}

	
	
}
