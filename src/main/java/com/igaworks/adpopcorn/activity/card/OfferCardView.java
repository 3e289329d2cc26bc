/*
 * Builds one offer card row entirely in code and fills it from an AdItem. The constructor nests a
 * vertical root (a horizontal content row over a thin grey line) and two hidden divider strips
 * placed below it by top margins. The content row holds a thumbnail frame (rounded image, play
 * icon, badge), a weighted info column (title, then a fixed label beside a text view) and a status
 * column with one label. Every size is a base design value multiplied by the ScreenMetrics width
 * or height scale. bind and bindImage find the children only through the numeric ids set in the
 * constructor, so those ids must stay in step.
 */
package com.igaworks.adpopcorn.activity.card;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.adpopcorn.activity.widget.RoundedImageView;
import com.igaworks.adpopcorn.cores.AssetBitmaps;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.common.ImageLoader;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.cores.model.AdItem;
import com.igaworks.adpopcorn.style.ThemeColors;

public class OfferCardView extends FrameLayout {
	/**
	 * Kept so bindImage can pass a Context to ImageLoader without taking one as an argument.
	 */
	private Context context = null;
	/**
	 * Read once at construction; bind and bindImage size their drawables and images with these
	 * values, not with fresh ScreenMetrics values.
	 */
	private double widthScale, heightScale;

	public OfferCardView(Context context, boolean isList, int width, int height) {
		super(context);
		this.context = context;		
		widthScale = ScreenMetrics.getWidthScale();
		heightScale = ScreenMetrics.getHeightScale();

		// Zero means use the design default, for example 618 × 1.5 = 927 pixels when the width
		// scale is 1.5.
		if(width == 0)
			width = (int)(618 * widthScale);
		
		if(height == 0)
			height = (int)(163 * heightScale);

		LinearLayout rootView = new LinearLayout(context);
		LayoutParams rootViewParams = null;
		
		// Outside list mode the passed height is replaced by the fixed 163-unit height, so the
		// thumbnail wrap below gets the same height as the root.
		if(!isList){
			rootViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(163 * heightScale));
			height = (int)(163 * heightScale);
		}else{
			rootViewParams = new FrameLayout.LayoutParams(width, height);
			rootViewParams.gravity = Gravity.TOP;
		}
		
		rootView.setLayoutParams(rootViewParams);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setId(14);
		LinearLayout normalView = new LinearLayout(context);

		LinearLayout.LayoutParams normalViewParams = null;
		
