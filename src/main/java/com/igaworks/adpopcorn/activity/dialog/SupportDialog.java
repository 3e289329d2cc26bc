/*
 * Builds a customer-support inquiry dialog entirely in code, with a header, a guide box, a
 * category selector, an inquiry form and a loading overlay, all sized by screen scale factors.
 * onCreate runs initState, buildContent and loadCampaigns in that order. initState creates the
 * drawables, helpers and lists that the layout code reads. buildContent creates the views and
 * hides the form. loadCampaigns shows the spinner and requests the category list. Responses arrive
 * in onNetResponseListener, which fills the parallel campaigns and categoryTitles lists; choosing
 * a category then calls showStep to reveal the matching fields, or opens a link or mail client.
 * submitInquiry checks the visible fields and posts them, and its response shows either a success
 * dialog that closes this one or a failure message.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.adpopcorn.activity.widget.CheckMarkView;
import com.igaworks.adpopcorn.activity.widget.MessageDialog;
import com.igaworks.adpopcorn.cores.AssetBitmaps;
import com.igaworks.adpopcorn.cores.ParamHandler;
import com.igaworks.adpopcorn.cores.PreferenceStore;
import com.igaworks.adpopcorn.cores.AppConfig;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.cores.model.CampaignItem;
import com.igaworks.adpopcorn.cores.model.NetResponse;
import com.igaworks.adpopcorn.cores.c.HttpRequestManager;
import com.igaworks.adpopcorn.style.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CS 문의하기.
 */
public class SupportDialog extends Dialog implements HttpRequestManager.ResponseListener {

	/**
	 * Window theme given to the constructor. It is reused for the history dialog and the confirm
	 * dialogs, and compared with the translucent full-screen theme before the history dialog
	 * opens.
	 */
	private int themeId;
	private Context context;
	private SdkSettings config;
  
	/**
	 * Scale factors for every pixel size in this dialog: each size is a base value times one of
	 * these, so a 96-unit header height at scaleH 1.5 becomes 144 px.
	 */
	private double scaleW;
	private double scaleH;
	/**
	 * When true, initState sets the window full-screen flag; the history button can also switch it
	 * on before it opens CampaignHistoryDialog.
	 */
	private boolean fullScreen;

	/**
	 * Both flags are forwarded to the history dialog and to the popups; stripNewlines also removes
	 * line breaks from the form notice.
	 */
	private boolean showDetails;
	private boolean stripNewlines;

	/**
	 * Full-size overlay with a spinner, stacked above the scroll view; it is visible from creation
	 * until a response arrives.
	 */
	private LinearLayout loadingLayout;
	/**
	 * History dialog opened from the header button, kept so onStop can dismiss it.
	 */
	private CampaignHistoryDialog detailDialog;

	public SupportDialog(Context context, int theme, boolean showDetails, boolean stripNewlines,SdkSettings config,double scaleW, double scaleH, boolean fullScreen) {
		super(context, theme);

		this.context = context;
		this.themeId = theme;
		this.showDetails = showDetails;
		this.stripNewlines = stripNewlines;
		this.config = config;
		// The scales are read from ScreenMetrics here, so all layout sizes follow the current
		// screen.
		this.scaleW = ScreenMetrics.getWidthScale();
		this.scaleH = ScreenMetrics.getHeightScale();
		this.fullScreen = fullScreen;
	}
	
	// 초기
	private void initState(){
		// initState must run before buildContent, because the builders read these drawables, the
		// config and the lists, and the option adapter is created over categoryItems.
		config = SdkSettings.getInstance(context);
		
		if(fullScreen)this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);



