/*
 * Keeps the app's newest-first list of background photos and picks photos to show from it. It
 * persists that list and a list of recently shown photos as Bundle files in the app's files
 * directory. init loads both lists, or starts them empty, and must run before anything that locks
 * or reads photoList. synchronizePhotoDB runs a PhotoScanner over the same photoList with this
 * object as listener; each item found arrives through onNewBGPhotoItem, which inserts it, keeps
 * the face subset current and saves the database. selectRandomPhoto draws from face photos or all
 * photos while avoiding those in the recent list.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Context;
import android.os.Bundle;

import app.util.AppLogger;
import app.util.FileUtils;
import app.command.Command;
import com.qualavik.mylittlepet.core.AppEnvironment;
import com.qualavik.mylittlepet.core.AppUtils;

import java.util.ArrayList;

public class PhotoManager implements PhotoScanner.OnNewPhotoItemListener {
    ArrayList<BGPhotoItem> photoList;
    ArrayList<BGPhotoItem> recentPhotos;

    ArrayList<BGPhotoItem> facePhotos;

    PhotoScanner photoScanner;

    public BGPhotoItem getPhotoBalloonItem(long id) {
        return null;
    }

    /**
     * These static fields are shared with PhotoScanner. The scanner sets newPhotoItem to the
     * newest item it finds and raises isNewPhotoUpdate; checkNewPhoto reports the flag, and
     * getNewPhotoItem clears it while returning the item.
     */
    public static boolean isNewPhotoUpdate = false;
    public boolean checkNewPhoto() { return isNewPhotoUpdate; }

    public static BGPhotoItem newPhotoItem = null;
    public BGPhotoItem getNewPhotoItem() {
        isNewPhotoUpdate = false;
        synchronized (photoList) {
            return newPhotoItem;
        }
    }

    static PhotoManager instance = null;

    public static PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager();
        }
        return instance;
    }
    String getPhotoDbPath(Context context) {
        return context.getFilesDir() + "/PhotoDB.dat";
    }
    /**
     * Builds the face-only subset in one pass over photoList under its lock, keeping the list's
     * newest-first order.
     */
    ArrayList<BGPhotoItem> getFacePhotos() {
        ArrayList<BGPhotoItem> photos = new ArrayList<>();
        synchronized (photoList) {
            for (BGPhotoItem item : photoList) {
                if (item.hasFace()) photos.add(item);
            }
        }
        return photos;
    }
    String getRecentPhotoDbPath(Context context) {
        return context.getFilesDir() + "/RecentPhoto.dat";
    }

    void savePhotoDb(Context context) {
        synchronized (photoList) {
            String filePath = getPhotoDbPath(context);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("bgPhotoItems", photoList);
            FileUtils.saveBundleToFile(bundle, filePath);
            if (AppLogger.canLog)
                AppLogger.writeLog(AppLogger.TAG_PHOTO, "savePhotoDB : " + photoList.size());
        }
    }
    /**
     * Returns false when the file cannot be read or holds no list under bgPhotoItems; init then
     * starts with an empty list.
     */
    boolean loadPhotoDb(Context context) {
        boolean rv = false;
        String filePath = getPhotoDbPath(context);
        Bundle bundle = FileUtils.readBundleFromFile(BGPhotoItem.class.getClassLoader(), filePath);
        if (bundle != null) {
            photoList = bundle.getParcelableArrayList("bgPhotoItems");
            if (AppLogger.canLog && photoList != null)
                AppLogger.writeLog(AppLogger.TAG_PHOTO, "loadPhotoDB : " + photoList.size());
            if (photoList != null) rv = true;
        }
        return rv;
    }

    boolean loadRecentPhotos(Context context) {
        boolean rv = false;
        String filePath = getRecentPhotoDbPath(context);
        Bundle bundle = FileUtils.readBundleFromFile(BGPhotoItem.class.getClassLoader(), filePath);
        if (bundle != null) {
            recentPhotos = bundle.getParcelableArrayList("recentPhotoItems");
            if (AppLogger.canLog && recentPhotos != null)
                AppLogger.writeLog(AppLogger.TAG_PHOTO, "loadRecentPhoto : " + recentPhotos.size());
            if (recentPhotos != null) rv = true;
        }
        return rv;
    }

    void saveRecentPhotos(Context context) {
            String filePath = getRecentPhotoDbPath(context);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("recentPhotoItems", recentPhotos);
            FileUtils.saveBundleToFile(bundle, filePath);
            if (AppLogger.canLog)
                AppLogger.writeLog(AppLogger.TAG_PHOTO, "saveRecentPhoto : " + recentPhotos.size());
    }

    public void init(Context context) {
        if (!loadPhotoDb(context))
            photoList = new ArrayList<>();

        // Recent Photos 를 가져옵니다.
        if (!loadRecentPhotos(context))
            recentPhotos = new ArrayList<>();
    }

    @Override
    public void onNewBGPhotoItem(BGPhotoItem item, boolean isNewest) {
        if (AppLogger.canLog)
            AppLogger.writeLog(AppLogger.TAG_PHOTO, "onNewBGPhotoItem : " + item.toString() + ", photo : " + item.hasFace() + ", isNew : " + isNewest);

        // Newest items go to the front and older ones to the end. This keeps the list in
        // descending date order because PhotoScanner delivers new items oldest first and old items
        // newest first.
        synchronized (photoList) {
            if (isNewest)
                photoList.add(0, item);
            else
                photoList.add(item);
            // facePhotos is updated here only once selectRandomPhoto has built it. Until then it
            // is null and will later be built from photoList, which already holds this item.
            if (facePhotos != null && item.hasFace()) {
                if (isNewest)
                    facePhotos.add(0, item);
                else
                    facePhotos.add(item);
            }
            if (isNewest && (PhotoManager.newPhotoItem == null || item.getModifiedDate() > PhotoManager.newPhotoItem.getModifiedDate())) {
                PhotoManager.newPhotoItem = item;
            }
        }

        // The whole list is rewritten to the file after every single item.
        savePhotoDb(AppEnvironment.getInstance().getContext());
    }

    public BGPhotoItem selectRandomPhoto() {
        BGPhotoItem rv = null;
        if (photoList.size() != 0) {
            if (facePhotos == null) {
                facePhotos = getFacePhotos();
            }
            // Face photos are used only when there are more than three of them; with three or
            // fewer, all photos are candidates.
            ArrayList<BGPhotoItem> candidates = facePhotos.size() > 3 ? facePhotos : photoList;
            final int size = candidates.size();
            // Starting at a random index and walking forward with wrap-around visits each
            // candidate once. With size 5 and base 3, the order is indices 3, 4, 0, 1, 2.
            int base = AppUtils.getRandomInt(size);
            for (int i = 0; i < size; i++) {
                BGPhotoItem item = candidates.get((base + i) % size);
                boolean isRecentPhoto = recentPhotos.indexOf(item) != -1;
                // A photo already in the recent list is skipped unless it is the only candidate. A
                // photo whose file no longer exists is skipped as well.
                if (!(size > 1 && isRecentPhoto)) {
                    if (FileUtils.fileExists(item.getImagePath())) {
                        rv = item;
                        // A single candidate that is already recent is not added to the list
                        // twice.
                        if (!isRecentPhoto) recentPhotos.add(item);
                        saveRecentPhotos(AppEnvironment.getInstance().getContext());
                        break;
                    }
                }
            }
            // 고를 사진이 없으면 최근 목록을 마지막 항목만 남기고 다시 사용합니다.
            if (rv == null) {
                while (recentPhotos.size() > 1) recentPhotos.remove(0);
                rv = recentPhotos.isEmpty() ? null : recentPhotos.get(0);
                saveRecentPhotos(AppEnvironment.getInstance().getContext());
            }

        }
        return rv;
    }

    public void synchronizePhotoDB() {
        if (photoScanner != null) photoScanner.cancel();
        if (AppLogger.canLog)
            AppLogger.writeLog(AppLogger.TAG_PHOTO, "synchronizePhotoDB : start");

        // Any running scan is cancelled before a new one starts on the same photoList. The
        // completion listener saves the database only when the command reports error code 0, then
        // clears the reference.
        photoScanner = new PhotoScanner(photoList, this);
        photoScanner.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (command.getErrorCode() == 0) {
                    savePhotoDb(AppEnvironment.getInstance().getContext());
                }
                photoScanner = null;
                if (AppLogger.canLog)
                    AppLogger.writeLog(AppLogger.TAG_PHOTO, "synchronizePhotoDB : finish");
            }
        });
        photoScanner.execute();
    }
}
