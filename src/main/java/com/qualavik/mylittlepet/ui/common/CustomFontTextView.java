/*
 * TextView subclass with a static, process-wide cache of typefaces loaded from the app's assets.
 * The constructors pass their attributes to an empty applyAttributes, so the view keeps the base
 * TextView look, and getTypeface is the method that does the work.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

public class CustomFontTextView extends TextView {
	static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
	
    public CustomFontTextView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);   
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
    }
    
    /**
     * Keyed by asset path: the first call for a path loads it with createFromAsset and stores it,
     * and later calls return that same Typeface object.
     */
    public static Typeface getTypeface(Context ctx, String path) {
    	Typeface obj = typefaceCache.get(path);
        if( obj == null ) {
        	obj = Typeface.createFromAsset(ctx.getAssets(), path);
        	typefaceCache.put(path, obj);
        }
		return obj;
	}
}
