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
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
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
  public static int resolveTheme(Context context)
  {
    int ret = android.R.style.Theme_Translucent_NoTitleBar;
    try
    {
      int flags = ((Activity)context).getWindow().getAttributes().flags;
      // Bit test: the flag counts as set only when its bit survives the AND with the window flags.
      if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
        ret =  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    }
    catch (Exception e)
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

    public OfferDetailDialog(Context context, int theme, String title, String message, float dim, String positiveText, View.OnClickListener positiveListener, boolean paramBoolean, View.OnClickListener linkListener)
    {
      super(context, theme);
      WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
      // FLAG_DIM_BEHIND makes dimAmount darken whatever is behind the dialog, from 0 (no dim) to 1
      // (black).
      windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      windowParams.dimAmount = dim;
      getWindow().setAttributes(windowParams);
      this.context = context;
      this.positiveListener = positiveListener;
      this.title = title;
      this.message = message;
      this.positiveText = positiveText;
      this.buttonCount = 1;
      // A non-null link listener makes buildView turn the bracketed part of the message into a
      // tappable span.
      this.linkListener = linkListener;
      this.highlight = false;
    }

    public OfferDetailDialog(Context context, int theme, String title, String message, float dim, String positiveText, View.OnClickListener positiveListener, String negativeText, View.OnClickListener negativeListener, boolean highlight, View.OnClickListener linkListener)
    {
      super(context, theme);
      WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
      windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      windowParams.dimAmount = dim;
      getWindow().setAttributes(windowParams);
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

    public OfferDetailDialog(Context context, int theme, String title, String message, float dim, String positiveText, View.OnClickListener positiveListener, boolean paramBoolean1, boolean highlight)
    {
      super(context, theme);
      WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
      windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      windowParams.dimAmount = dim;
      getWindow().setAttributes(windowParams);
      this.context = context;
      this.positiveListener = positiveListener;
      this.title = title;
      this.message = message;
      this.positiveText = positiveText;
      this.buttonCount = 1;
      // highlight comes from the last argument and selects the filled style for the single button.
      // No link listener is stored, so the message stays plain text.
      this.highlight = highlight;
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
      float[] headerRadii = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0.0F, 0.0F, 0.0F, 0.0F };
      this.headerBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -920587, -920587 });
      // Both gradient colors are equal, which gives a flat fill.
      this.headerBackground.setShape(GradientDrawable.RECTANGLE);
      this.headerBackground.setCornerRadii(headerRadii);
      this.headerBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      float[] barRadii = { 0.0F, 0.0F, 0.0F, 0.0F, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
      this.buttonBarBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -1, -1 });
      this.buttonBarBackground.setShape(GradientDrawable.RECTANGLE);
      this.buttonBarBackground.setCornerRadii(barRadii);
      this.buttonBarBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      this.confirmBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ThemeColors.getColor(0), ThemeColors.getColor(0) });
      this.confirmBackground.setShape(GradientDrawable.RECTANGLE);
      // The radius of 35*heightRatio is half the 70*heightRatio button height, so buttons get
      // fully round ends; a heightRatio of 1.0 gives a 70 px button with a 35 px radius.
      this.confirmBackground.setCornerRadius((int)(35.0D * this.heightRatio));
      this.confirmBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      // One-pixel border in theme color 0. The filled and outlined button styles use the same
      // border, so their outlines match.
      this.confirmBackground.setStroke(1, Color.parseColor(ThemeColors.getColorCode(0)));
      this.outlineBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -1, -1 });
      this.outlineBackground.setShape(GradientDrawable.RECTANGLE);
      this.outlineBackground.setCornerRadius((int)(35.0D * this.heightRatio));
      this.outlineBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      this.outlineBackground.setStroke(1, Color.parseColor(ThemeColors.getColorCode(0)));
    }

    /**
     * Assembles a vertical card 600*widthRatio wide: the title header, the scrolling message, then
     * the button bar. It relies on fields set by the constructor and by initDrawables.
     */
    private View buildView()
    {
      LinearLayout card = new LinearLayout(this.context);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), LinearLayout.LayoutParams.WRAP_CONTENT));
      card.setGravity(Gravity.CENTER);
      TextView titleView = new TextView(this.context);
      titleView.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), LinearLayout.LayoutParams.WRAP_CONTENT));
      titleView.setGravity(Gravity.CENTER);
      titleView.setBackgroundDrawable(this.headerBackground);
      // The title is styled through TextStyler with end truncation. The wide side padding below
      // keeps the text narrower than the card.
      TextStyler.applyStyle(titleView, this.title, 35, 0, Color.parseColor("#343a40"), null, 0, 0, TextUtils.TruncateAt.END, true, this.heightRatio);
      titleView.setLineSpacing((int)(10.0D * this.heightRatio), 1.0F);
      titleView.setPadding((int)(90.0D * this.widthRatio), (int)(35.0D * this.heightRatio), (int)(90.0D * this.widthRatio), (int)(25.0D * this.heightRatio));
      card.addView(titleView);
      final ScrollView scrollView = new ScrollView(this.context);
      scrollView.setBackgroundColor(Color.parseColor("#ffffff"));
      scrollView.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), LinearLayout.LayoutParams.WRAP_CONTENT));
      final TextView messageView = new TextView(this.context);
      messageView.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), LinearLayout.LayoutParams.WRAP_CONTENT));
      messageView.setBackgroundColor(Color.parseColor("#ffffff"));
      // With a link listener, the message is styled at 25 instead of 27, and its text is then
      // replaced by a spannable copy carrying the link.
      if (this.linkListener != null)
      {
        TextStyler.applyStyle(messageView, this.message, 25, 0, Color.parseColor("#343a40"), null, 0, 0, null, false, this.heightRatio);
        SpannableString linkedMessage = new SpannableString(this.message);
        // the text between '[' and the last ']' becomes the clickable link
        int i = linkedMessage.toString().indexOf("[") + 1;
        // For "See [terms] now", i is 4+1 = 5 and j is 10, so the span covers "terms" while both
        // brackets stay visible and untappable. With no '[' present, indexOf gives -1, so i
        // becomes 0 and the link starts at the first character.
        int j = linkedMessage.toString().lastIndexOf("]");
        ClickableSpan linkSpan = new ClickableSpan()
        {
          public void onClick(View widget)
          {
            OfferDetailDialog.this.linkListener.onClick(widget);
          }
        };
        if (j >= i)
          linkedMessage.setSpan(linkSpan, i, j, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        messageView.setText(linkedMessage, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod routes touches to the ClickableSpan; without it, the span would not
        // respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
      }
      else
      {
        TextStyler.applyStyle(messageView, this.message, 27, 0, Color.parseColor("#343a40"), null, 0, 0, null, false, this.heightRatio);
      }
      messageView.setLineSpacing((int)(12.0D * this.heightRatio), 1.0F);
      messageView.setPadding((int)(55.0D * this.widthRatio), (int)(42.0D * this.heightRatio), (int)(55.0D * this.widthRatio), (int)(30.0D * this.heightRatio));
      scrollView.addView(messageView);
      // Deferred with post so it runs after the hierarchy is laid out and getHeight returns a
      // measured value rather than 0. A message at least 320*heightRatio tall pins the scroll view
      // to that height so the rest scrolls. With a heightRatio of 2.0 the cap is 640, so a 700 px
      // message gets a 640 px viewport.
      scrollView.post(new Runnable()
        {
          public void run()
          {
            if (messageView != null)
            {
              int i = messageView.getHeight();
              int j = (int)(OfferDetailDialog.this.heightRatio * 320.0D);
              if (i >= j)
                scrollView.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * OfferDetailDialog.this.widthRatio), j));
            }
          }
        });
      card.addView(scrollView);
      LinearLayout buttonBar = new LinearLayout(this.context);
      // The bar is 100*heightRatio tall with gravity TOP | CENTER_HORIZONTAL. The 70-unit
      // buttons therefore sit at its top with 30 units free below them.
      buttonBar.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0D * this.widthRatio), (int)(100.0D * this.heightRatio)));
      buttonBar.setOrientation(LinearLayout.HORIZONTAL);
      buttonBar.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      buttonBar.setBackgroundDrawable(this.buttonBarBackground);
      TextView positiveButton = new TextView(this.context);
      positiveButton.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams buttonParams;
      // A single button is 400 units wide. Two buttons are 255 each plus a 10-unit gap, 520 in
      // total inside the 600-unit bar.
      if (this.buttonCount == 1)
      {
        positiveButton.setLayoutParams(new LinearLayout.LayoutParams((int)(400.0D * this.widthRatio), (int)(70.0D * this.heightRatio)));
      }
      else
      {
        buttonParams = new LinearLayout.LayoutParams((int)(255.0D * this.widthRatio), (int)(70.0D * this.heightRatio));
        buttonParams.rightMargin = (int)(10.0D * this.widthRatio);
        positiveButton.setLayoutParams(buttonParams);
      }
      if (this.highlight)
      {
        positiveButton.setBackgroundDrawable(this.confirmBackground);
        TextStyler.applyStyle(positiveButton, this.positiveText, 28, 0, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, this.heightRatio);
      }
      else
      {
        positiveButton.setBackgroundDrawable(this.outlineBackground);
        TextStyler.applyStyle(positiveButton, this.positiveText, 28, 0, Color.parseColor(ThemeColors.getColorCode(0)), null, 0, 1, TextUtils.TruncateAt.END, true, this.heightRatio);
      }
      positiveButton.setOnClickListener(this.positiveListener);
      // The negative button is always created but is added to the bar only when buttonCount is 2;
      // it always uses the filled style.
      TextView negativeButton = new TextView(this.context);
      negativeButton.setGravity(Gravity.CENTER);
      negativeButton.setLayoutParams(new LinearLayout.LayoutParams((int)(255.0D * this.widthRatio), (int)(70.0D * this.heightRatio)));
      TextStyler.applyStyle(negativeButton, this.negativeText, 28, 0, Color.parseColor("#ffffff"), null, 0, 1, TextUtils.TruncateAt.END, true, this.heightRatio);
      negativeButton.setBackgroundDrawable(this.confirmBackground);
      negativeButton.setOnClickListener(this.negativeListener);
      if (this.buttonCount == 1)
        buttonBar.addView(positiveButton);
      else if (this.buttonCount == 2)
      {
        buttonBar.addView(positiveButton);
        buttonBar.addView(negativeButton);
      }
      card.addView(buttonBar);
      return card;
    }

    /**
     * initDrawables must come before buildView, which reads the ratios and backgrounds it sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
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

    public ProgressDialog(Context context, int theme)
    {
      super(context, theme);
      WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
      windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      // Fixed 40% dim behind the spinner.
      windowParams.dimAmount = 0.4F;
      getWindow().setAttributes(windowParams);
      this.context = context;
      this.tintColor = 0;
    }

    private View buildView()
    {
      // The ratios are read here, in onCreate, so sizes follow the ScreenMetrics values current at
      // that moment.
      this.widthRatio = ScreenMetrics.getWidthScale();
      this.heightRatio = ScreenMetrics.getHeightScale();
      LinearLayout row = new LinearLayout(this.context);
      row.setLayoutParams(new LinearLayout.LayoutParams((int)(658.0D * this.widthRatio), LinearLayout.LayoutParams.WRAP_CONTENT));
      row.setPadding(0, (int)(20.0D * this.heightRatio), 0, (int)(20.0D * this.heightRatio));
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      ProgressBar spinner = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
      // Both dimensions use widthRatio so the spinner stays square; a widthRatio of 1.2 gives 120
      // x 120 px.
      spinner.setLayoutParams(new LinearLayout.LayoutParams((int)(100.0D * this.widthRatio), (int)(100.0D * this.widthRatio)));
      // A nonzero tintColor is multiplied into the indeterminate drawable; otherwise white is
      // used.
      if (this.tintColor != 0)
        spinner.getIndeterminateDrawable().setColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY);
      else
        spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
      row.addView(spinner);
      return row;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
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

    public SupportDialog(Context context, int theme, ArrayList<String> items, int selectedIndex, boolean scrollable, AdapterView.OnItemClickListener itemListener)
    {
      super(context, theme);
      WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
      windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      // Strong 85% dim behind the list.
      windowParams.dimAmount = 0.85F;
      getWindow().setAttributes(windowParams);
      this.context = context;
      this.items = items;
      this.itemListener = itemListener;
      this.scrollable = scrollable;
      this.selectedIndex = selectedIndex;
    }

    /**
     * Must run before buildContent, which reads scaleW, scaleH and listBackground.
     */
    private void initState()
    {
      this.scaleW = ScreenMetrics.getWidthScale();
      this.scaleH = ScreenMetrics.getHeightScale();
      this.listBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -1, -1 });
      this.listBackground.setShape(GradientDrawable.RECTANGLE);
      this.listBackground.setCornerRadius((int)(5.0D * this.scaleH));
      this.listBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    private View buildContent()
    {
      LinearLayout container = new LinearLayout(this.context);
      container.setOrientation(LinearLayout.VERTICAL);
      container.setLayoutParams(new AbsListView.LayoutParams((int)(this.scaleW * 600.0D), AbsListView.LayoutParams.WRAP_CONTENT));
      container.setGravity(Gravity.CENTER);

      final ListView list = new ListView(this.context);
      list.setLayoutParams(new LinearLayout.LayoutParams((int)(this.scaleW * 600.0D), LinearLayout.LayoutParams.WRAP_CONTENT));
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
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            if (SupportDialog.this.adapter != null)
            {
              SupportDialog.this.selectedIndex = position;
              SupportDialog.this.adapter.notifyDataSetInvalidated();
            }
            if (SupportDialog.this.itemListener != null)
              SupportDialog.this.itemListener.onItemClick(parent, view, position, id);
          }
        });
      // Indexes 0 and -1 leave the list at its top; a larger index scrolls the list so the checked
      // row is visible on open.
      if (this.selectedIndex > 0)
        list.setSelection(this.selectedIndex);
      container.addView(list);
      return container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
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

      public OptionAdapter(Context context, List items)
      {
        this.context = context;
        this.items = items;
      }

      public int getCount()
      {
        // Null items give an empty list rather than a failure.
        return this.items == null ? 0 : this.items.size();
      }

      public Object getItem(int position)
      {
        return null;
      }

      public long getItemId(int position)
      {
        return 0L;
      }

      /**
       * Reuses a recycled row when ListView offers one, finding its children by the ids 0 and 1
       * set at creation. Otherwise it builds a row 67*scaleH tall holding a weighted text view and
       * a 30x30 check mark. Items must be Strings, as the cast below requires.
       */
      public View getView(int position, View convertView, ViewGroup parent)
      {
        LinearLayout row;
        TextView textView;
        CheckMarkView checkMark;
        if (convertView == null)
        {
          row = new LinearLayout(this.context);
          row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(SupportDialog.this.scaleH * 67.0D)));
          row.setGravity(Gravity.CENTER_VERTICAL);
          textView = new TextView(this.context);
          // Width 0 with weight 1 lets the text take all the width the check mark leaves, minus a
          // 55-unit right margin.
          LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
          textParams.rightMargin = ((int)(SupportDialog.this.scaleW * 55.0D));
          textView.setLayoutParams(textParams);
          textView.setGravity(Gravity.CENTER_VERTICAL);
          // findViewById uses the ids 0 and 1 to recover these children from a recycled row, so
          // the ids must stay distinct and differ from View.NO_ID (-1).
          textView.setId(0);
          checkMark = new CheckMarkView(this.context);
          LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams((int)(SupportDialog.this.scaleW * 30.0D), (int)(SupportDialog.this.scaleH * 30.0D));
          checkMark.setLayoutParams(checkParams);
          checkMark.setPadding((int)(SupportDialog.this.scaleW * 5.0D), (int)(SupportDialog.this.scaleH * 5.0D), (int)(SupportDialog.this.scaleW * 5.0D), (int)(SupportDialog.this.scaleH * 5.0D));
          checkMark.setId(1);
          row.addView(textView);
          row.addView(checkMark);
        }
        else
        {
          row = (LinearLayout)convertView;
          textView = (TextView)row.findViewById(0);
          checkMark = (CheckMarkView)row.findViewById(1);
        }
        TextStyler.applyStyle(textView, (String)this.items.get(position), 25, 0, Color.parseColor("#495057"), null, 0, 1, TextUtils.TruncateAt.END, false, SupportDialog.this.scaleH);
        // With no selection (-1), only row 0 is checked; a selectedIndex of 2 checks position 2
        // only. Every branch sets the check explicitly, so a recycled row never keeps a stale
        // check.
        if (SupportDialog.this.selectedIndex == -1)
        {
          if (position == 0)
            checkMark.setChecked(true);
          else
            checkMark.setChecked(false);
        }
        else if (SupportDialog.this.selectedIndex == position)
          checkMark.setChecked(true);
        else
          checkMark.setChecked(false);
        return row;
      }
    }
  }
}
