/*
 * Lets a listener be written as an anonymous subclass; any callback it does not override does
 * nothing when the text changes.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;

// 필요한 메소드만 재정의하는 TextWatcher
public abstract class SimpleTextWatcher implements TextWatcher {
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
    }
}
