/*
 * Puts contact and SMS data behind content providers registered at the Contacts and sms
 * authorities, registers the app and moves its pets to the home screen. It then sends phone-state,
 * SMS and screen broadcasts and checks which pet events the tracker records and which contact the
 * app resolved. The missed-sound alarm is found among the scheduled alarms by its action, so its
 * presence, its trigger time and its removal show the reminder's state. deliverPdu builds by hand
 * the raw message bytes that an SMS_RECEIVED broadcast carries. The second test repeats the
 * ringing broadcast without a number and checks that the first caller is kept.
 */
package com.qualavik.mylittlepet.ui.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import app.util.PrefsStore;

import com.qualavik.mylittlepet.AppHost;
import com.qualavik.mylittlepet.AppTest;
import com.qualavik.mylittlepet.PetEvents;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.facedeco.Contact;
import com.qualavik.mylittlepet.facedeco.ContactCommand;
import com.qualavik.mylittlepet.pet.PetControl;

import phone.ContactsStandIn;
import phone.SmsStandIn;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The pets on the home screen react to the phone: a missed call and an SMS (by the caller's or sender's name when the
 * contacts know the number), today's contact birthday and a message left unread, as the system's broadcasts reach the
 * app's manifest receivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneEventsTest extends AppTest {
    /**
     * MOM is stored in the contacts; STRANGER never is, so it resolves to no name.
     */
    static final String MOM = "01012345678";
    static final String STRANGER = "01099998888";

    @After
    public void stopTracking() {
        ObjControl.setTrackIntent(null);
    }

    @Test
    public void petsReactToCallSmsAndContactBirthday() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsStandIn.class, "sms");
        // Today's date sets Mom's birthday; it is then moved a day ahead for Dad's anniversary,
        // which must not play today.
        Calendar day = Calendar.getInstance();
        addContactRow(host, "Mom", Phone.CONTENT_ITEM_TYPE, MOM, Phone.TYPE_MOBILE);
        // The birthday is written without a year; the anniversary below is written with one.
        addContactRow(host, "Mom", Event.CONTENT_ITEM_TYPE, new SimpleDateFormat("--MM-dd", Locale.US).format(day.getTime()), Event.TYPE_BIRTHDAY);
        day.add(Calendar.DAY_OF_MONTH, 1);
        addContactRow(host, "Dad", Event.CONTENT_ITEM_TYPE, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), Event.TYPE_ANNIVERSARY);
        host.register("Coco", null);
        // Sets the absent-notification config to 1 before the pets go out to the home screen.
        PrefsStore.setConfigString(host.app, "setting.noti.absent_noti", "1");
        List<String> events = PetEvents.track().events;
        HomePets.goHome(host);

        // a missed call from Mom: the pet knows her name and a reminder sound is set
        call(host, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, MOM);
        // Ringing and then idle, with no answer in between, makes up the missed-call sequence.
        call(host, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(events.toString(), host.runUntil(() -> events.contains("friendMissedCall"), 10000));
        assertEquals("Mom", ContactCommand.getLastCallContact().displayName);
        // The missed call also schedules the reminder-sound alarm.
        assertNotNull(missedSoundAlarm(host));

        // an SMS from a number the contacts don't know: a Contact without a name
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // A single PDU under the pdus extra, in the array form that the SMS broadcast carries.
        sms.putExtra("pdus", new Object[] {deliverPdu(STRANGER)});
        host.app.sendBroadcast(sms);
        assertTrue(events.toString(), host.runUntil(() -> events.contains("sms"), 10000));
        // With no matching contact, only the plain sms event plays, never friendSms.
        assertFalse(events.contains("friendSms"));
        Contact sender = ContactCommand.getLastSMSContact();
        assertEquals(STRANGER, sender.phoneNumber);
        assertNull(sender.displayName);

        // the message is still unread five minutes later, with the screen off: the reminder sound comes in a second;
        // then at each unlock one pending event plays, the birthday first
        ContentValues unread = new ContentValues();
        // An unread inbox row for the stranger keeps the message counted as unread.
        unread.put("address", STRANGER);
        unread.put("read", 0);
        host.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), unread);
        screen(host, false);
        // Advances the main looper by five minutes so that delayed work runs while the screen is
        // off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The reminder alarm is moved to fire within a minute of now.
        assertTrue(host.runUntil(() -> missedSoundAlarm(host).triggerAtTime < System.currentTimeMillis() + 60000, 5000));
        screen(host, true);
        assertTrue(events.toString(), host.runUntil(() -> events.contains("birthday"), 5000));
        // The birthday names Mom as the current contact, and the reminder alarm is cancelled at
        // that unlock.
        assertEquals("Mom", PetControl.currentContactName);
        assertNull(missedSoundAlarm(host));
        // Off and then on again is a second unlock, which plays the next pending event, the missed
        // SMS.
        screen(host, false);
        screen(host, true);
        assertTrue(events.toString(), host.runUntil(() -> events.contains("missedSms"), 5000));
        // Dad's anniversary falls tomorrow, so it never plays during the test.
        assertFalse(events.contains("anniversary"));
    }

    static void addContactRow(AppHost host, String name, String mimeType, String data1, int data2) {
        // Each call inserts one Data row: DATA1 holds the number or the date, and DATA2 its type.
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.DISPLAY_NAME, name);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        row.put(ContactsContract.Data.DATA1, data1);
        row.put(ContactsContract.Data.DATA2, data2);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    static void call(AppHost host, int state, String extraState, String number) {
        // The call state is set before the broadcast so that a receiver querying TelephonyManager
        // sees the same state.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, extraState);
        // A null number leaves the extra out, as in the second ringing broadcast of the next test.
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        host.app.sendBroadcast(intent);
        host.run(300);
    }

    static void screen(AppHost host, boolean on) {
        // The interactive flag is set to match the broadcast, so code that asks PowerManager
        // agrees with it.
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        host.app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        host.run(300);
    }

    /**
     * Returns the first scheduled alarm whose action is pet.action.missed.sound, or null when none
     * is set.
     */
    static ShadowAlarmManager.ScheduledAlarm missedSoundAlarm(AppHost host) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if ("pet.action.missed.sound".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    /** A GSM SMS-DELIVER PDU from a national number, with an empty text. */
    static byte[] deliverPdu(String number) {
        StringBuilder hex = new StringBuilder("0004");
        // The length field is the digit count written as two hex digits, so an 11-digit number
        // gives 0B.
        hex.append(String.format("%02X81", number.length()));
        // An odd-length number is padded with F so that its digits split evenly into pairs.
        String digits = number.length() % 2 == 1 ? number + "F" : number;
        // Each pair is written swapped: 01012345678 becomes 01012345678F, then 1010325476F8.
        for (int i = 0; i < digits.length(); i += 2)
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        // With an 11-digit number the hex totals 40 characters, so the array below holds 20 bytes.
        hex.append("0000").append("52010112000000").append("00");
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++)
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return pdu;
    }

    /** Newer systems send the ringing broadcast twice, once without the number: the missed call is still Mom's. */
    @Test
    public void aSecondRingingBroadcastWithoutTheNumberKeepsTheCaller() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        addContactRow(host, "Mom", Phone.CONTENT_ITEM_TYPE, MOM, Phone.TYPE_MOBILE);
        host.register("Coco", null);
        PrefsStore.setConfigString(host.app, "setting.noti.absent_noti", "1");
        List<String> events = PetEvents.track().events;
        HomePets.goHome(host);

        call(host, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, MOM);
        // The repeat sets the telephony call state with a null number and sends no number extra.
        call(host, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, null);
        call(host, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(events.toString(), host.runUntil(() -> events.contains("friendMissedCall"), 10000));
        // The contact resolved from the first ringing broadcast survives the numberless one.
        assertEquals("Mom", ContactCommand.getLastCallContact().displayName);
    }
}
