/*
 * Keeps bitmaps in memory by string key, in a hash map and an LRU-ordered list that are changed
 * together under the map's lock. Expiry runs on a timer: addCache starts a 15-second evict pass
 * when the cache goes from empty to one entry, and each pass reschedules itself while entries
 * remain. A hit moves the entry to the list tail and pushes its expiry out by the extended window.
 * Often-hit entries can outlive their expiry by giving up ten hits. The size limit and expiry
 * windows stay zero until init sets them.
 */
package com.qualavik.mylittlepet.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;

import app.util.AppLogger;
import app.util.LinkedNodeList;

public class BitmapCache {
    /**
     * List node for one cached bitmap; expireTime is on the elapsedRealtime clock, and hitCount
     * counts hits on this entry.
     */
    class CacheEntry extends LinkedNodeList.Node
    {
        String key;
        Bitmap bitmap;
        long expireTime;
        int hitCount;
    }

    static BitmapCache instance = null;
    public static BitmapCache getInstance()
    {
        if(instance == null)
            instance = new BitmapCache();
        return instance;
    }

    HashMap<String, CacheEntry> keyMap = new HashMap<String, CacheEntry>();
    LinkedNodeList<CacheEntry> lruList = new LinkedNodeList<CacheEntry>();

    int maxSize;
    long expireMillis;
    long extendedExpireMillis;

    /**
     * Decayed request and hit tallies that feed only the logged hit rate.
     */
    float requestCount = 0;
    float hitCount = 0;

    /**
     * Runs evict on the thread whose Looper the Handler was created on, through the static
     * instance, so getInstance must have run before the first message arrives.
     */
    static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            instance.evict();
        }
    };

    void evict()
    {
        long now = SystemClock.elapsedRealtime();
        boolean bEmpty;
        synchronized (keyMap) {
            // Scans from the least recently used end and stops at the first entry that has not
            // expired, so expired entries behind it wait for a later pass.
            while(!lruList.isEmpty()) {
                CacheEntry entry = lruList.getFirst();
                if(now > entry.expireTime) {
                    // An often-used entry trades ten hits for another extended window; with 23
                    // hits it survives two expiries (23 to 13 to 3) and is dropped at the third.
                    if(entry.hitCount >= 10) {
                        entry.hitCount -= 10;
                        entry.expireTime = now +extendedExpireMillis;

                        // Moving the renewed entry to the tail leaves the head as the next
                        // candidate to check.
                        lruList.remove(entry);
                        lruList.add(entry);

                        if(AppLogger.canLog) { AppLogger.writeLog(AppLogger.TAG_CACHE, "Decrease Hit Count : " + entry.key + "(" +entry.hitCount +"), Size : " + lruList.size()); }
                    }
                    else {
                        lruList.remove(entry);
                        keyMap.remove(entry.key);
                        if (entry.bitmap!=null) {
                            entry.bitmap = null;
                        }

                        if(AppLogger.canLog) { AppLogger.writeLog(AppLogger.TAG_CACHE, "Bitmap Cache Removed : " + entry.key + "(" +entry.hitCount +"), Size : " + lruList.size()); }
                    }
                }
                else {
                    break;
                }
            }
            bEmpty = (lruList.size()==0);
        }

        // Polling every 15 seconds stops once the cache is empty; the next addCache that makes the
        // size 1 starts it again.
        if(!bEmpty) {
            handler.sendMessageDelayed(handler.obtainMessage(), 15 * 1000);
        }
    }
    public void addCache(String key, Bitmap bitmap)
    {
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        entry.bitmap = bitmap;
        entry.expireTime = SystemClock.elapsedRealtime() + expireMillis;

        if(AppLogger.canLog) { AppLogger.writeLog(AppLogger.TAG_CACHE, "Add Bitmap Cache : " +key + ", Size : " + lruList.size()); }

        boolean bCheckEvict = false;
        synchronized (keyMap) {
            keyMap.put(key, entry);

            lruList.add(entry);
            int size = lruList.size();

            // Only the single oldest entry is dropped, which brings the list back to maxSize after
            // one add.
            if(size > maxSize) {
                entry = lruList.getFirst();
                lruList.remove(entry);
                keyMap.remove(entry.key);
                if (entry.bitmap!=null) {
                    entry.bitmap = null;
                }

                if(AppLogger.canLog) { AppLogger.writeLog(AppLogger.TAG_CACHE, "Cache Item Overflow : " + entry.key + ", Size : " + size); }
            }

            // A size of 1 means the cache was empty before this add, when the periodic pass may
            // have stopped, so a new one is scheduled.
            if(size == 1) {
                bCheckEvict = true;
            }
        }
        if(bCheckEvict) {
            handler.sendMessageDelayed(handler.obtainMessage(), 15 * 1000);
        }
    }
    public void clearCache(){
        if(AppLogger.canLog) {
            AppLogger.writeLog(AppLogger.TAG_RES, "Clear All Bitmap Cache");
        }
        synchronized (keyMap) {
            keyMap.clear();
            // Walks the linked nodes to drop each bitmap reference before the list itself is
            // cleared.
            CacheEntry entry = lruList.getFirst();
            while(entry !=null)
            {
                if (entry.bitmap!=null) {
                    entry.bitmap = null;
                }
                entry = (CacheEntry) entry.next;
            }
            lruList.clear();
        }
        System.gc();
    }
    public Bitmap getCache(String key)
    {
        // decay the counters so the hit rate follows recent requests
        requestCount *= 0.98f;
        hitCount *= 0.98f;
        // With one increment per call the tally settles near 50 (r = 0.98 r + 1 gives r = 50), so
        // the logged rate mostly reflects the last few dozen requests.
        requestCount += 1f;
        CacheEntry entry;
        synchronized (keyMap) {
            entry = keyMap.get(key);
            // A hit renews expiry to the extended window and moves the entry to the most recently
            // used end.
            if(entry !=null) {
                entry.expireTime = SystemClock.elapsedRealtime() + extendedExpireMillis;
                entry.hitCount ++;
                lruList.remove(entry);
                lruList.add(entry);
            }
        }

        Bitmap bitmap;
        if (entry == null) {
            bitmap = null;

            if(AppLogger.canLog) { AppLogger.writeLog(AppLogger.TAG_CACHE, "No Bitmap Cache : " + key+", Size : " + lruList.size() + ", HitRate : " + (hitCount * 100f / requestCount)); }
        }
        else {
            hitCount += 1f;
            bitmap = entry.bitmap;

            if(AppLogger.canLog) { AppLogger.writeLog(AppLogger.TAG_CACHE, "Bitmap Cache Hit : " + key + "("+entry.hitCount+") ExpireTime : " + (entry.expireTime - SystemClock.elapsedRealtime())+"ms, Size : " + lruList.size() + ", HitRate : " + (hitCount * 100f / requestCount));}
        }

        return bitmap;
    }

    public void init()
    {
        long totalRam = AppEnvironment.getInstance().getTotalRAM();
        // Devices that report more total RAM than this threshold get a larger cache and longer
        // expiry windows.
        if(totalRam > 2000000L) {
            maxSize = 1200;
            expireMillis = 45 * 1000L;
            extendedExpireMillis = 90 * 1000L;
        }
        else {
            maxSize = 800;
            expireMillis = 30 * 1000L;
            extendedExpireMillis = 60 * 1000L;
        }
    }
}
