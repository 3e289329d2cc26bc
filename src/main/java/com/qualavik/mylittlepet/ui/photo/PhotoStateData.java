/*
 * Holds the editing state of one photo: its URI, a comment, a free-form data string and two
 * bitmaps that updateBitmaps sets together. Only the three strings are written to a Parcel, so a
 * restored instance has null bitmaps until updateBitmaps is called again.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoStateData implements Parcelable {
    String uri;
    String comment;
    Bitmap bitmap;
    Bitmap thumbnail;
    String data;

    public PhotoStateData(String uri) {
        this.uri = uri;
    }

    public String getUri() { return uri; }
    public String getComment() { return comment; }
    public Bitmap getBitmap() { return bitmap; }
    public Bitmap getThumbnail() { return thumbnail; }
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void updateComment(String newComment) {
        this.comment = newComment;
    }

    public void updateBitmaps(Bitmap bm, Bitmap tbm) {
        bitmap = bm;
        thumbnail = tbm;
    }

    /**
     * Only drops this object's references to the two bitmaps; it doesn't call Bitmap.recycle, so
     * any other holder of those bitmaps can still use them.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap = null;
        }
        if (thumbnail != null) {
            thumbnail = null;
        }
    }

    /**
     * Reads uri, comment and data in the order writeToParcel writes them.
     */
    protected PhotoStateData(Parcel in) {
        uri = in.readString();
        comment = in.readString();
        data = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(comment);
        dest.writeString(data);
    }

    public static final Creator<PhotoStateData> CREATOR = new Creator<PhotoStateData>() {
        @Override
        public PhotoStateData createFromParcel(Parcel in) {
            return new PhotoStateData(in);
        }

        @Override
        public PhotoStateData[] newArray(int size) {
            return new PhotoStateData[size];
        }
    };
}
