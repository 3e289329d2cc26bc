/*
 * EditText subclass whose constructors each pass their attribute set, or null from the code-only
 * constructor, to applyAttributes; that method's body is empty, so the widget behaves as a plain
 * EditText.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomFontEditText extends EditText {
	public CustomFontEditText(Context context) {
        super(context);
        applyAttributes(null);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);   
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
    }
}
