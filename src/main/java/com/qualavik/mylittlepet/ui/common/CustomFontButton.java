/*
 * Button subclass whose constructors each pass their attribute set, or null from the code-only
 * constructor, to applyAttributes; that method's body is empty, so the widget behaves as a plain
 * Button.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomFontButton extends Button {
	public CustomFontButton(Context context) {
        super(context);
        applyAttributes(null);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);   
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
    }
}
