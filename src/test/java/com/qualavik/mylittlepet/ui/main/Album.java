package com.qualavik.mylittlepet.ui.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's photo album for the room's tests, in the system's place: JPEG files on the shared storage and their rows
 * in MediaStore's images table, served for the "media" authority as the system's media provider serves them. It
 * answers the selections the app sends: none, "_id=?", "date_modified>?" and "date_modified<?", with the order
 * "date_modified DESC".
 */
public class Album extends ContentProvider {
    static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.ORIENTATION};
    final List<Object[]> rows = new ArrayList<>();

    public static Album install() {
        Album album = new Album();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, album);
        return album;
    }

    /** Writes a width x height JPEG of one colour into DCIM/Camera and lists it, newer than those before; returns its _ID. */
    public synchronized long add(String name, int width, int height, int rgb, long takenMillis, double latitude, double longitude)
            throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "jpg", file);
        long id = rows.size() + 1;
        rows.add(new Object[] {id, file.getPath(), file.lastModified() / 1000 + id, takenMillis, latitude, longitude, 0});
        return id;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows)
            if (matches(row, selection, selectionArgs))
                found.add(row);
        found.sort(Comparator.comparingLong((Object[] row) -> (Long) row[2]).reversed());
        for (Object[] row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(columns[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    static boolean matches(Object[] row, String selection, String[] args) {
        if (selection == null || selection.isEmpty())
            return true;
        if (selection.equals(MediaStore.Images.Media._ID + "=?"))
            return row[0].toString().equals(args[0]);
        long modified = (Long) row[2], bound = Long.parseLong(args[0]);
        if (selection.equals(MediaStore.Images.Media.DATE_MODIFIED + ">?"))
            return modified > bound;
        if (selection.equals(MediaStore.Images.Media.DATE_MODIFIED + "<?"))
            return modified < bound;
        throw new IllegalArgumentException("selection " + selection);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
