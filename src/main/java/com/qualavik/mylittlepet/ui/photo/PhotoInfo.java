package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;

public class PhotoInfo {
    public String imagePath;            // 이미지 경로
    public int orientation;             // 이미지 방향
    public Long origId;                 // 이미지 ID
    public Bitmap thumbnail;            // 썸네일 이미지.
    public long date;

    @Override
    public int hashCode() {
        return ("" + origId).hashCode();
    }
}
