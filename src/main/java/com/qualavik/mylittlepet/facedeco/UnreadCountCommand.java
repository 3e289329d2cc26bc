package com.qualavik.mylittlepet.facedeco;

import android.database.Cursor;
import android.net.Uri;

import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;

/**
 * 읽지 않은 SMS 개수를 구한다. 실패하면 0.
 */
public class UnreadCountCommand extends BackgroundCommand {
    int unreadCount = 0;

    public UnreadCountCommand() {
        super();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void handleCommand() {
        Cursor c = null;
        try {
            c = AppEnvironment.getInstance().getContext().getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[] { "_id" }, "read=?", new String[] { "0" }, null);
            if (c != null)
                unreadCount = c.getCount();
        } catch (SecurityException e) {
            resultCode = -1;
        } finally {
            if (c != null)
                c.close();
        }
    }
}
