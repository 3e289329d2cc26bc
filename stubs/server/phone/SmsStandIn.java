package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the phone's SMS provider (authority sms), which Robolectric does not have. A test registers it with
 * Robolectric.setupContentProvider(SmsStandIn.class, "sms") and inserts into content://sms/inbox what the phone's SMS
 * app stores when a message arrives (address, body, read = 0 or 1); queries of content://sms/inbox take the selection
 * and arguments as given.
 */
public class SmsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, read INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return "inbox".equals(uri.getLastPathSegment()) ? Uri.withAppendedPath(uri, "" + db.insert("inbox", null, values)) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return "inbox".equals(uri.getLastPathSegment()) ? db.query("inbox", projection, selection, selectionArgs, null, null, sortOrder) : null;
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
