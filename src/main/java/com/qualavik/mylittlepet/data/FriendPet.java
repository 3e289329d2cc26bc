/*
 * Pairs a pet id with its display name and parcels them behind a version number of 1, which
 * readFromParcel reads and discards.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendPet extends TaggedData implements Parcelable {
    String petId;
    String petName;

    public String getPetId() {
        return petId;
    }

    public String getPetName() { return petName; }

    public FriendPet(String id, String name)
    {
        petId = id;
        petName = name;
    }

    public FriendPet(Parcel in)
    {
        // readFromParcel is protected and is called from this constructor, so a subclass override
        // runs before that subclass's own field initializers.
        readFromParcel(in);
    }


    protected void readFromParcel(Parcel in)
    {
        in.readInt();	/* Version */
        petId = in.readString();
        petName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel: version, then id, then name.
        dest.writeInt(1);
        dest.writeString(petId);
        dest.writeString(petName);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public FriendPet createFromParcel(Parcel in) {
            return new FriendPet(in);
        }

        @Override
        public FriendPet[] newArray(int size) {
            return new FriendPet[size];
        }
    };
}
