package com.qualavik.mylittlepet.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.command.EventDispatcher;
import app.util.PrefsStore;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.PetEvents;
import com.qualavik.mylittlepet.core.HeartManager;
import com.qualavik.mylittlepet.core.ServerTime;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.pet.HeartDecoView;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.MammaChargeActivity;
import gameserver.GameServer;

import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The pet on the phone's home screen: PetService as the app starts it once the pet is registered, with the
 * game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PetServiceTest extends AppTest {
    HomeScreen home;

    /** What a new process starts without: the event tracking of the last test's pets. */
    @After
    public void stopTracking() {
        ObjControl.setTrackIntent(null);
    }

    @Test
    public void petsShowOnTheHomeScreenAndHideOverTheRoomBlockedAppsAndTheKeyguard() {
        home = new HomeScreen(host);
        home.host.register("Coco", null);
        assertNotNull(home.host.service(PetService.class));
        home.host.run(1500);
        assertNull("no pet over the room", HomeScreen.pet());

        home.pressHome();
        PetControl pet = HomeScreen.pet();
        assertNotNull("the pet comes out on the home screen", pet);
        assertEquals(GameServer.PET_ID, pet.getUserPetInfo().getPetId());
        assertEquals(ObjControlBase.PetMoveMode.Free, pet.getPetMoveMode());

        // the room again: the pet goes in, and comes out again once the room is left
        home.openRoom();
        assertNull("no pet while the room is open", HomeScreen.pet());
        home.pressHome();
        assertNotNull("the pet is back after the room", HomeScreen.pet());

        // an app from the blocked list (the settings' default list) hides it; another app shows it, held in place
        home.foreground("com.kbstar.kbbank");
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() == null, 6000));
        home.foreground("com.example.notes");
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() != null, 6000));
        assertEquals(ObjControlBase.PetMoveMode.Limited, HomeScreen.pet().getPetMoveMode());

        // the app itself in front, then the keyguard, hide it
        home.foreground(home.host.app.getPackageName());
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() == null, 6000));
        home.foreground("com.example.notes");
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() != null, 6000));
        KeyguardManager keyguard = (KeyguardManager) home.host.app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() == null, 6000));
        shadowOf(keyguard).setinRestrictedInputMode(false);
        home.host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() != null, 6000));
    }

    /**
     * Touches on a home pet's own window, classified by TouchGesture, play their scenarios through ObjControl; the
     * first of each kind also shows its guide popup, and a double tap opens the app.
     */
    @Test
    public void touchesOnAHomePetPlayTheirScenarios() {
        home = new HomeScreen(host).start();
        PetEvents pets = PetEvents.track();
        Activity room = home.host.top();

        home.tap(HomeScreen.pet());
        home.host.run(800);
        assertEquals("[tap]", pets.played());
        assertEquals("Tap", HomeScreen.guideTitle());
        home.closeGuide();
        assertNull(HomeScreen.guideTitle());
        assertEquals("[doubleTap]", pets.played());

        home.swipe(HomeScreen.pet(), 200, 10);
        home.host.run(300);
        assertEquals("[swipe]", pets.played());
        assertEquals("Petting", HomeScreen.guideTitle());
        home.closeGuide();

        home.stroke(HomeScreen.pet());
        home.host.run(300);
        assertEquals("[startPetting]", pets.played());

        home.circle(HomeScreen.pet());
        home.host.run(300);
        assertEquals("[circle]", pets.played());

        PetControl pet = HomeScreen.pet();
        home.drag(pet, 200, 500);
        home.host.run(300);
        assertEquals("[pick, drop]", pets.played());
        assertEquals(new Point(200, 500), pet.getObjPosition());
        assertEquals("Drag", HomeScreen.guideTitle());
        home.closeGuide();

        home.doubleTap(HomeScreen.pet());
        home.host.run(500);
        assertEquals("[doubleTap]", pets.played());
        assertEquals("Double tap", HomeScreen.guideTitle());
        home.closeGuide();
        home.host.run(500);
        assertTrue(home.host.top() != room && home.host.top() instanceof MainActivity);
        assertNull("the pet goes in as the app opens", HomeScreen.pet());
    }

    /** Tapping a hungry home pet feeds it through FeedingPet; with no cookies left it opens the cookie charge. */
    @Test
    public void tappingAHungryHomePetFeedsItOrOpensTheChargeWithoutCookies() {
        home = new HomeScreen(host).start();
        PetEvents pets = PetEvents.track();
        GameServer.Member member = server.findMember(Integer.toString(server.memberCount()));
        member.cookie = 1;

        ShadowSystemClock.advanceBy(Duration.ofHours(9));
        home.host.run(300);
        PetControl pet = HomeScreen.pet();
        home.tap(pet);
        assertTrue(home.host.runUntil(() -> pets.events.contains("feed"), 5000));
        Map<String, String> feeding = last("FeedingPet");
        assertEquals(pet.getUserPetInfo().getObjId(), feeding.get("petUid"));
        assertEquals("1", feeding.get("cookie"));
        assertEquals(0, member.cookie);
        home.closeGuide();

        ShadowSystemClock.advanceBy(Duration.ofHours(9));
        home.host.run(300);
        int requests = server.requests.size();
        home.tap(HomeScreen.pet());
        assertTrue(home.host.runUntil(() -> home.host.top() instanceof MammaChargeActivity, 5000));
        assertEquals("feeding", home.host.top().getIntent().getStringExtra("purpose"));
        assertEquals(requests, server.requests.size());
    }

    /**
     * Petting asks for a heart (the scenario's addHeart command, the server's heart table): a heart balloon appears,
     * tapping it queues the heart in HeartManager, which sends it with SetHeart after its delay; when that fails the
     * heart is kept and sent again once the retry alarm fires.
     */
    @Test
    public void aHeartFromPettingIsSyncedAndRetriedByAlarmWhenTheSyncFails() {
        home = new HomeScreen(host).start();
        home.stroke(HomeScreen.pet());
        assertTrue(home.host.runUntil(() -> !HomeScreen.windows(HeartDecoView.class).isEmpty(), 3000));
        HeartDecoView heart = HomeScreen.windows(HeartDecoView.class).get(0);

        server.forcedErrorCode = 500;
        try {
            ((ViewGroup) heart).getChildAt(0).performClick();
            home.host.run(1500);
            assertTrue(HomeScreen.windows(HeartDecoView.class).isEmpty());
            assertEquals(1, HeartManager.getInstance().getPendingHeartCount());

            int sent = count("SetHeart");
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
            assertTrue(home.host.runUntil(() -> count("SetHeart") == sent + 1, 5000));
            home.host.run(500);
            assertEquals("kept after the failure", 1, HeartManager.getInstance().getPendingHeartCount());
            assertNotNull("the retry alarm", heartAlarm());
        } finally {
            server.forcedErrorCode = 0;
        }

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        AlarmManager alarms = (AlarmManager) home.host.app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(heartAlarm());
        home.host.run(300);
        int sent = count("SetHeart");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(home.host.runUntil(() -> HeartManager.getInstance().getPendingHeartCount() == 0, 5000));
        assertEquals(sent + 1, count("SetHeart"));
        assertEquals("1", last("SetHeart").get("total"));
    }

    /**
     * The home pets react to the phone: a battery level falling past a tens step, a new hour, and a rotation, which
     * moves them in proportion; two hours after the guide balloons were first due, the next showing brings one.
     */
    @Test
    public void homePetsReactToBatteryHourAndRotationAndShowTheGuideBalloon() {
        home = new HomeScreen(host).start();
        PetEvents pets = PetEvents.track();

        home.host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55));
        home.host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 48));
        home.host.run(300);
        assertEquals("[40]", pets.paramsOf("batteryLevel"));
        pets.played();

        // the phone's clock reaches a new hour (here by a time zone an hour ahead)
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getAvailableIDs(zone.getOffset(System.currentTimeMillis()) + 3600000)[0]));
            assertTrue(home.host.runUntil(() -> pets.paramsOf("hourChange") != null, 5000));
            Time now = new Time();
            now.set(System.currentTimeMillis());
            assertEquals("[" + now.weekDay + "_" + now.hour + "]", pets.paramsOf("hourChange"));
        } finally {
            TimeZone.setDefault(zone);
        }
        pets.played();

        // more than two hours after the first showing, the next one brings the tap guide on the first pet
        ShadowSystemClock.advanceBy(Duration.ofMinutes(121));
        home.openRoom();
        home.pressHome();
        home.host.run(500);
        assertTrue(AppHost.texts().toString(), AppHost.texts().contains("Tap me!"));

        // the phone turns to landscape
        PetControl pet = HomeScreen.pet();
        Point before = new Point(pet.getObjPosition());
        RuntimeEnvironment.setQualifiers("+land");
        home.host.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        home.host.run(300);
        assertEquals(new Point(before.x * 1280 / 720, before.y * 720 / 1280), pet.getObjPosition());
    }

    /**
     * With the motion setting on (re-read by the service's update.sensor start action), the service listens to the
     * accelerometer while the pets are on the home screen, and a shake plays "shake" on them.
     */
    @Test
    public void shakingThePhonePlaysShakeWhenTheSensorSettingIsOn() {
        home = new HomeScreen(host).start();
        PetEvents pets = PetEvents.track();
        SensorManager sensors = (SensorManager) home.host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        PrefsStore.setConfigString(home.host.app, "setting.sensor.use_sensor", "1");
        PetService.startService(home.host.app, PetService.ACTION_UPDATE_SENSOR);
        home.host.run(300);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        for (float x : new float[] {0, 12, -12, 12, -12}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).build());
            home.host.run(150);
        }
        assertEquals("[shake]", pets.played());

        // over another app the pets stay put
        home.foreground("com.example.notes");
        assertTrue(home.host.runUntil(() -> shadowOf(sensors).getListeners().isEmpty(), 6000));
    }

    /**
     * The voice-mode notice: when a voice session starts or stops (the speech controller's events 73 and 74) while
     * the pets are out, a notice shows over the home screen and fades away; its corner opens the voice-command help,
     * and the notice stops coming after three sessions. The scenario-history panel (a test command) lists each
     * scenario a pet plays.
     */
    @Test
    public void voiceSessionNoticesAndTheScenarioHistoryPanelShowOverTheHomeScreen() {
        home = new HomeScreen(host).start();
        EventDispatcher events = EventDispatcher.getInstance();

        events.dispatchEvent(73, null);
        home.host.run(300);
        assertEquals("Voice chat is on. Talk to your pet!", notice());
        View corner = null;
        for (View v : HomeScreen.windows(View.class))
            if (v.getClass() == View.class)
                corner = v;
        corner.performClick();
        home.host.run(300);
        assertEquals(1, HomeScreen.windowsWith(R.id.popup_bg).size());
        HomeScreen.click(R.id.btn_close);
        assertTrue("the notice fades away", home.host.runUntil(() -> notice() == null, 5000));

        events.dispatchEvent(74, null);
        home.host.run(300);
        assertEquals("Voice chat ended.", notice());
        assertTrue(home.host.runUntil(() -> notice() == null, 5000));
        events.dispatchEvent(74, null);
        events.dispatchEvent(74, null);
        assertTrue(home.host.runUntil(() -> notice() == null, 5000));
        events.dispatchEvent(73, null);
        home.host.run(300);
        assertNull("no more notices after three sessions", notice());

        home.command("cmd", "scenarioHistory", "isOn", "1");
        assertEquals(1, HomeScreen.windowsWith(R.id.sh_list_view).size());
        home.tap(HomeScreen.pet());
        home.host.run(1000);
        ListView list = HomeScreen.windowsWith(R.id.sh_list_view).get(0).findViewById(R.id.sh_list_view);
        assertTrue(list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(HomeScreen.texts(row), HomeScreen.texts(row).endsWith(", " + GameServer.PET_ID + "] 1.idle"));
        home.command("cmd", "scenarioHistory", "isOn", "0");
        assertTrue(HomeScreen.windowsWith(R.id.sh_list_view).isEmpty());
    }

    /** The voice notice's message on screen, or null. */
    static String notice() {
        for (View root : HomeScreen.windowsWith(R.id.text_message))
            if (root.findViewById(R.id.btn_voice_guide) != null)
                return ((TextView) root.findViewById(R.id.text_message)).getText().toString();
        return null;
    }

    /**
     * The UI commands pet scenarios issue (event 31; here from outside through the command broadcast) open the app's
     * menus or send the pets away; the start actions other screens send: the settings' show-pet switch, the
     * usage-access helper.
     */
    @Test
    public void uiCommandsAndStartActionsReachTheService() {
        home = new HomeScreen(host).start();
        Activity room = home.host.top();

        home.command("uiCmd", "myroom");
        home.host.run(500);
        assertTrue(home.host.top() != room);
        assertEquals("myroom", home.host.top().getIntent().getStringExtra("menu"));
        assertNull(HomeScreen.pet());
        home.pressHome();
        assertNotNull(HomeScreen.pet());

        PetControl pet = HomeScreen.pet();
        home.command("uiCmd", "remove");
        assertTrue("the pet goes away and comes out again",
                home.host.runUntil(() -> HomeScreen.pet() != pet && HomeScreen.pet() != null, 5000));

        // the settings screen turns "show pet" off, then on again
        ServerTime.setHomePetVisible("0");
        PetService.startService(home.host.app, PetService.ACTION_UPDATE_NOTIFICATION);
        home.host.run(1500);
        assertNull(HomeScreen.pet());
        ServerTime.setHomePetVisible("1");
        PetService.startService(home.host.app, PetService.ACTION_UPDATE_NOTIFICATION);
        assertTrue(home.host.runUntil(() -> HomeScreen.pet() != null, 6000));

        PetService.startService(home.host.app, PetService.ACTION_START_HELPER);
        home.host.run(300);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, home.host.external.get(home.host.external.size() - 1).getAction());
    }

    ShadowAlarmManager.ScheduledAlarm heartAlarm() {
        AlarmManager alarms = (AlarmManager) home.host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.operation != null && "syncHeart".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("cmd")))
                return alarm;
        return null;
    }

    static int count(String api) {
        int n = 0;
        for (Map<String, String> request : server.requests)
            if (api.equals(request.get("api")))
                n++;
        return n;
    }

    static Map<String, String> last(String api) {
        Map<String, String> found = null;
        for (Map<String, String> request : server.requests)
            if (api.equals(request.get("api")))
                found = request;
        return found;
    }

    /** A pet's balloon text with an opening bracket and no closing one shows as text. */
    @Test
    public void aBalloonTextWithAnUnclosedBracketShowsAsText() {
        assertTrue(new com.qualavik.mylittlepet.pet.PetBalloonView(host.app, true).parsePetBalloonText("Look [here", tag -> null));
    }
}
