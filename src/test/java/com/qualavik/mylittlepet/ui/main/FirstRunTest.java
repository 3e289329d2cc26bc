/*
 * Drives the app's first launch through the host and the game server kept by AppTest. It covers
 * the overlay permission prompt, the name screen's Next button, a registration seen both in the
 * room and in the server's member record, and a server error shown to the person. openRegistration
 * waits until the top activity holds the name input, so tests that begin from it don't depend on
 * how long the start takes.
 */
package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.m.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * The first run: the launcher opens the registration (asking first to draw over other apps where that is off), a named
 * pet is registered and shown in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTest {
    @After
    public void reset() {
        // Zero means no forced error. The server object lives beyond one test method, so clearing
        // the code here keeps the error forced by serverErrorOnRegisteringShowsItsMessage away
        // from later tests.
        server.forcedErrorCode = 0;
    }

    /** Launches the app and waits for the registration screen; returns it. */
    Activity openRegistration() {
        host.launch();
        // The null check on top() covers the moments before any activity is resumed. The wait
        // gives up after 15 seconds, and the assert then fails with its message.
        assertTrue("the registration shows",
                host.runUntil(() -> host.top() != null && host.top().findViewById(R.id.edit_input) != null, 15000));
        return host.top();
    }

    @Test
    public void launcherAsksToDrawOverOtherApps_thenOpensTheRegistrationWhereNextWaitsForAName() {
        // drawing over other apps is off, as on a new phone: the start waits a while for it, then asks for it
        ShadowSettings.setCanDrawOverlays(false);
        // With the overlay permission off, the first activity launch returns shows the permission
        // alert instead of moving on.
        Activity main = host.launch();
        assertTrue(AppHost.texts().contains(main.getString(R.string.etc_alert_permission_window)));
        main.findViewById(R.id.btn_ok).performClick();
        // A short run lets the click's work reach the list of intents that leave the app.
        host.run(100);
        // The first intent that leaves the app must open the system screen for drawing over other
        // apps.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.external.get(0).getAction());
        // Granting the permission before openRegistration lets the start carry on to the
        // registration screen.
        ShadowSettings.setCanDrawOverlays(true);

        Activity screen = openRegistration();
        EditText name = (EditText) screen.findViewById(R.id.edit_input);
        TextView next = (TextView) screen.findViewById(R.id.btn_next);

        assertTrue(screen instanceof StartPetActivity);
        // The intro text has a [PET_NAME] placeholder, which the screen fills with the English pet
        // name.
        assertTrue(AppHost.texts().contains(screen.getString(R.string.start_intro_message_start)
                .replace("[PET_NAME]", screen.getString(R.string.app_pet_name_en))));
        // Next starts off, stays off for a name of only spaces, and turns on once real characters
        // are typed.
        assertFalse(next.isEnabled());
        name.setText("   ");
        assertFalse(next.isEnabled());
        name.setText("Mimi");
        assertTrue(next.isEnabled());
    }

    @Test
    public void registeringANamedPetShowsItInTheRoom() {
        // A null second argument runs the whole registration with no hook between steps, and the
        // room is returned.
        Activity room = host.register("Mimi", null);

        assertTrue(room instanceof MainActivity);
        assertTrue(((ViewGroup) room.findViewById(R.id.layer_pets)).getChildCount() > 0);
        assertEquals("Mimi", ((TextView) room.findViewById(R.id.tv_pet_name)).getText().toString());
        // The name must also be stored on the server, on the first pet of the member found by the
        // profile's uid.
        Map<String, Object> pet = server.findMember(ProfileManager.getInstance().getMemberUid()).pets.get(0);
        assertEquals("Mimi", pet.get("name"));
    }

    @Test
    public void serverErrorOnRegisteringShowsItsMessage() {
        Activity screen = openRegistration();
        ((EditText) screen.findViewById(R.id.edit_input)).setText("Mimi");
        // This first Next is clicked before any error is forced, so only the request sent by the
        // second click gets code 10.
        screen.findViewById(R.id.btn_next).performClick();
        host.run(300);
        server.forcedErrorCode = 10;
        server.forcedErrorMsg = "No new members today";

        screen.findViewById(R.id.btn_next).performClick();

        // The shown text is the server's message followed by its code in parentheses, as the
        // expected string spells out.
        assertTrue(host.runUntil(() -> AppHost.texts().contains("No new members today(10)"), 15000));
    }
}
