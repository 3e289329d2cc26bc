/*
 * Tests the room screen from the app's launch through its first run, with the game server from
 * AppTest answering every request. FreshAppRunner gives each test its own class loader, so the
 * app's singletons start empty. The PlaceGeocoder shadow resolves every position to
 * PlaceGeocoder.PLACE, which makes the place label predictable. Each test calls host.register to
 * reach the room, acts on views, and waits with host.run or host.runUntil. relaunch backs out and
 * starts the app again so the room reloads the server's data after the test has changed it. The
 * helpers at the bottom read pixels, digits and requests for the asserts.
 */
package com.qualavik.mylittlepet.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppStart;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.PetEvents;
import com.qualavik.mylittlepet.core.ProfileManager;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.photo.PhotoSelectorActivity;
import com.qualavik.mylittlepet.ui.popup.NoticePopupDialog;
import com.qualavik.mylittlepet.ui.popup.VoiceCommandPopup;
import gameserver.GameServer;
import mediastore.MediaStoreStandIn;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The room screen's jobs, from the app's start (the launcher, the first run as a person does it) with the game-server stand-in. */
@RunWith(FreshAppRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class RoomTest extends AppTest {
    /**
     * Checks the room built from a single album photo: its size, date and place, the new member's
     * counts and menu, the maps link from the place, and the hourly event on the pet.
     */
    @Test
    public void roomShowsThePetOnAnAlbumPhotoWithItsDateAndPlace_placeOpensMaps_hourPlaysOnThePet() throws IOException {
        // Epoch milliseconds written as the photo's taken time; assertDateDigits later reads the
        // day of the month from it in the default zone.
        long taken = 1500000000000L;
        // The photo is 640x480 at position 37.54, 127.04; that position becomes both the geocoded
        // place and the maps geo URI.
        MediaStoreStandIn.install().addImage("DCIM/Camera/IMG_0001.jpg", 640, 480, 0x3366CC, 1000, taken, 37.54, 127.04);
        // the first run asks for the storage; the grant scans the album
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity room = host.register("Coco", null);
        TextView place = (TextView) menu(room, R.id.tv_location);
        // The place label stays hidden until the geocoder has answered.
        host.runUntil(() -> place.isShown(), 3000);

        assertEquals(1, ((ViewGroup) room.findViewById(R.id.layer_pets)).getChildCount());
        // The room background is the album photo decoded at full size, so its bitmap keeps
        // 640x480.
        Bitmap photo = ((BitmapDrawable) ((ImageView) room.findViewById(R.id.iv_room_bg)).getDrawable()).getBitmap();
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertDateDigits(room, menu(room, R.id.view_time_panel), taken);
        assertEquals(PlaceGeocoder.PLACE, place.getText().toString());
        assertEquals("0", text(room, R.id.tv_heart_count));
        // A new member starts with 0 hearts and 10 cookies. Index 2 of the compound drawables is
        // the right-hand one, which is present while cookies are limited.
        assertEquals("10", text(room, R.id.tv_cookie_count));
        assertNotNull(((TextView) room.findViewById(R.id.tv_cookie_count)).getCompoundDrawables()[2]);
        assertEquals("Coco", text(room, R.id.tv_pet_name));
        // Before any rename the pet's name is drawn at half alpha; the rename test sees 1 after
        // renaming.
        assertEquals(0.5f, room.findViewById(R.id.tv_pet_name).getAlpha(), 0.01f);
        for (int id : new int[] {R.id.btn_voice, R.id.btn_feed, R.id.btn_another_pets, R.id.btn_settings, R.id.btn_capture, R.id.btn_album})
            assertTrue(room.getResources().getResourceEntryName(id), room.findViewById(id).isShown());

        // the place opens in the maps app
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // The package manager gets a maps activity with a default VIEW filter for geo URIs, so the
        // place's intent resolves to that package.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        place.performClick();
        host.run(100);
        Intent view = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.google.android.apps.maps", view.getPackage());
        // %f gives six decimals, and Locale.US keeps the decimal point whatever the default
        // locale, for example geo:37.540000,127.040000.
        assertEquals(String.format(Locale.US, "geo:%f,%f", 37.54, 127.04), view.getDataString());

        // a second after the full hour the pet plays "hourChange" with the week day and the hour
        PetEvents pets = PetEvents.track();
        // Moving the main looper's clock by 61 minutes crosses a full hour whatever minute the
        // test started in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        host.run(100);
        Time now = new Time();
        now.setToNow();
        // The expected parameter is built from android.text.format.Time at the moment of the
        // check: weekDay, where 0 is Sunday, then an underscore and the hour.
        assertTrue(pets.withParams().toString(), pets.withParams().contains("hourChange " + now.weekDay + "_" + now.hour));
    }

    /**
     * The usage access notice appears only on the third room start while usage access is off.
     */
    @Test
    public void usageHelperNoticeShowsAtTheThirdRoomStart() {
        // usage access is off, as on a new phone
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                host.app.getApplicationInfo().uid, host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The app op is set to its default mode and the permission is denied, so the app sees
        // usage access as off.
        shadowOf(host.app).denyPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        Activity room = host.register("Coco", null);
        assertFalse(noticeShowing());
        // Each relaunch backs out of the room and starts the app again, which counts as a new room
        // start.
        room = relaunch(host, room);
        assertFalse(noticeShowing());
        room = relaunch(host, room);

        assertTrue(noticeShowing());
        assertTrue(AppHost.texts().contains(room.getString(R.string.setting_item_usage_access_desc)));
        Dialog notice = ShadowDialog.getLatestDialog();
        // Close dismisses the dialog.
        notice.findViewById(R.id.btn_noti_close).performClick();
        host.run(100);
        assertFalse(notice.isShowing());
    }

    /**
     * Server notices: two live ones shown one after another, one closed with the checkbox that
     * doesn't come back, one closed plainly that returns the next day, and an expired one never
     * shown. Native graphics are needed to read the banner's pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void serverNoticesShowInTheRoom_linkOpens_notTodayAndNeverAgainHideThem_expiredOneNever() throws IOException {
        // Notice times are in seconds, not milliseconds; week is seven days of 86400 seconds.
        long now = System.currentTimeMillis() / 1000, week = 7 * 86400;
        TimeZone zone = TimeZone.getDefault();
        // The first two notices began an hour ago and end in a week; the third ended a day ago.
        // The last argument is the banner colour, checked later through pixelAt.
        server.addNotice("E", "Spring party", "Twice the hearts", "1", "https://example.com/party", now - 3600, now + week, 0xF06090);
        server.addNotice("N", "New toys", "Balls and bones", "1", "https://example.com/toys", now - 3600, now + week, 0x60A0F0);
        server.addNotice("N", "Old news", "Long gone", "1", "https://example.com/old", now - week, now - 86400, 0x808080);
        // The finally block restores the default zone and clears the server's notices, so neither
        // reaches a later test.
        try {
            Activity room = host.register("Coco", null);
            assertTrue(noticeShowing());
            Dialog notice = ShadowDialog.getLatestDialog();
            // The shown texts of a notice are its type label (from the first argument to
            // addNotice), its title and the close-today label, in view order.
            List<String> party = Arrays.asList(room.getString(R.string.noti_ui_type_event), "Spring party", room.getString(R.string.noti_ui_close_today));
            List<String> toys = Arrays.asList(room.getString(R.string.noti_ui_type_noti), "New toys", room.getString(R.string.noti_ui_close_today));
            assertEquals(party, AppHost.texts(notice.findViewById(R.id.layer_noti_frame)));
            View banner = notice.findViewById(R.id.iv_noti_banner);
            // The banner is drawn in the notice's colour, which pixelAt reads back with full alpha
            // added.
            assertTrue(host.runUntil(() -> pixelAt(banner) == 0xFFF06090, 5000));
            // closing is "not today"; the next notice follows, and its banner opens its link
            notice.findViewById(R.id.btn_noti_close).performClick();
            // One millisecond after the close; the time zone set below puts local midnight at
            // exactly this moment.
            long closed = System.currentTimeMillis() + 1;
            host.run(100);
            assertEquals(toys, AppHost.texts(notice.findViewById(R.id.layer_noti_frame)));
            banner.performClick();
            host.run(100);
            // The second notice's banner opens its own link as an intent that leaves the app.
            assertEquals("https://example.com/toys", host.external.get(host.external.size() - 1).getDataString());

            // the person is in the browser and the app's process ends; the next start the same day shows only the other
            host.close();
            host.launch();
            // The wait needs a dialog other than the earlier one, so the first run's notice is
            // never taken for the new start's.
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != notice && noticeShowing(), 10000));
            Dialog again = ShadowDialog.getLatestDialog();
            assertEquals(toys, AppHost.texts(again.findViewById(R.id.layer_noti_frame)));
            ((CheckBox) again.findViewById(R.id.btn_noti_close_today)).setChecked(true);
            again.findViewById(R.id.btn_noti_close).performClick();
            host.run(100);
            assertFalse(again.isShowing());
            // Back on the same day, with one notice closed for the day and the other checked, no
            // notice shows.
            room = relaunch(host, host.top());
            assertFalse(noticeShowing());

            // the next day (the phone's zone puts midnight right after the close) the "not today" notice is back, the
            // "never again" one is not, nor the expired one
            TimeZone.setDefault(new SimpleTimeZone((int) (86400000 - closed % 86400000), "next day"));
            relaunch(host, room);
            assertTrue(noticeShowing());
            Dialog nextDay = ShadowDialog.getLatestDialog();
            // Only the plainly closed notice returns; the checked one and the expired one stay
            // away.
            assertEquals(party, AppHost.texts(nextDay.findViewById(R.id.layer_noti_frame)));
            nextDay.findViewById(R.id.btn_noti_close).performClick();
            host.run(100);
            assertFalse(nextDay.isShowing());
        } finally {
            TimeZone.setDefault(zone);
            server.notices.clear();
        }
    }

    /**
     * An album photo picked in the selector replaces the room background, with its own date and
     * place.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPhotoBecomesTheRoomBackground() throws IOException {
        long taken = 1400000000000L;
        MediaStoreStandIn gallery = MediaStoreStandIn.install();
        // This photo has no taken time and no position (the zeros), and the smaller fifth
        // argument.
        gallery.addImage("DCIM/Camera/IMG_0001.jpg", 640, 480, 0x33CC66, 1000, 0, 0, 0);
        // This portrait photo has the larger fifth argument, which the selector lists first, plus
        // a taken time and a position.
        gallery.addImage("DCIM/Camera/IMG_0002.jpg", 480, 640, 0xCC6633, 2000, taken, 37.5, 127.0);
        Activity room = host.register("Coco", null);

        room.findViewById(R.id.btn_album).performClick();
        // grid() returns null until the selector has added its grid, so the wait checks it before
        // counting the two photos.
        host.runUntil(() -> host.top() instanceof PhotoSelectorActivity && grid(host.top()) != null && grid(host.top()).getChildCount() == 2, 5000);
        // the newest photo comes first
        grid(host.top()).getChildAt(0).findViewById(R.id.btn_image).performClick();
        TextView place = (TextView) menu(room, R.id.tv_location);
        // The place label shows again only after the new photo's position has been geocoded.
        host.runUntil(() -> host.top() == room && place.isShown(), 5000);

        Bitmap photo = ((BitmapDrawable) ((ImageView) room.findViewById(R.id.iv_room_bg)).getDrawable()).getBitmap();
        // 480x640 is the second photo's size, so the picked one is the newer image and not the
        // first.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        assertEquals(PlaceGeocoder.PLACE, place.getText().toString());
        assertDateDigits(room, menu(room, R.id.view_time_panel), taken);
    }

    @Test
    public void albumPickerForSeveralPhotosReturnsOnceAsManyAreTapped() throws IOException {
        MediaStoreStandIn gallery = MediaStoreStandIn.install();
        gallery.addImage("DCIM/Camera/IMG_0001.jpg", 64, 48, 0x33CC66, 1000);
        gallery.addImage("DCIM/Camera/IMG_0002.jpg", 48, 64, 0xCC6633, 2000);
        MyRoomActivity room = (MyRoomActivity) host.register("Coco", null);
        List<String> picked = new ArrayList<>();
        // A new PhotoPicker goes into the room's field; the callback collects the returned paths,
        // and the last argument asks for two photos.
        room.photoPicker = new PhotoPicker();
        room.photoPicker.takeMultiplePhotoFromAlbum(room, 37, (paths, ids) -> picked.addAll(Arrays.asList(paths)), 2);
        host.runUntil(() -> host.top() instanceof PhotoSelectorActivity && grid(host.top()) != null && grid(host.top()).getChildCount() == 2, 5000);
        Activity selector = host.top();

        grid(selector).getChildAt(0).findViewById(R.id.btn_image).performClick();
        host.run(300);
        // After one of the two taps the selector stays open.
        assertFalse(selector.isFinishing());
        grid(selector).getChildAt(1).findViewById(R.id.btn_image).performClick();
        assertTrue(host.runUntil(() -> host.top() == room && picked.size() == 2, 5000));
        // Paths come back in tap order: grid child 0 is IMG_0002, the newer photo, and child 1 is
        // IMG_0001.
        assertTrue(picked.get(0).endsWith("IMG_0002.jpg") && picked.get(1).endsWith("IMG_0001.jpg"));
    }

    /**
     * The capture flow: the shot's size and what it hides, the date toggle, saving with a media
     * scan, sharing through the provider, retaking and backing out.
     */
    @Test
    public void roomPhotoIsCapturedDecorated_dateToggled_savedSharedAndRetaken() {
        Activity room = host.register("Coco", null);
        View savePhoto = room.findViewById(R.id.layer_save_photo);
        ImageView captured = room.findViewById(R.id.iv_captured);

        room.findViewById(R.id.btn_capture).performClick();
        // The save layer shows once the capture is done.
        host.runUntil(() -> savePhoto.isShown(), 5000);
        Bitmap shot = ((BitmapDrawable) captured.getDrawable()).getBitmap();
        View region = room.findViewById(R.id.layer_capture_region);
        // The shot has exactly the size of the capture region view.
        assertEquals(region.getWidth(), shot.getWidth());
        assertEquals(region.getHeight(), shot.getHeight());
        // While the capture layer is up, the pet menu is hidden, the pet is INVISIBLE, and no
        // loading text remains.
        assertFalse(room.findViewById(R.id.layer_pet_menu).isShown());
        assertEquals(View.INVISIBLE, ((ViewGroup) room.findViewById(R.id.layer_pets)).getChildAt(0).getVisibility());
        assertFalse(AppHost.texts().contains("Loading..."));

        // the date on the photo can be hidden and shown again
        TextView dateButton = room.findViewById(R.id.btn_show_date);
        View datePanel = savePhoto.findViewById(R.id.time_location_panel);
        // The first tap hides the date panel (GONE) and turns the button text white; the second
        // shows it again in 0xFFFFCE55.
        dateButton.performClick();
        assertEquals(View.GONE, datePanel.getVisibility());
        assertEquals(0xFFFFFFFF, dateButton.getCurrentTextColor());
        dateButton.performClick();
        assertEquals(View.VISIBLE, datePanel.getVisibility());
        assertEquals(0xFFFFCE55, dateButton.getCurrentTextColor());

        // saved as a JPEG under HelloPet, the media scanner told, the alert shown (a person taps once the screen shows)
        host.runUntil(() -> !savePhoto.isLayoutRequested() && savePhoto.getWidth() > 0, 2000);
        // The wait above ensures the save layer is laid out with a width, so the saved picture
        // isn't empty.
        room.findViewById(R.id.btn_save).performClick();
        host.run(100);
        // Saving writes one file into HelloPet under external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "HelloPet").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        boolean scanned = false;
        // The broadcasts must include a media scan for exactly the saved file's URI.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents())
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && Uri.fromFile(saved[0]).equals(sent.getData());
        assertTrue(scanned);
        assertTrue(AppHost.texts().contains(room.getString(R.string.photo_alert_saved)));
        // back closes the alert first
        room.onBackPressed();
        // Back closes the saved alert but leaves the capture layer on screen.
        assertFalse(AppHost.texts().contains(room.getString(R.string.photo_alert_saved)));
        assertTrue(savePhoto.isShown());

        // shared through the chooser, the saved photo by the app's FileProvider
        room.findViewById(R.id.btn_share).performClick();
        host.run(100);
        // Share starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider authority, and its last segment
        // is the saved file's name.
        assertEquals("content", stream.getScheme());
        assertEquals("com.qualavik.mylittlepet.m.provider", stream.getAuthority());
        assertEquals(saved[0].getName(), stream.getLastPathSegment());

        // retaken: a new picture of the room
        room.findViewById(R.id.btn_re_capture).performClick();
        // Retaking makes a new bitmap object; the wait compares references against the first shot.
        host.runUntil(() -> savePhoto.isShown() && ((BitmapDrawable) captured.getDrawable()).getBitmap() != shot, 5000);
        assertNotSame(shot, ((BitmapDrawable) captured.getDrawable()).getBitmap());

        // back: the room with its pet and menu
        room.onBackPressed();
        // The second back leaves the capture layer and brings back the menu and the visible pet.
        host.runUntil(() -> !savePhoto.isShown(), 3000);
        assertTrue(room.findViewById(R.id.layer_pet_menu).isShown());
        assertEquals(View.VISIBLE, ((ViewGroup) room.findViewById(R.id.layer_pets)).getChildAt(0).getVisibility());
    }

    /**
     * Voice mode: the mic permission request, the recognizer started, partial and final results
     * shown with the mic drawable changing, the guide popup, and back ending it all.
     */
    @Test
    public void voiceModeAsksForTheMic_listens_showsWhatThePetHeard_andHasItsGuide() {
        // the phone's speech recognizer (the Google app's service)
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        // A service with the RecognitionService filter makes a speech recognizer available on the
        // device.
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter("android.speech.RecognitionService"));
        Activity room = host.register("Coco", null);
        View voicePanel = room.findViewById(R.id.layer_voice_panel);

        room.findViewById(R.id.btn_voice).performClick();
        host.run(100);
        // Voice asks only for RECORD_AUDIO with request code 26, and the voice panel stays hidden
        // until the result comes.
        ShadowActivity.PermissionsRequest asked = shadowOf(room).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        assertEquals(26, asked.requestCode);
        assertFalse(voicePanel.isShown());
        // the person allows the mic
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 is PackageManager.PERMISSION_GRANTED; the result is delivered by hand because no
        // system dialog answers it.
        room.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        // The wait lasts until a recognizer exists and the pet menu has gone away.
        host.runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null && !room.findViewById(R.id.layer_pet_menu).isShown(), 3000);

        assertTrue(voicePanel.isShown());
        assertFalse(room.findViewById(R.id.layer_pet_menu).isShown());
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(listening).getLastRecognizerIntent().getAction());
        ImageView mic = room.findViewById(R.id.btn_voice_mic);
        // While listening, the mic shows the mic_anim2 drawable.
        assertEquals(R.drawable.mic_anim2, shadowOf(mic.getDrawable()).getCreatedFromResId());

        // heard so far (event 55), then the result the pet answers (28) and the end of listening (33)
        shadowOf(listening).triggerOnPartialResults(heard("hello"));
        // Idling the main looper runs the callbacks the recognizer posted.
        shadowOf(Looper.getMainLooper()).idle();
        TextView recognized = room.findViewById(R.id.tv_recognized_text);
        assertEquals("hello", recognized.getText().toString());
        assertTrue(recognized.isShown());
        // A partial result shows the heard text and switches the mic to its found animation.
        assertEquals(R.drawable.mic_found_anim2, shadowOf(mic.getDrawable()).getCreatedFromResId());
        shadowOf(listening).triggerOnResults(heard("good boy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("good boy", recognized.getText().toString());
        // The final result replaces the text and sets a still mic image.
        assertEquals(R.drawable.img_mic_anim2_1, shadowOf(mic.getDrawable()).getCreatedFromResId());

        // the guide of what to say
        room.findViewById(R.id.btn_voice_guide).performClick();
        host.run(100);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof VoiceCommandPopup && guide.isShowing());
        guide.findViewById(R.id.btn_close).performClick();
        // The guide's close button dismisses it.
        assertFalse(guide.isShowing());

        // back ends the voice mode
        room.onBackPressed();
        host.runUntil(() -> !voicePanel.isShown(), 3000);
        assertTrue(room.findViewById(R.id.layer_pet_menu).isShown());
        // Ending voice mode destroys the recognizer, not just hides the panel.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    /**
     * Feeding with cookies, with none and with unlimited ones.
     */
    @Test
    public void feedingSpendsACookie_opensTheChargePopupWhenNoneLeft_andFeedsInTheRoomWhenUnlimited() {
        Activity first = host.register("Coco", null);
        PetEvents pets = PetEvents.track();
        View feed = first.findViewById(R.id.btn_feed);

        feed.performClick();
        // The feed button is off while its request is out and on again once the request is done.
        assertFalse(feed.isEnabled());
        host.runUntil(() -> feed.isEnabled(), 5000);
        host.run(100);
        // The last request is the feeding one: one cookie for the first pet of the member's list.
        Map<String, String> feeding = server.requests.get(server.requests.size() - 1);
        assertEquals("FeedingPet", feeding.get("api"));
        assertEquals("1", feeding.get("cookie"));
        assertEquals(ProfileManager.getPets().getMyPetInfos()[0].getObjId(), feeding.get("petUid"));
        // The count drops from 10 to 9, and a "-1" label shows the spent cookie.
        assertEquals("9", text(first, R.id.tv_cookie_count));
        assertEquals("-1", text(first, R.id.tv_minus_n));
        assertTrue(pets.events.toString(), pets.events.contains("feed"));

        // no cookies left: the charge popup for feeding, and nothing is sent
        member().cookie = 0;
        Activity room = relaunch(host, first);
        assertEquals("0", text(room, R.id.tv_cookie_count));
        // Requests after this index are the ones the tap below sends.
        int sent = server.requests.size();
        room.findViewById(R.id.btn_feed).performClick();
        host.run(300);
        Activity charge = host.top();
        assertTrue(charge instanceof MammaChargeActivity);
        assertEquals("feeding", charge.getIntent().getStringExtra("purpose"));
        assertEquals(View.VISIBLE, charge.findViewById(R.id.btn_tapjoy).getVisibility());
        // With no cookies the charge popup opens for feeding and no FeedingPet request goes out.
        assertEquals(new ArrayList<String>(), apisSince(sent, "FeedingPet"));
        charge.findViewById(R.id.popup_bg).performClick();
        host.runUntil(() -> host.top() == room, 3000);

        // unlimited cookies: fed in the room, without the server
        member().cookie = -1;
        // A cookie value of -1 shows as the unlimited text.
        Activity unlimited = relaunch(host, room);
        assertEquals(unlimited.getString(R.string.myroom_ui_cookie_unlimited), text(unlimited, R.id.tv_cookie_count));
        // With unlimited cookies the right-hand cookie drawable is removed.
        assertNull(((TextView) unlimited.findViewById(R.id.tv_cookie_count)).getCompoundDrawables()[2]);
        // Events are cleared so the feed seen below must come from this tap.
        pets.events.clear();
        sent = server.requests.size();
        unlimited.findViewById(R.id.btn_feed).performClick();
        host.run(300);
        assertTrue(pets.events.toString(), pets.events.contains("feed"));
        // The pet is fed in the room while no FeedingPet request reaches the server.
        assertEquals(new ArrayList<String>(), apisSince(sent, "FeedingPet"));
    }

    /**
     * Renaming: the free rename with its input rules, the refusal of a second rename, and a paid
     * rename once the server allows it.
     */
    @Test
    public void renameIsFreeOnce_refusesAnEmptyName_refusesASecondRename_andCostsTenCookiesWhenTheServerSaysSo() {
        Activity first = host.register("Coco", null);

        first.findViewById(R.id.layer_pet_name).performClick();
        host.run(100);
        // The prompt names the current pet and warns that the rename can be made only once.
        assertTrue(AppHost.texts().containsAll(Arrays.asList("Enter a new name for Coco.", first.getString(R.string.myroom_alert_one_chance))));
        EditText input = first.findViewById(R.id.edit_input);
        View ok = first.findViewById(R.id.btn_ok);
        // an empty name is refused: OK stays off, also for a leading space
        assertFalse(ok.isEnabled());
        input.setText(" ");
        // A leading space is dropped as typed, so the field stays empty and OK stays off.
        assertEquals("", input.getText().toString());
        assertFalse(ok.isEnabled());
        input.setText("Bori");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The rename request carries the new name and the pet's uid, and the shown name changes to
        // it.
        host.runUntil(() -> AppHost.texts().contains(first.getString(R.string.myroom_renamed)), 5000);
        Map<String, String> rename = server.requests.get(server.requests.size() - 1);
        assertEquals("SetPetName", rename.get("api"));
        assertEquals("Bori", rename.get("name"));
        assertEquals(ProfileManager.getPets().getMyPetInfos()[0].getObjId(), rename.get("petUid"));
        assertEquals("Bori", text(first, R.id.tv_pet_name));
        // After a rename the name is drawn fully opaque, unlike the half alpha of a new pet.
        assertEquals(1f, first.findViewById(R.id.tv_pet_name).getAlpha(), 0.01f);
        // Back dismisses the rename message and leaves the room open.
        first.onBackPressed();

        // renamed already: the message, and nothing is sent
        int sent = server.requests.size();
        first.findViewById(R.id.layer_pet_name).performClick();
        host.run(300);
        // A second rename shows the already-renamed message, no input, and sends no SetPetName.
        assertTrue(AppHost.texts().contains(first.getString(R.string.myroom_already_renamed)));
        assertNull(first.findViewById(R.id.edit_input));
        assertEquals(new ArrayList<String>(), apisSince(sent, "SetPetName"));
        first.onBackPressed();

        // the server allows another name for 10 cookies
        member().pets.get(0).put("alterName", 2);
        // The relaunch loads the changed alterName from the server.
        Activity room = relaunch(host, first);
        room.findViewById(R.id.layer_pet_name).performClick();
        host.run(100);
        // This time the prompt warns that the rename costs 10 cookies.
        assertTrue(AppHost.texts().containsAll(Arrays.asList("Enter a new name for Bori.", room.getString(R.string.myroom_alert_need_10_cookie))));
        ((EditText) room.findViewById(R.id.edit_input)).setText("Momo");
        room.findViewById(R.id.btn_ok).performClick();
        host.runUntil(() -> AppHost.texts().contains(room.getString(R.string.myroom_renamed)), 5000);
        assertEquals("Momo", text(room, R.id.tv_pet_name));
        // The member had 10 cookies and nothing else spent them, so the paid rename leaves 0.
        assertEquals("0", text(room, R.id.tv_cookie_count));
    }

    /**
     * The other-pets list with its row, icon and links, then the settings screen. Native graphics
     * are needed for the icon's pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuOpensTheOtherPetsListWithItsLinks_andTheSettings() {
        Activity room = host.register("Coco", null);

        room.findViewById(R.id.btn_another_pets).performClick();
        // The wait lasts until the other-pets screen is on top and its list has at least one row.
        host.runUntil(() -> host.top() instanceof AnotherPetActivity && ((ListView) host.top().findViewById(R.id.list_view)).getChildCount() > 0, 5000);
        Activity others = host.top();
        ListView list = others.findViewById(R.id.list_view);
        View row = list.getChildAt(0);
        // The title and description come from the server's list of other apps.
        assertEquals("My Little Cat", ((TextView) row.findViewById(R.id.text_item_title)).getText().toString());
        assertEquals("Raise a kitten", ((TextView) row.findViewById(R.id.text_item_desc)).getText().toString());
        // the icon the stand-in serves (a solid 0x80C0E0 square), seen on the screen drawn as the start's screenshots are
        View icon = row.findViewById(R.id.iv_app_icon);
        host.runUntil(() -> pixelAt(icon) == 0xFF80C0E0, 5000);
        // The hex strings make a failure show readable colours.
        assertEquals(Integer.toHexString(0xFF80C0E0), Integer.toHexString(pixelAt(icon)));
        // Tapping the row opens the app's market page as an intent that leaves the app.
        list.performItemClick(row, 0, 0);
        host.run(100);
        assertEquals("market://details?id=com.qualavik.mylittlecat", host.external.get(host.external.size() - 1).getDataString());
        others.findViewById(R.id.bt_another_youtube).performClick();
        host.run(100);
        assertEquals(others.getString(R.string.etc_url_youtube), host.external.get(host.external.size() - 1).getDataString());
        others.findViewById(R.id.btn_close).performClick();
        host.runUntil(() -> host.top() == room, 3000);

        room.findViewById(R.id.btn_settings).performClick();
        host.run(300);
        // The settings button opens SettingActivity, and back returns to the room.
        assertTrue(host.top() instanceof SettingActivity);
        host.top().onBackPressed();
        host.runUntil(() -> host.top() == room, 3000);
    }

    /**
     * Tapping the pet toggles the menu, and back in the room finishes it.
     */
    @Test
    public void tapOnThePetSwitchesBetweenMenuAndPhoto_andBackLeavesTheRoom() {
        Activity room = host.register("Coco", null);
        View menu = room.findViewById(R.id.layer_pet_menu);
        View pet = ((ViewGroup) room.findViewById(R.id.layer_pets)).getChildAt(0);

        // The tap helper sends real touch events rather than performClick, so the pet's own touch
        // handling runs.
        tap(room, pet);
        host.runUntil(() -> !menu.isShown(), 3000);
        // The first tap sets the menu to GONE and the second brings it back.
        assertEquals(View.GONE, menu.getVisibility());
        tap(room, pet);
        host.runUntil(() -> menu.isShown(), 3000);

        room.onBackPressed();
        host.run(100);
        // Back from the room finishes the activity.
        assertTrue(room.isFinishing());
    }

    /**
     * A permission reason shown before the request, then the server's update and maintenance error
     * codes.
     */
    @Test
    public void baseScreenAsksWithReason_andHandlesUpdateAndMaintenanceReplies() {
        Activity first = host.register("Coco", null);

        // a permission the app explains first: the reason, then the request
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Where a reason is needed, voice shows the audio explanation and requests nothing until
        // OK is tapped.
        first.findViewById(R.id.btn_voice).performClick();
        host.run(100);
        assertNull(shadowOf(first).getLastRequestedPermission());
        assertTrue(AppHost.texts().contains(first.getString(R.string.etc_permission_audio)));
        first.findViewById(R.id.btn_ok).performClick();
        // OK sends the same request as before, with code 26.
        assertEquals(26, shadowOf(first).getLastRequestedPermission().requestCode);

        // "update the app": the alert's button opens the market and leaves
        server.forcedErrorCode = 97;
        server.forcedErrorMsg = "Please update";
        // The finally block clears the forced code even when an assert fails, so later requests
        // succeed.
        try {
            // The relaunch gets code 97 and shows the alert with the update button.
            Activity room = relaunch(host, first);
            assertTrue(AppHost.texts().toString(), AppHost.texts().contains(room.getString(R.string.common_button_update)));
            room.findViewById(R.id.btn_ok).performClick();
            host.run(100);
            // The button opens the app's own market page and finishes the room.
            assertEquals("market://details?id=" + room.getPackageName(), host.external.get(host.external.size() - 1).getDataString());
            assertTrue(room.isFinishing());

            // maintenance: the alert's button leaves
            server.forcedErrorCode = 98;
            server.forcedErrorMsg = "Under maintenance";
            // A 300 ms run lets the finishing room go before the next launch.
            host.run(300);
            Activity again = host.launch();
            // With code 98 the alert has a close button; tapping it finishes the activity.
            host.runUntil(() -> AppHost.texts().contains(again.getString(R.string.common_button_close)), 10000);
            again.findViewById(R.id.btn_ok).performClick();
            assertTrue(again.isFinishing());
        } finally {
            server.forcedErrorCode = 0;
        }
    }

    // --- helpers ---

    /** The pixel at the middle of view in its window, drawn as the start draws a screen. */
    static int pixelAt(View view) {
        // The centre of the view in window coordinates is the point read. AppStart.draw renders
        // the whole root view, so tests calling this need native graphics for real pixels.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return AppStart.draw(view.getRootView()).getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    static View menu(Activity room, int id) {
        // The lookup is limited to the pet menu layer, so only a view inside that layer matches.
        return room.findViewById(R.id.layer_pet_menu).findViewById(id);
    }

    static String text(Activity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    static GridView grid(Activity selector) {
        ViewGroup view = selector.findViewById(R.id.photo_selector);
        // Returns null until the selector has added a child; its first child is taken as the grid.
        return view == null || view.getChildCount() == 0 ? null : (GridView) view.getChildAt(0);
    }

    // the date digits of the photo's taken day, in any of the picture styles
    static void assertDateDigits(Activity room, View panel, long taken) {
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Calendar.getInstance uses the default zone, so the day of the month depends on it. For
        // example, day 14 gives the digits 1 and 4.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(taken);
        int day = date.get(Calendar.DAY_OF_MONTH);
        int[] ids = {R.id.iv_number_day_1, R.id.iv_number_day_2};
        int[] digits = {day / 10, day % 10};
        for (int i = 0; i < 2; i++) {
            ImageView digit = panel.findViewById(ids[i]);
            // Each digit image must come from a resource named number_<style 1 to 7>_<digit>, so
            // any of the picture styles passes.
            String name = room.getResources().getResourceEntryName(shadowOf(digit.getDrawable()).getCreatedFromResId());
            assertTrue(name, name.matches("number_[1-7]_" + digits[i]));
        }
    }

    static Bundle heard(String text) {
        Bundle results = new Bundle();
        // The recognizer's callbacks read their text from this key as a list, here with one entry.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, where both events land.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point, sent through the decor view,
        // make a tap.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static boolean noticeShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a NoticePopupDialog that is still showing counts; any other latest dialog gives
        // false.
        return dialog instanceof NoticePopupDialog && dialog.isShowing();
    }

    static GameServer.Member member() {
        // The server member for the uid the app's profile holds.
        return server.findMember(ProfileManager.getInstance().getMemberUid());
    }

    /**
     * Each match adds the api name itself, so the result is only useful for its size or for being
     * empty.
     */
    static List<String> apisSince(int index, String api) {
        List<String> found = new ArrayList<>();
        for (Map<String, String> request : server.requests.subList(index, server.requests.size()))
            if (api.equals(request.get("api")))
                found.add(api);
        return found;
    }

    // the person leaves the room with back and starts the app again: the room anew, with the server's data
    static Activity relaunch(AppHost host, Activity room) {
        // Back must finish the room; otherwise the next launch would not rebuild it.
        room.onBackPressed();
        host.run(300);
        assertTrue(room.isFinishing());
        host.launch();
        // The wait needs a top activity other than the old room, with pets drawn and no loading
        // text left.
        host.runUntil(() -> host.top() != null && host.top() != room && host.top().findViewById(R.id.layer_pets) != null
                && ((ViewGroup) host.top().findViewById(R.id.layer_pets)).getChildCount() > 0
                && !AppHost.texts().contains("Loading..."), 10000);
        // A further 300 ms lets the room finish what it started after loading.
        host.run(300);
        return host.top();
    }
}
