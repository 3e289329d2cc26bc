package com.igaworks.example;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavik.mylittlepet.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a person sees and taps in the ad library's dialogs (they are built in code, without ids): the texts of the
 * dialogs on screen, the view showing a text, a tap on it, a field by its hint, the latest toast.
 */
public class Screens {

    /** The dialogs on screen, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                out.add(d);
        return out;
    }

    public static <T extends Dialog> T dialog(Class<T> cls) {
        for (Dialog d : dialogs())
            if (cls.isInstance(d))
                return cls.cast(d);
        return null;
    }

    /** The texts of the visible TextViews of the dialogs on screen. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Dialog d : dialogs())
            out.addAll(AppHost.texts(d.getWindow().getDecorView()));
        return out;
    }

    /** The visible TextView showing exactly this text in the dialogs on screen, newest dialog first. */
    public static TextView withText(String text) {
        List<Dialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView found = find(shown.get(i).getWindow().getDecorView(), v -> v instanceof TextView
                    && text.equals(((TextView) v).getText().toString()) && v.isShown());
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the text: the click goes to it or to the nearest parent that handles clicks (or list rows). */
    public static void tap(String text) {
        View v = withText(text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        while (v != null && !v.hasOnClickListeners()) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null)
            throw new AssertionError("\"" + text + "\" can't be tapped");
        v.performClick();
    }

    /** The field whose hint starts with this text, in the newest dialog that has one. */
    public static EditText field(String hint) {
        List<Dialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            EditText found = find(shown.get(i).getWindow().getDecorView(), v -> v instanceof EditText
                    && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().startsWith(hint));
            if (found != null)
                return found;
        }
        throw new AssertionError("no field \"" + hint + "\"");
    }

    public static String latestToast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null || !(t.getView() instanceof TextView) ? null : ((TextView) t.getView()).getText().toString();
    }

    public static <T extends View> T find(View root, Class<T> cls) {
        return cls.cast(find(root, cls::isInstance));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View v, java.util.function.Predicate<View> match) {
        if (match.test(v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }
}
