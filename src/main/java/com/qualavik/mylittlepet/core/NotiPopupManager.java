/*
 * Holds the notice popups to show, along with the user's choices to block them, and saves them
 * with a serial number to NotiPopupInfo.dat as a Bundle. updateNotiList rebuilds the list from
 * server JSON, carrying block settings over by notice uid. getAvailNotiPopup prunes expired popups
 * and returns the available ones. blockToday and blockForever mark a stored popup and save.
 */
package com.qualavik.mylittlepet.core;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.NotiPopupData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.FileUtils;
import app.util.JsonUtils;

public class NotiPopupManager {

    static NotiPopupManager instance = null;
    public static NotiPopupManager getInstance()
    {
        if(instance ==null)
            instance = new NotiPopupManager();

        return instance;
    }

    NotiPopupManager(){}

    int serial;
    ArrayList<NotiPopupData> popups = new ArrayList<>();
    long lastUpdateDate = 0;

    /**
     * Linear search by notice uid; the argument must not be null, because equals is called on it.
     */
    NotiPopupData findByNoticeUid(String noticeUid)
    {
        for(NotiPopupData data:popups)
        {
            if(noticeUid.equals(data.getNoticeUid()))
                return data;
        }

        return null;
    }
    void save()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("notiPopupData", popups.toArray(new NotiPopupData[0]));
        bundle.putInt("serial", serial);
        FileUtils.saveBundleToFile(bundle, getFilename());
    }
    /**
     * Expired popups are ignored, and nothing is saved here.
     */
    public void addNotoPopupData(NotiPopupData data)
    {
        if(!data.isExpired())
            popups.add(data);
    }
    String getFilename()
    {
        return AppEnvironment.getInstance().getContext().getFilesDir() + "/NotiPopupInfo.dat";
    }
    public void blockForever(NotiPopupData data)
    {
        NotiPopupData findData = findByNoticeUid(data.getNoticeUid());
        // Only a popup already in the list is marked; an unknown uid changes nothing and writes
        // nothing.
        if(findData != null)
        {
            findData.setBlockForever(true);
            save();
        }
    }
    public void blockToday(NotiPopupData data)
    {
        NotiPopupData findData = findByNoticeUid(data.getNoticeUid());
        if(findData != null)
        {
            // Records the moment of blocking as the popup's block-show date.
            findData.setBlockShowDate(System.currentTimeMillis());
            save();
        }
    }
    public NotiPopupData[] getAvailNotiPopup()
    {
        ArrayList<NotiPopupData> delList = new ArrayList<>();
        ArrayList<NotiPopupData> availableList = new ArrayList<>();
        // Expired items are collected and removed after the loop, since removing from the list
        // while iterating it would throw ConcurrentModificationException.
        for(NotiPopupData data: popups)
        {
            if (data.isExpired()) {
                delList.add(data);
                continue;
            }
            if (data.isAvailable())
                availableList.add(data);
        }
        // The file is rewritten only when something was pruned.
        if(delList.size() >0)
        {
            for(NotiPopupData data: delList)
                popups.remove(data);
            save();
        }

        return availableList.toArray(new NotiPopupData[0]);
    }
    /**
     * This value is not stored in the file, so after a restart it reads 0 until updateNotiList
     * runs.
     */
    public long getLastUpdateDate() { return lastUpdateDate; }
    public void init()
    {
        Bundle bundle = FileUtils.readBundleFromFile(NotiPopupData.class.getClassLoader(), getFilename());
        if(bundle!=null)
        {
            popups.clear();
            serial = bundle.getInt("serial");

            Parcelable[] array = bundle.getParcelableArray("notiPopupData");
            if(array!=null){
                for(Parcelable item:array) {
                    NotiPopupData data = (NotiPopupData) item;
                    if(!data.isExpired())
                        addNotoPopupData(data);
                }
            }
        }
    }
    public void logout()
    {
        String filename = getFilename();
        FileUtils.deleteFile(filename);
        FileUtils.deleteFile(filename + "_");
        popups.clear();
        serial = 0;
    }
    public void updateNotiList(JSONArray array, int _serial)
    {
        // A null array is treated as empty, which still replaces and saves the stored list.
        if (array == null) {
            array = new JSONArray();
        }
        ArrayList<NotiPopupData> _popups = new ArrayList<>();

        int cnt = array.length();
        for (int i = 0; i < cnt; i++)
        {
            JSONObject jsonObj = JsonUtils.getJsonObject(array, i);
            NotiPopupData item = new NotiPopupData(jsonObj);
            if(!item.isExpired()) {
                _popups.add(item);
                // The lookup runs against the old list, still held in popups until the swap below,
                // so earlier block choices survive a refresh.
                NotiPopupData defData = findByNoticeUid(item.getNoticeUid());
                if(defData!=null) {
                    item.setBlockShowDate(defData.getBlockShowDate());
                    item.setBlockForever(defData.getBlockForever());
                }
            }
        }
            // One default-constructed popup is appended after the server items without an expiry
            // check, and only its block-show date is copied from a stored match.
            NotiPopupData data = new NotiPopupData();
            _popups.add(data);

            NotiPopupData defData = findByNoticeUid(data.getNoticeUid());
            if(defData!=null) {
                data.setBlockShowDate(defData.getBlockShowDate());
            }
        // The old list is replaced whole; popups missing from the JSON are dropped along with
        // their block settings.
        popups = _popups;
        lastUpdateDate = System.currentTimeMillis();
        serial = _serial;
        save();
    }
}
