/*
 * Drives the registered app through the host and checks each popup where it is shown. The
 * in-screen popups are found by walking the window roots; the help, guide and notice popups come
 * from Robolectric's latest-dialog record. The two find helpers search every window's view tree
 * depth first for a visible, attached view of a class, so a dismissed or hidden popup reads as
 * null. homePets and tap reach the pets drawn as separate window roots and press them with a
 * finger. After each action the tests run host time with host.run or host.runUntil so posted work
 * settles before asserting.
 */
package com.qualavik.mylittlepet.ui.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.AlertDialogView;
import com.qualavik.mylittlepet.ui.common.LoadingPopup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The popups and dialogs where the app opens them: the popups inside a screen (loading, edit, alert; back closes
 * the top one), the voice-command help over the room, the gesture guide over the home screen and the notice popup.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest extends AppTest {
    /**
     * Searches the window roots in the order getWindowViews returns them and stops at the first
     * hit, so when two windows hold a match the earlier root wins.
     */
    static <T extends View> T find(Class<T> cls) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            T found = find(root, cls);
            if (found != null)
                return found;
        }
        // Null means no window holds a visible, attached view of that class; the tests rely on
        // this to assert that a popup has closed.
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        // The parent check rules out a detached view, and the visibility check looks only at this
        // view, not at its ancestors.
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE && v.getParent() != null)
            return (T) v;
        // Children are searched in index order, so the match found is the first one depth first; a
        // plain View that is not a match ends its branch.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void screenPopupsShowLoadingThenTheServersErrorAndBackClosesTheTopOne() {
        // Registers a member whose pet is named Coco and lands in the room, from which settings is
        // opened.
        Activity room = host.register("Coco", null);
        room.findViewById(R.id.btn_settings).performClick();
        host.run(300);
        Activity settings = host.top();
        // The server is made to fail the next request with this code and message, which the app is
        // expected to show in its alert.
        server.forcedErrorCode = 11;
        server.forcedErrorMsg = "The name was already changed";
        // The finally block restores the error code even when an assertion inside fails, so
        // nothing after it gets the forced failure.
        try {
            settings.findViewById(R.id.text_acccount_nickname).performClick();
            host.run(300);
            ((EditText) settings.findViewById(R.id.edit_input)).setText("Momo");
            settings.findViewById(R.id.btn_ok).performClick();
            // The loading popup must be visible right after OK, before any host time runs, while
            // the request is still pending.
            assertNotNull(find(LoadingPopup.class));
            // Polls for up to 5000 ms of host time; runUntil returns false if the alert never
            // appears.
            assertTrue(host.runUntil(() -> find(AlertDialogView.class) != null, 5000));
        } finally {
            server.forcedErrorCode = 0;
        }
        host.run(300);
        // The loading popup has to be gone by now, so loading and alert are never left showing
        // together.
        assertNull(find(LoadingPopup.class));
        // startsWith still passes if the app adds text after the server's message.
        assertTrue(((TextView) find(AlertDialogView.class).findViewById(R.id.text_message)).getText().toString()
                .startsWith("The name was already changed"));

        // The first back press closes only the alert and leaves settings open; the second, with no
        // popup left, finishes the activity.
        settings.onBackPressed();
        host.run(300);
        assertNull(find(AlertDialogView.class));
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        host.run(300);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void voiceCommandHelpOpensFromTheVoicePanel() {
        Activity room = host.register("Coco", null);
        // The voice panel needs the recording permission, so it is granted before the voice button
        // is tapped.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room.findViewById(R.id.btn_voice).performClick();
        host.run(500);
        room.findViewById(R.id.btn_voice_guide).performClick();
        host.run(300);

        // The help is a Dialog rather than a view inside the screen, so it is taken from the
        // latest-dialog record instead of find.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof VoiceCommandPopup);
        assertTrue(help.isShowing());
        // Tapping the background closes the help without any other button.
        help.findViewById(R.id.popup_bg).performClick();
        host.run(300);
        assertFalse(help.isShowing());
        room.onBackPressed();
        host.run(300);
    }

    @Test
    public void gestureGuideShowsOnceOverTheHomeScreen() {
        // Backing out of the room right after registering sends the pet out to the home screen.
        host.register("Coco", null).onBackPressed();
        // one pet on the home screen (the room's pets have gone)
        assertTrue(host.runUntil(() -> homePets().size() == 1 && homePets().get(0).getWidth() > 0, 5000));

        // The first tap on the home pet opens the guide titled with the tap hint.
        tap(homePets().get(0));
        // Waits up to 3000 ms for the latest dialog to become a GuidePopup.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof GuidePopup, 3000));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.popup_ui_guide_tap),
                ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
        guide.findViewById(R.id.btn_close).performClick();
        host.run(300);
        assertFalse(guide.isShowing());

        // After a second tap and 1500 ms, the latest dialog is still the closed guide, which shows
        // that no new guide opened.
        tap(homePets().get(0));
        host.run(1500);
        assertEquals(guide, ShadowDialog.getLatestDialog());
    }

    /**
     * Only window roots that are PetControl count, so a pet nested inside an activity's layout is
     * not listed.
     */
    static List<PetControl> homePets() {
        List<PetControl> pets = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v instanceof PetControl)
                pets.add((PetControl) v);
        return pets;
    }

    void tap(View pet) {
        // the pet is a window of its own: the touch is in its coordinates
        float x = pet.getWidth() / 2f, y = pet.getHeight() / 2f;
        // Both events share this down time; the up gets a later event time, taken after the 50 ms
        // run.
        long now = SystemClock.uptimeMillis();
        pet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(50);
        pet.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.run(50);
    }

    @Test
    public void helperNoticeOnTheThirdRunOpensUsageAccess() {
        // usage access is off, as on a new phone
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        host.register("Coco", null);
        // Launches the app up to three more times and stops early once a notice dialog is the
        // latest; if three launches are not enough, the assert below fails.
        for (int run = 0; run < 3 && !(ShadowDialog.getLatestDialog() instanceof NoticePopupDialog); run++) {
            host.launch();
            host.run(500);
        }
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof NoticePopupDialog);
        // The notice carries the usage-access description as its message and the helper text as
        // its detail.
        assertEquals(host.app.getString(R.string.setting_item_usage_access_desc),
                ((TextView) notice.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(host.app.getString(R.string.noti_ui_helper_desc),
                ((TextView) notice.findViewById(R.id.tv_detail_desc)).getText().toString());

        // The link must open the system usage-access settings, which shows up as the last external
        // intent the host captured.
        notice.findViewById(R.id.btn_link).performClick();
        host.run(500);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, host.external.get(host.external.size() - 1).getAction());
        notice.findViewById(R.id.btn_close).performClick();
        host.run(300);
        assertFalse(notice.isShowing());
    }
}
