/*
 * Lists every image in the device's external media store as PhotoInfo records on a background
 * command. handleCommand fills the items list from one cursor pass in loadItems and then sorts it
 * newest first. getResult hands back that same list, so it should be read once the command has
 * finished.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import app.command.BackgroundCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AllPhotosQuery extends BackgroundCommand {
    ArrayList<PhotoInfo> items = new ArrayList<>();
    ContentResolver resolver;
    public AllPhotosQuery(ContentResolver resolver) {
        super();
        this.resolver = resolver;
    }

    void loadItems() {
        final String[] cols = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.ORIENTATION };
        // An empty selection with null arguments applies no filter, so every external image row is
        // returned.
        final String where = "";
        final String[] args = null;
        Cursor c = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, args,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        while (c.moveToNext()) {
            PhotoInfo item = new PhotoInfo();
            item.origId = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
            item.imagePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            item.date = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            item.orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            items.add(item);
        }

        c.close();
    }
    public ArrayList<PhotoInfo> getResult() {
        return items;
    }

    @Override
    public void handleCommand() {
        loadItems();
        Collections.sort(items, new Comparator<PhotoInfo>() {
            @Override
            public int compare(PhotoInfo o1, PhotoInfo o2) {
                // Orders by date descending using comparisons rather than subtraction, since a
                // difference of two long dates cannot be returned as an int. Example: dates 200
                // and 100 give -1, so 200 sorts first.
                return (o1.date == o2.date) ? 0 : ((o1.date > o2.date) ? -1 : 1);
            }
        });
    }
}
