/*
 * Opens the settings screen from a newly registered pet's room and drives its list rows by
 * position (0 nickname, 1 language, 2 show pet, 3 touch pet, 4 frame skip, 5 usage access, 6
 * version, 7 link). Each choice is checked both where it is stored and in the code that reads it,
 * such as the balloon language, the home pet windows or the server requests. row scrolls a
 * position into view before any lookup, and choose and both tests go through it for that reason.
 */
package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;

import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen as the room's Settings button opens it: each item writes its setting and reaches the code
 * that reads it (the pet service on the home screen for the pet items), and the pet's name is changed on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTest {
    /**
     * Each call registers a new pet first, so every test starts from the room and not from an
     * earlier screen.
     */
    Activity openSettings() {
        Activity room = host.register("Coco", null);
        room.findViewById(R.id.btn_settings).performClick();
        host.run(300);
        assertTrue(host.top() instanceof SettingActivity);
        return host.top();
    }

    View row(ListView list, int position) {
        // setSelection scrolls the row into view, since a ListView only has child views for the
        // rows it shows.
        list.setSelection(position);
        host.run(100);
        // Child indexes count from the first visible row: position 5 with row 2 first on screen is
        // child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a list row and, in the choice dialog it opens, the label. */
    void choose(ListView list, int position, String label) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        host.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Stays -1 when no item equals the label; with repeated labels the last match is clicked.
        int index = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (label.equals(dialog.getListView().getItemAtPosition(i)))
                index = i;
        shadowOf(dialog).clickOnItem(index);
        host.run(300);
    }

    /**
     * Only visible pet windows count, so a pet window that is hidden but still attached reads as
     * no pet.
     */
    static List<PetControl> homePets() {
        List<PetControl> pets = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v instanceof PetControl && v.getVisibility() == View.VISIBLE)
                pets.add((PetControl) v);
        return pets;
    }

    /**
     * The steps share one screen and run in row order; a later step relies on the state an earlier
     * one leaves.
     */
    @Test
    public void eachItemWritesItsSettingAndReachesItsReader() {
        Activity settings = openSettings();
        ListView list = settings.findViewById(R.id.list_view);
        // with the settings on top, the pet is on the home screen
        assertTrue(host.runUntil(() -> homePets().size() == 1, 5000));

        choose(list, 1, "한국어");
        assertEquals("kr", PetBalloon.getBalloonLang());
        assertEquals("kr", PrefsStore.getStrValue(host.app, "setting.home.language", ""));
        assertEquals("한국어", ((TextView) row(list, 1).findViewById(R.id.tv_row_value)).getText().toString());

        choose(list, 2, "Never");
        // The pet windows go away asynchronously, so the test polls for up to 5000 ms rather than
        // checking at once.
        assertTrue(host.runUntil(() -> homePets().isEmpty(), 5000));
        choose(list, 2, "Always");
        assertTrue(host.runUntil(() -> homePets().size() == 1, 5000));
        // The show-pet setting is read back as the string "1", not as a boolean.
        assertEquals("1", ServerTime.isHomePetVisible());

        CheckBox touchPet = row(list, 3).findViewById(R.id.check_value);
        assertTrue(touchPet.isChecked());
        touchPet.performClick();
        // Unchecking the box blocks touches on the home pet, and the config value is stored as
        // "0".
        assertTrue(host.runUntil(() -> homePets().size() == 1 && homePets().get(0).getBlockTouch(), 5000));
        assertEquals("0", PrefsStore.getConfigString(host.app, "setting.home.enable_touch_pet", ""));

        choose(list, 4, "High");
        // The "High" choice is read back as a frame skip rate of 50.
        assertEquals(50f, ServerTime.getFrameSkipRate(), 0f);

        list.performItemClick(row(list, 5), 5, list.getItemIdAtPosition(5));
        host.run(300);
        // host.external records the intents that leave the app, so the newest entry is the one
        // this row sent.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, host.external.get(host.external.size() - 1).getAction());

        assertEquals("1.0.16", ((TextView) row(list, 6).findViewById(R.id.tv_row_value)).getText().toString());

        row(list, 7).performClick();
        host.run(300);
        Intent link = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(settings.getString(R.string.etc_url_facebook), link.getDataString());

        // The close button must finish the settings screen and take it off the top of the host's
        // stack.
        settings.findViewById(R.id.btn_close).performClick();
        host.run(300);
        assertTrue(settings.isFinishing());
        assertFalse(host.top() instanceof SettingActivity);
    }

    @Test
    public void nicknameIsChangedOnTheServerAndNeverEmpty() {
        Activity settings = openSettings();
        ListView list = settings.findViewById(R.id.list_view);
        // Tapping the nickname text in row 0 opens the input views, which the test then finds on
        // the settings activity.
        row(list, 0).findViewById(R.id.text_acccount_nickname).performClick();
        host.run(300);
        EditText name = settings.findViewById(R.id.edit_input);
        Button ok = settings.findViewById(R.id.btn_ok);

        // an empty name, or only a space (a leading space is taken away), can't be sent
        assertFalse(ok.isEnabled());
        name.setText(" ");
        // The text is read back as empty, so the single space never reaches the name.
        assertEquals("", name.getText().toString());
        assertFalse(ok.isEnabled());

        name.setText("Momo");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(host.runUntil(() -> "Momo".equals(
                ((TextView) row(list, 0).findViewById(R.id.text_acccount_nickname)).getText().toString()), 5000));
        Map<String, String> request = server.requests.get(server.requests.size() - 1);
        assertEquals("SetPetName", request.get("api"));
        assertEquals("Momo", request.get("name"));
        // The request must name the first of the member's pets, the same one whose stored name is
        // then checked.
        assertEquals(ProfileManager.getPets().getMyPetInfos()[0].getObjId(), request.get("petUid"));
        assertEquals("Momo", ProfileManager.getPets().getMyPetInfos()[0].getName());
    }
}
