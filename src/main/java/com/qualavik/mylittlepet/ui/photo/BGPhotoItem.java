/*
 * Holds one gallery photo's metadata plus the faces found in it, and passes between components as
 * a Parcelable. setPhotoFaces fills the faces from a Mobile Vision detection result and records
 * the pixel size the detector saw. The bitmap constructor then remaps those face coordinates into
 * the space of a resized or cropped bitmap. Identity rests only on orgId, so equals and hashCode
 * treat two items with the same orgId as the same photo, whatever their other fields hold.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

import java.util.ArrayList;

public class BGPhotoItem implements Parcelable {
    public String imagePath;
    // photo의 face의 원본사이즈
    int photoWidth;
    int photoHeight;
    long orgId;
    long takenDate;
    long modifiedDate;
    double latitude;
    double longitude;
    String addressFeature;
    ArrayList<PhotoFace> photoFaces = new ArrayList<>();

    public BGPhotoItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
     * and not the other shifts every later value.
     */
    protected BGPhotoItem(Parcel in) {
        orgId = in.readLong();
        imagePath = in.readString();
        takenDate = in.readLong();
        modifiedDate = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        addressFeature = in.readString();
        photoFaces = in.createTypedArrayList(PhotoFace.CREATOR);
        photoWidth = in.readInt();
        photoHeight = in.readInt();
    }

    /**
     * Copies item's metadata and re-expresses its faces in bitmap coordinates. It assumes the
     * bitmap is the original scaled to the bitmap's width or height and cropped evenly top and
     * bottom, and startX is the caller's horizontal offset. Example: an original of 3000x2000
     * (ratio 1.5) and a bitmap of 900x300 (ratio 3) give sh = 600, startY = 150 and scalingRatio =
     * 600 / 2000 = 0.3, so a face at (1000, 1000) maps to (300 - startX, 150).
     */
    public BGPhotoItem(BGPhotoItem item, Bitmap bitmap, int startX) {
        this.orgId = item.getOrgId();
        this.imagePath = item.getImagePath();
        this.takenDate = item.getTakenDate();
        this.modifiedDate = item.getModifiedDate();
        this.latitude = item.getLatitude();
        this.longitude = item.getLongitude();
        this.addressFeature = item.getAddressFeature();
        this.photoWidth = item.getPhotoWidth();
        this.photoHeight = item.getPhotoHeight();

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float ratio = (float) bw / (float) bh;
        float orgRatio = (float) item.getPhotoWidth() / (float) item.getPhotoHeight();
        int startY = 0;
        if (ratio > orgRatio) {     // 원본보다 가로로 넓은 경우 (위아래가 잘림)
            // sh is how tall the original would be at this width; half the overflow is cut from
            // the top, and bh takes that height so the vertical scale matches the horizontal one.
            int sh = (int) (bw / orgRatio);
            startY = (sh-bh) / 2;
            bh = sh;
        }
        // When the bitmap is not wider than the original, startY stays 0 and the scale follows the
        // height alone.
        float scalingRatio = (float) bh / item.getPhotoHeight();
        ArrayList<PhotoFace> faces = item.getPhotoFaces();
        for (PhotoFace face : faces) {
            PhotoFace newFace = new PhotoFace(face, scalingRatio, -startX, -startY);
            photoFaces.add(newFace);
        }
    }

    public long getOrgId() {
        return orgId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getTakenDate() {
        return takenDate;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddressFeature() {
        return addressFeature;
    }
    public ArrayList<PhotoFace> getPhotoFaces() {
        return photoFaces;
    }

    public int getPhotoWidth() {
        return photoWidth;
    }

    public int getPhotoHeight() {
        return photoHeight;
    }

    public boolean hasFace() {
        return photoFaces.size() > 0;
    }

    public void setAddressFeature(String addressFeature) {
        this.addressFeature = addressFeature;
    }

    /**
     * Replaces any earlier faces and skips null entries in the sparse array. width and height
     * should be the size of the frame the detector ran on, because the bitmap constructor scales
     * from them.
     */
    public void setPhotoFaces(SparseArray<Face> faces, int width, int height) {
        photoWidth = width; photoHeight = height;
        photoFaces.clear();
        int count = faces.size();
        for (int i = 0; i < count; i++) {
            Face face = faces.valueAt(i);
            if (face != null)
                photoFaces.add(new PhotoFace(face));
        }
    }

    @Override
    public String toString() {
        return imagePath + "(" + orgId + ")";
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of orgId; equal orgIds still give equal hashes, so
        // it agrees with equals.
        return (int) orgId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BGPhotoItem && ((BGPhotoItem) o).orgId == orgId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(orgId);
        dest.writeString(imagePath);
        dest.writeLong(takenDate);
        dest.writeLong(modifiedDate);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(addressFeature);
        dest.writeTypedList(photoFaces);
        dest.writeInt(photoWidth);
        dest.writeInt(photoHeight);
    }



    public static final Parcelable.Creator<BGPhotoItem> CREATOR = new Parcelable.Creator<BGPhotoItem>() {
        @Override
        public BGPhotoItem createFromParcel(Parcel in) {
            return new BGPhotoItem(in);
        }

        @Override
        public BGPhotoItem[] newArray(int size) {
            return new BGPhotoItem[size];
        }
    };
}
