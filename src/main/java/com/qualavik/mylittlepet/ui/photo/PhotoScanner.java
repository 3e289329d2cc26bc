/*
 * Scans the external media store in the background for images not yet in a given newest-first
 * photo list, runs face detection on each, and passes them one at a time to a listener. It first
 * fetches images modified after the list's first entry and delivers them, oldest first, as newest
 * items. It then fetches images modified before the list's last entry and delivers them as older
 * items. PhotoManager passes its own photoList and adds each delivered item to it, so the list
 * read here grows during the scan. Cancellation is checked between items, and the detector is
 * released before each return that follows its creation.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

import app.util.BitmapUtils;
import app.command.BackgroundCommand;
import com.qualavik.mylittlepet.core.AppEnvironment;

import java.io.File;
import java.util.ArrayList;

public class PhotoScanner extends BackgroundCommand {

    /**
     * isNewest tells the receiver whether the item is newer than all known photos, to go in front,
     * or older, to go at the end.
     */
    public interface OnNewPhotoItemListener {
        void onNewBGPhotoItem(BGPhotoItem item, boolean isNewest);
    }
    ArrayList<BGPhotoItem> photos;
    OnNewPhotoItemListener listener;
    com.google.android.gms.vision.face.FaceDetector faceDetector;
    public PhotoScanner(ArrayList<BGPhotoItem> photos, OnNewPhotoItemListener listener) {
        super();
        this.photos = photos;
        this.listener = listener;
    }

    protected int getCommandType() { return 1; }

    ArrayList<BGPhotoItem> queryPhotos(long fromDate, boolean isAfter) {
        ContentResolver cr = AppEnvironment.getInstance().getContext().getContentResolver();
        final String[] cols = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };
        // Both comparisons are strict, so an image whose modified date equals the boundary is
        // returned by neither query.
        final String lessOrGreater = isAfter ? ">?" : "<?";
        final String where = MediaStore.Images.Media.DATE_MODIFIED + lessOrGreater;
        final String[] args = new String[] { fromDate + "" };
        Cursor c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, where, args,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        ArrayList<BGPhotoItem> newItems = new ArrayList<>();
        while (c.moveToNext()) {
            BGPhotoItem item = new BGPhotoItem();
            // Columns are read by position, matching the order of cols.
            item.orgId = c.getLong(0);
            item.imagePath = c.getString(1);
            item.modifiedDate = c.getLong(2);
            item.takenDate = c.getLong(3);
            item.latitude = c.getDouble(4);
            item.longitude = c.getDouble(5);
            // Lower-casing makes the folder checks below case-insensitive.
            String path = item.imagePath.toLowerCase();

            // screenshot 및 hellopet 폴더 제외
            if (path.contains("/screenshots/")
                    || path.contains("/hellopet/") )
                continue;
            newItems.add(item);
        }

        c.close();
        return newItems;
    }

    /**
     * Does nothing when the detector could not be built. Otherwise it decodes the image file and
     * stores the detected faces together with the decoded bitmap's width and height.
     */
    void detectFaces(BGPhotoItem item) throws Throwable {
        if (faceDetector != null) {
            Bitmap bmp = BitmapUtils.decodeBitmapFromUri(AppEnvironment.getInstance().getContext(),
                    android.net.Uri.fromFile(new File(item.imagePath)), 1024);
            if (bmp != null) {
                // Mobile Vision API : Face Detection
                Frame frame = new Frame.Builder().setBitmap(bmp).build();
                item.setPhotoFaces(faceDetector.detect(frame), bmp.getWidth(), bmp.getHeight());
            }
        }
    }

    private void releaseFaceDetector() {
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
    }

    @Override
    public void handleCommand() {
        // Access to Photos의 권한이 주어졌을 때만 Scan 합니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppEnvironment.getInstance().getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return;
        }

        // A failure to build the detector is ignored, leaving faceDetector null; photos are then
        // still delivered, only without faces.
        try {
            faceDetector = new com.google.android.gms.vision.face.FaceDetector.Builder(AppEnvironment.getInstance().getContext())
                    .setTrackingEnabled(false)
                    .setLandmarkType(com.google.android.gms.vision.face.FaceDetector.ALL_LANDMARKS)
                    .build();
        }
        catch (Throwable e) { }

        ArrayList<BGPhotoItem> newItems;

        // 새로운 item을 먼저 검색
        long initialDate = photos.size() == 0 ? 0 : photos.get(0).modifiedDate;
        newItems = queryPhotos(initialDate, true);
        boolean added = false;
        if (cancelled) { releaseFaceDetector(); return; } // Command가 Cancel 되었다면 return
        if (newItems != null && newItems.size() > 0) {
            // The query sorts newest first, so the first new item becomes the shared newPhotoItem
            // when it is newer than the current one.
            if (PhotoManager.newPhotoItem == null || newItems.get(0).getModifiedDate() > PhotoManager.newPhotoItem.getModifiedDate()) {
                PhotoManager.newPhotoItem = newItems.get(0);
                PhotoManager.isNewPhotoUpdate = true;
            }
        }

        // Walking backwards delivers the oldest new item first. Each item is inserted at the
        // front, so with stored newest 100 and new dates 130, 120, 110, the list ends up as 130,
        // 120, 110, 100.
        for (int i = newItems.size() - 1; i >= 0; i--) {
            BGPhotoItem item = newItems.get(i);

            if (cancelled) { releaseFaceDetector(); return; } // 한 item 등록이 끝날때마다 cancel 여부를 확인합니다.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try { detectFaces(item); } catch (Throwable e) {}

            listener.onNewBGPhotoItem(item, true);
            added = true;
        }

        // 예전 Item도 더 등록
        long fromDate = photos.size() == 0 ? 0 : photos.get(photos.size()-1).modifiedDate;
        ArrayList<BGPhotoItem> olderItems = queryPhotos(fromDate, false);
        if (cancelled) { releaseFaceDetector(); return; }
        for (BGPhotoItem item : olderItems) {
            if (cancelled) { releaseFaceDetector(); return; } // 한 item 등록이 끝날때마다 cancel 여부를 확인합니다.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try { detectFaces(item); } catch (Throwable e) {}

            listener.onNewBGPhotoItem(item, false);
            added = true;
        }

        // The result code is 0 only when at least one item was delivered.
        resultCode = added ? 0 : -1;
        releaseFaceDetector();
    }
}
