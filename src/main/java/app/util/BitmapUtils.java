/*
 * Builds, decodes, resizes, crops, rotates and saves Android Bitmap objects, taking them from
 * views, zip entries, byte buffers, files, content URIs, URLs, assets and resources, and places
 * decoded images into ImageView, ImageButton and View backgrounds. All helpers are static and
 * share no state. The content-URI paths first read only the image bounds, pick a power-of-two
 * inSampleSize and decode. They then pass the result through getExifOrientation and rotateBitmap,
 * and getExifOrientation resolves content URIs to file paths through getRealPathFromURI and its
 * two MediaStore query helpers. Most methods catch Throwable, print it and return null or false
 * instead of throwing, and a few retry once after System.gc() on OutOfMemoryError.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BitmapUtils {

    // Converts the view to bitmap.
    public static Bitmap createBitmapFromView(View layout_view) {
        // The size is the view's current laid-out width and height; before layout these are zero,
        // and Bitmap.createBitmap throws IllegalArgumentException for a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(layout_view.getWidth(), layout_view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout_view.draw(canvas);

        return bitmap;
    }

    /**
     * Returns null when no entry has that name; an IOException from opening the entry reaches the
     * caller.
     */
    public static Bitmap createBitmapFromZipFile(ZipFile zf, String entryName) throws IOException {
        ZipEntry ze = zf.getEntry(entryName);
        if (ze != null) {
           return createBitmapFromZipFile(zf, ze);
        }
        return null;
    }

    /**
     * A null result means either a null entry or bytes that BitmapFactory could not decode, since
     * decodeStream returns null for undecodable data.
     */
    public static Bitmap createBitmapFromZipFile(ZipFile zf, ZipEntry ze) throws IOException {
        if (ze == null) {
            return null;
        }

        Bitmap bitmap = null;
        InputStream is = zf.getInputStream(ze);

        // Use BitmapFactory to get pixels from the
        // InputStream
        bitmap = BitmapFactory.decodeStream(is);

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Reads only the image header, so no pixel memory is allocated; resultSize is written only
     * when decoding the header raises nothing. If the header can't be parsed, BitmapFactory leaves
     * -1 in outWidth and outHeight, and those values are copied as they are.
     */
    public static boolean createBitmapSizeFromZipFile(ZipFile zf, String entryName, Point resultSize) {
        boolean result = false;
        ZipEntry ze = zf.getEntry(entryName);
        if (ze != null) {
            InputStream is = null;
            try {
                is = zf.getInputStream(ze);

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(is, null, o);

                resultSize.set(o.outWidth, o.outHeight);
                result = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static Bitmap createImageFromBuffer(byte[] buffer, int thumbnailSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inSampleSize subsamples while decoding: 4 gives a quarter of the width and height, one
        // sixteenth of the pixels, and values of 1 or less decode at full size.
        o.inSampleSize = thumbnailSize;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, o);
        } catch (OutOfMemoryError error) {
            try {
                System.gc();
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, o);
            } catch (Throwable e) {
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bitmap;
    }

    // Creates Bitmap from file.
    public static Bitmap createImageFromFile(String thumbnailFile) {
        // A sample size of 1 decodes at full resolution.
        return createImageFromFile(thumbnailFile, 1);
    }

    // Creates Bitmap from file.
    public static Bitmap createImageFromFile(String filepath, int thumbnailSize) {
        Bitmap bitmap = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = thumbnailSize;
        FileInputStream fis = null;
        try {
            File f = new File(filepath);
            fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis, null, o);
        } catch (OutOfMemoryError error) {
            try {
                System.gc();
                fis.close();
                fis = new FileInputStream(filepath);
                bitmap = BitmapFactory.decodeStream(fis, null, o);
            } catch (Throwable e) {
            }
        } catch (IOException e) {
        }

        // Runs on every path, including after the retry reopened the stream, and any close error
        // is ignored.
        if (fis != null) {
            try {
                fis.close();
            } catch (Throwable t) {
            }
        }

        return bitmap;
    }


    /**
     * Produces a size by size square, centre-cropped and turned upright by EXIF. The URI is opened
     * twice because the bounds-only decode consumes the first stream.
     */
    public static Bitmap createThumbnail(Context context, Uri uri, int size) {
        InputStream input = null;
        ContentResolver cr = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            cr = context.getContentResolver();
            input = cr.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            int originalWidth = onlyBoundsOptions.outWidth;
            int originalHeight = onlyBoundsOptions.outHeight;
            int scale = 1;
            // Halves while both sides still exceed size. For 4000x3000 with size 200 this gives
            // 2000x1500, 1000x750, 500x375, then 250x187 with scale 16, and it stops because 187
            // is not above 200.
            while (originalWidth > size && originalHeight > size) {
                originalWidth /= 2;
                originalHeight /= 2;
                scale *= 2;
            }

            // Backs off one step while either side would fall below size, so the decode is
            // downscaled later, not upscaled. In the example, 250x187 doubles to 500x374 with
            // scale 8, and the loop stops.
            while (scale > 1 && (originalWidth < size || originalHeight < size)) {
                originalWidth *= 2;
                originalHeight *= 2;
                scale /= 2;
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            input = cr.openInputStream(uri);
            Bitmap loadedBitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            // The branch uses the tracked estimates, not the decoded bitmap. For 500x374 the wider
            // case scales to 200*500/374 = 267 by 200, then crops x from (267-200)/2 = 33 to 233.
            if (originalWidth == originalHeight) {
                bitmap = Bitmap.createScaledBitmap(loadedBitmap, size, size, false);
            } else if (originalWidth > originalHeight) {
                loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, size * originalWidth / originalHeight, size, false);
                bitmap = cropBitmap(loadedBitmap, new Rect((loadedBitmap.getWidth() - size) / 2, 0,
                        (loadedBitmap.getWidth() - size) / 2 + size, size));
            } else {
                loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, size, size * originalHeight / originalWidth, false);
                bitmap = cropBitmap(loadedBitmap, new Rect(0, (loadedBitmap.getHeight() - size) / 2,
                        size, (loadedBitmap.getHeight() - size) / 2 + size));
            }

            // Rotation comes after the crop; the square keeps its size whichever rotation EXIF
            // asks for.
            bitmap = rotateBitmap(bitmap, getExifOrientation(context, uri));

        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Closes the second stream; the first was closed right after the bounds pass.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // Creates thumbnail from the bitmap.
    public static Bitmap createThumbnail(Bitmap bitmap, int size) {
        // Scales so that the shorter side equals size, then cuts the centre square. A 300x200
        // source with size 100 becomes 150x100, cropped at x 25 to 125, and a square source takes
        // the else branch unchanged in shape. A zero dimension throws inside the try, so null is
        // returned.
        Bitmap centerCrop = null;

        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            if (w > h) {
                Bitmap newImage = Bitmap.createScaledBitmap(bitmap, size * w / h, size, false);

                centerCrop = cropBitmap(newImage, new Rect((newImage.getWidth() - size) / 2, 0,
                        (newImage.getWidth() - size) / 2 + size, size));

            } else {
                Bitmap newImage = Bitmap.createScaledBitmap(bitmap, size, size * h / w, false);

                centerCrop = cropBitmap(newImage, new Rect(0, (newImage.getHeight() - size) / 2,
                        size, (newImage.getHeight() - size) / 2 + size));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return centerCrop;
    }

    public static Bitmap createThumbnail(Bitmap bitmap, int width, int height) {
        Bitmap centerCrop = null;

        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Compares aspect ratios by cross-multiplying integers instead of dividing. For
            // 400x300 into 100x100, 40000 > 30000, so the height is fitted first: w = 400*100/300
            // = 133, and the crop runs from x (133-100)/2 = 16 to 116.
            if (w * height > h * width) {
                w = w * height / h;
                h = height;
                Bitmap newImage = Bitmap.createScaledBitmap(bitmap, w, h, false);

                centerCrop = cropBitmap(newImage, new Rect((newImage.getWidth() - width) / 2, 0,
                        (newImage.getWidth() - width) / 2 + width, height));

            } else {
                // The source is relatively taller or equal, so the width is fitted and the crop is
                // centred vertically.
                h = h * width / w;
                w = width;

                Bitmap newImage = Bitmap.createScaledBitmap(bitmap, w, h, false);

                centerCrop = cropBitmap(newImage, new Rect(0, (newImage.getHeight() - height) / 2,
                        width, (newImage.getHeight() - height) / 2 + height));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return centerCrop;
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Bitmap.createBitmap throws IllegalArgumentException when the rectangle reaches outside
        // the source, so callers must pass a rectangle within its bounds.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Unlike the URI thumbnail, there is no back-off step, so halving stops as soon as either side
     * reaches originalMaxSize or below. For 4000x3000 with 1024, the result is about 1000x750 with
     * scale 4. For 5000x800, no subsampling happens because 800 is already within the limit.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri, int originalMaxSize) {
        InputStream input = null;
        ContentResolver cr = null;
        Bitmap bitmap = null;
        try {
            cr = context.getContentResolver();
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;

            input = cr.openInputStream(uri);
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            int originalWidth = onlyBoundsOptions.outWidth;
            int originalHeight = onlyBoundsOptions.outHeight;

            int scale = 1;
            while (originalWidth > originalMaxSize && originalHeight > originalMaxSize) {
                originalWidth /= 2;
                originalHeight /= 2;

                scale *= 2;
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;

            input = cr.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

            // EXIF rotation is applied after decoding; an unreadable orientation leaves the bitmap
            // as decoded.
            bitmap = rotateBitmap(bitmap, getExifOrientation(context, uri));

        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static Bitmap downloadImageFromUrl(String httpUrl, String saveFile, boolean downloadAsNeeded) {
        Bitmap bitmap = null;

        // Works cache-first: with downloadAsNeeded and an existing file, the disk copy is decoded,
        // and the network is used only if that yields null.
        if (downloadAsNeeded && FileUtils.fileExists(saveFile)) {
            bitmap = BitmapUtils.createImageFromFile(saveFile);
        }

        if (bitmap == null) {
            // Try to download image from url.
            try {
                URL url = new URL(httpUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                // The read timeout is set equal to the connect timeout, 10000 ms each.
                connection.setReadTimeout(connection.getConnectTimeout());
                // Disables the connection's cache so each download fetches from the server.
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();

                // Only status 200 writes the file; for other codes nothing is written, and the
                // later decode reads whatever already sits at saveFile, or yields null.
                if (responseCode == 200) {
                    File file = new File(saveFile);
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        fos = new FileOutputStream(file);

                        is = connection.getInputStream();

                        byte data[] = new byte[1024];
                        int readCount = 0;

                        // Copies in 1024-byte chunks until read returns -1, which ends the loop.
                        while ((readCount = is.read(data)) > 0) {
                            fos.write(data, 0, readCount);
                        }
                    } finally {
                        FileUtils.safeCloseInputStream(is);
                        connection.disconnect();
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }

            } catch (Throwable t) {
                // Any network or write failure returns null without attempting to decode the file.
                return null;
            }

            // The image reaches the caller only through the saved file, decoded at full size.
            bitmap = BitmapUtils.createImageFromFile(saveFile);
        }

        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable(Context context, int resId) {
        Resources resources = context.getResources();
        Drawable drawable = null;
        try {
            drawable = resources.getDrawable(resId, null);
        } catch (Throwable t) {
            // Falls back to the older API when the themed variant is unavailable.
            drawable = resources.getDrawable(resId);
        }

        return drawable;
    }

    /**
     * Returns ORIENTATION_NORMAL whenever the path can't be resolved, the file can't be read or
     * the tag is absent, and rotateBitmap returns its input unchanged for that value.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {

          String filePath = uri.toString();

          // content: URIs are mapped to a filesystem path through MediaStore, and file: URIs use
          // their path part. Any other string is handed to ExifInterface as it is.
          if (filePath.startsWith("content:")) {
              filePath = BitmapUtils.getRealPathFromURI(context, uri);
          } else if (filePath.startsWith("file:")) {
              filePath = uri.getPath();
          }

          ExifInterface exifInterface = new ExifInterface(filePath);

          orientation = exifInterface.getAttributeInt(
                  ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return orientation;
    }

    /**
     * Goes through java.net.URL, so a scheme it does not know, such as content:, raises
     * MalformedURLException, an IOException, and null is returned. Other runtime exceptions are
     * not caught here.
     */
    public static Point getImageSize(Uri uri) {
        Point size = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(uri.toString());
            URLConnection connection = url.openConnection();
            connection.connect();
            inputStream = connection.getInputStream();

            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, onlyBoundsOptions);

            // If the stream is not a decodable image, BitmapFactory leaves -1 in both out fields,
            // and the Point carries them.
            size = new Point(onlyBoundsOptions.outWidth, onlyBoundsOptions.outHeight);

        } catch (IOException e) {
        }
        FileUtils.safeCloseInputStream(inputStream);

        return size;
    }

    /**
     * Reads the DATA column of the URI's own row and returns null when the query yields no rows.
     */
    public static String getPathForPreV19(ContentResolver contentResolver, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathForV19AndUp(ContentResolver contentResolver, Uri contentUri) {
        // A document id has the form type:number, such as image:42; the part after the first
        // colon, 42, is used as the MediaStore _ID.
        String wholeID = DocumentsContract.getDocumentId(contentUri);
        String id = wholeID.split(":")[1];
        String[] column = { MediaStore.Images.Media.DATA };
        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        // The lookup always targets the external images table, whatever the document's type.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                column, sel, new String[]{ id }, null);

        // Returns an empty string, not null, when no row matches.
        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        ContentResolver contentResolver = context.getContentResolver();

        // Document URIs exist only from KitKat onward; other content URIs, such as direct
        // MediaStore ones, are queried as they are at any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
            return getPathForV19AndUp(contentResolver, contentUri);
        } else {
            return getPathForPreV19(contentResolver, contentUri);
        }
    }

    // Create a bitmap with rounded corners from the source bitmap.
    public static Bitmap getRoundedRectBitmap(Bitmap src, int radius) {
        // Create a bitmap object with size of original bitmap.
        Bitmap roundedRectBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        // Canvas object to draw with.
        Canvas canvas = new Canvas(roundedRectBitmap);

        // Rectangle object.
        Paint paint = new Paint();
        // The source and destination rectangles are the same full bounds, so the copy is 1:1 with
        // no scaling.
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());

        RectF rectf = new RectF(rect);
        // The same radius, in pixels, is used for both the x and y corner curves.
        float corner_radius = radius;

        // Round rectangular corners.
        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent so the corners outside the shape stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        // The colour only serves as a mask; its RGB never shows, because SRC_IN keeps the source's
        // colours wherever the mask was drawn.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectf, corner_radius, corner_radius, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle already has alpha, scaled by
        // it, so the antialiased edges fade smoothly.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(src, rect, rect, paint);

        return roundedRectBitmap;
    }

    // Loads Bitmap from a drawable resource looked up by name.
    public static Bitmap loadBitmapFromResource(Context ctx, String resource) {
        Resources res = ctx.getResources();
        // Looks the name up among drawables in the app's own package, and getIdentifier returns 0
        // when nothing matches.
        int resource_id = res.getIdentifier(resource, "drawable", ctx.getPackageName());
        if (resource_id == 0) {
            return null;
        }
        // decodeResource returns null when the drawable is not a decodable image, such as an XML
        // drawable.
        return BitmapFactory.decodeResource(res, resource_id);
    }

    public static Bitmap loadFromUrl(String fileUrl) {
        Bitmap bmp = null;

        URL url = null;
        try {
            // A malformed URL returns null at once, without opening a connection.
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return bmp;
        }

        InputStream is = null;
        try {
            // No timeouts are set here, unlike downloadImageFromUrl, so the connection's own
            // defaults apply.
            URLConnection connection = url.openConnection();

            is = connection.getInputStream();

            bmp = BitmapFactory.decodeStream(is);

        } catch (Throwable t) {
            t.printStackTrace();
        }
        FileUtils.safeCloseInputStream(is);
        return bmp;
    }

    // load thumbnail
    public static Bitmap loadThumbnail(boolean local,
                                       long id,
                                       ContentResolver cr,
                                       boolean crop) {
        Bitmap bitmap = null;

        try {
            // crop selects the kind: true keeps MINI_KIND, the larger thumbnail, and false
            // switches to MICRO_KIND, the small square one.
            int type = MediaStore.Images.Thumbnails.MINI_KIND;
            if (local) {
                if (!crop) {
                    type = MediaStore.Images.Thumbnails.MICRO_KIND;
                }

                // local reads from the video thumbnail table, so id must be a video id; otherwise
                // id is treated as an image id.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, type, null);
            } else {
                if (!crop) {
                    type = MediaStore.Images.Thumbnails.MICRO_KIND;
                }

                bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, type, null);
            }
        } catch (OutOfMemoryError error) {
            try {
                System.gc();
                int type = MediaStore.Images.Thumbnails.MINI_KIND;

                if (local) {
                    if (!crop) {
                        type = MediaStore.Images.Thumbnails.MICRO_KIND;
                    }
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, type, null);
                } else {
                    if (!crop) {
                        type = MediaStore.Images.Thumbnails.MICRO_KIND;
                    }
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, type, null);
                }
            } catch (Throwable t) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    // Rotate bitmap
    public static Bitmap rotateBitmap(Bitmap src, int orientation) {
        Bitmap bitmap = src;

        // The common upright case returns the same object without allocating a matrix or a copy.
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap;
        }
        try {
            Matrix m = new Matrix();

            // Maps each EXIF orientation to a matrix: ROTATE_90 turns 90 degrees clockwise in
            // screen coordinates, and the compound cases rotate first and then mirror
            // horizontally. For example, TRANSPOSE rotates 90 degrees and then flips.
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                m.setRotate(180.0f);
                m.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                m.setRotate(90.0f);
                m.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                m.setRotate(-90.0f);
                m.postScale(-1.0f, 1.0f);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90.0f);
                break;
            // UNDEFINED and any unknown value return the input unchanged.
            default:
                return bitmap;
            }

            try {
                // createBitmap maps the bounds through the matrix and offsets them, so negative
                // scales and rotations land inside the new bitmap; true enables filtering.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                // On OutOfMemoryError the unrotated source is returned rather than null.
                return bitmap;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap rotateImage(Bitmap source, int angle, boolean isFlip) {
        Matrix m = new Matrix();
        // Any angle is accepted; an angle that is not a multiple of 90 gives a bitmap sized to the
        // rotated bounds.
        m.postRotate(angle);

        if (isFlip) {
            // The mirror is applied after the rotation, flipping the rotated image left to right.
            m.postScale(-1f, 1f);
        }

        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m,
                    true);
        } catch (OutOfMemoryError error) {
            try {
                System.gc();

                bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                        m, true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return bitmap;
    }

    // Saves bitmap as jpg file.
    public static boolean saveBitmapToJpg(Bitmap bitmap, String jpg_filename, int quality) {
        // Create directory for the file.
        String dir = jpg_filename.substring(0, jpg_filename.lastIndexOf('/'));
        // The path must contain '/', since lastIndexOf returns -1 otherwise and substring(0, -1)
        // throws.
        FileUtils.makeDirectory(dir);

        File file = new File(jpg_filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // quality runs from 0 to 100 and compress rejects values outside that range; a false
        // return or a failed close gives false.
        boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    // Saves bitmap as png file.
    public static boolean saveBitmapToPng(Bitmap bitmap, String png_filename) {
        // Create directory for the file.
        String dir = png_filename.substring(0, png_filename.lastIndexOf('/'));
        FileUtils.makeDirectory(dir);

        File file = new File(png_filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // PNG is lossless, so the quality value of 100 is ignored by compress.
        boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    // Sets image for the button from file.
    public static boolean setImageButtonImageFromFile(Activity activity, String filename,
            ImageButton imageButton, String category_folder) {
        // A non-empty folder is prefixed with '/'; null or empty uses filename as given.
        if (category_folder != null && category_folder.length() > 0) {
            filename = category_folder + "/" + filename;
        }

        boolean result = false;

        try {
            File f = new File(filename);
            FileInputStream fis = new FileInputStream(f);
            try {
                // A file that opens but is not an image still returns true, and the button
                // receives a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                imageButton.setImageBitmap(bitmap);
            } finally {
                fis.close();
            }
            // True means the file was opened, decoded and closed with nothing thrown.
            result = true;
        } catch (Throwable t) {
            t.printStackTrace();

        }
        return result;
    }

    // Sets bitmap in ImageView from assets.
    public static boolean setImageViewBitmapFromAssets(Activity activity, String assetFile,
            ImageView imageView) {
        boolean result = false;

        try {
            AssetManager assetManager = activity.getAssets();
            // The path is relative to the app's assets root, and a missing asset throws
            // IOException, which gives false.
            InputStream is = assetManager.open(assetFile);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                // The stream is closed in finally whether or not decoding or setting the image
                // throws.
                imageView.setImageBitmap(bitmap);
            } finally {
                is.close();
            }

            result = true;
        } catch (Throwable t) {
            t.printStackTrace();

        }

        return result;
    }

    // Sets bitmap in ImageView from file.
    public static boolean setImageViewBitmapFromFile(String filename, ImageView imageView,
            String category_folder) {
        // Same prefixing rule as the button variant: a non-empty folder is joined with '/'.
        if (category_folder != null && category_folder.length() > 0) {
            filename = category_folder + "/" + filename;
        }

        boolean result = false;

        try {
            File f = new File(filename);
            FileInputStream fis = new FileInputStream(f);
            try {
                // An undecodable file still gives true, with a null bitmap set on the view.
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                imageView.setImageBitmap(bitmap);
            } finally {
                fis.close();
            }
            result = true;
        } catch (Throwable t) {
            t.printStackTrace();

        }

        return result;
    }

    public static boolean setViewBackgroundFromAssets(Activity activity, String assetFile,
            View view) {
        boolean result = false;
        try {
            AssetManager assetManager = activity.getAssets();
            InputStream is = assetManager.open(assetFile);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is);

                // Passing the resources sets the drawable's density from the display, so the
                // bitmap is scaled for the screen.
                BitmapDrawable background = new BitmapDrawable(activity.getResources(), bitmap);
                view.setBackgroundDrawable(background);
            } finally {
                is.close();
            }

            result = true;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    public static boolean setViewBackgroundFromFile(Activity activity, String filename, View view,
            String category_folder) {
        // A non-empty folder is joined with '/'; otherwise the filename is used as given.
        if (category_folder != null && category_folder.length() > 0) {
            filename = category_folder + "/" + filename;
        }

        boolean result = false;
        try {
            File f = new File(filename);

            FileInputStream fis = new FileInputStream(f);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(fis);

                BitmapDrawable background = new BitmapDrawable(activity.getResources(), bitmap);
                // The background is replaced even when decoding gave null, and true is still
                // returned.
                view.setBackgroundDrawable(background);
            } finally {
                fis.close();
            }
            result = true;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }
}
