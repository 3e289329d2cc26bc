/*
 * Builds the SDK's modal dialogs entirely in code, with every size and radius scaled by the
 * ScreenMetrics width and height ratios against a 600-unit-wide layout. OfferDetailDialog shows a
 * title header, a scrollable message that may carry one clickable link, and a bar of one or two
 * pill buttons. ProgressDialog shows a centred spinner, and SupportDialog shows a single-choice
 * list whose rows carry a check mark. Each dialog stores its arguments and sets window dimming in
 * its constructor, but builds views only in onCreate, so the ratios are read when the dialog is
 * first created. resolveTheme picks a translucent theme that matches the caller's fullscreen
 * state, for use as the theme argument.
 */
package com.igaworks.adpopcorn.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.adpopcorn.activity.widget.CheckMarkView;
import com.igaworks.adpopcorn.cores.common.SdkSettings;
import com.igaworks.adpopcorn.cores.common.ScreenMetrics;
import com.igaworks.adpopcorn.cores.common.TextStyler;
import com.igaworks.adpopcorn.style.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils
{
  /**
   * Returns the translucent no-title theme, switching to its fullscreen variant when the owning
   * Activity window has FLAG_FULLSCREEN set. A Context that is not an Activity makes the cast
   * throw; the exception is swallowed and the non-fullscreen theme is returned.
   */
  public static int resolveTheme(Context paramContext)
  {
    int ret = android.R.style.Theme_Translucent_NoTitleBar;
    try
    {
      int flags = ((Activity)paramContext).getWindow().getAttributes().flags;
      // Bit test: the flag counts as set only when its bit survives the AND with the window flags.
      if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ret =  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    }
    catch (Exception localException)
    {
    }
    return ret;
  }

  /**
   * Alert-style dialog whose constructor fixes buttonCount. The two constructors taking only a
   * positive label give one button, and the one taking a negative label and listener gives two.
   * Views are built in onCreate from the stored strings and listeners.
   */
  public static class OfferDetailDialog extends Dialog
  {
    private GradientDrawable headerBackground;
    private Context context;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener linkListener = null;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    /**
     * Number of buttons placed in the bar; buildView handles the values 1 and 2.
     */
    private int buttonCount;
    /**
     * When true, the positive button is filled with theme color 0 and has white text; otherwise it
     * is outlined and its text uses that color.
     */
    private boolean highlight;
    /**
     * Scale factors from ScreenMetrics. They stay 0.0 until initDrawables runs, and at 0.0 every
     * scaled size would collapse to 0.
     */
    private double widthRatio;
    private double heightRatio;
    private GradientDrawable buttonBarBackground;
    private GradientDrawable confirmBackground;
    private GradientDrawable outlineBackground;
    private SdkSettings appConfig;

    public OfferDetailDialog(Context paramContext, int paramInt, String paramString1, String paramString2, float paramFloat, String paramString3, View.OnClickListener paramOnClickListener1, boolean paramBoolean, View.OnClickListener paramOnClickListener2)
    {
      super(paramContext, paramInt);
      WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
      // Flag value 2 is WindowManager.LayoutParams.FLAG_DIM_BEHIND, which makes dimAmount darken
      // whatever is behind the dialog, from 0 (no dim) to 1 (black).
      localLayoutParams.flags = 2;
      localLayoutParams.dimAmount = paramFloat;
      getWindow().setAttributes(localLayoutParams);
      this.context = paramContext;
      this.positiveListener = paramOnClickListener1;
      this.title = paramString1;
      this.message = paramString2;
      this.positiveText = paramString3;
      this.buttonCount = 1;
      // A non-null link listener makes buildView turn the bracketed part of the message into a
      // tappable span.
      this.linkListener = paramOnClickListener2;
      this.highlight = false;
    }

    public OfferDetailDialog(Context context, int theme, String title, String message, float dim, String positiveText, View.OnClickListener positiveListener, String negativeText, View.OnClickListener negativeListener, boolean highlight, View.OnClickListener linkListener)
    {
      super(context, theme);
      WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
      localLayoutParams.flags = 2;
      localLayoutParams.dimAmount = dim;
      getWindow().setAttributes(localLayoutParams);
      this.context = context;
      this.positiveListener = positiveListener;
      this.negativeListener = negativeListener;
      this.title = title;
      this.message = message;
      this.positiveText = positiveText;
      this.negativeText = negativeText;
      // Two-button layout: the positive button, then the negative one, side by side.
      this.buttonCount = 2;
      this.linkListener = linkListener;
      this.highlight = highlight;
    }

    public OfferDetailDialog(Context paramContext, int paramInt, String paramString1, String paramString2, float paramFloat, String paramString3, View.OnClickListener paramOnClickListener, boolean paramBoolean1, boolean paramBoolean2)
    {
      super(paramContext, paramInt);
      WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
      localLayoutParams.flags = 2;
      localLayoutParams.dimAmount = paramFloat;
      getWindow().setAttributes(localLayoutParams);
      this.context = paramContext;
      this.positiveListener = paramOnClickListener;
      this.title = paramString1;
      this.message = paramString2;
      this.positiveText = paramString3;
      this.buttonCount = 1;
      // highlight comes from the last argument and selects the filled style for the single button.
      // No link listener is stored, so the message stays plain text.
      this.highlight = paramBoolean2;
    }

    /**
     * Reads the screen ratios and prepares the four backgrounds used by buildView, so it must run
     * first.
     */
    private void initDrawables()
    {
      this.appConfig = SdkSettings.getInstance(this.context);
      this.appConfig.init();

      this.widthRatio = ScreenMetrics.getWidthScale();
      this.heightRatio = ScreenMetrics.getHeightScale();
      // The corner radius scales with width: a widthRatio of 1.5 gives (int)7.5 = 7 px.
      int cornerRadius = (int)(5.0D * this.widthRatio);
      // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
      // this array rounds only the header's top corners. The button-bar array below rounds only
      // the bottom corners, so header, body and bar join into one rounded card.
      float[] arrayOfFloat1 = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0.0F, 0.0F, 0.0F, 0.0F };
      this.headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -920587, -920587 });
      // Shape 0 is RECTANGLE and gradient type 0 is LINEAR. Both gradient colors are equal, which
      // gives a flat fill.
      this.headerBackground.setShape(0);
      this.headerBackground.setCornerRadii(arrayOfFloat1);
      this.headerBackground.setGradientType(0);
      float[] arrayOfFloat2 = { 0.0F, 0.0F, 0.0F, 0.0F, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
      this.buttonBarBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -1, -1 });
      this.buttonBarBackground.setShape(0);
      this.buttonBarBackground.setCornerRadii(arrayOfFloat2);
      this.buttonBarBackground.setGradientType(0);
      this.confirmBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ThemeColors.getColor(0), ThemeColors.getColor(0) });
      this.confirmBackground.setShape(0);
      // The radius of 35*heightRatio is half the 70*heightRatio button height, so buttons get
      // fully round ends; a heightRatio of 1.0 gives a 70 px button with a 35 px radius.
      this.confirmBackground.setCornerRadius((int)(35.0D * this.heightRatio));
      this.confirmBackground.setGradientType(0);
      // One-pixel border in theme color 0. The filled and outlined button styles use the same
      // border, so their outlines match.
      this.confirmBackground.setStroke(1, Color.parseColor(ThemeColors.getColorCode(0)));
      this.outlineBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -1, -1 });
      this.outlineBackground.setShape(0);
      this.outlineBackground.setCornerRadius((int)(35.0D * this.heightRatio));
      this.outlineBackground.setGradientType(0);
      this.outlineBackground.setStroke(1, Color.parseColor(ThemeColors.getColorCode(0)));
    }

    /**
     * Assembles a vertical card 600*widthRatio wide: the title header, the scrolling message, then
     * the button bar. It relies on fields set by the constructor and by initDrawables.
     */
    private View buildView()
    {
      LinearLayout localLinearLayout1 = new LinearLayout(this.context);
      localLinearLayout1.setOrientation(1);
      localLinearLayout1.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), -2));
      // Gravity 17 is CENTER.
      localLinearLayout1.setGravity(17);
      TextView localTextView1 = new TextView(this.context);
      localTextView1.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), -2));
      localTextView1.setGravity(17);
      localTextView1.setBackgroundDrawable(this.headerBackground);
      // The title is styled through TextStyler with end truncation. The wide side padding below
      // keeps the text narrower than the card.
      TextStyler.applyStyle(localTextView1, this.title, 35, 0, Color.parseColor("#343a40"), null, 0, 0, TextUtils.TruncateAt.END, true, this.heightRatio);
      localTextView1.setLineSpacing((int)(10.0D * this.heightRatio), 1.0F);
      localTextView1.setPadding((int)(90.0D * this.widthRatio), (int)(35.0D * this.heightRatio), (int)(90.0D * this.widthRatio), (int)(25.0D * this.heightRatio));
      localLinearLayout1.addView(localTextView1);
      final ScrollView localScrollView = new ScrollView(this.context);
      localScrollView.setBackgroundColor(Color.parseColor("#ffffff"));
      localScrollView.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), -2));
      final TextView localTextView2 = new TextView(this.context);
      localTextView2.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), -2));
      localTextView2.setBackgroundColor(Color.parseColor("#ffffff"));
      // With a link listener, the message is styled at 25 instead of 27, and its text is then
      // replaced by a spannable copy carrying the link.
      if (this.linkListener != null)
      {
        TextStyler.applyStyle(localTextView2, this.message, 25, 0, Color.parseColor("#343a40"), null, 0, 0, null, false, this.heightRatio);
        SpannableString localSpannableString = new SpannableString(this.message);
        // the text between '[' and the last ']' becomes the clickable link
        int i = localSpannableString.toString().indexOf("[") + 1;
        // For "See [terms] now", i is 4+1 = 5 and j is 10, so the span covers "terms" while both
        // brackets stay visible and untappable. With no '[' present, indexOf gives -1, so i
        // becomes 0 and the link starts at the first character.
        int j = localSpannableString.toString().lastIndexOf("]");
        ClickableSpan localClickableSpan = new ClickableSpan()
        {
          public void onClick(View p1View)
          {
            OfferDetailDialog.this.linkListener.onClick(p1View);
          }
        };
        // Flag 18 is SPAN_INCLUSIVE_INCLUSIVE.
        if (j >= i)
          localSpannableString.setSpan(localClickableSpan, i, j, 18);
        localTextView2.setText(localSpannableString, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod routes touches to the ClickableSpan; without it, the span would not
        // respond to taps.
        localTextView2.setMovementMethod(LinkMovementMethod.getInstance());
      }
      else
      {
        TextStyler.applyStyle(localTextView2, this.message, 27, 0, Color.parseColor("#343a40"), null, 0, 0, null, false, this.heightRatio);
      }
      localTextView2.setLineSpacing((int)(12.0D * this.heightRatio), 1.0F);
      localTextView2.setPadding((int)(55.0D * this.widthRatio), (int)(42.0D * this.heightRatio), (int)(55.0D * this.widthRatio), (int)(30.0D * this.heightRatio));
      localScrollView.addView(localTextView2);
      // Deferred with post so it runs after the hierarchy is laid out and getHeight returns a
      // measured value rather than 0. A message at least 320*heightRatio tall pins the scroll view
      // to that height so the rest scrolls. With a heightRatio of 2.0 the cap is 640, so a 700 px
      // message gets a 640 px viewport.
      localScrollView.post(new Runnable()
        {
          public void run()
          {
            if (localTextView2 != null)
            {
              int i = localTextView2.getHeight();
              int j = (int)(OfferDetailDialog.this.heightRatio * 320.0D);
              if (i >= j)
                localScrollView.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * OfferDetailDialog.this.widthRatio), j));
            }
          }
        });
      localLinearLayout1.addView(localScrollView);
      LinearLayout localLinearLayout2 = new LinearLayout(this.context);
      // The bar is 100*heightRatio tall with gravity 49 (TOP | CENTER_HORIZONTAL). The 70-unit
      // buttons therefore sit at its top with 30 units free below them.
      localLinearLayout2.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), (int)(100.0D * this.heightRatio)));
      localLinearLayout2.setOrientation(0);
      localLinearLayout2.setGravity(49);
      localLinearLayout2.setBackgroundDrawable(this.buttonBarBackground);
      TextView localTextView3 = new TextView(this.context);
      localTextView3.setGravity(17);
      LinearLayout.LayoutParams localLayoutParams;
      // A single button is 400 units wide. Two buttons are 255 each plus a 10-unit gap, 520 in
      // total inside the 600-unit bar.
      if (this.buttonCount == 1)
      {
        localTextView3.setLayoutParams(new LinearLayout.LayoutParams((int)(400.0D * this.widthRatio), (int)(70.0D * this.heightRatio)));
      }
      else
      {
        localLayoutParams = new LinearLayout.LayoutParams((int)(255.0D * this.widthRatio), (int)(70.0D * this.heightRatio));
        localLayoutParams.rightMargin = (int)(10.0D * this.widthRatio);
        localTextView3.setLayoutParams(localLayoutParams);
      }
      if (this.highlight)
      {
        localTextView3.setBackgroundDrawable(this.confirmBackground);
        TextStyler.applyStyle(localTextView3, this.positiveText, 28, 0, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, this.heightRatio);
      }
      else
      {
        localTextView3.setBackgroundDrawable(this.outlineBackground);
        TextStyler.applyStyle(localTextView3, this.positiveText, 28, 0, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TextUtils.TruncateAt.END, true, this.heightRatio);
      }
      localTextView3.setOnClickListener(this.positiveListener);
      // The negative button is always created but is added to the bar only when buttonCount is 2;
      // it always uses the filled style.
      TextView localTextView4 = new TextView(this.context);
      localTextView4.setGravity(17);
      localTextView4.setLayoutParams(new LinearLayout.LayoutParams((int)(255.0D * this.widthRatio), (int)(70.0D * this.heightRatio)));
      TextStyler.applyStyle(localTextView4, this.negativeText, 28, 0, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, this.heightRatio);
      localTextView4.setBackgroundDrawable(this.confirmBackground);
      localTextView4.setOnClickListener(this.negativeListener);
      if (this.buttonCount == 1)
        localLinearLayout2.addView(localTextView3);
      else if (this.buttonCount == 2)
      {
        localLinearLayout2.addView(localTextView3);
        localLinearLayout2.addView(localTextView4);
      }
      localLinearLayout1.addView(localLinearLayout2);
      return localLinearLayout1;
    }

    /**
     * initDrawables must come before buildView, which reads the ratios and backgrounds it sets.
     */
    @Override
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      initDrawables();
      setContentView(buildView());
    }
  }

  /**
   * Dimmed overlay with a large indeterminate spinner centred in a 658-unit-wide row.
   */
  public static class ProgressDialog extends Dialog
  {
    private Context context;
    private double widthRatio;
    private double heightRatio;
    /**
     * Color multiplied over the spinner drawable, where 0 selects white; the constructor sets it
     * to 0.
     */
    private int tintColor = 0;

    public ProgressDialog(Context paramContext, int paramInt)
    {
      super(paramContext, paramInt);
      WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
      localLayoutParams.flags = 2;
      // Fixed 40% dim behind the spinner; flag 2 is FLAG_DIM_BEHIND.
      localLayoutParams.dimAmount = 0.4F;
      getWindow().setAttributes(localLayoutParams);
      this.context = paramContext;
      this.tintColor = 0;
    }

    private View buildView()
    {
      // The ratios are read here, in onCreate, so sizes follow the ScreenMetrics values current at
      // that moment.
      this.widthRatio = ScreenMetrics.getWidthScale();
      this.heightRatio = ScreenMetrics.getHeightScale();
      LinearLayout localLinearLayout = new LinearLayout(this.context);
      localLinearLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(658.0D * this.widthRatio), -2));
      localLinearLayout.setPadding(0, (int)(20.0D * this.heightRatio), 0, (int)(20.0D * this.heightRatio));
      localLinearLayout.setOrientation(0);
      localLinearLayout.setGravity(17);
      ProgressBar localProgressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
      // Both dimensions use widthRatio so the spinner stays square; a widthRatio of 1.2 gives 120
      // x 120 px.
      localProgressBar.setLayoutParams(new LinearLayout.LayoutParams((int)(100.0D * this.widthRatio), (int)(100.0D * this.widthRatio)));
      // A nonzero tintColor is multiplied into the indeterminate drawable; otherwise white is
      // used.
      if (this.tintColor != 0)
        localProgressBar.getIndeterminateDrawable().setColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY);
      else
        localProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
      localLinearLayout.addView(localProgressBar);
      return localLinearLayout;
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      setContentView(buildView());
    }
  }

  /**
   * Single-choice list dialog. selectedIndex marks the checked row, and -1 means nothing has been
   * chosen yet, in which case row 0 shows the check. Taps move the check and are forwarded to the
   * caller's listener.
   */
  public static class SupportDialog extends Dialog
  {
    private ArrayList<String> items;
    /**
     * Shared with OptionAdapter.getView, which reads it to decide which row is checked; each tap
     * updates it.
     */
    private int selectedIndex;
    private boolean scrollable;
    private Context context;
    private AdapterView.OnItemClickListener itemListener;
    private double scaleW;
    private double scaleH;
    private GradientDrawable listBackground;
    private OptionAdapter adapter;

    public SupportDialog(Context paramContext, int paramInt1, ArrayList<String> paramArrayList, int paramInt2, boolean paramBoolean, AdapterView.OnItemClickListener paramOnItemClickListener)
    {
      super(paramContext, paramInt1);
      WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
      localLayoutParams.flags = 2;
      // Strong 85% dim behind the list.
      localLayoutParams.dimAmount = 0.85F;
      getWindow().setAttributes(localLayoutParams);
      this.context = paramContext;
      this.items = paramArrayList;
      this.itemListener = paramOnItemClickListener;
      this.scrollable = paramBoolean;
      this.selectedIndex = paramInt2;
    }

    /**
     * Must run before buildContent, which reads scaleW, scaleH and listBackground.
     */
    private void initState()
    {
      this.scaleW = ScreenMetrics.getWidthScale();
      this.scaleH = ScreenMetrics.getHeightScale();
      this.listBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -1, -1 });
      this.listBackground.setShape(0);
      this.listBackground.setCornerRadius((int)(5.0D * this.scaleH));
      this.listBackground.setGradientType(0);
    }

    private View buildContent()
    {
      LinearLayout localLinearLayout = new LinearLayout(this.context);
      localLinearLayout.setOrientation(1);
      localLinearLayout.setLayoutParams(new AbsListView.LayoutParams((int)(this.scaleW * 600.0D), -2));
      localLinearLayout.setGravity(17);

      final ListView list = new ListView(this.context);
      list.setLayoutParams(new LinearLayout.LayoutParams((int)(this.scaleW * 600.0D), -2));
      this.adapter = new OptionAdapter(this.context, this.items);
      list.setAdapter(this.adapter);
      // One-pixel dividers. The transparent selector set below means tapped rows show no
      // highlight, leaving the check mark as the only selection cue.
      list.setDivider(new ColorDrawable(-3222310));
      list.setDividerHeight(1);
      list.setPadding((int)(this.scaleW * 40.0D), (int)(this.scaleH * 11.0D), (int)(this.scaleW * 40.0D), (int)(this.scaleH * 11.0D));
      list.setBackgroundDrawable(this.listBackground);
      list.setVerticalScrollBarEnabled(false);
      list.setSelector(new ColorDrawable(0));
      // Runs after layout so getHeight is measured. A list at least 430*scaleH tall is fixed to
      // that height and scrolls internally; with a scaleH of 1.5 the cap is 645 px, so a list
      // measuring 700 px becomes 645.
      list.post(new Runnable()
        {
          public void run()
          {
            int i = (int)(SupportDialog.this.scaleH * 430.0D);
            if (SupportDialog.this.scrollable)
            {
              if ((list != null) && (list.getHeight() >= i))
                list.setLayoutParams(new LinearLayout.LayoutParams((int)(SupportDialog.this.scaleW * 600.0D), i));
            }
            else if ((list != null) && (list.getHeight() >= i))
              list.setLayoutParams(new LinearLayout.LayoutParams((int)(SupportDialog.this.scaleW * 600.0D), i));
          }
        });
      list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          // Updates selectedIndex first and invalidates the adapter so every visible row is
          // rebound and the check moves to the tapped row. It then passes the event unchanged to
          // the caller's listener. The index update is skipped until buildContent has created the
          // adapter.
          public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
          {
            if (SupportDialog.this.adapter != null)
            {
              SupportDialog.this.selectedIndex = paramInt;
              SupportDialog.this.adapter.notifyDataSetInvalidated();
            }
            if (SupportDialog.this.itemListener != null)
              SupportDialog.this.itemListener.onItemClick(paramAdapterView, paramView, paramInt, paramLong);
          }
        });
      // Indexes 0 and -1 leave the list at its top; a larger index scrolls the list so the checked
      // row is visible on open.
      if (this.selectedIndex > 0)
        list.setSelection(this.selectedIndex);
      localLinearLayout.addView(list);
      return localLinearLayout;
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
      super.onCreate(paramBundle);
      initState();
      setContentView(buildContent());
    }

    /**
     * Adapter over the option strings. Rows are bound straight from items, while getItem returns
     * null and getItemId returns 0 for every position.
     */
    public class OptionAdapter extends BaseAdapter
    {
      private Context context;
      private List items;

      public OptionAdapter(Context paramArrayList, List paramList)
      {
        this.context = paramArrayList;
        this.items = paramList;
      }

      public int getCount()
      {
        // Null items give an empty list rather than a failure.
        return this.items == null ? 0 : this.items.size();
      }

      public Object getItem(int paramInt)
      {
        return null;
      }

      public long getItemId(int paramInt)
      {
        return 0L;
      }

      /**
       * Reuses a recycled row when ListView offers one, finding its children by the ids 0 and 1
       * set at creation. Otherwise it builds a row 67*scaleH tall holding a weighted text view and
       * a 30x30 check mark. Items must be Strings, as the cast below requires.
       */
      public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
      {
        LinearLayout localLinearLayout;
        TextView localTextView;
        CheckMarkView localCheckMarkView;
        if (paramView == null)
        {
          localLinearLayout = new LinearLayout(this.context);
          localLinearLayout.setLayoutParams(new AbsListView.LayoutParams(-1, (int)(SupportDialog.this.scaleH * 67.0D)));
          localLinearLayout.setGravity(16);
          localTextView = new TextView(this.context);
          // Width 0 with weight 1 lets the text take all the width the check mark leaves, minus a
          // 55-unit right margin.
          LinearLayout.LayoutParams localLayoutParams1 = new LinearLayout.LayoutParams(0, -1, 1.0F);
          localLayoutParams1.rightMargin = ((int)(SupportDialog.this.scaleW * 55.0D));
          localTextView.setLayoutParams(localLayoutParams1);
          localTextView.setGravity(16);
          // findViewById uses the ids 0 and 1 to recover these children from a recycled row, so
          // the ids must stay distinct and differ from View.NO_ID (-1).
          localTextView.setId(0);
          localCheckMarkView = new CheckMarkView(this.context);
          LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams((int)(SupportDialog.this.scaleW * 30.0D), (int)(SupportDialog.this.scaleH * 30.0D));
          localCheckMarkView.setLayoutParams(localLayoutParams2);
          localCheckMarkView.setPadding((int)(SupportDialog.this.scaleW * 5.0D), (int)(SupportDialog.this.scaleH * 5.0D), (int)(SupportDialog.this.scaleW * 5.0D), (int)(SupportDialog.this.scaleH * 5.0D));
          localCheckMarkView.setId(1);
          localLinearLayout.addView(localTextView);
          localLinearLayout.addView(localCheckMarkView);
        }
        else
        {
          localLinearLayout = (LinearLayout)paramView;
          localTextView = (TextView)localLinearLayout.findViewById(0);
          localCheckMarkView = (CheckMarkView)localLinearLayout.findViewById(1);
        }
        TextStyler.applyStyle(localTextView, (String)this.items.get(paramInt), 25, 0, Color.parseColor("#495057"), null, 0, 1, TextUtils.TruncateAt.END, false, SupportDialog.this.scaleH);
        // With no selection (-1), only row 0 is checked; a selectedIndex of 2 checks position 2
        // only. Every branch sets the check explicitly, so a recycled row never keeps a stale
        // check.
        if (SupportDialog.this.selectedIndex == -1)
        {
          if (paramInt == 0)
            localCheckMarkView.setChecked(true);
          else
            localCheckMarkView.setChecked(false);
        }
        else if (SupportDialog.this.selectedIndex == paramInt)
          localCheckMarkView.setChecked(true);
        else
          localCheckMarkView.setChecked(false);
        return localLinearLayout;
      }
    }
  }
}
