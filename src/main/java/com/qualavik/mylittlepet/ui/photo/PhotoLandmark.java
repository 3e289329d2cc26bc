/*
 * Stores one face landmark as a type code and a point. It is copied from a Mobile Vision Landmark,
 * or built from another PhotoLandmark with the same scale-and-shift that PhotoFace applies, and is
 * written to and read from a Parcel in matching order.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.Landmark;

public class PhotoLandmark implements Parcelable {
    int type;
    PointF position;

    public PhotoLandmark(Landmark lm) {
        position = new PointF();
        position.set(lm.getPosition().x, lm.getPosition().y);
        type = lm.getType();
    }

    /**
     * Computes x*ratio + dx and y*ratio + dy and keeps the type; for example, (200, 100) with
     * ratio 0.5 and offsets (-10, -20) becomes (90, 30).
     */
    public PhotoLandmark(PhotoLandmark from, float ratio, int dx, int dy) {
        position = new PointF();
        position.set(from.getPosition().x*ratio+dx, from.getPosition().y*ratio+dy);
        type = from.getType();
    }

    protected PhotoLandmark(Parcel in) {
        position = in.readParcelable(PointF.class.getClassLoader());
        type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(position, flags);
        dest.writeInt(type);
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }


    public static final Creator<PhotoLandmark> CREATOR = new Creator<PhotoLandmark>() {
        @Override
        public PhotoLandmark createFromParcel(Parcel in) {
            return new PhotoLandmark(in);
        }

        @Override
        public PhotoLandmark[] newArray(int size) {
            return new PhotoLandmark[size];
        }
    };
}