		if(!isList){
			normalViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(161 * heightScale)); 
		}else{
			// Leaves 2 scaled units for the bottom line; with a height scale of 1.5 a 244-pixel
			// card gets a 241-pixel row and a 3-pixel line.
			normalViewParams = new LinearLayout.LayoutParams(width, height - (int)(2 * heightScale)); 
		}
		
		normalView.setLayoutParams(normalViewParams); 
		
		normalView.setOrientation(LinearLayout.HORIZONTAL);
		normalView.setGravity(Gravity.CENTER_VERTICAL);
		normalView.setId(0);

		FrameLayout thumbnailWrap = new FrameLayout(context);
		// The thumbnail spans 24 to 148 units of this wrap; the play icon's 48-unit margin puts
		// its 74-unit square near the image's centre.
		LinearLayout.LayoutParams thumbnailWrapParams = new LinearLayout.LayoutParams((int)(148 * widthScale), height);
		if(isList){
			thumbnailWrapParams.setMargins(0, 0, (int)(22 * widthScale), 0);
		}else{
			thumbnailWrapParams.setMargins(0, 0, (int)(24 * widthScale), 0);
		}
		
		thumbnailWrap.setLayoutParams(thumbnailWrapParams);
		
		// 이미지 라운드 처리
		RoundedImageView thumbnailImg = new RoundedImageView(context, (int)(20 * widthScale));
		LayoutParams thumbnailImgParams = new FrameLayout.LayoutParams((int)(124 * widthScale), (int)(124 * widthScale));
		thumbnailImgParams.setMargins((int)(24 * widthScale), 0, 0, 0);
		thumbnailImgParams.gravity = Gravity.CENTER_VERTICAL;
		thumbnailImg.setLayoutParams(thumbnailImgParams);
		thumbnailImg.setId(1);
		thumbnailWrap.addView(thumbnailImg);

		ImageView playIcon = new ImageView(context);
		LayoutParams playIconParams = new FrameLayout.LayoutParams((int)(74 * widthScale), (int)(74 * widthScale));
		playIconParams.setMargins((int)(48 * widthScale), 0, 0, 0);
		playIconParams.gravity = Gravity.CENTER_VERTICAL;
		playIcon.setLayoutParams(playIconParams);
		playIcon.setId(2);
		thumbnailWrap.addView(playIcon);

		ImageView badgeImg = new ImageView(context);
		LayoutParams badgeParams = new FrameLayout.LayoutParams((int)(80 * widthScale), (int)(80 * heightScale));
		badgeParams.gravity = Gravity.LEFT;
		badgeImg.setLayoutParams(badgeParams);
		badgeImg.setId(9);
		thumbnailWrap.addView(badgeImg);

		normalView.addView(thumbnailWrap);

		LinearLayout infoWrap = new LinearLayout(context);

		// Width 0 with weight 1 lets the info column take whatever space the thumbnail wrap and
		// status column leave.
		LinearLayout.LayoutParams infoWrapParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.0f);
		infoWrap.setLayoutParams(infoWrapParams);
		infoWrap.setOrientation(LinearLayout.VERTICAL);
		infoWrap.setGravity(Gravity.CENTER_VERTICAL);
		infoWrap.setId(3);

		TextView titleLbl = new TextView(context);
		LinearLayout.LayoutParams titleLblParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleLblParams.setMargins(0, 0, 0, (int)(10 * heightScale));
		titleLbl.setLayoutParams(titleLblParams);
		titleLbl.setId(4);
		titleLbl.setMaxLines(2);
		titleLbl.setTextScaleX(0.9f);
		infoWrap.addView(titleLbl);

		LinearLayout subTitleWrap = new LinearLayout(context);
		LinearLayout.LayoutParams subTitleWrapParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		subTitleWrap.setLayoutParams(subTitleWrapParams);
		subTitleWrap.setOrientation(LinearLayout.HORIZONTAL);
		subTitleWrap.setGravity(Gravity.CENTER_VERTICAL);

		TextView subTitleLbl = new TextView(context);
		// This fixed-size, single-line, centred view (id 10) is the one bind later fills with the
		// type label and the rounded type-colour background.
		LinearLayout.LayoutParams subTitleLblParams = new LinearLayout.LayoutParams((int)(110 * widthScale), (int)(40 * heightScale));
		subTitleLblParams.setMargins(0,0,(int)(10 * widthScale),0);
		subTitleLbl.setLayoutParams(subTitleLblParams);
		subTitleLbl.setId(10);
		subTitleLbl.setSingleLine();
		subTitleLbl.setIncludeFontPadding(false);
		subTitleLbl.setGravity(Gravity.CENTER);
		subTitleWrap.addView(subTitleLbl);
		
		TextView descLbl = new TextView(context);
		// Id 5 goes to this weighted two-line view, which bind hides.
		LinearLayout.LayoutParams descLblParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		descLbl.setLayoutParams(descLblParams);
		descLbl.setId(5);
		descLbl.setIncludeFontPadding(false);
		descLbl.setMaxLines(2);

		subTitleWrap.addView(descLbl);

		infoWrap.addView(subTitleWrap);
		normalView.addView(infoWrap);

		LinearLayout statusWrap = new LinearLayout(context);
		LinearLayout.LayoutParams statusWrapParams = null;
		
		// The width matches presentLbl so the label fills the column; only the right margin
		// differs between list and non-list cards.
		statusWrapParams = new LinearLayout.LayoutParams((int)(142 * widthScale), LayoutParams.WRAP_CONTENT);
		
		if (isList) {
			statusWrapParams.setMargins((int)(15 * widthScale), 0, (int)(19 * widthScale), 0);
		} else {
			statusWrapParams.setMargins((int)(15 * widthScale), 0, (int)(28 * widthScale), 0);
		}

		statusWrap.setLayoutParams(statusWrapParams);
		statusWrap.setOrientation(LinearLayout.VERTICAL);
		statusWrap.setGravity(Gravity.CENTER_VERTICAL);
		statusWrap.setId(6);

		TextView presentLbl = new TextView(context);
		LinearLayout.LayoutParams presentLblParams = new LinearLayout.LayoutParams((int)(142 * widthScale), (int)(64 * heightScale));
		presentLbl.setLayoutParams(presentLblParams);
		presentLbl.setId(7);
		presentLbl.setGravity(Gravity.CENTER);
		statusWrap.addView(presentLbl);

		normalView.addView(statusWrap);

		rootView.addView(normalView);

		ImageView bottomLine = new ImageView(context);
		// Two scaled units tall, matching the amount taken off the content row height in list
		// mode.
		LinearLayout.LayoutParams bottomLineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(2 * heightScale));
		bottomLine.setLayoutParams(bottomLineParams);
		bottomLine.setBackgroundColor(Color.parseColor("#eeeeee"));
		bottomLine.setId(13);
		rootView.addView(bottomLine);

		this.addView(rootView);

		ImageView topDivider = new ImageView(context);
		LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(6 * heightScale));
		// A top margin of 163 places the strip just under the 163-unit root inside this
		// FrameLayout.
		dividerParams.topMargin=(int)(163 * heightScale);
		topDivider.setLayoutParams(dividerParams);
		topDivider.setBackgroundColor(Color.parseColor(ThemeColors.getColorCode(0)));
		topDivider.setVisibility(View.GONE);
		topDivider.setId(11);

		ImageView bottomDivider = new ImageView(context);
		LayoutParams bottomDividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(16 * heightScale));
		// 169 = 163 + 6, so this strip starts directly under the 6-unit top divider.
		bottomDividerParams.topMargin=(int)(169 * heightScale);
		bottomDivider.setLayoutParams(bottomDividerParams);
		bottomDivider.setBackgroundColor(Color.parseColor("#eeeeee"));
		bottomDivider.setVisibility(View.GONE);
		bottomDivider.setId(12);
		
		this.addView(topDivider);
		this.addView(bottomDivider);

	}

	/**
	 * Builds a non-list card sized by the design defaults and sets FrameLayout params on it, so
	 * its parent must accept those; a topMargin of 0 keeps the default margin.
	 */
	public static OfferCardView createWithTopMargin(Context context, int topMargin){
		OfferCardView offerCard = new OfferCardView(context, false, 0, 0);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		if(topMargin != 0)
			layoutParams.topMargin = topMargin;
		offerCard.setLayoutParams(layoutParams);
		return offerCard;
	}
	
	/**
	 * Sizes the card for its container. List cards get explicit pixel sizes that are also passed
	 * to the constructor, and the params class depends on the parent type.
	 */
	public static OfferCardView createForList(Context context, boolean isList, boolean isListView, boolean existAbtest) {
		OfferCardView offerCard = null;
		if (isList) {
			int width = (int) (618 * ScreenMetrics.getWidthScale());
			int height = (int) (163 * ScreenMetrics.getHeightScale());
			
			// With the flag set, the card shrinks to 600 × 158 design units instead of 618 × 163.
			if(existAbtest){
				width = (int) (600 * ScreenMetrics.getWidthScale());
				height = (int) (158 * ScreenMetrics.getHeightScale());
			}

			offerCard = new OfferCardView(context, isList, width, height);
			
			// ListView rows need AbsListView.LayoutParams; other parents get LinearLayout params.
			if(isListView)
				offerCard.setLayoutParams(new AbsListView.LayoutParams(width, height));
			else
				offerCard.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				
		} else {
			// The non-list branch always uses AbsListView params, whatever the value of
			// isListView.
			offerCard = new OfferCardView(context, isList, 0, 0);
			offerCard.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		return offerCard;
	}
	
	/**
	 * Fills the card whose children are found through layoutView, so layoutView must be a view
	 * built by this constructor. Every visibility is set in both directions, so a recycled row
	 * does not keep state from an earlier item. A null adItem leaves the view untouched.
	 */
	public void bind(View layoutView, Context context, AdItem adItem, boolean isList){
		// Any exception, such as a missing id or a wrong cast, is printed and stops binding, which
		// can leave the row partly filled.
		try{
			if(adItem != null){
				int textColorOn = ThemeColors.textColorOn;
				
				// 필요한 엘리먼트 가져오기
				String imageUrl = adItem.getImageUrl();
				String title = adItem.getTitle();
				String subTitle = adItem.getSubTitle();
				int type = adItem.getType();
				String adKey = adItem.getAdKey();
				int labelType = adItem.getLabelType();
				final SdkSettings appConfig = SdkSettings.getInstance(context);
				
				LinearLayout normalView = (LinearLayout)layoutView.findViewById(0);
				
				RoundedImageView thumbnailImg = (RoundedImageView)layoutView.findViewById(1);
				ImageView playIcon = (ImageView)layoutView.findViewById(2);
				LinearLayout infoWrap = (LinearLayout)layoutView.findViewById(3);
				TextView titleLbl = (TextView)layoutView.findViewById(4);
				// Id 5 is the weighted two-line text view; id 10 is the fixed label in the info
				// column.
				TextView subTitleLbl = (TextView)layoutView.findViewById(5);
				TextView presentLbl = (TextView)layoutView.findViewById(7);
				ImageView badgeImg = (ImageView)layoutView.findViewById(9);

				TextView descLbl = (TextView)layoutView.findViewById(10);

				ImageView topLine = (ImageView)layoutView.findViewById(11);
				// Ids 11 and 12 are the two divider strips added directly to the card, not the
				// grey line inside the root.
				ImageView bottomLine = (ImageView)layoutView.findViewById(12);
				
				GradientDrawable presentLblBackground, presentLblBackgroundWhite, descLblBackground;
				
				// 둥근 모서리
				presentLblBackground = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { ThemeColors.getColor(0), ThemeColors.getColor(0) });
						// A filled rounded shape in theme colour 0. The white variant below has
						// the same shape and stroke, so the two can be swapped without the label
						// changing size.
						presentLblBackground.setShape(GradientDrawable.RECTANGLE);
						presentLblBackground.setCornerRadius((int)(20 * widthScale));
						presentLblBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
						presentLblBackground.setStroke(1, Color.parseColor(ThemeColors.getColorCode(0)));
						
				// White background
				presentLblBackgroundWhite = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { 0xFFFFFFFF, 0xFFFFFFFF });
						presentLblBackgroundWhite.setShape(GradientDrawable.RECTANGLE);
						presentLblBackgroundWhite.setCornerRadius((int)(20 * widthScale));
						presentLblBackgroundWhite.setGradientType(GradientDrawable.LINEAR_GRADIENT);
						presentLblBackgroundWhite.setStroke(1, Color.parseColor(ThemeColors.getColorCode(0)));
				
				// The type colour fills the background of the id-10 label, which shows the type
				// label text from TextStyler.
				int subTitleColor = TextStyler.getTypeColor(type);
				
				String userament = TextStyler.getTypeLabel(appConfig, type);
						
				descLblBackground = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { subTitleColor, subTitleColor });
						descLblBackground.setShape(GradientDrawable.RECTANGLE);
						descLblBackground.setCornerRadius((int)(18 * heightScale));
						descLblBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
						descLblBackground.setStroke(1, Color.parseColor("#ffffff"));
							
				// 1) Set data	
				ImageLoader.loadImage(context, imageUrl, thumbnailImg, (int)(128 * widthScale), (int)(128 * widthScale), null);

				// The info column is made transparent and the row white on each bind, so earlier
				// colours on a reused view are cleared.
				infoWrap.setBackgroundColor(Color.TRANSPARENT);
				normalView.setBackgroundColor(Color.parseColor("#ffffff"));
				
				// Design Text Properties
						TextStyler.applyStyle(titleLbl, title, 27, Typeface.NORMAL, Color.parseColor("#495057"), null, 0, 2, TextUtils.TruncateAt.END, true, heightScale);
						
				// The id-5 text view stays hidden; the type label is shown in the id-10 view.
				subTitleLbl.setVisibility(View.GONE);
				
				// Type 16 shows the play icon from the packaged asset; every other type hides it.
				if (type == 16) {
					playIcon.setVisibility(View.VISIBLE);
					playIcon.setImageBitmap(AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/ic_play.png"));
				} else {
					playIcon.setVisibility(View.GONE);
				}

				boolean isCompleted = false;
				String completedText = "";
				
				// Completion is read only for types 7, 23 and 25, from the participateFlag
				// preferences keyed by adKey, with false when no entry exists; all other types
				// count as not completed.
				if (type == 7 || type == 23) {
					SharedPreferences pref = context.getSharedPreferences("participateFlag", Activity.MODE_PRIVATE);
					isCompleted = pref.getBoolean(adKey, false);
					if(isCompleted) {
						completedText = appConfig.participatedText;
					}
				}

				// Type 25 uses the alternate participated text; the check is the same as for types
				// 7 and 23.
				if (type == 25) {
					SharedPreferences pref = context.getSharedPreferences("participateFlag", Activity.MODE_PRIVATE);
					isCompleted = pref.getBoolean(adKey, false);
					if(isCompleted) {
						completedText = appConfig.participatedTextAlt;
					}
				}

				// Under either label style, the completed state swaps fill and text colour
				// compared with a pending reward. With the inverted style, completed shows white
				// text on the theme fill, while pending shows theme-coloured text on white.
				if (isCompleted) {
					if(ThemeColors.isInvertedLabelStyle()){
						// Presentation Status-Completed Draw 작업
						TextStyler.applyStyle(presentLbl, " " + completedText + " ", 28, Typeface.NORMAL, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, heightScale);
						presentLbl.setBackgroundDrawable(presentLblBackground);
					} else {
						TextStyler.applyStyle(presentLbl, " " + completedText + " ", 28, Typeface.NORMAL, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TextUtils.TruncateAt.END, true, heightScale);
						presentLbl.setBackgroundDrawable(presentLblBackgroundWhite);
					}
				} else {
					// A non-empty subtitle is shown as the reward label, with the font shrinking
					// as the text gets longer.
					if(subTitle != null && subTitle.length() != 0){
						int labelSize;

						// Nine or more characters give size 20, seven or eight give 24, and
						// shorter text gives 28; a 7-character subtitle gets 24.
						if (subTitle != null && subTitle.length() >= 9) {
							labelSize = 20;
						} else if (subTitle != null && subTitle.length() >= 7) {
							labelSize = 24;
						} else {
							labelSize = 28;
						}
						
						if(ThemeColors.isInvertedLabelStyle()){
							TextStyler.applyStyle(presentLbl, subTitle, labelSize, Typeface.NORMAL, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TextUtils.TruncateAt.END, true, heightScale);
							presentLbl.setBackgroundDrawable(presentLblBackgroundWhite);
						} else {
							TextStyler.applyStyle(presentLbl, subTitle, labelSize, Typeface.NORMAL, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, heightScale);
							presentLbl.setBackgroundDrawable(presentLblBackground);
						}
					}else{
						// An empty or null subtitle clears the label and removes its background,
						// so no empty pill is drawn.
						TextStyler.applyStyle(presentLbl, "", 24, Typeface.NORMAL, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, heightScale);
						presentLbl.setBackgroundDrawable(null);
					}
				}
				
				// The size override below must come after this call, or applyStyle would replace
				// it.
				TextStyler.applyStyle(descLbl, userament, 23, Typeface.NORMAL, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, false, heightScale);
				
				// 처리할 텍스트 String 길이가 9보다 크다면
				if (userament != null && userament.length() > 9)
					descLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * heightScale));
				
				// The type-colour pill is set after the text, so the text size chosen above
				// decides its height inside the fixed 40-unit view.
				descLbl.setBackgroundDrawable(descLblBackground);					
				topLine.setVisibility(View.VISIBLE);

				// In list mode the top divider gets the same 6-unit strip at 163 units that the
				// constructor gave it; the 16-unit divider is hidden in both modes.
				if (isList) {
					bottomLine.setVisibility(View.GONE);
					LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(6 * heightScale));
					dividerParams.topMargin = (int)(163 * heightScale);
					topLine.setLayoutParams(dividerParams);
				} else {
					bottomLine.setVisibility(View.GONE);
					LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(16 * heightScale));
					dividerParams.topMargin = (int)(169 * heightScale);
				}
				// Badge Label image bind
				if (labelType == 1) {
					badgeImg.setVisibility(View.VISIBLE);
					badgeImg.setImageBitmap(AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/badge_new.png"));
				} else if (labelType == 2) {
					badgeImg.setVisibility(View.VISIBLE);
					badgeImg.setImageBitmap(AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/badge_hot.png"));
				} else if (labelType == 3) {
					badgeImg.setVisibility(View.VISIBLE);
					badgeImg.setImageBitmap(AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/badge_end.png"));
				} else
					badgeImg.setVisibility(View.GONE);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reloads only the thumbnail at 128 × 128 scaled units, using the context stored at
	 * construction, so it can refresh the image without rebinding the text.
	 */
	public void bindImage(View layoutView, AdItem adItem){
		try{
			if(adItem != null){
				String imageUrl = adItem.getImageUrl();
				RoundedImageView thumbnailImg = (RoundedImageView)layoutView.findViewById(1);
				
				ImageLoader.loadImage(context, imageUrl, thumbnailImg, (int)(128 * widthScale), (int)(128 * widthScale), null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
