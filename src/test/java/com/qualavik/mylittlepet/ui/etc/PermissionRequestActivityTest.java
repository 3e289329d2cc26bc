package com.qualavik.mylittlepet.ui.etc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.RecognitionService;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.audio.SpeechEngine;
import com.qualavik.mylittlepet.core.SpeechController;
import com.qualavik.mylittlepet.pet.PetControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The permission trampoline: a listening session of the pet on the home screen has no activity, so the speech
 * controller asks for the microphone through PermissionRequestActivity, whose answer comes back as event 78.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest extends AppTest {
    static PetControl homePet() {
        PetControl pet = null;
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v instanceof PetControl)
                pet = (PetControl) v;
        return pet;
    }

    /** The home pet starts listening; the microphone is not allowed yet, so the trampoline opens and asks. */
    PermissionRequestActivity listen(PetControl pet) {
        SpeechController.getInstance().startSession(null, pet, SpeechEngine.SpeechType.Recognizer, true);
        host.run(300);
        PermissionRequestActivity ask = (PermissionRequestActivity) host.top();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(25, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        return ask;
    }

    @Test
    public void microphoneAskedWithoutAnActivityAnswersTheSpeechController() {
        // the phone has a speech recognizer (the Google app)
        ComponentName recognizer = new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        host.register("Coco", null).onBackPressed();
        assertTrue(host.runUntil(() -> homePet() != null && homePet().getWidth() > 0, 5000));
        PetControl pet = homePet();

        // the request is interrupted (the system answers with nothing): the trampoline still answers and closes,
        // and the session gives up
        PermissionRequestActivity ask = listen(pet);
        ask.onRequestPermissionsResult(25, new String[0], new int[0]);
        host.run(300);
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        assertNull(SpeechController.getInstance().getRecordingPet());

        // asked again, the person allows it: the session goes on with the pet
        ask = listen(pet);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ask.onRequestPermissionsResult(25, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run(300);
        assertTrue(ask.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertSame(pet, SpeechController.getInstance().getRecordingPet());
    }
}
