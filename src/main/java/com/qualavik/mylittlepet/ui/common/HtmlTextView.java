/*
 * TextView that takes its text from a custom HtmlTextView XML attribute and renders it as HTML,
 * turning newlines into <BR/> first so line breaks survive parsing. When built from code, or when
 * the attribute is missing, the text stays as the base TextView set it.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualavik.mylittlepet.m.R;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
        applyHtmlAttributes(null);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyHtmlAttributes(attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyHtmlAttributes(attrs);
    }

    private void applyHtmlAttributes(AttributeSet attrs) {
    	String text = null;
    	if( attrs != null) {
	        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlTextView);
	        if( ta != null ) {
	        	// Index 0 is the first attribute declared in the HtmlTextView styleable.
	        	String value = ta.getString(0);
	        	if( value != null )
	        		text = value.replace("\n", "<BR/>");
	        	ta.recycle();
	        }
    	}
        if( text != null ) { 
        	setText(Html.fromHtml(text));
        }
    }
}
