package com.qualavik.mylittlepet.facedeco;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 오늘이 생일 또는 기념일인 연락처 목록을 구한다.
 */
public class EventContactsCommand extends BackgroundCommand {
    public static class EventContact {
        public String name;
        public int eventType;     // ContactsContract.CommonDataKinds.Event.TYPE (3 = 생일)

        @Override
        public String toString() {
            return name + "(" + eventType + ")";
        }
    }

    ArrayList<EventContact> eventContacts;

    public EventContactsCommand() {
        super();
    }

    public ArrayList<EventContact> getEventContacts() {
        return eventContacts;
    }

    @Override
    public void handleCommand() {
        ArrayList<EventContact> result = new ArrayList<EventContact>();
        Calendar today = Calendar.getInstance();
        // START_DATE 는 "yyyy-MM-dd" 또는 "--MM-dd" 형식
        String monthDay = String.format(Locale.US, "-%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));

        ContentResolver cr = AppEnvironment.getInstance().getContext().getContentResolver();
        final String[] cols = new String[] { ContactsContract.Data.DISPLAY_NAME, Event.TYPE, Event.START_DATE };
        final String where = ContactsContract.Data.MIMETYPE + "=? AND (" + Event.TYPE + "=? OR " + Event.TYPE + "=?)";
        final String[] args = new String[] { Event.CONTENT_ITEM_TYPE, "" + Event.TYPE_BIRTHDAY, "" + Event.TYPE_ANNIVERSARY };
        Cursor c = null;
        try {
            c = cr.query(ContactsContract.Data.CONTENT_URI, cols, where, args, null);
            while (c != null && c.moveToNext()) {
                String startDate = c.getString(2);
                if (startDate != null && startDate.trim().endsWith(monthDay)) {
                    EventContact contact = new EventContact();
                    contact.name = c.getString(0);
                    contact.eventType = c.getInt(1);
                    result.add(contact);
                }
            }
        } catch (SecurityException e) {
            resultCode = -1;
        } finally {
            if (c != null)
                c.close();
        }
        eventContacts = result;
    }
}
