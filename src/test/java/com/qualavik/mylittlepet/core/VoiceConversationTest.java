package com.qualavik.mylittlepet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.m.R;

import phone.ContactsStandIn;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Talking with the pet in the room: the microphone permission asked and granted, the speech recognizer's text leading
 * to the pet's "speech" scenario and shown on screen, the retry and timeout rules of the listening session, and a
 * spoken call to a contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoiceConversationTest extends AppTest {
    @Test
    public void petAnswersWhatItHearsRetriesTimesOutAndCallsAContact() {
        Activity room = roomWithMom();

        // Voice asks for the microphone; the person allows it and the session starts listening
        room.findViewById(R.id.btn_voice).performClick();
        host.run(100);
        ShadowActivity.PermissionsRequest request = shadowOf(room).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000));
        assertNotNull(SpeechController.getInstance().getRecordingPet());

        // an error right at the start is retried once at once, without counting as a failure
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // what the pet hears plays its "speech" scenario and shows on screen
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("hello"));
        host.run(100);
        TextView heard = room.findViewById(R.id.tv_recognized_text);
        assertEquals("hello", heard.getText().toString());
        assertEquals(View.VISIBLE, heard.getVisibility());

        // a recognition with no result counts as a timeout, two of the five failures: the third ends the session
        for (int i = 1; i <= 3; i++) {
            assertEquals(View.VISIBLE, room.findViewById(R.id.layer_voice_panel).getVisibility());
            SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            assertTrue(host.runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before, 15000));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results());
            host.run(100);
        }
        assertTrue(host.runUntil(() -> SpeechController.getInstance().getRecordingPet() == null, 5000));
        assertTrue(host.runUntil(() -> room.findViewById(R.id.layer_voice_panel).getVisibility() == View.GONE, 5000));

        // "call Mom" (엄마한테 전화해): her number from the contacts opens the dialer and ends the session
        SpeechRecognizer last = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        room.findViewById(R.id.btn_voice).performClick();
        assertTrue(host.runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != last, 5000));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("엄마한테 전화해"));
        assertTrue(host.runUntil(() -> host.external.stream().anyMatch(i -> Intent.ACTION_DIAL.equals(i.getAction())), 5000));
        assertTrue(host.external.stream().anyMatch(i -> "tel:01012345678".equals(i.getDataString())));
        assertTrue(host.runUntil(() -> SpeechController.getInstance().getRecordingPet() == null, 5000));
    }

    static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    /** A retried session that never answers still times out, and the listening goes on with a new recognizer. */
    @Test
    public void aRetriedSessionThatNeverAnswersTimesOut() {
        Activity room = listeningRoom();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        SpeechRecognizer retried = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(host.runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != retried, 15000));
        assertEquals(View.VISIBLE, room.findViewById(R.id.layer_voice_panel).getVisibility());
    }

    /** "Good night" as a message to Mom (잘 자 내용으로 엄마에게 문자): the message app opens with her number. */
    @Test
    public void aMessageSpokenBeforeItsReceiverGoesToTheReceiver() {
        listeningRoom();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("잘 자 내용으로 엄마에게 문자 보내"));
        assertTrue(host.runUntil(() -> host.external.stream().anyMatch(i -> "vnd.android-dir/mms-sms".equals(i.getType())), 5000));
        Intent sms = host.external.stream().filter(i -> "vnd.android-dir/mms-sms".equals(i.getType())).findFirst().get();
        assertEquals("01012345678", sms.getStringExtra("address"));
        assertEquals("잘 자", sms.getStringExtra("sms_body"));
    }

    /** The room of a registered pet, with the phone's speech recognition service (the Google app) and Mom in the contacts. */
    Activity roomWithMom() {
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        ContentValues mom = new ContentValues();
        mom.put(ContactsContract.Data.DISPLAY_NAME, "엄마");
        mom.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        mom.put(Phone.NUMBER, "01012345678");
        mom.put(Phone.TYPE, Phone.TYPE_MOBILE);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mom);
        return host.register("Coco", null);
    }

    /** The room of {@link #roomWithMom()}, the microphone allowed and the voice session listening. */
    Activity listeningRoom() {
        Activity room = roomWithMom();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room.findViewById(R.id.btn_voice).performClick();
        assertTrue(host.runUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000));
        return room;
    }
}
