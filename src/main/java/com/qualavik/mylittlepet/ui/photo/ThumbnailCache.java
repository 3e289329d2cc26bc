/*
 * Keeps up to 200 PhotoInfo thumbnails in memory in least-recently-used order, with the most
 * recently used item at the end of the list. Thumbnails that are not held are loaded through
 * ThumbnailLoader.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.widget.ImageView;

import java.util.ArrayList;

public class ThumbnailCache {

    static ThumbnailCache instance;

    final int maxSize = 200;

    public static ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    // LRU 적용
    ArrayList<PhotoInfo> cache;

    public ThumbnailCache() {
        cache = new ArrayList<>(maxSize);
    }

    public void addToCache(PhotoInfo item) {
        if (item.thumbnail == null) return;

        if (cache.indexOf(item) != -1) {
            cache.remove(item);
            cache.add(item);
        }
        else {
            if (cache.size() >= maxSize)
                cache.remove(0).thumbnail = null;

            cache.add(item);
        }
    }

    public void clearCache() {
        for (PhotoInfo it : cache) {
            it.thumbnail = null;
        }
        cache.clear();
    }

    public void load(PhotoInfo item, ImageView view) {
        if (cache.indexOf(item) != -1) {
            // Setting the tag first makes any loader still pending for this view discard its
            // result, since its item no longer matches.
            view.setTag(item);
            view.setImageBitmap(item.thumbnail);
            cache.remove(item);
            cache.add(item);    // 사용되었으므로 뒤로 보냅니다.
        }
        else {
            ThumbnailLoader it = new ThumbnailLoader(item, view);
            it.execute();
        }
    }
}
