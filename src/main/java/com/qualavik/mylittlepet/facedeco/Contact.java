package com.qualavik.mylittlepet.facedeco;

import android.graphics.Bitmap;

/**
 * 주소록 연락처 정보. 주소록에 없는 번호이면 displayName 은 null.
 */
public class Contact {
    public String displayName;
    public String phoneNumber;
    public Bitmap photoBitmap;
}
