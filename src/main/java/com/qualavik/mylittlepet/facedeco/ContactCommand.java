package com.qualavik.mylittlepet.facedeco;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import app.command.BackgroundCommand;
import app.util.StringUtil;
import com.qualavik.mylittlepet.core.AppEnvironment;

import java.io.IOException;
import java.io.InputStream;

/**
 * 전화번호로 주소록에서 이름과 사진을 찾는다. 결과 Contact 는 항상 null 이 아니다.
 */
public class ContactCommand extends BackgroundCommand {
    static Contact lastCallContact = null;
    static Contact lastSMSContact = null;

    String phoneNumber;
    Contact contact;

    public ContactCommand(String phoneNumber) {
        super();
        this.phoneNumber = phoneNumber;
    }

    public static Contact getLastCallContact() {
        return lastCallContact;
    }

    public static void setLastCallContact(Contact contact) {
        lastCallContact = contact;
    }

    public static Contact getLastSMSContact() {
        return lastSMSContact;
    }

    public static void setLastSMSContact(Contact contact) {
        lastSMSContact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public void handleCommand() {
        Contact result = new Contact();
        result.phoneNumber = phoneNumber;
        if (!StringUtil.isEmpty(phoneNumber)) {
            ContentResolver cr = AppEnvironment.getInstance().getContext().getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            final String[] cols = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
            Cursor c = null;
            try {
                c = cr.query(uri, cols, null, null, null);
                if (c != null && c.moveToFirst()) {
                    result.displayName = c.getString(1);
                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
                    InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
                    if (is != null) {
                        result.photoBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                }
            } catch (SecurityException | IOException e) {
                // 주소록 권한이 없으면 이름 없는 연락처
                resultCode = -1;
            } finally {
                if (c != null)
                    c.close();
            }
        }
        contact = result;
    }
}
