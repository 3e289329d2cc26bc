/*
 * Parcelable record of a pending prompt of one Kind, with its creation time and a base time for
 * comparison against the current time; it is written behind a version number that the reader
 * skips.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ExclamationData implements Parcelable {

    public enum Kind {
        CookieCharge, 	/* 쿠키 충전 */
        Adoption,		/* 입양 */
        PetCafe,		/* 큐피크 */
        PlayPet,		/* 펫놀이마당 */
        CollectHeart,	/* 하트 모아가기 */
        Game;			/* 게임 */
    }

    Kind kind;		/* cookieCharge, Adoption */
    long createTime;	/* 만들어진 시간 */
    long baseTime;    /* 최근 시간과 비교해서 사용할 시간 */

    protected ExclamationData(Parcel in) {
        in.readInt();	/* Version */

        // The kind travels as its ordinal, so reordering or inserting Kind constants changes how
        // stored parcels decode, and an unknown index throws.
        kind = Kind.values()[in.readInt()];
        createTime = in.readLong();
        baseTime = in.readLong();
    }

    /**
     * Sets baseTime to 30 days (2,592,000,000 ms) before presentTime.
     */
    public void test(long presentTime) { baseTime = presentTime - 2592000000l; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);	/* Version */
        dest.writeInt(kind.ordinal());
        dest.writeLong(createTime);
        dest.writeLong(baseTime);
    }

    public static final Creator<ExclamationData> CREATOR = new Creator<ExclamationData>() {
        @Override
        public ExclamationData createFromParcel(Parcel in) {
            return new ExclamationData(in);
        }

        @Override
        public ExclamationData[] newArray(int size) {
            return new ExclamationData[size];
        }
    };

    @Override
    public String toString() {
        return kind.toString();
    }
}
