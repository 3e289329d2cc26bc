/*
 * Plain stand-in for the device's media provider (MediaStore, authority "media"), not the real one. Robolectric has
 * no media provider, so the gallery's image table lives here: addImage writes a real image file (JPEG or PNG, by the
 * name's extension) on the emulated external storage and adds its row. Queries on
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI answer the selections the app sends ("column>?", "column<?",
 * "column=?" or none), sorted by one column. A thumbnail (MediaStore.Images.Thumbnails.getThumbnail, which on this SDK is
 * ContentResolver.loadThumbnail: openTypedAssetFile on the image's uri with the kind's size in EXTRA_SIZE, then
 * ImageDecoder) is made as the phone's provider makes it: that id's image file scaled down to fit the size (MINI_KIND
 * 512x384), its aspect kept, written as a PNG in the app's cache and opened from there.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*([<>=])\\s*\\?\\s*");
    private final List<Map<String, Object>> images = new ArrayList<>();

    /** Registers the provider for the running test's application, as the system's media provider. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a width x height image of one colour at path (relative to the external storage) and adds its row:
     * modified at dateModified (seconds), taken at dateModified * 1000 ms. Returns the row's id.
     */
    public long addImage(String path, int width, int height, int rgb, long dateModified) throws IOException {
        return addImage(path, width, height, rgb, dateModified, dateModified * 1000, 0.0, 0.0);
    }

    /** The same, with the photo's own time taken (ms) and the place it was taken at. */
    public synchronized long addImage(String path, int width, int height, int rgb, long dateModified, long takenMillis,
            double latitude, double longitude) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        if (!ImageIO.write(image, path.toLowerCase().endsWith(".png") ? "png" : "jpg", file))
            throw new IOException("no image writer for " + path);
        long id = images.size() + 1;
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
        row.put(MediaStore.Images.Media.DATE_TAKEN, takenMillis);
        row.put(MediaStore.Images.Media.LATITUDE, latitude);
        row.put(MediaStore.Images.Media.LONGITUDE, longitude);
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        row.put(MediaStore.Images.Media.WIDTH, width);
        row.put(MediaStore.Images.Media.HEIGHT, height);
        images.add(row);
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        long id = uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
        for (Map<String, Object> row : images)
            if ((id < 0 || id == (Long) row.get(MediaStore.Images.Media._ID)) && matches(row, selection, selectionArgs))
                rows.add(row);
        if (sortOrder != null && !sortOrder.isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<Map<String, Object>> byColumn = Comparator.comparingDouble(r -> ((Number) r.get(order[0])).doubleValue());
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection != null ? projection : images.isEmpty() ? new String[0] : images.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty())
            return true;
        Matcher m = SELECTION.matcher(selection);
        if (!m.matches())
            throw new IllegalArgumentException("selection not supported by the stand-in: " + selection);
        Object value = row.get(m.group(1));
        if (value == null)
            throw new IllegalArgumentException("no such column: " + m.group(1));
        int cmp = Double.compare(((Number) value).doubleValue(), Double.parseDouble(args[0]));
        switch (m.group(2)) {
            case "<":
                return cmp < 0;
            case ">":
                return cmp > 0;
            default:
                return cmp == 0;
        }
    }

    @Override
    public synchronized AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        File file = new File((String) images.get((int) id - 1).get(MediaStore.Images.Media.DATA));
        Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE);
        File thumb = new File(getContext().getCacheDir(), "thumb_" + id + ".png");
        try {
            BufferedImage image = ImageIO.read(file);
            double scale = Math.min(1, Math.min((double) size.x / image.getWidth(), (double) size.y / image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale)), h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    small.setRGB(x, y, image.getRGB(x * image.getWidth() / w, y * image.getHeight() / h));
            ImageIO.write(small, "png", thumb);
        } catch (IOException e) {
            throw (FileNotFoundException) new FileNotFoundException(file.getPath()).initCause(e);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app only reads the gallery");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the gallery");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the gallery");
    }
}
