/*
 * Loads one photo's thumbnail in the background for an ImageView that may be reused for another
 * photo in the meantime. The constructor tags the view with the item. handleCommand loads and
 * rotates the bitmap only if the tag still matches. Fire shows the bitmap, fades the view in and
 * adds the item to ThumbnailCache only if the tag still matches at that point.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.widget.ImageView;

import app.util.BitmapUtils;
import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.settings.ViewUtils;

import java.util.concurrent.Semaphore;

public class ThumbnailLoader extends BackgroundCommand {
    /**
     * A fair semaphore shared by every loader lets at most four thumbnail loads run at once.
     */
    final static Semaphore loadSemaphore = new Semaphore(4, true);

    PhotoInfo photoItem;
    ImageView imageView;
    Bitmap thumbnail;

    public ThumbnailLoader(PhotoInfo item, ImageView imageView) {
        super();
        this.photoItem = item;
        this.imageView = imageView;

        imageView.setTag(item);
    }

    @Override
    public void Fire() {
        if (isTagMatching()) {
            photoItem.thumbnail = thumbnail;
            imageView.setImageBitmap(thumbnail);
            ViewUtils.fadeInView(imageView, 100L);
            if (thumbnail != null)
                ThumbnailCache.getInstance().addToCache(photoItem);
        }
        super.Fire();
    }

    boolean isTagMatching() {
        return photoItem == imageView.getTag();
    }

    @Override
    public void handleCommand() {
        try {
            loadSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        if (!isTagMatching()) {
            // The view already shows another photo, so the permit is returned and nothing is
            // loaded.
            loadSemaphore.release();
            return;
        }
        thumbnail = BitmapUtils.loadThumbnail(false, photoItem.origId,
                AppEnvironment.getInstance().getContext().getContentResolver(), true);
        if (thumbnail != null) {
            // Media-store orientation in degrees is mapped to the matching EXIF constant; any
            // value other than 90, 180 or 270 maps to normal.
            if (photoItem.orientation != 0) {
                int exOrientation = ExifInterface.ORIENTATION_NORMAL;
                switch (photoItem.orientation) {
                    case 90: exOrientation = ExifInterface.ORIENTATION_ROTATE_90; break;
                    case 180: exOrientation = ExifInterface.ORIENTATION_ROTATE_180; break;
                    case 270: exOrientation = ExifInterface.ORIENTATION_ROTATE_270; break;
                }
                thumbnail = BitmapUtils.rotateBitmap(thumbnail, exOrientation);
            }
        }
        loadSemaphore.release();
    }
}
