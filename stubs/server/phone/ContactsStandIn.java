package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric does not have.
 * A test registers it with Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY) and
 * inserts rows into ContactsContract.Data.CONTENT_URI as a contacts app would: display_name, mimetype, data1 (the
 * phone number or the event's start date) and data2 (the phone or event type). It answers the queries the app makes:
 * Data rows (selection and arguments as given), the phones (data/phones) and the phone-number look-up
 * (phone_lookup/NUMBER, by PhoneNumberUtils.compare). Contacts have no photos.
 */
public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("data", null, values);
        db.execSQL("UPDATE data SET contact_id = (SELECT MIN(_id) FROM data d WHERE d.display_name = data.display_name)"
                + " WHERE _id = ?", new Object[] {id});
        return Uri.withAppendedPath(uri, "" + id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && "phone_lookup".equals(path.get(0)))
            return lookup(path.get(1), projection);
        if (path.size() == 1 && "data".equals(path.get(0)))
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        if (path.size() == 2 && "data".equals(path.get(0)) && "phones".equals(path.get(1))) {
            String where = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                    + (selection == null ? "" : " AND (" + selection + ")");
            return db.query("data", projection, where, selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    private Cursor lookup(String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor c = db.query("data", new String[] {"contact_id", "display_name", "data1"}, "mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null, null, null)) {
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, c.getString(2)))
                    continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (ContactsContract.PhoneLookup._ID.equals(projection[i]))
                        row[i] = c.getLong(0);
                    else if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i]))
                        row[i] = c.getString(1);
                    else if (ContactsContract.PhoneLookup.NUMBER.equals(projection[i]))
                        row[i] = c.getString(2);
                }
                result.addRow(row);
            }
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