		// [ Control ] Background
		headerBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {ThemeColors.getTitleBarColor(), ThemeColors.getTitleBarColor()});
		// Each background is a two-stop gradient with the same colour at both ends, so it draws as
		// a solid fill with a one-pixel border.
		headerBackground.setShape(GradientDrawable.RECTANGLE);
		headerBackground.setCornerRadius ((int)(2*scaleH));
		headerBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		headerBackground.setStroke(1, ThemeColors.getColor(0));

		// [ Control ] Background
		infoBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFF1F3F5, 0xFFF1F3F5});
		infoBackground.setShape(GradientDrawable.RECTANGLE);
		infoBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		infoBackground.setStroke(1, Color.parseColor("#dee2e6"));

		// [ Control ] Background
		submitBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {ThemeColors.getColor(0), ThemeColors.getColor(0)});
		submitBackground.setShape(GradientDrawable.RECTANGLE);
		// A corner radius of 35 scaled units on the 70-unit-tall submit button is half its height,
		// which rounds both ends into a pill shape.
		submitBackground.setCornerRadius((int)(35*scaleH));
		submitBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		submitBackground.setStroke(1, Color.parseColor("#ffffff"));

		// [ Control ] Background
		categoryBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFFFFFFF});
		categoryBackground.setShape(GradientDrawable.RECTANGLE);
		categoryBackground.setCornerRadius((int)(2*scaleH));
		categoryBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		categoryBackground.setStroke(1, Color.parseColor("#363f4b"));
		
		// [ Control ] Background
		dropdownBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFF1F3F5, 0xFFF1F3F5});
		dropdownBackground.setShape(GradientDrawable.RECTANGLE);
		dropdownBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		dropdownBackground.setStroke(1, Color.parseColor("#dee2e6"));
		
		// [ Control ] Background
		messageBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFFFFFFF});
		messageBackground.setShape(GradientDrawable.RECTANGLE);
		messageBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		messageBackground.setStroke(1, Color.parseColor("#dee2e6"));
		
		// [ Control ] Background
		nameBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFFFFFFF});
		// nameBackground is also given to the phone field in createBody, so both inputs share one
		// drawable instance.
		nameBackground.setShape(GradientDrawable.RECTANGLE);
		nameBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		nameBackground.setStroke(1, Color.parseColor("#dee2e6"));
		
		// [ Control ] Background
		emailIdBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFFFFFFF});
		emailIdBackground.setShape(GradientDrawable.RECTANGLE);		
		emailIdBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		emailIdBackground.setStroke(1, Color.parseColor("#dee2e6"));
		
		// [ Control ] Background
		emailDomainBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFFFFFFFF, 0xFFFFFFFF});
		emailDomainBackground.setShape(GradientDrawable.RECTANGLE);		
		emailDomainBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		emailDomainBackground.setStroke(1, Color.parseColor("#dee2e6"));
		
		// userSession supplies the app key, usn and adid that loadCampaigns sends.
		userSession = AppConfig.getInstance(context).getConfig();
	 
		requester = new HttpRequestManager(context);
	 
		// -1 means no category is chosen yet, and submitInquiry checks for it. The option and
		// domain indexes start at the first entry, which matches the first domain pre-filled in
		// the domain field.
		selectedCategory = -1;
		selectedOption = 0;
		selectedDomain = 0;

		// categoryTitles starts with only the fallback title. Server titles are inserted in front
		// of it, so after a load it sits last, and campaigns holds one item fewer than the titles.
		campaigns = new ArrayList<CampaignItem>();
		categoryTitles = new ArrayList<String>();
		categoryTitles.add(config.categoryOtherText);
		
		// categoryItems feeds the option list shown for the fallback category; indexes 0 and 1 map
		// to the two preset messages in updateMessageHint.
		categoryItems = new ArrayList<String>();
		categoryItems.add(config.optionFirstLabel);
		categoryItems.add(config.optionSecondLabel);
		
		// The last domain entry stands for a custom domain: choosing it in showDomainPopup unlocks
		// free typing in the domain field.
		domainItems = new ArrayList<String>();
		domainItems.add(config.emailDomainFirst);
		domainItems.add(config.emailDomainSecond);
		domainItems.add(config.emailDomainThird);
		domainItems.add(config.emailDomainCustom);
	}
	
	/**
	 * requester sends the campaign request as id 6 and the submit request as id 7, with this
	 * dialog as the listener for both.
	 */
	private HttpRequestManager requester;
	private ParamHandler userSession;

	/**
	 * Builds the fixed-height header: a history button on the left, a centred title and a close
	 * icon on the right, all placed with RelativeLayout rules.
	 */
	private RelativeLayout createHeader() {
		// [ Control ] Header
		RelativeLayout headerLayout = new RelativeLayout(context);
		headerLayout.setLayoutParams (new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(96*scaleH)));
		headerLayout.setBackgroundColor(ThemeColors.getTitleBarColor());
		
		// [ Control ] Title
		TextView textTitle = new TextView(context);
		
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams ((int)(165*scaleW), (int)(54*scaleW));
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParam.leftMargin = (int)(40*scaleW);

		textTitle.setLayoutParams (layoutParam);
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setBackgroundDrawable(headerBackground);
		
		// Labels longer than 10 characters get text size 20 instead of 24 so they fit the
		// 165-unit-wide button; an 11-character label, for example, uses 20.
		if(config != null && config.historyButtonText.length() > 10)
			TextStyler.applyStyle(textTitle, config.historyButtonText, 20, Typeface.NORMAL, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TruncateAt.END, true, scaleH);
		else	TextStyler.applyStyle(textTitle, config.historyButtonText, 24, Typeface.NORMAL, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TruncateAt.END, true, scaleH);

		headerLayout.addView(textTitle);

		// [ Control ] Title
		textTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// With the translucent full-screen theme, the history dialog is always opened
				// full-screen, even if this dialog was not.
				if(themeId == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen){
					fullScreen = true;
				}
				// Each click creates a new history dialog and stores it so onStop can close it.
				detailDialog = new CampaignHistoryDialog(context, themeId, showDetails, stripNewlines, config, scaleW, scaleH, fullScreen);
				detailDialog.show();
			}
		});

		// [ Control ] Title
		TextView textPoint = new TextView(context);

		layoutParam = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

		textPoint.setLayoutParams (layoutParam);
		textPoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(38*scaleH));
		textPoint.setText(config.csTitle);
		textPoint.setTypeface(Typeface.DEFAULT);
		textPoint.setTextColor(Color.WHITE);
		headerLayout.addView(textPoint);

		// [ Control ] Exit
		ImageView imgDelete = new ImageView(context);

		layoutParam = new RelativeLayout.LayoutParams ((int)(28*scaleW), (int)(28*scaleW));
		layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParam.rightMargin = (int)(25*scaleW);

		imgDelete.setLayoutParams(layoutParam);
		imgDelete.setScaleType (ImageView.ScaleType.FIT_XY);
		
		// If the asset is missing the icon stays blank, but the close click still works.
		Bitmap bmpDelete = AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/ic_close.png");
		if (bmpDelete != null){
			imgDelete.setImageBitmap(bmpDelete);
		}

		// onClickListener
		imgDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		headerLayout.addView(imgDelete);

		return headerLayout;
	}
 

	/**
	 * formLayout holds every field below the category row, so showStep can hide or show them as
	 * one unit.
	 */
	private LinearLayout formLayout;
	private ListView listView;
	private EditText nameInput;
	private EditText phoneInput;
	private EditText emailIdInput;
	private EditText emailDomainInput;
	private EditText messageInput;
	private TextView hintText;
	private TextView submitButton;
	private OptionAdapter optionAdapter;
	private TextView noticeText;
	/**
	 * popupList is shared by the category and domain popups; each popup method dismisses a showing
	 * popup before it builds a new one.
	 */
	private DialogUtils.SupportDialog popupList;
	private TextView categoryText;
	/**
	 * Holds whichever confirm dialog is open, either the link confirmation or the submit success,
	 * so that dialog's click handler can dismiss it.
	 */
	private DialogUtils.OfferDetailDialog resultDialog;
	
	private int selectedCategory = -1;
	private int selectedOption = 0;
	private int selectedDomain = 0;
	/**
	 * campaigns holds CampaignItem objects in the same order as categoryTitles, without the
	 * trailing fallback title, so one popup position indexes both lists.
	 */
	private ArrayList campaigns;
	private ArrayList categoryTitles;
	private ArrayList categoryItems;
	private ArrayList domainItems;
	/**
	 * Values 1 to 4 are compared with each campaign's server type code; 0 and 5 are only view
	 * states for showStep, and 5 is the fallback message mode.
	 */
	private final int TYPE_NONE = 0;
	private final int TYPE_CATEGORY = 1;
	private final int TYPE_FORM = 2;
	private final int TYPE_DOMAIN = 3;
	private final int TYPE_OTHER = 4;
	private final int TYPE_MESSAGE = 5;
	/**
	 * Rows whose visibility showStep switches according to the category type.
	 */
	private LinearLayout categoryRow;
	private LinearLayout nameRow;
	private LinearLayout phoneRow;
	private LinearLayout emailRow;
	
	/**
	 * Switches the form to one view state. TYPE_NONE hides the form. TYPE_CATEGORY shows the email
	 * row and a tall 380-unit message box. TYPE_FORM adds the name and phone rows and shrinks the
	 * box to 208 units. TYPE_MESSAGE hides the contact rows and the submit button and shows the
	 * option list with a read-only 285-unit box. Values 3 and 4 change nothing, because those
	 * types open a link instead.
	 */
	private void showStep(int which){
		if(which == TYPE_NONE){
			formLayout.setVisibility(View.GONE);
			noticeText.setVisibility(View.GONE);
		}
		else if(which == TYPE_CATEGORY){
			formLayout.setVisibility(View.VISIBLE);
			nameRow.setVisibility(View.GONE);
			phoneRow.setVisibility(View.GONE);
			emailRow.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			noticeText.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			// The category row's params are rebuilt each time because TYPE_MESSAGE uses a larger
			// 38-unit bottom margin than the other states.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
			params.bottomMargin = (int)(20*scaleH);
			categoryRow.setLayoutParams(params);
			
			params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(380*scaleH));
			messageInput.setLayoutParams(params);
			messageInput.setEnabled(true);
			// Clearing the text removes any preset message left over from the fallback state.
			messageInput.setText("");
		}
		else if(which == TYPE_FORM){
			formLayout.setVisibility(View.VISIBLE);
			nameRow.setVisibility(View.VISIBLE);
			phoneRow.setVisibility(View.VISIBLE);
			emailRow.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			noticeText.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
			params.bottomMargin = (int)(20*scaleH);
			categoryRow.setLayoutParams(params);
			
			params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(208*scaleH));
			messageInput.setLayoutParams(params);
			messageInput.setEnabled(true);
			messageInput.setText("");
		}
		else if(which == TYPE_MESSAGE){
			formLayout.setVisibility(View.VISIBLE);
			nameRow.setVisibility(View.GONE);
			phoneRow.setVisibility(View.GONE);
			emailRow.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			messageInput.setVisibility(View.VISIBLE);
			noticeText.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
			params.bottomMargin = (int)(38*scaleH);
			categoryRow.setLayoutParams(params);
			
			params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(285*scaleH));
			messageInput.setLayoutParams(params);
			// Disabling the box keeps the preset text from being edited; updateMessageHint fills
			// it from the selected option.
			messageInput.setEnabled(false);
			submitButton.setVisibility(View.GONE);
			updateMessageHint();
		}
	}
	
	private GradientDrawable headerBackground;
	
	private GradientDrawable infoBackground;
	
	private GradientDrawable submitBackground;
	
	private GradientDrawable categoryBackground;
	
	private GradientDrawable dropdownBackground;
	
	private GradientDrawable messageBackground;

	private GradientDrawable nameBackground;

	private GradientDrawable emailIdBackground;

	private GradientDrawable emailDomainBackground;
	
	 /**
	  * Opens a mail composer through a mailto URI with the given subject. It is called for type 4
	  * campaigns, with the campaign source as the address.
	  */
	 private void sendEmail(String subject,String destination) {
		  Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		  emailIntent.setType("text/plain");
		  emailIntent.setData(Uri.parse("mailto:" + destination));
		  emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		  
		  try{
			  context.startActivity(emailIntent);
		  }catch(Exception e){
			  e.printStackTrace();
		  }
	 }
	 
	 private boolean isValidEmail(String email){
		final String regex = "^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
		boolean isValid = false;
		 
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher;

		matcher = pattern.matcher(email);
		 
		isValid = matcher.matches();
	 
		return isValid;
	 }
	 
	/**
	 * Stacks the header and body in a vertical root and sets it as content. It then calls
	 * showStep(TYPE_NONE), which must come after createBody has created formLayout and noticeText,
	 * so only the guide and the category row show until a category is chosen.
	 */
	private void buildContent(){
		// [ Control ] Content
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams (new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation (LinearLayout.VERTICAL);
		
		// 헤더
		rootLayout.addView(createHeader());
		
		// 바디
		rootLayout.addView(createBody());

		this.setContentView(rootLayout);
		showStep(TYPE_NONE);		
	
	}
	
	/**
	 * Builds a FrameLayout holding the scrollable content and the loading overlay, which is added
	 * last so it draws on top. The content is the guide title, the info box with its more link,
	 * the category row, and formLayout with the notice, name, phone, email, option list, message
	 * box, footnote and submit button. It also assigns every view field that showStep and
	 * submitInquiry use.
	 */
	private FrameLayout createBody(){
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams (new FrameLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Fill viewport stretches the white content to the full dialog height when it is shorter
		// than the screen.
		scrollView.setFillViewport(true);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(0xFFFFFFFF);
		linearLayout.setFocusable(true);
		linearLayout.setFocusableInTouchMode(true);
		linearLayout.setPadding((int)(40*scaleW), (int)(38*scaleH), (int)(40*scaleW), 0);
		
		TextView textTitle = new TextView(context);
		textTitle.setLayoutParams(new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textTitle.setGravity(Gravity.LEFT);
		textTitle.setIncludeFontPadding(false);
		TextStyler.applyStyle(textTitle, config.csGuideTitle, 25, Typeface.NORMAL, Color.parseColor("#495057"), null, 0, 1, TruncateAt.END, false, scaleH);
		linearLayout.addView(textTitle);
  
		FrameLayout contentFrame = new FrameLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(23*scaleH);
		params.bottomMargin = (int)(15*scaleH);
		contentFrame.setLayoutParams (params);
		contentFrame.setBackgroundDrawable(infoBackground);
		contentFrame.setPadding((int)(20*scaleW), (int)(20*scaleH), (int)(20*scaleW), (int)(20*scaleH));
		
		TextView textContent = new TextView(context);
		textContent.setLayoutParams(new FrameLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textContent.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		// The four guide lines are joined with line breaks into one text.
		String source = config.csGuideFirstLine+"\n"+config.csGuideSecondLine+"\n"+config.csGuideThirdLine+"\n"+config.csGuideFourthLine;
		TextStyler.applyStyle(textContent, source, 22, Typeface.NORMAL, Color.parseColor("#495057"), null, 0, 0, TruncateAt.END, false, scaleH);
		contentFrame.addView(textContent);
 
		TextView textContent2 = new TextView(context);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Both texts share the frame, so bottom gravity places the more link over the bottom right
		// of the guide text.
		frameParams.gravity = Gravity.BOTTOM;
		textContent2.setLayoutParams(frameParams);
		textContent2.setGravity(Gravity.BOTTOM|Gravity.RIGHT);

		String t2 = "...<u>"+config.moreLinkText+"</u>";
		TextStyler.applyStyle(textContent2, t2, 22, Typeface.NORMAL, Color.parseColor("#495057"), null, 0, 0, TruncateAt.END, false, scaleH);

		contentFrame.addView(textContent2);
		
		textContent2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					String faqUrl = "";
					
					// The FAQ address is read from stored preferences, and the same default is
					// used when the stored value is null or empty. A failure to start a viewer is
					// only logged.
					faqUrl = PreferenceStore.getInstance().getString(context,"adpopcorn_sdk_flag", "no_ad_landingurl", "https://contents.example/faq.html?v=1");
					if(faqUrl == null || faqUrl.length() <= 0){
						faqUrl = "https://contents.example/faq.html?v=1";
					}	
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(faqUrl));
					context.startActivity(intent);
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		linearLayout.addView(contentFrame);
		
		categoryRow = new LinearLayout(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
		params.bottomMargin = (int)(20*scaleH);
		categoryRow.setLayoutParams (params);
		categoryRow.setOrientation(LinearLayout.HORIZONTAL);
		categoryRow.setBackgroundColor(0xFFFFFFFF);
		categoryRow.setGravity(Gravity.CENTER);
		categoryRow.setBackgroundDrawable(categoryBackground);
		
		// Tapping anywhere on the row opens the category popup.
		categoryRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				showCategoryPopup();				
			}
		});
		
		categoryText = new TextView(context);
		// Zero width with weight 1 lets the label fill the row apart from the arrow.
		params = new LinearLayout.LayoutParams (0, (int)(80*scaleH), 1);
		categoryText.setLayoutParams(params);
		categoryText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		TextStyler.applyStyle(categoryText, config.categoryPlaceholder, 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 0, TruncateAt.END, false, scaleH);
		categoryText.setPadding((int)(30*scaleW), 0, 0, 0);
		
		categoryRow.addView(categoryText);
		
		ImageView imageView = new ImageView(context);
		params = new LinearLayout.LayoutParams((int)(22*scaleW), (int)(11*scaleH));
		params.rightMargin = (int)(25*scaleW);
		imageView.setLayoutParams(params);
		
		Bitmap bmpDown = AssetBitmaps.loadBitmap(context, "com/igaworks/adpopcorn/res/ic_down.png");
		if (bmpDown != null){
			imageView.setImageBitmap(bmpDown);
		}
		// MULTIPLY tints the arrow with the theme point colour.
		imageView.setColorFilter(ThemeColors.getColor(0), PorterDuff.Mode.MULTIPLY);
		
		categoryRow.addView(imageView);
		
		linearLayout.addView(categoryRow);
		
		formLayout = new LinearLayout(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		formLayout.setLayoutParams(params);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		
		noticeText = new TextView(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = (int)(9*scaleH);
		noticeText.setLayoutParams(params);
		noticeText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		noticeText.setLineSpacing((int)(11*scaleH), 1.0f);
		noticeText.setIncludeFontPadding(false);
		
		// stripNewlines joins the notice into one paragraph by deleting line feeds.
		String text = config.formNotice;
		
		if (stripNewlines) {
			text = text.replaceAll("\n", "");
		}
		
		TextStyler.applyStyle(noticeText, text, 24, Typeface.NORMAL, Color.parseColor("#343a40"), null, 0, 0, TruncateAt.END, true, scaleH);
		formLayout.addView(noticeText);
		
		nameRow = new LinearLayout(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
		nameRow.setLayoutParams(params);
		nameRow.setOrientation(LinearLayout.HORIZONTAL);
		
		nameInput = new EditText(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		nameInput.setLayoutParams(params);
		nameInput.setGravity(Gravity.CENTER_VERTICAL);
		TextStyler.applyStyle(nameInput, "", 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 1, TruncateAt.END, false, scaleH);
		// Required fields show their hint followed by the required mark from the config.
		nameInput.setHint(config.nameHint+config.requiredMark);
		nameInput.setHintTextColor(Color.parseColor("#adb5bd"));
		nameInput.setBackgroundDrawable(nameBackground);
		nameInput.setPadding((int)(30*scaleW), 0, 0, 0);
		
		nameRow.addView(nameInput);
		
		formLayout.addView(nameRow);
		
		phoneRow = new LinearLayout(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
		params.bottomMargin = (int)(15*scaleH);
		phoneRow.setLayoutParams(params);
		phoneRow.setOrientation(LinearLayout.HORIZONTAL);
		
		phoneInput = new EditText(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		phoneInput.setLayoutParams(params);
		phoneInput.setGravity(Gravity.CENTER_VERTICAL);
		TextStyler.applyStyle(phoneInput, "", 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 1, TruncateAt.END, false, scaleH);
		phoneInput.setHint(config.phoneHint+config.requiredMark);
		phoneInput.setHintTextColor(Color.parseColor("#adb5bd"));
		phoneInput.setBackgroundDrawable(nameBackground);
		phoneInput.setPadding((int)(30*scaleW), 0, 0, 0);
		// Number input brings up a numeric keyboard; submitInquiry only checks the length,
		// requiring at least 10 characters.
		phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		phoneRow.addView(phoneInput);
		
		formLayout.addView(phoneRow);
		
		emailRow = new LinearLayout(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(80*scaleH));
		params.bottomMargin = (int)(15*scaleH);
		emailRow.setLayoutParams(params);
		emailRow.setOrientation(LinearLayout.HORIZONTAL);
		
		emailIdInput = new EditText(context);
		// The id field takes the width left over (weight 1) after the fixed widths of the at sign,
		// the domain field and the dropdown.
		params = new LinearLayout.LayoutParams (0, LayoutParams.MATCH_PARENT,1);
		emailIdInput.setLayoutParams(params);
		emailIdInput.setGravity(Gravity.CENTER_VERTICAL);
		TextStyler.applyStyle(emailIdInput, "", 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 1, TruncateAt.END, false, scaleH);
		emailIdInput.setHint(config.emailHint+config.requiredMark);
		emailIdInput.setHintTextColor(Color.parseColor("#adb5bd"));
		emailIdInput.setBackgroundDrawable(emailIdBackground);
		emailIdInput.setPadding((int)(30*scaleW), 0, 0, 0);
		
		emailRow.addView(emailIdInput);
		
		TextView atSign = new TextView(context);
		params = new LinearLayout.LayoutParams ((int)(44*scaleW), LayoutParams.MATCH_PARENT);
		atSign.setLayoutParams(params);
		atSign.setGravity(Gravity.CENTER);
		TextStyler.applyStyle(atSign, "@", 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 0, TruncateAt.END, false, scaleH);
		
		emailRow.addView(atSign);
		
		emailDomainInput = new EditText(context);
		params = new LinearLayout.LayoutParams ((int)(197*scaleW), LayoutParams.MATCH_PARENT);
		emailDomainInput.setLayoutParams(params);
		emailDomainInput.setGravity(Gravity.CENTER_VERTICAL);
		// The domain field starts filled with the first domain and disabled, matching
		// selectedDomain 0; only the custom entry in showDomainPopup enables it.
		TextStyler.applyStyle(emailDomainInput, config.emailDomainFirst, 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 1, TruncateAt.END, false, scaleH);
		emailDomainInput.setHint(config.emailDomainCustom);
		emailDomainInput.setHintTextColor(Color.parseColor("#adb5bd"));
		emailDomainInput.setBackgroundDrawable(emailDomainBackground);
		emailDomainInput.setPadding((int)(25*scaleW), 0, 0, 0);
		
		emailRow.addView(emailDomainInput);
		
		emailDomainInput.setEnabled(false);
		
		LinearLayout emailDomainDropdown = new LinearLayout(context);
		emailDomainDropdown.setLayoutParams(new LinearLayout.LayoutParams ((int)(80*scaleW), (int)(80*scaleW)));
		emailDomainDropdown.setOrientation(LinearLayout.VERTICAL);
		emailDomainDropdown.setGravity(Gravity.CENTER);
		emailDomainDropdown.setBackgroundDrawable(dropdownBackground);
		emailDomainDropdown.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				showDomainPopup();
			}
		});
		
		ImageView chevron = new ImageView(context);
		params = new LinearLayout.LayoutParams ((int)(22*scaleW), (int)(11*scaleH));
		params.gravity = Gravity.CENTER;
		chevron.setLayoutParams(params);
		if (bmpDown != null){
			chevron.setImageBitmap(bmpDown);
		}
		// The dropdown arrow reuses the same bitmap but gets a grey tint.
		chevron.setColorFilter(Color.parseColor("#ced4da"), PorterDuff.Mode.MULTIPLY);
		
		emailDomainDropdown.addView(chevron);
		
		emailRow.addView(emailDomainDropdown);
		
		formLayout.addView(emailRow);

		listView = new ListView(context);
		// A 130-unit list height holds the two preset options at 60 units per row.
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(130*scaleH));
		params.bottomMargin = (int)(22*scaleH);
		listView.setLayoutParams(params);
		// The adapter reads categoryItems directly, and its check mark follows selectedOption.
		optionAdapter = new OptionAdapter(context, categoryItems);
		listView.setAdapter(optionAdapter);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setDividerHeight(1);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The tapped position becomes the selected option. Notifying the adapter of the
				// change redraws the rows so the check mark moves, and updateMessageHint swaps in
				// the matching preset text.
				selectedOption = position;
				
				if(optionAdapter != null)optionAdapter.notifyDataSetChanged();
				
				updateMessageHint();
				
			}
		});
		
		formLayout.addView(listView);
		
		messageInput = new EditText(context);
		params = new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, (int)(208*scaleH));
		messageInput.setLayoutParams(params);
		messageInput.setGravity(Gravity.LEFT);
		TextStyler.applyStyle(messageInput, "", 25, Typeface.NORMAL, Color.parseColor("#adb5bd"), null, 0, 0, TruncateAt.END, false, scaleH);
		messageInput.setHint(config.messageHint+config.requiredMark);
		messageInput.setHintTextColor(Color.parseColor("#adb5bd"));
		messageInput.setBackgroundDrawable(messageBackground);
		messageInput.setPadding((int)(30*scaleW), (int)(25*scaleH), 0, 0);
		
		formLayout.addView(messageInput);

		hintText = new TextView(context);
		params = new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(20*scaleH);
		params.bottomMargin = (int)(32*scaleH);
		hintText.setIncludeFontPadding(false);
		hintText.setLayoutParams(params);
		hintText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		TextStyler.applyStyle(hintText, config.footnoteText, 20, Typeface.NORMAL, Color.parseColor("#495057"), null, 0, 0, TruncateAt.END, false, scaleH);
		formLayout.addView(hintText);
		
		submitButton = new TextView(context);
		params = new LinearLayout.LayoutParams ((int)(400*scaleW), (int)(70*scaleH));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.bottomMargin = (int)(40*scaleH);
		submitButton.setLayoutParams(params);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setBackgroundDrawable(submitBackground);
		TextStyler.applyStyle(submitButton, config.submitText, 28, Typeface.NORMAL, Color.parseColor("#ffffff"), null, 0, 0, TruncateAt.END, false, scaleH);
		
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The fallback category is blocked here as well as by the hidden button. With
				// nothing selected (-1), submitInquiry still runs and shows the select-category
				// message.
				if(selectedCategory != categoryTitles.size()-1){
			   		submitInquiry();
				}
			}
		});
		
		formLayout.addView(submitButton);

		linearLayout.addView(formLayout);
		
		scrollView.addView(linearLayout);
		
		frameLayout.addView(scrollView);
		
		loadingLayout = new LinearLayout(context);
		loadingLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
		loadingLayout.setGravity(Gravity.CENTER);
		
		// The overlay is visible from the start and covers the form until a response calls
		// hideLoading.
		ProgressBar progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleLarge);
    	progressBar.setLayoutParams(new ViewGroup.LayoutParams((int)(100*scaleW), (int)(100*scaleW)));
    	
    	loadingLayout.addView(progressBar); 
		
		frameLayout.addView(loadingLayout);
		
		return frameLayout;
	}
	
	/**
	 * Fills the message box with the preset for selectedOption: 0 gives the first message, 1 the
	 * second, and any other value leaves the text unchanged.
	 */
	private void updateMessageHint(){

		if(selectedOption == 0){
			messageInput.setText(config.optionFirstMessage);
		}
		else if (selectedOption == 1){
			messageInput.setText(config.optionSecondMessage);
		}
	}
	
	/**
	 * Shows the category list with the current selection marked and routes the choice. The last
	 * entry switches to the fallback message state; any other entry looks up the campaign at the
	 * same index and acts on its type code. Exceptions while the popup is being built are only
	 * logged.
	 */
	private void showCategoryPopup(){
		try {
			if (popupList != null && popupList.isShowing()) {
				popupList.dismiss();
			}

			// An empty title list gets the fallback entry back, so the popup has at least one row.
			if(categoryTitles != null && categoryTitles.size() == 0){
				categoryTitles.add(config.categoryOtherText);
			}
			
			if(categoryTitles != null && categoryTitles.size() > 0){
				popupList = new DialogUtils.SupportDialog(context, DialogUtils.resolveTheme(context), categoryTitles, selectedCategory, stripNewlines, new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						selectedCategory = position;
						if(categoryText != null){
							categoryText.setText((CharSequence)categoryTitles.get(position));
						}
						
						// the last entry is the fixed fallback category, the others come from the server
						if(position == categoryTitles.size()-1){
							showStep(TYPE_MESSAGE);
						}
						else{
							// Example: with titles [B, A, other], a tap on position 1 reads
							// campaigns.get(1), which is A, because both lists were filled in the
							// same order.
							final int type = ((CampaignItem)campaigns.get(position)).getTypeCode();
							final String link = ((CampaignItem)campaigns.get(position)).getCsSource();
							// Types 1 and 2 reveal the matching form; types 3 and 4 ask for
							// confirmation first and leave the form as it was.
							if(type == TYPE_CATEGORY){
								showStep(TYPE_CATEGORY);
							}
							else if(type == TYPE_FORM){
								showStep(TYPE_FORM);
							}
							else if(type == TYPE_DOMAIN || type == TYPE_OTHER){
								
								// On confirm, both the confirm dialog and this dialog are closed.
								// Type 3 then opens the campaign source as a web page, and type 4
								// starts an email addressed to it.
								resultDialog = new DialogUtils.OfferDetailDialog(context, themeId, config.linkConfirmTitle, config.linkConfirmMessage, 0.85f, config.confirmButtonText, new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										if(resultDialog != null){
											resultDialog.dismiss();
										}
										dismiss();
										if(type == TYPE_DOMAIN){
											try{
												Intent webIntent = new Intent(Intent.ACTION_VIEW);
												webIntent.setData(Uri.parse(link));
												context.startActivity(webIntent);
											}catch(Exception e){
												e.printStackTrace();
											}
										}
										else if(type == TYPE_OTHER){
											sendEmail(config.csTitle, link);
										}
									}
								}, stripNewlines, true);
								resultDialog.setCancelable(true);
								resultDialog.show();
							}
						}
						// The popup closes after every choice, including the link case, whose
						// confirm dialog shows on its own.
						popupList.dismiss();
					}
				});
				popupList.show();
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Lets the user pick an email domain. Choosing the last entry clears the domain field,
	 * restores its hint and enables typing; any other entry writes that domain into the field and
	 * locks it.
	 */
	private void showDomainPopup(){
		try {
			if (popupList != null && popupList.isShowing()) {
				popupList.dismiss();
			}

			if(domainItems != null && domainItems.size() > 0){
				popupList = new DialogUtils.SupportDialog(context, DialogUtils.resolveTheme(context), domainItems, selectedDomain, stripNewlines, new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						selectedDomain = position;
						if(emailDomainInput != null){
							if(selectedDomain == domainItems.size()-1){
								emailDomainInput.setText("");
								emailDomainInput.setHint(config.emailDomainCustom);
								emailDomainInput.setEnabled(true);
							}
							else{
								emailDomainInput.setText((CharSequence)domainItems.get(position));
								emailDomainInput.setEnabled(false);
							}
						}
						
						popupList.dismiss();
					}
				});
				popupList.show();
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Hides the overlay so the form becomes usable again; both response paths call it.
	 */
	private void hideLoading(){
		try{
			loadingLayout.setVisibility(View.GONE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the overlay and posts the app key, usn and adid as JSON under request id 6. The
	 * staging flag chooses which server receives it, and onNetResponseListener handles the reply.
	 */
	private void loadCampaigns(){
		try{
			showLoading(false);
			
			JSONObject rootObj = new JSONObject();
			rootObj.put("app_key", userSession.getAppKey());
			rootObj.put("usn", userSession.getUsn());
			rootObj.put("adid", userSession.getAdId());
			if(AppConfig.useStagingServer)
				requester.requestJson(6, "https://rpi-staging.service.example/ap/v3/sdk/media/mediaservice.svc/cscampaign", rootObj, this);
			else	requester.requestJson(6, "https://rpi.service.example/ap/v3/sdk/media/mediaservice.svc/cscampaign", rootObj, this);

		}catch(Exception ex){}
	}
	
	/**
	 * Checks the form and posts the inquiry under request id 7. With no category, it shows the
	 * select-category message. Otherwise it adds the campaign's auth; for type 2 it requires a
	 * name and a phone of at least 10 characters. For every type it then requires a valid
	 * id@domain email and a non-empty message, stopping with a message at the first check that
	 * fails.
	 */
	private void submitInquiry(){
		if(selectedCategory == -1){
			MessageDialog msgDialog = new MessageDialog(context);
			msgDialog.showMessage(config.selectCategoryMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
		}
		else{
			try{
				// selectedCategory indexes campaigns directly; the fallback index never reaches
				// here because the submit click filters it out.
				final int type = ((CampaignItem)campaigns.get(selectedCategory)).getTypeCode();
				
				JSONObject paramJson = new JSONObject();
				
				paramJson.put("auth", ((CampaignItem)campaigns.get(selectedCategory)).getAuth());
				
				if(type == TYPE_FORM){
					if(nameInput != null && nameInput.getText()!= null && nameInput.getText().toString().length() > 0){
						paramJson.put("customer_name", nameInput.getText().toString());
					}
					else{
						MessageDialog msgDialog = new MessageDialog(context);
						msgDialog.showMessage(config.requiredFieldsMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
						return;
					}
					
					if(phoneInput != null && phoneInput.getText()!= null && phoneInput.getText().toString().length() > 0){
						
						// Example: an 8-digit entry fails this check, while a 10-digit entry
						// passes.
						if(phoneInput.getText().toString().length() < 10){
							MessageDialog msgDialog = new MessageDialog(context);
							msgDialog.showMessage(config.invalidPhoneMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
							return;
						}
						
						paramJson.put("customer_phone", phoneInput.getText().toString());
					}
					else{
						MessageDialog msgDialog = new MessageDialog(context);
						msgDialog.showMessage(config.requiredFieldsMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
						return;
					}
				}
				
				if(emailIdInput != null && emailIdInput.getText()!= null && emailIdInput.getText().toString().length() > 0 && 
						emailDomainInput != null && emailDomainInput.getText()!= null && emailDomainInput.getText().toString().length() > 0){
					
					String emailSource = emailIdInput.getText().toString().trim()+"@"+emailDomainInput.getText().toString().trim();
					
					if(isValidEmail(emailSource)){
						paramJson.put("customer_email", emailSource);
					}
					else{
						MessageDialog msgDialog = new MessageDialog(context);
						msgDialog.showMessage(config.invalidEmailMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
						return;
					}
				}
				else{
					MessageDialog msgDialog = new MessageDialog(context);
					msgDialog.showMessage(config.requiredFieldsMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
					return;
				}
				
				if(messageInput != null && messageInput.getText()!= null && messageInput.getText().toString().length() > 0){
					paramJson.put("message", messageInput.getText().toString());
				}
				else{
					MessageDialog msgDialog = new MessageDialog(context);
					msgDialog.showMessage(config.messageRequiredMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
					return;
				}
				
				// The overlay appears only after every check has passed, so a failed check leaves
				// the form usable.
				showLoading(false);
				
				if(AppConfig.useStagingServer)
					requester.requestJson(7, "https://rpi-staging.service.example/ap/v3/sdk/media/mediaservice.svc/addcs", paramJson, this);
				else	requester.requestJson(7, "https://rpi.service.example/ap/v3/sdk/media/mediaservice.svc/addcs", paramJson, this);
				
			}catch(Exception ex){}
		}
	}

	/**
	 * Shows the overlay over the form. Exceptions, such as a call before createBody has built the
	 * overlay, are only logged.
	 */
	public void showLoading(boolean canceable){
		try{
			loadingLayout.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fresh LayoutParams replaces the window attributes with dim-behind at 0.9, which
		// darkens whatever lies under the dialog.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.9f;
 
		getWindow().setAttributes(lp);

		// Order matters: initState creates the drawables and lists, buildContent creates
		// loadingLayout and the fields, and loadCampaigns then shows that overlay.
		initState();
		buildContent();
		loadCampaigns();
	}

	private LinearLayout rootLayout;
	
	/**
	 * Handles both requests. For id 6 it rebuilds the category lists from the CSCampaigns array; a
	 * reply without that array leaves them as they were. For id 7 it shows a non-cancelable
	 * success dialog when Result is true, and that dialog's button also closes this one. A null or
	 * empty reply, a false Result or a parse error all fall through to the failure message.
	 */
	@Override
	public void onNetResponseListener(int requestId, NetResponse response) {
		try {
			hideLoading();
			if(requestId == 6){
				if (response != null && response.getBody().length() > 0) {
					try{
						JSONObject jObj = new JSONObject(response.getBody());
						if(jObj.has("CSCampaigns")){
							JSONArray array = jObj.getJSONArray("CSCampaigns");
							
							if(campaigns != null){
								campaigns.clear();
							}
							
							// When only the fallback title is present, the list is kept, so that
							// title stays at the end.
							if(categoryTitles != null && categoryTitles.size() > 1){
								categoryTitles.clear();
							}

							for(int i=0; i<array.length(); i++){
								JSONObject data = array.getJSONObject(i);
								String auth = data.getString("Auth");
								String cs_source = data.getString("CSSource");
								String title = data.getString("Title");
								int type_code = data.getInt("CSTypeCode");
								
								CampaignItem item = new CampaignItem();
								item.setAuth(auth);
								item.setCsSource(cs_source);
								item.setTitle(title);
								item.setTypeCode(type_code);
								// Each item is inserted at index 0, which reverses server order.
								// An array [A, B] yields campaigns [B, A] and titles [B, A,
								// other], keeping both lists aligned by position.
								campaigns.add(0,item);
								categoryTitles.add(0,title);
							}
						}
						else{
							return;
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
			else if (requestId == 7){
				hideLoading();

				if (response != null && response.getBody().length() > 0) {
					try {
						JSONObject obj = new JSONObject(response.getBody());
						
						if (obj.getBoolean("Result")) {

							resultDialog = new DialogUtils.OfferDetailDialog(context, themeId, config.submitSuccessTitle, config.submitSuccessMessage, 0.85f, config.confirmButtonText, new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(resultDialog != null){
										resultDialog.dismiss();
									}
									dismiss();
								}
							}, stripNewlines, true);
							resultDialog.setCancelable(false);
							resultDialog.show();

							return;
						}
					} catch (Exception e) { }
				} 
				
				MessageDialog msgDialog = new MessageDialog(context); 
				msgDialog.showMessage(config.submitFailedMessage, Toast.LENGTH_LONG, scaleH, Gravity.CENTER);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * List adapter that draws each option as a check mark plus a title and marks the row equal to
	 * selectedOption. Rows are handled by position, so getItem and getItemId return placeholders.
	 */
	private class OptionAdapter extends BaseAdapter {

		private Context context;
		private List items;
		
		public OptionAdapter(Context context, List items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
			return (items == null ? 0 : items.size());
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
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout layout = null;
			CheckMarkView checkMark = null;
			TextView itemTitle = null;
			if (convertView == null) {
				
				layout = new LinearLayout(context);
				LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int)(60*scaleH));
				layout.setLayoutParams(params);
				layout.setGravity(Gravity.CENTER_VERTICAL);
			
				checkMark = new CheckMarkView(context);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams ((int)(30*scaleW),  (int)(30*scaleH));
				params2.rightMargin = (int)(15*scaleW);
				params2.gravity = Gravity.CENTER_VERTICAL;
				checkMark.setLayoutParams(params2);
				// Ids 0 and 1 tag the child views so a recycled row can find them again with
				// findViewById.
				checkMark.setId(0);
				checkMark.setPadding((int)(5*scaleW), (int)(5*scaleH), (int)(5*scaleW), (int)(5*scaleH));
				
				itemTitle = new TextView(context);
				params2 = new LinearLayout.LayoutParams((int)(595*scaleW), LayoutParams.MATCH_PARENT);
				itemTitle.setLayoutParams(params2);
				itemTitle.setGravity(Gravity.CENTER_VERTICAL);
				itemTitle.setIncludeFontPadding(false);
				itemTitle.setId(1);
				
				layout.addView(checkMark);
				layout.addView(itemTitle);
			}
			else{
				layout = (LinearLayout)convertView;
				checkMark = (CheckMarkView)convertView.findViewById(0);
				itemTitle = (TextView)convertView.findViewById(1);
			}

			TextStyler.applyStyle(itemTitle, (String)items.get(position), 25, Typeface.NORMAL, Color.parseColor("#495057"), null, 0, 2, TruncateAt.END, false, scaleH);

			// Recycled rows keep their old state, so the check mark is set on every bind, in both
			// cases.
			if(selectedOption == position){
				checkMark.setChecked(true);
			}
			else{
				checkMark.setChecked(false);
			}
			return layout;
		}
	}
	
	/**
	 * Dismisses the history dialog when this dialog stops and drops the reference to it.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		
		if(detailDialog != null && detailDialog.isShowing()){
			detailDialog.dismiss();
			detailDialog = null;
		}
	}
}
