/*
 * Looks up one external image by its media-store _ID on a background command and builds a
 * BGPhotoItem from its path, dates and location. getResult returns that item, or null when no row
 * matches or before the command has run.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;

public class SinglePhotoQuery extends BackgroundCommand {
    String photoId;
    BGPhotoItem photoItem;

    public SinglePhotoQuery(String photoId) {
        super();
        this.photoId = photoId;
    }

    public BGPhotoItem getResult() {
        return photoItem;
    }

    @Override
    public void handleCommand() {
        ContentResolver cr = AppEnvironment.getInstance().getContext().getContentResolver();
        final String[] cols = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };
        // The id is bound as a selection argument rather than joined into the query text.
        final String where = MediaStore.Images.Media._ID + "=?";
        final String[] args = new String[] { photoId + "" };

        Cursor c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where,
                args, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (c.moveToNext()) {
            photoItem = new BGPhotoItem();
            // Columns are read by position in the order of cols; only the first row is used.
            photoItem.orgId = c.getLong(0);
            photoItem.imagePath = c.getString(1);
            photoItem.modifiedDate = c.getLong(2);
            photoItem.takenDate = c.getLong(3);
            photoItem.latitude = c.getDouble(4);
            photoItem.longitude = c.getDouble(5);
        }
        c.close();
    }
}
